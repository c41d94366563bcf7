/*
 * Holds server settings in a Properties map together with the server base path and home directory.
 * Edition flags, limits and retention periods are derived from those properties, and the flags
 * read false while no properties have been set.
 */
package com.common.server;

import java.util.Properties;

/**
 * Server configuration backed by a set of properties.
 */
public class ServerCommonConfig {
	public static final int ALLOW_AGENTS_UNDER_FREE_EDITION = 30;
	public static final int MAX_USERS_UNDER_FREE_EDITION = 1;

	public static final String FIRST_START_TIME = "FIRST_START_TIME";

	private Properties _properties;

	private String _serverHome;
	private String _serverBasePath;

	public ServerCommonConfig(String serverBasePath) {
		_serverBasePath = serverBasePath;
	}

	public void setServerBasePath(String serverBasePath) {
		_serverBasePath = serverBasePath;
	}

	public String getServerBasePath() {
		return _serverBasePath;
	}

	/**
	 * Reads catalina.home once and caches it; if the property is unset, the field stays null and
	 * is reread on each call.
	 */
	public String getServerHome() {
		if (_serverHome == null) {
			_serverHome = System.getProperty("catalina.home");
		}

		return _serverHome;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case, so a missing msp key means
	 * false; hosted and licensed work the same way.
	 */
	public boolean isMSPEdition() {
		return _properties != null && Boolean.valueOf(_properties.getProperty("msp")).booleanValue();
	}

	public boolean isHostedEdition() {
		return _properties != null && Boolean.valueOf(_properties.getProperty("hosted")).booleanValue();
	}

	public String getHostedEmailServer() {
		if (_properties == null) return "localhost";

		String server = _properties.getProperty("emailServer");
		if (server == null) return "localhost";

		return server;
	}

	public Properties getProperties() {
		return _properties;
	}

	/**
	 * The first call keeps the given object itself rather than a copy. Later calls merge into it,
	 * with new values replacing those under equal keys.
	 */
	public void setProperties(Properties properties) {
        if (_properties == null) {
            _properties = properties;
        }

		_properties.putAll(properties);
	}

	public boolean isLicensed() {
		return _properties != null && Boolean.valueOf(_properties.getProperty("licensed")).booleanValue();
	}

    public void setProperty(String name, String value) {
        if (_properties == null) {
            _properties = new Properties();
        }
        _properties.put(name, value);
    }

    /**
     * Returns -1 only when no properties exist; a missing or non-numeric agentCount makes parseInt
     * throw NumberFormatException.
     */
    public int getAgentsAllowed() {
    	if (_properties != null) {
    		return Integer.parseInt(_properties.getProperty("agentCount"));
    	}

    	return -1;
    }

	/**
	 * Defaults to 30 days when the key is absent. getProperties must not be null here, which also
	 * holds for the two getters below.
	 */
	public int getSpamKeepDays() {
        String s = getProperties().getProperty("spam_keep_days", "30");
        return Integer.parseInt(s);
    }

	public int getTrashKeepDays() {
        String s = getProperties().getProperty("trash_keep_days", "30");
        return Integer.parseInt(s);
    }

    public int getCheckStorageHours() {
        String s = getProperties().getProperty("check_storage_hours", "24");
        return Integer.parseInt(s);
    }
}
