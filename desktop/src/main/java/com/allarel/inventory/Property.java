package com.allarel.inventory;

import java.io.Serializable;

/**
 * A user-defined name/value pair of a device (device_property_t).
 */
public class Property implements Serializable
{
	private String _name;

	private String _value;

	public Property()
	{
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
