/*
 * Self-service sign-up for a new hosted customer, refused outside the hosted edition. It validates
 * the form and creates a mailbox for the customer. It then saves the customer with a 30-day
 * deadline, a fixed edition and a fixed data source, adds the account owner and an admin user, and
 * sends a validation mail. Every outcome is written back as a styled HTML fragment, green for
 * success and red for errors. If the admin user cannot be added, no primary SMTP exists, or the
 * mail fails, the saved customer is deleted again.
 */
package com.fentenia.server.servlets;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.server.DBUtils;
import com.common.server.ServerBundle;
import com.common.utils.StringUtils;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.web.server.RemoteServiceBase;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;

public class RegisterCustomerServlet extends ServletBase
{
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{		
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		TimeZoneData timezone;
		User user;
		long customerID;
		Customer savedCustomer;
		
		try
		{
			if (!CommonServlet.getConfig().isHostedEdition())
			{
				//security check for self-hosting version
				error(response,	"Configuration error.");
				_logger.info("Not hosted edition or server's in debug mode.");
				return;
			}
			else if (!validate(request, response))
			{
				_logger.info("validate returned false");
				return;
			}
			
			// Site, email and login are trimmed and lower-cased; company, full name, password and
			// timezone are only trimmed.
			String company = getParameter(request, "company");
			String site = getParameter(request, "site", true);
			String email = getParameter(request, "email", true);
			String fullName = getParameter(request, "username", false);
			String loginName = getParameter(request, "login", true);
			String password = getParameter(request, "password");
			String timezoneID = getParameter(request, "timezone");
			
			if (loginName == null || loginName.length() == 0)
			{
				loginName = "admin";
			}

			timezone = new TimeZoneData(timezoneID);

			MailBox mail = null;
			SMTPSettings smtp;
				

			Customer customer = new Customer();
			customer.setName(company);
			customer.setUrlTail(site);
			customer.setDataSource("jdbc/ds");
			customer.setEdition((short) 3);
			// Trial deadline: 30 days from now.
			customer.setDeadLine(DateUtils.addDays(new Date(), 30));
			customer.setTimeZoneData(timezone);
			
			_logger.info("To create email account");
						
			mail = RemoteServiceBase.createEmailAccountForCustomer(customer);
			
			// A null mailbox ends the request before the customer is saved, so there is nothing to
			// roll back.
			if (mail == null)
			{
				error(response, "Couldn't create email account for customer:" + StringEscapeUtils.escapeHtml(customer.getName()));
				return;
			}
			
			_logger.info("Email account created.");
			
			smtp = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();

			user = new User();
			user.setRole(User.ROLE_ADMIN);
			user.setName(loginName);
			user.setPassword(password);
			user.setDisplayName(fullName);
			user.setEmails(email);
			
			ArrayList<ReplyEmail> replyEmails = new ArrayList<ReplyEmail>();

			user.setValidated(false);
			user.setSuspended(false);
			user.setRegisterDate(new Date());
			user.setTimeZoneData(timezone);
			
			AccountOwner owner = new AccountOwner();
			owner.setEmail(email);
			owner.setCompanyName(company);

			// The returned customer carries the generated ID that each per-customer DAO below is
			// keyed on; the user and the owner receive it before they are saved.
			savedCustomer = DaoManager.getInstance().getCustomerDao().addCustomer(customer);			
			
			customerID = savedCustomer.getId();
			user.setCustomerID(customerID);
			owner.setCustomerId(customerID);
			
			DaoManager.getInstance().getPrefDao(customerID).saveAccountOwner(owner);
			
			// The reply email is attached before addUser, so the user passed there already holds
			// its reply address list and SMTP settings.
			if (mail != null)
			{
				ReplyEmail reply = DaoManager.getInstance().getEmailDao(customerID).addEmail(mail);
				reply.setEmail(email);
				reply.setSmtpSetting(smtp);
				replyEmails.add(reply);
				user.setReplyEmails(replyEmails);
			}	
			
			User u = DaoManager.getInstance().getUserDao(customerID).addUser(user, null);

			if (u == null)
			{
				error(response, "Failed to register.");
				rollback(savedCustomer, mail.getEmail());
				return;
			}
			
			// Checked after the user is added, so a missing SMTP server still causes the saved
			// customer to be deleted.
			if (smtp == null)
			{
				error(response, "Internal error. SMTP server has some problem.");
				rollback(savedCustomer, mail.getEmail());
				return;
			}

			// There is no return on failure, but the else branch keeps the success message from
			// being written after the error.
			if (!EmailEngine.sendValidationMail(customer, user, smtp, true))
			{
				error(response, "Failed to send out verification email");
				rollback(savedCustomer, mail.getEmail());
			}
			else
			{
				// The site is HTML-escaped because the link goes into the HTML response; "$url" is
				// the placeholder replaced in the bundle message.
				String url = "http://" + StringEscapeUtils.escapeHtml(site) + ".support-portal.example";
				String msg = ServerBundle.getMessage("Registered_Message");
				msg = StringUtils.replaceString(msg, "$url", url);
				write(response, msg);				
			}
		}
		catch(Exception e)
		{
			// Any exception, including one thrown inside validate, produces this generic message
			// and a logged stack trace.
			error(response, "Error occurred.");
			_logger.error("Error in registerCustomer", e);
		}
	}
 
