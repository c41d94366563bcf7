/*
 * Writes one customer's tickets to the fm_ticket table and its side tables: assignees,
 * attachments, custom properties, mail addresses, problem links and labels. It also deletes,
 * marks, resolves, closes and reopens tickets, singly or in bulk. addTicket and editTicket write
 * the main row first and then call private helpers in a fixed order; some helpers reuse the
 * caller's connection and others open their own. Most failures are logged and returned as null or
 * false instead of being thrown. Several writes record the current time in a static per-customer
 * map that getCustomerTicketUpdateTime reads back, and a new ticket with a sender and addresses is
 * also logged as sent mail and mailed on a background thread.
 */
package com.fentenia.server;

import com.common.client.data.SMTPSettings;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.MailSender;
import com.fentenia.data.Attach;
import com.fentenia.data.CannedReplyTokens;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.Sent;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.User;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Each instance is bound to the customer ID given to the superclass, and most methods use
 * getCustomerID() to scope queries, to reach the per-customer DAOs from DaoManager, or to key the
 * shared update-time map.
 */
public class TicketWriter extends Dao4Customer implements CannedReplyTokens {
	/**
	 * Shared by all instances; the error calls below pass an empty message together with the
	 * caught exception.
	 */
	static Log _logger = LogFactory.getLog(TicketWriter.class);

	// last ticket change time of each customer
	// key is customer ID and value is last update time
	private static Hashtable<Long, Long> _ticketsUpdateTable = new Hashtable<Long, Long>();

	public TicketWriter(long customerID) {
		super(customerID);
	}

	/**
	 * Passes updateExisting=false, so a ticket with a preset positive ID is inserted without
	 * checking whether that row already exists.
	 */
	public Ticket addTicket(Ticket ticket) {
		return this.addTicket(ticket, false);	
	}
	/**
	 * Returns null when no recorded write has happened for this customer since the class was
	 * loaded; otherwise returns epoch milliseconds.
	 */
	public Long getCustomerTicketUpdateTime(){
		return _ticketsUpdateTable.get(getCustomerID());
	}
	
