/*
 * Wraps one Motherboard record as a grid row, copying count, name, product, serial number,
 * version, maker and the computerName property into the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Motherboard;

public class MotherboardModel extends SearchResultTableModel {

	private Motherboard _motherBoard;

	public MotherboardModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a Motherboard.
		_motherBoard = (Motherboard) inventoryObject;

		set("count", _motherBoard.getCount());
		set("name", _motherBoard.getName());
		set("product", _motherBoard.getProduct());
		set("serialNumber", _motherBoard.getSerialNumber());
		set("version", _motherBoard.getVersion());
		set("manufacturer", _motherBoard.getManufacturer());

		set("computerName", _motherBoard.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _motherBoard;
	}

}
