package com.allarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.allarel.task.TaskTriggerDataMonthly;
import com.allarel.task.TaskTriggerDataOnce;
import com.allarel.task.TaskTriggerDataWeekly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The next run time TaskDao.addDeploy stores for a deployment: SchedulerUtil.dataToTrigger(data)
 * .computeFirstFireTime(null), for the trigger kinds the scheduler boxes build.
 */
public class SchedulerUtilTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static Calendar nextRun(TaskTriggerData data) {
		Date next = SchedulerUtil.dataToTrigger(data).computeFirstFireTime(null);
		Calendar cal = Calendar.getInstance();
		cal.setTime(next);
		return cal;
	}

	private static void assertTime(Calendar cal, int hour, int minute, int second) {
		assertEquals(hour, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, cal.get(Calendar.MINUTE));
		assertEquals(second, cal.get(Calendar.SECOND));
	}

	@Test
	public void onceRunsOnTheStartDateAtTheStartTime() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		TaskTriggerDataOnce once = new TaskTriggerDataOnce();
		once.setStartDate(day.getTime());
		once.setStartTime(new TaskTriggerData.TaskStartTime(8, 15, 30));

		Calendar next = nextRun(once);
		assertEquals(day.get(Calendar.YEAR), next.get(Calendar.YEAR));
		assertEquals(day.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		assertTime(next, 8, 15, 30);
	}

	@Test
	public void dailyOnWeekdaysSkipsTheWeekendAndWaitsForTheStartDate() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 10);
		TaskTriggerDataDaily daily = new TaskTriggerDataDaily();
		daily.setPerformMode(1);
		daily.setStartDate(start.getTime());
		daily.setStartTime(new TaskTriggerData.TaskStartTime(22, 5, 0));

		Calendar next = nextRun(daily);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		assertTrue(!next.before(start));
		assertTrue(next.getTimeInMillis() - start.getTimeInMillis() < 3 * DAY);
		int weekday = next.get(Calendar.DAY_OF_WEEK);
		assertTrue(weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY);
		assertTime(next, 22, 5, 0);
	}

	@Test
	public void weeklyRunsOnTheNextAppliedDay() {
		// days as the weekly box stores them: 1 Sunday .. 7 Saturday
		TaskTriggerDataWeekly weekly = new TaskTriggerDataWeekly();
		weekly.setApplies(new ArrayList<Integer>(Arrays.asList(2, 6)));
		weekly.setStartTime(new TaskTriggerData.TaskStartTime(10, 30, 0));

		Calendar next = nextRun(weekly);
		long wait = next.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(wait > 0 && wait <= 7 * DAY);
		int weekday = next.get(Calendar.DAY_OF_WEEK);
		assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.FRIDAY);
		assertTime(next, 10, 30, 0);
	}

	@Test
	public void monthlyRunsOnTheDayOfTheChosenMonth() {
		Calendar inTwoMonths = Calendar.getInstance();
		inTwoMonths.add(Calendar.MONTH, 2);
		int month = inTwoMonths.get(Calendar.MONTH) + 1;
		TaskTriggerDataMonthly monthly = new TaskTriggerDataMonthly();
		monthly.setPerformOnMode(1);
		monthly.setDay(15);
		monthly.getMonths().add(month);
		monthly.setStartTime(new TaskTriggerData.TaskStartTime(6, 0, 0));

		Calendar next = nextRun(monthly);
		assertEquals(month, next.get(Calendar.MONTH) + 1);
		assertEquals(15, next.get(Calendar.DAY_OF_MONTH));
		assertTime(next, 6, 0, 0);
	}

	@Test
	public void monthlyRunsOnTheFirstGivenWeekdayOfTheMonth() {
		// firstDay as the monthly box stores it: 3 is Tuesday
		TaskTriggerDataMonthly monthly = new TaskTriggerDataMonthly();
		monthly.setPerformOnMode(0);
		monthly.setFirstDay(3);
		for (int m = 1; m <= 12; m++) {
			monthly.getMonths().add(m);
		}
		monthly.setStartTime(new TaskTriggerData.TaskStartTime(9, 0, 0));

		Calendar next = nextRun(monthly);
		assertEquals(Calendar.TUESDAY, next.get(Calendar.DAY_OF_WEEK));
		assertTrue(next.get(Calendar.DAY_OF_MONTH) <= 7);
		assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
		assertTime(next, 9, 0, 0);
	}
}
