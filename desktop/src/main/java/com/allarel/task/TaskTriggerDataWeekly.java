package com.allarel.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Run on the applied days of the week at the start time. Days run from 1 (Sunday) to 7 (Saturday).
 */
@SuppressWarnings("serial")
public class TaskTriggerDataWeekly extends TaskTriggerData
{
	static final String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday"};

	private ArrayList<Integer> applies = new ArrayList<Integer>();

	public TaskTriggerDataWeekly()
	{
	}

	public ArrayList<Integer> getApplies()
	{
		return applies;
	}

	public void setApplies(ArrayList<Integer> applies)
	{
		this.applies = applies;
	}

	/**
	 * Names of the given days (1 Sunday .. 7 Saturday), joined by the separator; other values are left out.
	 */
	public static String getAppliesDays(List<Integer> days, String separator)
	{
		StringBuilder sb = new StringBuilder();
		if (days != null)
		{
			for (Integer day : days)
			{
				if (day == null || day < 1 || day > DAY_NAMES.length)
				{
					continue;
				}
				if (sb.length() > 0)
				{
					sb.append(separator);
				}
				sb.append(DAY_NAMES[day - 1]);
			}
		}
		return sb.toString();
	}
}
