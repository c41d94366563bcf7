/*
 * Describes a reporting time span either as fixed start and end dates or as a count of days back,
 * with three int constants for named spans.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

public interface Period extends Serializable
{
	public static int LAST_MONTH = -1;
	
	public static int THIS_MONTH = -2;
	
	public static int THIS_WEEK = -3;
	
	/**
	 * An absolute period is expressed as a from-to range
	 *
	 */
	@SuppressWarnings("serial")
	public static class AbsolutePeriod implements Period
	{
		private Date _from;
		private Date _to;
		
		public Date getFrom()
		{
			return _from;
		}
		
		public Date getTo()
		{
			return _to;
		}
		
		public void setFrom(Date from)
		{
			_from = from;
		}
		
		public void setTo(Date to)
		{
			_to = to;
		}
		
		@Override
		public boolean equals(Object o)
		{
			// Equal only when both dates are set and match the other period's dates; a period with
			// either date null equals nothing, not even itself.
			if (o instanceof AbsolutePeriod) {
				AbsolutePeriod p = (AbsolutePeriod) o;
				return _from != null && _from.equals(p.getFrom()) &&
						_to != null && _to.equals(p.getTo());
			} else {
				return false;
			}
		}
	}
	
	/**
	 * A relative period is expressed as number of days ago, for example,
	 * last 7 days or last 10 days
	 *
	 */
	@SuppressWarnings("serial")
	public static class RelativePeriod implements Period
	{
		private int _days;
		
		public int getDays()
		{
			return _days;
		}
		
		public void setDays(int days)
		{
			_days = days;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof RelativePeriod) {
				RelativePeriod p = (RelativePeriod) o;
				return _days == p.getDays();
			} else {
				return false;
			}
		}

		/**
		 * Returns the day count, which matches equals, so periods of the same length hash alike.
		 */
		@Override
		public int hashCode()
		{
			return _days;
		}
	}
}
