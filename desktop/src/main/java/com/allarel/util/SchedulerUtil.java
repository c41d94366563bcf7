package com.allarel.util;

import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.allarel.task.TaskTriggerDataMonthly;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.task.TaskTriggerDataOnce;
import com.allarel.task.TaskTriggerDataWeekly;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Turns the trigger data of a deployment into a quartz trigger.
 * Now and Once give a trigger that fires once; Daily, Weekly and Monthly a cron trigger. Weekdays
 * are 1 (Sunday) .. 7 (Saturday) and months 1 .. 12, as in quartz cron expressions.
 */
public class SchedulerUtil
{
	private static final String TRIGGER_NAME = "taskTrigger";

	public static Trigger dataToTrigger(TaskTriggerData data)
	{
		if (data == null || data instanceof TaskTriggerDataNow)
		{
			return new SimpleTrigger(TRIGGER_NAME, null, new Date());
		}
		TaskTriggerData.TaskStartTime time = data.getStartTime();
		int hour = time == null ? 0 : time.getHour();
		int minute = time == null ? 0 : time.getMinute();
		int second = time == null ? 0 : time.getSecond();
		String timePart = second + " " + minute + " " + hour + " ";

		if (data instanceof TaskTriggerDataDaily)
		{
			TaskTriggerDataDaily daily = (TaskTriggerDataDaily) data;
			String days = daily.getPerformMode() == TaskTriggerDataDaily.WEEKDAYS ? "MON-FRI" : "*";
			CronTrigger trigger = cron(timePart + "? * " + days);
			// from the start date on, but not before now
			if (daily.getStartDate() != null && daily.getStartDate().after(trigger.getStartTime()))
			{
				trigger.setStartTime(atTime(daily.getStartDate(), 0, 0, 0));
			}
			return trigger;
		}
		if (data instanceof TaskTriggerDataOnce)
		{
			Date date = ((TaskTriggerDataOnce) data).getStartDate();
			return new SimpleTrigger(TRIGGER_NAME, null, atTime(date == null ? new Date() : date, hour, minute, second));
		}
		if (data instanceof TaskTriggerDataWeekly)
		{
			return cron(timePart + "? * " + join(((TaskTriggerDataWeekly) data).getApplies()));
		}
		if (data instanceof TaskTriggerDataMonthly)
		{
			TaskTriggerDataMonthly monthly = (TaskTriggerDataMonthly) data;
			String months = join(monthly.getMonths());
			if (monthly.getPerformOnMode() == TaskTriggerDataMonthly.DAY_OF_MONTH)
			{
				return cron(timePart + monthly.getDay() + " " + months + " ?");
			}
			return cron(timePart + "? " + months + " " + monthly.getFirstDay() + "#1");
		}
		throw new IllegalArgumentException("Unknown trigger data: " + data.getClass().getName());
	}

	private static CronTrigger cron(String expression)
	{
		try
		{
			return new CronTrigger(TRIGGER_NAME, null, expression);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Bad schedule: " + expression, e);
		}
	}

	private static String join(List<Integer> values)
	{
		StringBuilder sb = new StringBuilder();
		if (values != null)
		{
			for (Integer value : values)
			{
				if (sb.length() > 0)
				{
					sb.append(',');
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	private static Date atTime(Date day, int hour, int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
