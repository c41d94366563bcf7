package com.common.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.common.client.data.SMTPSettings;
import com.fentenia.data.Ticket;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * A ticket mail sent through the tenant's SMTP settings (authenticated) reaches the requester's
 * mailbox on a real mail server (GreenMail, the stand-in of stubs/mail) and reads back over POP3
 * with the headers mail checking relies on.
 */
public class MailSenderTest {
	private GreenMail mail;

	@Before
	public void start() {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.setUser("support@helpdesk.example", "support", "secret");
		mail.setUser("alice@customer.example", "alice", "secret");
		mail.start();
	}

	@After
	public void stop() {
		mail.stop();
	}

	@Test
	public void ticketMailReachesRequesterMailbox() throws Exception {
		SMTPSettings smtp = new SMTPSettings();
		smtp.setHost("127.0.0.1");
		smtp.setPort(mail.getSmtp().getPort());
		smtp.setUsername("support");
		smtp.setPassword("secret");
		smtp.setFrom("support@helpdesk.example");
		Ticket ticket = new Ticket();
		ticket.setCustomerID(0);
		ticket.setID(42);

		MailSendResponse r = new MailSender(smtp).sendMail(new String[] { "alice@customer.example", "not an address" },
				"[Ticket:0000000000000042] Printer", "It prints now.", ticket);
		assertTrue(r.getMessage(), r.isSucceed());

		Store store = Session.getInstance(new Properties()).getStore("pop3");
		store.connect("127.0.0.1", mail.getPop3().getPort(), "alice", "secret");
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			assertEquals(1, inbox.getMessageCount());
			Message m = inbox.getMessage(1);
			assertEquals("[Ticket:0000000000000042] Printer", m.getSubject());
			assertEquals("support@helpdesk.example", m.getFrom()[0].toString());
			assertEquals("It prints now.", ((String) m.getContent()).trim());
			assertArrayEquals(new String[] { "<ticket_0_42@support.example>" }, m.getHeader("Message-ID"));
			assertArrayEquals(new String[] { "true" }, m.getHeader(MailSender.HEAD_INTERNAL));
			inbox.close(false);
		} finally {
			store.close();
		}
	}

	@Test
	public void hostedSendLeavesTheCallersAccountAsItWas() throws Exception {
		ServerCommonConfig hosted = new ServerCommonConfig("src/main/webapp/");
		hosted.setProperty("hosted", "true");
		hosted.setProperty("emailServer", "127.0.0.1");
		ServerCommonConfig before = CommonServlet.getConfig();
		TestServer.setConfig(hosted);
		try {
			SMTPSettings smtp = new SMTPSettings();
			smtp.setHost("127.0.0.1");
			smtp.setPort(mail.getSmtp().getPort());
			smtp.setUsername("support@helpdesk.example");
			smtp.setPassword("secret");
			smtp.setFrom("support@helpdesk.example");
			new MailSender(smtp).sendMail(new String[] { "alice@customer.example" }, "Hello", "Hi", null);
			assertEquals("127.0.0.1", smtp.getHost());
			assertEquals("support@helpdesk.example", smtp.getUsername());
			assertEquals("secret", smtp.getPassword());
		} finally {
			TestServer.setConfig(before);
		}
	}
}
