package com.allarel.task;

import java.util.ArrayList;

/**
 * Run in the chosen months (1 January .. 12 December) at the start time, either on the first given
 * weekday of the month (perform-on mode 0; firstDay 1 Sunday .. 7 Saturday) or on a day of the
 * month (perform-on mode 1; day 1..31).
 */
@SuppressWarnings("serial")
public class TaskTriggerDataMonthly extends TaskTriggerData
{
	public static final int FIRST_WEEKDAY = 0;
	public static final int DAY_OF_MONTH = 1;

	static final String[] MONTH_NAMES = {"January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December"};

	private ArrayList<Integer> months = new ArrayList<Integer>();
	private int performOnMode = FIRST_WEEKDAY;
	private Integer firstDay;
	private int day;

	public TaskTriggerDataMonthly()
	{
	}

	public ArrayList<Integer> getMonths()
	{
		return months;
	}

	public void setMonths(ArrayList<Integer> months)
	{
		this.months = months;
	}

	public int getPerformOnMode()
	{
		return performOnMode;
	}

	public void setPerformOnMode(int performOnMode)
	{
		this.performOnMode = performOnMode;
	}

	public Integer getFirstDay()
	{
		return firstDay;
	}

	public void setFirstDay(Integer firstDay)
	{
		this.firstDay = firstDay;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	/**
	 * Names of the chosen months, joined by the separator.
	 */
	public String getAppliesMonths(String separator)
	{
		StringBuilder sb = new StringBuilder();
		if (months != null)
		{
			for (Integer month : months)
			{
				if (month == null || month < 1 || month > MONTH_NAMES.length)
				{
					continue;
				}
				if (sb.length() > 0)
				{
					sb.append(separator);
				}
				sb.append(MONTH_NAMES[month - 1]);
			}
		}
		return sb.toString();
	}
}
