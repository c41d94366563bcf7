package com.allarel.task;

/**
 * Run every day (perform mode 0) or every weekday, Monday to Friday (perform mode 1), at the start
 * time, from the start date on.
 */
@SuppressWarnings("serial")
public class TaskTriggerDataDaily extends TaskTriggerDataOnce
{
	public static final int EVERY_DAY = 0;
	public static final int WEEKDAYS = 1;

	private int performMode = EVERY_DAY;

	public TaskTriggerDataDaily()
	{
	}

	public int getPerformMode()
	{
		return performMode;
	}

	public void setPerformMode(int performMode)
	{
		this.performMode = performMode;
	}
}
