package com.allarel.task;

import com.allarel.web.common.HarddiskCheckTool;

/**
 * Checks a disk volume.
 */
@SuppressWarnings("serial")
public class TaskHarddiskCheck extends Task
{
	private HarddiskCheckTool harddiskCheckTool;

	public TaskHarddiskCheck()
	{
	}

	public TaskHarddiskCheck(String taskName)
	{
		super(taskName);
	}

	public HarddiskCheckTool getHarddiskCheckTool()
	{
		return harddiskCheckTool;
	}

	public void setHarddiskCheckTool(HarddiskCheckTool harddiskCheckTool)
	{
		this.harddiskCheckTool = harddiskCheckTool;
	}

}
