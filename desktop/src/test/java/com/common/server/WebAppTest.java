package com.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.web.server.PrefServiceImpl;
import com.fentenia.web.server.SignIn;
import com.fentenia.web.server.UserServiceImpl;

/**
 * The web application as web.xml joins it: it starts on an empty database (CommonServlet seeds the
 * default customer, categories and notification rules, the schema script runs once), and a user
 * signs in through each door: the help desk login page, the end-user portal, the REST API.
 */
public class WebAppTest {
	/** Exceptions logged while the application started; null when another test started it. */
	private static List<LogRecord> startFaults;
	private static User admin;
	private static User requester;

	@BeforeClass
	public static void start() throws Exception {
		if (TestServer.context() == null) {
			final List<LogRecord> faults = new ArrayList<LogRecord>();
			Handler h = new Handler() {
				public void publish(LogRecord r) {
					if (r.getThrown() != null && (r.getLevel().intValue() >= Level.SEVERE.intValue() || r.getLoggerName().startsWith("com.")))
						faults.add(r);
				}

				public void flush() {
				}

				public void close() {
				}
			};
			Logger.getLogger("").addHandler(h);
			try {
				TestServer.start();
			} finally {
				Logger.getLogger("").removeHandler(h);
			}
			startFaults = faults;
		}
		admin = SignIn.admin();
		final UserServiceImpl users = TestServer.servlet("UserService");
		HttpSession session = SignIn.session(admin);
		requester = TestServer.rpc(users, session, () -> {
			User u = new User();
			u.setName("portaluser");
			u.setPassword(DigestUtils.md5Hex("portal-pw"));
			u.setRole(User.ROLE_ENDUSER);
			u.setValidated(true);
			User existing = com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("portaluser");
			return existing != null ? existing : users.addUser(u);
		});
		assertNotNull(requester);
	}

	private static int count(String sql, Object param) throws Exception {
		try (Connection c = TestServer.connect(); PreparedStatement s = c.prepareStatement(sql)) {
			s.setObject(1, param);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getInt(1);
		}
	}

	private static String property(String name) throws Exception {
		try (Connection c = TestServer.connect(); PreparedStatement s = c.prepareStatement("SELECT value_c FROM properties_t WHERE name_c=?")) {
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getString(1) : null;
		}
	}

	@Test
	public void firstStartSeedsDefaultsAndRunsTheSchemaOnce() throws Exception {
		if (startFaults != null)
			assertTrue("exceptions at start: " + startFaults.size() + ", first: "
					+ (startFaults.isEmpty() ? "" : startFaults.get(0).getLoggerName() + " " + startFaults.get(0).getThrown()),
					startFaults.isEmpty());
		assertEquals(1, count("SELECT COUNT(*) FROM customer_t WHERE customer_id_c=0 AND url_tail_c=?", "default"));
		assertTrue(count("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?", 0) > 0);
		// the nine reserved notification rules (ids 0-8) of the standard edition's customer 0
		assertEquals(9, count("SELECT COUNT(*) FROM fm_ticket_rule WHERE customer_id_c=? AND id_c BETWEEN 0 AND 8", 0));
		assertEquals("true", property("hd_initialized"));
		assertNotNull(property("global_notification"));
		assertNotNull(property("FIRST_START_TIME"));
		File conf = new File(TestServer.context().getDocBase(), "WEB-INF/conf");
		assertFalse(new File(conf, "mysql.sql").exists());
		assertTrue(new File(conf, "mysql.sql.processed").exists());
	}

	@Test
	public void secondStartSeedsNothingAgain() throws Exception {
		String first = property("FIRST_START_TIME");
		int categories = count("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?", 0);
		int rules = count("SELECT COUNT(*) FROM fm_ticket_rule WHERE customer_id_c=?", 0);
		final CommonServlet servlet = TestServer.servlet("CommonServlet");
		SignIn.inWebApp(() -> {
			servlet.init();
			return null;
		});
		assertEquals(first, property("FIRST_START_TIME"));
		assertEquals(1, count("SELECT COUNT(*) FROM customer_t WHERE customer_id_c=?", 0));
		assertEquals(categories, count("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?", 0));
		assertEquals(rules, count("SELECT COUNT(*) FROM fm_ticket_rule WHERE customer_id_c=?", 0));
	}

