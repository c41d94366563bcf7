package com.fentenia.server.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.server.CommonServlet;
import com.common.server.StandIn;
import com.common.server.TestServer;
import com.fentenia.data.AccountOrder;
import com.fentenia.web.server.PrefServiceImpl;

/**
 * Hosted-edition billing against the payment provider stand-in (stubs/billing, reached through
 * -Dbilling.api and -DapiKey): the provider's order notification for tenant "acme" after the test
 * itself marks order EX-0001 paid (2 agents, Professional Monthly), then change subscription and
 * renew. The stand-in's orders start unpaid and its subscriptions inactive.
 */
public class BillingTest {
	private static final long CID = 7101;
	private static Process provider;
	private static String api;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		provider = StandIn.start("billing/BillingStandIn.java", String.valueOf(port), "test-key", "examplecorp");
		api = "http://127.0.0.1:" + port;
		System.setProperty("billing.api", api);
		System.setProperty("apiKey", "test-key");
		TestServer.start();
		CommonServlet.getConfig().setProperty("hosted", "true");
		try (Connection c = TestServer.connect()) {
			PreparedStatement s = c.prepareStatement("INSERT INTO customer_t (customer_id_c, customer_name_c, create_time_c, url_tail_c, edition_c, service_end_c) VALUES (?,?,?,?,?,?)");
			long now = System.currentTimeMillis();
			s.setLong(1, CID);
			s.setString(2, "Acme");
			s.setTimestamp(3, new Timestamp(now));
			s.setString(4, "acme");
			s.setInt(5, 3); // hosted trial
			s.setTimestamp(6, new Timestamp(now + 30L * 24 * 3600 * 1000));
			s.executeUpdate();
			s = c.prepareStatement("INSERT INTO user_t (id_c, customer_id_c, name_c, role_c, suspended_c, register_date_c) VALUES (?,?,?,?,0,?)");
			for (int i = 1; i <= 3; i++) {
				s.setLong(1, CID * 10 + i);
				s.setLong(2, CID);
				s.setString(3, "tech" + i);
				s.setInt(4, i == 1 ? 1 : 2);
				s.setTimestamp(5, new Timestamp(now - (10 - i) * 60000L));
				s.executeUpdate();
			}
		}
		assertEquals(200, post(api + "/stand-in/order/EX-0001/paid", ""));
		assertEquals(200, TestServer.http("POST", "OrderNotificationServlet.hd", "application/x-www-form-urlencoded",
				"OrderReferrer=acme&OrderReference=EX-0001".getBytes(StandardCharsets.UTF_8), null, null));
	}

	@AfterClass
	public static void stop() {
		CommonServlet.getConfig().setProperty("hosted", "false");
		provider.destroy();
	}

	private static int post(String url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return con.getResponseCode();
	}

	@Test
	public void paidOrderNotificationSetsEditionDeadlineAndSeats() throws Exception {
		try (Connection c = TestServer.connect()) {
			ResultSet r = c.createStatement().executeQuery("SELECT * FROM fm_billing WHERE customer_id_c=" + CID);
			assertTrue(r.next());
			assertEquals("EX-SUB-0001", r.getString("subscription_id_c"));
			assertEquals("Help Desk Professional Monthly", r.getString("edition_c"));
			assertEquals(2, r.getInt("agents_c"));
			assertEquals(api + "/account/EX-SUB-0001", r.getString("subscription_url_c"));
			r = c.createStatement().executeQuery("SELECT edition_c, service_end_c FROM customer_t WHERE customer_id_c=" + CID);
			assertTrue(r.next());
			assertEquals(1, r.getInt(1)); // professional
			long days = (r.getTimestamp(2).getTime() - System.currentTimeMillis()) / (24 * 3600 * 1000L);
			assertTrue("deadline in " + days + " days", days >= 27 && days <= 31); // one month
			r = c.createStatement().executeQuery("SELECT name_c FROM user_t WHERE suspended_c=1 AND customer_id_c=" + CID);
			assertTrue(r.next());
			assertEquals("tech3", r.getString(1)); // beyond the 2 purchased, the newest
			assertFalse(r.next());
		}
	}

	@Test
	public void changeSubscriptionFromOrderPage() throws Exception {
		String[] body = new String[1];
		TestServer.http("POST", "ChangeSubscriptionServlet.hd", "application/x-www-form-urlencoded",
				"c=acme&path=/help-desk-enterprise-monthly&quantity=3".getBytes(StandardCharsets.UTF_8), null, body);
		assertTrue(body[0], body[0].contains("Subscription is changed successfully."));
	}

	@Test
	public void renewAndUpdateSubscriptionFromHelpDesk() throws Exception {
		final PrefServiceImpl prefs = TestServer.servlet("PrefService");
		HttpSession session = TestServer.newSession();
		session.setAttribute("CUSTOMER_ID", CID);
		// JNDI (jdbc/ds) resolves through the web application's class loader, as on Tomcat's own threads
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TestServer.context().getLoader().getClassLoader());
		AccountOrder order;
		try {
			assertTrue(TestServer.rpc(prefs, session, () -> prefs.renewSubscription()));
			order = TestServer.rpc(prefs, session, () -> prefs.updateSubscription("help-desk-enterprise-monthly", 4));
		} finally {
			Thread.currentThread().setContextClassLoader(own);
		}
		assertNotNull(order);
		assertEquals(4, order.getAgents());
		assertEquals("Help Desk Enterprise Monthly", order.getEdition());
	}
}
