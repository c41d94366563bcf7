package com.fentenia.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.allarel.web.client.dashboard.DashboardConfig;
import com.common.client.data.ClientException;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.TestServer;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Customer;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.data.ModelCustomer;
import com.google.gwt.user.server.rpc.RpcCall;

/**
 * The MSP manager's tenant jobs through the help desk's MainService, with the edition switched to
 * MSP (msp=true, as edition.properties sets it; unlicensed, so on the edition's trial clock):
 * customers are added (with their own categories and notification rules), edited, listed and
 * deleted, and sub-customers are put under a super customer.
 */
public class MspCustomersTest {
	private static MainServiceImpl main;
	private static HttpSession session;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		CommonServlet.getConfig().setProperty("msp", "true");
		main = TestServer.servlet("HelpDeskMainService");
		session = SignIn.session(SignIn.admin());
	}

	@AfterClass
	public static void stop() {
		CommonServlet.getConfig().setProperty("msp", "false");
	}

	private static Customer customer(String name, String tail) throws Exception {
		final Customer c = new Customer();
		c.setName(name);
		c.setUrlTail(tail);
		Customer added = TestServer.rpc(main, session, () -> main.addCustomer(c));
		assertNotNull(added);
		assertTrue(added.getId() > 0);
		return added;
	}

	private static int count(String sql, long id) throws Exception {
		try (Connection c = TestServer.connect(); PreparedStatement s = c.prepareStatement(sql)) {
			s.setLong(1, id);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getInt(1);
		}
	}

	@Test
	public void customerAddedEditedListedAndDeleted() throws Exception {
		final Customer acme = customer("Acme MSP", "acme-msp");
		assertTrue("own categories", count("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?", acme.getId()) > 0);
		assertEquals(9, count("SELECT COUNT(*) FROM fm_ticket_rule WHERE customer_id_c=?", acme.getId()));
		try {
			customer("Acme MSP", "acme-2");
			fail("a second customer of the same name");
		} catch (ClientException expected) {
		}

		acme.setName("Acme Holding");
		acme.setUrlTail("acme-holding");
		Customer edited = TestServer.rpc(main, session, () -> main.updateCustomer(acme));
		assertEquals("acme holding", edited.getName()); // names are kept in lower case
		assertEquals("acme-holding", edited.getUrlTail());

		final BasePagingLoadConfig page = new BasePagingLoadConfig(0, 100);
		PagingLoadResult<ModelCustomer> listed = TestServer.rpc(main, session, () -> main.getCustomers(page));
		List<String> names = new ArrayList<String>();
		for (ModelCustomer m : listed.getData())
			names.add(m.getCustomer().getName());
		assertTrue(names.toString(), names.contains("acme holding"));

		assertEquals("succeed", TestServer.rpc(main, session, () -> main.deleteCustomer(acme)));
		assertEquals(0, count("SELECT COUNT(*) FROM customer_t WHERE customer_id_c=?", acme.getId()));
		assertEquals(0, count("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?", acme.getId()));
	}

	@Test
	public void subCustomersJoinOneSuperCustomerOnly() throws Exception {
		final Customer parent = customer("Parent MSP", "parent-msp");
		final Customer a = customer("Child A", "child-a");
		final Customer b = customer("Child B", "child-b");
		assertEquals("succeed", TestServer.rpc(main, session, () -> main.setSubCustomers(parent, new ArrayList<Customer>(Arrays.asList(a, b)))));
		ArrayList<Customer> subs = TestServer.rpc(main, session, () -> main.getSubCustomers(parent.getId()));
		assertEquals(2, subs.size());
		assertEquals(parent.getId(), subs.get(0).getSuperCustomerID());

		// a sub-customer cannot take sub-customers, nor can another super customer take them over
		final Customer other = customer("Other MSP", "other-msp");
		assertEquals("failed", TestServer.rpc(main, session, () -> main.setSubCustomers(a, new ArrayList<Customer>(Arrays.asList(other)))));
		assertEquals("failed", TestServer.rpc(main, session, () -> main.setSubCustomers(other, new ArrayList<Customer>(Arrays.asList(b)))));

		// deleting the super customer releases its sub-customers
		assertEquals("succeed", TestServer.rpc(main, session, () -> main.deleteCustomer(parent)));
		assertEquals(0, count("SELECT COUNT(*) FROM customer_t WHERE super_customer_id_c=?", parent.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM customer_t WHERE customer_id_c=?", b.getId()));
	}

	@Test
	public void apiRefusesAPathNamingAnotherCustomerThanTheSignedInOne() throws Exception {
		customer("Api Other", "api-other");
		assertEquals(200, TestServer.http("GET", "api/default/tickets", null, null, SignIn.cookie(SignIn.session(SignIn.admin())), null));
		assertEquals(403, TestServer.http("GET", "api/api-other/tickets", null, null, SignIn.cookie(SignIn.session(SignIn.admin())), null));
	}

	@Test
	public void dashboardLayoutIsKeptForEachOfTwoSameNamedUsersOfTwoCustomers() throws Exception {
		final Customer other = customer("Dash Other", "dash-other");
		final com.allarel.web.server.MainServiceImpl desk = TestServer.servlet("DeskMainService");
		final HttpSession own = SignIn.session(SignIn.user(0, "dash-user", "pw", User.ROLE_ENDUSER));
		final HttpSession theirs = SignIn.session(SignIn.user(other.getId(), "dash-user", "pw", User.ROLE_ENDUSER));
		final DashboardConfig agents = new DashboardConfig();
		agents.add(DashboardConfig.KEY_AGENT, 0);
		final DashboardConfig alerts = new DashboardConfig();
		alerts.add(DashboardConfig.KEY_ALERT, 1);
		assertTrue(TestServer.rpc(desk, own, () -> desk.setDashboardConfig(agents)));
		assertTrue(TestServer.rpc(desk, theirs, () -> desk.setDashboardConfig(alerts)));
		assertEquals(Arrays.asList(DashboardConfig.KEY_AGENT), TestServer.rpc(desk, own, () -> desk.getDashboardConfig()).getCol(0));
		assertEquals(Arrays.asList(DashboardConfig.KEY_ALERT), TestServer.rpc(desk, theirs, () -> desk.getDashboardConfig()).getCol(1));
	}

	@Test
	public void webClientLinkSetsPasswordAndValidatesOnlyInTheLinksSession() throws Exception {
		final LoginServiceImpl login = TestServer.servlet("HelpDeskLoginService");
		final String email = "web-client@customer.example";
		final User creator = SignIn.inWebApp(() -> {
			User u = new User();
			u.setName("msp-web-client");
			u.setPassword(DigestUtils.md5Hex("old"));
			u.setRole(User.ROLE_ENDUSER);
			u.setCustomerID(0);
			UserEmail e = new UserEmail();
			e.setEmail(email);
			u.addEmail(e);
			DaoManager.getInstance().getUserDao(0).addUser(u, null);
			return DaoManager.getInstance().getUserDao(0).getUser(email);
		});
		String url = TestServer.rpc(login, session, () -> login.getResetPasswordURL(creator));
		final String k = URLDecoder.decode(url.substring(url.indexOf("&k=") + 3), "UTF-8");
		final String pwd = DigestUtils.md5Hex("new");

		// a browser session that has not opened the link sets no password and validates no one
		HttpSession other = new MockHttpSession();
		assertNull(TestServer.rpc(login, other, () -> login.resetPassword(creator.getName(), 0, pwd, pwd)));
		assertEquals("failed", TestServer.rpc(login, other, () -> login.validateUser(creator)));

		// the mail's reader in a new browser session, as HelpDesk's web-client act calls it
		HttpSession browser = new MockHttpSession();
		final User reader = TestServer.rpc(login, browser, () -> login.checkWebClientAccess(k));
		assertNotNull(reader);
		final MockHttpServletRequest req = new MockHttpServletRequest(login.getServletContext(), "POST", "/desktop/");
		req.setSession(browser);
		assertNotNull(SignIn.inWebApp(() -> RpcCall.call(login, req, () -> login.resetPassword(reader.getName(), 0, pwd, pwd))));
		// the login after the reset renewed the session, as a browser's is
		assertEquals("succeed", TestServer.rpc(login, req.getSession(false), () -> login.validateUser(reader)));
		User stored = SignIn.inWebApp(() -> DaoManager.getInstance().getUserDao(0).getUser(email));
		assertEquals(pwd, stored.getPassword());
		assertTrue(stored.isValidated());
	}
}
