/*
 * Server-side email service for the logged-in customer: it manages support mailboxes, SMTP
 * settings, reply addresses and the mail-check interval. Each call resolves the customer ID from
 * the session or the current user and delegates to the per-customer email DAO or the customer DAO
 * from DaoManager. The mailbox, SMTP and interval methods log failures and then either rethrow
 * them or fall back to null or -1, depending on the method. Mail checking goes through the
 * EmailEngine singleton, and getNewMails reads counters held as session attributes.
 */
package com.fentenia.web.server;

import com.common.client.data.ClientException;
import com.common.client.data.HostedEdition;
import com.common.client.data.SMTPSettings;
import com.common.server.CommonServlet;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.web.client.EmailService;
import com.fentenia.web.common.CommonConstant;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.http.HttpSession;

public class EmailServiceImpl extends RemoteServiceBase implements EmailService
{
	@Override
	public void addEmail(MailBox settings) throws Exception
	{
		long customerID = 0;
		try
		{
			customerID = getCustomerIDFromSession();
			// In the hosted edition the customer's edition caps how many mailboxes may be
			// integrated; other editions skip this check.
			if(CommonServlet.getConfig().isHostedEdition())
			{
				short edition = DaoManager.getInstance().getCustomerDao().getCustomer(customerID).getEdition();
				HostedEdition hosted = HostedEdition.getEdition(edition);
				int maxSupportMails = hosted.getMaxIntegratedEmails();
				int supportMails = DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).getSupportEmailsCount();
				// The check runs before adding, so with a cap of 3 and 3 boxes already stored, 3
				// >= 3 and a fourth is refused.
				if(supportMails >= maxSupportMails)
				{// exceed the maximum email boxes, should show message and don't allow to add more email box
					String msg = ServerUtils.createErrorMessage("support_emails", String.valueOf(maxSupportMails), "exceed_restriction");
					// The ClientException carries the message built above and passes through the
					// catch blocks below, so it is logged and rethrown to the caller.
					throw new ClientException(msg);
				}
			}
			DaoManager.getInstance().getEmailDao(customerID).addEmail(settings);
		}
		catch (SQLException e)
		{
			// Each catch logs and rethrows the same exception, so callers still see the failure.
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
	}

	@Override
	public void updateEmail(MailBox setting) throws Exception
	{
		try
		{
			DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).updateEmail(setting);   
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
	}

