package com.allarel.web.client;

import com.allarel.task.Task;
import com.extjs.gxt.ui.client.data.BeanModelTag;

/**
 * A task added to a deployment, as a row of the added-tasks grid.
 */
public class ActionModel implements BeanModelTag {
	/**
	 * Grid column ids (bean properties of this class) and their headings, by position.
	 */
	public static final String[] COLUMN_NAME = new String[] { "taskName" };
	public static final String[] COLUMN_DISPLAY = new String[] { AppGlobal.getConstants().task_name() };

	private String _id;
	private Task _task;

	public ActionModel(String id, Task task) {
		_id = id;
		_task = task;
	}

	public String getId() {
		return _id;
	}

	public Task getTask() {
		return _task;
	}

	public void setTask(Task task) {
		_task = task;
	}

	public String getTaskName() {
		return _task == null ? null : _task.getTaskName();
	}
}
