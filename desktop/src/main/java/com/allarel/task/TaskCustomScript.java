package com.allarel.task;

import java.util.HashMap;
import java.util.List;

/**
 * Runs custom scripts on the agent; downloadList maps the files to fetch to their URLs, runPath is where they go.
 */
@SuppressWarnings("serial")
public class TaskCustomScript extends Task
{
	private List<CustomScript> scripts;
	private String runPath;
	private HashMap<String, String> downloadList;

	public TaskCustomScript()
	{
	}

	public List<CustomScript> getScripts()
	{
		return scripts;
	}

	public void setScripts(List<CustomScript> scripts)
	{
		this.scripts = scripts;
	}

	public String getRunPath()
	{
		return runPath;
	}

	public void setRunPath(String runPath)
	{
		this.runPath = runPath;
	}

	public HashMap<String, String> getDownloadList()
	{
		return downloadList;
	}

	public void setDownloadList(HashMap<String, String> downloadList)
	{
		this.downloadList = downloadList;
	}

}
