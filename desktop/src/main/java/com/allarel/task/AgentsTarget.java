package com.allarel.task;

import com.allarel.web.common.AgentInfo;

import java.util.List;

/**
 * The agents picked one by one.
 */
@SuppressWarnings("serial")
public class AgentsTarget extends TaskTarget
{
	private List<AgentInfo> computers;

	public AgentsTarget()
	{
	}

	public List<AgentInfo> getComputers()
	{
		return computers;
	}

	public void setComputers(List<AgentInfo> computers)
	{
		this.computers = computers;
	}

	public boolean isEmpty()
	{
		return computers == null || computers.isEmpty();
	}

}
