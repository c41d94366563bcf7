package com.fentenia.server;

import com.common.client.data.HostedEdition;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.common.utils.FilePath;
import com.fentenia.data.Attach;
import com.fentenia.data.AttachProgress;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.Customer;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.FAQ;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The ticket texts and files kept on disk under the server data folder (&lt;catalina.home&gt;/data);
 * the database holds only their rows and summaries. All texts and attachments are gzip files.
 * Paths below are relative to the data folder, as Attach names are:
 * <pre>
 * &lt;cid&gt;/tickets&lt;bucket(tid)&gt;/&lt;tid&gt;/T_&lt;tid&gt;.gz        ticket description (HTML)
 *                                   /CM_&lt;commentId&gt;.gz  comment body
 *                                   /AC_&lt;attachId&gt;.gz   ticket and comment attachments
 * &lt;cid&gt;/histories&lt;bucket(tid)&gt;/H_&lt;tid&gt;.gz           ticket histories (XML list)
 * &lt;cid&gt;/faqs&lt;bucket(fid)&gt;/F_&lt;fid&gt;.gz                FAQ answer
 * &lt;cid&gt;/drafts&lt;bucket(did)&gt;/&lt;did&gt;/DR_AC_&lt;id&gt;.gz     draft attachments
 * temp/TMP_&lt;id&gt;                                      uploads not yet attached (plain)
 * </pre>
 * &lt;cid&gt; and &lt;bucket&gt; come from FilePath.getBaseDirectory / getFileDirectory.
 */
public class TicketFile {
	static Log _logger = LogFactory.getLog(TicketFile.class);

	private static final long MB = 1024L * 1024L;

	private TicketFile() {
	}

	private static String dataPath() {
		return ServerConfig.getInstance().getServerDataPath();
	}

	private static File file(String relative) {
		return new File(dataPath(), relative);
	}

	private static String customerDir(long customerID) {
		return FilePath.getBaseDirectory(customerID).substring(1);
	}

	static String ticketDir(long customerID, long ticketID) {
		return customerDir(customerID) + "/tickets" + FilePath.getFileDirectory(ticketID) + "/" + ticketID;
	}

	static String descriptionName(long customerID, long ticketID) {
		return ticketDir(customerID, ticketID) + "/T_" + ticketID + ".gz";
	}

	static String commentName(long customerID, long ticketID, long commentID) {
		return ticketDir(customerID, ticketID) + "/CM_" + commentID + ".gz";
	}

	static String attachName(long customerID, long ticketID, long attachID) {
		return ticketDir(customerID, ticketID) + "/AC_" + attachID + ".gz";
	}

	static String historyName(long customerID, long ticketID) {
		return customerDir(customerID) + "/histories" + FilePath.getFileDirectory(ticketID) + "/H_" + ticketID + ".gz";
	}

	static String faqName(long customerID, long faqID) {
		return customerDir(customerID) + "/faqs" + FilePath.getFileDirectory(faqID) + "/F_" + faqID + ".gz";
	}

	static String draftAttachName(long customerID, long draftID, long attachID) {
		return customerDir(customerID) + "/drafts" + FilePath.getFileDirectory(draftID) + "/" + draftID + "/DR_AC_" + attachID + ".gz";
	}

	static String tempName(long attachID) {
		return "temp/TMP_" + attachID;
	}

	// ------------------------------------------------------------------ gzip text files

