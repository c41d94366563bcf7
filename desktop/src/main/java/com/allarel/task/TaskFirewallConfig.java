package com.allarel.task;

import com.allarel.web.common.FirewallConfig;

/**
 * Changes the firewall and its ports.
 */
@SuppressWarnings("serial")
public class TaskFirewallConfig extends Task
{
	private FirewallConfig firewall;

	public TaskFirewallConfig()
	{
	}

	public FirewallConfig getFirewall()
	{
		return firewall;
	}

	public void setFirewall(FirewallConfig firewall)
	{
		this.firewall = firewall;
	}

}
