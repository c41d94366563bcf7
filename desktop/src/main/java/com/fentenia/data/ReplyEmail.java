/*
 * Reply address record that pairs an email address with SMTPSettings and two flags, both
 * defaulting to true. Identity comes from the numeric id alone.
 */
package com.fentenia.data;

import com.common.client.data.SMTPSettings;

import java.io.Serializable;

public class ReplyEmail implements Serializable
{
	/**
	 * -1 until an id is assigned.
	 */
	private long _id = -1;
	private String _email;
	private boolean _default = false;
	private SMTPSettings _smtp;
	private boolean _addToAdmin = true;
	private boolean _addToAgents = true;

	public void setId(long id)
	{
		_id = id;
	}

	public long getId()
	{
		return _id;
	}

	/**
	 * Stores the address lower-cased, so addresses that differ only in case are stored alike; null
	 * is kept as null.
	 */
	public void setEmail(String email)
	{
		if (email != null)
			_email = email.toLowerCase();
		else
			_email = null;
	}

	public String getEmail()
	{
		return _email;
	}

	public void setSmtpSetting(SMTPSettings smtpSetting)
	{
		_smtp = smtpSetting;
	}

	public SMTPSettings getSmtpSetting()
	{
		return _smtp;
	}

	public void setDefault(boolean b)
	{
		_default = b;
	}

	public boolean isDefault()
	{
		return _default;
	}

	public void setAddToAdmin(boolean addToAdmin)
	{
		_addToAdmin = addToAdmin;
	}

	public boolean getAddToAdmin()
	{
		return _addToAdmin;
	}

	public void setAddToAgents(boolean addToAgents)
	{
		_addToAgents = addToAgents;
	}

	public boolean getAddToAgents()
	{
		return _addToAgents;
	}

	/**
	 * Equal when the ids match, regardless of address or settings, so two records still at the
	 * default id -1 compare equal. The instanceof test already rejects null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return (obj != null && obj instanceof ReplyEmail) &&
					 (this.getId() == ((ReplyEmail) obj).getId());
	}
}
