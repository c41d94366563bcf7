/*
 * Builds a Windows agent installer for one customer and an HTML page describing it, and deletes a
 * customer's folder. The installer is made by escaping the server and proxy settings for NSIS,
 * putting them in place of a token in a template script, and running makensis on the result,
 * through wine on Linux. Both installer builds write agent.nsi and agent_installer.exe in the
 * shared server base path, and the static synchronized methods lock on the class so two builds do
 * not write those files at once.
 */
package com.allarel.server.file;

import com.common.client.data.Customer;
import com.common.client.data.Site;
import com.common.utils.ProcessUtils;
import com.common.utils.VerSig;
import com.allarel.server.CustomerDao;
import com.allarel.server.DaoManager;
import com.allarel.server.ServerConfig;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.common.CustomerConfig;
import com.allarel.web.common.ProxyInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CustomerFileOperator {
	static Log _logger = LogFactory.getLog(CustomerFileOperator.class);
	
	/**
	 * Escapes a value for use inside a double-quoted NSIS string: '$' is doubled, and quotes,
	 * backquote, newline, carriage return and tab become their $\ escapes; for example a"b$
	 * becomes a$\"b$$. Null stays null, and string concatenation then prints it as "null".
	 */
	private static String nsisEscape(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '$': sb.append("$$"); break;
			case '"': sb.append("$\\\""); break;
			case '\'': sb.append("$\\'"); break;
			case '`': sb.append("$\\`"); break;
			case '\n': sb.append("$\\n"); break;
			case '\r': sb.append("$\\r"); break;
			case '\t': sb.append("$\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * FileUtils.deleteQuietly swallows errors, so the result comes from checking the directory
	 * afterwards; it is also true when the folder never existed.
	 */
	public static boolean removeCustomerFolder(Customer customer) {
		File dir = new File(ServerConfig.getInstance().getCustomerDir(customer.getId()));
		FileUtils.deleteQuietly(dir);
		return !dir.exists();
	}
	/**
	 * create agent installer
	 */
	public static synchronized boolean createAgentInstallFile(DesktopCustomer customer) {
		// With no site or proxy given, the server comes from stored site.* properties and the
		// proxy from the customer's config.
		return createAgentInstallFile(customer, null, null);
	}
	/**
	 * create agent installer
	 */
	public static synchronized boolean createAgentInstallFile(DesktopCustomer customer, Site site, ProxyInfo proxy) {
		try {
			String server=null, port=null, ssl=null;
			String customerID = String.valueOf(customer.getId());
			// Without a site, each setting is read from the stored properties, with fallbacks
			// localhost, 80 and "false".
			if (site == null) {
				DaoManager.getInstance().getCustomerDao();
				server = CustomerDao.getProperty("site.server");
				if (server == null)
					server = "localhost";
				DaoManager.getInstance().getCustomerDao();
				port = CustomerDao.getProperty("site.port");
				if (port == null)
					port = "80";
				DaoManager.getInstance().getCustomerDao();
				ssl = CustomerDao.getProperty("site.ssl");
				if (ssl == null) 
					ssl = Boolean.FALSE.toString();
			} else {
				server = site.getServer();
				port = String.valueOf(site.getPort());
				ssl = String.valueOf(site.isSSL());
			}
			String proxyHost=null, proxyPort=null, proxyUsername=null, proxyPassword=null;
			CustomerConfig config = customer.getConfig();
			// A proxy passed by the caller wins over the one in the customer's config.
			if (proxy == null && config != null)
				proxy = config.getProxy();
			if (proxy != null) {
				proxyHost = proxy.getHost();
				proxyPort = proxy.getPort()+"";
				proxyUsername = proxy.getUsername();
				// The password is read only for a non-empty user name, so a non-null password
				// always means the PROXY.USERNAME and PROXY.PASSWORD pair was appended last.
				if (proxyUsername != null && proxyUsername.length() > 0)
					proxyPassword = proxy.getPassword();
			}
			
			// Each value is wrapped in quotes after escaping, e.g. CUSTOMER.ID="42" SERVER="host"
			// PORT="80" SSL="false", followed by the optional proxy pairs.
			String params = "CUSTOMER.ID=\""+nsisEscape(customerID)+"\"";
			params += " SERVER=\""+nsisEscape(server)+"\" PORT=\""+nsisEscape(port)+"\" SSL=\""+nsisEscape(ssl)+"\"";
			String nsisProxyPassword = nsisEscape(proxyPassword);
			if (proxyHost != null) {
				params += " PROXY.HOST=\""+nsisEscape(proxyHost)+"\" PROXY.PORT=\""+nsisEscape(proxyPort)+"\"";
				if (proxyUsername != null)
					params += " PROXY.USERNAME=\""+nsisEscape(proxyUsername)+"\" PROXY.PASSWORD=\""+nsisProxyPassword+"\"";
			}
			// the proxy password is the last value in params; keep it out of the log
			String loggedParams = (proxyHost != null && proxyPassword != null)
					? params.substring(0, params.length() - nsisProxyPassword.length() - 1) + "******\""
					: params;
			// Masking trims the escaped password plus its closing quote: if the escaped password
			// is "pw", the tail PROXY.PASSWORD="pw" loses three characters and becomes
			// PROXY.PASSWORD="******".
			_logger.info("params:"+loggedParams);
			
			// Paths are joined by plain concatenation, so the base path is expected to end with a
			// separator.
			String nsiFile=ServerConfig.getInstance().getServerBasePath()+"agent.template";
			String nsiOutput=ServerConfig.getInstance().getServerBasePath()+"agent.nsi";
			PrintWriter writer = new PrintWriter(new FileWriter(nsiOutput));
			BufferedReader reader=new BufferedReader(new FileReader(nsiFile));
			String token = "#PARAMS#", line;
			// Every line of the template that contains #PARAMS# gets the full parameter string;
			// all other lines are copied unchanged.
			while((line=reader.readLine()) != null){
				if (line.contains(token))
					line = line.replace(token, params);
				writer.println(line);
			}
			reader.close();
			writer.close();
			String customerAgentDir = ServerConfig.getInstance().getAgentDir(customer.getId());
			File destFileDir = new File(customerAgentDir);
			// The agent folder must exist before the installer is moved into it and the HTML page
			// is written there.
			if(!destFileDir.exists()){
				destFileDir.mkdirs();
			}
			
			int exitCode = 0;
			// On Linux makensis.exe runs under wine with the base path as working directory, so
			// the relative names resolve there; elsewhere it runs directly with the absolute
			// script path.
			if (VerSig.isLinux()) {
				_logger.info("To create installer.");
				OutputStream out = null;
				exitCode = ProcessUtils.exec(out, ServerConfig.getInstance().getServerBasePath(), "wine", "nsis/makensis.exe", "agent.nsi");
				_logger.info("Exit code is "+exitCode);
			} else
				exitCode = ProcessUtils.exec(ServerConfig.getInstance().getServerBasePath()+"nsis/makensis.exe",nsiOutput);
			// The page is written whether or not makensis succeeded; it lists the settings and
			// masks the proxy password.
			File agentHtml = new File(customerAgentDir + "agent_installer.html");
			PrintWriter w = new PrintWriter(new FileOutputStream(agentHtml));

			w.println("<html><body>");
			w.println("<h1>Agent Installer Parameters</h1><ul>");
			w.println("<li>Server: "+server+"</li>");
			w.println("<li>Port: "+port+"</li>");
			w.println("<li>Use SSL Connection: "+ssl+"</li>");
			if (proxyHost != null) {
				w.println("<li>Proxy Server: "+proxyHost+"</li>");
				w.println("<li>Proxy Port: "+proxyPort+"</li>");
				if (proxyUsername != null) {
					w.println("<li>Proxy User Name: "+proxyUsername+"</li>");
					w.println("<li>Proxy Password: ******</li>");
				}
			}
			w.println("</ul>");
			
			if (exitCode == 0) {
				File installer=new File(ServerConfig.getInstance().getServerBasePath()+"agent_installer.exe");
				File destAgentFile = new File(customerAgentDir + "agent_installer.exe");
				// A leftover installer is deleted first, because FileUtils.moveFileToDirectory
				// fails when the target file already exists.
				if(destAgentFile.exists()){
					destAgentFile.delete();
				}
				// makensis is expected to have written agent_installer.exe into the base path; the
				// move then clears it from there for the next build.
				FileUtils.moveFileToDirectory(installer, destFileDir, true);
				w.println("<hr><p><a href=\"agent_installer.exe\">Download Link</a>");
			} else {
				w.println("<hr><p>Agent installer has not been created yet.");
				_logger.error("Failed to create installer");
			}
			w.println("</body></html>");
			w.close();
			// Success means only that makensis exited with code 0.
			return exitCode == 0;
		} catch (Exception e) {
			// Any failure is logged and reported as false instead of being thrown.
			_logger.error("Failed to create agent installer", e);
			return false;
		}
	}
}
