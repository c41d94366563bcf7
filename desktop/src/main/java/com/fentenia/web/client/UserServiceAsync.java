/*
 * Asynchronous twin of UserService. GWT.create(UserService.class) yields a proxy that implements
 * it, and each method sends one request and returns at once. Every method mirrors a UserService
 * method, returns void and appends an AsyncCallback typed with that method's return type. Results
 * and failures arrive later in onSuccess or onFailure. The declaration order differs from
 * UserService, which does not matter because GWT matches methods by name and parameter types.
 */
package com.fentenia.web.client;

import com.common.client.data.UserEmail;
import com.common.client.ui.ModelUserEmail;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.TempAttach;
import com.fentenia.data.TicketTemplate;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.client.data.ModelSent;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;

public interface UserServiceAsync {
	void getUsers(PagingLoadConfig config, AsyncCallback<PagingLoadResult<ModelUser>> callback);
	/**
	 * There is no throws clause here; an exception from the service's addUser reaches the caller
	 * as the Throwable passed to onFailure. modifyUser, deleteUser, deleteUsers and addUserEmail
	 * behave the same way.
	 */
	void addUser(User user, AsyncCallback<User> callback);
	void deleteUsers(ArrayList<User> users, AsyncCallback<String> callback);
	void deleteUser(User user, AsyncCallback<String> callback);
	void changePassword(String[] passwords, AsyncCallback<String> callback);
	void getNumTickets(long userId, AsyncCallback<String> callback);
	void getUser(String email, AsyncCallback<User> callback);
	void test(UserSearchCondition condition, AsyncCallback<String> callback);
	void modifyUser(User user, AsyncCallback<User> callback);
	void updatePhoto(String fileName, AsyncCallback<String> callback);
	void getAllTechnicians(AsyncCallback<ArrayList<ModelUser>> callback);
	void getEmails(User user, AsyncCallback<ArrayList<ModelUserEmail>> callback);
	void addUserEmail(User user, String email,
			AsyncCallback<String> callback);
	void deleteUserEmail(UserEmail userEmail, AsyncCallback<String> callback);
	void setPrimaryEmail(UserEmail userEmail, AsyncCallback<String> callback);
	void resendValidationMail(UserEmail recipient,
			AsyncCallback<String> callback);
	void addTicketTemplate(TicketTemplate ticketTemplate,
			AsyncCallback<TicketTemplate> callback);
	void getTicketTemplates(boolean all, 
			AsyncCallback<ArrayList<TicketTemplate>> callback);
	void deleteTicketTemplate(long id, AsyncCallback<String> callback);
	void deleteTicketTemplates(ArrayList<Long> ids, AsyncCallback<String> callback);
	void getTicketViews(boolean includeChildren, 
			AsyncCallback<ArrayList<TicketView>> callback);
	void addTicketView(TicketView ticketView,
			AsyncCallback<TicketView> callback);
	void deleteTicketView(long viewId, AsyncCallback<String> callback);
	void modifyTicketView(TicketView ticketView,
			AsyncCallback<TicketView> callback);
	/**
	 * The boolean binds to the second argument of UserService.addDraft by position, and parameter
	 * names play no role. The callback receives the Draft that the server returns.
	 */
	void addDraft(Draft draft, boolean neadAdditionalInfo,
			AsyncCallback<Draft> callback);
	void getDrafts(AsyncCallback<ArrayList<Draft>> callback);
	void deleteDraft(Draft draft, AsyncCallback<String> callback);
	void deleteDrafts(ArrayList<Draft> drafts, AsyncCallback<String> callback);
	void getSentMails(PagingLoadConfig config, 
			AsyncCallback<PagingLoadResult<ModelSent>> callback);
	void deleteSentMail(long id, AsyncCallback<String> callback);
	void deleteSentMails(ArrayList<Long> ids, AsyncCallback<String> callback);
	/**
	 * The callback receives a list of DraftAttach entries, not the TempAttach entries that were
	 * sent.
	 */
	void moveTempAttachToDraft(ArrayList<TempAttach> tempAttaches, Draft draft,
			AsyncCallback<ArrayList<DraftAttach>> callback);
	void changeLanguage(String lang, AsyncCallback<String> callback);
}
