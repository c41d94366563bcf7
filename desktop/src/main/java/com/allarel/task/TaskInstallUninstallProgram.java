package com.allarel.task;

import java.util.Map;

/**
 * Installs or uninstalls a software package; downloadList maps the package files to their URLs.
 */
@SuppressWarnings("serial")
public class TaskInstallUninstallProgram extends Task
{
	private SoftwarePackage pack;
	private Operation operation;
	private String runAsUsername;
	private String runAsPassword;
	private String runPath;
	private Map<String, String> downloadList;

	public TaskInstallUninstallProgram()
	{
	}

	public SoftwarePackage getPack()
	{
		return pack;
	}

	public void setPack(SoftwarePackage pack)
	{
		this.pack = pack;
	}

	public Operation getOperation()
	{
		return operation;
	}

	public void setOperation(Operation operation)
	{
		this.operation = operation;
	}

	public String getRunAsUsername()
	{
		return runAsUsername;
	}

	public void setRunAsUsername(String runAsUsername)
	{
		this.runAsUsername = runAsUsername;
	}

	public String getRunAsPassword()
	{
		return runAsPassword;
	}

	public void setRunAsPassword(String runAsPassword)
	{
		this.runAsPassword = runAsPassword;
	}

	public String getRunPath()
	{
		return runPath;
	}

	public void setRunPath(String runPath)
	{
		this.runPath = runPath;
	}

	public Map<String, String> getDownloadList()
	{
		return downloadList;
	}

	public void setDownloadList(Map<String, String> downloadList)
	{
		this.downloadList = downloadList;
	}

	public enum Operation
	{
		INSTALL, UNINSTALL
	}

}
