/*
 * Starts the agent-facing side of the server and answers agent calls. At startup it empties the
 * temp directory, starts the scheduler, adds time-sync and acknowledgement extensions to the
 * cometd Bayeux server, and registers listeners. Agents announcing themselves over cometd are
 * marked online and sent their stored tasks. Agents that disconnect are removed and may raise an
 * offline alert and schedule a long-offline alert, which a later reconnect cancels. HTTP POSTs
 * carry an XML-serialized AgentCall that is dispatched by reflection to the same-named method of
 * AgentCallService, and the result goes back as Response XML.
 */
package com.allarel.server.servlets;

import com.common.client.data.Customer;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.utils.StringUtils;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.common.AgentCall;
import com.allarel.common.CometCommand;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.server.AgentCallService;
import com.allarel.server.AgentDao;
import com.allarel.server.AgentsManager;
import com.allarel.server.AlertsManager;
import com.allarel.server.DaoManager;
import com.allarel.server.ServerScheduler;
import com.allarel.server.TaskDao;
import com.allarel.server.servlets.cometd.ClientRemovedListener;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.server.servlets.cometd.ServiceMessageListener;
import com.allarel.task.Task;
import com.allarel.util.FileUtils;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.ext.AcknowledgedMessagesExtension;
import org.cometd.server.ext.TimesyncExtension;
import org.quartz.SimpleTrigger;

public class MainServlet extends HttpServlet {
	static Log _logger = LogFactory.getLog(MainServlet.class);
	
	/**
	 * Expects the BayeuxServer to be in the servlet context already; if it is null, the first
	 * addExtension call throws.
	 */
	public void init() {		
		_logger.debug("Startup, to start cleaners...");
		String tempDir = CommonServlet.getConfig().getServerHome() + "/temp";
		// clear files
		try {
			File tempDirFile = new File(tempDir);
			// A failure here is only logged, and startup goes on with whatever the temp directory
			// holds.
			FileUtils.deleteDir(tempDirFile);
			tempDirFile.mkdir();
		} catch (Exception e) {
			_logger.warn("Can't remove temp dir");
		}

		ServerScheduler.start();

		BayeuxServer bayeux = (BayeuxServer) getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
		new DesktopService(bayeux);

		getServletContext().log("TimesyncExtension");
		bayeux.addExtension(new TimesyncExtension());

		getServletContext().log("AcknowledgedMessagesExtension");
		bayeux.addExtension(new AcknowledgedMessagesExtension());
		
		addCometListeners();

		_logger.info("MainServlet initialized...");		
	}
	
