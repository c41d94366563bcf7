package com.allarel.agent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's connection settings: server, port, SSL, customer id and proxy, read from
 * conf/agent.properties (written when the agent is installed). Values changed at run time
 * (setProperty, e.g. from the server's agent options) are kept in conf/agent.registry, which
 * overrides agent.properties; AgentConfig rewrites agent.properties from its own copy, so changes
 * are not stored there.
 */
public class AgentPropRegistry {
	private static Logger _logger = Logger.getLogger(AgentPropRegistry.class.getName());

	private static final String PROPERTIES_FILE = "agent.properties";
	private static final String REGISTRY_FILE = "agent.registry";

	private static Properties _properties;
	private static Properties _registry;

	private static synchronized void load() {
		if (_properties == null) {
			_properties = read(new File(AgentConfig.getConfPath(), PROPERTIES_FILE));
			_registry = read(new File(AgentConfig.getConfPath(), REGISTRY_FILE));
		}
	}

	private static Properties read(File f) {
		Properties props = new Properties();
		if (f.exists()) {
			try {
				Reader reader = new FileReader(f);
				try {
					props.load(reader);
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				_logger.log(Level.WARNING, "can't read " + f, e);
			}
		}
		return props;
	}

	public static synchronized String getProperty(String key) {
		load();
		String value = _registry.getProperty(key);
		return value != null ? value : _properties.getProperty(key);
	}

	public static synchronized void setProperty(String key, String value) {
		load();
		if (value == null) {
			_registry.remove(key);
		} else {
			_registry.setProperty(key, value);
		}
		try {
			Writer writer = new FileWriter(new File(AgentConfig.getConfPath(), REGISTRY_FILE));
			try {
				_registry.store(writer, "");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			_logger.log(Level.WARNING, "can't save " + key, e);
		}
	}

	public static String getServer() {
		return getProperty(AgentConfig.KEY_SERVER);
	}

	public static String getPort() {
		return getProperty(AgentConfig.KEY_SERVER_PORT);
	}

	public static boolean isSSL() {
		return Boolean.valueOf(getProperty(AgentConfig.KEY_SERVER_SSL));
	}

	public static String getCustomerID() {
		return getProperty(AgentConfig.CUSTOMER_ID);
	}

	/**
	 * null when no proxy is set (an empty value clears it).
	 */
	public static String getProxyHost() {
		String host = getProperty("proxy.host");
		return host == null || host.trim().length() == 0 ? null : host.trim();
	}

	public static String getProxyPort() {
		return getProperty("proxy.port");
	}

	public static String getProxyUsername() {
		String username = getProperty("proxy.username");
		return username == null || username.length() == 0 ? null : username;
	}

	public static String getProxyPassword() {
		return getProperty("proxy.password");
	}
}
