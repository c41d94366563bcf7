/*
 * Serializable holder of an id, a mac name and a device name, with plain getters and setters;
 * fields never set stay 0 or null.
 */
package com.allarel.web.client.task;

import java.io.Serializable;

public class MacSelectorInfo implements Serializable
{
	private long _macID;

	private String _macName;

	private String _deviceName;

	public String getDeviceName()
	{
		return _deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		_deviceName = deviceName;
	}

	public long getMacID()
	{
		return _macID;
	}

	public void setMacID(long macID)
	{
		_macID = macID;
	}

	public String getMacName()
	{
		return _macName;
	}

	public void setMacName(String macName)
	{
		_macName = macName;
	}
}
