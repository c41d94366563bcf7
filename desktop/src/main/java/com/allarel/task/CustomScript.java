package com.allarel.task;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * A command to run on the agent with the repository files it needs.
 */
@SuppressWarnings("serial")
public class CustomScript implements Serializable, BeanModelTag
{
	private String command;
	private Boolean elevate;
	private List<FileInfo> remoteFiles;

	public CustomScript()
	{
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public Boolean isElevate()
	{
		return elevate;
	}

	public void setElevate(Boolean elevate)
	{
		this.elevate = elevate;
	}

	public List<FileInfo> getRemoteFiles()
	{
		return remoteFiles;
	}

	public void setRemoteFiles(List<FileInfo> remoteFiles)
	{
		this.remoteFiles = remoteFiles;
	}

}
