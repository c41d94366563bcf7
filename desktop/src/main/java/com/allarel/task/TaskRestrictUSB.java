package com.allarel.task;

import com.allarel.web.common.RestrictionUSB;

/**
 * Allows or denies USB devices.
 */
@SuppressWarnings("serial")
public class TaskRestrictUSB extends Task
{
	private RestrictionUSB restrictionUSB;

	public TaskRestrictUSB()
	{
	}

	public RestrictionUSB getRestrictionUSB()
	{
		return restrictionUSB;
	}

	public void setRestrictionUSB(RestrictionUSB restrictionUSB)
	{
		this.restrictionUSB = restrictionUSB;
	}

}
