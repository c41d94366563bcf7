package com.allarel.inventory;

/**
 * A Linux operating system.
 */
public class LinuxOS extends OperatingSystem
{
	private String _serialNumber;

	public LinuxOS()
	{
	}

	public String getSerialNumber()
	{
		return _serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		_serialNumber = serialNumber;
	}
}
