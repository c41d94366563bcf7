/*
 * Builds server file-system paths from the servlet configuration held by CommonServlet and creates
 * the directories on first use. The lazily created singleton holds no state of its own: each call
 * reads the config again. A user's web data path is nested under that user's customer path.
 */
package com.fentenia.server;

import com.common.server.CommonServlet;
import com.common.utils.FilePath;
import com.fentenia.data.User;

import java.io.File;

/**
 * <p>Title: ServerConfig.java</p>
 * <p>Description: product configuration for server side</p>
 */
public class ServerConfig
{
	private static ServerConfig _instance;
	
	private ServerConfig(){}
	
	public static ServerConfig getInstance()
	{
		if (_instance == null){
            _instance = new ServerConfig();
        }
		return _instance;
	}

	public String getServerHome()
	{
		return CommonServlet.getConfig().getServerHome();
	}
	
	public String getServerDataPath()
	{
		return getServerHome() + "/data";
	}
	
	public String getWebHome()
	{
		return CommonServlet.getConfig().getServerBasePath();
	}
	
	/**
	 * get the base directory for resources related to this user 
	 * 
	 * @param user
	 * @return
	 */
	public String getUserWebDataPath(User user)
	{
		// Nests the user's directory, built by FilePath.getBaseDirectory from the user ID and 3,
		// under the customer's web data directory.
		File file = new File(getCustomWebDataPath(user.getCustomerID()) 
				+ FilePath.getBaseDirectory(user.getId(), 3));
		
		// Both branches return the absolute path, so a path comes back even when mkdirs fails.
		if (!file.exists() && file.mkdirs()){
            return file.getAbsolutePath();
        }
		
		return file.getAbsolutePath();
	}
	
	public String getServerDataTempPath()
	{
		return getServerDataTempPath(null);
	}
	
	public String getServerDataTempPath(User user)
	{
		// Without a user the shared temp directory is returned; with one, a subdirectory named by
		// the user ID. The returned string is the joined path rather than the absolute form, and
		// the directory is created if it is missing.
		String path = getServerDataPath() + "/temp";
		if (user != null) {
            path += "/" + user.getId();
        }
		
		File f = new File(path);
		
		if (!f.exists()) {
            f.mkdirs();
        }
		
		return path;
	}
	
	public String getCustomWebDataPath(long customerID)
	{
		// Created on the first call; the absolute path is returned whether or not mkdirs
		// succeeded.
		File file = new File(getWebHome() + "/data" + FilePath.getBaseDirectory(customerID));
		
		if (!file.exists() && file.mkdirs()) {
            return file.getAbsolutePath();
        }
		
		return file.getAbsolutePath();
	}
}
