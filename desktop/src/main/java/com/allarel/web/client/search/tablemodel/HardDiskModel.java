/*
 * Wraps one HardDisk record as a grid row, copying count, name, maker, status and the computerName
 * property into the model map. getStatus reads status back.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.HardDisk;
import com.allarel.inventory.InventoryObject;

public class HardDiskModel extends SearchResultTableModel {

	private HardDisk _hardDisk;

	public HardDiskModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a HardDisk.
		_hardDisk = (HardDisk) inventoryObject;

		set("count", _hardDisk.getCount());

		set("name", _hardDisk.getName());
		set("manufacturer", _hardDisk.getManufacturer());
		set("status", _hardDisk.getStatus());
		set("computerName", _hardDisk.getProperty("computerName"));
	}

	public String getStatus() {
		return (String) get("status");
	}

	public InventoryObject getData() {
		return _hardDisk;
	}

}
