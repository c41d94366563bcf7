package com.allarel.task;

import java.io.Serializable;

/**
 * How an executable package is (un)installed: its command line and scripts run before and after.
 */
@SuppressWarnings("serial")
public class EXEInstallOptions implements Serializable
{
	private String command;
	private CustomScript beforeInstallScript;
	private CustomScript afterInstallScript;

	public EXEInstallOptions()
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

	public CustomScript getBeforeInstallScript()
	{
		return beforeInstallScript;
	}

	public void setBeforeInstallScript(CustomScript beforeInstallScript)
	{
		this.beforeInstallScript = beforeInstallScript;
	}

	public CustomScript getAfterInstallScript()
	{
		return afterInstallScript;
	}

	public void setAfterInstallScript(CustomScript afterInstallScript)
	{
		this.afterInstallScript = afterInstallScript;
	}

}
