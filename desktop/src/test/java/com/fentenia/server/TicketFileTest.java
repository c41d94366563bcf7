package com.fentenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.server.CommonServlet;
import com.common.server.ServerCommonConfig;
import com.fentenia.data.Attach;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketHistory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Ticket files under &lt;catalina.home&gt;/data: written, found again under the names the servlets
 * expect, and read back.
 */
public class TicketFileTest {
	private File home;
	private String oldHome;

	@Before
	public void setUp() throws Exception {
		home = File.createTempFile("hdhome", "");
		home.delete();
		home.mkdirs();
		oldHome = System.getProperty("catalina.home");
		System.setProperty("catalina.home", home.getAbsolutePath());
		Field f = CommonServlet.class.getDeclaredField("_config");
		f.setAccessible(true);
		f.set(null, new ServerCommonConfig(home.getAbsolutePath() + "/webapps/desktop/"));
	}

	@After
	public void tearDown() throws Exception {
		Field f = CommonServlet.class.getDeclaredField("_config");
		f.setAccessible(true);
		f.set(null, null);
		if (oldHome == null)
			System.clearProperty("catalina.home");
		else
			System.setProperty("catalina.home", oldHome);
		FileUtils.deleteQuietly(home);
	}

	private String gunzip(String name) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(home, "data/" + name)));
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void descriptionRoundTrip() {
		Ticket t = new Ticket();
		t.setID(123456L);
		t.setCustomerID(7L);
		t.setDescription("<p>Printer \u00e9 offline</p>");
		TicketFile.createTicketFile(t);

		Ticket read = new Ticket();
		read.setID(123456L);
		read.setCustomerID(7L);
		assertEquals("<p>Printer \u00e9 offline</p>", TicketFile.getDescription(read));

		read.setCustomerID(8L); // another tenant's ticket of that id has no description
		assertNull(TicketFile.getDescription(read));
	}

	@Test
	public void attachmentIsStoredAsGzipUnderTheNameAttachServletServes() throws Exception {
		TicketAttach a = new TicketAttach();
		a.setID(42L);
		a.setDisplayName("log.txt");
		Attach stored = TicketFile.createAttachFile(7L, a, 123456L, new ByteArrayInputStream("hello".getBytes("UTF-8")));

		assertEquals("AC_42.gz", FilenameUtils.getName(stored.getName()));
		assertEquals("hello", gunzip(stored.getName()));
		assertEquals(1, TicketFile.getAttachmentFiles(ticket(7L, 123456L)).size());
	}

	private static Ticket ticket(long cid, long id) {
		Ticket t = new Ticket();
		t.setID(id);
		t.setCustomerID(cid);
		return t;
	}

	@Test
	public void uploadedTempFileMovesIntoTheTicket() throws Exception {
		TempAttach temp = new TempAttach();
		temp.setID(99L);
		temp.setDisplayName("shot.png");
		Attach uploaded = TicketFile.createTempFile(temp, new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
		File tempFile = new File(home, "data/" + uploaded.getName());
		assertTrue(tempFile.isFile());

		Ticket t = ticket(7L, 555L);
		ArrayList<Attach> list = new ArrayList<Attach>();
		list.add(uploaded);
		assertTrue(TicketFile.copyAttachments(t, list));

		assertFalse("temp file moved", tempFile.exists());
		Attach a = t.getAttaches().get(0);
		assertEquals("shot.png", a.getDisplayName());
		assertTrue(a.getName().endsWith("/AC_" + a.getID() + ".gz"));
		assertEquals(3, gunzip(a.getName()).length());
	}

	@Test
	public void historiesAreAppendedPerTicket() throws Exception {
		java.util.List<TicketHistory> first = new ArrayList<TicketHistory>();
		first.add(history(1L, 555L));
		first.add(history(2L, 556L));
		TicketFile.createHistoriesFile(7L, first);
		java.util.List<TicketHistory> second = new ArrayList<TicketHistory>();
		second.add(history(3L, 555L));
		TicketFile.createHistoriesFile(7L, second);

		ArrayList<TicketHistory> read = TicketFile.getTicketHistories(7L, 555L);
		assertEquals(2, read.size());
		assertEquals(1L, read.get(0).getId());
		assertEquals(3L, read.get(1).getId());
		assertEquals(1, TicketFile.getTicketHistories(7L, 556L).size());
	}

	private static TicketHistory history(long id, long ticketId) {
		TicketHistory h = new TicketHistory();
		h.setId(id);
		h.setTicketId(ticketId);
		h.setDate(new java.util.Date());
		return h;
	}

	@Test
	public void storageLimitIsStrict() {
		assertTrue(TicketFile.storageAvailable(999L, 1000, 0));
		assertFalse(TicketFile.storageAvailable(1000L, 1000, 0));
		assertTrue(TicketFile.storageAvailable(1000L, 1000, 10));
	}
}
