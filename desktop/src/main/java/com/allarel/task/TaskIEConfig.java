package com.allarel.task;

import com.allarel.web.common.IEConfig;

/**
 * Applies Internet Explorer settings.
 */
@SuppressWarnings("serial")
public class TaskIEConfig extends Task
{
	private IEConfig config;

	public TaskIEConfig()
	{
	}

	public IEConfig getConfig()
	{
		return config;
	}

	public void setIEConfig(IEConfig config)
	{
		this.config = config;
	}

}
