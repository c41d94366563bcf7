/*
 * Adapts one CD-ROM record into a grid row by copying count, name, maker, status, description and
 * the owning computer name into the model map. The getters read values back or return the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.CDRom;
import com.allarel.inventory.InventoryObject;

public class CDRomModel extends SearchResultTableModel {

	private CDRom _cdRom;

	public CDRomModel(InventoryObject inventoryObject) {
		// Fails with ClassCastException for any object that is not a CDRom.
		_cdRom = (CDRom) inventoryObject;
		set("count", _cdRom.getCount());
		set("name", _cdRom.getName());
		set("manufacturer", _cdRom.getManufacturer());
		set("status", _cdRom.getStatus());
		set("description", _cdRom.getDescription());
		set("computerName", _cdRom.getProperty("computerName"));
	}

	public String getStatus() {
		return (String) get("status");
	}

	public String getDescription() {
		return (String) get("description");
	}

	public InventoryObject getData() {
		return _cdRom;
	}

}
