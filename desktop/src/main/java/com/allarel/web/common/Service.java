package com.allarel.web.common;

import java.io.Serializable;

/**
 * A Windows service: catalogue entry (service_t) and, in a service task, the start mode and action to apply.
 */
@SuppressWarnings("serial")
public class Service implements Serializable
{
	private String name;
	private String displayName;
	private String description;
	private int startMode;
	private int action;

	public Service()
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

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getStartMode()
	{
		return startMode;
	}

	public void setStartMode(int startMode)
	{
		this.startMode = startMode;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

}
