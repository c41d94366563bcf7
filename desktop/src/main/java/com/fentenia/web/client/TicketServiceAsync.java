/*
 * Asynchronous twin of TicketService for GWT client code. GWT.create(TicketService.class) returns
 * a proxy that implements this interface. Each method mirrors one service method with the same
 * name and the same leading parameter types. It returns void and adds an AsyncCallback as its last
 * parameter, typed with that service method's return type. The call returns at once, and the
 * server's result or failure arrives later in onSuccess or onFailure on the browser's single
 * thread. Code placed right after a call therefore cannot rely on its result. Any signature change
 * in TicketService has to be repeated here, or GWT rejects the pair at compile time.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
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

public interface TicketServiceAsync{
	void addTicket(Ticket ticket, AsyncCallback<Ticket> callback);
	void editTicket(Ticket ticket, AsyncCallback<Ticket> callback);
	/**
	 * GWT routes each of these two overloads to the service method with the same parameter types.
	 * Each callback's type must therefore match that method's return type: TicketResponseWrapper
	 * here, and a ModelTicket page below.
	 */
	void getTickets(PagingLoadConfig config, ArrayList<Long> accessibleQueues,
			AsyncCallback<TicketResponseWrapper> callback);
	void getTickets(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	/**
	 * Arguments bind to TicketService.emailExportedTickets by position and type only. The third
	 * String here is delivered as that method's third argument, whatever its name.
	 */
	void emailExportedTickets(PagingLoadConfig config, String recipient,
			String label, AsyncCallback<String> callback);
	void getCategories(PagingLoadConfig config, boolean addUnseenNums,
			AsyncCallback<PagingLoadResult<ModelCategory>> callback);
	void addCategory(TicketCategory category,
			AsyncCallback<TicketCategory> callback);
	void editCategory(TicketCategory category,
			AsyncCallback<TicketCategory> callback);
	void removeCategory(ArrayList<TicketCategory> categories,
			AsyncCallback<String> callback);
	void getTicket(long ticketId, AsyncCallback<Ticket> callback);
	void getTicket(long ticketId, boolean addUnseenNum,
			AsyncCallback<Ticket> callback);
	void getAllTicketComments(long ticketId,
			AsyncCallback<ArrayList<ModelComment>> callback);
	void getCustomAttributes(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelCustomAttribute>> callback);
	/**
	 * There is no throws clause, because an exception from the service method is handed to
	 * onFailure as a Throwable. The same holds for updateCustomAttribute, replyTicket,
	 * addTicketRule and replyTicketFromDraft.
	 */
	void addCustomAttribute(CustomAttribute attribute,
			AsyncCallback<CustomAttribute> callback);
	void updateCustomAttribute(CustomAttribute attribute,
			AsyncCallback<CustomAttribute> callback);
	void getAllCustomAttributes(
			AsyncCallback<ArrayList<CustomAttribute>> callback);
	void removeCustomAttribute(CustomAttribute attribute,
			AsyncCallback<String> callback);
	void reportSpams(ArrayList<Ticket> tickets,
			AsyncCallback<String> callback);
	void updateMark(ArrayList<Ticket> tickets,
			AsyncCallback<String> callback);
	void empty(short folder, AsyncCallback<String> callback);
	void deleteTickets(ArrayList<Ticket> tickets, boolean forever,
			AsyncCallback<String> callback);
	/**
	 * The boolean is passed as the second argument of the service's getSubCategories. Parameter
	 * names play no part in the match.
	 */
	void getSubCategories(PagingLoadConfig config, boolean addUnseenNums, 
			AsyncCallback<PagingLoadResult<ModelCategory>> callback);
	void addSubCategory(TicketSubCategory subCategory,
			AsyncCallback<TicketSubCategory> callback);
	void editSubCategory(TicketSubCategory subCategory,
			AsyncCallback<TicketSubCategory> callback);
	void getTicketHistory(Ticket ticket,
			AsyncCallback<ArrayList<TicketHistory>> callback);
	void getProblems(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	void getTicketTypes(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicketType>> callback);
	/**
	 * This overload takes only the callback, matching the service method that has no parameters
	 * and returns the full ArrayList of TicketType.
	 */
	void getTicketTypes(AsyncCallback<ArrayList<TicketType>> callback);
	void addTicketType(TicketType type, AsyncCallback<TicketType> callback);
	void deleteTicketType(TicketType type, AsyncCallback<String> callback);
	void getTicketSummary(long ticketId, AsyncCallback<Ticket> callback);
	void getProblem(long ticketId, AsyncCallback<Ticket> callback);
	void getLinkedTickets(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	void linkToProblem(Ticket problem, AsyncCallback<String> callback);
	void detachProblem(Ticket problem, AsyncCallback<String> callback);
	void removeSubCategory(TicketSubCategory category, AsyncCallback<String> callback);
	/**
	 * The int position travels as a primitive and reaches the server unchanged, beside the
	 * comment.
	 */
	void replyTicket(TicketComment comment, int position,
			AsyncCallback<TicketComment> callback);
	void getTicketCcs(long ticketId, AsyncCallback<ArrayList<String>> callback);
	void addTicketRule(RuleBase rule, AsyncCallback<RuleBase> callback);
	/**
	 * Callers get each page entry typed only as Serializable and have to cast it to its actual
	 * class before using it.
	 */
	void getRuleConditionValue(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<Serializable>> callback);
	void getTicketRules(PagingLoadConfig config, short ruleType,
			AsyncCallback<PagingLoadResult<ModelTicketRule>> callback);
	void getTicketRule(long id, AsyncCallback<RuleBase> callback);
	void deleteTicketRule(long ruleId,
			AsyncCallback<String> callback);
	/**
	 * The ids travel as a single long[] array in one request, not as one call per rule.
	 */
	void deleteTicketRules(long[] ruleIds,
			AsyncCallback<String> callback);
	void unreportSpams(ArrayList<Ticket> tickets,
			AsyncCallback<String> callback);
	void pickupTicket(long ticketId, AsyncCallback<String> callback);
	void closeTicket(long ticketId, AsyncCallback<String> callback);
	void reopenTicket(long ticketId, AsyncCallback<String> callback);
	void resolveTicket(long ticketId, AsyncCallback<String> callback);
	void editTickets(long[] selectedTicketIds, TicketsEditCondition condition,
			AsyncCallback<String> callback);
	void getTicketStatuses(AsyncCallback<ArrayList<TicketStatus>> callback);
	/**
	 * The ids array, the assignee list and the flag all go out in one request, and the callback
	 * gets back only the server's String result.
	 */
	void assignTickets(long[] selectedTicketIds,
			ArrayList<User> assignees, boolean includePrivateTickets,
			AsyncCallback<String> callback);
	void getAllTicketStatuses(AsyncCallback<ArrayList<TicketStatus>> callback);
	void getTicketAppointments(long startTime, long endTime, User assignee,
			boolean includePrivateTickets,
			AsyncCallback<ArrayList<TicketAppointment>> callback);
	void getAppointmentTickets(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	void removeTicketAttachments(ArrayList<Attach> attaches,
			AsyncCallback<String> callback);
	void removeCommentAttachments(ArrayList<Attach> attaches,
			AsyncCallback<String> callback);
	void deleteTicketComment(TicketComment comment,
			AsyncCallback<String> callback);
	void storeNotificationRules(NotificationRules rules,
			AsyncCallback<String> callback);
	void getNotificationRules(AsyncCallback<NotificationRules> callback);
	void getSLATickets(PagingLoadConfig config, long slaId, 
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	void deleteCategory(TicketCategoryBase category,
			AsyncCallback<String> callback);
	void activeCategory(TicketCategoryBase category,
			AsyncCallback<String> callback);
	void advancedSearch(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelTicket>> callback);
	void modifyCommentTimeSpend(TimeSpent timeSpend,
			AsyncCallback<TimeSpent> callback);
	void getTimeSpendHistory(TicketComment comment,
			AsyncCallback<ArrayList<TimeSpent>> callback);
	void addTicketFromDraft(ArrayList<Attach> attachments, Ticket ticket,
			AsyncCallback<Ticket> callback);
	void replyTicketFromDraft(ArrayList<Attach> attachments,
			TicketComment comment, int position,
			AsyncCallback<TicketComment> callback);
	void getTicketComment(long id, AsyncCallback<TicketComment> callback);
	/**
	 * GWT maps a void service method to AsyncCallback<Void>. onSuccess receives null once the
	 * server call has returned.
	 */
	void runRule(TicketRule rule, AsyncCallback<Void> callback);
	void moveTempAttachToTicket(Ticket ticket,
			ArrayList<Attach> attachments, AsyncCallback<Ticket> callback);
	void moveTempAttachToComment(TicketComment comment,
			ArrayList<Attach> attachments, AsyncCallback<TicketComment> callback);
	void markFolderAsRead(TicketLabel label, boolean recentOnly,
			AsyncCallback<String> callback);
	void closeAllTickets(TicketLabel label, AsyncCallback<String> callback);
	void emptyFolder(TicketLabel label, AsyncCallback<String> callback);
	void closeTickets(ArrayList<Ticket> tickets,
			AsyncCallback<String> callback);
	void resolveTickets(ArrayList<Ticket> tickets,
			AsyncCallback<String> callback);
	/**
	 * The callback receives the Ticket object that the server sends back.
	 */
	void changeCreator(Ticket ticket, User newCreator,
			AsyncCallback<Ticket> callback);
}
