package com.allarel.task;

/**
 * Run at once (TaskTriggerData.NOW).
 */
@SuppressWarnings("serial")
public class TaskTriggerDataNow extends TaskTriggerData
{
	public TaskTriggerDataNow()
	{
	}
}
