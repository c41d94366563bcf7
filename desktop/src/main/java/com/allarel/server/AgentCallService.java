/*
 * Handles each kind of request an agent sends to the server: validating and registering agents,
 * storing inventory and service reports, updating task timing and status, recording alerts,
 * passing back results of synchronous calls, and serving settings, script alert configs and update
 * information. Every public method reads positional values from call.getParameters() with casts,
 * so the agent must put the expected type in each slot. Most work goes through the per-customer
 * DAOs from DaoManager, keyed by call.getCustomerID(). Many methods log checked exceptions and
 * return false or null rather than throwing.
 */
package com.allarel.server;

import com.common.server.CommonServlet;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.common.AgentCall;
import com.allarel.common.AgentRegisterResult;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerChanges;
import com.allarel.inventory.SoftwareItem;
import com.allarel.task.Task;
import com.allarel.task.Task4Agent;
import com.allarel.task.TaskTriggerData;
import com.allarel.util.FileUtils;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.AlertScript;
import com.allarel.web.common.Service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AgentCallService {
	static Log _logger = LogFactory.getLog(AgentCallService.class);

	/**
	 * The single shared instance; the private constructor keeps other code from making more.
	 */
	public static final AgentCallService INSTANCE = new AgentCallService();

	private AgentCallService() {
	}

	/**
	 * Returns false when the agent ID is -1 or the customer is unknown. If the agent record is
	 * missing, it is rebuilt from the AgentInfo in parameter 0 and given the customer's default
	 * alert settings. Any of the four caught checked exceptions is logged and gives false.
	 */
	public boolean validateAgent(AgentCall call) {
		try {
			if (call.getAgentID() == -1 || !DaoManager.getInstance().getCustomerDao().hasCustomer(call.getCustomerID())) {
				_logger.info("Reject invalid agent. Customer ID: " +  call.getCustomerID() + ", Agent ID: " + call.getAgentID());
				return false;
			}
			
			if(DaoManager.getInstance().getAgentDao(call.getCustomerID()).getAgent(call.getAgentID())==null) {
				// Parameter 0 is only cast here, when the agent record is absent.
				AgentInfo info = (AgentInfo) call.getParameters()[0];

				DaoManager.getInstance().getAgentDao(call.getCustomerID()).restoreOldAgent(info);

				AlertSettings alertSettings = DaoManager.getInstance().getCustomerDao().getDefaultAlertSettings(call.getCustomerID());

				DaoManager.getInstance().getAgentDao(call.getCustomerID()).storeAgentConfig(alertSettings, call.getAgentID());				
			}
			return true;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (ClassNotFoundException e) {
			_logger.error("", e);
		} catch (IOException e) {
			_logger.error("", e);
		}

		return false;
	}

	/**
	 * Returns the agent ID, -1 when the AgentInfo's customer is unknown, or -2 when a new agent
	 * would pass the cap. The customer check uses the ID inside the AgentInfo, but the DAOs are
	 * chosen by the call's customer ID.
	 */
	public long registerAgent(AgentCall call) throws NamingException, SQLException, ClassNotFoundException, IOException {
		AgentInfo info = (AgentInfo) call.getParameters()[0];

		//check id there is a account object associated with it. if not, it is a invalid agent
		if (!DaoManager.getInstance().getCustomerDao().hasCustomer(info.getCustomerID())) {
			_logger.info("Invalid Agent. CustomerID: " + info.getCustomerID());
			return -1;
		}
		AgentRegisterResult result = DaoManager.getInstance().getAgentDao(call.getCustomerID()).registerAgent(info);

		// The cap is checked only when the DAO reports that the agent did not already exist, so a
		// known agent registering again is never refused by it.
		if (!result.exists()) {
			// check the agent count 
			if (DaoManager.getInstance().getAgentDao(call.getCustomerID()).getAgents().size() >= getMaxAgents()) {
				_logger.info("Agent count hit the max value!!! ");
				return -2;
			}
		}

		AlertSettings alertSettings = DaoManager.getInstance().getCustomerDao().getDefaultAlertSettings(call.getCustomerID());

		DaoManager.getInstance().getAgentDao(call.getCustomerID()).storeAgentConfig(alertSettings, result.getAgentID());

		return result.getAgentID();
	}

	/**
	 * The licensed edition takes its cap from the server config; otherwise the cap is fixed at 30.
	 */
	private int getMaxAgents() {
		if (CommonServlet.isLicensedEdition()) {
			return CommonServlet.getConfig().getAgentsAllowed();
		}

		return 30;
	}

	public List<Task> getCommands(AgentCall call) throws NamingException, SQLException {
		return AgentCommandBase.getInstance().getAgentCalls(call.getCustomerID(), call.getAgentID());
	}

	/**
	 * Parameter 0 is the OS name and parameter 1 the inventory XML. The new scan is diffed against
	 * the stored computer, any changes are recorded, and then the stored device is replaced.
	 */
	public boolean storeInventoryInfo(AgentCall call) throws Exception {
		long customerID = call.getCustomerID();
		InventoryDao inventoryDao = DaoManager.getInstance().getInventoryDao(customerID);
		SoftwareDao softwareDao = DaoManager.getInstance().getSoftwareDao(customerID);
		String osName = (String) call.getParameters()[0];

		ComputerFactory factory;
		// Case-insensitive substring test: "Microsoft Windows 10" picks ComputerFactory, while
		// "Ubuntu 22.04" picks ComputerFactoryLinux.
		if (osName.toUpperCase().indexOf("WINDOWS") >= 0) {
			factory = new ComputerFactory();
		} else {
			factory = new ComputerFactoryLinux();
		}

		String inventoryXML = (String) call.getParameters()[1];

		// Parsing runs outside the try block, so a parse failure is thrown to the caller instead
		// of returning false.
		Computer computer = factory.createComputer(inventoryXML);
		computer.setId(call.getAgentID());
		computer.setCustomerID(customerID);
		computer.setScanTime(new Date());

		try {
			GroupRuleEngine groupRuleEngine = new GroupRuleEngine();
			// Group rules run before the diff and the store, so both see the result of the rules.
			groupRuleEngine.execute(computer);

			Computer oldComputer = inventoryDao.getComputer(computer.getId());

			// The stored computer's software list is loaded separately here so that
			// compareSoftwares has both lists to diff.
			if(oldComputer!=null)
				oldComputer.setSoftwares(softwareDao.getSoftwareItems(computer.getId()));

			ComputerChanges changes = compare(oldComputer, computer);

			// A scan history row is written only when something changed, and its ID ties the
			// change set to that scan.
			if (!changes.isEmpty()){
				long historyID = inventoryDao.storeScanHistory(computer);
				changes.setHistoryID(historyID);

				inventoryDao.storeComputerChanges(changes);
			}

			// Ticket IDs are read before the device is deleted and added again after the store, so
			// the new record keeps them.
			List<Long> ticketIDs = inventoryDao.getAssetTickets(computer.getId());
			
			//store
			inventoryDao.deleteDevice(computer.getId());

			inventoryDao.store(computer);

			if(ticketIDs!=null&& !ticketIDs.isEmpty())
				inventoryDao.addAssetTickets(computer.getId(), ticketIDs);
		} catch (Exception exception) {
			_logger.error("", exception);
			return false;
		}

		return true;
	}

	/**
	 * code to parse services info from the agent 
	 * 
	 * @param call  the call
	 * @return boolean
	 */
	public boolean storeServicesInfo(AgentCall call) {
		// Parameter 1 holds records split on a fixed separator line. A record is used only when it
		// has exactly three lines: name, display name and description, each written as
		// key_:_value. A line that does not split into exactly two parts leaves its field unset;
		// for example "Name_:_Spooler" sets the name to "Spooler". The service DAO is called
		// without a customer ID, and the method always returns true.
		List<Service> dpservices = new ArrayList<Service>();
		String rst = (String) call.getParameters()[1];
		String[] all = rst.split("\\nOnESEvicEsePLiTeR=\\n");
		for (String one : all) {
			if(one.trim().length()>0){
				String[] lines = one.split("\\n");
				if (lines.length == 3) {
					Service dpsvc = new Service();

					String[] ss = lines[0].split("_:_");
					if (ss.length == 2) {
						dpsvc.setName(ss[1]);
					}

					ss = lines[1].split("_:_");
					if (ss.length == 2) {
						dpsvc.setDisplayName(ss[1]);
					}

					ss = lines[2].split("_:_");
					if (ss.length == 2) {
						dpsvc.setDescription(ss[1]);
					}

					dpservices.add(dpsvc);
				}
			}
		}

		DaoManager.getInstance().getServiceDao().updateServices(dpservices);

		return true;

	}

	/**
	 * Only the component types listed below are diffed, then the software. allNew is set when no
	 * stored computer exists.
	 */
	private ComputerChanges compare(Computer oldOne, Computer newOne) {
		ComputerChanges changes = new ComputerChanges();
		changes.setDeviceID(newOne.getId());
		changes.setDeviceName(newOne.getName());
		changes.setTimestamp(newOne.getScanTime());

		changes.setAllNew(oldOne == null);

		compareComponents("PROCESSORS", oldOne, newOne, changes);

		compareComponents("CD_ROM", oldOne, newOne, changes);

		compareComponents("HARDDISK", oldOne, newOne, changes);

		compareComponents("KEYBOARD", oldOne, newOne, changes);

		compareComponents("POINTING_DEVICE", oldOne, newOne, changes);

		compareComponents("MONITOR", oldOne, newOne, changes);

		compareComponents("NETWORK_ADAPTER", oldOne, newOne, changes);

		compareComponents("PRINTER", oldOne, newOne, changes);

		compareComponents("VIDEO", oldOne, newOne, changes);

		compareComponents("SOUND", oldOne, newOne, changes);

		compareComponents("SERIAL_PORT", oldOne, newOne, changes);

		compareComponents("USB_HUBS", oldOne, newOne, changes);

		compareComponents("USB_CONTROLLERS", oldOne, newOne, changes);

		compareComponents("MOTHERBOARD", oldOne, newOne, changes);
		compareComponents("BIOS", oldOne, newOne, changes);

		compareSoftwares(oldOne, newOne, changes);

		return changes;
	}

	/**
	 * Matching uses List.contains, so it depends on Component.equals. When an old computer exists,
	 * a missing list counts as empty; when none exists, the new list is passed on as is, even if
	 * null.
	 */
	private void compareComponents(String componentType, Computer oldOne, Computer newOne, ComputerChanges changes) {
		List<Component> newHardwares = newOne.getComponents(componentType);

		if (oldOne != null) {
			if (newHardwares == null) {
				newHardwares = new ArrayList<Component>();
			}

			List<Component> oldHardwares = oldOne.getComponents(componentType);
			if (oldHardwares == null) {
				oldHardwares = new ArrayList<Component>();
			}

			for (Component hardware : newHardwares) {
				if (!oldHardwares.contains(hardware)) {
					changes.addNewHardware(hardware);
				}
			}

			for (Component hardware : oldHardwares) {
				if (!newHardwares.contains(hardware)) {
					changes.addRemovedHardware(hardware);
				}
			}
		} else {
			changes.addNewHardwares(newHardwares);
		}
	}

	/**
	 * Unlike compareComponents, there is no empty-list fallback, so both software lists must be
	 * non-null when an old computer exists.
	 */
	private void compareSoftwares(Computer oldOne, Computer newOne, ComputerChanges changes) {
		List<SoftwareItem> newSoftwares = newOne.getSoftwares();
		if (oldOne != null) {
			List<SoftwareItem> oldSoftwares = oldOne.getSoftwares();

			for (SoftwareItem softwareItem : newSoftwares) {
				if (!oldSoftwares.contains(softwareItem)) {
					changes.addNewSoftware(softwareItem);
				}
			}

			for (SoftwareItem softwareItem : oldSoftwares) {
				if (!newSoftwares.contains(softwareItem)) {
					changes.addRemovedSoftware(softwareItem);
				}
			}
		} else {
			changes.setAddedSoftware(newSoftwares);
		}
	}

	/**
	 * Parameters 0 and 1 are the last and next run Dates, and parameter 2 is the task ID as a
	 * Long; a null there throws NullPointerException on unboxing.
	 */
	public void updateDeployExecuteTime(AgentCall call) {
		Date lastRun = (Date) call.getParameters()[0];
		Date nextRun = (Date) call.getParameters()[1];
		long taskID = (Long) call.getParameters()[2];

		System.out.println(">>>>>>>>>>>> lastRun : "+lastRun+"  >>>>>> nextRun : "+nextRun+" >>>>> taskID : "+taskID);
		DaoManager.getInstance().getTaskDao(call.getCustomerID()).updateDeployExecuteTime(lastRun, nextRun, taskID);
	}

	/**
	 * The status is stored against both the task ID and the calling agent's ID.
	 */
	public void updateTaskStatus(AgentCall call) {
		Task4Agent status = (Task4Agent)call.getParameters()[0];
		long taskID = (Long)call.getParameters()[1];
		System.out.println(">>>>>>>>>>> status : "+status+" >>>>> taskID :"+taskID);

		DaoManager.getInstance().getTaskDao(call.getCustomerID()).updateTaskStatus(status,taskID,call.getAgentID());
	}

	public void addAlert(AgentCall call) {
		try {
			Alert alert = (Alert) call.getParameters()[0];
			// The timestamp is set to the time the server receives the alert, replacing any value
			// the agent sent.
			alert.setTimestamp(new Date());

			AlertsManager.getInstance().addAlert(alert, call.getCustomerID());
		} catch (SQLException e) {
			_logger.error("sql error", e);
		}
	}

	/**
	 * Parameter 0 is the correlation ID and parameter 1 the result, both handed to
	 * Synchronized2AgentCallBase.
	 */
	public void returned(AgentCall call) {
		String id = (String) call.getParameters()[0];
		Object result = call.getParameters()[1];

		Synchronized2AgentCallBase.INSTANCE.returned(id, result);
	}

	/**
	 * Loads a properties entry from update/update.zip under the server base path and returns it as
	 * a map. It returns null when the zip or the entry is missing or reading fails. The stream is
	 * closed in finally on every path.
	 */
	public Map checkUpdate(AgentCall call) {
		String dir = ServerConfig.getInstance().getServerBasePath() + "update";
		Properties props = new Properties();
		File f = new File(dir + "/update.zip");

		if (f.exists()) {
			InputStream stream = null;
			try {
				stream = FileUtils.getEntry(f.getPath(), "idesktop_agent/bn");

				if (stream != null) {
					props.load(stream);
					return new HashMap(props);
				}
			} catch (IOException e) {
				_logger.error("io error", e);
			} catch (Exception e) {
				_logger.error("", e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						_logger.error("", e);
					}
				}
			}
		}
		return null;
	}

	public TaskTriggerData getInventoryScanScheduler(AgentCall call) {
		try {
			return DaoManager.getInstance().getCustomerDao().getInventoryScanScheduler(call.getCustomerID());
		} catch (NamingException e) {
			_logger.error("naming error", e);
		} catch (SQLException e) {
			_logger.error("sql error", e);
		}

		return null;
	}

	public AlertSettings getDefaultAlertSettings(AgentCall call){
		try {
			return DaoManager.getInstance().getCustomerDao().getDefaultAlertSettings(call.getCustomerID());
		} catch (NamingException e) {
			_logger.error("error", e);
		} catch (SQLException e) {
			_logger.error("error", e);
		} catch (IOException e) {
			_logger.error("error", e);
		} catch (ClassNotFoundException e) {
			_logger.error("error", e);
		}
		return null;
	}

	public AgentOptions getAgentSettings(AgentCall call) {
		try {
			return DaoManager.getInstance().getCustomerDao().getAgentOptions(call.getCustomerID());
		} catch (NamingException e) {
			_logger.error("error", e);
		} catch (SQLException e) {
			_logger.error("error", e);
		}
		return null;
	}

	public List<AlertScript> getLiveScriptAlertConfigs(AgentCall call) {
		try {
			// Script alert configs for this agent with status value 0.
			return DaoManager.getInstance().getAlertDao(call.getCustomerID()).getAlertScriptsByStatus(call.getAgentID(), (short) 0);
		} catch (NamingException e) {
			_logger.error("error", e);
		} catch (SQLException e) {
			_logger.error("error", e);
		}

		return null;
	}

	public List<AlertScript> getDeletingScriptAlertConfigs(AgentCall call) {
		try {
			// Same lookup as getLiveScriptAlertConfigs, but with status value 2.
			return DaoManager.getInstance().getAlertDao(call.getCustomerID()).getAlertScriptsByStatus(call.getAgentID(), (short) 2);
		} catch (NamingException e) {
			_logger.error("error", e);
		} catch (SQLException e) {
			_logger.error("error", e);
		}

		return null;
	}

	/**
	 * The file is deleted only when its path resolves inside the agent files directory. The config
	 * row is deleted even when the file is skipped or its deletion throws an IOException.
	 */
	public void removeScriptAlertConfig(AgentCall call) {
		AlertScript as = (AlertScript) call.getParameters()[0];

		try {
			String baseDir = ServerConfig.getInstance().getAgentFilesDir();
			String filePath = baseDir + as.getFileId();

			try {
				if (isInsideDir(baseDir, filePath)) {
					_logger.info("deleting script file: " + filePath);
					org.apache.commons.io.FileUtils.forceDelete(new File(filePath));
				} else {
					_logger.warn("script file is outside the agent files dir: " + filePath);
				}
			} catch (IOException e) {
				_logger.error("error", e);
			}

			DaoManager.getInstance().getAlertDao(call.getCustomerID()).deleteScriptAlertConfig(as.getId());
		} catch (NamingException e) {
			_logger.error("error", e);
		} catch (SQLException e) {
			_logger.error("error", e);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Example: base
	 * /srv/files with file ID "../etc/x" resolves to /srv/etc/x, which lacks the prefix
	 * /srv/files/, so the result is false. The added separator stops /srv/filesX from matching. A
	 * null base becomes "", which resolves to the working directory.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String file = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.startsWith(prefix);
	}

	public boolean[] checkTasks(AgentCall call) {
		try {
			// Parameter 0 must be a String[]; a SQLException gives null.
			String[] taskIds = (String[])call.getParameters()[0];
			return DaoManager.getInstance().getTaskDao(call.getCustomerID()).checkTasks(taskIds);
		} catch (SQLException e) {
			_logger.error("error", e);
		}

		return null;
	}
}
