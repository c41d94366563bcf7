/*
 * Wraps a computer as a grid row of display name, domain and count, and keeps the original object
 * for callers that need it.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Computer;
import com.extjs.gxt.ui.client.data.BaseModel;

public class ComputerByHardwareModel extends BaseModel {
	private Computer _computer;
	public ComputerByHardwareModel(Computer computer) {
		// Kept so that getComputer returns the source object behind the row.
		_computer = computer;
		set("name", computer.getDisplayName());	
		set("domain", computer.getDomain());
		set("count", computer.getCount());
	}
	public Computer getComputer() {
		return _computer;
	}
	public String getName() {
		return (String)get("name");
	}
	public long getCount() {
        return (Long) get("count");
    }
}
