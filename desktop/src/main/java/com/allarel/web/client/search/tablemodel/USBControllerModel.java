/*
 * Wraps one USBController record as a grid row, copying count, name, maker, status and the
 * computerName property into the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.USBController;

public class USBControllerModel extends SearchResultTableModel {

	private USBController _usbController;

	public USBControllerModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a USBController.
		_usbController = (USBController) inventoryObject;

		set("count", _usbController.getCount());
		set("name", _usbController.getName());
		set("manufacturer", _usbController.getManufacturer());
		set("status", _usbController.getStatus());

		set("computerName", _usbController.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _usbController;
	}

}
