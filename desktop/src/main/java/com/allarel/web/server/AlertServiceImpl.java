/*
 * Serves alert requests for the current customer: each method gets a DAO from DaoManager with the
 * customer ID from RemoteServiceBase, calls it, and turns exceptions into a logged error plus a
 * null, false or error-label result. addAlertScript is the one multi-step flow: it inserts the
 * script config inside a manual transaction and, when the apply-to-all flag is set, copies the
 * script file under a fresh ID for each other agent of the customer and inserts a config for each,
 * committing once at the end. Script removal has two stages: removeAlertScript only marks a config
 * as deleting, and deleteAlertScripts hands a list of IDs to the DAO.
 */
package com.allarel.web.server;

import com.common.server.DBUtils;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.server.AlertDao;
import com.allarel.server.DaoManager;
import com.allarel.server.ServerConfig;
import com.allarel.server.servlets.upload.AlertScriptUploadServlet;
import com.allarel.web.client.alert.AlertService;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AlertScript;
import com.allarel.web.common.AlertScriptModel;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AlertServiceImpl extends RemoteServiceBase implements AlertService
{
	static Log _logger = LogFactory.getLog(AlertServiceImpl.class);

	public PagingLoadResult<Alert> getAlerts(PagingLoadConfig config)
	{
		try
		{
			return getAlertDao().getAlerts(config);
		}
		catch(Exception e)
		{
			_logger.error("error", e);
		}

		// Reached only when the DAO threw, so callers get null rather than an empty page.
		return null;
	}

	public AlertSettings getAlertSettings(long agentID)
	{
		try
		{
			return DaoManager.getInstance().getAgentDao(this.getCustomerID()).getAlertSettings(agentID);
		}
		catch(Exception e)
		{
			_logger.error("error", e);
		}

		return null;
	}

	public boolean removeAlerts(List<Long> ids)
	{
		try
		{
			DaoManager.getInstance().getAlertDao(this.getCustomerID()).removeAlerts(ids);
			return true;
		}
		catch(Exception e)
		{
			_logger.error("error", e);
		}

		return false;
	}

	public boolean removeAlerts(Date from, Date to)
	{

		try
		{
			// The java.sql.Date keeps the same millisecond value; a null from or to throws
			// NullPointerException, which escapes because only SQLException is caught.
			return DaoManager.getInstance().getAlertDao(this.getCustomerID()).removeAlerts(new java.sql.Date(from.getTime()), new java.sql.Date(to.getTime()));
		}
		catch(java.sql.SQLException e)
		{
			_logger.error("", e);
		}

		return false;
	}

	private AlertDao getAlertDao()
	{
		return DaoManager.getInstance().getAlertDao(this.getCustomerID());
	}

	/**
	 * Returns null on success and a short error label on failure, so callers must read null as
	 * success.
	 */
	public String saveDefaultAlertSettings(AlertSettings settings)
	{
		try
		{
			DaoManager.getInstance().getCustomerDao().setDefaultAlertSettings(settings, this.getCustomerID());
		}
		catch(NamingException e)
		{
			_logger.error("error", e);
			return "error";
		}
		catch(SQLException e)
		{
			_logger.error("error", e);
			return "SQLException";
		}
		catch(IOException e)
		{
			_logger.error("error", e);
			return "IOException";
		}
		return null;

	}

	public AlertSettings getDefaultAlertSettings()
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao().getDefaultAlertSettings(this.getCustomerID());
		}
		catch(NamingException e)
		{
			_logger.error("error", e);
		}
		catch(SQLException e)
		{
			_logger.error("error", e);
		}
		catch(IOException e)
		{
			_logger.error("error", e);
		}
		catch(ClassNotFoundException e)
		{
			_logger.error("error", e);
		}
		return null;
	}
	
	public PagingLoadResult<AlertScriptModel> getAlertScripts(long agentId, PagingLoadConfig config)
	{
		try
		{
			return DaoManager.getInstance().getAlertDao(this.getCustomerID()).getScriptAlertConfigs(agentId, config);
		}
		catch(NamingException e)
		{
			_logger.error("", e);
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		
		return null;
	}
	
	public AlertScriptModel getAlertScript(long configId)
	{
		try
		{
			return DaoManager.getInstance().getAlertDao(this.getCustomerID()).getAlertScript(configId);
		}
		catch(NamingException e)
		{
			_logger.error("", e);
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		
		return null;
	}
	
	public boolean addAlertScript(AlertScriptModel config)
	{
		Connection conn = null;
		try
		{
			conn = DaoManager.getInstance().getAlertDao(this.getCustomerID()).getConnection();
			// With auto-commit off, the first insert and every per-agent insert share one
			// transaction that commits at the end.
			conn.setAutoCommit(false);
			
			DaoManager.getInstance().getAlertDao(this.getCustomerID()).addScriptAlertConfig(config, conn);
			
			if(config.isApplyToAll())
			{
				long agentId = config.getAgentId();
				String fileId = config.getFileId();
				// The file ID is appended to the agent files directory below, so it must be a bare
				// name; if it is not, the first insert is rolled back and nothing is saved.
				if(fileId != null && !isPlainFileName(fileId))
				{
					DBUtils.rollback(conn);
					_logger.error("invalid script file id: " + fileId);
					return false;
				}
				List<AgentInfo> agents = DaoManager.getInstance().getAgentDao(this.getCustomerID()).getAgents();
				for(AgentInfo agent : agents)
				{
					if(agent.getAgentID() != agentId)
					{
						// Changes the caller's own config, so after the loop its agent ID and file
						// ID belong to the last agent copied.
						config.setAgentId(agent.getAgentID());
						// each agent gets its own copy of the script file
						String nextFileId = AlertScriptUploadServlet.nextId()+"."+FilenameUtils.getExtension(fileId);
						
						// The new ID keeps the original extension: with fileId a.ps1 and a next ID
						// of 42 it becomes 42.ps1.
						config.setFileId(nextFileId);
						
						String path = ServerConfig.getInstance().getAgentFilesDir();
						// A failure for one agent is logged and skipped, so the loop goes on and
						// the commit still keeps every insert that succeeded.
						try
						{
							// Paths are joined by plain concatenation, so the directory from
							// ServerConfig needs a trailing separator for the copy to land inside
							// it.
							FileUtils.copyFile(new File(path+fileId), new File(path+nextFileId));
							DaoManager.getInstance().getAlertDao(this.getCustomerID()).addScriptAlertConfig(config, conn);
						}
						catch(IOException e)
						{
							_logger.error("", e);
						}
						catch(Exception e)
						{
							_logger.error("", e);
						}
					}
				}
			}
			conn.commit();
		}
		catch(NamingException e)
		{
			DBUtils.rollback(conn);
			_logger.error("", e);
			return false;
		}
		catch(SQLException e)
		{
			DBUtils.rollback(conn);
			_logger.error("", e);
			return false;
		}
		finally
		{
			// Runs on every exit, including the early return after the rollback for a bad file ID.
			DBUtils.close(conn, null, null);
		}
		
		return true;
	}
	
	private static boolean isPlainFileName(String name)
	{
		// a.ps1 passes, while ../a.ps1 and dir/a.ps1 fail because getName strips them to a.ps1,
		// which no longer equals the input.
		return !name.isEmpty() && !".".equals(name) && !"..".equals(name) && name.equals(FilenameUtils.getName(name));
	}
	
	public boolean removeAlertScript(long id)
	{
		try
		{
			// Only changes the status; no row or file is removed here.
			DaoManager.getInstance().getAlertDao(this.getCustomerID()).setScriptAlertConfigStatus(id, AlertScript.STATUS_DELETING);
			return true;
		}
		catch(NamingException e)
		{
			_logger.error("", e);
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}		
		return false;
	}
	
	public boolean deleteAlertScripts(List<Long> ids)
	{
		Connection conn = null;
		try
		{
			conn = DaoManager.getInstance().getAlertDao(this.getCustomerID()).getConnection();
			DaoManager.getInstance().getAlertDao(this.getCustomerID()).deletingScriptAlertConfigs(ids, conn);
			
			return true;
		}
		catch(Exception e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		return false;
	}
}
