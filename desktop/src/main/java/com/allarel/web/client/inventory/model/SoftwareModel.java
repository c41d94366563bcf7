/*
 * Converts customer software info into a grid row with license figures derived from the license
 * count and the installed count. updateValues recomputes all properties; the constructor calls it,
 * and it can be called again after the wrapped info changes.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.extjs.gxt.ui.client.data.BaseModel;

public class SoftwareModel extends BaseModel {    
    private CustomerSoftwareInfo _customerSoftwareInfo;
    public SoftwareModel(CustomerSoftwareInfo software) {
        _customerSoftwareInfo = software;
        updateValues();
    }
    
    public void updateValues() {
        set("name", _customerSoftwareInfo.getSoftware().getName());
        set("version", _customerSoftwareInfo.getSoftware().getVersion());
        set("manufacturer", adjustTableColumnDisplayValue("manufacturer", _customerSoftwareInfo.getSoftware().getManufacturer()));
        set("type", _customerSoftwareInfo.getType());
        set("count", _customerSoftwareInfo.getCount());      
        set("licenseCount", _customerSoftwareInfo.getLicenseCount());
        
        set("compliance", getCompliance());
        set("remain", getRemain());
    }

    private long getRemain() {
        // A license count of 10 and a count of 12 give -2, while a negative license count yields 0
        // instead.
        if(_customerSoftwareInfo.getLicenseCount() >= 0)
            return _customerSoftwareInfo.getLicenseCount() - _customerSoftwareInfo.getCount();
        else
            return 0;
    }
    
    public long getCompliance() {
        // Unlike getRemain, this value is never clamped: a license count of -1 and a count of 5
        // give -6.
        return _customerSoftwareInfo.getLicenseCount() - _customerSoftwareInfo.getCount();
    }
    
    private String adjustTableColumnDisplayValue(String column, String value) {
        if("manufacturer".equalsIgnoreCase(column)){
            if(value == null || value.trim().length() == 0)
                return "";
        }

        return value;
    }
    
    public CustomerSoftwareInfo getCustomerSoftwareInfo() {
        return _customerSoftwareInfo;
    }
}
