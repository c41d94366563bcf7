/*
 * Wraps one Keyboard record as a grid row, copying count, name, maker, status, description and the
 * computerName property into the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;

public class KeyboardModel extends SearchResultTableModel {

	private Keyboard _keyBoard;

	public InventoryObject getData() {
		return _keyBoard;
	}

	public KeyboardModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a Keyboard.
		_keyBoard = (Keyboard) inventoryObject;
		set("count", _keyBoard.getCount());
		set("name", _keyBoard.getName());
		set("manufacturer", _keyBoard.getManufacturer());
		set("status", _keyBoard.getStatus());
		set("description", _keyBoard.getDescription());
		set("computerName", _keyBoard.getProperty("computerName"));
	}

}
