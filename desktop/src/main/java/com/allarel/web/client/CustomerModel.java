/*
 * Wraps a Customer as a GXT model so grids and combo boxes can show its name, formatted creation
 * time and a login URL by property name. These properties are copied once in the constructor, so
 * setCustomer swaps the customer but not them. Equality compares customer ids only.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.google.gwt.i18n.client.DateTimeFormat;

public class CustomerModel extends BaseModel {
    public static final String CUSTOMER_NAME_FIELD = "name";
    private Customer _customer;

    public CustomerModel(Customer customer) {
        _customer = customer;
        set(CUSTOMER_NAME_FIELD, _customer.getName());
        set("time", getCreateTime());
        set("login", getLoginUrl());

    }

    private String getLoginUrl() {
        long cid = _customer.getId();
        // For a customer with id 42 this yields the server URL followed by "?cid=42".
        return AppGlobal.getServerURL() + "?cid=" + cid;
    }

    public Customer getCustomer() {
        return _customer;
    }

    private String getCreateTime () {
        if (_customer.getCreateTime() != null)
            return DateTimeFormat.getMediumDateTimeFormat().format(_customer.getCreateTime());
        // With no creation time, the "time" property is an empty string rather than null.
        return "";
    }

    public void setCustomer(Customer customer) {
        _customer = customer;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomerModel && ((CustomerModel) obj).getCustomer().getId() == getCustomer().getId();
    }
}
