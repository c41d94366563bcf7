package com.allarel.inventory;

import java.io.Serializable;

/**
 * A kind of device (a row of device_type_t): its code and its name.
 */
public class DeviceType implements Serializable, Comparable<DeviceType>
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
	 * Orders by code (the dashboard keys its device chart legend by type).
	 */
	public int compareTo(DeviceType other)
	{
		return _code < other._code ? -1 : (_code == other._code ? 0 : 1);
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
