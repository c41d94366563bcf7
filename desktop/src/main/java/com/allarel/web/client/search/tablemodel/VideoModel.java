/*
 * Wraps one Video record as a grid row, copying count, name, maker, status, driver version,
 * adapter RAM and compatibility, both resolutions, install date and the computerName property into
 * the model map. getData returns the record.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Video;

public class VideoModel extends SearchResultTableModel {

	private Video _video;

	public InventoryObject getData() {
		return _video;
	}

	public VideoModel(InventoryObject inventoryObject) {
		// Throws ClassCastException for any object that is not a Video.
		_video = (Video) inventoryObject;
		set("count", _video.getCount());
		set("name", _video.getName());
		set("manufacturer", _video.getManufacturer());
		set("status", _video.getStatus());
		set("driverVersion", _video.getDriverVersion());
		set("adapterRam", _video.getAdapterRam());
		set("adapterCompatibility", _video.getAdapterCompatibility());
		set("horizontalResolution", _video.getHorizontalResolution());
		set("verticalResolution", _video.getVerticalResolution());
		set("installDate", _video.getInstallDate());
		set("computerName", _video.getProperty("computerName"));
	}

	public String getStatus() {
		return (String) get("status");
	}

	public String getDescription() {
		return (String) get("description");
	}

}
