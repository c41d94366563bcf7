/*
 * Record of one outgoing email: sender, recipients, cc, subject and date, plus customer, user and
 * link ids, a type code and a delivery status code. The numeric fields start at -1 until set, and
 * the status starts at STATUS_SENDING.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

public class Sent implements Serializable
{
	/**
	 * Delivery status codes for _status; setStatus accepts any int.
	 */
	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SUCCEED = 1;
	public static final int STATUS_FAILED = 2;

	/**
	 * Type codes for _type; its default of -1 matches none of them and marks an unset type.
	 */
	public static final int TYPE_TICKET = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_NON_TICKET = 3;

	private long _id = -1;
	private long _customerId = -1;
	private long _userId = -1;
	private int _type = -1;
	/**
	 * Defaults to -1, the same unset marker used by the other ids.
	 */
	private long _linkId = -1;
	private String _from;
	private String _to;
	private String _cc;
	private String _subject;
	/**
	 * Null until setDate is called.
	 */
	private Date _date;
	private int _status = STATUS_SENDING;

	public void setId(long id)
	{
		_id = id;
	}

	public long getId()
	{
		return _id;
	}

	public void setCustomerId(long customerId)
	{
		_customerId = customerId;
	}

	public long getCustomerId()
	{
		return _customerId;
	}
  
	public void setUserId(long userId)
	{
		_userId = userId;
	}
  
	public long getUserId()
	{
		return _userId;
	}
  
	public void setFrom(String from)
	{
		_from = from;
	}

	public String getFrom()
	{
		return _from;
	}
  
	public void setTo(String to)
	{
		_to = to;
	}

	public String getTo()
	{
		return _to;
	}

	public void setCc(String cc)
	{
		_cc = cc;
	}

	public String getCc()
	{
		return _cc;
	}
	
	public void setSubject(String subject)
	{
		_subject = subject;
	}

	public String getSubject()
	{
		return _subject;
	}

	public void setDate(Date date)
	{
		_date = date;
	}

	public Date getDate()
	{
		return _date;
	}

	public void setStatus(int status)
	{
		_status = status;
	}

	public int getStatus()
	{
		return _status;
	}

	public void setType(int type)
	{
		_type = type;
	}

	public int getType()
	{
		return _type;
	}

	public void setLinkId(long linkId)
	{
		_linkId = linkId;
	}

	public long getLinkId()
	{
		return _linkId;
	}
}
