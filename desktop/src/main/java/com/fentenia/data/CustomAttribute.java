package com.fentenia.data;

import java.io.Serializable;

/**
 * A ticket field defined by the customer. The type code (0 to 5) picks the kind of value, and the
 * default value is a String, Number or Date to match it.
 */
public class CustomAttribute implements Serializable {

    private long _id = -1;
    private long _customerID = -1;
    private String _name;
    private short _type;
    private Serializable _defaultValue;
    private boolean _required;
    private boolean _visibleToUser;

    public CustomAttribute() {
    }

    public long getID() {
        return _id;
    }

    public void setID(long id) {
        _id = id;
    }

    public long getCustomerID() {
        return _customerID;
    }

    public void setCustomerID(long customerID) {
        _customerID = customerID;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public short getType() {
        return _type;
    }

    public void setType(short type) {
        _type = type;
    }

    public Serializable getDefaultValue() {
        return _defaultValue;
    }

    public void setDefaultValue(Serializable defaultValue) {
        _defaultValue = defaultValue;
    }

    public boolean isRequired() {
        return _required;
    }

    public void setRequired(boolean required) {
        _required = required;
    }

    public boolean isVisibleToUser() {
        return _visibleToUser;
    }

    public void setVisibleToUser(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
    }
}
