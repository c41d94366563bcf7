package com.common.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.springframework.mock.web.MockHttpServletRequest;

import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;
import com.google.gwt.user.server.rpc.RpcCall;

/**
 * Test helper: the web application as web.xml joins it, deployed once per test JVM in an embedded Tomcat 9
 * on 127.0.0.1, with jdbc/ds on a fresh MariaDB database (env DB_HOST, DB_PORT, DB_USER, DB_PASSWORD).
 */
public final class TestServer {
	public static final String DB = env("TEST_DB", "desktop_test");
	private static Tomcat tomcat;
	private static Context context;
	private static String base;
	private static ServerCommonConfig config;

	private TestServer() {
	}

	public static String env(String name, String def) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? def : v;
	}

	public static String jdbcUrl(String db) {
		return "jdbc:mysql://" + env("DB_HOST", "127.0.0.1") + ":" + env("DB_PORT", "3306") + "/" + db
				+ "?useUnicode=yes&characterEncoding=UTF8&useSSL=false&allowPublicKeyRetrieval=true";
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(jdbcUrl(DB), env("DB_USER", "desk"), env("DB_PASSWORD", "deskpw"));
	}

	/** Starts the web application (once) and returns its base URL, e.g. http://127.0.0.1:port/desktop/ */
	public static synchronized String start() throws Exception {
		if (tomcat != null) {
			// unit tests that set CommonServlet's static config for themselves leave it behind
			setConfig(config);
			return base;
		}
		try (Connection c = DriverManager.getConnection(jdbcUrl(""), env("DB_USER", "desk"), env("DB_PASSWORD", "deskpw"));
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
		}
		File home = Files.createTempDirectory("tomcat-home").toFile();
		System.setProperty("catalina.home", home.getAbsolutePath());
		System.setProperty("catalina.base", home.getAbsolutePath());
		// the schema script is renamed once it has run: deploy a copy of the web root
		File webapp = new File(home, "desktop");
		copy(new File("src/main/webapp"), webapp);
		copy(new File("src/main/conf"), new File(home, "conf"));
		copy(new File("src/main/data"), new File(home, "data"));
		tomcat = new Tomcat();
		tomcat.setBaseDir(home.getAbsolutePath());
		Connector connector = new Connector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		tomcat.enableNaming();
		context = tomcat.addWebapp("/desktop", webapp.getAbsolutePath());
		ContextResource ds = new ContextResource();
		ds.setName("jdbc/ds");
		ds.setType("javax.sql.DataSource");
		ds.setAuth("Container");
		ds.setProperty("driverClassName", "com.mysql.jdbc.Driver");
		ds.setProperty("url", jdbcUrl(DB));
		ds.setProperty("username", env("DB_USER", "desk"));
		ds.setProperty("password", env("DB_PASSWORD", "deskpw"));
		context.getNamingResources().addResource(ds);
		tomcat.start();
		config = CommonServlet.getConfig();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/desktop/";
		return base;
	}

	static void setConfig(ServerCommonConfig c) throws Exception {
		java.lang.reflect.Field f = CommonServlet.class.getDeclaredField("_config");
		f.setAccessible(true);
		f.set(null, c);
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else
			Files.copy(from.toPath(), to.toPath());
	}

	public static Context context() {
		return context;
	}

	/** The servlet instance web.xml declares under that name, initialised by the container. */
	@SuppressWarnings("unchecked")
	public static <T extends Servlet> T servlet(String name) throws Exception {
		org.apache.catalina.Wrapper w = (org.apache.catalina.Wrapper) context.findChild(name);
		return (T) w.allocate();
	}

	/** A new container session, as a browser gets it. */
	public static HttpSession newSession() {
		Session s = context.getManager().createSession(null);
		return s.getSession();
	}

	/** Runs a GWT-RPC method of a deployed service with a request that carries the given session. */
	public static <T> T rpc(AbstractRemoteServiceServlet servlet, HttpSession session, Callable<T> call) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest(servlet.getServletContext(), "POST", "/desktop/");
		req.setSession(session);
		req.setServerName("127.0.0.1");
		// JNDI (jdbc/ds) is bound to the web application's class loader, as on a request thread
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(context.getLoader().getClassLoader());
		try {
			return RpcCall.call(servlet, req, call);
		} finally {
			t.setContextClassLoader(old);
		}
	}

	/** Plain HTTP: returns the status code and fills body[0]; cookie (may be null) is sent and updated. */
	public static int http(String method, String path, String contentType, byte[] data, String[] cookie,
			String[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(false);
		if (cookie != null && cookie[0] != null)
			con.setRequestProperty("Cookie", cookie[0]);
		if (data != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(data);
			}
		}
		int code = con.getResponseCode();
		String set = con.getHeaderField("Set-Cookie");
		if (cookie != null && set != null)
			cookie[0] = set.split(";")[0];
		InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			try (InputStream i = in) {
				byte[] b = new byte[8192];
				for (int n; (n = i.read(b)) > 0;)
					buf.write(b, 0, n);
			}
		if (body != null)
			body[0] = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		return code;
	}

	/** Posts an agent call to DeskMainServlet.hd as the agent's AgentCallFactory does; returns the reply's value. */
	public static Object agentCall(long customerID, long agentID, String method, Object... params) throws Exception {
		com.allarel.common.AgentCall call = new com.allarel.common.AgentCall(start() + "DeskMainServlet.hd");
		call.setCustomerID(customerID);
		call.setAgentID(agentID);
		call.setMethodName(method);
		call.setParameters(params);
		String form = "call=" + java.net.URLEncoder.encode(com.fentenia.server.ObjectXMLConvertor.getInstance().toXML(call), "UTF-8");
		String[] body = new String[1];
		int code = http("POST", "DeskMainServlet.hd", "application/x-www-form-urlencoded; charset=UTF-8",
				form.getBytes(StandardCharsets.UTF_8), null, body);
		org.junit.Assert.assertEquals(200, code);
		com.allarel.web.common.Response rs = (com.allarel.web.common.Response) com.fentenia.server.ObjectXMLConvertor.getInstance().fromXML(body[0]);
		org.junit.Assert.assertTrue(method, rs.isSuccessful());
		return rs.getValue();
	}
}
