package com.fentenia.data;

import java.io.Serializable;

/**
 * A stored reply text; tokens in it are replaced with ticket values when it is used.
 */
public class CannedReply implements Serializable {

    private long _id = -1;
    private long _customerID = -1;
    private String _name;
    private String _reply;

    public CannedReply() {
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

    public String getReply() {
        return _reply;
    }

    public void setReply(String reply) {
        _reply = reply;
    }

}
