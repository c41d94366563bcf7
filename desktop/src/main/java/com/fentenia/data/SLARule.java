/*
 * SLA rule: extends RuleBase with an assign timeout, a resolve timeout, a work-hours flag and a
 * separate TicketRuleAction array for each timeout. Time stores a duration as days, hours and
 * minutes, and asMinutes folds them into one count.
 */
package com.fentenia.data;

import java.io.Serializable;

public class SLARule extends RuleBase
{
	private Time _assignTimeout;
	private Time _resolveTimeout;
	/**
	 * Defaults to false.
	 */
	private boolean _duringWorkHour;

	private TicketRuleAction[] _assignTimeoutActions;
	private TicketRuleAction[] _resolveTimeoutActions;

	/**
	 * Marks every new instance as TYPE_SLA with the SLA trigger; the inherited setters can still
	 * change both later.
	 */
	public SLARule()
	{
		setType(TYPE_SLA);
		setTrigger(TicketRule.Trigger.SLA);
	}

	public Time getAssignTimeout()
	{
		return _assignTimeout;
	}

	public void setAssignTimeout(Time assignTimeout)
	{
		_assignTimeout = assignTimeout;
	}

	public Time getResolveTimeout()
	{
		return _resolveTimeout;
	}

	public void setResolveTimeout(Time resolveTimeout)
	{
		_resolveTimeout = resolveTimeout;
	}

	public TicketRuleAction[] getAssignTimeoutActions()
	{
		return _assignTimeoutActions;
	}

	public void setAssignTimeoutActions(
			TicketRuleAction[] assignTimeoutActions)
	{
		_assignTimeoutActions = assignTimeoutActions;
	}

	public TicketRuleAction[] getResolveTimeoutActions()
	{
		return _resolveTimeoutActions;
	}

	public void setResolveTimeoutActions(
			TicketRuleAction[] resolveTimeoutActions)
	{
		_resolveTimeoutActions = resolveTimeoutActions;
	}

	public boolean isDuringWorkHour()
	{
		return _duringWorkHour;
	}

	public void setDuringWorkHour(boolean duringWorkHour)
	{
		_duringWorkHour = duringWorkHour;
	}

	public static class Time implements Serializable
	{
		private int days;
		private int hours;
		private int minutes;

		public int getDays()
		{
			return days;
		}

		public void setDays(int days)
		{
			this.days = days;
		}

		public int getHours()
		{
			return hours;
		}

		public void setHours(int hours)
		{
			this.hours = hours;
		}

		public int getMinutes()
		{
			return minutes;
		}

		public void setMinutes(int minutes)
		{
			this.minutes = minutes;
		}

		/**
		 * Total minutes; for example, 1 day, 2 hours and 30 minutes gives 1440 + 120 + 30 = 1590.
		 * The sum is computed in int arithmetic and only then widened to long. The fields are not
		 * normalized, so 90 minutes stays 90.
		 */
		public long asMinutes()
		{
			return days * 24 * 60 + hours * 60 + minutes;
		}
	}
}
