package com.allarel.task;

import java.io.Serializable;

/**
 * When a deployment runs. Stored as XStream XML in deploy_t.trigger_c and customer_t.scan_scheduler_c;
 * SchedulerUtil turns it into a quartz trigger. Kinds: TaskTriggerDataNow (at once, NOW),
 * TaskTriggerDataOnce, TaskTriggerDataDaily, TaskTriggerDataWeekly, TaskTriggerDataMonthly.
 */
@SuppressWarnings("serial")
public class TaskTriggerData implements Serializable
{
	public static final TaskTriggerData NOW = new TaskTriggerDataNow();

	private TaskStartTime startTime;

	public TaskTriggerData()
	{
	}

	public TaskStartTime getStartTime()
	{
		return startTime;
	}

	public void setStartTime(TaskStartTime startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Time of day a trigger fires.
	 */
	public static class TaskStartTime implements Serializable
	{
		private int hour;
		private int minute;
		private int second;

		public TaskStartTime()
		{
		}

		public TaskStartTime(int hour, int minute, int second)
		{
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		public int getHour()
		{
			return hour;
		}

		public int getMinute()
		{
			return minute;
		}

		public int getSecond()
		{
			return second;
		}
	}
}
