package com.allarel.task;

import java.io.Serializable;

/**
 * How an MSI package is (un)installed: extra msiexec parameters, restart behaviour and scripts run before and after.
 */
@SuppressWarnings("serial")
public class MSIInstallOptions implements Serializable
{
	private String moreParams;
	private RestartMode restartMode;
	private CustomScript beforeInstallScript;
	private CustomScript afterInstallScript;

	public MSIInstallOptions()
	{
	}

	public String getMoreParams()
	{
		return moreParams;
	}

	public void setMoreParams(String moreParams)
	{
		this.moreParams = moreParams;
	}

	public RestartMode getRestartMode()
	{
		return restartMode;
	}

	public void setRestartMode(RestartMode restartMode)
	{
		this.restartMode = restartMode;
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

	public enum RestartMode
	{
		NO_RESTART, PROMPT_RESTART_WHEN_NECESSARY, FORCE_RESTART
	}

}
