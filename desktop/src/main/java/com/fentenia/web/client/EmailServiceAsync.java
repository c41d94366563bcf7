/*
 * Declares the asynchronous client calls for managing mailboxes, SMTP settings, the mail-check
 * interval, sending and checking mail, and reply emails. Every method returns void at once and
 * delivers its result later through the AsyncCallback passed as its last argument, either to
 * onSuccess or, if the call fails, to onFailure.
 */
package com.fentenia.web.client;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;

import java.util.ArrayList;
import java.util.HashSet;

public interface EmailServiceAsync {

	/**
	 * The callback is a raw AsyncCallback, so whatever result arrives is untyped.
	 */
	void addEmail(MailBox mailBox, AsyncCallback callback);

	void removeEmail(ArrayList<String> emails, AsyncCallback callback);

	/**
	 * Paged form: the load config carries the offset and page size, and the PagingLoadResult
	 * returns one page plus the total count.
	 */
	void getEmails(BasePagingLoadConfig config,
			AsyncCallback<PagingLoadResult<MailBox>> callback);
	
	/**
	 * Unpaged overload that returns every mailbox at once, as a set.
	 */
	void getEmails(AsyncCallback<HashSet<MailBox>> callback);
	
	void getSMTPs(BasePagingLoadConfig config, AsyncCallback<PagingLoadResult<SMTPSettings>> callback);

	void updateEmail(MailBox mailBox, AsyncCallback<Void> callback);

	void getAllSMTPs(AsyncCallback<ArrayList<SMTPSettings>> callback);

	void removeSMTP(SMTPSettings smtp, AsyncCallback<Void> callback);

	void addSMTP(SMTPSettings smtp, AsyncCallback<Void> callback);

	void updateSMTP(SMTPSettings smtp, AsyncCallback<Void> callback);

	void setCheckInterval(int interval, AsyncCallback<Void> callback);

	void getCheckInterval(AsyncCallback<Integer> callback);

	void sendMail(SMTPSettings smtp, String[] recipients, String subject,
			String body, AsyncCallback<Boolean> callback);

	void checkMails(AsyncCallback<Boolean> callback);

	void getNewMails(AsyncCallback<Integer> callback);

	void addReplyEmail(ReplyEmail replyEmail,
			AsyncCallback<ReplyEmail> callback);

	void modifyReplyEmail(ReplyEmail replyEmail,
			AsyncCallback<ReplyEmail> callback);

	void getReplyEmails(AsyncCallback<ArrayList<ReplyEmail>> callback);

	/**
	 * Overload that narrows the reply emails to the mailbox with the given id.
	 */
	void getReplyEmails(long mailBoxId,
			AsyncCallback<ArrayList<ReplyEmail>> callback);

	void deleteReplyEmail(ReplyEmail replyEmail, AsyncCallback<String> callback);

	void getUserReplyEmails(User user,
			AsyncCallback<ArrayList<ReplyEmail>> callback);

	void setDefaultReplyEmail(ReplyEmail replyEmail, AsyncCallback<String> callback);

}