	/**
	 * Stored agent status is reset before the listeners are added, so nothing counts as online
	 * until it registers again.
	 */
	public void addCometListeners() {

		_logger.debug("clearing all agent status...");
		try {
			if (CommonServlet.getConfig().isMSPEdition()) {
				List<Customer> customers = CustomerDao.getInstance().getAllCustomers();
				for (Customer c: customers) {
					AgentDao dao = DaoManager.getInstance().getAgentDao(c.getId());
					dao.clearAgentStatus();
				}				
			} 
			else {
				// Outside MSP edition all agents live under customer ID 0.
				AgentDao dao = DaoManager.getInstance().getAgentDao(0L);
				dao.clearAgentStatus();				
			}
		} catch (Exception e) {			
			// A failure while clearing is logged, and the listeners are still registered.
			_logger.error("", e);
		}

		_logger.debug("adding message listener for agent registering...");
		DesktopService.addServiceMessageListener(new ServiceMessageListener(){
			public void onReceived(Object data) {
				// Only HashMap payloads are handled; anything else is ignored.
				if (data instanceof HashMap) {
					HashMap<String, String> map = (HashMap) data;
					String action = map.get("action");

					System.out.println("MainServlet.onReceived. action:" + action);
					
					String client = map.get("client");
					// A register message from an agent also passes the client check below, so it
					// is first added as online and then sent its tasks and an online alert.
					if ("register".equals(action) && "agent".equals(map.get("client"))) {
						String strAgentID = map.get("agentID");
						String strCustomerID = map.get("customerID");
						
						// A missing or non-numeric customerID makes parseLong throw out of
						// onReceived, since nothing here catches NumberFormatException.
						if (validateAgent(Long.parseLong(strCustomerID))) {
							System.out.println("Agent finally added...");
							AgentsManager.INSTANCE.addOnlineAgent(Long.parseLong(strAgentID),
									Long.parseLong(strCustomerID), 
									map.get("version"), 
									map.get("buildnumber"),
									map.get("service")
									);
						}
					}

					// Any message whose client is "agent" resends all stored tasks for that agent,
					// not only register messages.
					if ("agent".equals(client)) {
						String strAgentID = map.get("agentID");
						String customerID = map.get("customerID");
						if (validateAgent(Long.parseLong(customerID))) {							
							// The target set holds just this agent's ID, used as its cometd client
							// ID.
							HashSet<String> toSend = new HashSet<String>();
							toSend.add(strAgentID);
							long agentID = Long.parseLong(strAgentID);

							try {
								AgentInfo agent = DaoManager.getInstance().getAgentDao(Long.parseLong(customerID)).getAgent(agentID); 
								_logger.debug("Agent:" + agent);
								
								if (agent != null) {
									TaskDao dao = DaoManager.getInstance().getTaskDao(agent.getCustomerID());
									List<Task> tasks = dao.getTasks(agentID);
									for (Task task: tasks) {
										CometCommand command = new CometCommand();
										command.setMethodName(task.getMethodName());
										command.setData(task);
										
										// Each task goes out as its own message: a CometCommand
										// carrying the task, serialized to XML and then
										// Base64-encoded.
										DesktopService.sendMessage(StringUtils.encodeBase64(ObjectXMLConvertor.getInstance().toXML(command)), toSend, null);
									}

									//send alert to web client
									onAgentConnected(agent);
								}
							} catch (SQLException e) {
								_logger.error("SQLException", e);
							}
						}
						else
							_logger.info("Agent tried to connect. Agent ID:" + strAgentID + ". Not a valid customerID:" + customerID);
					}
				}
			}
		});

		_logger.debug("adding client remove listener...");
		DesktopService.addClientRemovedListener(new ClientRemovedListener(){
			public void onClientRemoved(String clientID, String strCustomerID) {
				System.out.println("MainServlet.onClientRemoved. ClientID:" + clientID + "; customerID:" + strCustomerID);
				// The empty check is needed because commons-lang isNumeric returns true for an
				// empty string.
				if (clientID.length() == 0)
					return;

				if (!org.apache.commons.lang.StringUtils.isNumeric(clientID))
					return;

				long agentID = Long.parseLong(clientID);
				// A non-numeric customer ID is not guarded, so parseLong can throw from this
				// listener.
				long customerID = Long.parseLong(strCustomerID);
				//if this is an agent...
				AgentsManager.INSTANCE.remove(agentID, customerID);			}
		});
		
		_logger.debug("adding client remove listener to send agent status alert...");
		DesktopService.addClientRemovedListener(new ClientRemovedListener(){
			public void onClientRemoved(String clientID, String customerID) {
				try {
					// Non-numeric client IDs throw NumberFormatException here and are logged at
					// info level, so non-agent clients end quietly.
					long agentID = Long.parseLong(clientID);
					long lcustomerID = Long.parseLong(customerID);

					// Get alert settings
					final AlertSettings settings = DaoManager.getInstance()
							.getAgentDao(lcustomerID).getAlertSettings(
									agentID);
					final AgentInfo agentInfo = DaoManager.getInstance()
							.getAgentDao(lcustomerID)
							.getAgent(Long.parseLong(clientID));
					// With no alert settings stored, neither alert is raised or scheduled.
					if (settings != null) {
						// Send agent off alert
						_logger.info("Agent " + agentInfo.getDeviceName()
								+ " went offline");
						if (settings.isAgentStatusAlertEnabled()) {

							Alert alert = new Alert();
							alert.setType(0);
							alert.setComments("Agent "
									+ agentInfo.getDeviceName()
									+ " went offline");
							alert.setAgentID(Long.parseLong(clientID));
							alert.setSeverity(0);
							alert.setTimestamp(new Date());

							AlertsManager.getInstance().addAlert(alert,
									agentInfo.getCustomerID());
						}
						// The deadline is now plus the threshold in milliseconds. The task name
						// clientID + "_off_threshold" is the key onAgentConnected removes, so a
						// reconnect before the deadline cancels the alert.
						if (settings.isAgentLongOffAlertEnabled()) {
							// Schedule a trigger to send long agent
							// off alert
							Date deadline = new Date(System
									.currentTimeMillis()
									+ settings.getLongOffThreshold());
							SimpleTrigger trigger = new SimpleTrigger(clientID
									+ "_off_threshold", null, deadline);
							ServerScheduler.getMemScheduler()
									.scheduleRunnable(
											clientID + "_off_threshold",

											new Runnable() {
												public void run() {
													Alert alert = new Alert();
													alert.setType(0);
													alert.setComments("Agent "
															+ agentInfo
																	.getDeviceName()
															+ " has been offline for more than "
															+ (settings
																	.getLongOffThreshold() / 1000 / 60)
															+ " minutes.");
													alert
															.setAgentID(Long
																	.parseLong(clientID));
													alert
															.setSeverity(0);
													alert
															.setTimestamp(new Date());
													try {
														AlertsManager
																.getInstance()
																.addAlert(
																		alert,
																		agentInfo
																				.getCustomerID());
													} catch (SQLException e) {
														_logger
																.error(
																		"SQL error",
																		e);
													}
												}
											}, trigger);
						}
					}
				} catch (NumberFormatException e) {
					_logger.info("Client ID is not a number: " + clientID);
				} catch (SQLException e) {
					_logger.error("SQL error", e);
				}
			}
		});
	}

