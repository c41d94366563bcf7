package com.allarel.web.common;

import java.io.Serializable;

/**
 * Allow or deny a device or feature on the agent.
 */
@SuppressWarnings("serial")
public class RestrictionPolicy implements Serializable
{
	private int action;

	public RestrictionPolicy()
	{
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
