package com.fentenia.server.product.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.server.StandIn;
import com.common.server.TestServer;
import com.fentenia.data.TicketView;
import com.fentenia.web.server.ImportServiceImpl;

/**
 * "Import from Zendesk" through the help desk's ImportService against the Zendesk stand-in
 * (stubs/zendesk, reached through -Dzendesk.url): the views are listed, and importing the chosen
 * views creates the account's groups, organizations, users and the views' tickets.
 */
public class ZendeskImportTest {
	private static Process zendesk;
	private static ImportServiceImpl service;
	private static HttpSession session;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		zendesk = StandIn.start("zendesk/ZendeskStandIn.java", String.valueOf(port), "admin@example.com", "secret");
		System.setProperty("zendesk.url", "http://127.0.0.1:" + port);
		TestServer.start();
		service = TestServer.servlet("ImportService");
		session = TestServer.newSession();
		session.setAttribute("CUSTOMER_ID", 0L);
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("zendesk.url");
		zendesk.destroy();
	}

	private static String names(String sql) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		try (Connection c = TestServer.connect(); ResultSet r = c.createStatement().executeQuery(sql)) {
			while (r.next())
				names.add(r.getString(1));
		}
		return names.toString();
	}

	@Test
	public void viewsListedAndImportCreatesGroupsOrganizationsUsersTickets() throws Exception {
		// JNDI (jdbc/ds) resolves through the web application's class loader, as on Tomcat's own threads
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TestServer.context().getLoader().getClassLoader());
		try {
			final ArrayList<TicketView> views = TestServer.rpc(service, session, () -> service.getZendeskViews("acme", "admin@example.com", "secret"));
			assertEquals(2, views.size());
			assertEquals("My unsolved tickets", views.get(0).getName());
			TestServer.rpc(service, session, () -> service.importZendesk("acme", "admin@example.com", "secret", views));
		} finally {
			Thread.currentThread().setContextClassLoader(own);
		}
		// other tests share the database: look for the imported names only
		assertEquals("[billing, support]", names("SELECT LOWER(name_c) FROM fm_group WHERE customer_id_c=0 AND LOWER(name_c) IN ('support','billing')"));
		assertEquals("[acme ltd, globex]", names("SELECT LOWER(name_c) FROM fm_organization WHERE customer_id_c=0 AND LOWER(name_c) IN ('acme ltd','globex')"));
		assertEquals("[ann agent, bob buyer, carla client]", names("SELECT LOWER(name_c) FROM user_t WHERE customer_id_c=0 AND LOWER(name_c) IN ('ann agent','bob buyer','carla client')"));
		// the incident in both views is imported once
		assertEquals("[4]", names("SELECT COUNT(*) FROM fm_ticket WHERE customer_id_c=0 AND subject_c IN "
				+ "('Cannot send invoice','How do I reset my password?','Mail server down','Renew certificate')"));
	}

	@Test
	public void wrongPasswordListsNoViews() throws Exception {
		assertNull(TestServer.rpc(service, session, () -> service.getZendeskViews("acme", "admin@example.com", "wrong")));
	}
}
