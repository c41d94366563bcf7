package com.allarel.inventory;

/**
 * The operating system of a computer (os_t).
 */
public class OperatingSystem extends InventoryObject
{
	private String _version;

	public OperatingSystem()
	{
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		_version = version;
	}
}
