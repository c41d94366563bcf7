/*
 * Holds the desktop agent's settings and derives its install paths and server URLs. All locations
 * are fixed at class load from where the class file was found, and the static block creates the
 * conf, log and temp directories. Server, port, SSL, customer id and proxy values go through
 * AgentPropRegistry, while agent id, version, helpdesk URL and display flags live in properties
 * loaded from conf/agent.properties. Setters on those properties change only memory until save or
 * writeAgentID writes the whole set back; setOptions applies server-sent options to both stores
 * and reports whether anything differed.
 */
package com.allarel.agent;

import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.ProxyInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Logger;

public class AgentConfig {
	
	private static Logger _logger = Logger.getLogger(AgentConfig.class.getName());

	public static final String CUSTOMER_ID = "customer.id";
	
	public static final String AGENT_ID = "agent.id";
	
	public static final String INSTALL_DATE = "install.date";
 
	private Properties _properties;
	
	/**
	 * Computed during class initialization by getRoot; static fields initialize in textual order,
	 * so every path constant built from it must stay below this line.
	 */
	public static final String CLIENT_PATH = getRoot();
	
	public static final String APP_DATA = CLIENT_PATH;
	private static final String APP_DIR = CLIENT_PATH;

	private static final String CONFIG_PATH = APP_DIR + "/conf";

	private static final String CONFIG_FILE_PATH = CONFIG_PATH + "/agent.properties";
	
	private static final String LOG_PATH = APP_DIR + "/log";
	
	private static final String SCRIPTS_PATH = CLIENT_PATH + "/scripts";
	
	private static final String IMAGES_PATH = CLIENT_PATH + "/images";

	private static final String TOOL_PATH = CLIENT_PATH + "/tools";
	
	private static final String TEMP = APP_DIR + "/temp";
	
	// ===========================================
	// url
	private static final String URL_OFFSET = "/desktop/DeskMainServlet.hd";
	
	private static final String URL_HELPDESK = "/desktop/helpdesk.html";
	
	
	// ===========================================
	// config properties
	public static final String KEY_SERVER = "server";
	public static final String KEY_SERVER_PORT = "port";
	public static final String KEY_SERVER_SSL = "ssl";
	public static final String TRAY_ENABLED = "tray";
	
	private static final String KEY_VERSION = "version";
	
	private static final String KEY_BUILD_NUMBER = "build.number";
	
	private static final String KEY_SCANNED = "scanned";
	
	private static final String KEY_DISK_SPACE_WARNING = "disk.space.warning";
	private static final String KEY_CD_INSERTED_WARNING = "cd.insert.warning";
	
	private static final String KEY_HELPDESK_URL = "helpdesk.url";
	
	private static final String KEY_SHOW_TRAY = "show.tray";
	
	private static final String KEY_SHOW_EXIT_MENU = "show.exit.menu";

	private static final String KEY_REQUEST_REMOTE_DESKTOP = "request.remote.desktop";
	
	static {
		// Runs after the path constants above are set. mkdirs also creates missing parents, while
		// temp uses mkdir, which creates only that last level; the return values are ignored.
		File f = new File(CONFIG_PATH);
		f.mkdirs();
		f = new File(LOG_PATH);
		f.mkdirs();
		f = new File(TEMP);
		f.mkdir();
	}
	
	private static AgentConfig _instance;
	
	public static synchronized AgentConfig getInstance() {
		if (_instance == null) {
			_instance = new AgentConfig();
		}
		return _instance;
	}
	
	/**
	 * Finds the install root from this class's own location. For a class inside a jar the path
	 * looks like file:/opt/app/lib/agent.jar!/com/allarel/agent/; dropping the first five
	 * characters removes file: and keeps the leading slash, decoding turns escapes such as %20
	 * into spaces, and five parent steps strip agent, allarel, com, agent.jar! and lib, leaving
	 * /opt/app.
	 */
	private static String getRoot() {
		URL url = AgentConfig.class.getResource("");
		System.out.println("getPath: " + url.getPath());
		String path = url.getPath();
		path = path.substring("file:/".length() - 1);
		try {
			path = URLDecoder.decode(path, "UTF-8");
			File f = new File(path);
			f = f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
			return f.getPath();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported Encoding Exception");
		}
	}
	
