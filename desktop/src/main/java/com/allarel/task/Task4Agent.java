package com.allarel.task;

import java.io.Serializable;

/**
 * State of one task on one agent (task_agent_t); status 0 waits to be handed out, 1 handed out.
 */
@SuppressWarnings("serial")
public class Task4Agent implements Serializable
{
	private long taskID;
	private long agentID;
	private String taskName;
	private String agentName;
	private int status;
	private String errorMessage;

	public Task4Agent()
	{
	}

	public Task4Agent(long taskID, long agentID)
	{
		this.taskID = taskID;
		this.agentID = agentID;
	}

	public long getTaskID()
	{
		return taskID;
	}

	public void setTaskID(long taskID)
	{
		this.taskID = taskID;
	}

	public long getAgentID()
	{
		return agentID;
	}

	public void setAgentID(long agentID)
	{
		this.agentID = agentID;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public String getAgentName()
	{
		return agentName;
	}

	public void setAgentName(String agentName)
	{
		this.agentName = agentName;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setStatus(short status)
	{
		this.status = status;
	}

}
