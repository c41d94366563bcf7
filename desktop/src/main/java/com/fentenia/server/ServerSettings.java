/*
 * Answers questions about the running server: its host and base URL, edition, user limit and setup
 * state. Host name, port and the setup flag come from Dao.getProperty, and name and port are
 * cached in the static Site once found. Edition, user limit and desktop binding come from the
 * servlet configuration properties. Lookup errors are logged and replaced by defaults: a null
 * name, port 80, or not initialized.
 */
package com.fentenia.server;

import com.common.client.data.AppEdition;
import com.common.client.data.Site;
import com.common.server.CommonServlet;
import com.common.server.Dao;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * <p>Title: ServerSettings.java</p>
 * <p>Description: for server side only</p>
 */
public class ServerSettings implements Serializable
{
	static Log _logger = LogFactory.getLog(ServerSettings.class);
	
	private static ServerSettings _instance;
	private static Site _site = new Site();
	
	private ServerSettings()
	{
	}
	
	/**
	 * The first call also logs the server home, which triggers the host name and port lookups.
	 */
	public static ServerSettings getInstance()
	{
		if (_instance == null) {
            _instance = new ServerSettings();
            _logger.info("Server Home:" + _instance.getServerHome());
        }

		return _instance;
	}
	
	public String getServerHost()
	{
		// A port other than 80 is appended, so 8080 adds ":8080" after the host name; port 80 adds
		// nothing.
		String serverHome = "http://" + getServerName();

        int port = getServerPort();
		if (port != 80) {
            serverHome += ":" + port;
        }
		
		return serverHome;
	}
	public String getServerHome()
	{
		String serverHome = getServerHost();
		
		// Appends the servlet context path and a trailing slash to the host string.
		serverHome += CommonServlet.SERVLET_CONTEXT_PATH + "/";
		
		return serverHome;
	}
	
	public String getServerName()
	{
		try {
			// The name is fetched only while the cached value is null, so a missing property is
			// looked up again on every call.
			if (_site.getServer() == null) {
				_site.setServer(Dao.getProperty("site.server"));
			}

			return _site.getServer();
		}
		catch (NamingException e) {
			_logger.error("", e);
		}
		catch (SQLException e) {
			_logger.error("", e);
		}

		return null;
	}
	
	/**
	 * Reads the servlet configuration properties, not the database properties used by
	 * getServerName, getServerPort and initialized.
	 */
	public String getProperty(String key)
	{
		return CommonServlet.getConfig().getProperties().getProperty(key);
	}
	
	public int getServerPort()
	{
		try {
			// The port is cached only once it is positive; an absent property leaves the Site
			// value as it was, and a non-numeric one throws NumberFormatException, which is not
			// caught here.
			if (_site.getPort() <= 0) {
				String port = Dao.getProperty("site.port");
				if (port != null) {
                    _site.setPort(Integer.parseInt(port));
                }
			}

			return _site.getPort();
		}
		catch (NamingException e) {
			_logger.error(e);
		}
		catch (SQLException e) {
			_logger.error(e);
		}

		// Reached only after a naming or SQL lookup error.
		return 80;
	}
	
	public boolean workingWithDesktop()
	{
		// Boolean.valueOf is true only for "true" in any letter case, so an absent or other value
		// means false; the msp flag below works the same way.
		return Boolean.valueOf(CommonServlet.getConfig().getProperties().getProperty("binding", "false"));
	}

	public AppEdition.Edition getEdition()
	{
		boolean msp = Boolean.valueOf(CommonServlet.getConfig().getProperties().
				getProperty("msp", "false"));

		return msp ? AppEdition.Edition.MSP : AppEdition.Edition.STANDARD;
	}
	
	public int getMaxUserCount()
	{
		// An absent users property gives 0, and a non-numeric value throws NumberFormatException.
		String count = getProperty("users");
		
		if ( count == null ){
			return 0;
		}
		
		return Integer.parseInt(count);
	}
	public boolean isMsp()
	{
		return getEdition() == AppEdition.Edition.MSP;
	}
	
	public boolean isStandard()
	{
		return !isMsp();
	}
	
	public boolean initialized()
	{
		try {
			// A missing hd_initialized property gives Boolean.valueOf(null), which is false.
			return Boolean.valueOf(Dao.getProperty("hd_initialized"));
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		
		return false;
	}
}