	// length of "1308723023081022"
	public static final int TICKET_ID_LENGTH = "1308723023081022".length(); 
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure, writing the reason and
	 * returning false. The anti-spam field must be all digits and parse to at least 8; for
	 * example, "12" passes while "", "5" or "x" fail. Lengths and shapes are checked next, then
	 * the blocked email domains, then the uniqueness of the company and site against stored
	 * customers, and last the reserved site names.
	 */
	@SuppressWarnings("deprecation")
	private boolean validate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String msg;
		int spamCode = 0;
		String antiSpam = getParameter(request, "antiSpam");

		if (antiSpam == null || antiSpam.length() == 0)
		{
			_logger.info("Spam registration. " + request.getRemoteAddr());
			error(response, "Spam.");
			return false;
		}
		
		if (!StringUtils.isDigit(antiSpam))
		{
			error(response, "Spam registration.");
			_logger.info("Spam registration. " + request.getRemoteAddr());
			return false;
		}

		try
		{
			// parseInt can still throw for a digit string too large for an int, such as
			// "99999999999"; the catch below treats that as spam as well.
			spamCode = Integer.parseInt(antiSpam);
			
			if (spamCode < 8)
			{
				error(response, "Spam registration.");
				_logger.info("Spam registration. " + request.getRemoteAddr());
				return false;
			}
		}
		catch (Exception e)
		{
			error(response, "Spam registration.");
			_logger.info("Spam registration. " + request.getRemoteAddr());
			return false;
		}
		
		String company = getParameter(request, "company");
		String site = getParameter(request, "site", true);
		String email = getParameter(request, "email", true);
		// Lower-cased here, unlike in doPost; the checks below only test its length and whether it
		// contains a space.
		String fullName = getParameter(request, "username", true);
		String password = getParameter(request, "password");
		String loginName = getParameter(request, "login", true);
		
		if (company == null || company.length() < 2
			|| company.startsWith("Your company") || company.length() > 100)
		{
			error(response,	"Company name is not accepted.");
			return false;
		}
		
		if (site == null || site.length() < 2 || site.length() > 100)
		{
			error(response,	"Site name is not accepted.");
			return false;
		} 
		
		// Only all-digit names of exactly 16 characters, the length of TICKET_ID_LENGTH, are
		// refused; shorter numeric names such as "12345" pass.
		if (StringUtils.isDigit(site) && site.length() == TICKET_ID_LENGTH)
		{
			error(response,	"Site name cannot be pure numeric.");
			return false;					
		}

		// The > 0 test ignores position 0, where getParameter's trim has already removed any
		// leading space or tab.
		if (site.indexOf(" ") > 0 || site.indexOf("\t") > 0)
		{
			error(response, "Site name cannot contain white space.");
			return false;			
		}

		if (email == null 
			|| email.indexOf("@") == -1
			|| email.length() > 150)
		{
			error(response, "Invalid email.");
			return false;
		}
		
		// At least one space is required, so a single-word name is refused.
		if (fullName == null
			|| fullName.length() < 3
			|| fullName.indexOf(" ") == -1
			|| fullName.length() > 100)
		{
			error(response, "Name is not accepted.");
			return false;
		}
		
		if (!checkUsername(loginName))
		{
			msg = "Login name must be between 3 and 32 characters long and contain only letters (a-z and A-Z); numbers (0-9); "
				+ "and/or the period, @, underscore, or hyphen characters. ";			
			error(response, msg);
			return false;
		}
		
