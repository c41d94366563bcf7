package com.allarel.task;

import com.allarel.web.common.RestrictionPolicy;

/**
 * Allows or denies the registry editing tools.
 */
@SuppressWarnings("serial")
public class TaskRestrictRegistry extends Task
{
	private RestrictionPolicy restrictionPolicy;

	public TaskRestrictRegistry()
	{
	}

	public RestrictionPolicy getRestrictionPolicy()
	{
		return restrictionPolicy;
	}

	public void setRestrictionPolicy(RestrictionPolicy restrictionPolicy)
	{
		this.restrictionPolicy = restrictionPolicy;
	}

}
