/*
 * Wraps one USBHub record as a grid row, copying count, name, maker, status and the computerName
 * property into the model map. getStatus reads status back.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.USBHub;

public class USBHubModel extends SearchResultTableModel {

	private USBHub _usbHub;

	public InventoryObject getData() {
		return _usbHub;
	}

	public USBHubModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a USBHub.
		_usbHub = (USBHub) inventoryObject;

		set("count", _usbHub.getCount());

		set("name", _usbHub.getName());
		set("manufacturer", _usbHub.getManufacturer());
		set("status", _usbHub.getStatus());

		set("computerName", _usbHub.getProperty("computerName"));
	}

	public String getStatus() {
		return (String) get("status");
	}

}
