package com.allarel.inventory;

import java.io.Serializable;

/**
 * One address of a network adapter (ip_t).
 */
public class IP implements Serializable
{
	private long _adapterID;

	private String _ip;

	private String _mask;

	public IP()
	{
	}

	public long getAdapterID()
	{
		return _adapterID;
	}

	public void setAdapterID(long adapterID)
	{
		_adapterID = adapterID;
	}

	public String getIp()
	{
		return _ip;
	}

	public void setIp(String ip)
	{
		_ip = ip;
	}

	public String getMask()
	{
		return _mask;
	}

	public void setMask(String mask)
	{
		_mask = mask;
	}
}
