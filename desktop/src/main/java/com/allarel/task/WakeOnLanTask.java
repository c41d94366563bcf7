package com.allarel.task;

/**
 * Makes the agent send a wake-on-LAN packet to the given MAC address in its subnet.
 */
@SuppressWarnings("serial")
public class WakeOnLanTask extends Task
{
	private String mac;

	public WakeOnLanTask()
	{
	}

	public String getMac()
	{
		return mac;
	}

	public void setMac(String mac)
	{
		this.mac = mac;
	}

	@Override
	public String getMethodName()
	{
		return "wakeOnLan";
	}

}
