/*
 * Converts a device into a grid row keyed by the public constants and flattens its IP information
 * into one display string. The source device stays available through getDevice.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Device;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.List;

public class DeviceModel extends BaseModel {
	public static final String NAME = "name";
	public static final String MANUFACTURER = "manufacturer";
	public static final String TYPE = "type";
	public static final String IP = "ip";
	public static final String LAST_SCAN = "last_scan";
	
	private Device _device;
	public DeviceModel(Device device){
		_device = device;
		
		set(NAME, device.getName());		
		set(MANUFACTURER, device.getManufacturer());
		set(TYPE, device.getType().getName());					
		set(IP, getIP(device));
		set(LAST_SCAN, device.getScanTime());
	
	}	
	
	private String getIP(Device device) {
		// A manual device takes its address from the IP additional property, turned into text by
		// string concatenation, and skips the list below.
		if(device.isManual())
			return device.getAdditionalProperty("IP")+"";
		
		StringBuilder sb = new StringBuilder();
		List<String> ips = device.getIp();
		if(ips != null) {
			int i = 0;
			for(String ip : ips) {
				sb.append(ip);
				// The post-increment compares the current index before advancing, so separators go
				// only between items: the list "a", "b", "c" yields "a, b, c". A null or empty
				// list yields an empty string.
				if(i++ < ips.size() -1)				
					sb.append(", ");
			}
		}
		return sb.toString();
	}
	public void setName(String name){
		set(NAME, name);
	}
	
	public String getName() {
		return (String)get(NAME);
	}
	
	public String getManufacturer() {
		return (String)get(MANUFACTURER);
	}
	
	public String getType() {
		return (String)get(TYPE);
	}
	
	public Device getDevice() {
		return _device;
	}
}
