/*
 * Models a weekly working schedule as a map from weekday to that day's working hours and converts
 * it to and from a compact text form. WorkTime owns the map, each WorkDayTime holds an all-day
 * flag and a list of WorkHourPeriod ranges, and each range is bounded by two WorkHour values.
 * Parsing runs top-down from setWorkTime(String) through WorkHourPeriod.setValue to
 * WorkHour.setValue, and toString builds the same layout bottom-up. Minute totals and inPeriod
 * checks also delegate from day to period.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkTime implements Serializable {
	/**
	 * HashMap iteration order is unspecified, so toString and getTotalMinutes visit days in no
	 * fixed order; each weekday holds at most one WorkDayTime.
	 */
	private Map<Weekday, WorkDayTime> weekday2workday = new HashMap<Weekday, WorkDayTime>();
	// work week element splitter
	private static final String SplitterDayAndTime = ",";
	/**
	 * Must stay equal to SplitterDayAndTime: toString joins periods with this splitter, but
	 * setWorkTime splits a day only on SplitterDayAndTime, so periods are read back as later
	 * fields of that same split.
	 */
	private static final String SplitterDayAndHour = ",";
	private static final String SplitterHourAndMinute = ":";
	private static final String SplitterHourAndHour = "-";
	private static final String SplitterDayAndDay = ";";

	public enum Weekday {
		SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
	}

	// current working week is from Monday(2) to Friday(6).
	// init workweek from Monday to Friday
	public void resetWorkTime() {
		// Replaces the Monday to Friday entries with 9:00-18:00 days and leaves any Saturday or
		// Sunday entry untouched.
		WorkDayTime wdt;
		for (int i = 2; i < 7; i++) // Monday to Friday ( 2 - 6)
		{
			wdt = new WorkDayTime();
			wdt.resetWorkDayTime();
			this.addWorkDayTime(i, wdt);
		}
	}

	public void setWorkTime(Map<Weekday, WorkDayTime> wt) {
		// Stores the caller's map itself, so later changes through either reference are shared.
		this.weekday2workday = wt;
	}

	/*
	 * set work time String format: 2,0,09:00-18:00,13:00-18:00;3,0,09:00-18:00,13:00-18:20;4,1
	 * 
	 * @param work time string
	 */
	public void setWorkTime(String worktime) {
		// Entries are added to the existing map rather than replacing it. For
		// "2,0,09:00-18:00;4,1", Monday gets one period from 9:00 to 18:00 with the all-day flag
		// off, and Wednesday gets the all-day flag and an empty period list.
		String[] wdpArray = worktime.split(SplitterDayAndDay);
		for (String wtStr : wdpArray) {
			String[] wtStrArray = wtStr.split(SplitterDayAndTime);
			// An entry with fewer than two fields, such as an empty string, is skipped, and
			// non-numeric day or flag text makes parseInt throw NumberFormatException.
			if (wtStrArray.length >= 2) {
				Integer weekdayNumber = Integer.parseInt(wtStrArray[0]);
				Integer allDayLong = Integer.parseInt(wtStrArray[1]);
				List<WorkHourPeriod> whpArray = new ArrayList<WorkHourPeriod>();
				for (int i = 2, length = wtStrArray.length; i < length; i++) {
					WorkHourPeriod whp = new WorkHourPeriod();
					whp.setValue(wtStrArray[i]);
					whpArray.add(whp);
				}
				WorkDayTime wdt = new WorkDayTime();
				wdt.setPeriods(whpArray);
				wdt.setAllDayLong(allDayLong == 1);
				// A day number outside 1 to 7 makes getWeekday return null, which becomes the map
				// key.
				this.weekday2workday.put(getWeekday(weekdayNumber), wdt);
			}
		}
	}

	public Map<Weekday, WorkDayTime> getWorkTime() {
		return this.weekday2workday;
	}

	public String toString() {
		String wt = "";
		int weekdayNumber = -1;
		for (Map.Entry<Weekday, WorkDayTime> entry : weekday2workday
				.entrySet()) {
			weekdayNumber = getWeekdayNumber(entry.getKey());
			// Each day is written as number, flag and periods followed by ";", e.g.
			// "2,0,9:0-18:0;". The trailing ";" is harmless on reading because split drops the
			// empty piece after it.
			wt += weekdayNumber + SplitterDayAndTime
					+ entry.getValue().toString() + SplitterDayAndDay;
		}
		return wt;
	}

	public void removeWorkDay(int weekday) {
		Weekday day = getWeekday(weekday);
		this.removeWorkDay(day);
	}

	public void removeWorkDay(Weekday weekday) {
		this.weekday2workday.remove(weekday);
	}

	public void addWorkDayTime(int weekday, WorkDayTime wdt) {
		addWorkDayTime(getWeekday(weekday), wdt);
	}

	public void addWorkDayTime(Weekday weekday, WorkDayTime wdt) {
		this.weekday2workday.put(weekday, wdt);
	}

	public WorkDayTime getWorkDayTime(Weekday weekday) {
		return this.weekday2workday.get(weekday);
	}

	public WorkDayTime getWorkDayTime(int weekday) {
		return this.getWorkDayTime(getWeekday(weekday));
	}

	private Weekday getWeekday(int weekday) {
		switch (weekday) {
		case 1:
			return Weekday.SUNDAY;
		case 2:
			return Weekday.MONDAY;
		case 3:
			return Weekday.TUESDAY;
		case 4:
			return Weekday.WEDNESDAY;
		case 5:
			return Weekday.THURSDAY;
		case 6:
			return Weekday.FRIDAY;
		case 7:
			return Weekday.SATURDAY;
		}
		return null;
	}

	// weekday numbers start with Sunday as 1
	private int getWeekdayNumber(Weekday weekday) {
		switch (weekday) {
		case MONDAY:
			return 2;
		case TUESDAY:
			return 3;
		case WEDNESDAY:
			return 4;
		case THURSDAY:
			return 5;
		case FRIDAY:
			return 6;
		case SATURDAY:
			return 7;
		case SUNDAY:
			return 1;
		}
		return 0;
	}

	public int getTotalMinutes() {
		int totalWorkHours = 0;
		for (Map.Entry<Weekday, WorkDayTime> entry : weekday2workday
				.entrySet()) {
			// Each day is counted with no cutoff, so an all-day day adds 1440 minutes.
			totalWorkHours += entry.getValue().getTotalMinutes(0, 0);
		}
		return totalWorkHours;
	}

	public static class WorkDayTime implements Serializable {
		private boolean allDayLong;
		private List<WorkHourPeriod> periods;

		private void resetWorkDayTime() {
			this.periods = new ArrayList<WorkHourPeriod>();
			WorkHourPeriod whp = new WorkHourPeriod();
			whp.resetWorkHour();
			this.periods.add(whp);
		}

		public boolean inPeriod(int hour, int minute) {
			// Only the periods are checked and the all-day flag is not consulted, so an all-day
			// day with no periods returns false.
			if (periods == null || periods.size() == 0)
				return false;
			for (WorkHourPeriod whp : periods) {
				boolean b = whp.inPeriod(hour, minute);
				if (b)
					return true;
			}
			return false;
		}

		public void setPeriods(List<WorkHourPeriod> periods) {
			this.periods = periods;
		}

		public List<WorkHourPeriod> getPeriods() {
			return this.periods;
		}

		public void addPeriod(WorkHourPeriod whp) {
			if (whp == null) {
				return;
			}
			if (this.periods == null) {
				this.periods = new ArrayList<WorkHourPeriod>();
			}
			// contains relies on WorkHourPeriod.equals, so a period with the same start and end
			// values as one already present is ignored.
			if (!this.periods.contains(whp)) {
				this.periods.add(whp);
			}
		}

		public void setAllDayLong(boolean b) {
			this.allDayLong = b;
		}

		public boolean allDayLong() {
			return this.allDayLong;
		}

		public String toString() {
			String wt = "";
			int i = this.allDayLong ? 1 : 0;
			wt += i;
			if (this.periods != null && this.periods.size() > 0) {
				for (WorkHourPeriod whp : this.periods) {
					wt += SplitterDayAndHour + whp.toString();
				}
			}
			return wt;
		}

		public int getTotalMinutes() {
			return getTotalMinutes(0, 0);
		}

		/**
		 * A cutoff of 0:00 means none. For an all-day day, (0,0) gives 1440 and (12,30) gives 750.
		 * Otherwise each period's clipped length is added without merging overlaps, so 9:00-18:00
		 * plus 13:00-18:00 gives 540 + 300 = 840.
		 */
		public int getTotalMinutes(int endHour, int endMinute) {
			if (this.allDayLong) {
				if (endHour == 0 && endMinute == 0)
					return (24 * 60);
				return (endHour * 60 + endMinute);
			} else {
				int totalMinutes = 0;
				if (this.periods == null || this.periods.size() == 0)
					return 0;
				WorkHourPeriod whp;
				for (Iterator<WorkHourPeriod> iterator = this.periods
						.iterator(); iterator.hasNext(); totalMinutes += whp
						.getTotalMinutes(endHour, endMinute)) {
					whp = iterator.next();
				}
				return totalMinutes;
			}
		}
	}

	public static class WorkHourPeriod implements Serializable {
		private WorkHour start;
		private WorkHour end;

		private void resetWorkHour() {
			this.start = new WorkHour(9, 0);
			this.end = new WorkHour(18, 0);
		}

		public void setValue(String valueString) {
			String[] hourPeriodArray = valueString.split(SplitterHourAndHour);
			// Text not split into exactly two parts by "-" leaves start and end unchanged.
			if (hourPeriodArray.length == 2) {
				WorkHour whStart = new WorkHour();
				whStart.setValue(hourPeriodArray[0]);
				this.start = whStart;
				WorkHour whEnd = new WorkHour();
				whEnd.setValue(hourPeriodArray[1]);
				whEnd.setValue(hourPeriodArray[1]);
				this.end = whEnd;
			}
		}

		public boolean inPeriod(int hour, int minute) {
			if (this.start == null || this.end == null) {
				return false;
			}
			// start is at or before the given time
			boolean startIsBefore = (this.start.getHour() < hour)
					|| ((this.start.getHour() == hour) && (this.start
							.getMinute() <= minute));
			// end is at or after the given time
			boolean endIsAfter = (this.end.getHour() > hour)
					|| ((this.end.getHour() == hour) && (this.end.getMinute() >= minute));
			// Both ends are inclusive, so 9:00 and 18:00 are both inside 9:00-18:00.
			return startIsBefore && endIsAfter;
		}

		public String toString() {
			return (this.start.toString() + SplitterHourAndHour + this.end
					.toString());
		}

		public void setStart(WorkHour start) {
			this.start = start;
		}

		public void setEnd(WorkHour end) {
			this.end = end;
		}

		public WorkHour getStart() {
			return this.start;
		}

		public WorkHour getEnd() {
			return this.end;
		}

		public int getTotalMinutes(int endHour, int endMinute) {
			if (this.start == null || this.end == null)
				return 0;
			int workHourTotalMinute = this.end.getHour() * 60
					+ this.end.getMinute();
			int workHourTotalStart = this.start.getHour() * 60
					+ this.start.getMinute();

			int totalEndMinutes = endHour * 60 + endMinute;
			// With cutoff 12:30 on 9:00-18:00, min(750, 1080) - 540 = 210; a cutoff of 8:00 gives
			// -60, which max raises to 0.
			int totalMinutes = totalEndMinutes > 0 ? Math.min(totalEndMinutes,
					workHourTotalMinute) - workHourTotalStart
					: workHourTotalMinute - workHourTotalStart;
			return Math.max(0, totalMinutes);
		}

		public boolean equals(Object obj) {
			return ((obj != null) && (obj instanceof WorkHourPeriod)
					&& (((WorkHourPeriod) obj).getStart().equals(getStart())) && (((WorkHourPeriod) obj)
					.getEnd().equals(getEnd())));
		}
	}

	public static class WorkHour implements Serializable {
		private int hour = 0;
		private int minute = 0;

		public WorkHour() {
		}

		public WorkHour(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		public void setValue(String valueString) {
			String[] hm = valueString.split(SplitterHourAndMinute);
			// Only text with exactly one colon is parsed, e.g. "09:00" gives 9 and 0; other text
			// keeps the current values, and no range is checked.
			if (hm.length == 2) {
				this.hour = Integer.parseInt(hm[0]);
				this.minute = Integer.parseInt(hm[1]);
			}
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		public int getHour() {
			return this.hour;
		}

		public int getMinute() {
			return this.minute;
		}

		public String toString() {
			// Minutes are not zero-padded, so 9:00 prints as "9:0", which setValue still reads
			// back as 9 and 0.
			return (hour + SplitterHourAndMinute + minute);
		}

		public boolean equals(Object obj) {
			return ((obj != null) && (obj instanceof WorkHour)
					&& (((WorkHour) obj).getHour() == getHour()) && (((WorkHour) obj)
					.getMinute() == getMinute()));
		}
	}
}