	private static void writeText(String relative, String text) throws IOException {
		File f = file(relative);
		f.getParentFile().mkdirs();
		OutputStream out = new GZIPOutputStream(new FileOutputStream(f));
		try {
			out.write((text == null ? "" : text).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** null when the file does not exist or cannot be read. */
	private static String readText(String relative) {
		File f = file(relative);
		if (!f.isFile())
			return null;
		InputStream in = null;
		try {
			in = new GZIPInputStream(new FileInputStream(f));
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			_logger.error("Couldn't read " + f, e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static long commentCustomer(TicketComment comment) {
		User commenter = comment.getCommenter();
		return commenter == null ? 0 : commenter.getCustomerID();
	}

	public static void createTicketFile(Ticket ticket) {
		try {
			writeText(descriptionName(ticket.getCustomerID(), ticket.getID()), ticket.getDescription());
		} catch (IOException e) {
			_logger.error("Couldn't write description of ticket " + ticket.getID(), e);
		}
	}

	public static String getDescription(Ticket ticket) {
		if (ticket == null)
			return null;
		return readText(descriptionName(ticket.getCustomerID(), ticket.getID()));
	}

	public static void createCommentFile(TicketComment comment) {
		try {
			writeText(commentName(commentCustomer(comment), comment.getTicketID(), comment.getID()), comment.getContent());
		} catch (IOException e) {
			_logger.error("Couldn't write comment " + comment.getID(), e);
		}
	}

	public static String getComment(TicketComment comment) {
		return readText(commentName(commentCustomer(comment), comment.getTicketID(), comment.getID()));
	}

	public static void deleteCommentFile(TicketComment comment) {
		FileUtils.deleteQuietly(file(commentName(commentCustomer(comment), comment.getTicketID(), comment.getID())));
	}

	public static void createFAQFile(FAQ faq) {
		try {
			writeText(faqName(faq.getCustomerID(), faq.getID()), faq.getAnswer());
		} catch (IOException e) {
			_logger.error("Couldn't write FAQ " + faq.getID(), e);
		}
		// the FAQ keyword search reads the Lucene index; nothing else indexes a new or edited FAQ
		Indexer.getFaqIndexer(faq.getCustomerID()).indexFaq(faq);
	}

	public static String getFAQ(FAQ faq) {
		return readText(faqName(faq.getCustomerID(), faq.getID()));
	}

	/** Removes the answers of the FAQs, and the attachment files listed per FAQ id when given. */
	public static void deleteFAQFile(long customerID, List<Long> faqIDs, Map<Long, List<Attach>> attaches) {
		for (Long id : faqIDs)
			FileUtils.deleteQuietly(file(faqName(customerID, id)));
		deleteAttachFiles(attaches);
	}

	// ------------------------------------------------------------------ histories

	/** Appends the histories to each ticket's history file. */
	@SuppressWarnings("unchecked")
	public static synchronized void createHistoriesFile(long customerID, List<TicketHistory> histories) throws IOException {
		Map<Long, List<TicketHistory>> byTicket = new HashMap<Long, List<TicketHistory>>();
		for (TicketHistory h : histories) {
			List<TicketHistory> l = byTicket.get(h.getTicketId());
			if (l == null) {
				l = new ArrayList<TicketHistory>();
				byTicket.put(h.getTicketId(), l);
			}
			l.add(h);
		}
		for (Map.Entry<Long, List<TicketHistory>> e : byTicket.entrySet()) {
			ArrayList<TicketHistory> all = getTicketHistories(customerID, e.getKey());
			all.addAll(e.getValue());
			writeText(historyName(customerID, e.getKey()), ObjectXMLConvertor.getInstance().toXML(all));
		}
	}

	/** The ticket's histories in the order they were added; empty when there are none. */
	@SuppressWarnings("unchecked")
	public static ArrayList<TicketHistory> getTicketHistories(long customerID, long ticketID) {
		String xml = readText(historyName(customerID, ticketID));
		if (xml == null || xml.length() == 0)
			return new ArrayList<TicketHistory>();
		try {
			return new ArrayList<TicketHistory>((List<TicketHistory>) ObjectXMLConvertor.getInstance().fromXML(xml));
		} catch (Exception e) {
			_logger.error("Couldn't read histories of ticket " + ticketID, e);
			return new ArrayList<TicketHistory>();
		}
	}

	// ------------------------------------------------------------------ attachments

	/** Copies in to the gzip file, counting the bytes read into progress (when given). */
	private static void gzip(InputStream in, File to, AttachProgress progress) throws IOException {
		to.getParentFile().mkdirs();
		OutputStream out = new GZIPOutputStream(new FileOutputStream(to));
		try {
			copy(in, out, progress);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, AttachProgress progress) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		long done = 0;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			done += n;
			if (progress != null)
				progress.setCompleted(done);
		}
	}

	private static Attach store(Attach attach, String name, InputStream in) {
		try {
			gzip(in, file(name), null);
			attach.setName(name);
			if (attach.getUploadDate() == null)
				attach.setUploadDate(new Date());
			return attach;
		} catch (IOException e) {
			_logger.error("Couldn't store attachment " + attach.getDisplayName(), e);
			return null;
		}
	}

	/** Stores an uploaded ticket (or comment) attachment as AC_&lt;id&gt;.gz in the ticket's folder. */
	public static Attach createAttachFile(long customerID, Attach attach, long ticketID, InputStream in) {
		return store(attach, attachName(customerID, ticketID, attach.getID()), in);
	}

	public static Attach createDraftFile(long customerID, DraftAttach attach, long draftID, InputStream in) {
		attach.setDraftId(draftID);
		return store(attach, draftAttachName(customerID, draftID, attach.getID()), in);
	}

	/** Keeps an upload in the temp folder until it is attached; progress follows the bytes read. */
	public static Attach createTempFile(TempAttach attach, InputStream in, AttachProgress progress) {
		String name = tempName(attach.getID());
		File f = file(name);
		f.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			copy(in, out, progress);
			attach.setName(name);
			attach.setUploadDate(new Date());
			return attach;
		} catch (IOException e) {
			_logger.error("Couldn't store upload " + attach.getDisplayName(), e);
			return null;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static boolean isGzipName(String name) {
		return name != null && name.endsWith(".gz");
	}

	/** Copies an existing attachment file to the gzip file name. */
	private static void copyFile(Attach from, String toName) throws IOException {
		File src = file(from.getName());
		File dest = file(toName);
		if (isGzipName(from.getName())) {
			dest.getParentFile().mkdirs();
			FileUtils.copyFile(src, dest);
		} else {
			InputStream in = new FileInputStream(src);
			try {
				gzip(in, dest, null);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Copies uploaded (temp) or draft attachments into the ticket's folder and adds them to the
	 * ticket: temp files are moved, draft files stay with the draft. False when one fails.
	 */
	public static boolean copyAttachments(Ticket ticket, ArrayList<Attach> attaches) {
		ArrayList<Attach> copied = new ArrayList<Attach>();
		for (Attach a : attaches) {
			TicketAttach t = new TicketAttach();
			t.setTicketId(ticket.getID());
			if (!copyAttachment(a, t, ticket.getCustomerID(), ticket.getID()))
				return false;
			copied.add(t);
		}
		ticket.addAttaches(copied);
		return true;
	}

	public static boolean copyAttachments(TicketComment comment, ArrayList<Attach> attaches) {
		ArrayList<Attach> all = comment.getAttaches() == null ? new ArrayList<Attach>() : comment.getAttaches();
		if (comment.getID() == -1)
			comment.setID(Dao.nextID());
		for (Attach a : attaches) {
			CommentAttach c = new CommentAttach();
			c.setCommentId(comment.getID());
			if (!copyAttachment(a, c, commentCustomer(comment), comment.getTicketID()))
				return false;
			all.add(c);
		}
		comment.setAttaches(all);
		return true;
	}

	private static boolean copyAttachment(Attach from, Attach to, long customerID, long ticketID) {
		to.setID(Dao.nextID());
		to.setDisplayName(from.getDisplayName());
		to.setType(from.getType());
		to.setUploadDate(new Date());
		String name = attachName(customerID, ticketID, to.getID());
		try {
			copyFile(from, name);
		} catch (IOException e) {
			_logger.error("Couldn't copy attachment " + from.getName(), e);
			return false;
		}
		to.setName(name);
		if (from instanceof TempAttach)
			FileUtils.deleteQuietly(file(from.getName()));
		return true;
	}

	/** Moves uploads into the draft's folder; the draft gets an id first when it has none. */
	public static ArrayList<DraftAttach> moveTempAttachToDraft(long customerID, Draft draft, ArrayList<TempAttach> temps) {
		if (draft.getID() <= 0)
			draft.setID(Dao.nextID());
		ArrayList<DraftAttach> result = new ArrayList<DraftAttach>();
		for (TempAttach t : temps) {
			DraftAttach d = new DraftAttach();
			d.setID(Dao.nextID());
			d.setDraftId(draft.getID());
			d.setDisplayName(t.getDisplayName());
			d.setType(t.getType());
			d.setUploadDate(new Date());
			String name = draftAttachName(customerID, draft.getID(), d.getID());
			try {
				copyFile(t, name);
			} catch (IOException e) {
				_logger.error("Couldn't move upload " + t.getName(), e);
				continue;
			}
			d.setName(name);
			FileUtils.deleteQuietly(file(t.getName()));
			result.add(d);
		}
		return result;
	}

	private static void deleteAttachFiles(Map<Long, List<Attach>> attaches) {
		if (attaches == null)
			return;
		for (List<Attach> l : attaches.values())
			deleteDraftFiles(l);
	}

	/** Deletes the attachment files by name (used for drafts and single attachments). */
	public static void deleteDraftFiles(List<Attach> attaches) {
		if (attaches == null)
			return;
		for (Attach a : attaches) {
			if (a.getName() != null)
				FileUtils.deleteQuietly(file(a.getName()));
		}
	}

	/** Deletes each ticket's folder (description, comments, attachments) and its histories. */
	public static void deleteTicketFile(long customerID, List<Long> ticketIDs, Map<Long, List<Attach>> attaches) {
		for (Long id : ticketIDs) {
			FileUtils.deleteQuietly(file(ticketDir(customerID, id)));
			FileUtils.deleteQuietly(file(historyName(customerID, id)));
		}
		deleteAttachFiles(attaches);
	}

	public static void deleteCustomerTicketFiles(long customerID) {
		for (String sub : new String[] {"tickets", "histories", "faqs", "drafts"})
			FileUtils.deleteQuietly(file(customerDir(customerID) + "/" + sub));
	}

	public static void deleteCustomerIndexFiles(long customerID) {
		Indexer.destroyTicketIndexer(customerID);
		Indexer.destroyFaqIndexer(customerID);
		FileUtils.deleteQuietly(new File(Indexer.TICKET_INDEX_DIR + "/" + customerID));
		FileUtils.deleteQuietly(new File(Indexer.FAQ_INDEX_DIR + "/" + customerID));
	}

	// ------------------------------------------------------------------ index, sizes, storage

	/** Indexes the ticket (with its description and comments) in its customer's ticket index. */
	public static void index(Ticket ticket) {
		if (ticket == null)
			return;
		try {
			List<Ticket> l = new ArrayList<Ticket>();
			l.add(ticket);
			Indexer.getTicketIndexer(ticket.getCustomerID()).index(getCompleteTickets(l).get(0));
		} catch (Exception e) {
			_logger.error("Couldn't index ticket " + ticket.getID(), e);
		}
	}

	/** Fills in what the index needs and the ticket rows lack: description and full comments. */
	public static List<Ticket> getCompleteTickets(List<Ticket> tickets) {
		for (Ticket t : tickets) {
			if (t.getDescription() == null)
				t.setDescription(getDescription(t));
			if (t.getComments() == null) {
				List<TicketComment> comments = DaoManager.getInstance().getTicketDao(t.getCustomerID())
						.getAllTicketComments(t.getID(), null, true);
				if (comments != null)
					t.setComments(new ArrayList<TicketComment>(comments));
			}
			if (t.getComments() != null) {
				// a comment without its file is indexed by its stored summary
				for (TicketComment c : t.getComments()) {
					if (c.getContent() == null)
						c.setContent(c.getSummary() == null ? "" : c.getSummary());
				}
			}
		}
		return tickets;
	}

	/** Absolute paths of the ticket's attachment files. */
	public static List<String> getAttachmentFiles(Ticket ticket) {
		List<String> paths = new ArrayList<String>();
		File dir = file(ticketDir(ticket.getCustomerID(), ticket.getID()));
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith("AC_"))
					paths.add(f.getAbsolutePath());
			}
		}
		return paths;
	}

	/** Megabytes the ticket's folder takes, rounded up. */
	public static int getTicketSizeMB(Ticket ticket) {
		File dir = file(ticketDir(ticket.getCustomerID(), ticket.getID()));
		if (!dir.exists())
			return 0;
		return (int) ((FileUtils.sizeOfDirectory(dir) + MB - 1) / MB);
	}

	/** Megabytes all ticket, history, FAQ and draft files of the customer take, rounded up. */
	static long getCustomerSize(long customerID) {
		long bytes = 0;
		for (String sub : new String[] {"tickets", "histories", "faqs", "drafts"}) {
			File dir = file(customerDir(customerID) + "/" + sub);
			if (dir.exists())
				bytes += FileUtils.sizeOfDirectory(dir);
		}
		return (bytes + MB - 1) / MB;
	}

	/**
	 * Hosted edition: whether the customer's stored usage is below its plan's storage plus the
	 * storage bought on top. Other editions have no limit.
	 */
	public static boolean storageAvailable(long customerID) {
		if (!CommonServlet.getConfig().isHostedEdition())
			return true;
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
		if (c == null)
			return false;
		return storageAvailable(c.getUsedStorage(), HostedEdition.getEdition(c.getEdition()).getMaxStorageInMega(), c.getAdditionalStorage());
	}

	static boolean storageAvailable(long usedMB, int maxMB, int additionalMB) {
		return usedMB < (long) maxMB + additionalMB;
	}
}