	/**
	 * Raises the online alert only when status alerts are enabled. It then removes any pending
	 * long-offline task whatever the settings, keyed by the agent ID plus "_off_threshold".
	 */
	private void onAgentConnected(AgentInfo agentInfo) throws SQLException {

		AlertSettings settings = DaoManager.getInstance().getAgentDao(agentInfo.getCustomerID()).getAlertSettings(agentInfo.getAgentID());
		if (settings != null) {
			if (settings.isAgentStatusAlertEnabled()) {
				Alert alert = new Alert();
				alert.setType(0);
				_logger.info("Agent " + agentInfo.getDeviceName()
						+ " went online");
				alert.setComments("Agent " + agentInfo.getDeviceName()
						+ " went online");
				alert.setAgentID(agentInfo.getAgentID());
				alert.setSeverity(0);
				alert.setTimestamp(new Date());

				AlertsManager.getInstance().addAlert(alert,
						agentInfo.getCustomerID());
			}
		}
		ServerScheduler.getMemScheduler().removeTask(
				agentInfo.getAgentID() + "_off_threshold");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/xml");
		String xml = request.getParameter("call");
		System.out.println(xml);
		
		String param1 = null;
		try {
			// For storeInventoryInfo, the second string parameter is cut out of the XML before
			// parsing and restored afterwards. pos2 finds the first <string> after <__parameters>,
			// pos1 the second one, and pos2 its closing tag. Example: parameters
			// <string>a</string><string>&lt;x/&gt;</string> leave <string></string> in the XML,
			// and param1 becomes "<x/>".
			if (xml.contains("<__methodName>storeInventoryInfo</__methodName>")) {
				int pos1 = xml.indexOf("<__parameters>");
				int len = "<string>".length();
				int pos2 = xml.indexOf("<string>", pos1 + 5);
				pos1 = xml.indexOf("<string>", pos2 + len);
				pos2 = xml.indexOf("</string>", pos1 + len);
				param1 = xml.substring(pos1 + len, pos2);
				xml = xml.substring(0, pos1 + len) + xml.substring(pos2);
				
				//replace &lt;, &gt; and &quot; with <, > and "
				param1 = StringUtils.replaceString(param1, "&lt;", "<");
				param1 = StringUtils.replaceString(param1, "&gt;", ">");
				param1 = StringUtils.replaceString(param1, "&quot;", "\"");
				
				System.out.println("Param1:<<<" + param1 + ">>>");
				System.out.println("XML:<<<" + xml + ">>>");
			}
			
			// If the XML holds another type, the cast throws and the outer catch only logs it.
			AgentCall call = (AgentCall) ObjectXMLConvertor.getInstance().fromXML(xml);
			if (param1 != null) {
				Object[] params = call.getParameters();
				// The extracted text replaces the emptied second parameter; with fewer than two
				// parameters it is dropped.
				if (params.length > 1)
					params[1] = param1;
			}
			
			long customerID = call.getCustomerID();

			// registerAgent answers an unknown customer itself (-1)
			if (!validateAgent(customerID) && !"registerAgent".equals(call.getMethodName())) {
				_logger.debug("Invalid customer's IP:" + request.getRemoteAddr());
				// The request ends with no body written.
				return;
			}
			
			// The target must be a public AgentCallService method taking exactly one AgentCall.
			// Otherwise NoSuchMethodException is caught below and nothing is written.
			Method method = AgentCallService.class.getMethod(call.getMethodName(), AgentCall.class);
			Object r = method.invoke(AgentCallService.INSTANCE, call);

			Response rs = new Response();
			rs.setSuccessful(true);
			// A return value that is not Serializable throws ClassCastException here.
			rs.setValue((Serializable) r);
			PrintWriter out = response.getWriter();
			
			String responseXML = ObjectXMLConvertor.getInstance().toXML(rs); 
			System.out.println("responseXML = " + responseXML);			
			out.print(responseXML);
			out.flush();
		} catch (Exception e) {
			// Every failure is only logged, so the agent gets an empty text/xml response.
			_logger.error("Agent call error. IP:" + request.getRemoteAddr() + "\n XML:\n" + xml
					+ "\n========", e);
		}
	}
	
	/**
	 * Returns true only when the customer DAO reports the ID exists; any exception counts as
	 * invalid.
	 */
	private boolean validateAgent(long customerID) {
		try {
			if (! DaoManager.getInstance().getCustomerDao().hasCustomer(customerID))
				return false;

			return true;
		} catch (Exception e) {
			_logger.error("", e);
		}
		
		return false;
	}
}
