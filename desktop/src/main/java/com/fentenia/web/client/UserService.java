/*
 * Declares the GWT RPC contract the client uses for user accounts and per-user data: users and
 * their email addresses, password and language, ticket templates, ticket views, drafts and sent
 * mails. GWT pairs it with UserServiceAsync. The client calls that interface and later gets each
 * result declared here in a callback. Failures from the methods declared with throws Exception
 * reach the client through that callback's onFailure. Several operations come in single and list
 * forms, such as deleteUser and deleteUsers, and each call is a separate round trip.
 */
package com.fentenia.web.client;

import com.common.client.data.UserEmail;
import com.common.client.ui.ModelUserEmail;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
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

public interface UserService extends RemoteService{
	PagingLoadResult<ModelUser> getUsers(PagingLoadConfig config);
	User addUser(User user) throws Exception;
	String deleteUsers(ArrayList<User> users) throws Exception;
	String deleteUser(User user) throws Exception;
	String changePassword(String[] passwords);
	String getNumTickets(long userId);
	User getUser(String email);
	String test(UserSearchCondition condition);
	User modifyUser(User user) throws Exception;
	String updatePhoto(String fileName);
	ArrayList<ModelUser> getAllTechnicians();
	ArrayList<ModelUserEmail> getEmails(User user);
	String addUserEmail(User user, String email)  throws Exception;
	String deleteUserEmail(UserEmail userEmail);
	String setPrimaryEmail(UserEmail userEmail);
	String resendValidationMail(UserEmail recipient);
	ArrayList<TicketTemplate> getTicketTemplates(boolean all);
	String deleteTicketTemplate(long id);
	String deleteTicketTemplates(ArrayList<Long> ids);
	ArrayList<TicketView> getTicketViews(boolean includeChildren);
	TicketView addTicketView(TicketView ticketView);
	String deleteTicketView(long viewId);
	TicketView modifyTicketView(TicketView ticketView);
	TicketTemplate addTicketTemplate(TicketTemplate ticketTemplate);
	Draft addDraft(Draft draft, boolean needAdditionalInfo);
	ArrayList<Draft> getDrafts();
	String deleteDraft(Draft draft);
	String deleteDrafts(ArrayList<Draft> drafts);
	PagingLoadResult<ModelSent> getSentMails(PagingLoadConfig config);
	String deleteSentMails(ArrayList<Long> ids);
	String deleteSentMail(long id);
	/**
	 * Sends TempAttach entries and returns DraftAttach entries. The client has to use the returned
	 * list, because its element type differs from the list it sent.
	 */
	ArrayList<DraftAttach> moveTempAttachToDraft(ArrayList<TempAttach> tempAttaches,
			Draft draft);
	String changeLanguage(String lang);
}
