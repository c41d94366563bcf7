package com.allarel.task;

import com.allarel.web.common.RestrictionPolicy;

/**
 * Allows or denies the floppy drives.
 */
@SuppressWarnings("serial")
public class TaskRestrictFloppy extends Task
{
	private RestrictionPolicy restrictionPolicy;

	public TaskRestrictFloppy()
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
