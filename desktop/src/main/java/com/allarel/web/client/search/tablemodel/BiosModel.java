/*
 * Wraps one BIOS inventory record as a grid row. The constructor copies its fields into the
 * BaseModel property map under the keys the columns read. The getters read those values back from
 * the map, or return the wrapped record itself.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.InventoryObject;

import java.util.Date;

public class BiosModel extends SearchResultTableModel {

	private BIOS _bios;

	public BiosModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a BIOS; computerName comes from the
		// record's generic property lookup, not from a getter.
		_bios = (BIOS) inventoryObject;

		set("count", _bios.getCount());
		set("name", _bios.getName());
		set("manufacturer", _bios.getManufacturer());
		set("status", _bios.getStatus());
		set("version", _bios.getVersion());
		set("installDate", _bios.getInstallDate());

		set("releaseDate", _bios.getReleaseDate());

		set("computerName", _bios.getProperty("computerName"));
	}

	public String getStatus() {
		return (String) get("status");
	}

	public String getVersion() {
		return (String) get("version");
	}

	public Date getInstallDate() {
		return (Date) get("installDate");
	}

	public Date getReleaseDate() {
		return (Date) get("releaseDate");
	}

	public BIOS getBios() {
		return _bios;
	}

	public InventoryObject getData() {
		return _bios;
	}

}
