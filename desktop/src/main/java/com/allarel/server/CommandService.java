/*
 * Receives a CometCommand and runs the public method of this class whose name the command carries,
 * with a (CometCommand, HashSet, long) signature. Lookup or call failures are logged, not thrown.
 */
package com.allarel.server;

import com.allarel.alert.AlertSettings;
import com.allarel.common.CometCommand;
import com.allarel.task.AgentConfigTask;

import java.lang.reflect.Method;
import java.util.HashSet;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CommandService {

	static Log _logger = LogFactory.getLog(CommandService.class);
	
	public final static CommandService INSTANCE = new CommandService();
	
	
	
	public void sendCommand(CometCommand command, HashSet<String> toSend, long customerID){
		
		try{
			System.out.println("CommandService: invokeing "+command.getMethodName());
			
			Method method = CommandService.class.getMethod(command.getMethodName(), 
					new Class[]{CometCommand.class, HashSet.class, long.class});
			method.invoke(this, new Object[]{command, toSend, customerID});
			
		}catch(Exception e){
			_logger.error("error", e);
		}		
	}
	
	
	/**
	 * The command data must be an AgentConfigTask. Each agent string is parsed as a long and gets
	 * the same settings. Because the catch is outside the loop, one failing agent skips all agents
	 * after it.
	 */
	public void setAlertSettings(CometCommand command, HashSet<String> agents, long customerID){
		System.out.println("Set Alert Settings ---------------");
		
		AgentConfigTask task = (AgentConfigTask)command.getData();
		
		AlertSettings settings = task.getAlertSettings();
		
		try{
			for(String agentID : agents){
				DaoManager.getInstance().getAgentDao(customerID).storeAgentConfig(settings, Long.parseLong(agentID));
			}
		}catch(Exception e){
			_logger.error("error", e);
		}
	}
}
