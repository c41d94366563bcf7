/*
 * Keeps each agent's online state in the customer's agent DAO: it marks an agent online (full or
 * without UI) or offline, and reads the stored online value. Each method catches and logs every
 * exception, so failures never reach the caller, and isOnline then returns 0.
 */
package com.allarel.server;

import com.allarel.web.common.AgentInfo;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AgentsManager {
	public static final AgentsManager INSTANCE = new AgentsManager();
	static Log _logger = LogFactory.getLog(AgentsManager.class);

	public void addOnlineAgent(long agentID, long customerID, String version, String buildnumber, String isService) {
		try {
			AgentDao dao = DaoManager.getInstance().getAgentDao(customerID);

			// 10: running as agent, 1: running as service
			short status = AgentInfo.ONLINE_FULL;
			// Only the exact string "true" selects ONLINE_NO_UI; null or any other value keeps
			// ONLINE_FULL.
			if("true".equals(isService)){
				status = AgentInfo.ONLINE_NO_UI;
			}

			_logger.debug("updating status...");
			dao.updateStatus(agentID, status, version, buildnumber);

		} catch (Exception e) {
			_logger.error("Error occurred", e);			
		}
	}

	public void remove(long agentID,long customerID) {
		try {
			AgentDao dao = DaoManager.getInstance().getAgentDao(customerID);

			// Going offline clears the stored version and build number by passing nulls.
			dao.updateStatus(agentID, AgentInfo.OFFLINE_STATUS, null, null);
		} catch (Exception e) {
			_logger.error("Error occurred", e);			
		}
		
	}

	public short isOnline(long id,long customerId) {
		try {
			AgentDao dao = DaoManager.getInstance().getAgentDao(customerId);

			return dao.isOnline(id);
		} catch (Exception e) {
			_logger.error("Error occurred", e);
		
		}
		
		return 0;
	}
}