	@Override
	public void removeEmail(ArrayList<String> emails) throws Exception
	{
		try
		{
			long customerID = getCustomerIDFromSession();
			DaoManager.getInstance().getEmailDao(customerID).removeEmail(emails);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
	}

	@Override
	public PagingLoadResult<MailBox> getEmails(BasePagingLoadConfig config) throws Exception
	{
		try
		{
			return DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).getEmails(config);
		}
		catch (SQLException e)
		{
			// Here an SQLException is only logged and the method falls through to return null,
			// while any other exception is rethrown.
			_logger.error("", e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
		return null;
	}

	@Override
	public HashSet<MailBox> getEmails()
	{
		try
		{
			return DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).getEmails();
		}
		catch (SQLException e)
		{
			// Unlike the paged variant, no exception escapes this method; any failure ends in the
			// null return below.
			_logger.error("", e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		return null;
	}

	@Override
	public PagingLoadResult<SMTPSettings> getSMTPs(BasePagingLoadConfig config) throws Exception
	{
		try
		{
			return DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).getSMTPs(config);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
		return null;
	}
	
	@Override
	public ArrayList<SMTPSettings> getAllSMTPs() throws Exception
	{
		try
		{
			// The DAO flag is true only outside the hosted edition.
			return DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).getSMTPs(!CommonServlet.getConfig().isHostedEdition());
		}
		catch (SQLException e)
		{
			_logger.error("", e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
		return null;
	}

	@Override
	public void addSMTP(SMTPSettings smtp) throws Exception
	{
		// A null setting is ignored without error.
		if(smtp == null)
			return;
		try
		{
			long customerID = getCustomerIDFromSession();
			DaoManager.getInstance().getEmailDao(customerID).addSMTPSetting(smtp);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
	}

	@Override
	public void removeSMTP(SMTPSettings smtps) throws Exception
	{
		try
		{
			DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).removeSMTPSetting(smtps);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
	}

	@Override
	public void updateSMTP(SMTPSettings smtp) throws Exception
	{
		try
		{
			DaoManager.getInstance().getEmailDao(getCustomerIDFromSession()).updateSMTP(smtp);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			throw e;
		}
		catch (Exception e)
		{
			_logger.error("", e);
			throw e;
		}
		
	}

	@Override
	public void setCheckInterval(int interval)
	{
		try
		{
			long customerID = getCustomerIDFromSession();
			DaoManager.getInstance().getCustomerDao().setCheckInterval(interval, customerID);
			// Rescheduling follows the store, so if setCheckInterval throws, the schedule is left
			// as it was.
			EmailEngine.getInstance().scheduleCheckMail(customerID);
		}
		catch (SQLException e)
		{
			_logger.error("", e);
			// The method declares no checked exceptions, so a database failure is wrapped in a
			// RuntimeException; any other exception is only logged and the call returns normally.
			throw new RuntimeException(e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		
	}

	@Override
	public int getCheckInterval()
	{
		try
		{
			return DaoManager.getInstance().getCustomerDao().getCheckInterval(getCustomerIDFromSession());
		}
		catch (SQLException e)
		{
			_logger.error("", e);
		}
		catch (Exception e)
		{
			_logger.error("", e);
		}
		// -1 marks that the interval could not be read.
		return -1;
	}

	@Override
	public boolean sendMail(SMTPSettings settings, String[] to, String subject,
			String content)
	{
		// Sends with the SMTP settings passed in rather than stored ones, makes no session or
		// customer check, and answers with the result's isSucceed.
		MailSender sender = new MailSender(settings);
		return sender.sendMail(to, subject, content, null).isSucceed();
	}

	@Override
	public boolean checkMails()
	{
		// getSession(false) does not create a session, so session is null when the request has
		// none; it is handed to checkMail as is.
		HttpSession session = getThreadLocalRequest().getSession(false);
		return EmailEngine.getInstance().checkMail(getCustomerIDFromSession(), true, session);
	}

	@Override
	public int getNewMails()
	{
		HttpSession session = getThreadLocalRequest().getSession(false);
		Integer total = (Integer)session.getAttribute("mail.count");
		Integer checked = (Integer)session.getAttribute("mail.checked");
		// A mail.count of 0 returns 0 at once, whatever mail.checked holds.
		if(total != null && total.intValue() == 0)
			return 0;
		// -1 is returned unless both counters exist and match; for example count 5 and checked 3
		// gives -1, while count 5, checked 5 and mail.new 2 gives 2, or 0 if mail.new is absent.
		if(total == null || checked == null)
			return -1;
		else if(total.intValue() != checked.intValue())
			return -1;
		else
		{
			Integer newMsgs = (Integer)session.getAttribute("mail.new");
			if(newMsgs != null)
				return newMsgs;
			return 0;
		}
	}

	@Override
	public ReplyEmail addReplyEmail(ReplyEmail re) throws Exception
	{
		User user = getUser();
		if(user == null)
			return null;
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getEmailDao(customerId).addReplyEmail(re);
	}

	@Override
	public ReplyEmail modifyReplyEmail(ReplyEmail re) throws Exception
	{
		User user = getUser();
		if(user == null)
			return null;
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getEmailDao(customerId).modifyReplyEmail(re);
	}

	@Override
	public ArrayList<ReplyEmail> getReplyEmails()
	{
		User user = getUser();
		if(user == null)
			return null;
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getEmailDao(customerId).getReplyEmails();
	}
	
	/**
	 * Takes the customer ID from the caller instead of from the session, with no user check,
	 * unlike the overload above.
	 */
	public ArrayList<ReplyEmail> getReplyEmails(long customerId)
	{
		return DaoManager.getInstance().getEmailDao(customerId).getReplyEmails();
	}
	
	@Override
	public String deleteReplyEmail(ReplyEmail email)
	{
		User user = getUser();
		// With no logged-in user this returns null, whereas setDefaultReplyEmail returns FAILED.
		if(user == null)
			return null;
		long customerId = getCustomerID(user);
		boolean success = DaoManager.getInstance().getEmailDao(customerId).deleteReplyEmail(email);
		if(success)
			return CommonConstant.SUCCEED;
		else
			return CommonConstant.FAILED;
	}
	
	@Override
	public ArrayList<ReplyEmail> getUserReplyEmails(User user)
	{
		User current = getUser();
		if(current == null || user == null)
			return null;
		long customerId = getCustomerID(current);
		// Lists the reply addresses of the given user, looked up through the current user's
		// customer DAO.
		return DaoManager.getInstance().getEmailDao(customerId).getUserReplyEmails(user.getId());
	}

	@Override
	public String setDefaultReplyEmail(ReplyEmail replyEmail)
	{
		User user = getUser();
		if(user == null)
			return CommonConstant.FAILED;
		long customerId = getCustomerID(user);
		boolean success = DaoManager.getInstance().getEmailDao(customerId).setDefaultReplyEmail(replyEmail);
		if(success)
			return CommonConstant.SUCCEED;
		else
			return CommonConstant.FAILED;
	}
}
