/*
 * Polls customer mailboxes and turns each fetched message into a helpdesk ticket or a reply
 * comment, and also builds and sends account-validation mail. A single engine object keeps one
 * java.util.Timer per customer ID. start schedules every active customer, or customer 0 outside
 * MSP edition, and each timer task re-reads the check interval, rescheduling if it changed, before
 * calling checkMail. checkMail runs a MailChecker per mailbox, whose listener passes each parsed
 * Content to resolveContent; that method filters the sender, finds or creates the user, and then
 * either replies to the ticket named in the subject or reply headers or stores a new ticket.
 * Attachments and inline images are saved through TicketFile, and cid: image references in the
 * HTML body are rewritten to AttachServlet URLs.
 */
package com.fentenia.server.mail;

import com.common.client.data.AppEdition;
import com.common.client.data.Customer;
import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.MailSender;
import com.common.server.ServerBundle;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.MailBox;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketFile;
import com.fentenia.util.SimpleEncrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class EmailEngine {
	
	static Log _logger = LogFactory.getLog(EmailEngine.class);
	
	/**
	 * Created lazily by getInstance; the private constructor leaves that method as the only way to
	 * obtain the engine.
	 */
	private static EmailEngine _instance;
	
	// customer ID --> Timer
	private Map<Long, Timer> _timers = new Hashtable<Long, Timer>();
	
	private EmailEngine() {
	}

	/**
	 * @return the singleton object
	 */
	public static EmailEngine getInstance() {
		// Built on the first call; every later call returns the same object.
		if (_instance == null)
			_instance = new EmailEngine();
		
		return _instance;
	}

	/**
	 * Each customer's first check runs at once, because scheduleCheckMail uses an initial delay of
	 * 0.
	 */
	public void start() {
		checkAllMail();
	}
	
	public void stop() {
		// Timers are cancelled but kept in the map; a later scheduleCheckMail or removeTimer for a
		// customer cancels its entry again, which has no further effect.
		for (Timer t : _timers.values()) {
			t.cancel();
		}
	}

	private void checkAllMail() {
		try {
		    // In MSP edition each customer gets its own timer; other editions use the single
		    // customer ID 0.
		    if (CommonServlet.getConfig().isMSPEdition()) {
				List<Customer> customers = CustomerDao.getInstance()
						.getAllCustomers();
				
				_logger.info("EmailEngine.customer.count:" + customers.size());

				for (Customer customer : customers) {
					// Expired or suspended customers get no timer here; their mail is only polled
					// if scheduleCheckMail is called for them elsewhere.
					if (customer.isExpired() || customer.isSuspended())
						continue;

					scheduleCheckMail(customer.getId());
				}
			} else {
				scheduleCheckMail(0);
			}
			
		} catch (Exception e) {
			// A failure in the lookup or in any one schedule is logged, and the customers after it
			// in the list are not scheduled.
			_logger.error("", e);
		}
	}

	/**
	 * @param customerID
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	public void scheduleCheckMail(long customerID) throws NamingException, SQLException {
		// An interval of zero or less turns checking off and returns before the cancel below, so
		// an existing timer for this customer keeps running.
		int interval = DaoManager.getInstance().getCustomerDao()
				.getCheckInterval(customerID);

		// disable email checking
		if (interval <= 0) {
		    _logger.info("No email checking for customer:" + customerID);
			return;
		}
		
		Timer timer = _timers.get(customerID);
		// Cancelling the previous timer first means a reschedule does not leave the old timer
		// polling next to the new one.
		if (timer != null)
			timer.cancel();

		
		timer = new Timer();
		_timers.put(customerID, timer);
		// The interval is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms between runs, the first
		// run starting immediately. The task gets its own timer so it can cancel it from inside
		// run.
		timer.scheduleAtFixedRate(
				new EmailTimerTask(timer,interval, customerID), 0,
				interval * 60 * 1000);
	}


	/**
	 * @param customerId
	 * @return
	 */
	public static boolean hasOtherMailbox(long customerId) {
        // Counts mailboxes the same way checkMail does, skipping a localhost server in Hosted
        // edition; a SQLException leaves the count at 0, so the result is false.
        boolean hasOtherEmail = false;
        HashSet<MailBox> mails = null;
        int count = 0;
        try {
            mails = DaoManager.getInstance().getEmailDao(customerId)
                    .getEmails();
                        
            for (MailBox mail : mails) {
                // Skip localhost mailbox if is on Hosted Edition
                if (CommonServlet.getConfig().isHostedEdition()
                        && mail.getServer().equals("localhost"))
                    continue;

                
                count++;
            }
        } catch (SQLException e) {
        }
		if (count > 0) {
			hasOtherEmail = true;
		}
        return hasOtherEmail;
	}
	
	
	/**
	 * Check mail right now.
	 * 
	 * @param customerId
	 * @param thread
	 * @param session 
	 * @return
	 */
	public boolean checkMail(final long customerId, boolean thread,
			HttpSession session) {
		// The mail.checked and mail.new attributes are removed before this run begins, so values
		// from an earlier check do not remain in the session.
		if (session != null) {
			session.removeAttribute("mail.checked");
			session.removeAttribute("mail.new");
		}

		HashSet<MailBox> mails = null;
        int count = 0;
		try {
			mails = DaoManager.getInstance().getEmailDao(customerId)
					.getEmails();
						
			for (final MailBox mail : mails) {
				// Skip localhost mailbox if is on Hosted Edition
				if (CommonServlet.getConfig().isHostedEdition()
						&& mail.getServer().equals("localhost"))
					continue;

				
				count++;
				// One checker per mailbox; the loop variable is final so the listener can pass
				// this mailbox's address to resolveContent as mailboxEmail.
				MailChecker mailChecker = new MailChecker(mail, customerId, session);
				mailChecker.addListener(new MailChecker.Listener() {
					public void execute(Content c) {
						// Any exception from resolving one message is logged here and is not
						// thrown back into the checker.
						try {
							EmailEngine.resolveContent(customerId, c, mail
									.getEmail());
						} catch (Exception e) {
							_logger.error("listener execute", e);
						}
					}
				});
				
				// The timer task passes true, which calls start; false calls check directly in
				// this method.
				if (thread)
					mailChecker.start();
				else
					mailChecker.check();
			}
			
			if (session != null) {
				// mail.count is the number of mailboxes handed to a checker, after the
				// Hosted-edition localhost skip.
				session.setAttribute("mail.count", count);
			}
		} catch (SQLException e) {
			_logger.error("", e);
			return false;
		}
		
		// True only when at least one mailbox was checked; a SQLException from the mailbox lookup
		// returns false.
		return  count > 0;
	}

    public void removeTimer(long customerID) {
        // Removes the timer from the map as well as cancelling it; an unknown customer ID does
        // nothing.
        Timer timer = _timers.remove(customerID);
        if (timer != null)
            timer.cancel();
    }

    /**
     * The task keeps the timer that runs it, plus the interval it was scheduled with, so each run
     * can detect a changed setting.
     */
    class EmailTimerTask extends TimerTask {
        
        Timer _timer;
        int _interval;
        long _customerID;

        public EmailTimerTask(Timer originalTimer, int interval, long customerID) {
            _timer = originalTimer;
            _interval = interval;
            _customerID = customerID;
        }
        
        @Override
        public void run() {
            try {
                // The interval is read again on every run. When it differs, this timer is
                // cancelled and scheduleCheckMail starts a new one, or none if the new value is 0
                // or less, and this run skips the mail check.
                int interval = DaoManager.getInstance().getCustomerDao().getCheckInterval(_customerID);
                if (interval != _interval) {
                    _logger.info("Interval changed, new interval is " + interval + "; To start a new timer.");
                    _timer.cancel();
                    scheduleCheckMail(_customerID);
                    return;
                }
                // A null session means no session attributes are read or written during a timed
                // check.
                checkMail(_customerID, true, null);
            } catch (Exception se) {
                // catch everything so the timer keeps running
                _logger.error("", se);
            }     
            
        }
    }
    
    /**
     * Subject tags are only trusted as ticket IDs when they have exactly this many digits, the
     * length of the sample literal (16).
     */
    private final static int TICKET_LENGTH = "1322972623694003".length();
    
    /**
     * Resolve email.
     * 
     * @param customerId
     * @param content : the content retrieved from email
     * @param mailboxEmail : the mailbox
     * @throws Exception 
     */
    public static void resolveContent(long customerId, Content content, String mailboxEmail) throws Exception {
    	// Senders rejected by the customer's email preference are dropped before any user, ticket
    	// or attachment work is done.
    	boolean allowed = DaoManager.getInstance().getPrefDao(customerId).emailAllowed(content.getEmail());
		
    	if (!allowed)
    		return;
    	
        // The ticket, including its saved attachment files, is built before the code knows whether
        // the mail is a reply; on the reply path it is never stored.
        Ticket ticket = createTicket(customerId, content, mailboxEmail);
        
        // setup create/modify date
        Date date = content.getDate();
        // Both the create date and the last-modified date follow the mail's date when it has one.
        if (date != null) {
            ticket.setCreateDate(date);
            ticket.setLastModifiedDate(date);
        }
        
        // The mail-parser rules must run before the user lookup because the mark-as value they set
        // decides which user the mail belongs to.
        DaoManager.getInstance().getTicketDao(customerId).getTicketRuler()
        	.applyMailParser(ticket);
        
        User user;
        
        // If ticket is for join Desk, the customer virtual user is used.
        if (ticket.getMarkAs() == Ticket.MARK_AS_NON_TICKET){
            // Mail marked as a non-ticket is attributed to the customer's virtual user, not to the
            // sender.
            user = DaoManager.getInstance().getUserDao(customerId).getCustomerVirtualUser();
        }
        else {
            String email = content.getEmail();
            user = DaoManager.getInstance().getUserDao(customerId)
            .getUser(email, true);

	        // User is not found
	        if (user == null) {
	            try {
	                // If createUser throws, user stays null and the mail is dropped below; if
	                // addUser throws, for example because another checker saved the same user
	                // first, the unsaved user from createUser is kept.
	                user = createUser(customerId, email, content);
	                user = DaoManager.getInstance().getUserDao(
	                        customerId).addUser(user, null);
	            } catch (Exception e) {
	                // it's possible that two threads create same user
	                _logger.warn("user exists, user:" + email
	                        + "; customerID:" + customerId);
	            }
	
	            // Update not verified user if someone send email to this email
	            // address
	        } else {
	            // If the address on the found user is unverified and the delete succeeds, a new
	            // user is created for it; a verified address or a failed delete keeps the found
	            // user.
	            UserEmail userEmail = user.getEmail(content.getEmail());
	            if (userEmail != null
	                    && !userEmail.isVerified()
	                    && DaoManager.getInstance().getUserDao(customerId)
	                            .deleteUserEmail(userEmail)) {
	
	                // re-create user
	                user = createUser(customerId, email, content);
	                user = DaoManager.getInstance().getUserDao(
	                        customerId).addUser(user, null);
	            }
	        }
        }
        
        // Mail with no user is dropped, which includes the case where createUser failed above.
        if (user == null)
            return;
            
        // find existing ticket for replying
        String strTicketID = null;
        if (content.getSubject() != null) {
        	// Example: subject "Re: [Ticket: 1234567890123456] help" yields "1234567890123456"
        	// after trimming; it is used only if every character is a digit and the length is
        	// exactly TICKET_LENGTH.
        	int index = content.getSubject().indexOf("[Ticket:");
        	if (index >= 0) {
        		int end = content.getSubject().indexOf("]", index);
        		if (end > 0) {
        			String text = content.getSubject().substring(
        					index + "[Ticket:".length(), end).trim();
        			if (StringUtils.isDigit(text)) {
        				// verify ticket
        				if (text.length() == TICKET_LENGTH)
        					strTicketID = text;
        			}
        		}
        	}
        }
        
        // find from In-Reply-To or References
        if (strTicketID == null) {
        	String text = null;
        	// In-Reply-To takes priority; References is read only when In-Reply-To is null.
        	if (content.getInReplyTo() != null) {
        		text = content.getInReplyTo();
        	}
        	
        	if (text == null) {
        		text = content.getReferences();
        	}
        	
        	if (text != null) {
	        	int pos = text.indexOf("@support.example"); // the Message-ID domain MailSender gives ticket mail
	        	
				// Expected form is "<ticket_" + mailbox + "_" + id + "@" + domain. For example
				// "<ticket_box_42@..." gives "box_42", which splits at the first underscore into
				// "box" and "42". A mailbox part containing "_" leaves a non-digit remainder, so
				// no ID is taken. Unlike the subject path, no length check is applied.
				if (text != null && text.startsWith("<ticket_") && pos > 0) {
					text = text.substring("<ticket_".length(), pos);
					pos = text.indexOf("_");
					if (pos > 0) {
						String mailbox = text.substring(0, pos);
						String strTid = text.substring(pos + 1);
						if (StringUtils.isDigit(strTid))
							strTicketID = strTid;
					}
				}
        	}
        }
         
        // Reply email
        if (strTicketID != null) {
        	// A digit string beyond long range makes parseLong throw NumberFormatException, and
        	// that exception leaves resolveContent.
        	long ticketID = Long.parseLong(strTicketID);
        	Ticket existingTicket = DaoManager.getInstance()
        			.getTicketDao(customerId).getTicketSummary(ticketID);
        	// An ID with no matching ticket falls through, and the mail becomes a new ticket.
        	if (existingTicket != null) {
        		replyTicket(existingTicket, content, user);
        		return;
        	}
        }
        
        ticket.setCreator(user);
        
        // Find compounding group from organization
        if (user.getOrganizations() != null) {
        	// Only the first organization that has a group sets the ticket's group; the rest are
        	// ignored.
        	for (Organization organization : user.getOrganizations()) {
        		// we only find the first group
        		if (organization.getGroup() != null) {
        			ticket.setGroup(organization.getGroup());
        			break;
        		}
        	}
        }
        
        DaoManager.getInstance().getTicketDao(customerId).addTicket(ticket, User.EMAIL);
        return;
    }
    
    /**
     * reply email.
     * 
     * @param ticket
     * @param content
     * @param user
     * @throws Exception
     */
    private static void replyTicket(Ticket ticket, Content content, User user)
    throws Exception {
    	// reopen ticket if it's closed
    	if (ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED)
    		DaoManager.getInstance().getTicketDao(ticket.getCustomerID())
    				.reopenTicket(ticket.getID(), user);
    	
    	// The comment takes the mail's date, the resolved user and the raw text; the text is
    	// rewritten below once the embedded image IDs are known.
    	TicketComment comment = new TicketComment();
    	comment.setDate(content.getDate());
    	comment.setCommenter(user);
    	comment.setTicketID(ticket.getID());
    	// set content
    	String description = content.getText();
    	comment.setContent(description);
    	
    	// add attaches
    	ArrayList<Attach> attaches = new ArrayList<Attach>();
    	// Each attachment gets a fresh ID, and a part with no file name is displayed under that
    	// ID, such as "1234"; encoded file names are decoded by MimeUtility.decodeText. A part for
    	// which createAttachFile returns null is left out.
    	if (content.getAttaches() != null && content.getAttaches().size() > 0) {
    		for (MimePart part : content.getAttaches()) {
    			Attach attach = new Attach();
    			attach.setID(Dao.nextID());
    			
    			attach.setDisplayName(part.getFileName() == null ? attach.getID() + ""
    					: MimeUtility.decodeText(part.getFileName()));
    			attach = TicketFile.createAttachFile(ticket.getCustomerID(),
						attach, ticket.getID(), part.getInputStream());
    			
    			if (attach != null)
    				attaches.add(attach);
    			
    		}
    		
    		comment.setAttaches(attaches);
    	}
    	
    	// add embedded images
    	List<MimePart> embeddedImages = content.getEmbeddedImages();
    	if (embeddedImages != null && embeddedImages.size() > 0) {
    		ArrayList<Attach> embeddedImagesAttach = new ArrayList<Attach>();
    		Map<String,Attach> map = new HashMap<String,Attach>(); 
    		for (MimePart part : embeddedImages) {
    			Attach attach = new Attach();
    			// NOTE: it's VERY IMPORTANT to set up type here.
    			attach.setType(1);
    			attach.setID(Dao.nextID());
    			
    			attach.setDisplayName(part.getFileName() == null ? attach.getID() + ""
    					: MimeUtility.decodeText(part.getFileName()));
    			attach = TicketFile.createAttachFile(ticket.getCustomerID(),
						attach, ticket.getID(), part.getInputStream());
    			
    			if (attach != null){
    				embeddedImagesAttach.add(attach);
    				String cid = part.getContentID();
    				//NOTE: a Content-Id is in format like "<xxxx>".
    				// DON'T mix it up with Attach ID.
    				if (cid != null){
    					// The angle brackets are cut off so the key matches the bare cid used in
    					// the HTML: "<img1@x>" becomes "img1@x".
    					map.put(cid.substring(1, cid.length() - 1), attach);
    				}
    			}
    			
    		}
    		
    		// Embedded images are appended to the same list that holds the plain attachments, so
    		// the comment stores both kinds in one list.
    		attaches.addAll(embeddedImagesAttach);
    		comment.setAttaches(attaches);
    		// The "comment" type puts attachType=comment in the generated URLs.
    		description = processEmbeddedImage(description, map, "comment");
        	comment.setContent(description);
    	}
    	
		// reply ticket
    	DaoManager.getInstance().getTicketDao(ticket.getCustomerID())
    			.replyTicket(comment);
    	
    }
    
    
    /**
     * Builds an unsaved ticket from the mail: the hashed message ID, subject, raw text, receiving
     * mailbox, sender and recipients, plus any attachment files written under the ticket's ID.
     */
    private static Ticket createTicket(long customerId, Content content, String email)
    		throws Exception {

        Ticket ticket = new Ticket();
        // The ID is assigned first because every createAttachFile call below files its attachment
        // under this ticket ID.
        ticket.setID(Dao.nextID());
        ticket.setCreateDate(content.getDate());
        // getMessageId returns the md5 hex that Content.setMessageId derives from the raw header
        // value.
        ticket.setMessageId(content.getMessageId());
        ticket.setSubject(content.getSubject());

        String description = content.getText();
        ticket.setDescription(description);

        ticket.setMailBox(email);
        ticket.setFrom(content.getEmail());
        
        ticket.setRecipients(content.getRecipients());
        
        // Indicate ticket is from email
        ticket.setFromEmail(true);

        // add attaches
        if (content.getAttaches() != null && content.getAttaches().size() > 0) {
    		ArrayList<Attach> attaches = new ArrayList<Attach>();
    		for (MimePart part : content.getAttaches()) {
    			Attach attach = new Attach();
    			attach.setID(Dao.nextID());
    			
    			attach.setDisplayName(part.getFileName() == null ? attach.getID() + ""
    					: MimeUtility.decodeText(part.getFileName()));
    			attach = TicketFile.createAttachFile(customerId,
						attach, ticket.getID(), part.getInputStream());
    			
    			if (attach != null)
    				attaches.add(attach);
    			
    		}
    		
    		ticket.setAttaches(attaches);
    	}

        // add embedded images
        List<MimePart> embeddedImages = content.getEmbeddedImages();
        if (embeddedImages != null && embeddedImages.size() > 0) {
            ArrayList<Attach> embeddedImagesAttach = new ArrayList<Attach>();
            Map<String,Attach> map = new HashMap<String,Attach>();
            for (MimePart part : embeddedImages) {
                Attach attach = new Attach();
                // NOTE: it's VERY IMPORTANT to set up type here.
                attach.setType(1);
                attach.setID(Dao.nextID());
                
                attach.setDisplayName(part.getFileName() == null ? attach.getID() + ""
                        : MimeUtility.decodeText(part.getFileName()));
                attach = TicketFile.createAttachFile(customerId,
                        attach, ticket.getID(), part.getInputStream());
                
                if (attach != null){
                    embeddedImagesAttach.add(attach);
                    String cid = part.getContentID();
                    
                    //NOTE: a Content-Id is in format like "<xxxx>".
                    // DON'T mix it up with Attach ID.
                    if (cid != null){
                        map.put(cid.substring(1, cid.length() - 1), attach);
                    }
                }
                
            }
            
            // Embedded images are added on top of any plain attachments set above.
            ticket.addAttaches(embeddedImagesAttach);
            // The "ticket" type puts attachType=ticket in the generated URLs.
            description = processEmbeddedImage(description, map, "ticket");
            ticket.setDescription(description);
        }
        return ticket;
    }
    /**
     * process email embedded image and insert them
     * to corresponding place in email description.
     * 
     * @param content
     * @param embeddedImages
     * @param type
     * @return inserted content
     */
    private static String processEmbeddedImage(String content,
    		Map<String, Attach> embeddedImages,String type) {
    	// A null body is returned unchanged.
    	if (content == null)
    		return content;
    	
		int imgStart = 0;
		int imgEnd = 0;
		int next = 0;
			
		
		// Each "<img " tag is scanned in turn, and next moves one character past the tag start.
		// Replacements change only text at or after imgStart, so that position stays valid even
		// though the string changes length.
		while (true) {
			imgStart = content.indexOf("<img ", next);
			if (imgStart < 0)
				break;

			imgEnd = content.indexOf(">", imgStart);

			_logger.debug("img.start: " + imgStart);
			_logger.debug("img.end: " + imgEnd);

			// The tag runs up to and including the first ">" after its start.
			String img = content.substring(imgStart, imgEnd + 1);
			_logger.debug("iiiiiiiiiiiiiimg: " + img);

			String key = "src=\"cid:";
			// Only a double-quoted src that begins with cid: is matched; s is always above 0
			// because the tag starts with "<img ".
			int s = img.indexOf(key);
			if (s > 0) {
				int cidStart = s + key.length();
				int cidEnd = img.indexOf("\"", cidStart);
				String cid = img.substring(cidStart, cidEnd);
				_logger.debug("cid: " + cid);
				_logger.debug(embeddedImages.keySet());
				// Example: src="cid:img1@x" with attach ID 77 becomes
				// src="AttachServlet.hd?attachID=77&attachType=ticket". String.replace changes
				// every occurrence of that cid: text in the body, not only this tag. A cid with no
				// saved attachment is left as it is.
				Attach attach = embeddedImages.get(cid);
				if (attach != null) {
					String url = "AttachServlet.hd?attachID="
							+ attach.getID()	+ "&attachType=" + type;
					content = content.replace("cid:" + cid, url);
				}
			}
			
			next = imgStart + 1;
		}
		
		return content;
	}

	/**
     * @param customerId
     * @param email
     * @param content
     * @return
     * @throws Exception 
     */
    private static User createUser(long customerId, String email, Content content)
            throws Exception {
        // create a new user
        User user = new User();
        // The sender address serves as both the user name and the first email of the new user.
        user.setName(email);
        UserEmail ue = new UserEmail();
        ue.setEmail(email);
        user.addEmail(ue);
        user.setCustomerID(customerId);
        
        // set organization if one matches the email domain
        List<Organization> organizations = DaoManager.getInstance()
        		.getCustomerDao().getOrganizations(customerId, content.getEmail()
                .split("@")[1]);

        if (organizations != null && organizations.size() > 0)
            user.setOrganizations(organizations);
        
        // set display name
        if (content.getPersonal() != null) {
            // The display name keeps only the first two whitespace-separated words, so "A B C"
            // gives "A B"; a blank personal name gives an empty display name.
            String[] p = org.apache.commons.lang.StringUtils.split(content
                    .getPersonal());
            String displayName = "";
            if (p.length > 0) {
                displayName += p[0];
            }
            if (p.length > 1) {
                displayName += " " + p[1];
            }

            user.setDisplayName(displayName);
        }
        user.setRole(User.ROLE_ENDUSER);
        
        // give the user a random temporary password
        String tempPwd = ServerUtils.generateRandomPassword();
        // The plain password stays on the object so createValidateEmailContent with autoCreate can
        // put it in the mail; only its md5 hex is set as the password.
        user.setPlainPassword(tempPwd);
        user.setPassword(DigestUtils.md5Hex(tempPwd));

        return user;
    }
    

    public static boolean sendValidationMail(com.fentenia.data.Customer customer, com.common.client.data.User user,
            SMTPSettings smtpSettings, boolean validateCustomer) {
        // This public path always passes autoCreate false, so the temporary-login block is never
        // appended.
        return sendValidationMail(customer, user, smtpSettings, validateCustomer, false);
    }
    
    private static boolean sendValidationMail(com.fentenia.data.Customer customer, com.common.client.data.User user,
            SMTPSettings smtpSettings, boolean validateCustomer, boolean autoCreate) {

        Map<String, EmailNotification> notifications = DaoManager
                .getInstance().getCustomerDao()
                .getGeneralNotifications(user.getCustomerID(), 1);

        // Only the "en" entry of the type-1 general notifications supplies the subject. The body
        // comes from createValidateEmailContent, which fetches the same notifications again.
        EmailNotification notification = notifications.get("en");


        String mailContent = createValidateEmailContent(customer, user, validateCustomer, autoCreate);
        
        MailSender sender = new MailSender(smtpSettings);

        // Sends HTML as UTF-8 to the user's primary address and returns MailSender's success flag.
        return sender.sendMail(new String[] { user.getPrimaryEmailAccount() },
                notification.getSubject(), mailContent, "text/html;charset=UTF-8", null).isSucceed();
    }

    public static String createValidateEmailContent(com.fentenia.data.Customer customer, com.common.client.data.User user,
            boolean validateCustomer, boolean autoCreate) {
        // verificationOnly defaults to false, so the notification body is used as the template.
        return createValidateEmailContent(customer, user, validateCustomer, autoCreate, false);
    }
    /**
     * Builds the content of the account validation email.
     *  
     *  @param customer
     *  @param user
     *  @param validateCustomer
     *  @param autoCreate
     *  @param verificationOnly
     *  @return
     */
    public static String createValidateEmailContent(com.fentenia.data.Customer customer, com.common.client.data.User user,
            boolean validateCustomer, boolean autoCreate, boolean verificationOnly) {
        // The server home is the base of the link; uri and the query string are appended to it
        // directly.
        String serverName = ServerSettings.getInstance().getServerHome();
        
        // action key
        String vk = SimpleEncrypt.getInstance().strCode(
                user.getName() + "\t" + user.getCustomerID() + "\t"
                        + validateCustomer);
        
        try {
            // The key joins the user name, the customer ID and the validateCustomer flag with
            // tabs, runs the result through SimpleEncrypt.strCode, and URL-encodes it so it is
            // safe as a query value; if encoding fails, the unencoded key is used.
            vk = URLEncoder.encode(vk, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            _logger.error("", e);
        }
        
        String uri;
        // Every branch yields helpdesk.html.
        if (ServerSettings.getInstance().workingWithDesktop()){
            if (validateCustomer)
                uri = "helpdesk.html";
            else
                uri = "helpdesk.html";
        } else {
            uri = "helpdesk.html";
        }
        
        // verification URL
        serverName += uri + "?act=validate&vk=" + vk;

        // MSP edition: designate the customer in the URL
        if (ServerSettings.getInstance().getEdition() == AppEdition.Edition.MSP && user.getCustomerID() > 0
                && user.getCustomerID() > 0) {
            // In MSP edition the customer's URL tail is added as c; customer ID 0 gets no c
            // parameter.
            serverName += "&c=" + DBUtils.getCustomer(user.getCustomerID()).getUrlTail();
        }
        
        
        Map<String, EmailNotification> notifications = DaoManager
                .getInstance().getCustomerDao()
                .getGeneralNotifications(user.getCustomerID(), 1);

        EmailNotification notification = notifications.get("en");


        String mailContent = "";
        // With no "en" notification the result is an empty string.
        if (notification != null){
           // verificationOnly uses the bundle's Account_Verification_Link text in place of the
           // notification body; in both cases $url is then replaced with the full link.
           if (verificationOnly){
        	   // just deliver verification URL and make possible to be used by other module
        	   mailContent = ServerBundle
                .getMessage("Account_Verification_Link");
           } else {
               mailContent = notification.getContent();
           }
           mailContent = ServerUtils.replaceURL(mailContent, "$url", serverName);
           //add login information for new user
           if (autoCreate && ((User) user).getPlainPassword() != null) {
               //Add a temporary login information
               String contents = ServerBundle
                    .getMessage("Webclient_Info");
               // Webclient_Info is appended after the $url replacement, so only its $user and
               // $password placeholders are filled. Replacing $user here fills it across the whole
               // text, so the $user block below finds none left.
               mailContent = mailContent + contents;
               mailContent = StringUtils.replaceString(mailContent, "$user", user.getName());
               mailContent = StringUtils.replaceString(mailContent, "$password", ((User) user).getPlainPassword());
           }
           
           // A null or empty name is replaced by "customer" so the greeting is not left blank.
           if (mailContent.contains("$user")) {
        	   String fullName = user.getName();
               // set to "customer" when user name is empty to avoid empty email
               // content
	           if (fullName != null && fullName.length() > 0) {
	        	   mailContent = StringUtils.replaceString(mailContent, "$user", fullName);
	           } else {
	        	   mailContent = StringUtils.replaceString(mailContent, "$user", "customer");
	           }
           }
           
           if (mailContent.contains("$name")) {
        	   // $name uses the display name rather than the login name, with the same "customer"
        	   // fallback.
        	   String fullName = user.getDisplayName();
               if (fullName != null && fullName.length() > 0) {
        	   mailContent = StringUtils.replaceString(mailContent, "$name", fullName);
               } else {
        	   mailContent = StringUtils.replaceString(mailContent, "$name", "customer");
               }
           }
           
           // set Site
           if (mailContent.contains("$site") && customer != null) {
               // The site link is built from the customer's URL tail; with a null customer, $site
               // stays in the text unreplaced.
               String site = "http://" + customer.getUrlTail() + ".tickets.example";
               mailContent = StringUtils.replaceString(mailContent, "$site", site);
           }
           
        }
        return mailContent;
    }
}
