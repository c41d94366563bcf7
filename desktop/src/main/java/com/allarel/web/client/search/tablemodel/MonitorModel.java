/*
 * Wraps one Monitor record as a grid row, copying count, name, maker, status, height, width, type
 * and the computerName property into the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Monitor;

public class MonitorModel extends SearchResultTableModel {

	public Monitor _monitor;

	public MonitorModel(InventoryObject inventoryObject) {
		// The monitor type is stored under the plain key "type"; any other object fails this cast.
		_monitor = (Monitor) inventoryObject;

		set("count", _monitor.getCount());

		set("name", _monitor.getName());
		set("manufacturer", _monitor.getManufacturer());
		set("status", _monitor.getStatus());

		set("height", _monitor.getHeight());
		set("width", _monitor.getWidth());

		set("type", _monitor.getMonitorType());

		set("computerName", _monitor.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _monitor;
	}

}
