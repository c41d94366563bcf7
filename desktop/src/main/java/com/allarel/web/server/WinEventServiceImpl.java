/*
 * Fetches event-log entries from one agent and waits for the reply. A fresh call ID is generated,
 * and preWait sends the agent a "winevent" message holding the comma-joined log names, the day
 * count and that ID. The method then waits on the ID for up to 30000 ms and returns the result if
 * it is a Response.
 */
package com.allarel.web.server;

import com.allarel.server.SyncCall;
import com.allarel.server.Synchronized2AgentCallBase;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.web.client.WinEventLoadConfig;
import com.allarel.web.client.WinEventService;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;

import java.util.HashMap;
import java.util.HashSet;

public class WinEventServiceImpl extends RemoteServiceBase implements
		WinEventService {
	@Override
	public Response getEvents(final WinEventLoadConfig config) {
		final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
		SyncCall call = new SyncCall() {
			
			@Override
			public void preWait() {
				AgentInfo agent = config.getAgentInfo();
				String []logs = config.getLogs();
				int days = config.getDays();
				
				HashMap<String, String> msg = new HashMap<String, String>();
				msg.put("action", "winevent");
				// Names are joined with commas and no trailing comma, e.g.
				// {"System","Application"} gives "System,Application"; an empty array gives "".
				String logstr = "";
				for(int i=0; i<logs.length; i++) {
					logstr += logs[i];
					if (i != logs.length -1) {
						logstr += ",";
					}
				}
				msg.put("logs", logstr);
				msg.put("days", String.valueOf(days));
				System.out.println("logs:" + logstr + "; days:" + days);
				HashSet<String> targets = new HashSet<String>();
				targets.add("" + agent.getAgentID());
				// The call ID travels with the message so the agent's reply can be matched to the
				// ID passed to waitForReturn.
				msg.put("callID", id);
				DesktopService.sendMessage(msg, targets, null);
					
			}
			
			@Override
			protected void postWait(Object value) {
				
			}
		};
		
		Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30000L);
		Object o = call.getResult();
		
		// Any result that is not a Response, including null, makes the method return null.
		if (o instanceof Response) {
			return (Response) o;
		}
		
		return null;
	}

}
