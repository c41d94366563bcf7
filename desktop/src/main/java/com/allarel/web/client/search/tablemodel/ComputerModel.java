/*
 * Turns one Computer record into a grid row, storing display name, domain, maker, memory, model
 * and system type. The keys are public constants, so other code can use the same keys.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.Computer;
import com.allarel.inventory.InventoryObject;

public class ComputerModel extends SearchResultTableModel {
	private Computer _computer;

	public final static String NAME = "name";
	public final static String DOMAIN = "domain";
	public final static String MANUFACTURER = "manufacturer";
	public final static String MEMORY = "memory";
	public final static String MODEL = "model";
	public final static String TYPE = "type";

	public ComputerModel(InventoryObject obj) {
		// NAME holds the display name, and TYPE holds the system type.
		_computer = (Computer) obj;
		set(NAME, _computer.getDisplayName());
		set(DOMAIN, _computer.getDomain());
		set(MANUFACTURER, _computer.getManufacturer());
		set(MEMORY, _computer.getMemory());
		set(MODEL, _computer.getModel());
		set(TYPE, _computer.getSystemType());
	}

	public InventoryObject getData() {
		return _computer;
	}

	public Computer getComputer() {
		return _computer;
	}

}
