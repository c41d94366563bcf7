/*
 * Turns a changed hardware component into a grid row with name, localized type and manufacturer
 * properties. A blank manufacturer is shown as the localized unknown text.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.Component;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.data.BaseModel;

public class ChangedHardwareModel extends BaseModel {
    /**
     * Looks the key up in the localized strings and falls back to the key itself when the lookup
     * returns null.
     */
    private String getI18nValue(String key) {
        return AppGlobal.getString(key) != null ? AppGlobal.getString(key) : key ;
    }
    
    public ChangedHardwareModel(Component component) {
        set("name", component.getName());
        set("type", getI18nValue(component.getHardwareType().toLowerCase()));
        set("manufacturer", adjustTableColumnDisplayValue("manufacturer", component.getManufacturer()));
    }
    private String adjustTableColumnDisplayValue(String column, String value) {
        if("manufacturer".equalsIgnoreCase(column) && (value == null || value.trim().length() == 0))
            return AppGlobal.getString("unknown");
        return value;
    }
}
