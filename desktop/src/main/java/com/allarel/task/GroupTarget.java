package com.allarel.task;

/**
 * All agents of a group.
 */
@SuppressWarnings("serial")
public class GroupTarget extends TaskTarget
{
	private String groupName;

	public GroupTarget()
	{
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

}
