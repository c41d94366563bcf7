package com.fentenia.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.data.TimeZoneData;
import com.common.server.TestServer;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.fentenia.data.Attach;
import com.fentenia.data.Condition;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SLARule;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.web.client.data.ModelFAQ;
import com.fentenia.web.common.CommonConstant;

/**
 * Tickets, FAQs and the dashboard through the help desk's services as the client calls them: a
 * ticket with a description and an uploaded attachment (AttachServlet, then TicketService) is read
 * back, its history follows an edit, an FAQ's answer is read back and found by keyword, each
 * dashboard chart (ChartServlet) draws a PNG over the tickets created here, a rule applied now and
 * an SLA rule match each ticket against its own requester, a rule on a comment by the assignee
 * fires, and a ticket or comment that the database rejects is reported as not saved.
 */
public class TicketJobsTest {
	private static TicketServiceImpl tickets;
	private static MainServiceImpl main;
	private static HttpSession session;
	private static TicketCategory category;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		tickets = TestServer.servlet("TicketService");
		main = TestServer.servlet("HelpDeskMainService");
		session = SignIn.session(SignIn.admin());
		category = new TicketCategory();
		try (Connection c = TestServer.connect();
				ResultSet r = c.createStatement().executeQuery("SELECT id_c, category_c FROM fm_category WHERE customer_id_c=0 ORDER BY id_c")) {
			r.next();
			category.setID(r.getLong(1));
			category.setCategory(r.getString(2));
		}
	}

	private static Ticket ticket(String subject, String description, short priority) {
		Ticket t = new Ticket();
		t.setSubject(subject);
		t.setDescription(description);
		t.setPriority(priority);
		t.setCategory(category);
		return t;
	}

	private static Ticket add(final Ticket t) throws Exception {
		Ticket added = TestServer.rpc(tickets, session, () -> tickets.addTicket(t));
		assertNotNull(added);
		return added;
	}

	/** GET with the session's cookie; the answer's bytes. */
	private static byte[] get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		con.setRequestProperty("Cookie", SignIn.cookie(session)[0]);
		assertEquals(path, 200, con.getResponseCode());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// a gzip-stored attachment comes with Content-Encoding gzip, which the browser undoes
		try (InputStream in = "gzip".equals(con.getContentEncoding()) ? new GZIPInputStream(con.getInputStream()) : con.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	@Test
	public void aUserDeletesHisOwnLabelButNotAnotherUsers() throws Exception {
		final LabelServiceImpl labels = TestServer.servlet("LabelService");
		HttpSession owner = SignIn.session(SignIn.user(0, "label.owner", "x", com.fentenia.data.User.ROLE_TECHNICIAN));
		HttpSession other = SignIn.session(SignIn.user(0, "label.other", "x", com.fentenia.data.User.ROLE_TECHNICIAN));
		final com.fentenia.data.TicketUserLabel label = new com.fentenia.data.TicketUserLabel();
		label.setName("Mine");
		final com.fentenia.data.TicketLabel mine = TestServer.rpc(labels, owner, () -> labels.addLabel(label));
		assertEquals("failed", TestServer.rpc(labels, other, () -> labels.deleteLabel(mine)));
		assertEquals("succeed", TestServer.rpc(labels, owner, () -> labels.deleteLabel(mine)));
	}

	@Test
	public void ticketWithDescriptionAndUploadedAttachmentIsReadBack() throws Exception {
		// the browser's upload form: multipart POST to AttachServlet, then the callback lists the upload
		String boundary = "----jobs";
		byte[] content = "printer log line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attach_1\"; filename=\"printer.log\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(content);
		form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		TestServer.http("POST", "AttachServlet.hd?index=2&_utp=upload_temp", "multipart/form-data; boundary=" + boundary,
				form.toByteArray(), SignIn.cookie(session), null);
		final ArrayList<Attach> temps = TestServer.rpc(main, session, () -> main.submitAttachCallback(2));
		assertEquals(1, temps.size());

		final Ticket t = ticket("Printer jams", "<p>The printer on floor 3 jams on every page.</p>", Ticket.PRIORITY_NORMAL);
		final Ticket moved = TestServer.rpc(tickets, session, () -> tickets.moveTempAttachToTicket(t, temps));
		final long id = add(moved).getID();

		Ticket back = TestServer.rpc(tickets, session, () -> tickets.getTicket(id));
		assertEquals("Printer jams", back.getSubject());
		assertEquals("<p>The printer on floor 3 jams on every page.</p>", back.getDescription());
		assertEquals(1, back.getAttaches().size());
		Attach a = back.getAttaches().get(0);
		assertEquals("printer.log", a.getDisplayName());
		assertEquals(new String(content, StandardCharsets.UTF_8),
				new String(get("AttachServlet.hd?attachType=ticket&attachID=" + a.getID()), StandardCharsets.UTF_8));
		// "Download all": the ticket's attachments in one zip
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("AttachServlet.hd?ticketID=" + id + "&attachType=ticket&download=all")));
		assertEquals("printer.log", zip.getNextEntry().getName());
		assertEquals(new String(content, StandardCharsets.UTF_8), new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
	}

	@Test
	public void dueDateIsReadBackAsSentAfterCreateAndSave() throws Exception {
		// the page converts the typed date from the user's time zone; the tenant's zone is not the server's
		assertEquals("succeed", TestServer.rpc(main, session, () -> main.updateTimezone(new TimeZoneData("Asia/Tokyo"))));
		try {
			final Date due = new Date(1797800000000L);
			final Ticket t = ticket("Renew the certificate", "<p>Before it expires.</p>", Ticket.PRIORITY_NORMAL);
			t.setDueDate(due);
			final long id = add(t).getID();
			final Ticket back = TestServer.rpc(tickets, session, () -> tickets.getTicket(id));
			assertEquals(due.getTime(), back.getDueDate().getTime());
			assertNotNull(TestServer.rpc(tickets, session, () -> tickets.editTicket(back)));
			assertEquals(due.getTime(), TestServer.rpc(tickets, session, () -> tickets.getTicket(id)).getDueDate().getTime());
		} finally {
			TestServer.rpc(main, session, () -> main.updateTimezone(null));
		}
	}

	@Test
	public void historyRecordsCreationAndAnEdit() throws Exception {
		final Ticket t = add(ticket("VPN drops", "<p>VPN drops every hour.</p>", Ticket.PRIORITY_LOW));
		final Ticket open = TestServer.rpc(tickets, session, () -> tickets.getTicket(t.getID()));
		open.setPriority((short) 2);
		assertNotNull(TestServer.rpc(tickets, session, () -> tickets.editTicket(open)));

		ArrayList<TicketHistory> history = TestServer.rpc(tickets, session, () -> tickets.getTicketHistory(open));
		Set<TicketHistory.Action> actions = new HashSet<TicketHistory.Action>();
		TicketHistory update = null;
		for (TicketHistory h : history) {
			actions.add(h.getAction());
			if (h.getAction() == TicketHistory.Action.UPDATE)
				update = h;
		}
		assertTrue(actions.toString(), actions.contains(TicketHistory.Action.CREATE));
		assertNotNull(actions.toString(), update);
		assertEquals("update", update.getHistoryItem(Ticket.Property.PRIORITY).getAct());
	}

	@Test
	public void faqAnswerIsReadBackAndFoundByKeyword() throws Exception {
		final FAQServiceImpl faqs = TestServer.servlet("FAQService");
		final FAQ faq = new FAQ();
		faq.setQuestion("How do I map the shared drive?");
		faq.setAnswer("<p>Open Explorer and choose <b>Map network drive</b>.</p>");
		faq.setVisible(true);
		final FAQ added = TestServer.rpc(faqs, session, () -> faqs.addFAQ(faq));
		assertTrue(added.getID() > 0);
		assertEquals("<p>Open Explorer and choose <b>Map network drive</b>.</p>",
				TestServer.rpc(faqs, session, () -> faqs.getFAQ(added.getID())).getAnswer());

		FAQSearchCondition keyword = new FAQSearchCondition();
		keyword.setKeyword("Explorer");
		final BasePagingLoadConfig page = new BasePagingLoadConfig(0, 20);
		page.set(CommonConstant.TICKET_SEARCH_CONDITION, keyword);
		boolean found = false;
		for (ModelFAQ m : TestServer.rpc(faqs, session, () -> faqs.getFAQs(page)).getData())
			found |= m.getFAQ().getID() == added.getID();
		assertTrue("not found by keyword", found);
	}

	@Test
	public void everyDashboardChartIsAPngAndThePiesCountTheTickets() throws Exception {
		add(ticket("Screen flickers", "<p>Flicker.</p>", Ticket.PRIORITY_NORMAL));
		add(ticket("Keyboard missing keys", "<p>Keys.</p>", Ticket.PRIORITY_NORMAL));
		final PortletServiceImpl portlets = TestServer.servlet("PortletService");
		for (String portlet : new String[] {"ticket_by_category", "ticket_by_priority", "number_of_tickets_added_per_day",
				"number_of_tickets_assigned_per_day", "time_spend", "top_ten_customers_with_tickets", "top_ten_customers_with_clients"}) {
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(get("ChartServlet.hd?portlet=" + portlet)));
			assertNotNull(portlet, png);
			assertTrue(portlet, png.getWidth() >= 300);
		}
		// the pies leave their legend for the portlet: the category and priority of the tickets above
		get("ChartServlet.hd?portlet=ticket_by_category");
		assertTrue(count(TestServer.rpc(portlets, session, () -> portlets.getCharInfo("ticket_by_category")), category.getID()) >= 2);
		get("ChartServlet.hd?portlet=ticket_by_priority");
		assertTrue(count(TestServer.rpc(portlets, session, () -> portlets.getCharInfo("ticket_by_priority")), Ticket.PRIORITY_NORMAL) >= 2);
	}

	private static int count(ArrayList<ChartStatisticInfo> infos, Number key) {
		assertNotNull("no legend", infos);
		for (ChartStatisticInfo i : infos)
			if (((Number) i.getKey()).longValue() == key.longValue())
				return i.getValue().intValue();
		return 0;
	}

	@Test
	public void mailReplyKeepsItsAttachmentBesideAnEmbeddedImage() throws Exception {
		final long id = add(ticket("Scanner offline", "<p>No light on the scanner.</p>", Ticket.PRIORITY_NORMAL)).getID();
		final com.fentenia.server.mail.Content reply = new com.fentenia.server.mail.Content();
		reply.setEmail("carol@customer.example");
		reply.addRecipient("support@helpdesk.example");
		reply.setSubject("Re: [Ticket:" + id + "] Scanner offline");
		reply.setText("Log attached, photo below: <img src=\"cid:photo1\">");
		reply.setDate(new Date());
		javax.mail.internet.MimeBodyPart log = new javax.mail.internet.MimeBodyPart();
		log.setText("error 42");
		log.setFileName("scanner.log");
		reply.addAttach(log);
		javax.mail.internet.MimeBodyPart photo = new javax.mail.internet.MimeBodyPart();
		photo.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(new byte[] {1, 2, 3}, "image/png")));
		photo.setFileName("photo.png");
		photo.setContentID("<photo1>");
		reply.addEmbeddedImage(photo);
		SignIn.inWebApp(() -> { com.fentenia.server.mail.EmailEngine.resolveContent(0, reply, "support@helpdesk.example"); return null; });
		// the log and the image (the image list used to replace the attachment list)
		try (Connection c = TestServer.connect(); java.sql.PreparedStatement s = c.prepareStatement(
				"SELECT COUNT(*) FROM fm_comment_attach a JOIN fm_comment c ON a.comment_id_c=c.id_c WHERE c.ticket_id_c=?")) {
			s.setLong(1, id);
			ResultSet r = s.executeQuery();
			r.next();
			assertEquals(2, r.getInt(1));
		}
	}

	@Test
	public void deletingASpamTicketWithItsCreatorAlsoDeletesTheOrdinaryTicketsSelected() throws Exception {
		com.fentenia.data.User spammer = SignIn.user(0, "spammer.f", "x", com.fentenia.data.User.ROLE_ENDUSER);
		Ticket spam = ticket("Cheap pills", "<p>Buy now.</p>", Ticket.PRIORITY_NORMAL);
		spam.setCreator(spammer);
		final Ticket s = add(spam);
		final Ticket n = add(ticket("Mouse broken", "<p>Left button.</p>", Ticket.PRIORITY_NORMAL));
		s.setMarkAs((short) 100);
		final ArrayList<Ticket> both = new ArrayList<Ticket>(java.util.Arrays.asList(s, n));
		assertEquals("succeed", TestServer.rpc(tickets, session, () -> tickets.deleteTickets(both, true)));
		try (Connection c = TestServer.connect();
				ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM fm_ticket WHERE id_c IN (" + s.getID() + "," + n.getID() + ")")) {
			r.next();
			assertEquals(0, r.getInt(1));
		}
	}

	@Test
	public void aResolvedTicketPastItsDueDateIsNotOverdueByCategory() throws Exception {
		final PortletServiceImpl portlets = TestServer.servlet("PortletService");
		int before = overdue(TestServer.rpc(portlets, session, () -> portlets.getTicketByStatus("by_category")));
		Ticket t = ticket("Toner replaced", "<p>Done.</p>", Ticket.PRIORITY_NORMAL);
		t.setDueDate(new Date(System.currentTimeMillis() - 3 * 86400000L));
		com.fentenia.data.TicketStatus solved = new com.fentenia.data.TicketStatus();
		solved.setID((short) 2);
		t.setStatus(solved);
		add(t);
		assertEquals(before, overdue(TestServer.rpc(portlets, session, () -> portlets.getTicketByStatus("by_category"))));
	}

	@Test
	public void aReplyToTwoRecipientsStoresBothAddressesApartInTheSentMail() throws Exception {
		final long id = add(ticket("Shared calendar", "<p>Calendar not shared.</p>", Ticket.PRIORITY_NORMAL)).getID();
		int closed;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		// no mail server listens there: the sent mail is stored before sending and then marked failed
		com.common.client.data.SMTPSettings smtp = new com.common.client.data.SMTPSettings();
		smtp.setHost("127.0.0.1");
		smtp.setPort(closed);
		com.fentenia.data.ReplyEmail from = new com.fentenia.data.ReplyEmail();
		from.setEmail("support@helpdesk.example");
		from.setSmtpSetting(smtp);
		final com.fentenia.data.TicketComment reply = new com.fentenia.data.TicketComment();
		reply.setTicketID(id);
		reply.setContent("<p>Shared now.</p>");
		reply.setReplyEmail(from);
		reply.setRecipients(java.util.Arrays.asList("alice@customer.example", "bob@customer.example"));
		reply.setCcs(java.util.Arrays.asList("carol@customer.example", "dave@customer.example"));
		reply.setSendMailAsWell(true);
		final long commentId = TestServer.rpc(tickets, session, () -> tickets.replyTicket(reply, 0)).getID();
		try (Connection c = TestServer.connect();
				java.sql.PreparedStatement s = c.prepareStatement("SELECT to_c, cc_c FROM fm_sent WHERE link_id_c=?")) {
			s.setLong(1, commentId);
			for (int i = 0; i < 100; i++) {
				ResultSet r = s.executeQuery();
				if (r.next()) {
					assertEquals("alice@customer.example,bob@customer.example", r.getString(1));
					assertEquals("carol@customer.example,dave@customer.example", r.getString(2));
					return;
				}
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no sent mail stored");
	}

	@Test
	public void aTicketTheDatabaseRejectsIsReportedAsNotSaved() throws Exception {
		// a pasted subject longer than its column (1024 characters), on a new ticket and on an edit
		StringBuilder subject = new StringBuilder();
		while (subject.length() <= 1024)
			subject.append("The printer on floor 3 jams on every page. ");
		final Ticket t = ticket(subject.toString(), "<p>Jams.</p>", Ticket.PRIORITY_NORMAL);
		assertNull(TestServer.rpc(tickets, session, () -> tickets.addTicket(t)));
		final long id = add(ticket("Printer jams", "<p>Jams.</p>", Ticket.PRIORITY_NORMAL)).getID();
		final Ticket open = TestServer.rpc(tickets, session, () -> tickets.getTicket(id));
		open.setSubject(subject.toString());
		assertNull(TestServer.rpc(tickets, session, () -> tickets.editTicket(open)));
	}

	@Test
	public void aCommentTheDatabaseRejectsIsReportedAsNotStored() throws Exception {
		final long id = add(ticket("Monitor stays dark", "<p>No picture.</p>", Ticket.PRIORITY_NORMAL)).getID();
		// the summary kept in the database keeps the leading blank lines and outgrows its column (255)
		StringBuilder content = new StringBuilder();
		while (content.length() < 300)
			content.append("\n");
		final TicketComment comment = new TicketComment();
		comment.setTicketID(id);
		comment.setContent(content.append("Cable replaced.").toString());
		assertNull(TestServer.rpc(tickets, session, () -> tickets.replyTicket(comment, 3)));
	}

	@Test
	public void aRuleOnACommentAddedByTheAssigneeFiresWhenTheAssigneeComments() throws Exception {
		com.fentenia.data.User admin = SignIn.admin();
		final long id = assigned(admin, admin, "Wi-Fi drops in room 5");
		TicketRuleCondition condition = new TicketRuleCondition();
		condition.setProperty(Ticket.Property.COMMENT);
		condition.setComparator(Condition.Comparator.COMMENT_ADDED_BY);
		condition.setValue(com.fentenia.data.User.ASSIGNEE);
		final TicketRule rule = new TicketRule();
		rule.setName("Answered by the assignee");
		rule.setEnabled(true);
		rule.setTrigger(TicketRule.Trigger.UPDATED);
		rule.setTicketRuleConditions(new TicketRuleCondition[] {condition});
		rule.setTicketRuleActions(new TicketRuleAction[] {urgent()});
		final RuleBase added = TestServer.rpc(tickets, session, () -> tickets.addTicketRule(rule));
		try {
			final TicketComment comment = new TicketComment();
			comment.setTicketID(id);
			comment.setContent("<p>Access point replaced.</p>");
			assertNotNull(TestServer.rpc(tickets, session, () -> tickets.replyTicket(comment, 3)));
			assertEquals(Ticket.PRIORITY_URGENT, column("priority_c", id));
		} finally {
			TestServer.rpc(tickets, session, () -> tickets.deleteTicketRule(added.getID()));
		}
	}

	@Test
	public void aRuleAppliedNowMatchesEachTicketAgainstItsOwnRequester() throws Exception {
		com.fentenia.data.User admin = SignIn.admin();
		com.fentenia.data.User tech = SignIn.user(0, "label.owner", "x", com.fentenia.data.User.ROLE_TECHNICIAN);
		long techsOwn = assigned(tech, tech, "Laptop battery swells");
		long adminsOwn = assigned(admin, admin, "Badge reader beeps");
		long handedOver = assigned(admin, tech, "Projector lamp out");
		final TicketRule rule = new TicketRule();
		rule.setName("Own tickets are urgent");
		rule.setTrigger(TicketRule.Trigger.UPDATED);
		rule.setTicketRuleConditions(new TicketRuleCondition[] {assignedTo(Condition.Comparator.IS)});
		rule.setTicketRuleActions(new TicketRuleAction[] {urgent()});
		final RuleBase added = TestServer.rpc(tickets, session, () -> tickets.addTicketRule(rule));
		try {
			TestServer.rpc(tickets, session, () -> {
				tickets.runRule((TicketRule) added);
				return null;
			});
			await("priority_c", Ticket.PRIORITY_URGENT, techsOwn, adminsOwn);
			assertEquals(Ticket.PRIORITY_URGENT, column("priority_c", techsOwn));
			assertEquals(Ticket.PRIORITY_URGENT, column("priority_c", adminsOwn));
			assertEquals(Ticket.PRIORITY_NORMAL, column("priority_c", handedOver));
		} finally {
			TestServer.rpc(tickets, session, () -> tickets.deleteTicketRule(added.getID()));
		}
	}

	@Test
	public void anSlaRuleMatchesEachOverdueTicketAgainstItsOwnRequester() throws Exception {
		com.fentenia.data.User admin = SignIn.admin();
		com.fentenia.data.User tech = SignIn.user(0, "label.owner", "x", com.fentenia.data.User.ROLE_TECHNICIAN);
		long techsOwn = assigned(tech, tech, "Docking station loose");
		long handedOver = assigned(admin, tech, "Shared mailbox full");
		try (Connection c = TestServer.connect();
				java.sql.PreparedStatement s = c.prepareStatement("UPDATE fm_ticket SET create_date_c=? WHERE id_c IN (?,?)")) {
			s.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis() - 2 * 3600000L));
			s.setLong(2, techsOwn);
			s.setLong(3, handedOver);
			s.executeUpdate();
		}
		SLARule.Time minute = new SLARule.Time();
		minute.setMinutes(1);
		final SLARule rule = new SLARule();
		rule.setName("Handed-over tickets are urgent after a minute");
		rule.setEnabled(true);
		rule.setTrigger(TicketRule.Trigger.SLA);
		rule.setTicketRuleConditions(new TicketRuleCondition[] {assignedTo(Condition.Comparator.IS_NOT)});
		rule.setAssignTimeout(minute);
		rule.setResolveTimeout(minute);
		rule.setResolveTimeoutActions(new TicketRuleAction[] {urgent()});
		// saving an enabled SLA rule checks the tickets at once
		final RuleBase added = TestServer.rpc(tickets, session, () -> tickets.addTicketRule(rule));
		try {
			await("sla_rule_executed_c", 1, techsOwn, handedOver);
			assertEquals(Ticket.PRIORITY_URGENT, column("priority_c", handedOver));
			assertEquals(Ticket.PRIORITY_NORMAL, column("priority_c", techsOwn));
		} finally {
			TestServer.rpc(tickets, session, () -> tickets.deleteTicketRule(added.getID()));
		}
	}

	/** requester's ticket, assigned to assignee */
	private static long assigned(com.fentenia.data.User requester, com.fentenia.data.User assignee, String subject) throws Exception {
		Ticket t = ticket(subject, "<p>" + subject + ".</p>", Ticket.PRIORITY_NORMAL);
		t.setCreator(requester);
		t.setAssignTech(assignee);
		return add(t).getID();
	}

	/** "Assigned to" compared with the requester placeholder, which stands for each ticket's creator */
	private static TicketRuleCondition assignedTo(Condition.Comparator comparator) {
		TicketRuleCondition condition = new TicketRuleCondition();
		condition.setProperty(Ticket.Property.ASSIGNED_TO);
		condition.setComparator(comparator);
		condition.setValue(com.fentenia.data.User.REQUESTER);
		return condition;
	}

	private static TicketRuleAction urgent() {
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_PRIORITY);
		action.setValue(Ticket.PRIORITY_URGENT);
		return action;
	}

	private static int column(String column, long id) throws Exception {
		try (Connection c = TestServer.connect();
				java.sql.PreparedStatement s = c.prepareStatement("SELECT " + column + " FROM fm_ticket WHERE id_c=?")) {
			s.setLong(1, id);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getInt(1);
		}
	}

	/** Waits up to 20 s for the column to hold value on each ticket: rule jobs run in threads of their own. */
	private static void await(String column, int value, long... ids) throws Exception {
		for (int i = 0; i < 200; i++) {
			boolean all = true;
			for (long id : ids)
				all &= column(column, id) == value;
			if (all)
				return;
			Thread.sleep(100);
		}
	}

	private static int overdue(ArrayList<com.fentenia.data.TicketByStatus> rows) {
		for (com.fentenia.data.TicketByStatus r : rows)
			if (r.getKeyID() != null && ((Number) r.getKeyID()).longValue() == category.getID())
				return r.getNumberOverDue();
		return 0;
	}
}
