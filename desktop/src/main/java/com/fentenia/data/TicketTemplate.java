/*
 * Stores a named ticket template: a Ticket held as its body, the owning customer, and a scope
 * taken from the TYPE_ constants. The id and customer id default to -1, and the type also defaults
 * to -1, so an unset template matches none of the three scopes.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketTemplate implements Serializable
{
    /**
     * These are the values meant for _type; setType stores any int without checking it.
     */
    public static final int TYPE_SELF   = 0;
    public static final int TYPE_GROUP  = 1;
    public static final int TYPE_GLOBAL = 2;

    private long _id = -1;          // template id
    private long _customerID = -1;  // customer id
    private String _name;           // template name

    private int _type = -1;            // template type, 0: self, 1: group, 2: global
    private Ticket _ticket;       // ticket held by this template

    public void setTicket(Ticket ticket)
    {
        _ticket = ticket;
    }

    public Ticket getTicket()
    {
        return _ticket;
    }

    public void setID(long id)
    {
        _id = id;
    }

    public long getID()
    {
        return _id;
    }

    public void setCustomerID(long cusID)
    {
        _customerID = cusID;
    }

    public long getCustomerID()
    {
        return _customerID;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setType(int type)
    {
        _type = type;
    }

    public int getType()
    {
        return _type;
    }
}
