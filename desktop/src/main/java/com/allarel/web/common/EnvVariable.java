package com.allarel.web.common;

import java.io.Serializable;

/**
 * Environment variable to set on the agent, for the system or the user environment.
 */
@SuppressWarnings("serial")
public class EnvVariable implements Serializable
{
	public static final String ENV_SYSTEM = "system";
	public static final String ENV_USER = "user";

	private String variable;
	private String value;
	private String envType;

	public EnvVariable()
	{
	}

	public String getVariable()
	{
		return variable;
	}

	public void setVariable(String variable)
	{
		this.variable = variable;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getEnvType()
	{
		return envType;
	}

	public void setEnvType(String envType)
	{
		this.envType = envType;
	}

}
