package com.fentenia.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.client.data.ClientException;
import com.common.client.data.UserEmail;
import com.common.server.TestServer;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Organization;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.SsoSetting;
import com.vellelor.web.shared.HomeConfig;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.data.ModelAnnouncement;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelHoliday;
import com.fentenia.web.client.data.ModelOrganization;
import com.vellelor.web.shared.Announcement;

/**
 * The administrator's settings of the own tenant (customer 0) through the help desk's MainService
 * and TicketService: groups, organizations, work time and holidays, announcements and the welcome
 * page, session timeout, notification templates.
 */
public class TenantSettingsTest {
	private static MainServiceImpl main;
	private static HttpSession session;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		main = TestServer.servlet("HelpDeskMainService");
		session = SignIn.session(SignIn.admin());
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
	public void downloadedSsoScriptSignsAUserIn() throws Exception {
		String secret = SignIn.inWebApp(() -> DaoManager.getInstance().getPrefDao(0).getPrefCustomer().getSsoSetting().getSharedSecret());
		String[] body = new String[1];
		assertEquals(200, TestServer.http("GET", "SsoScriptServlet.hd?script=php", null, null, SignIn.cookie(session), body));
		assertTrue(body[0].contains("$sharedSecret = '" + secret + "';"));
		java.util.regex.Matcher url = java.util.regex.Pattern.compile("\\$ssoUrl = '.*/desktop/(SsoServlet\\.hd\\?c=[^']+)';").matcher(body[0]);
		assertTrue(url.find());
		// the request the script builds for the user its site signed in
		String parameters = java.util.Base64.getEncoder().encodeToString("username=sso-user&email=".getBytes(StandardCharsets.UTF_8));
		String[] cookie = new String[1];
		assertEquals(302, TestServer.http("GET", url.group(1) + "&parameters=" + java.net.URLEncoder.encode(parameters, "UTF-8")
				+ "&hash=" + DigestUtils.shaHex(secret + "@@sso-user@@"), null, null, cookie, null));
		assertNotNull(SignIn.inWebApp(() -> DaoManager.getInstance().getUserDao(0).getUser("sso-user")));
		assertEquals("sso-user", TestServer.context().getManager().findSession(cookie[0].substring("JSESSIONID=".length())).getSession().getAttribute("USER_NAME"));
	}

	@Test
	public void ssoScriptOfATenantWithoutASecretStoresTheSecretItCarries() throws Exception {
		final PrefServiceImpl prefs = TestServer.servlet("PrefService");
		final PrefGlobal before = TestServer.rpc(prefs, session, () -> prefs.getPreferences().getPrefCustomer());
		// SSO settings saved while no secret was shown: SSO off, the login URL already typed in
		final PrefGlobal none = new PrefGlobal();
		none.setSsoSetting(new SsoSetting());
		none.getSsoSetting().setRemoteLoginUrl("http://intranet.example/login");
		TestServer.rpc(prefs, session, () -> prefs.savePrefCustomer(none, PrefGlobal.PREF_SSO));
		try {
			String[] body = new String[1];
			assertEquals(200, TestServer.http("GET", "SsoScriptServlet.hd?script=php", null, null, SignIn.cookie(session), body));
			java.util.regex.Matcher secret = java.util.regex.Pattern.compile("\\$sharedSecret = '([0-9a-f]+)';").matcher(body[0]);
			assertTrue(body[0], secret.find());
			SsoSetting stored = SignIn.inWebApp(() -> DaoManager.getInstance().getPrefDao(0).getPrefCustomer().getSsoSetting());
			assertEquals(secret.group(1), stored.getSharedSecret());
			assertEquals("http://intranet.example/login", stored.getRemoteLoginUrl());
			String parameters = java.util.Base64.getEncoder().encodeToString("username=sso-script-user&email=".getBytes(StandardCharsets.UTF_8));
			assertEquals(302, TestServer.http("GET", "SsoServlet.hd?c=default&parameters=" + java.net.URLEncoder.encode(parameters, "UTF-8")
					+ "&hash=" + DigestUtils.shaHex(secret.group(1) + "@@sso-script-user@@"), null, null, new String[1], null));
		} finally {
			TestServer.rpc(prefs, session, () -> prefs.savePrefCustomer(before, PrefGlobal.PREF_SSO));
		}
	}

	@Test
	public void homeWidgetSettingsAreReadBackAndKeepTheOtherSettings() throws Exception {
		final PrefServiceImpl prefs = TestServer.servlet("PrefService");
		final String secret = TestServer.rpc(prefs, session, () -> prefs.getPreferences().getPrefCustomer()).getSsoSetting().getSharedSecret();
		// Admin -> Home widgets: the public home without FAQs
		final PrefGlobal home = new PrefGlobal();
		home.setHomeConfig(new HomeConfig());
		home.getHomeConfig().getPublicConfig().setShowFaq(false);
		TestServer.rpc(prefs, session, () -> prefs.savePrefCustomer(home, PrefGlobal.PREF_HOME_CONFIG));
		try {
			PrefGlobal read = TestServer.rpc(prefs, session, () -> prefs.getPreferences().getPrefCustomer());
			assertFalse(read.getHomeConfig().getPublicConfig().showFaq());
			assertEquals(secret, read.getSsoSetting().getSharedSecret());
		} finally {
			home.setHomeConfig(new HomeConfig());
			TestServer.rpc(prefs, session, () -> prefs.savePrefCustomer(home, PrefGlobal.PREF_HOME_CONFIG));
		}
	}

