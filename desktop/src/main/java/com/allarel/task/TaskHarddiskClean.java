package com.allarel.task;

/**
 * Cleans up the hard disk.
 */
@SuppressWarnings("serial")
public class TaskHarddiskClean extends Task
{
	private String toolName;

	public TaskHarddiskClean()
	{
	}

	public String getToolName()
	{
		return toolName;
	}

	public void setToolName(String toolName)
	{
		this.toolName = toolName;
	}

}
