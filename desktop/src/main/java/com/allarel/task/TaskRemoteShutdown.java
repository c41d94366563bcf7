package com.allarel.task;

/**
 * Shuts down, restarts or logs off the computer (operation 0..4), after a timeout in seconds with a message.
 */
@SuppressWarnings("serial")
public class TaskRemoteShutdown extends Task
{
	private int operation;
	private int operationMode;
	private int timeout;
	private String message;

	public TaskRemoteShutdown()
	{
	}

	public TaskRemoteShutdown(String taskName)
	{
		super(taskName);
	}

	public int getOperation()
	{
		return operation;
	}

	public void setOperation(int operation)
	{
		this.operation = operation;
	}

	public int getOperationMode()
	{
		return operationMode;
	}

	public void setOperationMode(int operationMode)
	{
		this.operationMode = operationMode;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

}