	@Test
	public void groupAddedListedAndDeleted() throws Exception {
		final Group g = new Group();
		g.setName("Second line");
		g.setCustomerID(-1);
		final Group added = TestServer.rpc(main, session, () -> main.addGroup(g));
		assertTrue(added.getID() > 0);
		assertEquals(0, added.getCustomerID());
		final BasePagingLoadConfig page = new BasePagingLoadConfig(0, 100);
		ArrayList<String> names = new ArrayList<String>();
		for (ModelGroup m : TestServer.rpc(main, session, () -> main.getGroups(page)).getData())
			names.add(m.getGroup().getName());
		assertTrue(names.toString(), names.contains("Second line"));

		assertEquals("succeed", TestServer.rpc(main, session, () -> main.deleteGroups(new ArrayList<Long>(Arrays.asList(added.getID())))));
		for (Group left : TestServer.rpc(main, session, () -> main.getGroups()))
			assertFalse(left.getID() == added.getID());
	}

	@Test
	public void organizationTakesInTheUsersOfItsMailDomainAndIsRenamedAndDeleted() throws Exception {
		User bob = new User();
		bob.setName("bob.orgtest");
		bob.setPassword(DigestUtils.md5Hex("pw"));
		bob.setRole(User.ROLE_ENDUSER);
		UserEmail mail = new UserEmail();
		mail.setEmail("bob@orgtest.example");
		mail.setPrimary(true);
		bob.addEmail(mail);
		final UserServiceImpl users = TestServer.servlet("UserService");
		final User u = bob;
		final User added = TestServer.rpc(users, session, () -> users.addUser(u));

		final Organization org = new Organization();
		org.setName("Orgtest Ltd");
		org.setCustomerId(-1);
		org.setDomain("orgtest.example");
		final Organization stored = TestServer.rpc(main, session, () -> main.addOrganization(org));
		assertTrue(stored.getId() > 0);
		assertEquals(added.getId(), userOf(stored.getId()));

		stored.setName("Orgtest Limited");
		TestServer.rpc(main, session, () -> main.addOrganization(stored));
		ArrayList<String> names = new ArrayList<String>();
		for (ModelOrganization m : TestServer.rpc(main, session, () -> main.getOrganizations()))
			names.add(m.getOrganization().getName());
		assertTrue(names.toString(), names.contains("orgtest limited") && !names.contains("orgtest ltd")); // kept in lower case

		assertEquals("succeed", TestServer.rpc(main, session, () -> main.deleteOrganizations(new ArrayList<Organization>(Collections.singletonList(stored)))));
		assertEquals(0, count("SELECT COUNT(*) FROM fm_organization WHERE id_c=?", stored.getId()));
	}

	private static long userOf(long organization) throws Exception {
		try (Connection c = TestServer.connect();
				PreparedStatement s = c.prepareStatement("SELECT user_id_c FROM fm_user_organization WHERE organization_id_c=?")) {
			s.setLong(1, organization);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getLong(1) : -1;
		}
	}

	private static Date at(TimeZone tz, int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(tz);
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTime();
	}

	@Test
	public void workTimeAndHolidaysCountInTheTenantsWorkingMinutes() throws Exception {
		final WorkTime noFriday = TestServer.rpc(main, session, () -> main.getWorkTime());
		noFriday.removeWorkDay(WorkTime.Weekday.FRIDAY);
		assertNotNull(TestServer.rpc(main, session, () -> main.saveWorkTime(noFriday)));
		assertNull(TestServer.rpc(main, session, () -> main.getWorkTime()).getWorkDayTime(WorkTime.Weekday.FRIDAY));

		final TimeZone tz = SignIn.inWebApp(() -> DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(0));
		final Holiday monday = new Holiday();
		monday.setDate(at(tz, 2030, 3, 4, 0));
		monday.setDescription("Spring day");
		final Holiday added = TestServer.rpc(main, session, () -> main.addHoliday(monday));
		try {
			assertTrue(added.getID() > 0);
			boolean listed = false;
			for (ModelHoliday m : TestServer.rpc(main, session, () -> main.getHolidays()))
				listed |= m.getHoliday().getID() == added.getID();
			assertTrue(listed);
			try {
				final Holiday again = new Holiday();
				again.setDate(at(tz, 2030, 3, 4, 12));
				TestServer.rpc(main, session, () -> main.addHoliday(again));
				fail("a second holiday on the same day");
			} catch (ClientException expected) {
			}
			// Friday 2030-03-01 17:00 to Tuesday 10:00: no Friday, weekend, holiday Monday; 60 minutes on Tuesday
			assertEquals(60, SignIn.inWebApp(() -> DaoManager.getInstance().getCustomerDao()
					.getTotalWorkMinutes(0, at(tz, 2030, 3, 1, 17), at(tz, 2030, 3, 5, 10))).longValue());
		} finally {
			assertEquals("succeed", TestServer.rpc(main, session, () -> main.removeHolidays(new ArrayList<Holiday>(Collections.singletonList(added)))));
			final WorkTime office = new WorkTime();
			office.resetWorkTime();
			TestServer.rpc(main, session, () -> main.saveWorkTime(office));
		}
		assertEquals(0, count("SELECT COUNT(*) FROM fm_holiday WHERE id_c=?", added.getID()));
	}

