/*
 * Stores, lists and deletes deployments for the current customer, and turns wake-on-LAN requests
 * into deployments. Every DAO is fetched on each call from DaoManager, keyed by getCustomerID().
 * Waking by agent ID finds one IP of that agent, then calls the IP-and-MAC overload once per
 * network adapter MAC. That overload looks for an online agent in the same subnet as the IP, and
 * stores a deployment that sends one WakeOnLanTask from that agent right away.
 */
package com.allarel.web.server;

import com.allarel.inventory.IP;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.server.AgentsManager;
import com.allarel.server.DaoManager;
import com.allarel.server.MacInfoSearchDao;
import com.allarel.server.TaskDao;
import com.allarel.task.AgentsTarget;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.Task4Agent;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.WakeOnLanTask;
import com.allarel.web.client.TaskService;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.ConvertUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TaskServiceImpl extends RemoteServiceBase implements TaskService{
	
	static Log _logger = LogFactory.getLog(TaskServiceImpl.class);
	
	@Override
	public String addDeploy(Deployment deploy) {
		try {
			// The session user becomes the owner, so a request with no user name in the session is
			// refused before anything is stored.
			String usernameInSession = (String) getThreadLocalRequest().getSession(false).getAttribute("USER_NAME");
			if (usernameInSession == null) {
				return "failed";
			}
			deploy.setLastModified(new Date());
			deploy.setOwner(usernameInSession);
			getTaskDao().addDeploy(deploy);
			return "succeed";
		} catch (Exception e) {
			_logger.error("error", e);
			return "failed";
		}		
	}

	@Override
	public PagingLoadResult<Deployment> getDeployments(short deploymentType, 
			PagingLoadConfig config) {
		
		try {
			return getTaskDao().getDeployments(deploymentType, config);
		} catch (SQLException e) {
			_logger.error("", e);
			// On a database error the client gets null instead of a page.
			return null;
		}
	}

	@Override
	public String deleteDeployment(long deployID) {
		return getTaskDao().deleteDeployment(deployID);
	}
	
	@Override
	public String deleteDeployments(List<Long> deployIDs) {
		return getTaskDao().deleteDeployments(deployIDs);
	}

	/**
	 * 验证IP是否有效
	 */
	private boolean validateIPAddr(String ipAddr) {
		// Only null is rejected; any other string, even an empty one, counts as valid.
		if (ipAddr == null) {
			System.out.println("ip is null ==============");
			return false;
		}
		return true;
	}
	
	/**
	 * 验证Mac是否有效
	 */
	private boolean validateMacAddr(String macAddr) {
		// As with the IP check, only null is rejected.
		if (macAddr == null) {
			System.out.println("mac is null ===========");
			return false;
		}
		return true;
	}
	
	/**
	 * 判断两个ip是否在同一子网
	 */
	private boolean inSameArea(IP oneIP, IP anotherIP) {
		long long1 = ConvertUtils.convertIPToLong(oneIP.getIp()) & ConvertUtils.convertIPToLong(oneIP.getMask());
		long long2 = ConvertUtils.convertIPToLong(anotherIP.getIp()) & ConvertUtils.convertIPToLong(anotherIP.getMask());
		
		return long1 == long2;
	}
	
	/**
	 * 根据IP获得任务目标
	 * 返回null:未找到相应的agentID
	 */
	private TaskTarget getTargetByIP(IP ip) throws NamingException, SQLException {
		MacInfoSearchDao dao = getMacInfoSearchDao();
		// Every known IP is scanned. The first one in the same subnet whose agent is found and
		// online becomes the sole computer of the target, so the sending agent may be a different
		// machine from the one being woken.
		List<IP> ipList = dao.getIPs(null).getData();
		AgentsTarget taskTarget = new AgentsTarget();
		for(IP ipItem : ipList) {
			if (inSameArea(ip, ipItem)) {
				AgentInfo agentInfo = dao.getAgentByIP(ipItem);
				// A nonzero result from isOnline is treated as online.
				if (agentInfo != null && AgentsManager.INSTANCE.isOnline(agentInfo.getAgentID(), getCustomerID()) != 0) {
					List<AgentInfo> agents = new ArrayList<AgentInfo>();
					agents.add(agentInfo);
					taskTarget.setComputers(agents);	
					
					return taskTarget;
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean wakeUpComputer(IP ip, String macAddr) {
		// If either check fails, false is returned without touching the database.
		if (validateIPAddr(ip.getIp()) && validateMacAddr(macAddr)) {
			 try {
				Deployment d = new Deployment();
				d.setType((short) 12);
				d.setName("wake up computer");
				d.setLastModified(new Date());
				
				List<Task> tasks = new ArrayList<Task>();
				WakeOnLanTask task = new WakeOnLanTask();
				task.setMac(macAddr);
				tasks.add(task);
				d.setTasks(tasks);
				
				d.setTriggerData(TaskTriggerData.NOW);
				
				// If no agent is found, false is returned and the deployment built above is never
				// stored.
				TaskTarget target = this.getTargetByIP(ip);
				if (target == null) {
					_logger.info(new StringBuilder("Can't find agent for WOL: ").append(ip.getIp()));
					return false;
				}
				
				List<TaskTarget> targets = new ArrayList<TaskTarget>();
				targets.add(target);
				d.setTargets(targets);
				
				this.getTaskDao().addDeploy(d);	
			} catch (Exception e) {
				_logger.error("error", e);
				return false;
			}
			// True means only that addDeploy returned without an exception.
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean wakeUpComputer(long agentID) {
		try {
			// Adapters are searched in order, and the first non-null IP found ends both loops.
			List<NetworkAdapter> macIDList = getMacInfoSearchDao().getMacsByAgent(agentID);
			
			IP selectedIP = null;
			for(NetworkAdapter na : macIDList) {
				for(IP ip : getMacInfoSearchDao().getIPsByMac(na.getId(), null).getData()) {
					if (ip != null) {
						selectedIP = ip;
						break;
					}
				}
				if (selectedIP != null) {
					break;
				}
			}
			
			System.out.println("find ip finish.." + selectedIP);
			
			// Without any IP there is no subnet to search, so nothing is sent.
			if (selectedIP == null) {
				return false;
			}
			boolean isSend = false;
			// One deployment is stored per adapter MAC, all using the same IP to choose the
			// sender. The result is true if at least one was stored.
			for(NetworkAdapter na : macIDList) {
				if (wakeUpComputer(selectedIP, na.getMac())) {
					isSend = true;
				}
			}

			return isSend;
		} catch (Exception e) {
			_logger.error("error", e);
		}
		
		return false;
	}

	
	
	@Override
	public PagingLoadResult<Task4Agent> getTasksDetailInfo(long deploymentID, PagingLoadConfig loadConfig) {
		try {
			return this.getTaskDao().getTasksDetailInfo(deploymentID, loadConfig);
		} catch (Exception e) {
			_logger.error("error", e);
		}
		
		return null;
	}

	@Override
	public PagingLoadResult<Deployment> getDeployments(List<Short> types, Date after) {
		List<Deployment> deployments = DaoManager.getInstance().getTaskDao(getCustomerID()).getDeployments(types, after);
		// The whole list is returned as one page, with offset 0 and a total equal to its size.
		return new BasePagingLoadResult<Deployment>(deployments, 0, deployments.size());
	}

	@Override
	public List<Deployment> getDeployments(List<Short> types, int status) {
		return DaoManager.getInstance().getTaskDao(getCustomerID()).getDeployments(types, status);
	}

	private TaskDao getTaskDao() {
		return DaoManager.getInstance().getTaskDao(getCustomerID());
	}
	
	private MacInfoSearchDao getMacInfoSearchDao() {
		return DaoManager.getInstance().getMacInfoSearchDao(getCustomerID());
	}
	
	
}
