/*
 * Wraps one PointingDevice record as a grid row, copying count, name, maker, interface, button
 * count, pointing type, status and the computerName property into the model map. getData returns
 * the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.PointingDevice;

public class PointingDeviceModel extends SearchResultTableModel {

	private PointingDevice _pointingDevice;

	public PointingDeviceModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a PointingDevice.
		_pointingDevice = (PointingDevice) inventoryObject;

		set("count", _pointingDevice.getCount());

		set("name", _pointingDevice.getName());
		set("manufacturer", _pointingDevice.getManufacturer());
		set("deviceInterface", _pointingDevice.getDeviceInterface());
		set("numberOfButtons", _pointingDevice.getNumberOfButtons());
		set("pointingType", _pointingDevice.getPointingType());
		set("status", _pointingDevice.getStatus());

		set("computerName", _pointingDevice.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _pointingDevice;
	}

}
