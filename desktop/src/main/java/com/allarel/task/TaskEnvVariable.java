package com.allarel.task;

import com.allarel.web.common.EnvVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets environment variables.
 */
@SuppressWarnings("serial")
public class TaskEnvVariable extends Task
{
	private List<EnvVariable> envVariables = new ArrayList<EnvVariable>();

	public TaskEnvVariable()
	{
	}

	public TaskEnvVariable(String taskName)
	{
		super(taskName);
	}

	public void addEnvVariables(List<EnvVariable> variables)
	{
		envVariables.addAll(variables);
	}

	public List<EnvVariable> getEnvVarable()
	{
		return envVariables;
	}

}
