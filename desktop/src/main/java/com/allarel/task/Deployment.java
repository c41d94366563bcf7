package com.allarel.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A deployment: tasks run on the resolved targets when the trigger fires (deploy_t; trigger and targets
 * as XStream XML). A new deployment has id -1; type is the view code of the deployment kind.
 */
@SuppressWarnings("serial")
public class Deployment implements Serializable
{
	private long id = -1;
	private String name;
	private String description;
	private short type;
	private int status;
	private String owner;
	private Date lastModified;
	private Date lastRunTime;
	private Date nextRunTime;
	private TaskTriggerData triggerData;
	private List<TaskTarget> targets;
	private List<Task> tasks;
	private List<Task4Agent> tasksStatus;

	public Deployment()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public Date getLastRunTime()
	{
		return lastRunTime;
	}

	public void setLastRunTime(Date lastRunTime)
	{
		this.lastRunTime = lastRunTime;
	}

	public Date getNextRunTime()
	{
		return nextRunTime;
	}

	public void setNextRunTime(Date nextRunTime)
	{
		this.nextRunTime = nextRunTime;
	}

	public TaskTriggerData getTriggerData()
	{
		return triggerData;
	}

	public void setTriggerData(TaskTriggerData triggerData)
	{
		this.triggerData = triggerData;
	}

	public List<TaskTarget> getTargets()
	{
		return targets;
	}

	public void setTargets(List<TaskTarget> targets)
	{
		this.targets = targets;
	}

	public List<Task> getTasks()
	{
		return tasks;
	}

	public void setTasks(List<Task> tasks)
	{
		this.tasks = tasks;
	}

	public List<Task4Agent> getTasksStatus()
	{
		return tasksStatus;
	}

	public void setTasksStatus(List<Task4Agent> tasksStatus)
	{
		this.tasksStatus = tasksStatus;
	}

}
