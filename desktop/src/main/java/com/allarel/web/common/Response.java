package com.allarel.web.common;

import java.io.Serializable;

/**
 * Reply to an agent call (XStream XML), or an agent's answer to a server request.
 */
@SuppressWarnings("serial")
public class Response implements Serializable
{
	private boolean successful;
	private String message;
	private Serializable value;

	public Response()
	{
	}

	public boolean isSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean successful)
	{
		this.successful = successful;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Serializable getValue()
	{
		return value;
	}

	public void setValue(Serializable value)
	{
		this.value = value;
	}

}
