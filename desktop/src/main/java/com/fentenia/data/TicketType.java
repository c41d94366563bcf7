/*
 * Describes a ticket type by id and name, with constants for five built-in codes and name
 * constants for four of them. Only the id and name go into XStream output; the customer id and the
 * link-to-problem, with-date, default and deleted flags are omitted. equals and hashCode both use
 * only the id, so types with the same id act as one key in hash sets and maps, whatever their
 * names.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

public class TicketType implements Serializable
{
    public static final short TYPE_REQUEST = 0;
    public static final short TYPE_PROBLEM = 1;
    public static final short TYPE_INCIDENT = 2;
    public static final short TYPE_TASK = 3;
    /**
     * TYPE_TEMPLATE has no matching name constant here.
     */
    public static final short TYPE_TEMPLATE = 4;

    public static final String TYPE_NAME_REQUEST = "request";
    public static final String TYPE_NAME_PROBLEM = "problem";
    public static final String TYPE_NAME_INCIDENT = "incident";
    public static final String TYPE_NAME_TASK = "task";

    @XStreamAlias("id")
    private long _id = -1;

    @XStreamOmitField
    private long _customerID = -1;
    
    @XStreamAlias("name")
    private String _name;

    @XStreamOmitField
    private boolean _linkToProblem;

    @XStreamOmitField
    private boolean _withDate;
    
    @XStreamOmitField
    private boolean _default;

    @XStreamOmitField
    private boolean _deleted;
    
    public void setID(long id)
    {
        _id = id;
    }

    public long getID()
    {
        return _id;
    }

    public void setCustomerID(long customerID)
    {
        _customerID = customerID;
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

    public void setLinkToProblem(boolean linkTo)
    {
        _linkToProblem = linkTo;
    }

    public boolean linkToProblem()
    {
        return _linkToProblem;
    }

    public void setWithDate(boolean withDate)
    {
        _withDate = withDate;
    }

    public boolean withDate()
    {
        return _withDate;
    }
	
	public void setDefault(boolean bDefault)
    {
        _default = bDefault;
    }
    
    public boolean isDefault()
    {
        return _default;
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
        // Null or a non-TicketType object gives false before the cast is reached.
        if(o == null || (!(o instanceof TicketType)))
            return false;

        return (getID() == ((TicketType)o).getID());
    }    

    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by xoring its high and low halves, the same scheme as
        // Long.hashCode; an id of -1 hashes to 0.
        return (int)(getID() ^ (getID() >>> 32));
    }
}
