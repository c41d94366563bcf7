package com.allarel.inventory;

/**
 * A Windows operating system (Win32_OperatingSystem, os_windows_t); the CD key comes from the agent apart from the WMI values.
 */
public class WindowsOS extends OperatingSystem
{
	private String _servicePack;

	private String _registeredUser;

	private String _serialNumber;

	private String _cdKey;

	public WindowsOS()
	{
	}

	public String getServicePack()
	{
		return _servicePack;
	}

	public void setServicePack(String servicePack)
	{
		_servicePack = servicePack;
	}

	public String getRegisteredUser()
	{
		return _registeredUser;
	}

	public void setRegisteredUser(String registeredUser)
	{
		_registeredUser = registeredUser;
	}

	public String getSerialNumber()
	{
		return _serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		_serialNumber = serialNumber;
	}

	public String getCDKey()
	{
		return _cdKey;
	}

	public void setCDKey(String cdKey)
	{
		_cdKey = cdKey;
	}
}
