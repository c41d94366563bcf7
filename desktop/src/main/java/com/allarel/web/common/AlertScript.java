/*
 * Describes one script-based alert check for an agent: the script file and its stored file ID, a
 * comparator and threshold value, an alert message, a run interval in minutes and a lifecycle
 * status. The token constants name placeholders for the script's result and the threshold, and the
 * comparator and status codes are plain shorts that the setters store without checking.
 */
package com.allarel.web.common;

import java.io.Serializable;

public class AlertScript implements Serializable
{
	/**
	 * Placeholder strings for the script result and the threshold; this class does no substitution
	 * with them.
	 */
	public final static String TOKEN_RESULT = "$result";
	public final static String TOKEN_VALUE = "$threshold";

	public final static short COMPARATOR_GT = 1;// greater than
	public final static short COMPARATOR_LE = 2;// less than or equal
	public final static short COMPARATOR_EQ = 3;// equal
	public final static short COMPARATOR_NEQ = 4;// not equal

	/**
	 * A new instance starts at STATUS_READY, and AlertServiceImpl.removeAlertScript moves a stored
	 * config to STATUS_DELETING.
	 */
	public final static short STATUS_READY = 0;
	public final static short STATUS_GOT = 1;
	public final static short STATUS_DELETING = 2;

	private long _id;
	private long _agentId;
	private String _name;
	private String _description;
	private String _scriptFile;
	private String _fileId;

	/**
	 * Starts at 1, which is COMPARATOR_GT, so a new script compares with greater-than until set
	 * otherwise.
	 */
	private short _comparator = 1;
	private int _value;

	private String _alertMessage;

	/**
	 * Zero until set; no lower bound is enforced here.
	 */
	private int _intervalInMinutes;

	private short _status;

	public AlertScript()
	{
		_status = STATUS_READY;
	}

	public long getId()
	{
		return _id;
	}

	public void setId(long id)
	{
		this._id = id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public String getScriptFile()
	{
		return _scriptFile;
	}

	public void setScriptFile(String scriptFile)
	{
		this._scriptFile = scriptFile;
	}

	public short getComparator()
	{
		return _comparator;
	}

	public void setComparator(short comparator)
	{
		this._comparator = comparator;
	}

	public int getValue()
	{
		return _value;
	}

	public void setValue(int value)
	{
		this._value = value;
	}

	public String getAlertMessage()
	{
		return _alertMessage;
	}

	public void setAlertMessage(String alertMessage)
	{
		this._alertMessage = alertMessage;
	}

	public int getIntervalInMinutes()
	{
		return _intervalInMinutes;
	}

	public void setIntervalInMinutes(int intervalInMinutes)
	{
		this._intervalInMinutes = intervalInMinutes;
	}

	public long getAgentId()
	{
		return _agentId;
	}

	public void setAgentId(long agentId)
	{
		this._agentId = agentId;
	}

	public short getStatus()
	{
		return _status;
	}

	public void setStatus(short status)
	{
		this._status = status;
	}

	public String getFileId()
	{
		return _fileId;
	}

	public void setFileId(String fileId)
	{
		this._fileId = fileId;
	}

}
