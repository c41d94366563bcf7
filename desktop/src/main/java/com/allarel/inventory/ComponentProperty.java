package com.allarel.inventory;

import java.io.Serializable;

/**
 * A user-defined name/value pair of a component (component_property_t).
 */
public class ComponentProperty implements Serializable
{
	private long _componentID;

	private String _name;

	private String _value;

	public ComponentProperty()
	{
	}

	public long getComponentID()
	{
		return _componentID;
	}

	public void setComponentID(long componentID)
	{
		_componentID = componentID;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}
}
