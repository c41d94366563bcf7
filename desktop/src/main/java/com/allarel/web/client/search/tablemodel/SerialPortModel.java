/*
 * Wraps one SerialPort record as a grid row, copying count, name, maker, status, maximum baud
 * rate, the binary-transfer flag and the computerName property into the model map.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.SerialPort;

public class SerialPortModel extends SearchResultTableModel {
	
	private SerialPort _serialPort;

	public SerialPortModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a SerialPort.
		_serialPort = (SerialPort) inventoryObject;

		set("count", _serialPort.getCount());

		set("name", _serialPort.getName());
		set("manufacturer", _serialPort.getManufacturer());
		set("status", _serialPort.getStatus());
		set("maxBaudRate", _serialPort.getMaxBaudRate());
		set("binaryDataTransfered", _serialPort.isBinaryDataTransfered());

		set("computerName", _serialPort.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _serialPort;
	}

}
