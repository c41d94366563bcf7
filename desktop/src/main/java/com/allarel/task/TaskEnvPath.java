package com.allarel.task;

import com.allarel.web.common.EnvPath;

/**
 * Adds an entry to the PATH variable.
 */
@SuppressWarnings("serial")
public class TaskEnvPath extends Task
{
	private EnvPath envPath;

	public TaskEnvPath()
	{
	}

	public EnvPath getEnvPath()
	{
		return envPath;
	}

	public void setEnvPath(EnvPath envPath)
	{
		this.envPath = envPath;
	}

}
