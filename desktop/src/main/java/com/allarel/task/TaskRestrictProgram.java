package com.allarel.task;

import com.allarel.web.common.RestrictionProgram;

/**
 * Allows or denies running a program.
 */
@SuppressWarnings("serial")
public class TaskRestrictProgram extends Task
{
	private RestrictionProgram restrictionProgram;

	public TaskRestrictProgram()
	{
	}

	public RestrictionProgram getRestrictionProgram()
	{
		return restrictionProgram;
	}

	public void setRestrictionProgram(RestrictionProgram restrictionProgram)
	{
		this.restrictionProgram = restrictionProgram;
	}

}
