package com.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.web.common.AgentInfo;
import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.server.LoginServiceImpl;
import com.fentenia.web.server.SignIn;
import com.fentenia.web.server.TicketServiceImpl;
import com.google.gwt.user.server.rpc.RpcCall;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The product's own mails against GreenMail (the stand-in of stubs/mail), set as the primary SMTP
 * settings: the desktop's alert mail for an agent's addAlert, and the help desk's forgot-password and
 * validation mails, whose links (helpdesk.html?act=reset-password&k=, ?act=validate&vk=) are followed
 * through the RPCs those pages call.
 */
public class MailJobsTest {
	private static GreenMail mail;
	private static LoginServiceImpl login;

	@BeforeClass
	public static void start() throws Exception {
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP}));
		mail.start();
		TestServer.start();
		login = TestServer.servlet("HelpDeskLoginService");
		SMTPSettings smtp = new SMTPSettings();
		smtp.setHost("127.0.0.1");
		smtp.setPort(mail.getSmtp().getPort());
		smtp.setFrom("desk@helpdesk.example");
		SignIn.inWebApp(() -> {
			com.allarel.server.DaoManager.getInstance().getCustomerDao().setSMTPSettings(smtp, null);
			return null;
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		mail.stop();
		// the server is shared with other tests: take the SMTP settings away again
		try (Connection c = TestServer.connect()) {
			c.createStatement().executeUpdate("DELETE FROM fm_smtp_t");
		}
	}

	/** The only mail to that address, waited for. */
	private static MimeMessage mailFor(String address) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (MimeMessage m : mail.getReceivedMessages())
				if (address.equals(m.getAllRecipients()[0].toString()))
					return m;
			Thread.sleep(200);
		}
		return null;
	}

	/** The text of the only mail to that address, waited for. */
	private static String mailTo(String address) throws Exception {
		MimeMessage m = mailFor(address);
		if (m == null)
			return null;
		Object c = m.getContent();
		return c instanceof Multipart ? ((Multipart) c).getBodyPart(0).getContent().toString() : c.toString();
	}

	/** The URL-decoded value of the link's parameter in a mail text. */
	private static String param(String text, String name) throws Exception {
		Matcher m = Pattern.compile("[?&;]" + name + "=([^&\"'<\\s]+)").matcher(text);
		assertTrue("no link with " + name + " in: " + text, m.find());
		return URLDecoder.decode(m.group(1), "UTF-8");
	}


	@Test
	public void agentAlertIsMailed() throws Exception {
		AgentInfo info = new AgentInfo();
		info.setCustomerID(0);
		info.setMac("02:00:00:00:0a:01");
		info.setDeviceName("pc-alert");
		long id = (Long) TestServer.agentCall(0, -1, "registerAgent", info);
		AlertSettings settings = new AlertSettings();
		settings.setEmailSendEnabled(true);
		settings.setAlertMail("admin@desk.example");
		SignIn.inWebApp(() -> {
			com.allarel.server.DaoManager.getInstance().getAgentDao(0).storeAgentConfig(settings, id);
			return null;
		});
		Alert alert = new Alert();
		alert.setAgentID(id);
		alert.setComments("CD inserted in drive E:");
		TestServer.agentCall(0, id, "addAlert", alert);
		String text = mailTo("admin@desk.example");
		assertNotNull("no alert mail", text);
		assertTrue(text, text.contains("CD inserted in drive E:"));
	}

	@Test
	public void exportedTicketListArrivesAsZipAttachment() throws Exception {
		final TicketServiceImpl tickets = TestServer.servlet("TicketService");
		final HttpSession session = SignIn.session(SignIn.admin());
		assertEquals("succeed", TestServer.rpc(tickets, session,
				() -> tickets.emailExportedTickets(new BasePagingLoadConfig(0, 50), "export@customer.example", "Tickets")));
		MimeMessage m = mailFor("export@customer.example");
		assertNotNull("no export mail", m);
		BodyPart zip = ((Multipart) m.getContent()).getBodyPart(1);
		assertTrue(zip.getFileName(), zip.getFileName().endsWith(".zip"));
		boolean xls = false;
		ZipInputStream in = new ZipInputStream(zip.getInputStream());
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			xls |= e.getName().equals("tickets.xls");
		assertTrue("no tickets.xls", xls);
	}

	@Test
	public void forgotPasswordLinkResetsThePassword() throws Exception {
		final String email = "forgot@customer.example";
		SignIn.inWebApp(() -> {
			User u = new User();
			u.setName("mj-forgot");
			u.setPassword(DigestUtils.md5Hex("old"));
			u.setCustomerID(0);
			u.setValidated(true);
			UserEmail e = new UserEmail();
			e.setEmail(email);
			u.addEmail(e);
			return DaoManager.getInstance().getUserDao(0).addUser(u, null);
		});
		// a mock session, which the request renews when login (after the reset) invalidates it, as a browser's is
		HttpSession session = new MockHttpSession();
		// asked from a browser set to Italian, a language without a forgot-password mail of its own
		final MockHttpServletRequest italian = new MockHttpServletRequest(login.getServletContext(), "POST", "/desktop/");
		italian.setSession(session);
		italian.setServerName("127.0.0.1");
		italian.addPreferredLocale(Locale.ITALIAN);
		assertEquals("succeed", SignIn.inWebApp(() -> RpcCall.call(login, italian, () -> login.forgotPassword(email, 0))));
		String text = mailTo(email);
		assertNotNull("no forgot-password mail", text);
		assertTrue(text, text.contains("act=reset-password"));
		final String k = param(text, "k");

		final String[] who = TestServer.rpc(login, session, () -> login.checkResetPassword(k));
		assertNotNull("the link's key is refused", who);
		assertEquals(email, who[0]);
		final String pwd = DigestUtils.md5Hex("new");
		assertNotNull(TestServer.rpc(login, session, () -> login.resetPassword(who[0], Long.parseLong(who[1]), pwd, pwd)));
		assertEquals(pwd, SignIn.inWebApp(() -> DaoManager.getInstance().getUserDao(0).getUser("mj-forgot").getPassword()));
	}

	@Test
	public void validationLinkValidatesTheUser() throws Exception {
		final User u = new User();
		u.setName("mj-register");
		u.setPassword(DigestUtils.md5Hex("secret"));
		u.setCustomerID(0);
		UserEmail e = new UserEmail();
		e.setEmail("register@customer.example");
		u.addEmail(e);
		HttpSession session = new MockHttpSession();
		assertNotNull(TestServer.rpc(login, session, () -> login.registerUser(u)));
		String text = mailTo("register@customer.example");
		assertNotNull("no validation mail", text);
		assertTrue(text, text.contains("act=validate"));
		final String vk = param(text, "vk");

		assertEquals("succeed", TestServer.rpc(login, session, () -> login.validateRegisterUser(vk)));
		assertTrue(SignIn.inWebApp(() -> DaoManager.getInstance().getUserDao(0).getUser("mj-register").isValidated()));
	}
}
