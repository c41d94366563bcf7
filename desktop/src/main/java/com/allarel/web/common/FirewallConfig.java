package com.allarel.web.common;

import java.io.Serializable;
import java.util.List;

/**
 * Firewall setting: action -1, 0 or 1 for the firewall, and the ports to open or close.
 */
@SuppressWarnings("serial")
public class FirewallConfig implements Serializable
{
	private int action;
	private List<FWPort> ports;

	public FirewallConfig()
	{
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public List<FWPort> getPorts()
	{
		return ports;
	}

	public void setPorts(List<FWPort> ports)
	{
		this.ports = ports;
	}

}
