/*
 * Converts a hardware component into a grid row with name, manufacturer, localized type and count,
 * and keeps the component for getComponent. setName changes only the displayed name.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Component;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.data.BaseModel;

public class HardwareModel extends BaseModel {
	private Component _component;
	public HardwareModel(Component component) {
		_component = component;
		
		set("name", component.getName());		
		set("manufacturer", adjustTableColumnDisplayValue("manufacturer", component.getManufacturer()));
		set("type", getI18nValue(component.getHardwareType()));	
		
		set("count", component.getCount());
	}
	
	private String getI18nValue(String columnKey) {
		// The lookup uses the lowercased key, but the fallback keeps the original case, so "CPU"
		// with no entry displays "CPU".
		return AppGlobal.getString(columnKey.toLowerCase()) == null ? columnKey : AppGlobal.getString(columnKey.toLowerCase());
	}
	
	private String adjustTableColumnDisplayValue(String column, String value) {
		if("manufacturer".equalsIgnoreCase(column)){
			// A null or blank manufacturer becomes an empty string here rather than an unknown
			// label.
			if(value == null || value.trim().length() == 0) {
				return "";
			}
		}

		return value;
	}
	
	public void setName(String name) {
		set("name", name);
	}
	
	public String getName() {
		return (String)get("name");
	}
	
	public String getManufacturer() {
		return (String)get("manufacturer");
	}
	
	public String getType() {
		return (String)get("type");
	}
	
	public long getCount() {
	      return (Long)get("count");
	  }
	
	public Component getComponent() {
		return _component;
	}
}
