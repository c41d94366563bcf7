package com.allarel.task;

import java.io.Serializable;

/**
 * Account a program is run as on the agent.
 */
@SuppressWarnings("serial")
public class RunAsUser implements Serializable
{
	private String name;
	private String password;

	public RunAsUser()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

}
