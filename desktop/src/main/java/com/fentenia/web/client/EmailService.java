/*
 * GWT RPC contract for mail settings: mailboxes, SMTP servers, the mail check interval, sending
 * and checking mail, and reply addresses per mailbox or user. Most change calls declare Exception,
 * so a failure reaches the client through its async callback.
 */
package com.fentenia.web.client;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;

import java.util.ArrayList;
import java.util.HashSet;

public interface EmailService extends RemoteService {

	public void addEmail(MailBox mailBox) throws Exception ;
	
	public void updateEmail(MailBox mailBox) throws Exception ;
	
	public void removeEmail(ArrayList<String> emails) throws Exception ;	
	
	/**
	 * The paged overload serves a grid one page at a time, while the no-argument overload returns
	 * the whole set at once.
	 */
	public PagingLoadResult<MailBox> getEmails(BasePagingLoadConfig config) throws Exception;
	
	public HashSet<MailBox> getEmails();
	
	public PagingLoadResult<SMTPSettings> getSMTPs(BasePagingLoadConfig config) throws Exception;
	
	public ArrayList<SMTPSettings> getAllSMTPs() throws Exception;
	
	public void addSMTP(SMTPSettings smtp) throws Exception ;

	public void removeSMTP(SMTPSettings smtp) throws Exception;
	
	public void updateSMTP(SMTPSettings smtp) throws Exception;
	
	public void setCheckInterval(int interval);
	
	public int getCheckInterval();
	
	/**
	 * Sending reports its outcome only as a boolean, so the client learns whether it worked but
	 * not why it failed.
	 */
	public boolean sendMail(SMTPSettings smtp, String[] recipients, String subject, String body);
	
	public boolean checkMails();
	
	public int getNewMails();
	
	public ReplyEmail addReplyEmail(ReplyEmail replyEmail) throws Exception;
	
	public ReplyEmail modifyReplyEmail(ReplyEmail replyEmail) throws Exception;
	
	public ArrayList<ReplyEmail> getReplyEmails();
	
	/**
	 * Narrows the reply addresses to one mailbox, found by its numeric id.
	 */
	public ArrayList<ReplyEmail> getReplyEmails(long mailBoxId);
	
	public String deleteReplyEmail(ReplyEmail replyEmail);
	
	public ArrayList<ReplyEmail> getUserReplyEmails(User user);
	
	/**
	 * Like delete, this returns a String result rather than the updated ReplyEmail.
	 */
	public String setDefaultReplyEmail(ReplyEmail replyEmail);
	
}
