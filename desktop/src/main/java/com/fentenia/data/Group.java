package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import java.io.Serializable;

/**
 * A group of technicians; tickets and organizations can be assigned to one.
 */
@XStreamAlias("group")
public class Group implements Serializable {

    @XStreamAlias("id")
    private long _id = -1;
    @XStreamAlias("name")
    private String _name;
    @XStreamOmitField
    private long _customerID = -1;

    public Group() {
    }

    public long getID() {
        return _id;
    }

    public void setID(long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public long getCustomerID() {
        return _customerID;
    }

    public void setCustomerID(long customerID) {
        _customerID = customerID;
    }

}
