package com.allarel.web.common;

import java.io.Serializable;

/**
 * Options of a disk check run on the agent.
 */
@SuppressWarnings("serial")
public class HarddiskCheckTool implements Serializable
{
	private Boolean fixErrors;
	private Boolean quickCheck;
	private Boolean verboseMode;
	private Integer volumeIndex;

	public HarddiskCheckTool()
	{
	}

	public Boolean isFixErrors()
	{
		return fixErrors;
	}

	public void setFixErrors(Boolean fixErrors)
	{
		this.fixErrors = fixErrors;
	}

	public Boolean isQuickCheck()
	{
		return quickCheck;
	}

	public void setQuickCheck(Boolean quickCheck)
	{
		this.quickCheck = quickCheck;
	}

	public Boolean isVerboseMode()
	{
		return verboseMode;
	}

	public void setVerboseMode(Boolean verboseMode)
	{
		this.verboseMode = verboseMode;
	}

	public Integer getVolumeIndex()
	{
		return volumeIndex;
	}

	public void setVolumeIndex(Integer volumeIndex)
	{
		this.volumeIndex = volumeIndex;
	}

}
