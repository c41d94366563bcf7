package com.allarel.web.common;

import java.io.Serializable;

import com.extjs.gxt.ui.client.data.BeanModelTag;

/**
 * Rule that puts a computer into a group when one of its properties matches a value (applied by
 * GroupRuleEngine on each inventory upload). Stored as XStream XML in group_rule_t.rule_c.
 * property: 0 name, 1 domain, 2 domain role, 3 machine type, 4 operating system, 5 installed software.
 * comparator: 0 equals, 1 contains (both ignore case).
 */
@SuppressWarnings("serial")
public class GroupRule implements Serializable, BeanModelTag
{
	private long id;
	private String name;
	private String description;
	private String group;
	private int property;
	private int comparator;
	private String value;

	public GroupRule()
	{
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public int getProperty()
	{
		return property;
	}

	public void setProperty(int property)
	{
		this.property = property;
	}

	public int getComparator()
	{
		return comparator;
	}

	public void setComparator(int comparator)
	{
		this.comparator = comparator;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

}
