package com.allarel.task;

import com.allarel.web.common.HarddiskDefragmenterTool;

/**
 * Defragments a disk volume.
 */
@SuppressWarnings("serial")
public class TaskHarddiskDefrag extends Task
{
	private String toolName;
	private HarddiskDefragmenterTool systemTool;

	public TaskHarddiskDefrag()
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

	public HarddiskDefragmenterTool getSystemTool()
	{
		return systemTool;
	}

	public void setSystemTool(HarddiskDefragmenterTool systemTool)
	{
		this.systemTool = systemTool;
	}

}
