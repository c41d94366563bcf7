/*
 * Wraps one Task4Agent as a GXT model row. Its task name, status, agent name and error message are
 * copied into named properties once, in the constructor, so grids can read them by key.
 */
package com.allarel.web.client.task;

import com.allarel.task.Task4Agent;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public class TaskDetailsInfoModel extends BaseModel {
	private Task4Agent _task4Agent;
	
	public static final String TASK_NAME = "taskName";
	public static final String TASK_STATUS = "taskStatus";
	public static final String AGENT_NAME = "agent";
	public static final String MESSAGE = "message";
	public static final String HTML_MESSAGE = "html_message";

	/**
	 * The HTML message is escaped first and newlines are replaced after, so the added tags
	 * survive: "a<b\nc" becomes "a&lt;b<br/>c". A null message stays null.
	 */
	public TaskDetailsInfoModel(Task4Agent task4Agent){
		_task4Agent = task4Agent;
		
		set(TASK_NAME, _task4Agent.getTaskName());
		set(TASK_STATUS, _task4Agent.getStatus());
		set(AGENT_NAME, _task4Agent.getAgentName());
		set(MESSAGE, _task4Agent.getErrorMessage());
		set(HTML_MESSAGE, _task4Agent.getErrorMessage()==null?null:SafeHtmlUtils.htmlEscape(_task4Agent.getErrorMessage()).replaceAll("\n", "<br/>"));
	}
	
	public Task4Agent getTask4Agent() {
		return _task4Agent;
	}
	public String getStatusDescription(){
		return DeployModel.getStatus(_task4Agent.getStatus());
	}
}
