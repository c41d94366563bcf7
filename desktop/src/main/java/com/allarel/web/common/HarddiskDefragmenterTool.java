package com.allarel.web.common;

import java.io.Serializable;

/**
 * Options of a defragmentation run on the agent.
 */
@SuppressWarnings("serial")
public class HarddiskDefragmenterTool implements Serializable
{
	private Boolean analyzeDefragmentationLevel;
	private Boolean forceDefragmentation;
	private Boolean verboseMode;
	private String volume;

	public HarddiskDefragmenterTool()
	{
	}

	public Boolean isAnalyzeDefragmentationLevel()
	{
		return analyzeDefragmentationLevel;
	}

	public void setAnalyzeDefragmentationLevel(Boolean analyzeDefragmentationLevel)
	{
		this.analyzeDefragmentationLevel = analyzeDefragmentationLevel;
	}

	public Boolean isForceDefragmentation()
	{
		return forceDefragmentation;
	}

	public void setForceDefragmentation(Boolean forceDefragmentation)
	{
		this.forceDefragmentation = forceDefragmentation;
	}

	public Boolean isVerboseMode()
	{
		return verboseMode;
	}

	public void setVerboseMode(Boolean verboseMode)
	{
		this.verboseMode = verboseMode;
	}

	public String getVolume()
	{
		return volume;
	}

	public void setVolume(String volume)
	{
		this.volume = volume;
	}

}