	public static String getTempPath() {
		return TEMP;
	}
	
	public AgentConfig() {
		loadAgentProperties();
	}
	
	/**
	 * A missing file leaves the properties empty, so every getter falls back to its default; an
	 * I/O error is printed and keeps any keys read before it.
	 */
	private void loadAgentProperties() {
		_properties = new Properties();
		try {
			File f = new File(CONFIG_FILE_PATH);
			if (f.exists()) {
				Reader reader = new FileReader(f);
				_properties.load(reader);
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole property set, so any other unsaved in-memory changes are written along with
	 * the id.
	 */
	public void writeAgentID(long agentID) throws IOException {
		_properties.setProperty(AGENT_ID, String.valueOf(agentID));
		Writer writer = new FileWriter(CONFIG_FILE_PATH);
		_properties.store(writer, "");
		writer.close();		
	}
	
	public void save() throws IOException {
		System.out.println("config path:" + CONFIG_FILE_PATH);
		Writer writer = new FileWriter(CONFIG_FILE_PATH);
		_properties.store(writer, "");
		writer.close();		
	}	
	
	public static String getClientPath() {
		return CLIENT_PATH;
	}
	
	public static String getConfPath() {
		return CONFIG_PATH;
	}
	
	public static String getLoggerPath() {
		return LOG_PATH;
	}
	
	public static String getScriptPath() {
		return SCRIPTS_PATH;
	}
	
	public static String getImagesPath() {
		return IMAGES_PATH;
	}
	
	public static String getToolPath() {
		return TOOL_PATH;
	}
	
	public String getServer() {
		return AgentPropRegistry.getServer();
	}
	
	/**
	 * Throws NumberFormatException when the registry port is missing or not a decimal integer;
	 * getProxyPort behaves the same way.
	 */
	public int getPort() {
		return Integer.parseInt(AgentPropRegistry.getPort());
	}
	
	public boolean isSSL() {
		return AgentPropRegistry.isSSL();
	}
	
	public String getURLOffset() {
		return URL_OFFSET;
	}
	
	/**
	 * Username and password are kept in memory only and never written to the properties file.
	 */
	private String _username;
	public void setUsername(String username) {
		_username = username;
	}
	public String getUsername() {
		return _username;
	}

	private String _password;
	public void setPassword(String password) {
		_password = password;
	}
	public String getPassword() {
		return _password;
	}
	
	private String getProtocol() {
		if (isSSL()) {
			return "https://";
		} else {
			return "http://";
		}
	}
	
	public String getURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append(getURLOffset());
		return buf.toString();
	}
	
	public String getHelpdeskURL() {
		String helpdeskUrl = _properties.getProperty(KEY_HELPDESK_URL);
		if (helpdeskUrl == null) {
			helpdeskUrl = URL_HELPDESK;
		}
		if (helpdeskUrl.startsWith("http://") || helpdeskUrl.startsWith("https://")) {
			return helpdeskUrl + "?customer=" + getCustomerID();
		}
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append(helpdeskUrl).append("?customer=").append(getCustomerID());
		return buf.toString();
	}
	
	public String getUploadURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append("/desktop/UploadServlet.hd");
		return buf.toString();
	}	
	
	public String getRemoteImageServletURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append("/desktop/RemoteImageServlet.hd");
		return buf.toString();
	}	
	
