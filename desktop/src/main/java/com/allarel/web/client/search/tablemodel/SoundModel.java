/*
 * Wraps one Sound record as a grid row, copying count, name, maker, status and the computerName
 * property into the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Sound;

public class SoundModel extends SearchResultTableModel {

	private Sound _sound;

	public SoundModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a Sound.
		_sound = (Sound) inventoryObject;

		set("count", _sound.getCount());
		set("name", _sound.getName());
		set("manufacturer", _sound.getManufacturer());
		set("status", _sound.getStatus());

		set("computerName", _sound.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _sound;
	}

}
