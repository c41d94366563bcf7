package com.allarel.web.common;

import java.io.Serializable;

/**
 * Entry to add to the PATH variable; type is EnvVariable.ENV_SYSTEM or ENV_USER.
 */
@SuppressWarnings("serial")
public class EnvPath implements Serializable
{
	private String path;
	private String type;

	public EnvPath()
	{
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

}
