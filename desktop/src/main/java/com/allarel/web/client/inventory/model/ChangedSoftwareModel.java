/*
 * Turns a changed software entry into a grid row holding its name, version and manufacturer.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Software;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.data.BaseModel;

public class ChangedSoftwareModel extends BaseModel {
    public ChangedSoftwareModel(Software software) {
        set("name", software.getName());        
        set("version", software.getVersion());
        set("manufacturer", adjustTableColumnDisplayValue("manufacturer", software.getManufacturer()));        
    }
    private String adjustTableColumnDisplayValue(String column, String value) {
        // A null or whitespace-only manufacturer is replaced by the localized unknown text, and
        // other columns pass through unchanged.
        if("manufacturer".equalsIgnoreCase(column) && (value == null || value.trim().length() == 0))
            return AppGlobal.getString("unknown");
        return value;
    }

}
