/*
 * Returns the task list for one agent of one customer, read from that customer's task DAO through
 * one shared instance.
 */
package com.allarel.server;

import com.allarel.task.Task;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public class AgentCommandBase {
	private static final AgentCommandBase _instance = new AgentCommandBase();

	static public AgentCommandBase getInstance() {
		return _instance;
	}

	public List<Task> getAgentCalls(long customerID, long agentID) throws NamingException, SQLException{
		System.out.println("getAgentCalls...AgentID: " + agentID);
		return DaoManager.getInstance().getTaskDao(customerID).getTasks(agentID);
	}
}
