/*
 * Represents a ticket status as a numeric id plus a display name, with four built-in statuses
 * whose codes 0–3 line up with STATUS_NAMES. The short constructor maps a code to its name, and
 * the static getID(String) maps a name back to its code, so "solved" gives 2 and new
 * TicketStatus((short)2) gets the name "solved". Equality depends only on the id. The customer id,
 * default flag and deleted flag are left out of XStream output.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

public class TicketStatus implements Serializable
{
    public static final short STATUS_OPEN = 0;
    public static final short STATUS_ON_HOLD = 1;
    public static final short STATUS_SOLVED = 2;
    public static final short STATUS_CLOSED = 3;

    public static final String STATUS_NAME_OPEN   = "open";
    public static final String STATUS_NAME_ON_HOLD = "pending";
    public static final String STATUS_NAME_SOLVED = "solved";
    public static final String STATUS_NAME_CLOSED = "closed";

    /**
     * Each name sits at the index equal to its code, so STATUS_NAMES[STATUS_SOLVED] is "solved".
     */
    public static final String[] STATUS_NAMES = new String[]
    {
        STATUS_NAME_OPEN, // 0
        STATUS_NAME_ON_HOLD, // 1
        STATUS_NAME_SOLVED, //2
        STATUS_NAME_CLOSED, // 3
    };

    @XStreamAlias("id")
    private short _id = -1;

    @XStreamOmitField
    private long _customerID = -1;

    @XStreamAlias("display")
    private String _name;

    @XStreamOmitField
    private boolean _isDefault;

    @XStreamOmitField
    private boolean _deleted;

    public TicketStatus()
    {

    }

    public TicketStatus(short status)
    {
        setID(status);
        // A code outside 0–3 keeps the id but leaves the name null, so toString then returns null.
        if(status == STATUS_OPEN)
            setName(STATUS_NAME_OPEN);
        else if(status == STATUS_ON_HOLD)
            setName(STATUS_NAME_ON_HOLD);
        else if(status == STATUS_SOLVED)
            setName(STATUS_NAME_SOLVED);
        else if(status == STATUS_CLOSED)
            setName(STATUS_NAME_CLOSED);
    }

    public void setID(short id)
    {
        _id = id;
    }

    public short getID()
    {
        return _id;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setCustomerID(long customerID)
    {
        _customerID = customerID;
    }

    public long getCustomerID()
    {
        return _customerID;
    }

    public void setDefault(boolean bDefault)
    {
        _isDefault = bDefault;
    }

    public boolean isDefault()
    {
        return _isDefault;
    }

    public void setDeleted(boolean deleted)
    {
        _deleted = deleted;
    }

    public boolean isDeleted()
    {
        return _deleted;
    }

    public boolean equals(Object o)
    {
        // Two statuses are equal when their ids match, even if their names differ; a null argument
        // fails instanceof and gives false.
        return (o instanceof TicketStatus) && (((TicketStatus)o).getID() == getID());
    }

    public String toString()
    {
        return getName();
    }

    public static short getID(String status)
    {
        // Matching is exact and case-sensitive, so null or text such as "Open" falls through to
        // -1.
        if(STATUS_NAME_OPEN.equals(status))
            return STATUS_OPEN;
        if(STATUS_NAME_ON_HOLD.equals(status))
            return STATUS_ON_HOLD;
        if(STATUS_NAME_SOLVED.equals(status))
            return STATUS_SOLVED;
        if(STATUS_NAME_CLOSED.equals(status))
            return STATUS_CLOSED;
        return -1;
    }
}
