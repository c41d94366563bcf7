package com.allarel.task;

import com.allarel.web.common.PowerScheme;

/**
 * Sets the power scheme timeouts.
 */
@SuppressWarnings("serial")
public class TaskPowerScheme extends Task
{
	private PowerScheme scheme;

	public TaskPowerScheme()
	{
	}

	public PowerScheme getScheme()
	{
		return scheme;
	}

	public void setScheme(PowerScheme scheme)
	{
		this.scheme = scheme;
	}

}
