package com.allarel.inventory;

import java.io.Serializable;

/**
 * A kind of device (a row of device_type_t): its code and its name.
 */
public class DeviceType implements Serializable
{
	private int _code;

	private String _name;

	public DeviceType()
	{
	}

	public DeviceType(int code, String name)
	{
		_code = code;
		_name = name;
	}

	public int getCode()
	{
		return _code;
	}

	public void setCode(int code)
	{
		_code = code;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * The name, as a device grid shows the type.
	 */
	@Override
	public String toString()
	{
		return _name;
	}
}
