package com.allarel.inventory;

import java.io.Serializable;

/**
 * Base of every inventory record: its own id, the device it belongs to, name, manufacturer and,
 * in list and search results, how many records it stands for.
 */
public class InventoryObject implements Serializable
{
	private long _id;

	private long _deviceID;

	private String _name;

	private String _manufacturer;

	private long _count;

	public InventoryObject()
	{
	}

	public long getId()
	{
		return _id;
	}

	public void setId(long id)
	{
		_id = id;
	}

	public long getDeviceID()
	{
		return _deviceID;
	}

	public void setDeviceID(long deviceID)
	{
		_deviceID = deviceID;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getManufacturer()
	{
		return _manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		_manufacturer = manufacturer;
	}

	public long getCount()
	{
		return _count;
	}

	public void setCount(long count)
	{
		_count = count;
	}

	protected static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	protected static int hash(Object o)
	{
		return o == null ? 0 : o.hashCode();
	}
}
