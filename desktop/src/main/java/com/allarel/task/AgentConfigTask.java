package com.allarel.task;

import com.allarel.alert.AlertSettings;

/**
 * Changes the alert settings of the target agents: the server stores them (CommandService.setAlertSettings)
 * and the agents receive them.
 */
@SuppressWarnings("serial")
public class AgentConfigTask extends Task
{
	private AlertSettings alertSettings;

	public AgentConfigTask()
	{
	}

	public AlertSettings getAlertSettings()
	{
		return alertSettings;
	}

	public void setAlertSettings(AlertSettings alertSettings)
	{
		this.alertSettings = alertSettings;
	}

	@Override
	public String getMethodName()
	{
		return "setAlertSettings";
	}

	@Override
	public boolean hasServerAction()
	{
		return true;
	}

}
