/*
 * Wraps a software item as a grid row. Its name, version and manufacturer come from its software,
 * and its install date comes from the item itself.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.SoftwareItem;
import com.extjs.gxt.ui.client.data.BaseModel;

public class SoftwareItemModel extends BaseModel {
    private SoftwareItem _softwareItem;
    public SoftwareItemModel(SoftwareItem softwareItem) {
        _softwareItem = softwareItem;
        
        set("name", softwareItem.getSoftware().getName());
        set("version", softwareItem.getSoftware().getVersion());
        set("manufacturer", softwareItem.getSoftware().getManufacturer());
        set("installDate", softwareItem.getInstallDate());      
    }   
    public SoftwareItem getSoftwareItem() {
    	return _softwareItem;
    }
    
    
}
