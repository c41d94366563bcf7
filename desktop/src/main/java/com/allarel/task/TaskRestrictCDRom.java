package com.allarel.task;

import com.allarel.web.common.RestrictionPolicy;

/**
 * Allows or denies the CD-ROM drives.
 */
@SuppressWarnings("serial")
public class TaskRestrictCDRom extends Task
{
	private RestrictionPolicy restrictionPolicy;

	public TaskRestrictCDRom()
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
