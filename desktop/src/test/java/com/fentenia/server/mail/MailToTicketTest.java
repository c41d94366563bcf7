package com.fentenia.server.mail;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.client.data.SMTPSettings;
import com.common.server.TestServer;
import com.fentenia.data.MailBox;
import com.fentenia.data.Ticket;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Mail to the support mailbox (POP3 on GreenMail, the stand-in of stubs/mail) becomes a ticket at
 * "check mail now"; the requester's mail client's reply to the ticket mail she got (In-Reply-To:
 * its Message-ID) becomes a comment of that ticket.
 */
public class MailToTicketTest {
	private static GreenMail mail;
	private static ClassLoader own;

	@BeforeClass
	public static void start() throws Exception {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.setUser("support@helpdesk.example", "support", "secret");
		mail.setUser("alice@customer.example", "alice", "secret");
		mail.start();
		TestServer.start();
		// JNDI (jdbc/ds) resolves through the web application's class loader, as on Tomcat's own threads
		own = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TestServer.context().getLoader().getClassLoader());

		SMTPSettings smtp = new SMTPSettings();
		smtp.setHost("127.0.0.1");
		smtp.setPort(mail.getSmtp().getPort());
		smtp.setUsername("support");
		smtp.setPassword("secret");
		smtp.setFrom("support@helpdesk.example");
		MailBox box = new MailBox();
		box.setEmail("support@helpdesk.example");
		box.setProtocol("POP3");
		box.setServer("127.0.0.1");
		box.setPort(mail.getPop3().getPort());
		box.setFolder("INBOX");
		box.setUsername("support");
		box.setPassword("secret");
		box.setSmtpSettings(smtp);
		DaoManager.getInstance().getEmailDao(0).addEmail(box);
	}

	@AfterClass
	public static void stop() throws Exception {
		Thread.currentThread().setContextClassLoader(own);
		mail.stop();
		// the server is shared with other tests: take its mailbox and SMTP settings away again
		try (Connection c = TestServer.connect()) {
			c.createStatement().executeUpdate("DELETE FROM fm_support_email_t");
			c.createStatement().executeUpdate("DELETE FROM fm_smtp_t");
		}
	}

	private static Session smtp() {
		Properties p = new Properties();
		p.setProperty("mail.smtp.host", "127.0.0.1");
		p.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		return Session.getInstance(p);
	}

	/** Polls (the mail checker hands new messages to a worker thread) for the first column of the query's first row. */
	private static long poll(String sql, Object param) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Connection c = TestServer.connect(); PreparedStatement s = c.prepareStatement(sql)) {
				s.setObject(1, param);
				ResultSet r = s.executeQuery();
				if (r.next())
					return r.getLong(1);
			}
			Thread.sleep(200);
		}
		return -1;
	}

	@Test
	public void mailBecomesTicketAndReplyBecomesComment() throws Exception {
		MimeMessage m = new MimeMessage(smtp());
		m.setFrom(new InternetAddress("alice@customer.example"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("support@helpdesk.example"));
		m.setSubject("Printer on floor 2 is jammed");
		m.setText("Paper jam since this morning.\nTray <2> is empty.");
		Transport.send(m);
		EmailEngine.getInstance().checkMail(0, false, null);
		long ticket = poll("SELECT id_c FROM fm_ticket WHERE customer_id_c=0 AND subject_c=?", "Printer on floor 2 is jammed");
		assertTrue("no ticket from the mail", ticket > 0);
		// plain text: escaped, its line breaks as <br/>
		Ticket created = new Ticket();
		created.setID(ticket);
		created.setCustomerID(0L);
		String description = TicketFile.getDescription(created);
		assertTrue(description, description.contains("<br/>Tray &lt;2&gt; is empty."));

		assertTrue("no ticket mail to the requester", mail.waitForIncomingEmail(10000, 2));
		MimeMessage ticketMail = mail.getReceivedMessagesForDomain("customer.example")[0];
		MimeMessage reply = (MimeMessage) ticketMail.reply(false);
		reply.setFrom(new InternetAddress("alice@customer.example"));
		reply.setRecipient(Message.RecipientType.TO, new InternetAddress("support@helpdesk.example"));
		reply.setText("It jammed again.");
		reply.saveChanges();
		Transport t = smtp().getTransport("smtp");
		t.connect();
		t.sendMessage(reply, reply.getAllRecipients());
		t.close();
		// the check that made the ticket may still hold the mailbox (its worker sends the ticket mail first): check again
		long comment = -1;
		for (int i = 0; i < 3 && comment < 0; i++) {
			EmailEngine.getInstance().checkMail(0, false, null);
			comment = poll("SELECT id_c FROM fm_comment WHERE ticket_id_c=?", ticket);
		}
		assertTrue("no comment from the reply", comment > 0);
	}
}
