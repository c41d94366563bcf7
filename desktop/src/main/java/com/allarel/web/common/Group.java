package com.allarel.web.common;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of members (agents). A group listed without its members carries only their count.
 */
@SuppressWarnings("serial")
public class Group<T extends Serializable> implements Serializable
{
	private long id = -1;
	private String name;
	private List<T> members;
	private int emptyMembersCount;

	public Group()
	{
	}

	public Group(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<T> getMembers()
	{
		return members;
	}

	public void setMembers(List<T> members)
	{
		this.members = members;
	}

	/**
	 * Sets the member count of a group whose members were not loaded.
	 */
	public void setEmptyMembersCount(int count)
	{
		this.emptyMembersCount = count;
	}

	/**
	 * The number of loaded members, or the count set for a group loaded without them.
	 */
	public int getMembersCount()
	{
		if (members != null && !members.isEmpty())
		{
			return members.size();
		}
		return emptyMembersCount;
	}
}
