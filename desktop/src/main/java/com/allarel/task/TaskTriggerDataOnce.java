package com.allarel.task;

import java.util.Date;

/**
 * Run once, on the start date at the start time.
 */
@SuppressWarnings("serial")
public class TaskTriggerDataOnce extends TaskTriggerData
{
	private Date startDate;

	public TaskTriggerDataOnce()
	{
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
