package com.allarel.alert;

import java.io.Serializable;
import java.util.Date;

/**
 * One alert raised for an agent (alert_t): severity, time, type, the agent and its device name, and
 * the text.
 */
public class Alert implements Serializable
{
	private long _id;

	private long _agentID;

	private String _deviceName;

	private int _severity;

	private int _type;

	private Date _timestamp;

	private String _comments;

	public Alert()
	{
	}

	public long getId()
	{
		return _id;
	}

	public void setId(long id)
	{
		_id = id;
	}

	public long getAgentID()
	{
		return _agentID;
	}

	public void setAgentID(long agentID)
	{
		_agentID = agentID;
	}

	public String getDeviceName()
	{
		return _deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		_deviceName = deviceName;
	}

	public int getSeverity()
	{
		return _severity;
	}

	public void setSeverity(int severity)
	{
		_severity = severity;
	}

	public int getType()
	{
		return _type;
	}

	public void setType(int type)
	{
		_type = type;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}

	public String getComments()
	{
		return _comments;
	}

	public void setComments(String comments)
	{
		_comments = comments;
	}
}
