/*
 * Wraps a device type as a one-property row that exposes its name, and keeps the type for getType.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.DeviceType;
import com.extjs.gxt.ui.client.data.BaseModel;

public class DeviceTypeModel extends BaseModel {
	private DeviceType _type;
	public DeviceTypeModel(DeviceType type) {
		_type = type;
		set("name", type.getName());	
	}	
	public DeviceType getType() {
		return _type;
	}
}
