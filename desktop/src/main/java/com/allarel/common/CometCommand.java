package com.allarel.common;

import com.allarel.task.Task;

import java.io.Serializable;

/**
 * A task pushed to agents over cometd (base64 of its XStream XML) or run by CommandService:
 * methodName names the method that carries it out, data is the task.
 */
@SuppressWarnings("serial")
public class CometCommand implements Serializable
{
	private String methodName;
	private Task data;

	public CometCommand()
	{
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public Task getData()
	{
		return data;
	}

	public void setData(Task data)
	{
		this.data = data;
	}
}
