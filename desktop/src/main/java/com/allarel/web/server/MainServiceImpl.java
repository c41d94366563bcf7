/*
 * Serves the desktop client's remote calls for customers, users, agents and groups, firewall
 * ports, mail and site settings, dashboards, group rules and per-customer preferences, mostly by
 * handing each call to a DAO from the DaoManager singleton. Most methods catch failures, log them
 * through the shared static logger and return null, false, 0 or -1, so the client gets a failure
 * value rather than an exception; addCustomer, modifyCustomer, initStandardEdition and parts of
 * addUser and addFirewallPort send exceptions back instead. Customer-scoped calls read the current
 * customer through the inherited getCustomerID or getUserCustomerID. A customer whose data source
 * is not the local database has its writes sent both to that remote data source and to the local
 * connection. The HTTP session also serves as a one-time handoff store: setExportData and
 * setChartData put objects under an ID, and fetchSessionContentByID and getChartStatisticInfos
 * read them and then remove them.
 */
package com.allarel.web.server;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.data.Customer;
import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.ui.CustomerSettings;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.MailSender;
import com.allarel.server.AgentDao;
import com.allarel.server.AgentsManager;
import com.allarel.server.CustomerDao;
import com.allarel.server.DaoManager;
import com.allarel.server.GroupRuleDao;
import com.allarel.server.PortTextParser;
import com.allarel.server.ServerConfig;
import com.allarel.server.ServiceDao;
import com.allarel.server.file.CustomerFileOperator;
import com.allarel.task.TaskTriggerData;
import com.allarel.user.User;
import com.allarel.util.ParseRoute;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.MainService;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.dashboard.DashboardConfig;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.FWPort;
import com.allarel.web.common.Group;
import com.allarel.web.common.GroupRule;
import com.allarel.web.common.ProxyInfo;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.PrefGlobal;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MainServiceImpl extends RemoteServiceBase implements MainService
{
	/**
	 * Fetched once when the servlet instance is built; several methods below ask DaoManager for
	 * the customer DAO again on each call instead of using this field.
	 */
	private CustomerDao _customerDao = DaoManager.getInstance()
			.getCustomerDao();

	static Log _logger = LogFactory.getLog(MainServiceImpl.class);

	/**
	 * Opens a local connection only for this lookup. On a naming or SQL failure it returns null,
	 * and the finally block closes the connection on both the return path and the failure path.
	 */
	public Customer getCustomer(long customerID)
	{
		Connection conn = null;
		try
		{
			conn = DBUtils.getConnection();
			return _customerDao.getCustomer(customerID, conn);
		}
		catch (NamingException e)
		{
			_logger.error("error", e);
		}
		catch (SQLException e)
		{
			_logger.error("error", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		return null;
	}

	public boolean switchCurrentCustomer(long customerID)
	{
		// Needs a session that already exists: getSession(false) does not create one, and returns
		// null when there is none.
		HttpSession session = getThreadLocalRequest().getSession(false);
		// The ID is stored boxed as a Long under the CUSTOMER_ID key, replacing any earlier value.
		session.setAttribute("CUSTOMER_ID", customerID);
		return true;
	}

	/**
	 * Only the offset and limit from the config reach the DAO; any sort settings in it are not
	 * passed on.
	 */
	public PagingLoadResult<User> getUsers(PagingLoadConfig config)
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao()
					.getUsers(config.getOffset(), config.getLimit());
		}
		catch (Exception e)
		{
			_logger.error("error", e);
		}
		return null;
	}

	public PagingLoadResult<User> getUsersByCustomer(long customerID,
			PagingLoadConfig config)
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao()
					.getUsersByCustomer(customerID, config);
		}
		catch (Exception e)
		{
			_logger.error("error", e);
		}
		return null;
	}

	/**
	 * Checks run in a fixed order: a blank name returns false before any connection is opened;
	 * then duplicate name and URL tail are tested on the local database and reported as exceptions
	 * with the messages "exist" and "url_exists", which the client can match.
	 */
	public boolean addCustomer(DesktopCustomer customer) throws Exception
	{
		Connection conn = null;
		Connection remoteConn = null;
		try
		{
			if (customer.getName() == null
					|| (customer.getName().trim().length() == 0))
			{
				return false;
			}

            conn = DBUtils.getConnection();
			
			if (com.common.server.CustomerDao.getInstance().existCustomer(
					customer.getName(), conn))
			{
				throw new Exception("exist");
			}
			
			if (com.common.server.CustomerDao.getInstance().existUrl(
					customer.getUrlTail(), conn))
			{
				throw new Exception("url_exists");
			}
			
			// The ID and status must be set before the installer file and rows are created,
			// because both use the customer object as it stands here.
			long id = Dao.nextID();
			customer.setId(id);
			customer.setStatus(Customer.STATUS_NORMAL);
			CustomerFileOperator.createAgentInstallFile(customer);
			
			// A customer on a non-local data source gets its row written to that source first, and
			// then always to the local database.
			if (!DBUtils.isInLocalDB(customer.getDataSource()))
			{
				remoteConn = DBUtils.getDataSource(
						customer.getDataSource()).getConnection();
				_customerDao.addCustomer(customer, remoteConn);
			}
			
			_customerDao.addCustomer(customer, conn);
		}
		catch (Exception e)
		{
			// The two expected validation messages are not logged as errors; every failure still
			// rolls back both connections and is thrown again to the caller.
			if (!"exist".equals(e.getMessage())&&!"url_exists".equals(e.getMessage()))
			{
				_logger.error("error", e);
			}
			DBUtils.rollback(conn);
			DBUtils.rollback(remoteConn);
			throw e;
		}
		finally
		{
			DBUtils.close(conn, null, null);
			DBUtils.close(remoteConn, null, null);
		}
		
		return true;
	}

	/**
	 * The uniqueness checks leave out the customer's own ID, so saving with its current name and
	 * URL tail passes. Failures are thrown again, and unlike addCustomer there is no rollback
	 * step.
	 */
	public boolean modifyCustomer(DesktopCustomer customer) throws Exception
	{
		Connection conn = null;
		Connection remoteConn = null;
		try
		{
			conn = DBUtils.getConnection();
			if (com.common.server.CustomerDao.getInstance()
					.existCustomerNameNotTheID(customer.getName(),
							customer.getId(), conn))
			{
				throw new Exception("exist");
			}
			
			if (com.common.server.CustomerDao.getInstance()
					.existUrlNotTheCustomerID(customer.getUrlTail(),
							customer.getId(), conn))
			{
				throw new Exception("url_exists");
			}
			
			if (!DBUtils.isInLocalDB(customer.getDataSource()))
			{
				remoteConn = DBUtils.getDataSource(
						customer.getDataSource()).getConnection();
				_customerDao.modifyCustomer(customer, remoteConn);
			}
			_customerDao.modifyCustomer(customer, conn);
			return true;
		}
		catch (Exception e)
		{
			if (!"exist".equals(e.getMessage())&&!"url_exists".equals(e.getMessage()))
			{
				_logger.error("error", e);
			}
			throw e;

		}
		finally
		{
			DBUtils.close(conn, null, null);
			DBUtils.close(remoteConn, null, null);
		}
	}
	
	/**
	 * Only regenerates the agent install file for the given customer; any failure is logged and
	 * thrown again to the caller.
	 */
	public void initStandardEdition(DesktopCustomer customer) throws Exception
	{
		Connection conn = null;
		try
		{
            conn = DBUtils.getConnection();
			CustomerFileOperator.createAgentInstallFile(customer);
		}
		catch (Exception e)
		{
			_logger.error("error", e);
			throw e;
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
	}

	public List<AgentInfo> getAgents()
	{
		try
		{
			return getAgentDao().getAgents();
		}
		catch (Exception e)
		{
			_logger.error("error", e);
		}
		return null;
	}

	/**
	 * getSession() creates a session when none exists. The object stays there until
	 * fetchSessionContentByID reads and removes it under the same ID.
	 */
	public boolean setExportData(String exportDataID, Serializable obj)
	{
		try
		{
			getThreadLocalRequest().getSession().setAttribute(exportDataID, obj);
		}
		catch (Exception ioe)
		{
			_logger.error("error", ioe);
			return false;
		}
		return true;
	}

	/**
	 * Stores chart data for a later getChartStatisticInfos call with the same ID; the value is
	 * cast to ArrayList there, so it must be one.
	 */
	public boolean setChartData(String chartDataId, Serializable obj)
	{
		try
		{
			getThreadLocalRequest().getSession().setAttribute(chartDataId, obj);
		}
		catch (Exception e)
		{
			_logger.error("error", e);
			return false;
		}
		return true;
	}

	public PagingList<Customer> getAllCustomers(PagingLoadConfig config)
	{
		try
		{
			return _customerDao.getAllCustomers(config);
		}
		catch (Exception e)
		{

			_logger.error("error", e);
		}
		return null;
	}

	/**
	 * Admin-seat limit: for a user who is not an end user, when the server is licensed or is not
	 * the MSP edition, the current admin count must be below the "users" property. For example,
	 * with users=5 and 5 admins, 5 >= 5 throws "exceed_users". When the property is missing the
	 * limit is 0, so the check always fails. This exception, like a NumberFormatException from a
	 * non-numeric property, is not caught by the handlers below and reaches the client.
	 */
	public boolean addUser(User user) throws Exception
	{
		long customerID = user.getCustomerID();
		Connection localConn = null;
		Connection conn = null;
		try
		{
			if ((!user.isEndUser())&&(CommonServlet.getConfig().isLicensed() || !CommonServlet.getConfig().isMSPEdition()))
			{
				int numUsers = com.common.server.CustomerDao.getInstance().getAdminCount();
				String s = CommonServlet.getConfig().getProperties().getProperty("users");
				int maxUsers = 0;
				if(s!=null)
				{
					maxUsers = Integer.parseInt(s);
				}
				if (numUsers >= maxUsers)
				{
					throw new Exception("exceed_users");
				}
			}
			localConn = DBUtils.getConnection();
			Customer customer = DaoManager.getInstance().getCustomerDao()
					.getCustomer(customerID, localConn);
			// A connection to the customer's own data source is opened even when that source is
			// local; it is used only in the non-local branch below.
			conn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
			
			// The blank-name check comes after both connections are opened; the finally block
			// still closes them on this early return.
			if (user.getName() == null
					|| (user.getName().trim().length() == 0))
			{
				return false;
			}
			user.setValidated(true);
			// The local insert runs inside a transaction, and the commit comes after the remote
			// insert. An SQLException from the remote insert therefore rolls back the local row as
			// well.
			localConn.setAutoCommit(false);
			boolean status = _customerDao.addUser(user, localConn);
			if (status && !DBUtils.isInLocalDB(customer.getDataSource()))
			{
				_customerDao.addUser(user, conn);
			}
			localConn.commit();
			return status;
		}
		catch (SQLException exc)
		{
			_logger.error("error", exc);
			try
			{
				if (localConn != null)
				{
					localConn.rollback();
				}
				
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (SQLException sqle)
			{
				_logger.error("error", sqle);
			}
		}
		catch (NamingException e)
		{
			_logger.error("error", e);
		}
		finally
		{
			DBUtils.close(localConn, null, null);
			DBUtils.close(conn, null, null);
		}
		return false;
	}

	public boolean modifyUser(User oldOne, User newOne)
	{

		try
		{
			return _customerDao.modifyUser(oldOne, newOne);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return false;
	}

	/**
	 * Each user is removed with its own connections, and an SQL or naming failure only skips that
	 * user after logging. The result is true whenever the loop finishes, whatever happened to each
	 * user.
	 */
	public boolean removeUsers(List<User> users)
	{
		for (User user : users)
		{
			Connection conn = null;
			Connection remoteConn = null;
			
			try
			{
				conn = DBUtils.getConnection();
				Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID(), conn);
				
				// The remote copy is removed only when the local removal reported success and the
				// customer's data source is not local.
				boolean b = _customerDao.removeUser(user, conn);
				if (b && !DBUtils.isInLocalDB(customer.getDataSource()))
				{
					remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
					_customerDao.removeUser(user, remoteConn);
				}
			}
			catch (SQLException exc)
			{
				_logger.error("error", exc);
			}
			catch (NamingException e)
			{
				_logger.error("error", e);
			}
			finally
			{
				DBUtils.close(conn, null, null);
				DBUtils.close(remoteConn, null, null);
			}
		}
		return true;
	}

	/**
	 * Order for each customer: remote rows, then local rows, then the customer folder. Any
	 * exception ends the remaining steps for that customer only; for example, a failed remote
	 * delete leaves the local row and the folder in place. The result is true whenever the loop
	 * finishes.
	 */
	public boolean removeCustomers(List<Customer> customers)
	{
		for (Customer customer : customers)
		{
			Connection localConn = null;
			Connection remoteConn = null;
			try
			{
				if (!DBUtils.isInLocalDB(customer.getDataSource()))
				{
					remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
					_customerDao.removeCustomer(customer, remoteConn);
				}
				localConn = DBUtils.getConnection();
				_customerDao.removeCustomer(customer, localConn);
				CustomerFileOperator.removeCustomerFolder(customer);
			}
			catch (Exception exc)
			{
				_logger.error("error", exc);
			}
			finally
			{
				DBUtils.close(remoteConn, null, null);
				DBUtils.close(localConn, null, null);
			}
		}
		return true;
	}

	public PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByCustomer(
			PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getAllAgentDetailsInfoByCustomer(config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	public PagingLoadResult<Group> getGroupsByCustomer(PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getGroupsByCustomer(config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	public PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByGroupID(
			long groupID, PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getAllAgentDetailsInfoByGroupID(groupID,
					config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * No handler here, so DAO exceptions go back to the client.
	 */
	public boolean addAgentGroup(Group<AgentInfo> group) throws Exception
	{
		return getAgentDao().addAgentGroup(group);
	}

	public boolean removeAgentGroups(List<Group<AgentInfo>> groupList)
	{
		return getAgentDao().removeAgentGroups(groupList);
	}

	public PagingList<Service> getServices(String serviceDisplayName,
			PagingLoadConfig config)
	{
		try
		{
			return getServiceDao().getServices(serviceDisplayName, config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * Case-insensitive substring match on the port number as text, the name or the protocol. For
	 * example, the search "80" keeps both port 80 and port 8080.
	 */
	private List<FWPort> getAllPossibleFirewallPorts(String searchStr,
			List<FWPort> portList)
	{
		List<FWPort> possiblePorts = new ArrayList<FWPort>();
		for (FWPort firewallPort : portList)
		{
			if ((String.valueOf(firewallPort.getPort()).toUpperCase()
					.contains(searchStr.toUpperCase()))
					|| firewallPort.getName().toUpperCase()
							.contains(searchStr.toUpperCase())
					|| firewallPort.getProtocal().toUpperCase()
							.contains(searchStr.toUpperCase()))
			{
				possiblePorts.add(firewallPort);
			}
		}
		return possiblePorts;
	}

	/**
	 * A blank or null search returns the full port list; otherwise only the ports that
	 * getAllPossibleFirewallPorts matches.
	 */
	public PagingLoadResult<FWPort> getFirewallPorts(String searchStr,
			PagingLoadConfig config)
	{
		try
		{
			List<FWPort> allPortList;
			if ((searchStr != null) && (searchStr.trim().length() > 0))
			{
				allPortList = getAllPossibleFirewallPorts(searchStr, PortTextParser.getPorts());
			}
			else
			{
				allPortList = PortTextParser.getPorts();
			}

			int total = allPortList.size();
			if (config != null)
			{
				// Example: 25 ports, offset 20, limit 10 gives an end of min(30, 25) = 25, so five
				// ports are returned with total 25. A limit of 0 or less returns everything from
				// the offset on. An offset past the list size makes subList throw; that is logged
				// and null is returned.
				int start = config.getOffset();
				// end index of the requested page, capped at the list size
				int limit = allPortList.size();
				if (config.getLimit() > 0)
				{
					limit = Math.min(start + config.getLimit(), limit);
				}
				allPortList = allPortList.subList(config.getOffset(), limit);
			}
			// The total is the size of the filtered list before paging, so the client can work out
			// the page count.
			return new BasePagingLoadResult<FWPort>(allPortList, config == null
					? 0
					: config.getOffset(), total);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * A duplicate throws "exist" to the client. A new port is added to the parser's list and then
	 * written out by save(). A null port returns false.
	 */
	public boolean addFirewallPort(FWPort port) throws Exception
	{
		if (port != null)
		{
			if (PortTextParser.contains(port))
			{
				throw new Exception("exist");
			}
			PortTextParser.addPort(port);
			PortTextParser.save();
			return true;
		}
		return false;
	}

	public PagingLoadResult<Customer> getCustomersByUser(PagingLoadConfig config)
	{
		try
		{
			return getCustomerDao().getCustomers(config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	public boolean setSMTPSettings(SMTPSettings settings1, SMTPSettings settings2)
	{
		try
		{
			DaoManager.getInstance().getCustomerDao().setSMTPSettings(
					settings1, settings2);
			return true;
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return false;
	}

	public SMTPSettings getSMTPSettings(boolean primary)
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao().getSMTPSettings(primary);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * Uses the settings passed in, not the ones stored by setSMTPSettings, and sends no
	 * attachments. Any failure is reported only through isSucceed.
	 */
	public boolean sendMail(SMTPSettings settings, String[] to, String subject,
			String content)
	{
		MailSender sender = new MailSender(settings);
		return sender.sendMail(to, subject, content, null).isSucceed();
	}

	/**
	 * Saved against the current customer's ID; failures are only logged, so the client gets no
	 * signal.
	 */
	public void setInventoryScanScheduler(TaskTriggerData trigger)
	{
		try
		{
			DaoManager.getInstance().getCustomerDao()
					.setInventoryScanScheduler(trigger, getCustomerID());
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
	}

	public TaskTriggerData getInventoryScanScheduler()
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao()
					.getInventoryScanScheduler(getCustomerID());
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;

	}

	public PagingLoadResult<Group> getSearchGroupsByCustomer(String groupName,
			PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getSearchGroupsByCustomer(groupName, config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	public PagingLoadResult<Group> getDomainGroupsByCustomer(String domain,
			PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getSearchDomainGroupByCustomer(domain, config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * Read-once: the list is removed from the session after it is fetched, so a second call with
	 * the same ID returns null. The first getSession() can create a session; the later
	 * getSession(false) calls then find it.
	 */
	public List<ChartStatisticInfo> getChartStatisticInfos(String chartID)
	{
		List<ChartStatisticInfo> list = null;
		if (getThreadLocalRequest().getSession().getAttribute(chartID) != null)
		{
			list = (ArrayList<ChartStatisticInfo>) getThreadLocalRequest()
					.getSession(false).getAttribute(chartID);
			getThreadLocalRequest().getSession(false).removeAttribute(chartID);
		}
		return list;
	}

	/**
	 * Looks up the config for the session's USER_NAME under getUserCustomerID. It falls back to
	 * DashboardConfig.createDefault() both when the DAO returns null and when the lookup throws.
	 */
	public DashboardConfig getDashboardConfig()
	{
		DashboardConfig config = null;
		try
		{
			String usernameInSession = (String) getThreadLocalRequest()
					.getSession(false).getAttribute("USER_NAME");
			config = DaoManager.getInstance().getCustomerDao()
					.getDashboardConfig(usernameInSession, getUserCustomerID());
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}

		if (config == null)
		{
			config = DashboardConfig.createDefault();
		}
		return config;
	}

	/**
	 * The config is saved under the same session user and customer key that getDashboardConfig
	 * reads.
	 */
	public boolean setDashboardConfig(DashboardConfig config)
	{
		try
		{

			String usernameInSession = (String) getThreadLocalRequest()
					.getSession(false).getAttribute("USER_NAME");
			return DaoManager.getInstance().getCustomerDao()
					.setDashboardConfig(usernameInSession, getUserCustomerID(), config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return false;
	}

	public PagingList<AgentInfo> getAgentInfosBySummaryKey(Comparable key,
			PagingLoadConfig config)
	{
		try
		{
			return getAgentDao().getAgentInfosBySummaryKey(key, config);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}

	/**
	 * One-time fetch that needs an existing session. Removing the attribute after reading means a
	 * repeated call returns null.
	 */
	public Serializable fetchSessionContentByID(String id)
	{
		Serializable returnObj = (Serializable) getThreadLocalRequest()
				.getSession(false).getAttribute(id);

		getThreadLocalRequest().getSession(false).removeAttribute(id);

		return returnObj;

	}

	public boolean removeAgents(List<AgentInfo> list)
	{
		try
		{
			return getAgentDao().removeAgents(list);
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return false;

	}

	/**
	 * 0 is returned when the check throws; the other short values come from AgentsManager.
	 */
	public short isAgentOnline(long agentID)
	{
		try
		{
			return AgentsManager.INSTANCE
					.isOnline(agentID, getCustomerID());
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return 0;
	}

	/**
	 * The three values are stored as text properties, and getSite parses them back.
	 */
	public boolean setSite(Site site)
	{
		try
		{
			Dao.setProperty("site.server", site.getServer());
			Dao.setProperty("site.port", String.valueOf(site.getPort()));
			Dao.setProperty("site.ssl", String.valueOf(site.isSSL()));
			return true;
		}
		catch (Exception e)
		{
			_logger.error("error", e);
		}
		return false;
	}
	
	public Site getSite()
	{
		try
		{
			String server = Dao.getProperty("site.server");
			String port = Dao.getProperty("site.port");
			String ssl = Dao.getProperty("site.ssl");
			
			Site site = new Site();
			// When no server has been saved, the site is marked uninitialized and the machine's
			// local IP from ParseRoute is filled in as a suggestion.
			if (server==null || server.trim().length()==0) {
				System.out.println("server is null");
				site.setInitialized(false);
				ParseRoute pr = ParseRoute.getInstance();
				server = pr.getLocalIPAddress();
				System.out.println("server now is "+server);
			}
			
			site.setServer(server);
			// The port is parsed only when it is non-empty. A non-numeric value throws
			// NumberFormatException, which is logged and gives null. Boolean.valueOf treats
			// anything other than "true" (in any case) as false.
			if (port!=null&&port.length()>0) {
				site.setPort(Integer.parseInt(port));
			}
			if (ssl!=null) {
				site.setSSL(Boolean.valueOf(ssl));
			}
			return site;
		}
		catch (Exception exc)
		{
			_logger.error("error", exc);
		}
		return null;
	}
	
	public boolean isInstallerCreated(long customerID) {
		String customerAgentDir = ServerConfig.getInstance().getAgentDir(customerID);
		// The file name is appended directly, so the directory string from ServerConfig must end
		// with a path separator.
		File destAgentFile = new File(customerAgentDir+"agent_installer.exe");
		System.out.println("Agent File:"+destAgentFile.getAbsolutePath());
		return destAgentFile.exists(); 
	}
	
	/**
	 * The proxy is saved first and the customer is then reloaded on the same connection, so the
	 * installer is built from the stored record. Failures return false.
	 */
	public boolean createAgent(Site site, ProxyInfo proxy) {
		Connection conn = null;
		try
		{
            conn = DBUtils.getConnection();
			DaoManager.getInstance().getCustomerDao().updateProxy(getCustomerID(), proxy, conn);
			DesktopCustomer customer = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID(),conn);
			return CustomerFileOperator.createAgentInstallFile(customer, site, proxy);
		}
		catch (Exception e)
		{
			_logger.error(e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		return false;
	}
	
	public List<String> getDataSources()
	{
		List<String> dataSources = new ArrayList<String>();
		
		// Data source names come from the Resource entries of type javax.sql.DataSource in the
		// server's conf/context.xml.
		String file = ServerConfig.getInstance().getServerHome()+"/conf/context.xml";
		SAXReader reader = new SAXReader();   
		try
		{
			// External general and parameter entities are turned off before parsing, so the reader
			// does not load outside entity content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(file);
			List list = document.selectNodes("/Context/Resource[@type='javax.sql.DataSource']");
			for (Object node : list)
			{
				Element e = (Element)node;
				dataSources.add(e.attributeValue("name"));
			}
		}
		catch (DocumentException e)
		{
			_logger.error("error", e);
		}
		catch (SAXException e)
		{
			_logger.error("error", e);
		}
			
		// On a parse failure the error is logged and whatever was collected so far is returned,
		// which may be an empty list.
		return dataSources;
	}
	
	/**
	 * The user is looked up by the session's USER_NAME, not by the name argument. The supplied
	 * name and current password must both match the stored values exactly before the new password
	 * is written.
	 */
	public boolean changePassword(String name, String password, String newPassword) {
		try {
			String usernameInSession = (String) getThreadLocalRequest()
					.getSession(false).getAttribute("USER_NAME");
			User usr = DaoManager.getInstance().getCustomerDao().getUserByName(usernameInSession, getUserCustomerID());
			if (usr == null) return false;
			
			if (usr.getName().equals(name) && usr.getPassword().equals(password)) {
				DaoManager.getInstance().getCustomerDao().changePassword(usr.getCustomerID(), usr.getName(), newPassword);
				return true;
			} else {
				return false;
			}
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		return false;
	}

	public ProxyInfo getProxyInfo() {
		Connection conn = null;
		try {
            conn = DBUtils.getConnection();
			return DaoManager.getInstance().getCustomerDao()
				.getProxyInfo(getCustomerID(), conn);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}
	
	public void setSessionTimeout(int minutes) {
		try {
			DaoManager.getInstance().getCustomerDao().setSessionTimeout(minutes);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
	}
	
	/**
	 * -1 means the timeout could not be read.
	 */
	public int getSessionTimeout() {
		try {
			return DaoManager.getInstance().getCustomerDao().getSessionTimeout();
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		return -1;
	}
	
	/**
	 * Replaces the current customer's stored preference row: it deletes first, then inserts a new
	 * row when a value was produced. Only type 0 produces a value, the XML form of the general
	 * preferences; any other type ends after the delete. The result is "succeed" or "failed" as
	 * text.
	 */
	public String updateCustomerSettings(PrefGlobal prefGlobal, int type) {
		Connection conn = null;
		PreparedStatement statement = null;
		try
		{
            conn = DBUtils.getConnection();
	        StringBuilder sqlBuilder = new StringBuilder();
			
			long customerID = getCustomerID();
			
			//Delete prior customer settings
			sqlBuilder.append("DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=");
			sqlBuilder.append(customerID);
			sqlBuilder.append(" AND TYPE_C=?");
			
			// The customer ID is a long joined into the SQL text, and TYPE_C is bound as a
			// parameter. This statement is closed before the variable is reused for the insert,
			// and the finally block closes only the last statement.
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, 0);
			statement.addBatch();
			statement.executeBatch();
			statement.close();
			
			String value = null;
			switch (type)
			{
				case 0:
					value = com.fentenia.server.ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefGeneral());
					break;
				default:
					break;
			}
	
			if (value != null) {
				sqlBuilder = new StringBuilder();
				sqlBuilder.append("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES(?,?,?)");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, customerID);
				statement.setInt(2, type);
				statement.setString(3, value);
				
				statement.executeUpdate();
			}
			
			return "succeed";
		}
		catch (Exception e)
		{
			_logger.error("error", e);
			return "failed";
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Any IOException becomes a fixed message string; every other result comes straight from
	 * CommonServlet.
	 */
	public String validateLicense() {
		try {
			return CommonServlet.validateLicense();
		} catch (IOException e) {
			return "IO error occurred";
		}
	}

    /**
     * Scoped by getUserCustomerID, like the dashboard and password calls. Agent, proxy and group
     * rule calls use getCustomerID instead.
     */
    public boolean updateCustomerSiteData(String logo, String title)
    {
        System.out.println(">LOGO:"+logo+", Title:"+title);
        return DaoManager.getInstance().getCustomerDao().updateCustomerSiteData(getUserCustomerID(), logo, title);
    }

    /**
     * A new lookup on each call, keyed by the current customer ID, so switchCurrentCustomer
     * affects the next call.
     */
    private AgentDao getAgentDao()
	{
		return DaoManager.getInstance().getAgentDao(getCustomerID());
	}

	private ServiceDao getServiceDao()
	{
		return DaoManager.getInstance().getServiceDao();
	}

	private CustomerDao getCustomerDao()
	{
		return DaoManager.getInstance().getCustomerDao();
	}
	
	public PagingLoadResult<GroupRule> getGroupRule(PagingLoadConfig config)
	{
		Connection conn = null;
		try
		{
			GroupRuleDao dao = new GroupRuleDao(getCustomerID());
			conn = dao.getConnection();
			
			String sortField = config.getSortField();
			// Any sort direction other than ASC, including none, becomes "desc".
			String dir = config.getSortDir()==Style.SortDir.ASC ? "asc" : "desc";
			List<GroupRule> rules = dao.getRules(config.getLimit(), config.getOffset(), sortField, dir, conn);
			// The total is counted separately from the page query and narrowed from long to int
			// for the paging result.
			long total = dao.getRulesCount(conn);
			return new BasePagingLoadResult<GroupRule>(rules, config == null ? 0 : config.getOffset(), (int) total);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		
		return null;
	}
	
	public GroupRule addGroupRule(GroupRule rule)
	{
		Connection conn = null;
		try
		{
			// Each group rule call builds a DAO for the current customer and takes its connection
			// from that DAO; the finally block closes it through DBUtils.
			GroupRuleDao dao = new GroupRuleDao(getCustomerID());
			conn = dao.getConnection();
			return dao.addGroupRule(rule, conn);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		
		return null;
	}

	public GroupRule updateGroupRule(GroupRule rule)
	{
		Connection conn = null;
		try
		{
			GroupRuleDao dao = new GroupRuleDao(getCustomerID());
			conn = dao.getConnection();
			return dao.updateGroupRule(rule, conn);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		
		return null;
	}

	public boolean deleteGroupRule(long ruleId)
	{
		Connection conn = null;
		try
		{
			GroupRuleDao dao = new GroupRuleDao(getCustomerID());
			conn = dao.getConnection();
			return dao.deleteRule(ruleId, conn);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		
		return false;
	}

	public boolean deleteGroupRules(List<Long> ruleIds)
	{
		Connection conn = null;
		try
		{
			GroupRuleDao dao = new GroupRuleDao(getCustomerID());
			conn = dao.getConnection();
			return dao.deleteRules(ruleIds, conn);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		
		return false;
	}
	
	public AgentOptions getAgentOptions()
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao()
				.getAgentOptions(getCustomerID());
		}
		catch (NamingException e)
		{
			_logger.error("", e);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
		}
		return null;
	}

	public void setAgentOptions(AgentOptions options)
	{
		try
		{
			DaoManager.getInstance().getCustomerDao().setAgentOptions(options, getCustomerID());
		}
		catch (NamingException e)
		{
			_logger.error("", e);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
		}
	}
	
	/**
	 * Changes the language of the session's user under getCustomerID and reports "succeed" or
	 * "failed" as text; DAO exceptions are not caught here.
	 */
	public String changeLanguage(String localeName)
	{
		String usernameInSession = (String) getThreadLocalRequest()
				.getSession(false).getAttribute("USER_NAME");

		if (DaoManager.getInstance().getCustomerDao()
				.changeUserLanguage(localeName, usernameInSession, getCustomerID()))
		{
			return "succeed";
		} else
		{ 
			return "failed";
		}
	}

	/**
	 * No handler here, so any unchecked exception from the DAO goes back to the client.
	 */
	public CustomerSettings saveCustomerSettings(CustomerSettings customerSettings) 
	{
		return	DaoManager.getInstance().getCustomerDao()
				.saveCustomerSettings(getCustomerID(), customerSettings);
	}
}
