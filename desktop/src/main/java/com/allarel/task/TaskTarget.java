package com.allarel.task;

import java.io.Serializable;

/**
 * Where a deployment runs; resolved to agents by TaskDao.resolve. Stored as XStream XML in deploy_t.target_c.
 */
@SuppressWarnings("serial")
public class TaskTarget implements Serializable
{
	public TaskTarget()
	{
	}

}
