package com.allarel.task;

import com.allarel.web.common.Service;

import java.util.List;

/**
 * Sets start mode or state of Windows services.
 */
@SuppressWarnings("serial")
public class TaskService extends Task
{
	private List<Service> services;

	public TaskService()
	{
	}

	public List<Service> getServices()
	{
		return services;
	}

	public void setServices(List<Service> services)
	{
		this.services = services;
	}

}
