package com.allarel.web.common;

/**
 * Restriction on running one program.
 */
@SuppressWarnings("serial")
public class RestrictionProgram extends RestrictionPolicy
{
	private String programName;

	public RestrictionProgram()
	{
	}

	public String getProgramName()
	{
		return programName;
	}

	public void setProgramName(String programName)
	{
		this.programName = programName;
	}

}
