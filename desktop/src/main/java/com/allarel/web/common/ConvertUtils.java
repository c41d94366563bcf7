/*
 * Static helpers that convert between minutes, hours, days and milliseconds, and turn a dotted
 * IPv4 string into a number.
 */
package com.allarel.web.common;

public class ConvertUtils
{

	/**
	 * The argument is auto-unboxed, so a null Long throws NullPointerException; 5 minutes gives
	 * 5*60*1000 = 300000.
	 */
	public static Long convertMinuteToMillisecond(Long min)
	{
		return min*60*1000;
	}

	/**
	 * Integer division truncates, so 119999 ms gives 1 minute.
	 */
	public static Long convertMillisecondToMinute(Long millisecond)
	{
		return millisecond/60/1000;
	}

	public static Long convertHourToMillisecond(Long hour)
	{
		return hour*60*60*1000;
	}

	public static Long convertMillisecondToHour(Long millisecond)
	{
		return millisecond/60/60/1000;
	}

	public static Long convertDayToMillisecond(Long day)
	{
		return day*24*60*60*1000;
	}

	public static Long convertMillisecondToDay(Long millisecond)
	{
		return millisecond/24/60/60/1000;
	}

	public static Long convertIPToLong(String strIp)
	{
		System.out.println("In ConvertUtils.convertIPToLong :<"+strIp+">");
		String[] tokens = strIp.split("\\.");
		// Any string without exactly four dot-separated parts returns 0 instead of throwing.
		if(tokens.length != 4)
		{
			return 0L;
		}
		long[] ip = new long[4];
		for(int i=0;i<tokens.length;i++)
		{
			ip[i] = Long.parseLong(tokens[i]);
		}
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}
}
