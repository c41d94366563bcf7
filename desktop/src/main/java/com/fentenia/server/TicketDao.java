/*
 * Coordinates ticket operations for one customer by handing storage and queries to helper objects
 * that are built on first use, and by chaining the steps that must follow each change. A typical
 * write reads the prior state, stores the change through the writer, records a history entry built
 * from the old and new values, and runs the CREATED or UPDATED rules against that history. When
 * the rules report a change, it re-edits the ticket as User.RULE and then calls TicketFile.index.
 * Closing a problem cascades a SET_STATUS closed action to its linked tickets through editTickets,
 * whose rule pass and cascade run on a background thread. Static helpers replace $token
 * placeholders in canned messages with values from a ticket, its assignees and the acting
 * technician.
 */
package com.fentenia.server;

import com.common.server.Dao4Customer;
import com.fentenia.data.Attach;
import com.fentenia.data.CannedReplyTokens;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Most helpers and DaoManager lookups here are scoped by the customer ID given to the constructor.
 * editTickets instead takes the ID from the operator, and getLastComment takes it from the ticket.
 */
public class TicketDao extends Dao4Customer implements CannedReplyTokens {
	static Log _logger = LogFactory.getLog(TicketWriter.class);
	
	/**
	 * These helper fields stay null until their getter is first called, so code here must reach
	 * them through the getters.
	 */
	private TicketWriter ticketWriter;
	private TicketReader ticketReader;
	private TicketCommenter ticketCommenter;
	private TicketSearcher ticketSearcher;
	private TicketRuler ticketRuler;
	private TicketTyper ticketTyper;
	private TicketHistorier ticketHistorier;
	private TicketAttacher ticketAttacher;
	private TicketCustomAttributer ticketCustomAttributer;
	
	public TicketDao(long cid) {
		super(cid);
	}
	
	/**
	 * Each getter below creates its helper once, using this DAO's customer ID, and returns that
	 * same instance on later calls.
	 */
	public TicketWriter getTicketWriter() {
		if (ticketWriter == null) {
			ticketWriter = new TicketWriter(getCustomerID());
		}
		return ticketWriter;
	}
	
	public TicketReader getTicketReader() {
		if (ticketReader == null) {
			ticketReader = new TicketReader(getCustomerID());
		}
		return ticketReader;
	}
	
	public TicketCommenter getTicketCommenter() {
		if (ticketCommenter == null) {
			ticketCommenter = new TicketCommenter(getCustomerID());
		}
		return ticketCommenter;
	}
	
	public TicketSearcher getTicketSearcher() {
		if (ticketSearcher == null) {
			ticketSearcher = new TicketSearcher(getCustomerID());
		}
		return ticketSearcher;
	}
		
	public TicketTyper getTicketTyper() {
		if (ticketTyper == null) {
			ticketTyper = new TicketTyper(getCustomerID());
		}
		return ticketTyper;
	}
	
	public TicketHistorier getTicketHistorier() {
		if (ticketHistorier == null) {
			ticketHistorier = new TicketHistorier(getCustomerID());
		}
		return ticketHistorier;
	}
	
	public TicketRuler getTicketRuler() {
		if (ticketRuler == null) {
			ticketRuler = new TicketRuler(getCustomerID());
		}
		return ticketRuler;
	}
	
	public TicketAttacher getTicketAttacher() {
		if (ticketAttacher == null) {
			ticketAttacher = new TicketAttacher(getCustomerID());
		}
		return ticketAttacher;
	}
	
	public TicketCustomAttributer getTicketCustomAttributer() {
		if (ticketCustomAttributer == null) {
			ticketCustomAttributer = new TicketCustomAttributer(getCustomerID());
		}
		return ticketCustomAttributer;
	}

	/**
	 * Delegates with updateExisting set to false.
	 */
	public Ticket addTicket(Ticket ticket, User operator) {
		return addTicket(ticket, operator, false);
	}
				
