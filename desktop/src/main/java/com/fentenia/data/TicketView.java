/*
 * Holds a saved ticket list view: its owner, name and customer, its scope, the search condition
 * that picks tickets, and the columns to show. It also keeps a sort field and a group field, each
 * with its own direction. Every member is a plain accessor over this state with no checks, so
 * callers must keep the values consistent.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

public class TicketView implements Serializable
{
	/**
	 * Scope codes for _type; a new view starts as TYPE_SELF.
	 */
	public static final int TYPE_SELF = 0;
	public static final int TYPE_GROUP  = 1;
	public static final int TYPE_GLOBAL = 2;

    public enum Order
    {
        ASCENDING, DESCENDING
    }
    private long    _id = -1;
    private User    _user;
    private String  _name;
    private long    _customerId = -1;
    private String _orderField;
    /**
     * The two directions have different defaults: DESCENDING for the order field and ASCENDING for
     * the group field.
     */
    private Order _order = Order.DESCENDING;
    private String _groupField;
    private Order _groupOrder = Order.ASCENDING;
    private TicketSearchCondition _condition;
    /**
     * setColumns keeps the list it is given, not a copy, so later changes to that list show
     * through here.
     */
    private List<String> _columns;
    private int      _type = TYPE_SELF;
    
    public void setId(long id)
    {
        _id = id;
    }
    
    public long getId()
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

    public void setUser(User user)
    {
        _user = user;
    }

    public User getUser()
    {
        return _user;
    }

    public void setCustomerId(long id)
    {
        _customerId = id;
    }
    
    public long getCustomerId()
    {
        return _customerId;
    }

	public void setType(int type)
	{
		_type = type;
	}

	public int getType()
	{
		return _type;
	}

    public void setOrderField(String field)
    {
        _orderField = field;
    }
    
    public String getOrderField()
    {
        return _orderField;
    }
    
    public void setOrder(Order order)
    {
        _order = order;
    }
    
    public Order getOrder()
    {
        return _order;
    }
    
    public void setGroupField(String field)
    {
        _groupField = field;
    }
    
    public String getGroupField()
    {
        return _groupField;
    }
    
    public void setGroupOrder(Order order)
    {
        _groupOrder = order;
    }
    
    public Order getGroupOrder()
    {
        return _groupOrder;
    }
    
    public void setCondition(TicketSearchCondition condition)
    {
        _condition = condition;
    }
    
    public TicketSearchCondition getCondition()
    {
        return _condition;
    }
    
    public void setColumns(List<String> columns)
    {
        _columns = columns;
    }
    
    public List<String> getColumns()
    {
        return _columns;
    }
}
