package com.fentenia.data;

import java.io.Serializable;

/**
 * A saved, unsent ticket, comment or FAQ. Type: 1 and 2 ticket (2 a problem), 3 and 4 comment, 5 FAQ; data holds the Ticket, TicketComment or FAQ.
 */
public class Draft implements Serializable {

    private long _id = -1;
    private long _customerID = -1;
    private String _name;
    private int _type;
    private Serializable _data;

    public Draft() {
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

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public Serializable getData() {
        return _data;
    }

    public void setData(Serializable data) {
        _data = data;
    }

}