	public String getDesktopURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append("/desktop/");
		return buf.toString();
	}
	
	public String getCometdURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append("/desktop/cometd");
		return buf.toString();
	}

	public long getCustomerID() {
		return Long.parseLong(AgentPropRegistry.getCustomerID());
	}
	
	/**
	 * -1 marks an agent with no stored id yet; a non-numeric value throws NumberFormatException.
	 */
	public long getAgentID() {
		String aid = _properties.getProperty(AGENT_ID);
		return aid == null ? -1 : Long.valueOf(aid);
	}

	
	public String getProxyHost() {
		return AgentPropRegistry.getProxyHost();
	}
	
	public int getProxyPort() {
		return Integer.parseInt(AgentPropRegistry.getProxyPort());
	}
	
	public String getProxyUsername() {
		return AgentPropRegistry.getProxyUsername();
	}
	
	public String getProxyPassword() {
		return AgentPropRegistry.getProxyPassword();
	}
	
	public String getUpdateURL() {
		StringBuffer buf = new StringBuffer(getProtocol());
		buf.append(getServer()).append(":").append(getPort());
		buf.append("/desktop/update/update.zip");
		return buf.toString();		
	}
	
	public String getUpdateDir() {
		return APP_DIR + "/update";
	}
	
	public static String getJobStoreFile() {
		return APP_DIR + "/quartzstore";
	}
	
	public String getVersion() {
		return _properties.getProperty(KEY_VERSION);
	}
	
	public void setVersion(String v) {
		_properties.setProperty(KEY_VERSION, v);
	}
	
	public String getScaned() {
		return _properties.getProperty(KEY_SCANNED);
	}
	
	/**
	 * Saves at once; a failed save is only printed, and the flag stays set in memory.
	 */
	public void setScaned() {
		_properties.setProperty(KEY_SCANNED, "true");
		try {
			save();
		} catch (IOException e) {
			System.err.println("can't save properties");
		}
	}
	
	public String getInstallDate() {
		return getProperty(INSTALL_DATE);
	}
	
	public String getProperty(String key) {
		return _properties.getProperty(key);
	}
	
	public String getBuildNumber() {
		return getProperty(KEY_BUILD_NUMBER);
	}
	
	public void setBuildNumber(String v) {
		_properties.setProperty(KEY_BUILD_NUMBER, v);
	}
	
	public String getDiskSpaceWarning() {
		return _properties.getProperty(KEY_DISK_SPACE_WARNING);
	}
	
	public void setDiskSpaceWarning(String s) {
		_properties.setProperty(KEY_DISK_SPACE_WARNING, s);
	}
	
	public String getCdInsertedWarning() {
		return _properties.getProperty(KEY_CD_INSERTED_WARNING);
	}
	
	public void setCdInsertedWarning(String s) {
		_properties.setProperty(KEY_CD_INSERTED_WARNING, s);
	}	
	
	/**
	 * A null or blank new value means the default path, so it counts as a change only when a
	 * different non-default value is stored: stored null or /desktop/helpdesk.html with blank
	 * gives false, stored /custom with blank gives true. A non-blank value is a change whenever it
	 * differs from the stored one, including when nothing is stored.
	 */
	private boolean isHelpdeskUrlChanged(String newHelpdeskUrl) {
		String helpdeskInProperties = _properties.getProperty(KEY_HELPDESK_URL);
		if (newHelpdeskUrl == null || newHelpdeskUrl.trim().length() == 0) {
			if (helpdeskInProperties == null) {
				return false;
			} else if (URL_HELPDESK.equals(helpdeskInProperties)) {
				return false;
			}
		} else if (newHelpdeskUrl.equals(helpdeskInProperties)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Null options change nothing and return false.
	 */
	public boolean setOptions(AgentOptions options) {
		boolean changed = false;
		if (options != null) {
			// Server, port and SSL are touched only when a positive port and a non-empty server
			// arrive; otherwise all three keep their values even if SSL differs.
			if (options.getPort() <= 0 || (options.getServer() == null || options.getServer().length() <= 0)) {
				// if there is no valid server information, do not do anything to server info
			} else  {
				// Each value is compared as a string against the registry, e.g. port 8443 against
				// "8443" and SSL against "true" or "false".
				if (!AgentPropRegistry.getProperty(KEY_SERVER).equals(options.getServer())) {
					AgentPropRegistry.setProperty(KEY_SERVER, options.getServer());
					changed = true;
				} 
				if (!AgentPropRegistry.getProperty(KEY_SERVER_PORT).equals(String.valueOf(options.getPort()))) {
					AgentPropRegistry.setProperty(KEY_SERVER_PORT, String.valueOf(options.getPort()));
					changed = true;
				} 
				if (!AgentPropRegistry.getProperty(KEY_SERVER_SSL).equals(String.valueOf(options.isSsl()))) {
					AgentPropRegistry.setProperty(KEY_SERVER_SSL, String.valueOf(options.isSsl()));
					changed = true;
				}
			} 
			ProxyInfo proxy = options.getProxy();
			// With no proxy host stored, an enabled proxy is copied in full; a disabled one leaves
			// the registry alone.
			if (getProxyHost() == null) {
				if (options.isProxyEnabled()) {
					AgentPropRegistry.setProperty("proxy.host", proxy.getHost());
					AgentPropRegistry.setProperty("proxy.port", String.valueOf(proxy.getPort()));
					AgentPropRegistry.setProperty("proxy.username", proxy.getUsername());
					AgentPropRegistry.setProperty("proxy.password", proxy.getPassword());
					changed = true;
				}
			} else {
				if (options.isProxyEnabled()) {
					if (!AgentPropRegistry.getProperty("proxy.host").equals(proxy.getHost())) {
						AgentPropRegistry.setProperty("proxy.host", proxy.getHost());
						changed = true;
					}
					if (!AgentPropRegistry.getProperty("proxy.port").equals(String.valueOf(proxy.getPort()))) {
						AgentPropRegistry.setProperty("proxy.port", String.valueOf(proxy.getPort()));
						changed = true;
					}
					String username = AgentPropRegistry.getProperty("proxy.username");
					// Null counts as a value: null to non-null and non-null to null are both
					// changes, null to null is not; the password check works the same way.
					if ((username != null && !username.equals(proxy.getUsername()))
							|| (username == null && proxy.getUsername() != null)) {
						AgentPropRegistry.setProperty("proxy.username", proxy.getUsername());
						changed = true;
					}
					String password = AgentPropRegistry.getProperty("proxy.password");
					if ((password != null && !password.equals(proxy.getPassword()))
							|| (password == null && proxy.getPassword() != null)) {
						AgentPropRegistry.setProperty("proxy.password", proxy.getPassword());
						changed = true;
					}					
				} else {
					//clear old proxy info
					AgentPropRegistry.setProperty("proxy.host", "");
					changed = true;
				}
			}
			if (isHelpdeskUrlChanged(options.getHelpdeskUrl())) {
				//setHelpdeskUrl
				_properties.setProperty(KEY_HELPDESK_URL, options.getHelpdeskUrl() == null || options.getHelpdeskUrl().trim().length() == 0 ? URL_HELPDESK : options.getHelpdeskUrl());
				changed = true;
			}
			// Flags are compared as the strings true or false, so a key that is absent always
			// counts as changed.
			if (!String.valueOf(options.isShowTray()).equals(_properties.getProperty(KEY_SHOW_TRAY))) {
				_logger.info(KEY_SHOW_TRAY);
				_properties.setProperty(KEY_SHOW_TRAY, String.valueOf(options.isShowTray()));
				changed = true;
			}
			if (!String.valueOf(options.isShowExitMenu()).equals(_properties.getProperty(KEY_SHOW_EXIT_MENU))) {
				_logger.info(KEY_SHOW_EXIT_MENU);
				_properties.setProperty(KEY_SHOW_EXIT_MENU, String.valueOf(options.isShowExitMenu()));
				changed = true;
			}
			if (!String.valueOf(options.isRequestRemoteDesktop()).equals(_properties.getProperty(KEY_REQUEST_REMOTE_DESKTOP))) {
				_logger.info(KEY_REQUEST_REMOTE_DESKTOP);
				_properties.setProperty(KEY_REQUEST_REMOTE_DESKTOP, String.valueOf(options.isRequestRemoteDesktop()));
				changed = true;
			}
			// The file is written on every call with non-null options, even when nothing changed.
			try {
				save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return changed;
	}
	
	public boolean isShowTray() {
		// Absent keys default to true here and in isRequestRemoteDesktop, but isShowExitMenu
		// defaults to false because Boolean.valueOf(null) is false.
		return Boolean.valueOf(_properties.getProperty(KEY_SHOW_TRAY, "true"));
	}

	public boolean isShowExitMenu() {
		return Boolean.valueOf(_properties.getProperty(KEY_SHOW_EXIT_MENU));
	}
	
	public boolean isRequestRemoteDesktop() {
		return Boolean.valueOf(_properties.getProperty(KEY_REQUEST_REMOTE_DESKTOP, "true"));
	}

}
