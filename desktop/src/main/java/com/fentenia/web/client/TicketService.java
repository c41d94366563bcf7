/*
 * Declares the GWT RPC contract the browser client uses to create, read, change and delete
 * tickets, categories, sub-categories, custom attributes, ticket types, rules, comments,
 * attachments and notification settings. Because it extends RemoteService, GWT pairs it with
 * TicketServiceAsync. The client calls that async interface and later gets each return value
 * declared here through a callback. Every parameter and return type must be serializable by GWT
 * RPC. Paged queries take a GXT PagingLoadConfig, which holds offset, limit and sort settings, and
 * return a PagingLoadResult holding one page of rows and the total count.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.Attach;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketResponseWrapper;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelComment;
import com.fentenia.web.client.data.ModelCustomAttribute;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelTicketRule;
import com.fentenia.web.client.data.ModelTicketType;

import java.io.Serializable;
import java.util.ArrayList;

public interface TicketService extends RemoteService{
	Ticket addTicket(Ticket ticket);
	Ticket editTicket(Ticket ticket);
	/**
	 * GWT RPC tells the two getTickets overloads apart by their parameter types, so the async
	 * interface has to offer both signatures. This overload takes an extra list of Long ids and
	 * returns a TicketResponseWrapper instead of a PagingLoadResult page.
	 */
	TicketResponseWrapper getTickets(PagingLoadConfig config, ArrayList<Long> accessibleQueues);
	PagingLoadResult<ModelTicket> getTickets(PagingLoadConfig config);
	String emailExportedTickets(PagingLoadConfig config, String recipient, String format);
	PagingLoadResult<ModelCategory> getCategories(PagingLoadConfig config, boolean addUnseenNums);
	TicketCategory addCategory(TicketCategory category);
	TicketCategory editCategory(TicketCategory category);
	String removeCategory(ArrayList<TicketCategory> categories);
	Ticket getTicket(long id);
	Ticket getTicket(long id, boolean addUnseenNum);
	ArrayList<ModelComment> getAllTicketComments(long ticketId);
	PagingLoadResult<ModelCustomAttribute> getCustomAttributes(PagingLoadConfig config);
	/**
	 * A failure raised here does not reach the client as a thrown exception. It arrives in the
	 * onFailure of the async callback. The same applies to every method below that declares throws
	 * Exception.
	 */
	CustomAttribute addCustomAttribute(CustomAttribute attribute) throws Exception;
	CustomAttribute updateCustomAttribute(CustomAttribute attribute) throws Exception;
	ArrayList<CustomAttribute> getAllCustomAttributes();
	String removeCustomAttribute(CustomAttribute attribute);
	String reportSpams(ArrayList<Ticket> tickets);
	String updateMark(ArrayList<Ticket> tickets);
	String empty(short folder);
	String deleteTickets(ArrayList<Ticket> tickets, boolean forever);
	/**
	 * This fully qualified ModelCategory is the same class as the imported one, so this method
	 * returns the same page type as getCategories.
	 */
	PagingLoadResult<com.fentenia.web.client.data.ModelCategory> getSubCategories(PagingLoadConfig config, boolean reverseOrder);
	TicketSubCategory addSubCategory(TicketSubCategory subCategory);
	TicketSubCategory editSubCategory(TicketSubCategory subCategory);
	ArrayList<TicketHistory> getTicketHistory(Ticket ticket);
	PagingLoadResult<ModelTicket> getProblems(PagingLoadConfig config);
	PagingLoadResult<ModelTicketType> getTicketTypes(PagingLoadConfig config);
	/**
	 * Without a PagingLoadConfig this overload returns all ticket types in one ArrayList of
	 * TicketType. The paged overload above returns ModelTicketType rows instead.
	 */
	ArrayList<TicketType> getTicketTypes();
	TicketType addTicketType(TicketType type);
	String deleteTicketType(TicketType type);
	Ticket getTicketSummary(long id);
	Ticket getProblem(long id);
	PagingLoadResult<ModelTicket> getLinkedTickets(PagingLoadConfig config);
	String linkToProblem(Ticket ticket);
	String detachProblem(Ticket problem);
	String removeSubCategory(TicketSubCategory category);
	/**
	 * The int position is sent unchanged as a plain primitive next to the comment. Its meaning
	 * comes from the server implementation, not from this contract.
	 */
	TicketComment replyTicket(TicketComment comment, int position) throws Exception;
	ArrayList<String> getTicketCcs(long ticketId);
	RuleBase addTicketRule(RuleBase rule) throws Exception;
	/**
	 * The page is typed only as Serializable, so it can mix value classes. GWT must be able to
	 * serialize each concrete class the server puts into it.
	 */
	PagingLoadResult<Serializable> getRuleConditionValue(PagingLoadConfig config);
	PagingLoadResult<ModelTicketRule> getTicketRules(PagingLoadConfig config, short ruleType);
	RuleBase getTicketRule(long id);
	String deleteTicketRule(long ruleId);
	String deleteTicketRules(long[] ruleIds);
	String unreportSpams(ArrayList<Ticket> tickets);
	String pickupTicket(long ticketId);
	String closeTicket(long ticketId);
	String reopenTicket(long ticketId);
	String resolveTicket(long ticketId);
	String editTickets(long[] selectedTicketIds, TicketsEditCondition condition);
	ArrayList<TicketStatus> getTicketStatuses();
	String assignTickets(long[] selectedTicketIds, ArrayList<User> assignees,
			boolean includePrivateTickets);
	ArrayList<TicketStatus> getAllTicketStatuses();
	ArrayList<TicketAppointment> getTicketAppointments(long startTime, long endTime,
			User assignee, boolean includePrivateTickets);
	PagingLoadResult<ModelTicket> getAppointmentTickets(PagingLoadConfig config);
	String removeTicketAttachments(ArrayList<Attach> attaches);
	String removeCommentAttachments(ArrayList<Attach> attaches);
	String deleteTicketComment(TicketComment comment);
	String storeNotificationRules(NotificationRules rules);
	NotificationRules getNotificationRules();
	PagingLoadResult<ModelTicket> getSLATickets(PagingLoadConfig config, long slaId);
	String deleteCategory(TicketCategoryBase category);
	String activeCategory(TicketCategoryBase category);
	PagingLoadResult<ModelTicket> advancedSearch(PagingLoadConfig config);
	TimeSpent modifyCommentTimeSpend(TimeSpent timeSpend);
	ArrayList<TimeSpent> getTimeSpendHistory(TicketComment comment);
	Ticket addTicketFromDraft(ArrayList<Attach> attachments, Ticket ticket);
	TicketComment replyTicketFromDraft(ArrayList<Attach> attachments,
			TicketComment comment, int position) throws Exception;
	TicketComment getTicketComment(long id);
	/**
	 * Returns no value, so the caller learns only that the call finished or failed.
	 */
	void runRule(TicketRule rule);
	Ticket moveTempAttachToTicket(Ticket ticket, ArrayList<Attach> attachments);
	TicketComment moveTempAttachToComment(TicketComment comment, ArrayList<Attach> attachments);
	String markFolderAsRead(TicketLabel label, boolean recentOnly);
	String closeAllTickets(TicketLabel label);
	String emptyFolder(TicketLabel label);
	String closeTickets(ArrayList<Ticket> tickets);
	String resolveTickets(ArrayList<Ticket> tickets);
	Ticket changeCreator(Ticket ticket, User newCreator);
}
