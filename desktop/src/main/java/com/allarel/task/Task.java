package com.allarel.task;

import java.io.Serializable;

/**
 * A unit of work of a deployment, stored as XStream XML in task_t.task_command_c and pushed to the
 * agents as the data of a CometCommand whose method name is getMethodName().
 * A task with a client action goes to the agents over cometd; a task with a server action is run
 * by the server's CommandService under its method name. Plain tasks are run by the agent
 * ("executeCommandLineTasks"); the agent picks the work from the task's class.
 * A task sent with tobeRemoved set tells the agent to drop the task with that id.
 */
@SuppressWarnings("serial")
public class Task implements Serializable
{
	public static final String EXECUTE_COMMAND_LINE_TASKS = "executeCommandLineTasks";

	private long taskID = -1;
	private String taskName;
	private TaskTriggerData trigger;
	private boolean tobeRemoved;

	public Task()
	{
	}

	public Task(String taskName)
	{
		this.taskName = taskName;
	}

	public long getTaskID()
	{
		return taskID;
	}

	public void setTaskID(long taskID)
	{
		this.taskID = taskID;
	}

	public void setTaskID(Long taskID)
	{
		this.taskID = taskID == null ? -1 : taskID.longValue();
	}

	public String getTaskName()
	{
		return taskName;
	}

	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public TaskTriggerData getTrigger()
	{
		return trigger;
	}

	public void setTrigger(TaskTriggerData trigger)
	{
		this.trigger = trigger;
	}

	public boolean isTobeRemoved()
	{
		return tobeRemoved;
	}

	public void setTobeRemoved(boolean tobeRemoved)
	{
		this.tobeRemoved = tobeRemoved;
	}

	/**
	 * Name of the method that carries out the task (on the agent, or in CommandService).
	 */
	public String getMethodName()
	{
		return EXECUTE_COMMAND_LINE_TASKS;
	}

	/**
	 * Whether the task is sent to the agents.
	 */
	public boolean hasClientAction()
	{
		return true;
	}

	/**
	 * Whether the server runs the task itself (CommandService).
	 */
	public boolean hasServerAction()
	{
		return false;
	}
}