	/**
	 * The create is logged to the event log before the write, so an attempt is recorded even when
	 * the writer returns null.
	 */
	public Ticket addTicket(Ticket ticket, User operator, boolean updateExisting) {
		EventLogger.getInstance().getLogger(getCustomerID()).addTicketLog("create", ticket, operator);
		Ticket ticket2 = getTicketWriter().addTicket(ticket, updateExisting);
		// A failed write stops here, before any history, rule pass or indexing.
		if (ticket2 == null) {
			return null;
		}

		TicketHistory ticketHistory = getTicketHistorier().createTicketHistory(ticket2, operator);	
		getTicketHistorier().addTicketHistory(ticketHistory);
		
		// If the CREATED rules changed the ticket, it is re-saved as User.RULE with
		// applyRuleAfterEdit false. That second edit therefore does not run the rules again.
		if (getTicketRuler().applyRules(ticket2, ticketHistory, TicketRule.Trigger.CREATED)) {
			ticket2 = editTicket(ticket2, User.RULE, false);
		}
		
		// close the incident if its linked problem is already closed.
		if (ticket.getLinkedProblemID() > 0) {
			// Only a linked ticket whose type is PROBLEM and whose status is CLOSED triggers the
			// close; a null summary is ignored.
			Ticket problem = getTicketSummary(ticket.getLinkedProblemID());
			if (problem != null && problem.getType().getID() == TicketType.TYPE_PROBLEM && 
				problem.getStatus().getID() == TicketStatus.STATUS_CLOSED) {
				TicketStatus status = new TicketStatus();
				status.setID(TicketStatus.STATUS_CLOSED);
				status.setCustomerID(getCustomerID());
				TicketsEditCondition condition = new TicketsEditCondition();
				TicketRuleAction action = new TicketRuleAction();
				action.setAction(TicketRuleAction.Action.SET_STATUS);
				action.setValue(status);
				condition.addAction(action);
				status.setName("closed");
				// The close goes through editTickets, so it gets its own history entry, background
				// rule pass and cascade like any bulk edit.
				long ids[] = new long[1];
				ids[0] = ticket.getID();
				editTickets(ids, condition, operator);
			}
		}
		
		// Indexing comes after the rule edit, so the index sees ticket2 as the rules left it.
		TicketFile.index(ticket2);
		return ticket2;
	}
	
	public Ticket editTicket(Ticket ticket, User operator) {
		return editTicket(ticket, operator, true);
	}
	
	/**
	 * Rule-driven edits pass applyRuleAfterEdit as false, which keeps a rule edit from triggering
	 * rules again.
	 */
	public Ticket editTicket(Ticket ticket, User operator, boolean applyRuleAfterEdit) {	
		// The stored state is read before the write so the history can compare old with new
		// values. Reading it after the write would hand the history the already-changed values.
		Ticket o = getTicket(ticket.getID(), operator);
	
		Ticket ticket2 = getTicketWriter().editTicket(ticket, operator);
		// A null from the writer means the edit failed, and no history or rules follow.
		if (ticket2 == null) {
			return null;
		}
		TicketHistory ticketHistory = null;
		ticketHistory = getTicketHistorier().createTicketHistory(o, ticket, operator, TicketHistory.Action.UPDATE);

		getTicketHistorier().addTicketHistory(ticketHistory);

		if (applyRuleAfterEdit) {
			if (getTicketRuler().applyRules(ticket, ticketHistory, TicketRule.Trigger.UPDATED)) {
				ticket2 = editTicket(ticket2, User.RULE, false);
			}
		}
		
		// close incident(s) if the problem is closed
		if (ticket.getType() != null && ticket.getType().getID() == TicketType.TYPE_PROBLEM &&
			ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED) {
			// closing is false here, so closeLinkedTickets cascades only because the edited ticket
			// itself carries the CLOSED status.
			closeLinkedTickets(ticket, operator, false);
		}
		
		TicketFile.index(ticket2);
		return ticket2;
	}
	
	/**
	 * The closing flag lets a caller cascade even while the problem object still holds its
	 * pre-close status. editTickets needs this because its ticket summaries were read before the
	 * write.
	 */
	public void closeLinkedTickets(Ticket problem, 
			               			  User operator,
			               			  boolean closing) {
		if (problem.getType() != null && problem.getType().getID() == TicketType.TYPE_PROBLEM &&
			problem.getStatus() != null &&
			(problem.getStatus().getID() == TicketStatus.STATUS_CLOSED || closing)) {
			// All tickets linked to the problem are collected, and their IDs are copied into an
			// array for the bulk edit.
			List<Ticket> tickets = getTicketReader().getAllLinkedTickets(problem.getID(), true);
			long []ids = new long[tickets.size()];
			for (int i = 0, n = tickets.size(); i < n; i++) {
				ids[i] = tickets.get(i).getID();
			}
			// This builds the same SET_STATUS closed action as closeTicket, but without setFromUI.
			TicketsEditCondition condition = new TicketsEditCondition();
			TicketStatus status = new TicketStatus();
			status.setID(TicketStatus.STATUS_CLOSED);
			status.setCustomerID(getCustomerID());
			status.setName("closed");
			TicketRuleAction action = new TicketRuleAction();
			action.setAction(TicketRuleAction.Action.SET_STATUS);
			action.setValue(status);
			condition.addAction(action);
			editTickets(ids, condition, operator);
		}
	}
	
