package com.allarel.task;

/**
 * All agents of a domain.
 */
@SuppressWarnings("serial")
public class DomainTarget extends TaskTarget
{
	private String domainName;

	public DomainTarget()
	{
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

}
