/*
 * Polls one mailbox over POP3 or IMAP, works out which messages are new, turns each new message
 * into a Content object and passes it to every registered Listener. check() first claims a
 * per-mailbox lock in a static table shared by all instances, then opens the store and folder and
 * dispatches by store type. The POP3-with-UIDL and IMAP paths hand parsing to a background thread,
 * and that thread later closes the folder and store and releases the lock. The other paths do this
 * in check()'s finally block. Counters are kept in the bound HTTP session, and the last-seen UIDs
 * or message counts are saved per address through the email DAO.
 */
package com.fentenia.server.mail;

import com.common.server.CommonServlet;
import com.common.utils.StringUtils;
import com.fentenia.data.MailBox;
import com.fentenia.server.DaoManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.HeaderTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.SearchTerm;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Runs check() as a thread. Listeners are read while messages are processed, so register them
 * before start() or check().
 */
public class MailChecker
  extends Thread
{
  static Log _logger = LogFactory.getLog(MailChecker.class);
  
  public static final String UIDL = "UIDL";
  public static final String TOKEN_TICKET_ID = "[Ticket:";
  public static final String TOKEN_TICKET_ID_END = "]";
  private static final String ORIGINAL_TICKET_CONTENTS = "Original_Ticket_Contents";
  
  /**
   * Receives one Content per accepted message. It is called on whichever thread parses the batch,
   * so a slow listener delays the messages after it.
   */
  public static abstract interface Listener {
    abstract void execute(Content content);
  }
  
  private long _customerID;
  private MailBox _settings;
  private List<Listener> _listeners = new ArrayList();
  /**
   * Maps a mailbox to the time in milliseconds when its current check began. This acts as a lock
   * across every instance, keyed by MailBox equality, and is guarded by the class monitor in
   * isChecking and closeResources.
   */
  private static Hashtable<MailBox, Long> _checkingBoxes = new Hashtable();
  
  /**
   * May be null, in which case both session counters are skipped and return -1.
   */
  private HttpSession _session;
  /**
   * Session attribute names; updateCheckedMailBox and countNewMsgs use the same strings as
   * literals.
   */
  public static final String BOX_COUNT = "mail.count";
  public static final String BOX_CHECKED = "mail.checked";
  public static final String NEW_MSGS = "mail.new";
  
  public MailChecker(MailBox settings, long customerID, HttpSession session) {
    _settings = settings;
    _customerID = customerID;
    _session = session;
  }
  

  public void run()
  {
    check();
  }
  
  /**
   * Creates a fresh Session per call and returns an unconnected store, or null when no settings or
   * server are set. check() treats that null as nothing to do. For example, protocol "IMAP" with
   * secure on sets mail.imap.host, mail.imap.port and an SSL socket factory with fallback
   * disabled, so no plain-text connection is attempted.
   */
  private Store getStore() throws NoSuchProviderException {
    Properties props = new Properties();
    if ((_settings == null) || (_settings.getServer() == null)) {
      return null;
    }
    
    _logger.debug("Checking new mail");
    
    String protocol = _settings.getProtocol();
    if (protocol == null) {
      protocol = "POP3";
    }
    // JavaMail property keys and provider names are lower case, so "POP3" must become "pop3".
    protocol = protocol.toLowerCase();
    props.setProperty("mail." + protocol + ".host", _settings.getServer());
    props.setProperty("mail." + protocol + ".port", String.valueOf(_settings.getPort()));
    
    if (_settings.isSecure()) {
      props.setProperty("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      props.setProperty("mail." + protocol + ".socketFactory.fallback", "false");
    }
    
    Session session = Session.getInstance(props);
    return session.getStore(protocol);
  }
  
  /**
   * No UID is passed, so checkMessage takes each message id from its Message-ID header.
   */
  private void checkMessages(Message[] messages)
    throws IOException
  {
    for (Message msg : messages) {
      checkMessage(msg, null);
    }
  }
  
  /**
   * Builds a Content from one message and fires every listener with it. Messages whose first
   * sender is missing or not an InternetAddress are skipped silently, and so are messages removed
   * from the folder meanwhile. IOExceptions propagate; any other failure is logged and the message
   * is dropped. A non-null uid replaces the Message-ID header as the message id.
   */
  private void checkMessage(Message msg, String uid) throws IOException { try {
      Content content = new Content();
      Address[] fromAddress = null;
      
      InternetAddress from = null;
      try {
        fromAddress = msg.getFrom();
        if ((fromAddress != null) && (fromAddress.length > 0)) {
          from = (InternetAddress)fromAddress[0];
        }
        if (from == null) {
          return;
        }
        content.setRecipients(msg.getAllRecipients());
      }
      catch (Exception ex) {
        return;
      }
      
      content.setEmail(from.getAddress());
      
      // Fills the text body, attachments and embedded images before the header fields are set.
      dumpPart(msg, content);
      // The subject is decoded first and then HTML-escaped, because listeners receive it as
      // display-ready text.
      content.setSubject(StringUtils.escapeHtmlSpecialChars(processMimeEncodedText(msg.getSubject())));
      
      content.setDate(msg.getSentDate());
      

      String messageId = getMessageId(msg, uid);
      if ((messageId != null) && (messageId.length() > 0)) {
        content.setMessageId(messageId);
      }
      
      String[] arrs = msg.getHeader("In-Reply-To");
      // Only the first value of a repeated header is kept.
      String inReplyTo = arrs == null ? null : arrs[0];
      content.setInReplyTo(inReplyTo);
      
      arrs = msg.getHeader("References");
      String ref = arrs == null ? null : arrs[0];
      content.setReferences(ref);
      
      for (Listener listener : _listeners) {
        _logger.debug("executing listener...");
        listener.execute(content);
      }
    }
    catch (IOException ie) {
      throw ie;
    }
    catch (MessageRemovedException me) {}catch (Exception e) {
      _logger.warn("", e);
    }
  }
  
  /**
   * Decodes only when the whole string is wrapped as one encoded word and contains spaces; the
   * spaces become =20 so MimeUtility accepts them. For example "=?UTF-8?Q?a b?=" becomes
   * "=?UTF-8?Q?a=20b?=" and decodes to "a b". Any other text is returned unchanged, null returns
   * "", and an unknown charset returns the =20 form.
   */
  public static String processMimeEncodedText(String text) {
    if (text == null) {
      return "";
    }
    if ((text.startsWith("=?")) && (text.endsWith("?="))) {
      if (text.contains(" ")) {
        text = StringUtils.replaceString(text, " ", "=20");
        try {
          return MimeUtility.decodeText(text);
        } catch (UnsupportedEncodingException e) {
          return text;
        }
      }
    }
    return text;
  }
  
  // A mailbox stays locked for 20 minutes unless released earlier.
  private static synchronized boolean isChecking(MailBox settings)
  {
    // A check that started under 1,200,000 ms ago holds the box. An older entry counts as stale
    // and is overwritten with the current time, which takes over the lock. The test and the put
    // are atomic because the method is synchronized on the class.
    Long time = _checkingBoxes.get(settings);
    if ((time != null) && (System.currentTimeMillis() - time.longValue() < 1200000L)) {
      _logger.warn("Mailbox locked:" + settings);
      return true;
    }
    
    _checkingBoxes.put(settings, Long.valueOf(System.currentTimeMillis()));
    return false;
  }
  
  /**
   * Kept as fields so that closeResources, which may run on a worker thread, can close what
   * check() opened.
   */
  Store _store = null;
  Folder _inbox = null;
  
  public void check() {
    // When another check holds the box, only the checked counter is bumped. The lock entry is left
    // alone so its owner keeps it.
    if (isChecking(_settings))
    {
      updateCheckedMailBox();
      _logger.info("In the process of checking, return. " + _settings);
      return;
    }
    
    // Becomes true once a worker thread owns closing the folder and store and releasing the lock;
    // finally must then leave them open.
    boolean delayClosingResource = false;
    try {
      _logger.debug("MailChecker.check for " + _settings);
      Store store = null;
      Folder inbox = null;
      
      store = getStore();
      // Stored before the null test so closeResources sees the same store on every exit path.
      _store = store;
      
      if (store == null) {
        return;
      }
      try {
        store.connect(_settings.getServer(), _settings.getUsername(), _settings.getPassword());
      } catch (MessagingException me) {
        _logger.info("MailBox:" + _settings);
        
        // Separates an unreachable host from login and protocol errors in the log. The return
        // still passes through finally, which releases the lock.
        if ((me.getNextException() instanceof ConnectException)) {
          _logger.warn("Couldn't connect to mail server - " + _settings.getServer() + ":" + 
            _settings.getPort());
        } else
          _logger.warn("Connection error: " + me.getMessage());
        return;
      }
      
      inbox = store.getFolder(_settings.getFolder());
      _inbox = inbox;
      
      if (inbox == null) {
        _logger.debug("No inbox");
        return;
      }
      if (!inbox.isOpen()) {
        // Opens in read-write mode so messages can later be flagged DELETED and expunged.
        inbox.open(2);
      }
      

      // Any other store type checks nothing; finally closes the resources.
      if ((store instanceof POP3Store)) {
        delayClosingResource = checkPOP3MailBox((POP3Store)store, (POP3Folder)inbox);
      } else if ((store instanceof IMAPStore))
        delayClosingResource = checkIMAPMailBox((IMAPFolder)inbox);
    } catch (SQLException sqle) {
      _logger.error("", sqle);
      int code = sqle.getErrorCode();
      _logger.warn("FBSQLException, error code:" + code);
      if (code == 335544878L) {
        _logger.warn("SQL update deadlock error");
      }
      
    }
    catch (MessagingException me)
    {
      _logger.warn("Folder:" + _settings.getFolder() + ". store.getFolder: " + me.getMessage());
    } catch (Exception e) {
      _logger.error("", e);
    } finally {
      // Runs on every exit, early returns included, so the checked counter rises exactly once per
      // call.
      updateCheckedMailBox();
      
      if (!delayClosingResource) {
        closeResources();
      }
    }
  }
  
  /**
   * Releases the lock first, so a new check can start even if closing fails. close(true) expunges
   * messages flagged DELETED, and this happens only for the hosted edition with a localhost
   * server, the same condition under which the POP3 worker flags them. Otherwise deleted flags are
   * discarded.
   */
  private void closeResources() {
    synchronized (MailChecker.class) {
      _checkingBoxes.remove(_settings);
      _logger.info("Remove from checkingBoxes:" + _settings.getEmail());
    }
    if (_inbox != null) {
      try {
        if (_inbox.isOpen()) {
          if ((CommonServlet.getConfig().isHostedEdition()) && ("localhost".equals(_settings.getServer())))
          {

            _inbox.close(true);
          } else {
            _inbox.close(false);
          }
        }
      } catch (MessagingException e) {
        _logger.error("", e);
      }
    }
    if (_store != null) {
      try {
        _store.close();
      } catch (MessagingException e) {
        _logger.error("", e);
      }
    }
  }
  
  /**
   * Compares each message's UID with the space-separated list saved on the last run. Unseen
   * messages are counted and parsed on a worker thread, and the method returns true when that
   * thread was started. After processing, the full current UID list replaces the stored one, so
   * UIDs of messages no longer on the server drop out. Servers without UIDL fall back to
   * checkPOP3MailBoxNoUIDL, which runs synchronously.
   */
  private boolean checkPOP3MailBox(POP3Store store, POP3Folder folder) throws MessagingException, SQLException
  {
    boolean delayClosingResources = false;
    Map capabilities = store.capabilities();
    if (capabilities.containsKey("UIDL")) {
      try {
        Message[] msgs = folder.getMessages();
        _logger.debug(_settings.getEmail() + ".messages.size: " + msgs.length);
        
        FetchProfile profile = new FetchProfile();
        // Fetches all UIDs in one batch rather than one server round trip per getUID call.
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(msgs, profile);
        

        String oldUids = DaoManager.getInstance().getEmailDao(_customerID).getUIDs(_settings.getEmail());
        
        int newMessageCount = 0;
        final ArrayList<Message> newMessages = new ArrayList();
        StringBuilder sb = new StringBuilder();
        // With no stored list, as on a first run, every message counts as new.
        if ((oldUids == null) || (oldUids.trim().length() == 0)) {
          newMessageCount = msgs.length;
          Collections.addAll(newMessages, msgs);
          for (Message m : msgs) {
            String uid = folder.getUID(m);
            sb.append(uid).append(" ");
          }
        } else {
          for (Message m : msgs) {
            try {
              String uid = folder.getUID(m);
              // The UID is recorded before the newness test, so the saved list holds old and new
              // UIDs alike. A message whose UID lookup fails is left out of both.
              sb.append(uid).append(" ");
              if (!containsUid(oldUids, uid)) {
                newMessageCount++;
                newMessages.add(m);
              }
            }
            catch (MessagingException e) {
              _logger.warn("", e);
            }
          }
        }
        
        // Returning false here lets check() close the resources itself.
        if (newMessageCount <= 0) {
          _logger.debug("No new email for " + _settings.getEmail());
          countNewMsgs(0);
          return delayClosingResources;
        }
        
        countNewMsgs(newMessageCount);
        
        // The worker thread closes the folder and store when done.
        delayClosingResources = true;
        new Thread()
        {
          public void run() {
            try { try {
                // Excludes messages whose internal marker header matches "true".
                SearchTerm term = new HeaderTerm("ihelpdesk.internal", "true");
                term = new NotTerm(term);
                // The one-element array is reused so the search tests one message at a time and
                // checkMessage receives it with its own UID.
                Message[] msgArray = new Message[1];
                for (Message m : newMessages) {
                  String uid = folder.getUID(m);
                  String msgId = getMessageId(m, uid);
                  // With a UID present, getMessageId returns the UID, so this skips messages whose
                  // UID hash already has a ticket.
                  if (exists(msgId)) {
                    continue;
                  }
                  try {
                    if ((oldUids != null) && (containsUid(oldUids, uid))) {
                      continue;
                    }
                    msgArray[0] = m;
                    try {
                      Message[] results = folder.search(term, msgArray);
                      if ((results != null) && (results.length > 0)) {
                        checkMessage(results[0], uid);
                      }
                    } catch (Exception e) {
                      _logger.warn("Folder:" + _settings.getFolder() + ". store.search: " + e.getMessage());
                    }
                    
                    // Flags messages for removal only when hosted with a localhost server.
                    // closeResources expunges them with close(true).
                    if ((CommonServlet.getConfig().isHostedEdition()) && (_settings.getServer().equals("localhost")))
                    {

                      m.setFlag(Flags.Flag.DELETED, true);
                    }
                  } catch (Exception e) {
                    _logger.error("", e);
                  }
                }
              } catch (Exception e) {
                _logger.error("", e);
              }
            } finally
            {
              // The UID list is saved even when processing failed. Messages that threw are
              // therefore treated as seen on the next run.
              closeResources();
              try {
                DaoManager.getInstance().getEmailDao(_customerID)
                  .setUIDs(_settings.getEmail(), sb.toString());
              } catch (SQLException e) {
                _logger.error("Failed to store uids");
              }
            }
          }
        }.start();
      } catch (MessagingException me) {
        _logger.warn("Folder:" + _settings.getFolder() + ". store.getFolder: " + me.getMessage());
        return delayClosingResources;
      }
    } else {
      _logger.info(_settings.getEmail() + " does not support UIDL. ");
      checkPOP3MailBoxNoUIDL(folder);
    }
    return delayClosingResources;
  }
  
  /**
   * Stores one number, the highest UID seen. A null value (first run) fetches every message;
   * otherwise UIDs from the stored value plus one to the end are requested. For example, a stored
   * "120" with new UIDs 121 to 125 saves "125" before parsing starts, so a message that fails to
   * parse is not retried. Returns true when a worker thread took over closing.
   */
  private boolean checkIMAPMailBox(IMAPFolder folder) throws SQLException { boolean delayClosingResources = false;
    try {
      Message[] msgs = null;
      String lastUid = DaoManager.getInstance().getEmailDao(_customerID).getUIDs(_settings.getEmail());
      long lastFetch = -1L;
      if (lastUid == null) {
        msgs = folder.getMessages();
      } else {
        _logger.info("lastFetch: " + lastUid);
        lastFetch = Long.parseLong(lastUid);
        if (lastFetch > 0L) {
          msgs = folder.getMessagesByUID(lastFetch + 1L, -1L);
        }
      }
      
      if ((msgs != null) && (msgs.length > 0)) {
        long last = folder.getUID(msgs[(msgs.length - 1)]);
        // An IMAP n:* range can return the newest message even when nothing is newer, which is why
        // this checks last > lastFetch.
        if ((lastFetch == -1L) || (last > lastFetch)) {
          DaoManager.getInstance().getEmailDao(_customerID).setUIDs(_settings.getEmail(), String.valueOf(last));
          _logger.debug(_settings.getEmail() + ".new email count: " + msgs.length);
          
          SearchTerm term = new HeaderTerm("ihelpdesk.internal", "true");
          term = new NotTerm(term);
          // The filter runs after the UID is saved, so internal messages still advance the stored
          // position.
          msgs = folder.search(term, msgs);
          
          countNewMsgs(msgs.length);
          
          // Final copy needed so the anonymous thread can capture the filtered array.
          final Message[] toCheck = msgs;
          
          delayClosingResources = true;
          new Thread()
          {
            public void run() {
              try {
                // Duplicates are filtered out before any listener runs, using the same UID-hash
                // lookup as the POP3 path.
                ArrayList<Message> checkList = new ArrayList();
                for (Message m : toCheck) {
                  try {
                    String msgID = getMessageId(m, String.valueOf(folder.getUID(m)));
                    if (!exists(msgID)) {
                      checkList.add(m);
                    }
                  }
                  catch (Exception e)
                  {
                    MailChecker._logger.error("Failed to check list 9. " + e.getMessage());
                  }
                }
                
                for (Message m : checkList) {
                  try {
                    checkMessage(m, String.valueOf(folder.getUID(m)));
                  } catch (Exception e) {
                    MailChecker._logger.error("", e);
                  }
                }
              }
              finally {
                closeResources();
              }
            }
          }.start();
          return delayClosingResources;
        }
      }
      else {
        _logger.debug("No new email for " + _settings.getEmail());
      }
      // Reached when nothing is newer than the stored UID, including the case where only the
      // already-seen last message came back.
      countNewMsgs(0);
    }
    catch (MessagingException me) {
      _logger.warn("Folder:" + _settings.getFolder() + ". store.getFolder: " + me.getMessage());
    }
    return delayClosingResources;
  }
  
  /**
   * Without UIDL, stores the message count and treats message numbers above it as new. For
   * example, a stored 10 with a count of 14 fetches messages 11 to 14 and saves 14. Everything
   * runs on the calling thread, so check() closes the resources afterwards.
   */
  private void checkPOP3MailBoxNoUIDL(POP3Folder folder) throws SQLException {
    try {
      Message[] msgs = null;
      String lastMsgNum = DaoManager.getInstance().getEmailDao(_customerID).getUIDs(_settings.getEmail());
      int count = folder.getMessageCount();
      if (lastMsgNum == null) {
        msgs = folder.getMessages();
      } else if (count >= 0) {
        int lastFetch = Integer.parseInt(lastMsgNum);
        msgs = folder.getMessages(lastFetch + 1, count);
      }
      
      if ((msgs != null) && (msgs.length > 0)) {
        DaoManager.getInstance().getEmailDao(_customerID).setUIDs(_settings.getEmail(), String.valueOf(count));
        _logger.debug(_settings.getEmail() + ".new email count: " + msgs.length);
        
        SearchTerm term = new HeaderTerm("ihelpdesk.internal", "true");
        term = new NotTerm(term);
        
        msgs = folder.search(term, msgs);
        
        countNewMsgs(msgs.length);
        
        checkMessages(msgs);
      } else {
        _logger.debug("No new email for " + _settings.getEmail());
        countNewMsgs(0);
      }
    } catch (MessagingException me) {
      _logger.warn("Folder:" + _settings.getFolder() + ". store.getFolder: " + me.getMessage());
    } catch (IOException e) {
      _logger.error("IO error", e);
    }
  }
  
  public static void dumpPart(Part part, Content content) throws IOException {
    dumpPart(part, content, false);
  }
  
  /**
   * Walks the MIME tree depth-first, setting the Content text from text bodies and collecting
   * attachments and inline parts. Every branch cuts text at the quoted-original marker. If a
   * marker span splits the text, the part before the span is kept; otherwise the text is cut at
   * the first bare marker. IOExceptions propagate; other errors are logged and that part is
   * skipped.
   */
  public static void dumpPart(Part part, Content content, boolean deeper) throws IOException
  {
    try {
      String contentType = part.getContentType();
      
      String filename = part.getFileName();
      if (filename != null) {
        filename = MimeUtility.decodeText(filename);
      }
      
      if (part.isMimeType("text/plain")) {
        String s = (String)part.getContent();
        

        // Cut off the quoted original ticket contents
        int i = s.indexOf("Original_Ticket_Contents");
        if (i >= 0) {
          // Matches a span tag whose only content is the marker surrounded by runs of '=', commas
          // or whitespace.
          String[] tokens = s.split("<span[^>]+>[=,\\n,\\s,\\r,\\t]+Original_Ticket_Contents[=,\\n,\\s,\\r,\\t]+</span>");
          if (tokens.length >= 2) {
            s = tokens[0];
          } else
            s = s.substring(0, i);
        }
        // Plain text is HTML-escaped and its newlines become <br/>, so it can be shown the same
        // way as HTML bodies. HTML bodies are stored unchanged.
        s = StringUtils.escapeHtmlSpecialChars(s);
        
        // A text part with a file name is treated as a file, not as the body; the disposition
        // handling below can attach it instead.
        if (filename == null) {
          content.setText(s.replaceAll("\n", "<br/>"));
        }
      }
      else if (part.isMimeType("multipart/*")) {
        Multipart mp = (Multipart)part.getContent();
        if (part.isMimeType("multipart/alternative"))
        {
          // Only the last alternative is parsed. MIME orders alternatives from plainest to
          // richest, so this usually picks the HTML body.
          dumpAlternativePart(part, content);

        }
        else
        {
          int count = mp.getCount();
          for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mp.getBodyPart(i);
            dumpPart(bodyPart, content, true);
          }
        }
      }
      else if (part.isMimeType("message/rfc822")) {
        dumpPart((Part)part.getContent(), content, true);
      }
      else if (part.isMimeType("text/html")) {
        String s = (String)part.getContent();
        
        int i = s.indexOf("Original_Ticket_Contents");
        if (i >= 0) {
          String[] tokens = s.split("<span[^>]+>[=,\\n,\\s,\\r,\\t]+Original_Ticket_Contents[=,\\n,\\s,\\r,\\t]+</span>");
          if (tokens.length >= 2) {
            s = tokens[0];
          } else
            s = s.substring(0, i);
        }
        if (filename == null) {
          content.setText(s);
        }
      } else if (part.isMimeType("text/calendar")) {
        // Only stream content is read, using the platform default charset.
        Object o = part.getContent();
        if ((o instanceof InputStream)) {
          InputStream is = (InputStream)o;
          

          BufferedReader bis = new BufferedReader(new InputStreamReader(is));
          
          String line = null;
          
          StringBuilder buf = new StringBuilder();
          
          // Collect the DESCRIPTION property up to the next upper-case property name
          boolean start = false;
          while ((line = bis.readLine()) != null) {
            if ((!start) && (line.startsWith("DESCRIPTION:"))) {
              buf.append(line.substring("DESCRIPTION:".length()));
              start = true;
            } else if (start) {
              int pos = line.indexOf(":");
              if (pos > 0) {
                String token = line.substring(0, pos);
                // A line continues the description unless its prefix before ':' is entirely upper
                // case. For example "SUMMARY:x" stops the loop, while "see mailto:x" is appended.
                if (token.toUpperCase().equals(token))
                  break;
              }
              buf.append(line);
            }
          }
          content.setText(buf.toString());
        }
      }
      else {
        Object o = part.getContent();
        if ((o instanceof String)) {
          String s = (String)o;
          
          int i = s.indexOf("Original_Ticket_Contents");
          if (i >= 0) {
            String[] tokens = s.split("<span[^>]+>[=,\\n,\\s,\\r,\\t]+Original_Ticket_Contents[=,\\n,\\s,\\r,\\t]+</span>");
            if (tokens.length >= 2) {
              s = tokens[0];
            } else
              s = s.substring(0, i);
          }
          if (filename == null) {
            content.setText(s);
          }
        } else if ((o instanceof InputStream)) {}
      }
      // Multipart containers are never attached themselves; only their leaves are, through
      // recursion.
      if (part.isMimeType("multipart/*"))
      {
        return;
      }
      
      if (contentType.contains("multipart"))
      {
        return;
      }
      

      // An "attachment" disposition is always attached. A missing disposition attaches only stream
      // (binary) content. Any "inline" MimePart, text included, is registered as an embedded image
      // by its Content-ID.
      String disp = part.getDisposition();
      if ("attachment".equalsIgnoreCase(disp)) {
        if ((part instanceof MimePart)) {
          content.addAttach((MimePart)part);
        }
      } else if (disp == null) {
        if ((part.getContent() instanceof InputStream)) {
          if ((part instanceof MimePart)) {
            content.addAttach((MimePart)part);
          }
        }
      } else if (("inline".equalsIgnoreCase(disp)) && 
        ((part instanceof MimePart)))
      {

        content.addEmbeddedImage((MimePart)part);
        _logger.debug("Content-ID: " + ((MimePart)part).getContentID());
      }
    }
    catch (IOException ie)
    {
      throw ie;
    }
    catch (Exception e) {
      if ((part instanceof Message)) {
        _logger.warn("Couldn't decode MIME part. Error: " + e.getMessage() + ". Message Number:" + ((Message)part).getMessageNumber());
      } else
        _logger.warn("Couldn't decode MIME part. Error: " + e.getMessage());
    }
  }
  
  /**
   * An empty multipart makes getBodyPart(-1) throw; the calling dumpPart logs this and skips the
   * part.
   */
  private static void dumpAlternativePart(Part part, Content content)
    throws Exception
  {
    Multipart mp = (Multipart)part.getContent();
    BodyPart bodyPart = mp.getBodyPart(mp.getCount() - 1);
    dumpPart(bodyPart, content, true);
  }
  
  private static void pr(String s) {}
  
  public void addListener(Listener l)
  {
    _listeners.add(l);
  }
  
  /**
   * Increments the session count of finished checks and returns the new value, or -1 when there is
   * no session or the update fails.
   */
  private synchronized int updateCheckedMailBox()
  {
    try {
      if (_session == null) {
        return -1;
      }
      Integer c = (Integer)_session.getAttribute("mail.checked");
      if (c == null)
        c = Integer.valueOf(0);
      _session.setAttribute("mail.checked", ++c);
      return c.intValue();
    } catch (Exception e) {
      _logger.error("", e);
    }return -1;
  }
  
  /**
   * Adds to a running total, so calls with 3 and then 2 leave the attribute at 5; a zero call only
   * initialises it.
   */
  private synchronized int countNewMsgs(int newMsgs)
  {
    if (_session == null)
      return -1;
    Integer c = (Integer)_session.getAttribute("mail.new");
    if (c == null) {
      c = Integer.valueOf(0);
    }
    c = Integer.valueOf(c.intValue() + newMsgs);
    _session.setAttribute("mail.new", c);
    return c.intValue();
  }
  
  /**
   * A non-null uid always wins. Otherwise the MIME Message-ID is used, or the first Message-ID
   * header for other message types, and a MessagingException yields null.
   */
  private String getMessageId(Message msg, String uid) {
    if (uid != null) {
      return uid;
    }
    String msgId = null;
    try {
      if ((msg instanceof MimeMessage)) {
        msgId = ((MimeMessage)msg).getMessageID();
      } else {
        String[] msgHeaderID = msg.getHeader("Message-ID");
        msgId = msgHeaderID[0];
      }
    } catch (MessagingException e) {
      _logger.debug("", e);
    }
    return msgId;
  }
  
  /**
   * Matches exact whitespace-separated tokens, so "a1 b2 " contains "b2" but not "b".
   */
  private static boolean containsUid(String uids, String uid) {
    for (String s : uids.trim().split("\\s+")) {
      if (uid.equals(s)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Ticket lookups use the MD5 hex of the id. A null or empty id reports false, so such messages
   * are always processed.
   */
  private boolean exists(String msgId)
  {
    if ((msgId != null) && (msgId.length() > 0)) {
      msgId = DigestUtils.md5Hex(msgId);
      return DaoManager.getInstance().getTicketDao(_customerID).ticketExist(msgId);
    }
    return false;
  }
  


  static
  {
    // Allows encoded words inside other words to be decoded. The setting is JVM-wide and takes
    // effect once this class loads.
    System.setProperty("mail.mime.decodetext.strict", "false");
  }
  
  public static void main(String[] args) {}
}
