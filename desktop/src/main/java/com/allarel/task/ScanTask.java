package com.allarel.task;

/**
 * Makes the agent scan its inventory and upload it (storeInventoryInfo).
 */
@SuppressWarnings("serial")
public class ScanTask extends Task
{
	public ScanTask()
	{
	}

	@Override
	public String getMethodName()
	{
		return "scan";
	}

}
