/*
 * Wraps a computer-and-software pairing as a grid row. Its name and domain come from the computer,
 * and its date is the software's install date.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.ComputerBySoftware;
import com.extjs.gxt.ui.client.data.BaseModel;

public class ComputerBySoftwareModel extends BaseModel {
	private ComputerBySoftware _computer;
	public ComputerBySoftwareModel(ComputerBySoftware computer) {
		_computer = computer;
		set("name", computer.getComputer().getDisplayName());	
		set("domain", computer.getComputer().getDomain());
		set("date", computer.getSoftware().getInstallDate());
	}	
	
	public ComputerBySoftware getComputerBySoftware() {
		return _computer;
	}
}
