package com.allarel.files;

import java.io.Serializable;
import java.util.Date;

/**
 * One Windows event-log entry read by an agent.
 */
public class WinEventBean implements Serializable
{
	private String _log;

	private long _eventCode;

	private int _eventType;

	private String _sourceName;

	private Date _date;

	private String _message;

	public WinEventBean()
	{
	}

	public String getLog()
	{
		return _log;
	}

	public void setLog(String log)
	{
		_log = log;
	}

	public long getEventCode()
	{
		return _eventCode;
	}

	public void setEventCode(long eventCode)
	{
		_eventCode = eventCode;
	}

	public int getEventType()
	{
		return _eventType;
	}

	public void setEventType(int eventType)
	{
		_eventType = eventType;
	}

	public String getSourceName()
	{
		return _sourceName;
	}

	public void setSourceName(String sourceName)
	{
		_sourceName = sourceName;
	}

	public Date getDate()
	{
		return _date;
	}

	public void setDate(Date date)
	{
		_date = date;
	}

	public String getMessage()
	{
		return _message;
	}

	public void setMessage(String message)
	{
		_message = message;
	}
}