		// Only a value of exactly 32 characters is accepted; any other length is refused.
		if (password == null || password.length() != 32)
		{
			String str = "Password's length is not valid.";
			error(response, str);
			return false;
		}
		
		if (email.endsWith("mailinator.com")
				|| email.endsWith("e4ward.com")
				|| email.endsWith("gishpuppy.com")
				|| email.endsWith("spamgourmet.com"))
		{
			msg = "Email address is not accepted.";
			error(response, msg);
			return false;
		}
		
		// The company is looked up through this application's customer DAO; the site check below
		// uses the common DAO on its own connection, which finally closes even when the method
		// returns early.
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(company);
		
		if (customer != null)
		{
			msg = "Company name already exists.";
			error(response, msg);
			return false;
		}
		
		Connection conn = null;
		
		try
		{
			conn = DBUtils.getConnection();					
			
			if (CustomerDao.getInstance().getCustomerByUrlTail(site, conn) != null)
			{
				msg = "Site name already exists.";
				error(response, msg);
				return false;
			}
		}
		finally
		{
			if (conn != null)
			{
				DBUtils.close(conn, null, null);
			}
		}
		
		// The listed names are refused on exact match, and any name beginning with one of the
		// three listed prefixes is refused too, such as "helpdesk2".
		if (site.equals("www") || site.equals("ww") || site.equals("support")
			|| site.equals("sales") || site.equals("info") || site.equals("redirect")
			|| site.equals("forum")
			|| site.equals("isupport") || site.startsWith("helpdesk")
			|| site.startsWith("ihelp") || site.startsWith("acme")
			|| site.equals("job") || site.equals("jobs") || site.equals("career"))
		{
			msg = "Site name is not accepted.";
			error(response, msg);
			return false;
		}
			
		return true;
	}
	
	/**
	 * Accepts 3 to 32 characters taken only from ASCII letters, digits, '.', '-', '_' and '@'; any
	 * other character, such as a space or an accented letter, fails at once.
	 */
	private static boolean checkUsername(String username)
	{
		int len = username.length();
		char c;
		
		if (len < 3 || len > 32)
		{
			return false;
		}
		
		for (int i = 0; i < len; ++i)
		{
			c = username.charAt(i);
			
			if ((c <= 'z' && c >= 'a')
				|| (c <= 'Z' && c >= 'A')
				|| (c <= '9' && c >= '0')
				|| c == '.'
				|| c == '-'
				|| c == '_'
				|| c == '@')
			{	
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes the saved customer record through the customer DAO.
	 */
	private static void rollback(Customer savedCustomer, String mail)
	{
		DaoManager.getInstance().getCustomerDao().deleteCustomer(savedCustomer);
	}
	
	/**
	 * Writes the text unescaped inside a green panel; callers escape any user-supplied part they
	 * insert.
	 */
	private void write(HttpServletResponse response, String text) throws IOException
	{
		ServletOutputStream out;
		
		response.setContentType("text/html");
        out = response.getOutputStream();		
		out.print("<div class=\"roundcpanel roundcpanel-gray\" style=\"color:#347C17; padding:20px; font-size: 1.5em;font-family:'Lucida Grande','Lucida Sans Unicode',Verdana,sans-serif;\">");					
		out.print(text);
		out.print("</div>");
		out.flush();
	}

	/**
	 * Same layout as write, but in red; each rejection in validate ends the response this way.
	 */
	private void error(HttpServletResponse response, String text) throws IOException
	{
		ServletOutputStream out;
		
		response.setContentType("text/html");
        out = response.getOutputStream();		
		out.print("<div class=\"roundcpanel roundcpanel-gray\" style=\"color:red; padding:20px; font-size: 1.5em;font-family:'Lucida Grande','Lucida Sans Unicode',Verdana,sans-serif;\">");					
		out.print(text);
		out.print("</div>");
		out.flush();
	}

	private static String getParameter(HttpServletRequest request, String key)
	{
		return getParameter(request, key, false);
	}
	
	/**
	 * Returns "" for a missing parameter, so callers never receive null; the value is trimmed, and
	 * lower-cased only when asked.
	 */
	private static String getParameter(HttpServletRequest request, String key, boolean lowerCase)
	{
		String val = request.getParameter(key);
		
		if (val == null)
		{
			return "";
		}
		
		if (lowerCase)
		{
			return val.trim().toLowerCase();
		}
		
		return val.trim();
	}
}