	@Test
	public void announcementsAreListedEditedDeletedAndTheWelcomePageKeptOnce() throws Exception {
		final Announcement a = new Announcement();
		a.setTitle("Maintenance");
		a.setContent("Mail is down on Sunday.");
		a.setType(Announcement.TYPE_ANNOUNCEMENT);
		a.setVisitToEndUser(true);
		final Announcement added = TestServer.rpc(main, session, () -> main.addAnnouncement(a));
		assertTrue(added.getId() > 0);
		final BasePagingLoadConfig page = new BasePagingLoadConfig(0, 100);
		boolean listed = false;
		for (ModelAnnouncement m : TestServer.rpc(main, session, () -> main.getAnnouncements(page)).getData())
			listed |= m.getAnnouncement().getId() == added.getId();
		assertTrue(listed);
		added.setTitle("Maintenance moved");
		TestServer.rpc(main, session, () -> main.updateAnnouncement(added));
		assertEquals("Maintenance moved", TestServer.rpc(main, session, () -> main.getAnnouncement(added)).getTitle());
		assertEquals("succeed", TestServer.rpc(main, session, () -> main.deleteAnnouncement(added)));
		assertNull(TestServer.rpc(main, session, () -> main.getAnnouncement(added)));

		// the welcome page form: the stored welcome is updated, or one is added when there is none
		for (final String text : new String[] {"Hello", "Welcome to our help desk"}) {
			final Announcement w = new Announcement();
			w.setTitle("Welcome");
			w.setContent(text);
			w.setType(Announcement.TYPE_WELCOME);
			w.setVisitToEndUser(true);
			final Announcement stored = TestServer.rpc(main, session, () -> main.getWelcome());
			if (stored != null)
				w.setId(stored.getId());
			assertNotNull(TestServer.rpc(main, session, () -> stored != null ? main.updateAnnouncement(w) : main.addAnnouncement(w)));
		}
		assertEquals("Welcome to our help desk", TestServer.rpc(main, session, () -> main.getWelcome()).getContent());
		assertEquals(1, count("SELECT COUNT(*) FROM fm_announcement WHERE type_c=1 AND customer_id_c=?", 0));
	}

	@Test
	public void sessionTimeoutAppliesToTheNextLogin() throws Exception {
		assertEquals("succeed", TestServer.rpc(main, session, () -> main.setSessionTimeout(45)));
		try {
			assertEquals(45, TestServer.rpc(main, session, () -> main.getSessionTimeout()).intValue());
			String[] cookie = new String[1];
			assertEquals(302, TestServer.http("POST", "LoginServlet.hd", "application/x-www-form-urlencoded",
					("user_name=hdadmin&user_password=" + DigestUtils.md5Hex("secret")).getBytes(StandardCharsets.UTF_8), cookie, null));
			String id = cookie[0].substring(cookie[0].indexOf('=') + 1);
			assertEquals(45 * 60, TestServer.context().getManager().findSession(id).getMaxInactiveInterval());
		} finally {
			TestServer.rpc(main, session, () -> main.setSessionTimeout(30));
		}
	}

	@Test
	public void notificationTemplatesAreStoredAndReadBack() throws Exception {
		final TicketServiceImpl tickets = TestServer.servlet("TicketService");
		final NotificationRules rules = TestServer.rpc(tickets, session, () -> tickets.getNotificationRules());
		assertEquals("Reset your password", rules.getResetPasswordNotifications().get("en").getSubject());
		EmailNotification reset = rules.getResetPasswordNotifications().get("en");
		reset.setSubject("Your new password");
		EmailNotification received = (EmailNotification) rules.getReceived4EndUser().getTicketRuleActions()[0].getValue();
		String receivedBefore = received.getSubject();
		received.setSubject("[Ticket:$ticket_id] Thank you");
		TestServer.rpc(tickets, session, () -> tickets.storeNotificationRules(rules));
		try {
			NotificationRules back = TestServer.rpc(tickets, session, () -> tickets.getNotificationRules());
			assertEquals("Your new password", back.getResetPasswordNotifications().get("en").getSubject());
			assertEquals("Reset your password", back.getResetPasswordNotifications().get("de").getSubject());
			assertEquals("[Ticket:$ticket_id] Thank you",
					((EmailNotification) back.getReceived4EndUser().getTicketRuleActions()[0].getValue()).getSubject());
		} finally {
			reset.setSubject("Reset your password");
			received.setSubject(receivedBefore);
			TestServer.rpc(tickets, session, () -> tickets.storeNotificationRules(rules));
		}
	}
}