	/**
	 * Resolves the ticket type, assigns an ID if needed, inserts the fm_ticket row and then fills
	 * the side tables and sends mail. Returns null when the type no longer exists or an
	 * SQLException is caught. When updateExisting is true and the row exists, it returns
	 * editTicket's result instead.
	 */
	public Ticket addTicket(Ticket ticket, boolean updateExisting) {
		Connection conn = null;
		java.sql.PreparedStatement statement = null;

		try {
			// A ticket without a type is looked up as type ID 0, so the insert only goes ahead if
			// type 0 is known to the ticket typer.
			long typeID = ticket.getType()==null?0:ticket.getType().getID();
			TicketType ticketType = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketTyper().getTicketType(typeID);
			if (ticketType == null){ // the ticket type no longer exists
				return null;
			}
			// The ticket gets the looked-up TicketType instance, and column 14 below reads its ID.
			ticket.setType(ticketType);
			
			conn = this.getConnection();
			if (ticket.getID() <= 0) {
				//first time to create the ticket
				ticket.setID(this.nextID());
			}else{
				// The existence check runs only when updateExisting is true. Otherwise a positive
				// preset ID is inserted as it stands.
				if(updateExisting){
					statement = conn.prepareStatement("select id_c from fm_ticket where id_c=?");
					statement.setLong(1, ticket.getID());
					ResultSet rs = statement.executeQuery();
					// Returning here still runs the finally block, which closes this connection.
					// editTicket then opens its own connection and uses getLastModifiedBy() as the
					// editing user.
					if(rs.next()){
						// already exist, should edit!
						return this.editTicket(ticket, ticket.getLastModifiedBy());
					}
					//else, continue creating ticket
				}				
			}

			// Defaults the create date to now. It is also used as the initial last-modified date
			// (columns 16 and 17).
			if (ticket.getCreateDate() == null) {
				ticket.setCreateDate(Calendar.getInstance().getTime());
			}
			// Forces the row, and later the assignee rows, to belong to this DAO's customer,
			// whatever ID the caller set.
			ticket.setCustomerID(this.getCustomerID());
			
			// Has 21 placeholders in column order. The setters below fill indexes 1 to 21 in the
			// same sequence, so a new column needs both a placeholder and a matching setter index.
			String sql = "INSERT INTO fm_ticket (ID_C, USER_id_C, CUSTOMER_ID_C, SUBJECT_C, PRIORITY_C, STATUS_C, group_id_c, assignees_c, CATEGORY_ID_C, SUB_CATEGORY_ID_C, DESCRIPTION_C, MAIL_BOX_C, MARK_C, TYPE_C, DUE_DATE_C, CREATE_DATE_C, LAST_MODIFIED_DATE_C, last_modified_by_c, last_comment_by_c, msg_id_c, super_c) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticket.getID());
			// getCreator() must not be null: its ID is read here without a check and is the
			// fallback for columns 18 and 19.
			statement.setLong(2, ticket.getCreator().getId());
			statement.setLong(3, ticket.getCustomerID());

			statement.setString(4, ticket.getSubject());
			statement.setShort(5, ticket.getPriority());
			// A ticket with no status gets an in-memory default open status. It is stored back on
			// the ticket so the caller sees the status that was written.
			if (ticket.getStatus()==null) {
				TicketStatus status = new TicketStatus();
				status.setID(TicketStatus.STATUS_OPEN);
				status.setName("open");
				status.setCustomerID(this.getCustomerID());
				status.setDefault(true);
				ticket.setStatus(status);				
			}
			statement.setLong(6, ticket.getStatus().getID());
			
			// -1 stands for "no group", as it does for category and sub-category in columns 9 and
			// 10.
			statement.setLong(7, ticket.getGroup()==null?-1:ticket.getGroup().getID());
			
			statement.setString(8, getTicketAssignees(ticket));

			statement.setLong(9, ticket.getCategory()==null?-1:ticket.getCategory().getID());
			statement.setLong(10, ticket.getSubCategory()==null?-1:ticket.getSubCategory().getID());
			//save description as file
			TicketFile.createTicketFile(ticket);					
			// DESCRIPTION_C is always written as an empty string, because the text is kept by the
			// createTicketFile call above.
			statement.setString(11, "");
			statement.setString(12, ticket.getMailBox());
			statement.setShort(13, ticket.getMarkAs());
			
			statement.setLong(14, ticket.getType().getID());
			Timestamp dueTime = ticket.getDueDate()==null?null:new Timestamp(ticket.getDueDate().getTime());
			statement.setTimestamp(15, dueTime);
			statement.setTimestamp(16, new Timestamp(ticket.getCreateDate().getTime()));
			statement.setTimestamp(17, new Timestamp(ticket.getCreateDate().getTime()));
			// Both last-modified-by and last-comment-by fall back to the creator when not set.
			statement.setLong(18, ticket.getLastModifiedBy()==null?ticket.getCreator().getId():ticket.getLastModifiedBy().getId());
			statement.setLong(19, ticket.getLastCommentBy()==null?ticket.getCreator().getId():ticket.getLastCommentBy().getId());
			statement.setString(20, ticket.getMessageId());
			// The boolean is stored as 1 or 0.
			statement.setInt(21, ticket.isSuper()?1:0);
			statement.executeUpdate();	
			
			// The side tables are written only after the main row exists, in this order.
			// addTicketAssignees uses this connection and the other helpers open their own. An
			// SQLException from addTicketAssignees or mailTicket reaches the catch below, so the
			// method returns null even though the fm_ticket row was already inserted. Helpers that
			// catch and log their own exceptions do not stop the add.
			this.addTicketAssignees(ticket, conn);
			this.addTicketAttach(ticket);
			this.addTicketCustomProperties(ticket);
			this.addTicketMails(ticket);			
			this.addTicketLabels(ticket);
			this.updateLinkedProblem(ticket);
			// Runs last, so the Sent record and the outgoing mail refer to a ticket ID that is
			// already stored.
			this.mailTicket(ticket );
			
			// Stamped only when every step above got through without an SQLException.
			_ticketsUpdateTable.put(this.getCustomerID(), System.currentTimeMillis());
			
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		return ticket;
	}
	

	/**
	 * Joins the assignees' names into one string. Arrays.toString gives "[Ann, Bob]" and the
	 * substring strips the brackets, leaving "Ann, Bob". Names follow the set's iteration order. A
	 * null or empty set gives null.
	 */
	private String getTicketAssignees(Ticket ticket){
		String assignees = null;
		if(ticket.getAssignTechs()!=null&& ticket.getAssignTechs().size()>0){
			String[] assigneesArr = new String[ticket.getAssignTechs().size()];
			int i=0;
			for (User user : ticket
					.getAssignTechs()) {
				assigneesArr[i++]=user.getName();
			}
			if(assigneesArr.length>0){
				assignees = Arrays.toString(assigneesArr);
				assignees = assignees.substring(1, assignees.length()-1);
			}
		}
		
		return cutAssigneeNames(assignees);
	}

	/**
	 * Overwrites the editable columns of an existing row by ID, then rewrites the assignees and
	 * side tables and clears the SLA flag. If user is the User.RULE instance, is_new_c,
	 * LAST_MODIFIED_DATE_C and LAST_MODIFIED_BY_C are not written. Returns null when an
	 * SQLException is caught.
	 */
	public Ticket editTicket(Ticket ticket, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		
		try {
			conn = this.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			// Compares by reference, so only the User.RULE constant itself selects the rule
			// branch.
			boolean isRule = (user==User.RULE);
			if(isRule){
				sqlBuilder.append("UPDATE fm_ticket SET ");
			}else{
				sqlBuilder.append("UPDATE fm_ticket SET is_new_c=1, ");
			}
			sqlBuilder.append("SUBJECT_C=?, PRIORITY_C=?, STATUS_C=?, group_id_c=?, CATEGORY_ID_C=?, SUB_CATEGORY_ID_C=?, ");
			sqlBuilder.append("TYPE_C=?, DUE_DATE_C=?, CLOSE_DATE_C=?, mark_c=?, super_c=? ");
			if(!isRule){
				sqlBuilder.append(", LAST_MODIFIED_DATE_C=?, LAST_MODIFIED_BY_C=?, assignees_c=?");
			}else{
				sqlBuilder.append(", assignees_c=?");
			}
			// The ticket ID is a long appended straight into the SQL, so there is no placeholder
			// for it and the parameter indexes stop at 12 or 14.
			sqlBuilder.append(" WHERE ID_C=").append(ticket.getID());

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setString(1, ticket.getSubject());
			statement.setShort(2, ticket.getPriority());
			// Unlike addTicket, status is not defaulted here, so getStatus() must be non-null.
			statement.setLong(3, ticket.getStatus().getID());
			statement.setLong(4, ticket.getGroup()==null?-1:ticket.getGroup().getID());
			statement.setLong(5, ticket.getCategory()==null?-1:ticket.getCategory().getID());
			statement.setLong(6, ticket.getSubCategory()==null?-1:ticket.getSubCategory().getID());
			
			statement.setLong(7, ticket.getType()==null?0:ticket.getType().getID());
			statement.setTimestamp(8, ticket.getDueDate()==null?null:new Timestamp(ticket.getDueDate().getTime()));
			// The ticket object gets a new last-modified date even for rule edits. The close-date
			// rule on the next line reads it.
			ticket.setLastModifiedDate(Calendar.getInstance().getTime());			
			// The close date is set to this edit time only when the status is closed, and any
			// other status writes null. For example, editing an already closed ticket moves its
			// close date to the time of that edit.
			statement.setTimestamp(9, (ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED) ? new Timestamp(ticket.getLastModifiedDate().getTime()): null);
			statement.setInt(10, ticket.getMarkAs());
			statement.setInt(11, ticket.isSuper()?1:0);
			
			// The rule branch has three fewer columns, so the assignee string goes to index 12
			// there and to 14 otherwise.
			if(!isRule){
				statement.setTimestamp(12, new Timestamp(ticket.getLastModifiedDate().getTime()));
				statement.setLong(13, user==null?ticket.getCreator().getId():user.getId());							
				statement.setString(14, getTicketAssignees(ticket));
			}else{
				statement.setString(12, getTicketAssignees(ticket));
			}
			// The description file is rewritten only when the text is non-blank. A blank
			// description leaves the stored file as it is.
			if((ticket.getDescription()!=null)&&(ticket.getDescription().trim().length()>0)){
				ticket.setCustomerID(this.getCustomerID());
				TicketFile.createTicketFile(ticket);
			}

			statement.executeUpdate();

			// After the row update, this runs the same helpers as addTicket except mail addresses
			// and mailing, and updateTicketLastModifiedDate and markSLARuleExecuted also run on
			// this connection. Assignees are fully replaced, while attachments only gain new
			// entries.
			this.addTicketAssignees(ticket, conn);
			this.addTicketAttach(ticket);
			this.addTicketCustomProperties(ticket);
			DaoManager.getInstance().getTicketDao(this.getCustomerID()).updateTicketLastModifiedDate(ticket.getID(), conn);
			this.updateLinkedProblem(ticket);
			
			this.addTicketLabels(ticket);
			// sla_rule_executed_c is set to false for this ticket after each edit that got this
			// far.
			this.markSLARuleExecuted(ticket.getID(), false, conn);
			
			_ticketsUpdateTable.put(this.getCustomerID(), System.currentTimeMillis());
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		
		return ticket;
	}
	
	/**
	 * Opens its own connection through DBUtils.getConnection rather than getConnection(). Errors
	 * are only logged, so the caller cannot tell whether the flag changed.
	 */
	public void markSLARuleExecuted(long ticketId, boolean executed){
		Connection conn = null;
		
		try {
			conn = DBUtils.getConnection();
			this.markSLARuleExecuted(ticketId, executed, conn);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		}finally{
			DBUtils.close(conn, null, null);
		}
	}
	
	/**
	 * The caller owns conn and must close it. Only the statement is closed here, and an
	 * SQLException goes to the caller.
	 */
	public void markSLARuleExecuted(long ticketId, boolean executed, Connection conn) throws SQLException{
		java.sql.PreparedStatement statement = null;

		try {
			String sql = "update fm_ticket set sla_rule_executed_c=? where id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setBoolean(1, executed);
			statement.setLong(2, ticketId);
			statement.executeUpdate();
		}finally{
			DBUtils.close(null, statement, null);
		}
	}
	
	/**
	 * Sends the new ticket as mail when it is not from email, has a sender, and has at least one
	 * To or CC address. The Sent record is stored before the SMTP lookup, so a sender with no
	 * matching settings still leaves a Sent row and sends nothing.
	 */
	private void mailTicket(final Ticket ticket ) throws SQLException{
		if(ticket==null||ticket.getID()<=0){
			return;
		}
		
		// Tickets for which isFromEmail() is true are never mailed from here.
		if(ticket.isFromEmail()){
			return;
		}
		if(ticket.getFrom()==null){			
			return;
		}
		// Either list may be empty, but not both. A ticket with only CCs still goes out, with an
		// empty To string on the Sent record.
		boolean noRecipients =(ticket.getRecipients()==null||ticket.getRecipients().size()==0);
		boolean noCcs=(ticket.getCcs()==null||ticket.getCcs().size()==0);
		if( (noRecipients)&&(noCcs)){
			return;
		}
		String to = "";
		if(noRecipients!=true&&ticket.getRecipients()!=null){
			to = StringUtils.join(ticket.getRecipients(),",");
		}
		String cc = "";
		if((!noCcs)){
			cc = StringUtils.join(ticket.getCcs(),",");
		}
		// Addresses are joined with commas and no spaces, so ["a@x", "b@y"] is stored as
		// "a@x,b@y".
		Sent sent = new Sent();
		sent.setSubject(ticket.getSubject());
		sent.setType(Sent.TYPE_TICKET);
		sent.setFrom(ticket.getFrom());
		sent.setTo(to);
		sent.setCc(cc);
		sent.setLinkId(ticket.getID());
		sent.setUserId(ticket.getCreator().getId());
		// addSentMail's result may be null. The thread checks for this before each status update.
		final Sent s = DaoManager.getInstance().getUserDao(this.getCustomerID()).addSentMail(sent);
				
		// The SMTP settings are chosen from the ticket's from address. When none match, nothing is
		// sent.
		final SMTPSettings setting = DaoManager.getInstance().getEmailDao(getCustomerID()).getSMTPSettingFromEmailFrom(ticket.getFrom());
		if(setting==null){
			return;
		}
		
		// The send runs on a new thread and this method returns right after start(), so addTicket
		// never learns the outcome. The thread reads the same Ticket object the caller gets back.
		Thread th = new Thread(){
			@Override
			public void run() {
					setting.setFrom(ticket.getFrom());

					MailSender sender = new MailSender(setting);
					// A null recipient or CC list reaches MailSender as a null array, not an empty
					// one.
					String[] recipients=null;
					List recpts = ticket.getRecipients();
					if(recpts!=null){
						recipients = new String[recpts.size()];
						recpts.toArray(recipients);
					}
					String[] ccs = null;
					if(ticket.getCcs()!=null){
						ccs=new String[ticket.getCcs().size()];
						ticket.getCcs().toArray(ccs);
					}
					
					List<MailSender.Attachment> attachments=null;

					// Each attachment file is resolved as the server data path plus "/" plus its
					// stored name. The mail shows its display name.
					if (ticket.getAttaches() != null) {
						attachments = new ArrayList<MailSender.Attachment>();
						
						for (Attach attach : ticket.getAttaches()) {
							String path = ServerConfig.getInstance()
									.getServerDataPath() + "/"
									+ attach.getName();

							File file = new File(path);
							MailSender.Attachment attachment = new MailSender.Attachment();
							attachment.setFile(file);
							attachment.setName(attach.getDisplayName());

							attachments.add(attachment);
						}
					}					
					
					try{						 
						// Success sets the Sent status to 1 and failure to 2. Any exception on the
						// first attempt triggers one more sendMail with the same arguments, and an
						// exception there is not caught.
						if( sender.sendMail(recipients,
										ccs, ticket.getSubject(), 
										ticket.getDescription(), "text/html;charset=UTF-8", 
										attachments, ticket ).isSucceed() ){
							if(s!=null){
								DaoManager.getInstance().getUserDao(getCustomerID()).updateSentMailStatus(s, 1);
							}							 
						}else{
							if(s!=null){
								
								DaoManager.getInstance().getUserDao(getCustomerID()).updateSentMailStatus(s, 2);
							}
						}
					}catch(Exception e){
						// retry once
						if( sender.sendMail(recipients,
								ccs, ticket.getSubject(), 
								ticket.getDescription(), "text/html;charset=UTF-8", 
								attachments, ticket ).isSucceed() ){
							if(s!=null){
								
								DaoManager.getInstance().getUserDao(getCustomerID()).updateSentMailStatus(s, 1);
							}
						}else{
							if( s!=null){

								DaoManager.getInstance().getUserDao(getCustomerID()).updateSentMailStatus(s, 2);
							}
						}
					}
				}
			
			};
			
			th.start();
	}

	/**
	 * Saves each custom property as XML from ObjectXMLConvertor. The map key is the custom
	 * attribute ID. A property ID of -1 means the property is new: it gets an ID from nextID(),
	 * stored on the object, and a row is inserted. Any other ID updates VALUE_C. Exceptions are
	 * logged, and properties already written stay written.
	 */
	private void addTicketCustomProperties(Ticket ticket) {
		Connection conn = null;
		java.sql.PreparedStatement statement = null;

		try {
			conn = this.getConnection();
			Map<Long, TicketCustomProperty> attrID2Prop=ticket.getCustomProperties();		
			// Returning here still runs the finally block, which closes the connection opened just
			// above.
			if(attrID2Prop==null || attrID2Prop.size()<=0){
				return;
			}
			Iterator<Entry<Long, TicketCustomProperty>> it =
					attrID2Prop.entrySet().iterator();
			
			while(it.hasNext()){
				Entry<Long, TicketCustomProperty> entry =
						it.next();
				TicketCustomProperty prop = entry.getValue();
				String xml=ObjectXMLConvertor.getInstance().toXML(prop.getValue());
				if(prop.getID()==-1){
					prop.setID(this.nextID());
					String sql = "INSERT INTO fm_custom_property (ID_C, TICKET_ID_C, CUSTOM_ATTR_ID_C, VALUE_C) VALUES(?,?,?,?)";
					statement = conn.prepareStatement(sql);

					statement.setLong(1, prop.getID());
					statement.setLong(2, ticket.getID());
					statement.setLong(3, entry.getKey());
					statement.setString(4, xml);
				}else{
					String sql = "UPDATE fm_custom_property SET VALUE_C=? WHERE ID_C=?";
					statement = conn.prepareStatement(sql);
					statement.setString(1, xml);
					statement.setLong(2, prop.getID());
				}
				
				statement.executeUpdate();
			}			
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Inserts only the attachments whose IDs are not yet in fm_ticket_attach for this ticket.
	 * Attachments missing from the list are not removed. Attach IDs come from the caller, and each
	 * new attachment's upload date is set to now on the object as well as in the row. Errors are
	 * logged and not thrown.
	 */
	public void addTicketAttach(Ticket ticket){
		List<Attach> attaches= ticket.getAttaches();
		if(attaches==null||attaches.size()==0){
			return;
		}
		
		Connection conn = null;
		
		java.sql.PreparedStatement statement = null;
		
		try {
			conn = this.getConnection();
			
			statement = conn.prepareStatement("select id_c from fm_ticket_attach where ticket_id_c=?");
			statement.setLong(1, ticket.getID());
			
			ResultSet rs = statement.executeQuery();
			
			List<Long> ids = new ArrayList<Long>();
			while(rs.next()){
				ids.add(rs.getLong("id_c"));
			}
			
			statement = conn.prepareStatement("insert into fm_ticket_attach(id_c, name_c, display_name_c, upload_date_c, ticket_id_c, type_c) values(?,?,?,?,?,?)");
			for (Attach attach : attaches) {
				// The List<Long> is searched with an autoboxed long, so the match is by value.
				if(ids.contains(attach.getID())){
					continue;
				}
				statement.setLong(1, attach.getID());
				statement.setString(2, attach.getName());
				// The display name is cut to what display_name_c can hold.
				statement.setString(3, DBUtils.cutLongString(attach.getDisplayName(),
							"fm_ticket_attach", "display_name_c"));
				attach.setUploadDate(Calendar.getInstance()
						.getTime());
				statement.setTimestamp(4, new Timestamp(attach
						.getUploadDate().getTime()));
				statement.setLong(5, ticket.getID());
				statement.setInt(6, attach.getType());
				statement.addBatch();
			}
			// If every attachment already exists, the batch is empty.
			statement.executeBatch();
			
		} catch (Exception e) {
			_logger.error("", e);
		} finally{
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Applies a label only when the list holds exactly one. Lists with two or more labels are not
	 * applied here. Errors from applyLabel are logged.
	 */
	private void addTicketLabels(Ticket ticket) {
		List<TicketLabel> labels = ticket.getLabels();
		if (labels == null || labels.size()==0){
			return;
		}
		
		if(labels.size()==1){
			try{
				DaoManager.getInstance().getLabelDao(getCustomerID()).applyLabel(labels.get(0), ticket.getID());
			}catch(Exception e){
				_logger.error("", e);
			}
			
		}
	}
	
	/**
	 * Replaces all fm_ticket_mail rows for the ticket. Existing rows are deleted, then one row is
	 * inserted per CC, from and To address, tagged with its Ticket.MailType ID. A blank from is
	 * skipped. When every list is empty, the delete still runs and the batch is empty. Called only
	 * by addTicket.
	 */
	private void addTicketMails(Ticket ticket) {
		List<String> ccs = ticket.getCcs();
		List<String> fromMails = new ArrayList<String>();
		String from = ticket.getFrom();
		if (from != null && from.trim().length() > 0) {
			fromMails.add(from);
		}
		List<String> toMails = ticket.getRecipients();
		
		Map<Integer, List<String>> mails = new HashMap<Integer, List<String>>();
		if (ccs != null && ccs.size() > 0) {
			mails.put(Ticket.MailType.CC.getID(), ccs);
		}
		if (fromMails.size() > 0) {
			mails.put(Ticket.MailType.FROM.getID(), fromMails);
		}
		if (toMails != null && toMails.size() > 0) {
			mails.put(Ticket.MailType.TO.getID(), toMails);
		}
		
		Connection conn = null;
		java.sql.PreparedStatement statement = null;
		try {
			conn = this.getConnection();
			String sql = "DELETE FROM fm_ticket_mail WHERE TICKET_ID_C=" + ticket.getID();
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			
			sql = "INSERT INTO fm_ticket_mail(ID_C, TICKET_ID_C, EMAIL_C, TYPE_C) VALUES(?,?,?,?)";
			statement = conn.prepareStatement(sql);

			Iterator<Entry<Integer, List<String>>> it = mails.entrySet()
					.iterator();

			while (it.hasNext()) {
				Entry<Integer, List<String>> item = it.next();
				List<String> l = item.getValue();

				int type = item.getKey();
				for (String mail : l) {
					// Each address row takes a fresh ID from nextID().
					statement.setLong(1, this.nextID());
					statement.setLong(2, ticket.getID());
					statement.setString(3, mail);
					statement.setInt(4, type);
					statement.addBatch();
				}
			}
			statement.executeBatch();
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Deletes every problem link for this ticket and inserts one for getLinkedProblemID(), so
	 * after this path the ticket is linked to one problem only. Does nothing when the linked
	 * problem ID is 0 or less.
	 */
	private void updateLinkedProblem(Ticket ticket) {
		if (ticket == null || ticket.getLinkedProblemID() <= 0) {
			return;
		}
		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = this.getConnection();
			String sql = "DELETE FROM fm_problem_ticket WHERE TICKET_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticket.getID());
			statement.executeUpdate();
			
			sql = "INSERT INTO fm_problem_ticket (PROBLEM_ID_C, TICKET_ID_C) VALUES(?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticket.getLinkedProblemID());
			statement.setLong(2, ticket.getID());
			statement.executeUpdate();
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Deletes the given ticket rows by ID alone, with no customer filter, then calls
	 * TicketFile.deleteTicketFile with the attachments collected per ticket. For example, [5, 9]
	 * builds "DELETE FROM fm_ticket WHERE ID_C=5 OR ID_C=9". An empty or null list returns true
	 * without touching the database.
	 */
	public boolean deleteTickets(List<Long> ids) {
		if (ids == null || ids.size() == 0) {
			return true;
		}

		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = this.getConnection();
			
			Map<Long,List<Attach>> map = new HashMap<Long,List<Attach>>();
			String sql = "DELETE FROM fm_ticket WHERE ";
			
			int size = ids.size();
			for (int i = 0; i < size; i++) {
				try{
					long id=ids.get(i);
					// Attachments are read before the DELETE runs. If the lookup fails for one ID,
					// that ID is left out of the map and the delete goes on.
					List<Attach> l = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketAttacher().getAllTicketAttaches(id, conn);
					if(l!=null && l.size()>0){
						map.put(id, l);
					}
				}catch(Exception e){
					_logger.error("get attaches error",e);
				}
				sql += "ID_C=" + ids.get(i);
				if (i < size - 1) {
					sql += " OR ";
				}
			}
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			//delete the attachments as well
			TicketFile.deleteTicketFile(this.getCustomerID(), ids, map);
			
			_ticketsUpdateTable.put(this.getCustomerID(), System.currentTimeMillis());
			// Returns true once the statement runs, however many rows it removed.
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Wraps deleteTickets in a one-element list, with the same true/false result.
	 */
	public boolean deleteTicket(long id) {
		List<Long> ids = new ArrayList<Long>();
		ids.add(id);

		return this.deleteTickets(ids);
	}

	/**
	 * Uses the customerID argument, not this DAO's customer, and opens its own connection through
	 * DBUtils.getConnection. Because Exception is caught, a failure while deleting the folders
	 * returns false even though the rows were already deleted. The update-time map is not stamped.
	 */
	public boolean deleteCustomerTickets(long customerID) {
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = DBUtils.getConnection();

			String sql = "DELETE FROM fm_ticket WHERE CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, customerID);
			statement.executeUpdate();

			//delete the data folders as well
			TicketFile.deleteCustomerTicketFiles(customerID);
			TicketFile.deleteCustomerIndexFiles(customerID);
			
			_logger.info("All tickets have been deleted for customer "+customerID);
			return true;
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Sets mark_c=100 on the given tickets, then sets mark_c=1 on their creators in user_t, using
	 * the same OR condition inside a subquery. Returns true only when the first update's row count
	 * equals the list size. For example, [3, 3] updates one row against a size of 2 and returns
	 * false, though both updates ran.
	 */
	public boolean reportSpams(List<Long> ids) {
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = this.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket set mark_c=100");
			StringBuilder sqlCondition=new StringBuilder();
			sqlCondition.append(" where ");
			int size = ids.size();
			for (int i = 0; i < size; i++) {
				sqlCondition.append("id_c=").append(ids.get(i));
				if(i<size-1){
					sqlCondition.append(" or ");
				}
			}
			statement = conn.prepareStatement(sqlBuilder.append(sqlCondition).toString());
			int n = statement.executeUpdate();
			
			//update the ticket's creator
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("update user_t set mark_c=").append(1).append(" where id_c in ");
			// Reuses the WHERE built for the ticket update, so the creators are picked from
			// exactly the same tickets.
			sqlBuilder.append("(select distinct user_id_c from fm_ticket ").append(sqlCondition).append(")");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			
			_ticketsUpdateTable.put(this.getCustomerID(), System.currentTimeMillis());
			
			return (n == size);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		return false;
	}

	/**
	 * Takes each ticket's ID and creator, but markAs keeps only the last ticket's value, and that
	 * value is applied to all of them. For example, tickets marked 1 and 2 are both written with
	 * 2.
	 */
	public boolean updateMarks(List<Ticket> tickets) {
		int size = tickets.size();
		long[] ticketIDs = new long[size];
		long[] creatorIDs = new long[size];
		short markAs = 0;
		
		for (int i = 0; i < size; i ++) {
			ticketIDs[i] = tickets.get(i).getID();
			markAs = tickets.get(i).getMarkAs();
			creatorIDs[i] = tickets.get(i).getCreator().getId();
		}
		
		return this.updateMarks(ticketIDs, creatorIDs, markAs);
	}
	
	/**
	 * Both arrays must be the same length and aligned by index. For IDs {7, 8}, creators {20, 21}
	 * and mark 3 the first statement is "... set user_id_c = case id_c when 7 then 20 when 8 then
	 * 21 end, mark_c = 3 where id_c in (7,8)". The second sets user_t.mark_c to the same mark for
	 * those creators.
	 */
	public boolean updateMarks(long[] ticketIDs, long[] creatorIDs, short markAs) {
		Connection conn = null;
		java.sql.PreparedStatement statement = null;
		
		try {
			System.currentTimeMillis();
			conn = this.getConnection();
			
			// update the ticket's mark
			StringBuilder builder = new StringBuilder("update fm_ticket set user_id_c = case id_c ");
			for (int i = 0; i < ticketIDs.length; i++) {
				builder.append(" when ").append(ticketIDs[i]).append(" then ").append(creatorIDs[i]);
			}
			builder.append(" end, mark_c = ").append(markAs).append(" where id_c in (");
			for (int i = 0; i < ticketIDs.length; i ++) {
				builder.append(ticketIDs[i]);
				if (i != ticketIDs.length - 1) {
					builder.append(",");
				}
			}
			builder.append(")");
			statement = conn.prepareStatement(builder.toString());
			statement.executeUpdate();
			// Closes the first statement before the variable is reused. The finally block closes
			// only the last statement.
			DBUtils.close(null, statement, null);
			
			// update the ticket's creator
			builder = new StringBuilder("update user_t set mark_c=").append(markAs).append(" where id_c in (");
			for (int i = 0; i < creatorIDs.length; i ++) {
				builder.append(creatorIDs[i]);
				if (i != creatorIDs.length - 1) {
					builder.append(",");
				}
			}
			builder.append(")");
			statement = conn.prepareStatement(builder.toString());
			statement.executeUpdate();
			
			_ticketsUpdateTable.put(this.getCustomerID(), System.currentTimeMillis());
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/**
	 * Collects this customer's ticket IDs with the given mark and hands them to deleteTickets,
	 * which opens its own connection while this one is still open. Returns true even if
	 * deleteTickets returns false.
	 */
	public boolean empty(short mark) {
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			String sql="select id_c from fm_ticket where customer_id_c=? and mark_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, this.getCustomerID());
			statement.setShort(2, mark);
			
			rs = statement.executeQuery();
			List<Long> idList = new ArrayList<Long>();
			while(rs.next()){
				idList.add(rs.getLong("ID_C"));
			}
			
			this.deleteTickets(idList);
			
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return false;
	}
	
	/**
	 * Like empty, but keeps tickets created within the last keepDays days. For example,
	 * keepDays=30 selects tickets with the mark whose create date is before now minus 30 days, and
	 * then deletes them.
	 */
	public boolean clearExpiredTickets(short mark, int keepDays){
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			String sql="select id_c from fm_ticket where customer_id_c=? and mark_c=? and create_date_c<?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, this.getCustomerID());
			statement.setShort(2, mark);			
			java.util.Date date = new java.util.Date();
			date = DateUtils.addDays(date, -keepDays);
			statement.setDate(3, new java.sql.Date(date.getTime()));
			
			rs = statement.executeQuery();
			List<Long> idList = new ArrayList<Long>();
			while(rs.next()){
				idList.add(rs.getLong("ID_C"));
			}
			
			this.deleteTickets(idList);
			
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return false;
	}

	/**
	 * Deletes the exact problem and ticket pair before inserting it, so repeated calls leave one
	 * row and the ticket's other problem links are kept. Then sets last_modified_by_c to the
	 * operator on the same connection.
	 */
	public boolean linkToProblem(Ticket ticket, User operator) {
		Connection conn = null;
		java.sql.PreparedStatement statement = null;

		try {
			conn = this.getConnection();
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("DELETE FROM fm_problem_ticket WHERE PROBLEM_ID_C=? AND TICKET_ID_C=?");
			
			statement = conn.prepareStatement(sqlBuffer.toString());
			statement.setLong(1, ticket.getLinkedProblemID());
			statement.setLong(2, ticket.getID());
			statement.executeUpdate();
			statement.close();
			
			sqlBuffer = new StringBuffer();
			sqlBuffer.append("INSERT INTO fm_problem_ticket (PROBLEM_ID_C, TICKET_ID_C) VALUES(?,?)");
			
			statement = conn.prepareStatement(sqlBuffer.toString());
			statement.setLong(1, ticket.getLinkedProblemID());
			statement.setLong(2, ticket.getID());
			statement.executeUpdate();
			
			this.updateLastModifiedBy(conn, ticket, operator);
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Runs on the caller's connection and closes only its own statement. An SQLException goes back
	 * to linkToProblem.
	 */
	private void updateLastModifiedBy(Connection conn, Ticket ticket, User operator) throws SQLException {
		
		String sql="update fm_ticket set last_modified_by_c=? where id_c=?";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.setLong(1, operator.getId());
		statement.setLong(2, ticket.getID());
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * Removes only the pair for getLinkedProblemID(). Returns true even when no row matched.
	 */
	public boolean detachProblem(Ticket ticket) {
		Connection conn = null;
		java.sql.PreparedStatement statement = null;
		
		try {
			conn = this.getConnection();
			String sql = "DELETE FROM fm_problem_ticket WHERE PROBLEM_ID_C=? AND TICKET_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticket.getLinkedProblemID());
			statement.setLong(2, ticket.getID());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		return false;
	}
	
	/**
	 * Closes tickets that are still solved and whose latest change to the solved status is older
	 * than the cutoff. The cutoff is 12 hours ago, or the preference value when that is above 0.
	 * Auto-close histories are written and rules run before the status UPDATE. synchronized locks
	 * only this instance. The SELECT has no customer filter.
	 */
	public synchronized void closeSolvedTickets(){
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		ResultSet rst = null;

		try {
			//time to auto close resolved ticket
			PrefGlobal prefGlobal = DaoManager.getInstance().getPrefDao(this.getCustomerID()).getPrefCustomer();
			int hours = 12;
			if(prefGlobal!=null&&prefGlobal.getPrefGeneral().getTimeSkipCloseSolvedTickets()>0){
				hours = prefGlobal.getPrefGeneral().getTimeSkipCloseSolvedTickets();
			}
			conn = this.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			//the inner select gets the latest date each ticket was resolved
			sqlBuilder.append("SELECT t.ID_C, FM.MD FROM fm_ticket t INNER JOIN (");
			sqlBuilder.append("SELECT h.TICKET_ID_C, MAX(h.DATE_C) AS MD FROM fm_ticket_history h ");
			sqlBuilder.append("WHERE h.ACT_C='update' AND h.PROPERTY_C=").append(Ticket.Property.STATUS.getID());
			sqlBuilder.append(" AND h.STATUS_C=").append(TicketStatus.STATUS_SOLVED).append(" GROUP BY h.TICKET_ID_C");
			sqlBuilder.append(") FM ON t.ID_C=FM.TICKET_ID_C ");
			sqlBuilder.append("WHERE t.STATUS_C=").append(TicketStatus.STATUS_SOLVED);
			// FM.MD is the newest history date of a change to the solved status. The outer WHERE
			// also requires the ticket to be solved now, so a ticket reopened and solved again
			// counts from its latest solve.
			sqlBuilder.append(" AND FM.MD<?");
			List<Long> idList = new ArrayList<Long>();
			statement = conn.prepareStatement(sqlBuilder.toString());
			Calendar c  = Calendar.getInstance();
			// Calendar.HOUR is the 12-hour field, and lenient normalization carries negative
			// values back. At 15:00 with hours=12, HOUR is 3, setting it to -9 lands on 03:00 the
			// same day, and that is 12 hours back.
			int hour = c.get(Calendar.HOUR);
			c.set(Calendar.HOUR, hour-hours);
			Date d = c.getTime();
			statement.setTimestamp(1,new Timestamp(d.getTime()));
			
			rst = statement.executeQuery();
			while(rst.next()){
				idList.add(rst.getLong("ID_C"));
			}
			if(idList.size()==0){
				return;
			}
			statement.close();
			
			long[] ids = new long[idList.size()];
			int n = idList.size();
			for(int i=0; i<n; i++){
				ids[i] = idList.get(i);
			}

			// One history is built per ID and written before the rules run. Each ticket is loaded
			// and passed to applyRules with the UPDATED trigger while its stored status is still
			// solved.
			List<TicketHistory> histories = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().createAutoCloseHistory(ids);
			DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().addTicketHistories(histories);
			for(TicketHistory historyItem : histories){
				Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicket(historyItem.getTicketId(), null);
				DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketRuler().applyRules(ticket, historyItem, TicketRule.Trigger.UPDATED);
			}
			
			//close the tickets
			sqlBuilder = new StringBuilder();
			
			// The final UPDATE sets every selected ticket to closed and records User.SYSTEM as the
			// last modifier, without a last-modified date.
			sqlBuilder.append("UPDATE fm_ticket SET STATUS_C=").append(TicketStatus.STATUS_CLOSED);
			sqlBuilder.append(", last_modified_by_c=").append(User.SYSTEM.getId()).append(" ");
			sqlBuilder.append(" WHERE ");
			
			n = ids.length;
			for (int i = 0; i < n; i++) {
				sqlBuilder.append("ID_C=").append(ids[i]);
				if (i < n-1) {
					sqlBuilder.append(" OR ");
				}
			}			
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();

		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
	}

	/**
	 * Sets MARK_C back to 0. Unlike deleteTickets, a null or empty list returns false. Returns
	 * true only when every ID matched a row. The update-time map is not stamped.
	 */
	public boolean unreportSpams(List<Long> ids) {
		if(ids==null||ids.size()==0){
			return false;
		}
		
		Connection conn = null;
		java.sql.PreparedStatement statement = null;

		try {
			conn = this.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_ticket SET MARK_C=0 WHERE ");
			int size = ids.size();
			for (int i = 0; i < size; i++) {
				sqlBuilder.append("ID_C=").append(ids.get(i));
				if (i < size - 1) {
					sqlBuilder.append(" OR ");
				}
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			int n = statement.executeUpdate();

			return n == size;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Sets one ticket's status to STATUS_OPEN by ID. No history, no rules and no stamp. Returns
	 * true even if no row matched.
	 */
	public boolean reopenTicket(long id) {
		Connection conn = null;
		java.sql.PreparedStatement statement =  null;

		try {


			TicketStatus status = new TicketStatus();
			status.setID(TicketStatus.STATUS_OPEN);
			status.setName("open");

			conn = this.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_ticket SET STATUS_C=").append(TicketStatus.STATUS_OPEN).append(
					" WHERE ID_C=").append(id);

			statement = conn.prepareStatement(sqlBuilder.toString());
			
			statement.executeUpdate();

			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Same as reopenTicket but writes STATUS_SOLVED, with no history, rules or stamp.
	 */
	public boolean resolveTicket(long id) {
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = this.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_ticket SET STATUS_C=").append(TicketStatus.STATUS_SOLVED).append(
					" WHERE ID_C=").append(id);			
			statement = conn.prepareStatement(sqlBuilder.toString());			
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Bulk update: only the fields set in the condition are written, and the last-modified date
	 * and operator are always added. For example, type 2 and priority 1 on IDs {4, 6} gives
	 * "UPDATE fm_ticket SET TYPE_C=2, PRIORITY_C=1, LAST_MODIFIED_DATE_C=?, LAST_MODIFIED_BY_C=?
	 * where customer_id_c=C and (ID_C=4 OR ID_C=6)". With no IDs and isAllTickets() false it
	 * returns true at once, and an empty condition returns false.
	 */
	public boolean editTickets(long[] ids, TicketsEditCondition condition, User operator, boolean forceReopenTicket) {
		if((condition.isAllTickets()==false)&&(ids==null||ids.length==0)){
			return true;
		}
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			if (condition.isEmpty()) {
				return false;
			}
			conn = this.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_ticket SET ");
			if (condition.getType() != null) {
				sqlBuilder.append("TYPE_C=").append(condition.getType().getID())
						.append(", ");
			}
			if (condition.getStatus() != null) {
				sqlBuilder.append("STATUS_C=").append(
						condition.getStatus().getID()).append(", ");
			}
			// A priority of -1 means the priority is left unchanged.
			if (condition.getPriority() != -1) {
				sqlBuilder.append("PRIORITY_C=").append(
						condition.getPriority()).append(", ");
			}
			if (condition.getCategorySet() != null) {
				if (condition.getCategorySet().getTicketCategory() != null) {
					sqlBuilder
							.append("CATEGORY_ID_C=")
							.append(condition.getCategorySet()
									.getTicketCategory().getID()).append(", ");
				}
				if (condition.getCategorySet().getTicketSubCategory() != null) {
					sqlBuilder
							.append("SUB_CATEGORY_ID_C=")
							.append(condition.getCategorySet()
									.getTicketSubCategory().getID()).append(
									", ");
				}
			}
			if (condition.getGroup() != null) {
				sqlBuilder.append("group_id_c=")
						.append(condition.getGroup().getID()).append(", ");
			}
			// When isFromUI() is false, the condition's assignees are written here, on the same
			// connection and before the UPDATE below. The delete step is skipped in this case, so
			// they are inserted alongside the existing assignee rows.
			if(!condition.isFromUI()){
				this.bulkEditTicketAssignees(conn, ids, null, condition, operator);
			}
			if (condition.getDueDate() != null) {
				sqlBuilder.append("DUE_DATE_C=?, ");
			}
			sqlBuilder.append("LAST_MODIFIED_DATE_C=?, LAST_MODIFIED_BY_C=? ");
			//customer id is needed for queries of tickets
			sqlBuilder.append("where customer_id_c=").append(this.getCustomerID());
			// With isAllTickets() true, the ID list is ignored and every ticket of the customer is
			// updated.
			if(!condition.isAllTickets()){
				sqlBuilder.append(" and (");
				int n = ids.length;
				for (int i = 0; i < n; i++) {
					sqlBuilder.append("ID_C=").append(ids[i]);
					if (i < n - 1) {
						sqlBuilder.append(" OR ");
					}
				}
				sqlBuilder.append(")");
			}
			//closed tickets are left alone unless the operator has role 1 or 0 or reopening is forced
			if(operator.getRole()!=User.ROLE_ADMIN && operator.getRole()!=User.ROLE_ROOT && forceReopenTicket==false)
			{
				sqlBuilder.append(" and status_c<>").append(TicketStatus.STATUS_CLOSED);
			}
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			// Placeholders are numbered as they are bound. The due date takes slot 1 only when
			// present, which moves the date and operator to slots 2 and 3.
			int index = 1;
			if (condition.getDueDate() != null) {
				// The due date is converted with the customer's time zone before it is stored.
				statement.setTimestamp(index++,new Timestamp(CustomerDao.changeTimeZone(condition.getDueDate(), DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(this.getCustomerID())).getTime()));
			}
			statement.setTimestamp(index++, new Timestamp(
					Calendar.getInstance().getTime().getTime()));
			statement.setLong(index, operator.getId());
			statement.executeUpdate();


			// ids can be null in the all-tickets case. The SLA flag is then not reset for any
			// ticket.
			if(ids!=null){
				for(long tid : ids){
					this.markSLARuleExecuted(tid, false, conn);
				}
			}			
			
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return false;
	}

	/**
	 * Replaces the assignees of the given tickets with the given list. The condition is marked as
	 * from UI and not all tickets, so bulkEditTicketAssignees deletes the old assignee rows,
	 * writes assign histories, inserts the new rows and runs rules. Returns false on any
	 * exception.
	 */
	public boolean updateTicketsAssignees(long[] ticketIDs, List<User> assignees, User operator){
		Connection conn = null;
		
		try{
			conn = this.getConnection();
			TicketsEditCondition condition = new TicketsEditCondition();
			condition.setFromUI(true);
			condition.setAllTickets(false);
			this.bulkEditTicketAssignees(conn, ticketIDs, assignees, condition, operator);
			
		}catch(Exception e){
			_logger.error("", e);
			return false;
		}finally{
			DBUtils.close(conn,null, null);
		}
		
		return true;
	}
	/**
	 * Returns null for a null or blank string. Longer strings keep their first 124 characters plus
	 * "...", so a 130-character list becomes 127 characters.
	 */
	private static String cutAssigneeNames(String assigneeNames){
		if(assigneeNames==null){
			return null;
		}
		if(assigneeNames.trim().length()==0){
			return null;
		}
		//stop at first 124
		if(assigneeNames.length()>124){
			assigneeNames = assigneeNames.substring(0, 124)+"...";
		}
		
		return assigneeNames;
	}
	
	/**
	 * From UI, deletes the current assignee rows for the listed tickets, or for all of the
	 * customer's tickets, and writes histories only for listed IDs. Without a list, assignees come
	 * from the condition. For listed IDs it inserts one row per ticket and assignee, sets
	 * assignees_c, and then, per ticket, runs rules, closes linked tickets and re-indexes. In the
	 * all-tickets case nothing is inserted.
	 */
	private void bulkEditTicketAssignees(Connection conn, long[] ticketIDs, List<User> assignees, TicketsEditCondition condition, User operator) throws SQLException{
		StringBuilder sqlBuilder = new StringBuilder();
		
		List<TicketHistory> histories = null;
		
		if(condition.isFromUI()){
			sqlBuilder.append("delete from fm_ticket_assignee");
			
			if(!condition.isAllTickets()){
				// Histories exist only on this path. The rule step further down runs only when one
				// is available at the ticket's index.
				histories = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().createAssignHistory(ticketIDs, assignees, operator);
				DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().addTicketHistories(histories);
				
				
				sqlBuilder.append(" where ");
				int n = ticketIDs.length;
				for (int i = 0; i < n; i++) {
					sqlBuilder.append("ticket_id_c=").append(ticketIDs[i]);
					if (i < n - 1) {
						sqlBuilder.append(" OR ");
					}
				}
			}else{
				sqlBuilder.append(" where ticket_id_c in (select id_c from fm_ticket where customer_id_c=").append(this.getCustomerID()).append(")");
			}			
			
			PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
		}
		
		if(assignees==null){
			assignees = condition.getAssignTechs();
		}
		int assigneeNumber= assignees.size();
		// Joins names with "," and no space, so [Ann, Bob] gives "Ann,Bob", unlike the "Ann, Bob"
		// from getTicketAssignees. An empty list gives "", which cutAssigneeNames turns into null.
		String assigneeNames = "";
		if(assigneeNumber>0){
			boolean first = true;
			for (User user : assignees) {
				if(first){
					assigneeNames = assigneeNames+user.getName();
					first = false;
				}else{
					assigneeNames = assigneeNames+","+user.getName();
				}
			}
		}
		assigneeNames = cutAssigneeNames(assigneeNames);
		
		if(!(condition.isAllTickets())){			
			PreparedStatement statement = 
				conn.prepareStatement("insert into fm_ticket_assignee (ticket_id_c, user_id_c, customer_id_c) values(?, ?,?)");
			
			PreparedStatement statement2 = 
				conn.prepareStatement("update fm_ticket set assignees_c=? where id_c=?");
			
			for (long id : ticketIDs) {
				statement2.setString(1, assigneeNames);
				statement2.setLong(2, id);
				statement2.addBatch();
				
				if(assigneeNumber>0){
					for (User user : assignees) {
						statement.setLong(1, id);
						statement.setLong(2, user.getId());
						// The customer ID for assignee rows comes from the operator here, while
						// addTicketAssignees takes it from the ticket.
						statement.setLong(3, operator.getCustomerID());
						statement.addBatch();
					}					
				}
			}
			if(assigneeNumber>0){
				statement.executeBatch();
			}
			
			statement2.executeBatch();			
			
			int historySize = histories == null ? 0 : histories.size();
			for(int i=0; i<ticketIDs.length; i++){
				long ticketId = ticketIDs[i];
				// Each ticket is reloaded after the batches, so the rules, the problem check and
				// the index see the new assignees.
				Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicket(ticketId, operator);
				if((histories!=null) && (historySize > i)) {
					TicketHistory ticketHistory = histories.get(i);
					// When applyRules returns true, the ticket is saved again as User.RULE, and
					// the following steps use that result.
					if(DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED)){
						ticket = DaoManager.getInstance().getTicketDao(this.getCustomerID()).editTicket(ticket, User.RULE, false);
					}
				}
				// A closed ticket of problem type also closes its linked tickets.
				if(ticket.getType()!=null && ticket.getType().getID()==TicketType.TYPE_PROBLEM){
					if(ticket.getStatus().getID()==TicketStatus.STATUS_CLOSED){													
						DaoManager.getInstance().getTicketDao(this.getCustomerID()).closeLinkedTickets(ticket, operator, false);
					}
				}
				TicketFile.index(ticket);
			}
		}
	}

	/**
	 * Deletes every assignee row of the ticket, then inserts one row per user in getAssignTechs().
	 * An empty or null set leaves the ticket with no assignees. Runs on the caller's connection,
	 * and SQLExceptions go to the caller.
	 */
	private void addTicketAssignees(Ticket ticket, Connection conn) throws SQLException{
		PreparedStatement statement = conn.prepareStatement("delete from fm_ticket_assignee where ticket_id_c=?");
		statement.setLong(1, ticket.getID());
		statement.executeUpdate();
	
		HashSet<User> assignees = ticket.getAssignTechs();
		if(assignees==null||assignees.size()==0){
			return;
		}
		statement = conn.prepareStatement("insert into fm_ticket_assignee (ticket_id_c, user_id_c, customer_id_c) values(?, ?, ?)");
		for (User user : assignees) {
			statement.setLong(1, ticket.getID());
			statement.setLong(2, user.getId());
			statement.setLong(3, ticket.getCustomerID());
			statement.addBatch();
		}
		statement.executeBatch();		
	}
	
	/**
	 * Sets is_new_c to 0 when asRead is true and to 1 otherwise, for this customer's tickets.
	 * Labels -2 to -6 add one extra filter. For example, -6 with a user whose ID is 42 appends "
	 * and user_id_c=42". Label -1, and any other ID, applies no extra filter. Uses
	 * DBUtils.getConnection.
	 */
	public boolean markFolderAsRead(TicketLabel label, boolean asRead, User user){
		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = DBUtils.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket set is_new_c=? where customer_id_c=?");
			if(label.getID()!=-1){
				if(label.getID()==-2L){
					sqlBuilder.append(" and type_c=").append(0);
				}else if(label.getID()==-3L){
					sqlBuilder.append(" and type_c=").append(1);
				}else if(label.getID()==-4L){
					sqlBuilder.append(" and assign_to_c=").append(user.getId());
				}else if(label.getID()==-5L){
					sqlBuilder.append(" and assign_to_c<=0");
				}else if(label.getID()==-6L){
					sqlBuilder.append(" and user_id_c=").append(user.getId());
				}
			}
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			
			statement.setInt(1, asRead?0:1);
			statement.setLong(2, this.getCustomerID());
			
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
			
		} catch(NamingException e){
			_logger.error("", e);			
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		
		return false;
		
	}
	
	/**
	 * Uses the same label filters as markFolderAsRead and writes STATUS_CLOSED straight into
	 * status_c. No history, no rules and no update-time stamp.
	 */
	public boolean closeAllTickets(TicketLabel label, User user) {		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;

		try {
			conn = DBUtils.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket set status_c=? where customer_id_c=?");
			if(label.getID()!=-1){
				if(label.getID()==-2L){
					sqlBuilder.append(" and type_c=").append(0);
				}else if(label.getID()==-3L){
					sqlBuilder.append(" and type_c=").append(1);
				}else if(label.getID()==-4L){
					sqlBuilder.append(" and assign_to_c=").append(user.getId());
				}else if(label.getID()==-5L){
					sqlBuilder.append(" and assign_to_c<=0");
				}else if(label.getID()==-6L){
					sqlBuilder.append(" and user_id_c=").append(user.getId());
				}
			}
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			
			statement.setShort(1, TicketStatus.STATUS_CLOSED);
			statement.setLong(2, this.getCustomerID());
			
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
			
		} catch(NamingException e){
			_logger.error("", e);			
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		
		return false;
	}
	
	/**
	 * Label -10 selects the customer's MARK_AS_SPAM tickets and -11 the MARK_AS_TRASH ones. Any
	 * other label ID selects every ticket of the customer. The IDs go to deleteTickets, and true
	 * is returned whatever that call reports.
	 */
	public boolean emptyFolder(TicketLabel label) {		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		ResultSet rst = null;

		try {
			conn = DBUtils.getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select id_c from fm_ticket where customer_id_c=?");
			if(label.getID()==-10L){
				sqlBuilder.append(" and mark_c=").append(Ticket.MARK_AS_SPAM);
			}else if(label.getID()==-11L){
				sqlBuilder.append(" and mark_c=").append(Ticket.MARK_AS_TRASH);
			}
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			
			statement.setLong(1, this.getCustomerID());
			
			rst = statement.executeQuery();
			List<Long> ids = new ArrayList<Long>();
			while(rst.next()){
				ids.add(rst.getLong("id_c"));
			}
			this.deleteTickets(ids);
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
			
		} catch(NamingException e){
			_logger.error("", e);			
		}
		finally {
			DBUtils.close(conn, statement, rst);
		}
		
		return false;
	}
	/**
	 * Writes the status by ticket ID without history, rules or update-time stamp. Errors are only
	 * logged.
	 */
	public void changeTicketStatus(long ticketId, short status){
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		
		try{			
			conn = this.getConnection();
			statement = conn.prepareStatement("update fm_ticket set status_c=? where id_c=?");
			statement.setInt(1, status);
			statement.setLong(2, ticketId);
			
			statement.executeUpdate();	
		}catch(SQLException ex){
			_logger.error("", ex);
		}
		finally{
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * The creator-change history is written before the update. If the UPDATE then fails, the
	 * history row stays. If createCreatorHistory returns null, only the update runs.
	 */
	public void changeCreator(Ticket ticket, User newCreator, User operator){
		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		
		try{
			
			TicketHistory history = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().createCreatorHistory(ticket, newCreator, operator);
			if(history!=null){
				DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicketHistorier().addTicketHistory(history);
			}
			conn = this.getConnection();
			statement = conn.prepareStatement("update fm_ticket set user_id_c=? where id_c=?");			
			
			statement.setLong(1, newCreator.getId());
			statement.setLong(2, ticket.getID());
			statement.executeUpdate();
			
		}catch(SQLException ex){
			_logger.error("", ex);
		}
		finally{
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Sets super_c to 1 or 0 on the listed IDs, matched by ID alone. For example, {3, 5} builds
	 * "update fm_ticket set super_c=? where id_c=3 or id_c=5". Errors are only logged.
	 */
	public void assignTicketsToSuper(long[] ids, User operator, boolean assignToSuper){
		
		Connection conn = null;
		java.sql.PreparedStatement  statement = null;
		
		try{
		
			conn = DBUtils.getConnection();
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket set super_c=? where");
			
			boolean first = true;
			for (long id : ids) {
				if(!first){
					sqlBuilder.append(" or id_c=").append(id);
				}else{
					sqlBuilder.append(" id_c=").append(id);
					first = false;
				}
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setInt(1, assignToSuper?1:0);
			statement.executeUpdate();
					
		}catch(NamingException ex){
			_logger.error("", ex);
		}catch(SQLException ex){
			_logger.error("", ex);
		}
		finally{
			DBUtils.close(conn, statement, null);
		}
	}
}