	public int searchTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
		return getTicketReader().searchTickets(simplePagingConfig, tickets, condition);
	}
	
	public int filterTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketFilter filter) {	
		return getTicketReader().filterTickets(simplePagingConfig, tickets, filter);
	}

	public int getAppointmentTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
		return getTicketReader().getAppointmentTickets(simplePagingConfig, tickets, condition);
	}
	
	public Ticket getTicket(long id, User operator) {
		return getTicketReader().getTicket(id, operator);
	}
	
	public Ticket getTicket(long id, User operator, boolean including) {
		return getTicketReader().getTicket(id, operator, including);
	}
	
	public List<TicketComment> getAllTicketComments(long ticketID,
			                                        User operator,
			                                        boolean wholeComment) {
		return getTicketCommenter().getAllTicketComments(ticketID, operator, wholeComment);
	}
	
	public int getTicketComments(long ticketID, List<TicketComment> comments, SimplePagingConfig spc) {
		return getTicketCommenter().getTicketComments(ticketID, comments, spc);
	}
	
	public List<TicketAttach> getTicketAttaches(long ticketID) {
		return getTicketAttacher().getTicketAttaches(ticketID);
	}
	
	public TicketAttach getTicketAttach(long attachId) {
		return getTicketAttacher().getTicketAttach(attachId);
	}
	
	public List<CommentAttach> getCommentAttaches(long commentID) {
		return getTicketAttacher().getCommentAttaches(commentID);
	}
	
	public CommentAttach getCommentAttach(long attachId) {
		return getTicketAttacher().getCommentAttach(attachId);
	}
	
	public CustomAttribute getCustomAttribute(long id) {	
		return getTicketCustomAttributer().getCustomAttribute(id);
	}
	
	public CustomAttribute getCustomAttribute(String attributeName) {
		return getTicketCustomAttributer().getCustomAttribute(attributeName);
	}
	
	public int getCustomAttributes(SimplePagingConfig simplePagingConfig, List<CustomAttribute> customAttributes) {
		return getTicketCustomAttributer().getCustomAttributes(simplePagingConfig, customAttributes);
	}
	public CustomAttribute addCustomAttribute(CustomAttribute customAttribute) throws Exception {
		return getTicketCustomAttributer().addCustomAttribute(customAttribute);
	}
	public CustomAttribute updateCustomAttribute(CustomAttribute customAttribute) throws Exception {
		return getTicketCustomAttributer().updateCustomAttribute(customAttribute);
	}
	public  ArrayList<CustomAttribute> getAllCustomAttributes(boolean showInvisibleAttributes) {
		return getTicketCustomAttributer().getAllCustomAttributes(showInvisibleAttributes);
	}
	public boolean removeCustomAttribute(CustomAttribute customAttribute) {
		return getTicketCustomAttributer().removeCustomAttribute(customAttribute);
	}
	public boolean chooseBestAnswer(TicketComment answer){		
		return getTicketCommenter().chooseBestAnswer(answer);
	}
		
	/**
	 * The FAQ reference to the ticket is reset first. For a spam ticket with deleteCreatorAsWell,
	 * only the creator is deleted, and the result is that user deletion's result.
	 */
	public boolean deleteTicket(Ticket ticket, boolean deleteCreatorAsWell, User operator) {
		EventLogger.getInstance().getLogger(getCustomerID()).addTicketLog("delete", ticket, operator);
		DaoManager.getInstance().getFAQDao(getCustomerID()).resetFAQTicketID(ticket.getID());
		if (ticket.getMarkAs() == Ticket.MARK_AS_SPAM && deleteCreatorAsWell) {
			return DaoManager.getInstance().getUserDao(getCustomerID()).deleteUser(ticket.getCreator(), operator);
		}
		else {
			return getTicketWriter().deleteTicket(ticket.getID());
		}
	}
	
	/**
	 * Example: spam tickets A and B from user U, plus normal ticket C, with deleteCreatorsAsWell
	 * true. This gives users=[U], otherIds=[C] and ids=[A,B,C]. FAQ references are reset for all
	 * three, C is deleted by the writer, and U is deleted through the user DAO.
	 */
	public boolean deleteTickets(List<Ticket> tickets, boolean deleteCreatorsAsWell, User operator) {
		List<Long> ids = new ArrayList<Long>();
		List<Long> otherIds = new ArrayList<Long>();
		List<User> users = new ArrayList<User>();
	
		for(Ticket ticket : tickets) {
			EventLogger.getInstance().getLogger(getCustomerID()).addTicketLog("delete", ticket, operator);
			if (ticket.getMarkAs() == Ticket.MARK_AS_SPAM && deleteCreatorsAsWell) {
				// contains relies on User equality, so a creator shared by several spam tickets is
				// queued for deletion once.
				if (!users.contains(ticket.getCreator())) {
					users.add(ticket.getCreator());
				}
			}
			else {
				otherIds.add(ticket.getID());
			}

			// Every ticket ID is collected, whichever branch it took, because FAQ references are
			// reset for all of them.
			ids.add(ticket.getID());
		}
		
		DaoManager.getInstance().getFAQDao(getCustomerID()).resetFAQTicketIDs(ids);
		// When spam creators are picked, they are deleted in place of their tickets, and only the
		// other tickets are passed to deleteTickets.
		if (users.size() > 0) {
			// If there are no non-spam tickets, the writer is not called. deleteUsers always runs,
			// because deleted is computed first and sits on the right of the &&.
			boolean deleted = otherIds.isEmpty() || getTicketWriter().deleteTickets(otherIds);
			return DaoManager.getInstance().getUserDao(getCustomerID()).deleteUsers(users, operator) && deleted;
		}
		else {
			return getTicketWriter().deleteTickets(ids);
		}
	}
	
	/**
	 * Tickets already marked as spam, and problem tickets, are skipped. Each ticket must have a
	 * non-null type for this check.
	 */
	public boolean reportSpams(List<Ticket> tickets)  {
		List<Long> ids = new ArrayList<Long>();
		
		for (Ticket ticket : tickets) {
			if (ticket.getMarkAs() != Ticket.MARK_AS_SPAM && 
				ticket.getType().getID() != TicketType.TYPE_PROBLEM) {
				ids.add(ticket.getID());
			}
		}
		return getTicketWriter().reportSpams(ids);
	}
	
	/**
	 * Subjects are logged only when markAs is MARK_AS_TRASH, so ticketSubjects must be non-null in
	 * that case. The ID arrays go to the writer unchanged.
	 */
	public boolean updateMarks(long ticketIDs[], long creatorIDs[], short markAs, String ticketSubjects[], User operator) {
		if (markAs == Ticket.MARK_AS_TRASH) {
			for (String subject : ticketSubjects) {
				EventLogger.getInstance().getLogger(getCustomerID()).addTicketLog("delete", subject, operator);
			}
		}
		return getTicketWriter().updateMarks(ticketIDs, creatorIDs, markAs);
	}

	public boolean updateMarks(List<Ticket> tickets, User operator) {
		// A null or empty list counts as success, and the writer is not called.
		if (tickets == null || tickets.size() == 0) {
			return true;
		}
		
		// Whether the deletes are logged is decided by the first ticket's mark; when it is trash,
		// every ticket is logged.
		for (Ticket t : tickets) {
			if (tickets.get(0).getMarkAs() == Ticket.MARK_AS_TRASH) {
				EventLogger.getInstance().getLogger(getCustomerID()).addTicketLog("delete", t, operator);
			}
		}
		return getTicketWriter().updateMarks(tickets);
	}
	
	public boolean empty(short markAs) {	
		return getTicketWriter().empty(markAs);
	}
	
	public boolean clearExpiredTickets(short status, int expiredDays) {
		return getTicketWriter().clearExpiredTickets(status, expiredDays);
	}
	
	public boolean setCommentVisible(long commentID) {
		return getTicketCommenter().setCommentVisible(commentID);
	}
	
	public List<TicketHistory> getTicketHistory(long ticketID) {
		return getTicketHistorier().getTicketHistory(ticketID);
	}
	
	public ArrayList<TicketHistory> getTicketHistory(Ticket ticket) {
		return getTicketHistorier().getTicketHistory(ticket);
	}
	
	public ArrayList<TicketType> getTicketTypes() {	
		return getTicketTyper().getTicketTypes();
	}
	
	public int getTicketTypes(SimplePagingConfig simplePagingConfig, List<TicketType> ticketTypes) {
		return getTicketTyper().getTicketTypes(simplePagingConfig, ticketTypes);
	}
	
	public TicketType addTicketType(TicketType ticketType) {
		return getTicketTyper().addTicketType(ticketType);
	}
	
	public List<TicketType> getAllTicketTypes(User operator) {
		return getTicketTyper().getAllTicketTypes(operator);
	}
	
	public boolean deleteTicketType(long typeID) {
		return getTicketTyper().deleteTicketType(typeID);
	}
	
	public Ticket getTicketSummary(long ticketID) {
		return getTicketReader().getTicketSummary(ticketID);
	}
	
	public Ticket getProblem(long linkedProblemID, User operator) {
		return getTicketReader().getProblem(linkedProblemID, operator);
	}
	
	/**
	 * The history entry is stored before the writer links the ticket, so it is recorded whatever
	 * the link result.
	 */
	public boolean linkToProblem(Ticket ticket, User operator) {
		TicketHistory history = getTicketHistorier().createLinkToProblemHistory(ticket, operator, true);
		getTicketHistorier().addTicketHistory(history);			
		return getTicketWriter().linkToProblem(ticket, operator);
	}
		
	/**
	 * Same order as linkToProblem, with the history flag set to false for detaching.
	 */
	public boolean detachProblem(Ticket ticket, User operator) {
		TicketHistory history = getTicketHistorier().createLinkToProblemHistory(ticket, operator, false);
		getTicketHistorier().addTicketHistory(history);			
		return getTicketWriter().detachProblem(ticket);
	}
	
	public int getLinkedTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets) {
		return getTicketReader().getLinkedTickets(simplePagingConfig, tickets);
	}
	
	/**
	 * A null comment, or a failed store, returns null with no history or rules.
	 */
	public TicketComment replyTicket(TicketComment ticketComment) {
		if (ticketComment == null) {
			return null;
		}
		
		TicketComment c = getTicketCommenter().addTicketComment(ticketComment);
		if (c == null) {
			return null;
		}
		// History is built only after the comment was stored successfully.
		TicketHistory history = getTicketHistorier().createAddCommentHistory(ticketComment, ticketComment.getCommenter());
		getTicketHistorier().addTicketHistory(history);
		TicketHistoryItem item = history.getHistoryItem(Ticket.Property.COMMENT);
		// The comment content is put on the COMMENT history item, so the rules below see the new
		// text.
		if (item != null) {
			item.setNewValue(ticketComment.getContent());
		}
		// The full ticket is reloaded so the UPDATED rules evaluate its current state.
		Ticket ticket = getTicket(ticketComment.getTicketID(), ticketComment.getCommenter());
		if (getTicketRuler().applyRules(ticket, history, TicketRule.Trigger.UPDATED)) {
			editTicket(ticket, User.RULE, false);
		}
		
		return c;
	}

	/**
	 * History and rules run before the stored comment is updated. The return value is the result
	 * of the commenter's update.
	 */
	public TicketComment updateTicketComment(TicketComment ticketComment) {
		if (ticketComment == null) {
			return null;
		}
		TicketHistory history = getTicketHistorier().createUpdateCommentHistory(ticketComment, ticketComment.getCommenter());
		getTicketHistorier().addTicketHistory(history);
		TicketHistoryItem item = history.getHistoryItem(Ticket.Property.COMMENT);
		if (item != null) {
			item.setNewValue(ticketComment.getContent());
		}
		Ticket ticket = getTicket(ticketComment.getTicketID(), ticketComment.getCommenter());
		if (getTicketRuler().applyRules(ticket, history, TicketRule.Trigger.UPDATED)) {
			editTicket(ticket, User.RULE, false);
		}
		return getTicketCommenter().updateTicketComment(ticketComment);
	}
	
	public ArrayList<String> getTicketCcs(long ticketID) {
		return getTicketReader().getTicketCcs(ticketID);
	}
	
	public int getTicketRules(SimplePagingConfig simplePagingConfig, List<RuleBase> ticketRules, short type) {
		return getTicketRuler().getTicketRules(simplePagingConfig, ticketRules, type);
	}
	public RuleBase addTicketRule(RuleBase ticketRule) {
		return getTicketRuler().addTicketRule(ticketRule);
	}
	public RuleBase getTicketRule(long ruleID) {
		return getTicketRuler().getTicketRule(ruleID);
	}
	
	public boolean deleteTicketRule(long ruleID) {
		return getTicketRuler().deleteTicketRule(ruleID);
	}
	
	public boolean deleteTicketRules(long ruleIDs[]) {
		return getTicketRuler().deleteTicketRules(ruleIDs);
	}

	/**
	 * Only tickets currently marked as spam are passed on to the writer.
	 */
	public boolean unreportSpams(List<Ticket> tickets) {
		List<Long> ids = new ArrayList<Long>();
		
		for (Ticket ticket : tickets) {
			if (ticket.getMarkAs() != Ticket.MARK_AS_SPAM) {
				continue;
			}
			ids.add(ticket.getID());
		}
		return getTicketWriter().unreportSpams(ids);
	}
	
	/**
	 * Wraps the single ID in an array and assigns the ticket to the operator through
	 * pickupTickets.
	 */
	public boolean pickupTicket(long ticketID, User operator) {
		long ticketIDs[] = new long[1];
		ticketIDs[0] = ticketID;
		return pickupTickets(ticketIDs, operator);
	}
	
	/**
	 * Marked setFromUI, unlike the close actions built inside this class for cascades.
	 */
	public boolean closeTicket(long ticketID, User operator) {
		long ticketIDs[] = new long[1];
		ticketIDs[0] = ticketID;
		TicketsEditCondition condition = new TicketsEditCondition();
		condition.setFromUI(true);
		TicketStatus status = new TicketStatus();
		status.setID(TicketStatus.STATUS_CLOSED);
		status.setName("closed");
		status.setCustomerID(getCustomerID());
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_STATUS);
		action.setValue(status);
		condition.addAction(action);
		return editTickets(ticketIDs, condition, operator);
	}
	
	/**
	 * Each ticket gets one ASSIGN_TO action whose value is the operator.
	 */
	public boolean pickupTickets(long ticketIDs[], User operator) {
		TicketsEditCondition condition = new TicketsEditCondition();
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.ASSIGN_TO);
		action.setValue(operator);
		condition.addAction(action);
		return editTickets(ticketIDs, condition, operator);
	}
	
	/**
	 * This is the only caller here that passes forceReopenTicket as true.
	 */
	public boolean reopenTicket(long ticketID, User operator) {
		TicketsEditCondition condition = new TicketsEditCondition();
		condition.setFromUI(true);
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_STATUS);
		TicketStatus status = new TicketStatus(TicketStatus.STATUS_OPEN);
		status.setName("open");
		action.setValue(status);
		condition.addAction(action);
		return editTickets(new long[]{ticketID}, condition, operator, true);
	}
	
	public boolean resolveTicket(long ticketID, User operator) {
		// The summary is read before the resolve, so the history records the pre-resolve state.
		Ticket ticket = getTicketSummary(ticketID);
		if (getTicketWriter().resolveTicket(ticketID)) {
			TicketHistory history = getTicketHistorier().createResolveTicketHistory(ticket, operator);
			getTicketHistorier().addTicketHistory(history);
			// After the resolve succeeds, the full ticket is reloaded so the rules evaluate the
			// resolved state.
			ticket = getTicket(ticketID, operator);
			if (getTicketRuler().applyRules(ticket, history, TicketRule.Trigger.UPDATED)) {
				editTicket(ticket, User.RULE, false);
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Delegates with forceReopenTicket set to false.
	 */
	public boolean editTickets(long []ticketIDs, TicketsEditCondition condition, User operator) {
		return editTickets(ticketIDs, condition, operator, false);
	}
	
	/**
	 * Runs the history and the write synchronously, then hands the rule pass and the linked-ticket
	 * cascade to a new thread.
	 */
	public boolean editTickets(final long []ticketIDs, final TicketsEditCondition condition, final User operator,
			
			boolean forceReopenTicket) {
		try {
			// The customer ID comes from the operator, not from this DAO.
			long customerID = operator.getCustomerID();		
			List<Ticket> tickets = getTicketReader().getTicketsSummary(ticketIDs, condition.isAllTickets(), customerID);
			// The histories are keyed by ticket ID and built from summaries read before the write,
			// so they capture the pre-edit values. They are also stored before the write.
			final Map<Long, TicketHistory> histories = getTicketHistorier().createEditTicketsHistory(tickets, condition, operator);
			getTicketHistorier().addTicketHistories(new ArrayList<TicketHistory>(histories.values()));	
			boolean r = getTicketWriter().editTickets(ticketIDs, condition, operator, forceReopenTicket);
			if (r) {
				// apply rules in a separate thread.
				new Thread() {
					public void run() {
						for (Ticket ticket : tickets) {
							TicketHistory h = histories.get(ticket.getID());			
							// Tickets without a history entry skip both the rule pass and
							// indexing.
							if (h != null) {
								Ticket t = getTicket(ticket.getID(), operator);
								// When the rules change the ticket, editTicket indexes it;
								// otherwise it is indexed here.
								if (getTicketRuler().applyRules(t, h, TicketRule.Trigger.UPDATED)) {								
									editTicket(t, User.RULE, false);
								}
								else {
									TicketFile.index(t);
								}
							}
							// close the incident(s) linked to a problem being closed.
							if (condition.getStatus() != null && 
								condition.getStatus().getID() == TicketStatus.STATUS_CLOSED &&
								(ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED || ticket.getType().getID() == TicketType.TYPE_PROBLEM)) {
								// closing is true because ticket is the summary read before the
								// write, so it still carries its old status.
								closeLinkedTickets(ticket, operator, true);							
							}
						}							
					}
				}.start();				
			}
			// r reflects only the batch write. The thread's work happens after this returns, and
			// exceptions thrown there are not caught by the catch below.
			return r;
		}
		catch(Exception e) {
			_logger.error("error in editTickets", e);
			return false;
		}
	}
	
	public ArrayList<TicketStatus> getTicketStatuses(User operator) {
		return getTicketReader().getTicketStatuses(operator);
	}
	
	/**
	 * Builds one ASSIGN_TO action for assignToTech and edits through the operator.
	 */
	public boolean assignTickets(long []ticketIDs, User operator, User assignToTech) {	
		TicketsEditCondition condition = new TicketsEditCondition();
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.ASSIGN_TO);
		action.setValue(assignToTech);
		condition.addAction(action);
		return editTickets(ticketIDs, condition, operator);
	}

	public void closeSolvedTickets() {
		getTicketWriter().closeSolvedTickets();
	}
	
	public Map<Date, Integer> getTicketAppointments(long start, long end, TicketAppointment.Type type, User operator) {
		return getTicketReader().getTicketAppointments(start, end, type, operator);
	}
	
	public boolean removeTicketAttachments(List<Attach> removedAttachments) {
		return getTicketAttacher().removeTicketAttachments(removedAttachments);
	}
	
	public boolean removeCommentAttachments(List<Attach> removedAttachments) {
		return getTicketAttacher().removeCommentAttachments(removedAttachments);
	}

	/**
	 * History and rules run before the comment is removed. The deleted text is put on the COMMENT
	 * item as its old value.
	 */
	public boolean removeTicketComment(TicketComment ticketComment) {
		TicketHistory history = getTicketHistorier().createDeleteCommentHistory(ticketComment, ticketComment.getCommenter());
		getTicketHistorier().addTicketHistory(history);
		TicketHistoryItem item = history.getHistoryItem(Ticket.Property.COMMENT);
		if (item != null) {
			item.setOldValue(ticketComment.getContent());
		}
		Ticket ticket = getTicket(ticketComment.getTicketID(), ticketComment.getCommenter());
		if (getTicketRuler().applyRules(ticket, history, TicketRule.Trigger.UPDATED)) {
			editTicket(ticket, User.RULE, false);
		}
		
		return getTicketCommenter().removeTicketComment(ticketComment);
	}
	
	/**
	 * Uses the caller's connection and does not commit or close it, so the caller owns the
	 * transaction. The timestamp is the current time.
	 */
	public void updateTicketLastModifiedDate(long ticketID, Connection conn) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("UPDATE fm_ticket SET LAST_MODIFIED_DATE_C=? WHERE ID_C=?");
		statement.setTimestamp(1, new Timestamp(Calendar.getInstance().getTime().getTime()));
		statement.setLong(2, ticketID);
		statement.executeUpdate();
		statement.close();
	}
	
	/**
	 * Delegates with isFromTicketRuleDlg set to false.
	 */
	public static String replaceTokens(String CannedMessage, Ticket ticket, User techUser) throws IOException {
		return replaceTokens(CannedMessage, ticket, techUser, false);
	}
	
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Blank text is returned unchanged, a null value becomes an empty string, and a blank key
	 * leaves the text as it is.
	 */
	private static String replaceToken(String key, String value, String text) {
		if (text == null || text.trim().length() == 0) {
			return text;
		}

		if (value == null) {
			value = "";
		}
		
		if (key != null && key.trim().length() > 0) {
			// The key is matched after a literal dollar sign. quoteReplacement keeps a value such
			// as "cost $5" literal, because replaceAll would otherwise read $5 as a group
			// reference.
			text = text.replaceAll("\\$" + key, Matcher.quoteReplacement(value));
		}
		
		return text;
	}
	
	/**
	 * Replacements are applied one after another to the same string. A key that is a prefix of
	 * another, such as requester, is replaced after its longer forms, so that $requester_full_name
	 * is not turned into a name followed by _full_name.
	 */
	public static String replaceTokens(String cannedMessage, Ticket ticket, User techUser, boolean isFromTicketRuleDlg) throws IOException {	
		try {
			if (cannedMessage == null) {
				return cannedMessage;
			}
			
			// A null ticket leaves the message unchanged.
			if (ticket != null) {
				cannedMessage = replaceToken("subject", ticket.getSubject(), cannedMessage);
				
				if (isFromTicketRuleDlg) {							
					// In the rule dialog, $description is always blanked rather than filled from
					// the ticket.
					cannedMessage = replaceToken("description", "", cannedMessage);
				} else {
					cannedMessage = replaceToken("description", ticket.getDescription(), cannedMessage);
				}
				
				cannedMessage = replaceToken("category", ticket.getCategory() == null ? "" : ticket.getCategory().getCategory(), cannedMessage);
				cannedMessage = replaceToken("sub_category", ticket.getSubCategory() == null ? "" : ticket.getSubCategory().getCategory(), cannedMessage);
				// String concatenation is used here, so a null create date becomes the text null,
				// while due_date is checked for null first.
				cannedMessage = replaceToken("create_date", ticket.getCreateDate() + "", cannedMessage);
				cannedMessage = replaceToken("due_date", ticket.getDueDate() == null ? "" : ticket.getDueDate() + "", cannedMessage);
				// Falls back to the login name when the creator has no display name.
				cannedMessage = replaceToken("requester_full_name", ticket.getCreator().getDisplayName() != null ? ticket.getCreator().getDisplayName() : ticket.getCreator().getName(), cannedMessage);
				cannedMessage = replaceToken("requester", ticket.getCreator().getName(), cannedMessage);
											
				// Each assignee value is appended with a trailing comma, and the last comma is
				// removed below. HashSet gives no fixed order, so the order of names can vary.
				HashSet<User> assignees = ticket.getAssignTechs();
				
				StringBuilder assigneeFullNames = new StringBuilder();
				StringBuilder assigneeEmails = new StringBuilder();
				StringBuilder assigneePhones = new StringBuilder();
				StringBuilder assigneeNames = new StringBuilder();
				
				if (assignees != null) {
					for (User assignee : assignees) {
						assigneeNames.append(assignee.getName()).append(',');
						assigneeFullNames.append(assignee.getDisplayName() == null ? assignee.getName() : assignee.getDisplayName()).append(',');
						assigneeEmails.append(assignee.getPrimaryEmailAccount()).append(',');
						assigneePhones.append(assignee.getPhone()).append(',');
					}
				}
				// Example: assignees ann and bob build "ann,bob,", and the substring drops the
				// last character, giving "ann,bob". No assignees gives an empty string.
				cannedMessage = replaceToken("assignee_full_name", assigneeFullNames.length() > 0 ? assigneeFullNames.substring(0, assigneeFullNames.length() - 1) : "", cannedMessage);
				cannedMessage = replaceToken("assignee_email", assigneeEmails.length() > 0 ? assigneeEmails.substring(0, assigneeEmails.length() - 1) : "", cannedMessage);
				cannedMessage = replaceToken("assignee_phone", assigneePhones.length() > 0 ? assigneePhones.substring(0, assigneePhones.length() - 1) : "", cannedMessage);
				// $assignee is replaced last, after the three longer assignee keys that begin with
				// it.
				cannedMessage = replaceToken("assignee", assigneeNames.length() > 0 ? assigneeNames.substring(0, assigneeNames.length() - 1) : "", cannedMessage);	
												
				// A null techUser blanks all four current_user tokens; $current_user itself is
				// replaced after its longer variants.
				cannedMessage = replaceToken("current_user_full_name", techUser == null ? "" : (techUser.getDisplayName() == null ? techUser.getName() : techUser.getDisplayName()), cannedMessage);
				cannedMessage = replaceToken("current_user_email", (techUser == null || techUser.getPrimaryEmail() == null) ? "" : techUser.getPrimaryEmail().getEmail(), cannedMessage);
				cannedMessage = replaceToken("current_user_phone", techUser == null ? "" : (techUser.getPhone() == null ? "" : techUser.getPhone()), cannedMessage);
				cannedMessage = replaceToken("current_user", techUser == null ? "" : techUser.getName(), cannedMessage);	
				if (ticket.getStatus() == null) {
					// A ticket without a status is shown as "open".
					cannedMessage = replaceToken("status", "open", cannedMessage);
				}
				else {
					cannedMessage = replaceToken("status", ticket.getStatus().getName(), cannedMessage);
				}
				cannedMessage = replaceToken("ticket_id", ticket.getID() + "", cannedMessage);
				cannedMessage = replaceToken("ticket_type", ticket.getType() == null ? "" : getTicketTypeName(ticket.getType()), cannedMessage);
				cannedMessage = replaceToken("priority", getPriorityName(ticket.getPriority()), cannedMessage);
				// getLastComment may return null, which replaceToken turns into an empty string.
				cannedMessage = replaceToken("last_comment", getLastComment(ticket), cannedMessage);
			}
		} catch(Exception e) {
			// cannedMessage is reassigned after each step, so on failure the message comes back
			// with the replacements done up to that point.
			_logger.error("Velocity error", e);
		}
		
		return cannedMessage;
	}
	
	/**
	 * Request and Problem IDs get fixed English names; any other type uses its stored name.
	 */
	private static String getTicketTypeName(TicketType type) {
		if (type.getID() == TicketType.TYPE_REQUEST) {
			return "Request";
		} else if (type.getID() == TicketType.TYPE_PROBLEM) {
			return "Problem";
		} else {
			return type.getName();
		}
	}
	
	/**
	 * Being static, this looks up the ticket DAO for the ticket's own customer. It returns null
	 * when the customer ID is negative, the ticket ID is not positive, or there is no comment.
	 */
	private static String getLastComment(Ticket ticket) {
		long cid = ticket.getCustomerID();
		long ticketId = ticket.getID();
		
		if (cid >= 0 && ticketId > 0) {
			TicketDao tdao = DaoManager.getInstance().getTicketDao(cid);
			TicketComment comment = tdao.getTicketCommenter().getLastComments(ticketId);
			if (comment != null) {
				return comment.getContent();
			}
		}
		return null;
	}
	
	/**
	 * Values 0 to 3 map to Low, Normal, High and Urgent; any other value gives an empty string.
	 */
	private static String getPriorityName(short priority) {
		switch (priority) {
		case 0:
			return "Low";
		case 1:
			return "Normal";
		case 2:
			return "High";
		case 3:
			return "Urgent";
		default:
			return "";
		}
	}

	
	public boolean ticketClosed(long ticketID) {
		return getTicketReader().ticketClosed(ticketID);
	}

	public String storeNotificationRules(NotificationRules rules) {
		return getTicketRuler().storeNotificationRules(rules);
	}

	public NotificationRules getNotificationRules() {
		return getTicketRuler().getNotificationRules();
	}

	public TimeSpent modifyCommentSpendTime(TimeSpent timeSpent) {
		return getTicketCommenter().modifyCommentSpendTime(timeSpent);
	}

	public ArrayList<TimeSpent> getTimeSpendHistory(TicketComment comment) {
		return getTicketCommenter().getTimeSpendHistory(comment);
	}

	public TicketComment getTicketComment(long commentId) {
		return getTicketCommenter().getTicketComment(commentId);
	}
	
	public int[] getLabelNumTotal(User user, long labelId, TicketFilter filter) {
		return getTicketReader().getLabelNumTotal(user, labelId, filter);
	}

	public boolean markFolderAsRead(TicketLabel label, boolean markAsRead,
			User user) {
		return getTicketWriter().markFolderAsRead(label, markAsRead, user);
	}

	public boolean closeAllTickets(TicketLabel label, User user) {
		return getTicketWriter().closeAllTickets(label, user);
	}
	
	public boolean emptyFolder(TicketLabel label) {
		return getTicketWriter().emptyFolder(label);
	}

	public void changeTicketStatus(long ticketId, short status_id) {
		getTicketWriter().changeTicketStatus(ticketId, status_id);
	}

	public boolean ticketExist(String msgId) {
		return getTicketReader().ticketExist(msgId);
	}
}