	@Test
	public void mspEditionStartsOnItsTrialClock() throws Exception {
		File edition = new File(TestServer.context().getDocBase(), "WEB-INF/conf/edition.properties");
		String standard = new String(Files.readAllBytes(edition.toPath()), StandardCharsets.UTF_8);
		Files.write(edition.toPath(), standard.replace("msp=false", "msp=true").getBytes(StandardCharsets.UTF_8));
		final CommonServlet servlet = TestServer.servlet("CommonServlet");
		try {
			SignIn.inWebApp(() -> {
				servlet.init();
				return null;
			});
			String expire = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(property("FIRST_START_TIME")) + 30L * 24 * 3600 * 1000));
			assertEquals(expire, CommonServlet.getConfig().getProperties().getProperty("expire"));
			assertEquals("false", CommonServlet.getConfig().getProperties().getProperty("expired"));
		} finally {
			Files.write(edition.toPath(), standard.getBytes(StandardCharsets.UTF_8));
			SignIn.inWebApp(() -> {
				servlet.init();
				return null;
			});
		}
	}

	/** A plain request; returns the connection after the answer arrived. */
	private static HttpURLConnection request(String method, String path, String cookie, String auth, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(false);
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		if (auth != null)
			con.setRequestProperty("Authorization", auth);
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		con.getResponseCode();
		return con;
	}

	private static String body(HttpURLConnection con) throws Exception {
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			try (InputStream i = in) {
				byte[] b = new byte[8192];
				for (int n; (n = i.read(b)) > 0;)
					buf.write(b, 0, n);
			}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void helpDeskLoginPagePostsMd5PasswordToLoginServlet() throws Exception {
		HttpURLConnection page = request("GET", "helpdesk_login.jsp", null, null, null);
		assertEquals(200, page.getResponseCode());
		String html = body(page);
		assertTrue(html, html.contains("action=\"LoginServlet.hd\"") && html.contains("name=\"user_name\"")
				&& html.contains("name=\"user_password\""));

		HttpURLConnection login = request("POST", "LoginServlet.hd", null, null,
				"user_name=hdadmin&user_password=" + DigestUtils.md5Hex("secret"));
		assertEquals(302, login.getResponseCode());
		assertTrue(login.getHeaderField("Location"), login.getHeaderField("Location").startsWith("helpdesk.html"));
		assertNotNull("no session", login.getHeaderField("Set-Cookie"));

		// a wrong password sends the browser back to the form
		HttpURLConnection wrong = request("POST", "LoginServlet.hd", null, null,
				"user_name=hdadmin&user_password=" + DigestUtils.md5Hex("wrong"));
		assertEquals(200, wrong.getResponseCode());
		assertTrue(body(wrong).contains("history.go(-1)"));

		// from the login page: back to it with the reason, which it shows
		HttpURLConnection fromPage = (HttpURLConnection) new URL(TestServer.start() + "LoginServlet.hd").openConnection();
		fromPage.setInstanceFollowRedirects(false);
		fromPage.setRequestProperty("Referer", TestServer.start() + "helpdesk_login.jsp?locale=en");
		fromPage.setDoOutput(true);
		fromPage.getOutputStream().write(("user_name=hdadmin&user_password=" + DigestUtils.md5Hex("wrong")).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, fromPage.getResponseCode());
		String back = fromPage.getHeaderField("Location");
		assertEquals(TestServer.start() + "helpdesk_login.jsp?locale=en&error=password_error", back);
		assertTrue(body(request("GET", back.substring(TestServer.start().length()), null, null, null)).contains("Wrong password."));
	}

	@Test
	public void loginAppliesTheSessionTimeoutToTheLoginPagesSession() throws Exception {
		String cookie = request("GET", "helpdesk_login.jsp", null, null, null).getHeaderField("Set-Cookie").split(";")[0];
		try (Connection c = TestServer.connect()) {
			c.createStatement().executeUpdate("REPLACE INTO properties_t (name_c, value_c) VALUES ('session.timeout', '1')");
			assertEquals(302, request("POST", "LoginServlet.hd", cookie, null,
					"user_name=hdadmin&user_password=" + DigestUtils.md5Hex("secret")).getResponseCode());
			assertEquals(60, TestServer.context().getManager().findSession(cookie.substring("JSESSIONID=".length())).getMaxInactiveInterval());
		} finally {
			try (Connection c = TestServer.connect()) {
				c.createStatement().executeUpdate("DELETE FROM properties_t WHERE name_c='session.timeout'");
			}
		}
	}

	@Test
	public void csvFilePostedAsTheImportFormDoesAddsItsUsers() throws Exception {
		String body = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ "name;password;role\r\ncsvimported;secret;enduser\r\n\r\n--B--\r\n";
		// the action ImportUserPanelCsv posts to, with the options it appends
		assertEquals(200, TestServer.http("POST", "UserImportServlet.hd?&update_existing_users=false&delimiter=;", "multipart/form-data; boundary=B",
				body.getBytes(StandardCharsets.UTF_8), SignIn.cookie(SignIn.session(admin)), null));
		assertEquals(1, count("SELECT COUNT(*) FROM user_t WHERE customer_id_c=0 AND name_c=?", "csvimported"));
	}

	@Test
	public void endUserLogsInThroughThePortalAndLandsOnHome() throws Exception {
		final PrefServiceImpl prefs = TestServer.servlet("PrefService");
		final HttpSession adminSession = SignIn.session(admin);
		// the administrator lets end users use the portal (preference "end-user web client")
		final PrefGlobal pref = TestServer.rpc(prefs, adminSession, () -> prefs.getPreferences().getPrefCustomer());
		final String before = pref.getPrefGeneral().getEndUserWebClient();
		pref.getPrefGeneral().setEndUserWebClient("struts");
		TestServer.rpc(prefs, adminSession, () -> prefs.savePrefCustomer(pref, PrefGlobal.PREF_GENERAL));
		try {
			HttpURLConnection guarded = request("GET", "eduser/home.do", null, null, null);
			assertEquals(302, guarded.getResponseCode());
			assertTrue(guarded.getHeaderField("Location").endsWith("/desktop/eduser/login.do"));

			HttpURLConnection form = request("GET", "eduser/login.do", null, null, null);
			assertEquals(200, form.getResponseCode());
			String html = body(form);
			assertTrue(html, html.contains("/desktop/LoginServlet.hd") && html.contains("name=\"user_name\""));
			String cookie = form.getHeaderField("Set-Cookie").split(";")[0];

			HttpURLConnection login = request("POST", "LoginServlet.hd", cookie, null,
					"user_name=portaluser&user_password=" + DigestUtils.md5Hex("portal-pw"));
			assertEquals(302, login.getResponseCode());
			assertTrue(login.getHeaderField("Location"), login.getHeaderField("Location").endsWith("/desktop/eduser/home.do"));

			HttpURLConnection home = request("GET", "eduser/home.do", cookie, null, null);
			assertEquals(200, home.getResponseCode());
			assertTrue(body(home).contains("My tickets"));
		} finally {
			pref.getPrefGeneral().setEndUserWebClient(before);
			TestServer.rpc(prefs, adminSession, () -> prefs.savePrefCustomer(pref, PrefGlobal.PREF_GENERAL));
		}
	}

	@Test
	public void endUserSavesHisOwnProfileButNotAnotherUsers() throws Exception {
		final UserServiceImpl users = TestServer.servlet("UserService");
		HttpSession session = SignIn.session(requester);
		SignIn.user(0, "otherenduser", "other-pw", User.ROLE_ENDUSER);
		final User other = SignIn.inWebApp(() -> com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("otherenduser"));
		final User self = SignIn.inWebApp(() -> com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("portaluser"));
		self.setDisplayName("Portal User");
		assertNotNull(TestServer.rpc(users, session, () -> users.modifyUser(self)));
		other.setDisplayName("Renamed by portaluser");
		assertEquals(null, TestServer.rpc(users, session, () -> users.modifyUser(other)));
		assertEquals(null, SignIn.inWebApp(() -> com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("otherenduser")).getDisplayName());
	}

	@Test
	public void portalProfileEditSavesTheSignedInUserOnly() throws Exception {
		User other = SignIn.user(0, "profileother", "other-pw", User.ROLE_ENDUSER);
		assertEquals(302, TestServer.http("POST", "eduser/profile.do", "application/x-www-form-urlencoded",
				("act=edit&do=submit&user.displayName=Portal+Self&user.id=" + other.getId()).getBytes(StandardCharsets.UTF_8),
				SignIn.cookie(SignIn.session(requester)), null));
		assertEquals("Portal Self", SignIn.inWebApp(() -> com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("portaluser")).getDisplayName());
		assertEquals(null, SignIn.inWebApp(() -> com.fentenia.server.DaoManager.getInstance().getUserDao(0).getUser("profileother")).getDisplayName());
	}

	@Test
	public void restApiAnswersXmlWithBasicAuthAnd401Without() throws Exception {
		String basic = "Basic " + Base64.getEncoder().encodeToString("hdadmin:secret".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection ok = request("GET", "api/default/tickets", null, basic, null);
		assertEquals(200, ok.getResponseCode());
		assertTrue(ok.getContentType(), ok.getContentType().contains("xml"));
		assertTrue(body(ok).contains("<tickets"));

		HttpURLConnection anonymous = request("GET", "api/default/tickets", null, null, null);
		assertEquals(401, anonymous.getResponseCode());
		assertEquals("Basic", anonymous.getHeaderField("WWW-Authenticate"));
	}

	@Test
	public void restApiAnswers401ToASessionWithoutASignedInUser() throws Exception {
		String cookie = request("GET", "helpdesk_login.jsp", null, null, null).getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(401, request("GET", "api/default/groups", cookie, null, null).getResponseCode());
	}
}
