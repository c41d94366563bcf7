/*
 * Common report fields: an id, a name, a Period and a date format pattern. BeanModelTag lets GXT
 * wrap the bean as a BeanModel.
 */
package com.fentenia.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class ReportSettingBase implements BeanModelTag, Serializable
{
	/**
	 * A four-digit year, month and day joined by hyphens; it is used as the initial value of
	 * _dateFormat.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * -1 until an id is assigned.
	 */
	private long _id = -1l;
	private String _name;
	private Period _period;
	private String _dateFormat = DEFAULT_DATE_FORMAT;

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public Period getPeriod()
	{
		return _period;
	}

	public void setPeriod(Period period)
	{
		_period = period;
	}

	public long getId()
	{
		return _id;
	}

	public void setId(long id)
	{
		_id = id;
	}

	public String getDateFormat()
	{
		return _dateFormat;
	}

	public void setDateFormat(String dateFormat)
	{
		_dateFormat = dateFormat;
	}
}
