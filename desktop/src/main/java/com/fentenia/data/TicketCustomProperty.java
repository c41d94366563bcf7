/*
 * Links one custom attribute to one ticket and holds the value given for it, typed only as
 * Serializable so any serializable value fits.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Ticket custom property
 */
@SuppressWarnings("serial")
public class TicketCustomProperty implements Serializable {

    private long _id = -1;
    private long _ticketID = -1;
    private CustomAttribute _attr;
    /**
     * Callers cast this back to the type the attribute needs. Nothing here checks the value
     * against the attribute.
     */
    private Serializable _value;

    public void setID(long id) {
        _id = id;
    }

    public long getID() {
        return _id;
    }

    public void setTicketID(long ticketID) {
        _ticketID = ticketID;
    }

    public long getTicketID() {
        return _ticketID;
    }

    public void setCustomAttribute(CustomAttribute attr) {
        _attr = attr;
    }

    public CustomAttribute getCustomAttribute() {
        return _attr;
    }

    public void setValue(Serializable value) {
        _value = value;
    }

    public Serializable getValue() {
        return _value;
    }
}
