/*
 * Wraps one Processor record as a grid row, copying count, name, maker, description, family,
 * socket, speed, stepping, version, type and the computerName property into the model map.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Processor;

public class ProcessorModel extends SearchResultTableModel {

	private Processor _processor;

	public ProcessorModel(InventoryObject inventoryObject) {
		// Column keys must match these exactly, including "setpping" for stepping and "type" for
		// processor type; any object that is not a Processor fails here.
		_processor = (Processor) inventoryObject;

		set("count", _processor.getCount());

		set("name", _processor.getName());
		set("manufacturer", _processor.getManufacturer());
		set("description", _processor.getDescription());
		set("family", _processor.getFamily());
		set("socketDesignation", _processor.getSocketDesignation());
		set("speed", _processor.getSpeed());
		set("setpping", _processor.getStepping());
		set("version", _processor.getVersion());
		set("type", _processor.getProcessorType());

		set("computerName", _processor.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _processor;
	}

}
