package com.allarel.common;

/**
 * Outcome of registering an agent: its id, and whether it was already known (same MAC address).
 */
public class AgentRegisterResult
{
	private long agentID = -1;
	private boolean exists;

	public AgentRegisterResult()
	{
	}

	public long getAgentID()
	{
		return agentID;
	}

	public void setAgentID(long agentID)
	{
		this.agentID = agentID;
	}

	public boolean exists()
	{
		return exists;
	}

	public void setExists(boolean exists)
	{
		this.exists = exists;
	}
}
