/*
 * Handles the account side of the web client over RPC: signing in and out, self-registration of
 * users and customers, email validation, password reset, first-time web-client access and
 * switching between linked customer accounts. Every call reads the current servlet request through
 * getThreadLocalRequest and keeps login state in the HTTP session under USER_NAME,
 * USER_CUSTOMER_ID and CUSTOMER_ID, which checkLogin, getInitialData and switchCustomer read back.
 * Data goes through per-customer DAOs from DaoManager, and emailed or generated links carry
 * tab-separated fields encoded by SimpleEncrypt that the matching check methods decode and split
 * again. Password reset needs forgotPassword, then checkResetPassword, then resetPassword, because
 * each step relies on a stored property or session attribute set by the step before.
 */
package com.fentenia.web.server;

import com.common.client.data.AppEdition;
import com.common.client.data.ClientException;
import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.InitialData;
import com.fentenia.data.MailBox;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.RuleBase;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketFile;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.util.SimpleEncrypt;
import com.fentenia.web.client.LoginService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The server side implementation of the RPC service.
 */


public class LoginServiceImpl extends RemoteServiceBase implements LoginService {
	
	/**
	 * Prefix of the stored property name for a pending reset, completed with the user id;
	 * forgotPassword writes it, checkResetPassword compares against it and resetPassword deletes
	 * it.
	 */
	private static final String PROP_NAME_RESET_PWD = "RP_";
	/**
	 * Prefix of that property's value, completed with the link's creation time in milliseconds, so
	 * checkResetPassword can require the time inside the link to equal the stored one.
	 */
	private static final String PROP_VALUE_RESET_PWD = "T_";
	
	/**
	 * Checks the submitted name and password against the stored user and, on a match, replaces any
	 * existing session with a new one holding the user's identity. Returns null for an unknown
	 * user or a password mismatch and throws ClientException for a suspended account.
	 */
	public User login(User user) throws Exception{
		if(user == null) return null;
		try{
		
		String name = user.getName();
		String password = user.getPassword();
		
		_logger.info("Login user name:" + name + "; customerID:" + user.getCustomerID());
		
		// From here on user holds the stored record, not the argument; the submitted credentials
		// survive only in name and password.
		user = DaoManager.getInstance().getUserDao(user.getCustomerID()).getUser(name);
		
		if(user == null){
			_logger.info("User doesn't exist:" + name);
			return null;
		}
		
		// For a user not yet validated, a stored password whose length is not 32, the length of a
		// hex MD5 digest, is hashed first, so the comparison below is then against the digest.
		if(!user.isValidated()){
			try{
				if(user.getPassword().length() != 32)
					user.setPassword(DaoManager.getInstance().getUserDao(user.getCustomerID()).toMD5(user.getPassword()));
			}catch(NoSuchAlgorithmException e){
				_logger.error("",e);
			}
		}
		
		// Exact string equality: the caller must send the password in the same form as the stored
		// (or just hashed) value.
		if(!password.equals(user.getPassword())){
			_logger.info("User's passwords do not match. User:" + name);
			return null;
		}
		
		
		// Any old session is ended before the suspension check, so a suspended user loses an
		// existing session even though the call then throws.
		HttpSession session = getThreadLocalRequest().getSession(false);
		if(session != null)
			session.invalidate();
		
		if(user.isSuspended()){
			throw new ClientException(ServerUtils.createErrorMessage("user","suspended"));
		}
		
		HttpServletRequest request = getThreadLocalRequest();

		session = CommonServlet.createSession(request);
		
		// CUSTOMER_ID is the customer being worked in and USER_CUSTOMER_ID the one the session
		// user is looked up in; both start equal and switchCustomer changes them together.
		session.setAttribute("CUSTOMER_ID", user.getCustomerID());
		session.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
		session.setAttribute("USER_NAME", user.getName());
		session.setAttribute("IP_ADDRESS", request.getRemoteAddr());
		
		if(request.getHeader("Referer") != null)
			session.setAttribute("referer", request.getHeader("Referer"));
		
		// Last-login time is recorded twice, at customer level and at user level.
		CustomerDao.getInstance().updateLastLogin(user.getCustomerID());
		DaoManager.getInstance().getUserDao(user.getCustomerID()).updateLastLogin(user.getId());
		
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID());
		
		// A super customer's id is kept in the session so getInitialData can mark sub accounts and
		// switchCustomer can find the super user again.
		if(c.isSuper())
			session.setAttribute("SUPER_CUSTOMER_ID", c.getId());
		
		return user;
		
		} catch (ClientException ce){
			throw ce;
		}catch(Exception e){
			_logger.error("Error occurred in login.", e);
			throw e;
		}
	}

	
	/**
	 * Returns the session's user only when the session belongs to customerId; a session of another
	 * customer, or one whose user no longer exists, is ended and null returned. With no logged-in
	 * session it returns an empty User carrying only the caller's IP, which callers can tell apart
	 * from null.
	 */
	public User checkLogin(long customerId){
		
		HttpSession session = getThreadLocalRequest().getSession(false);
		if(session != null){
			String u = (String)session.getAttribute("USER_NAME");
			if(u != null){
				long cid = ((Long)session.getAttribute("USER_CUSTOMER_ID")).longValue();
				
				// A session from a different customer is invalidated rather than reused, so a
				// login never carries over between customers.
				if(customerId != cid){
					session.invalidate();
					return null;
				}
				
				User usr = null;
				
				if(customerId == cid)
					usr = DaoManager.getInstance().getUserDao(customerId).getUser(u);
				
				if(usr == null){
					session.invalidate();
					return null;
				}
				
				// getMaxInactiveInterval is in seconds; the client gets milliseconds, e.g. 1800
				// becomes 1800000.
				usr.setSessionTimeout(1000 * session.getMaxInactiveInterval());
				return usr;
			}
		}
		User user = new User();
		user.setRemoteIP(getThreadLocalRequest().getRemoteAddr());
		
		return user;
	}
	
	/**
	 * Returns the session's user without checking which customer is asked for, or null when no one
	 * is logged in.
	 */
	public User checkLogin(String ckValue){

		HttpSession session = getThreadLocalRequest().getSession(false);
		if(session != null){
			String u = (String)session.getAttribute("USER_NAME");
			if(u != null){
				long customerId = ((Long)session.getAttribute("USER_CUSTOMER_ID")).longValue();
				
				return DaoManager.getInstance().getUserDao(customerId).getUser(u);				
			}
		}
		return null;
	}
	
	/**
	 * Adds a user to an existing customer and mails a validation link. Returns null for a blank
	 * name, an unknown customer or a failed insert; "no_email", "not_allowed", "no_smtp" and
	 * "failed_to_send_validate_mail" reach the client as exception messages.
	 */
	public User registerUser(User user) throws Exception{
		try{
			if(user == null || user.getName() == null || user.getName().trim().length() == 0) 
				return null;
			
			if(user.getPrimaryEmail() == null || user.getPrimaryEmail().getEmail() == null){
				//no email
				throw new Exception("no_email");
			}
			
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID());
			
			if(customer == null) return null;
			
			// The customer's preferences decide whether this email account may register at all.
			if(!DaoManager.getInstance().getPrefDao(customer.getId()).emailAllowed(user.getPrimaryEmailAccount()))
				throw new Exception("not_allowed");
			
			user = DaoManager.getInstance().getUserDao(customer.getId()).addUser(user, null);
			
			if(user == null) return user;
			
			try{
			// SMTP choice: the customer's first configured server, else the global primary one;
			// sendValidationMail and forgotPassword use the same order.
			List<SMTPSettings> smtps = DaoManager.getInstance().getEmailDao(customer.getId()).getSMTPs(false);
			SMTPSettings smtp = smtps != null && smtps.size() != 0 ? smtps.get(0) : null;
			if(smtp == null)
				smtp = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();
			
			if(smtp == null)
				throw new Exception("no_smtp");
			
			// false means only the user is validated by the link; registerCustomer passes true.
			if(!EmailEngine.sendValidationMail(customer, user, smtp, false))
				throw new Exception("failed_to_send_validate_mail");
			
			return user;
			} catch (SQLException ex){
				_logger.error("",ex);
			}
			return user;
		} catch (Exception e){
			_logger.error("Error in registerUser", e);
			throw e;
		}		 
	}
	
	/**
	 * Resends the validation mail for the logged-in user and reports the outcome as "no_smtp",
	 * "failed" or "succeed" instead of throwing; null when no one is logged in.
	 */
	public String sendValidationMail(boolean validateCustomer) throws Exception{
		try{
			User user = getUser();
			if(user == null) return null;
			
			long customerId = getCustomerID(user);
			
			List<SMTPSettings> smtps = DaoManager.getInstance().getEmailDao(customerId).getSMTPs(false);
			SMTPSettings smtp = smtps != null && smtps.size() != 0 ? smtps.get(0) : null;
			if(smtp == null)
				smtp = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();
			
			if(smtp == null)
				return "no_smtp";
			
			if(!EmailEngine.sendValidationMail(null, user, smtp , validateCustomer))
				return "failed";
			
			return "succeed";
		} catch (Exception e){
			_logger.error("Error in sendValidationMail", e);
			throw e;
		}
	}
	
	/**
	 * Creates a new customer and its first user, then mails a validation link that validates the
	 * customer as well.
	 */
	public User registerCustomer(Customer customer, User user) throws Exception{
		
		try{
			customer.setDataSource("jdbc/ds");
			
			// In licensed mode the admin count caps sign-ups: with a maximum of 10 and 10 admins
			// present, the next registration throws "exceed_max_users".
			if(CommonServlet.getConfig().isLicensed()){
				int numUsers = CustomerDao.getInstance().getAdminCount();
				int maxUsers = ServerSettings.getInstance().getMaxUserCount();
				if(numUsers >= maxUsers)
					throw new Exception("exceed_max_users");
			}
			
			MailBox mail = null;
			// In the hosted edition the mailbox is prepared before the customer row exists, so a
			// failure stops before anything is stored; it is saved under the new id once
			// addCustomer returns.
			if(CommonServlet.getConfig().isHostedEdition()){
				mail = createEmailAccountForCustomer(customer);
				if(mail == null){
					_logger.error("Couldn't create email account for customer:" + customer.getName());
					throw new Exception("hosted_config_mail_failed");
				}
			}
			
			Customer r = DaoManager.getInstance().getCustomerDao().addCustomer(customer);
			
			// An id of -1 marks a failed insert.
			if(r == null || r.getId() == -1) return null;
			
			if(mail != null){
				DaoManager.getInstance().getEmailDao(r.getId()).addEmail(mail);
			}
			
			// The user must carry the new customer's id before it is added.
			user.setCustomerID(r.getId());
		
			User u = DaoManager.getInstance().getUserDao(r.getId()).addUser(user, null);
			
			if(u == null) return u;
			
			// Only the global primary SMTP is used here, not a customer-level one.
			SMTPSettings smtp = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();
			if(smtp == null)
				throw new Exception("no_smtp");
			
			// true puts the customer flag into the validation key, which validateRegisterUser
			// reads back to validate the customer too.
			if(!EmailEngine.sendValidationMail(customer, user, smtp, true))
				throw new Exception("failed_to_send_validate_mail");
			
			return u;
		} catch (Exception e){
			_logger.error("Error in registerCustomer", e);
			throw e;
		}
	}
	
	
	/**
	 * Builds the startup bundle for the client. Returns early with only edition and site when no
	 * customer is found, and with customer data but no user data when checkLogin returns null.
	 */
	public InitialData getInitialData(String cURL, long cid, String host){
		
		InitialData data = new InitialData();
		data.edition = getAppEdition();
		data.site = getSite();
		Customer customer = null;

			
		// Customer lookup order: by URL tail if cURL is given, else by host; a found customer's id
		// replaces cid, then cid >= 0 loads that customer and a negative cid falls back to
		// customer 0, e.g. no URL, no host and cid -1 gives customer 0.
		if(cURL != null)
			 customer = getCustomerByURL(cURL);
		else
			if(host != null)
				customer = getCustomerByHost(host);
			
			
			if(customer != null){
				cid = customer.getId();
			}
			
			if(cid >= 0)
				customer = getCustomer(cid);
		else
				customer = getCustomer(0);
			
			if(customer == null)
				return data;
			
			cid = customer.getId();
				
			//this is a sub account, find out the its parent's id
			
			if(customer.isSub()){
				HttpSession session = getThreadLocalRequest().getSession(false);
				if(session != null){
					Long superCid = (Long) session.getAttribute("SUPER_CUSTOMER_ID");
					if(superCid != null)
						customer.setSuperCustomerID(superCid.longValue());
					
				}
			}
				
			data.customer = customer;
			
			if(customer.isSub())
				data.superCustomer = DaoManager.getInstance().getCustomerDao().getSuperCustomer(customer.getId());
	
			// A visitor with no session gets the empty anonymous User rather than null, so the
			// preference and ticket data below is still loaded for them.
			data.user = checkLogin(cid);
			if(data.user == null)
				return data;
			
			data.pref = getCustomerPref(cid);
			// serviceExpired takes the customer id from the session, not from cid.
			data.isServiceExpired = serviceExpired();
			
			data.userPref = PrefServiceImpl.getPreferences(data.user, cid);
			data.accountOrder = PrefServiceImpl.getAccountOrderStatic(cid);
			data.templates = UserServiceImpl.getTicketTemplates(false, cid, data.user);
			data.views = UserServiceImpl.getTicketViews(false, cid, data.user);
			// Only the first 100 SLA rules, starting at offset 0, are sent.
			data.slaViews = TicketServiceImpl.getTicketRulesStatic(data.user, cid, 0, 100, RuleBase.TYPE_SLA);
			data.ticketTypes = TicketServiceImpl.getAllTicketTypes(cid, data.user);
			data.labels = LabelServiceImpl.getLabels(cid, data.user);
			data.hasOtherMailboxes = EmailEngine.hasOtherMailbox(cid);
			return data;
	}
	
	
	/**
	 * Combines the server's edition with the configuration properties.
	 */
	public AppEdition getAppEdition(){
		AppEdition edition = new AppEdition();
		edition.setEdition(ServerSettings.getInstance().getEdition());
		
		// Copying into a new HashMap keeps changes to the returned map away from the configuration
		// object.
		Map<String, String> properties = new HashMap<String,String>((Map) CommonServlet.getConfig().getProperties());
		edition.setProperties(properties);
		
		return edition;
	}
	
	
	public Customer getCustomer(long customerID){
		return getCustomerObject(customerID);
	}
	/**
	 * Loads a customer and fills in what the client expects: a default time zone when none is set
	 * and the per-customer priority alias.
	 */
	public static Customer getCustomerObject(long customerID){ 
		
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
		
		if(customer == null) return null;
		
		if(customer.getTimeZoneData() == null || customer.getTimeZoneData().getId() == null){
			Calendar cal = Calendar.getInstance();
			TimeZoneData timeZoneData = new TimeZoneData();
			// ZONE_OFFSET is in milliseconds and the stored offset in minutes: 3600000 / 60 / 1000
			// = 60. The server's default zone is used and daylight saving is not added.
			timeZoneData.setOffset(cal.get(Calendar.ZONE_OFFSET) /60/ 1000);
			customer.setTimeZoneData(timeZoneData);
		}
		
		try {
			// Key is the customer id plus ".priority.alias", e.g. "42.priority.alias"; lookup
			// errors are logged and the customer is returned without an alias.
			String priorityAlias = Dao.getProperty(customer.getId() + ".priority.alias");
			if(priorityAlias != null)
				customer.setPriorityAlias(priorityAlias);
		
		} catch (NamingException e) {
			_logger.error("",e);
		} catch (SQLException e) {
			_logger.error("",e);
		}
		
		return customer;
	}
	
	/**
	 * Same default time zone as getCustomerObject, but no priority alias is loaded.
	 */
	public Customer getCustomerByURL(String cURL){
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(cURL);
		
		if(customer == null) return null;
		
		if(customer.getTimeZoneData() == null || customer.getTimeZoneData().getId() == null){
			Calendar cal = Calendar.getInstance();
			TimeZoneData timeZoneData = new TimeZoneData();
			timeZoneData.setOffset(cal.get(Calendar.ZONE_OFFSET) /60/ 1000);
			customer.setTimeZoneData(timeZoneData);
		}
		
		return customer;
	}
	
	
	/**
	 * Matches the customer by domain; no priority alias is loaded here either.
	 */
	public Customer getCustomerByHost(String host){
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByDomain(host);
		
		if(customer == null) return null;
		
		if(customer.getTimeZoneData() == null || customer.getTimeZoneData().getId() == null){
			Calendar cal = Calendar.getInstance();
			TimeZoneData timeZoneData = new TimeZoneData();
			timeZoneData.setOffset(cal.get(Calendar.ZONE_OFFSET) /60/ 1000);
			customer.setTimeZoneData(timeZoneData);
		}
		
		return customer;
	}
	
	
	public PrefGlobal getCustomerPref(long cid){
		
		return DaoManager.getInstance().getPrefDao(cid).getPrefCustomer();
	}
	
	
	/**
	 * 1. check whether this is a valid validation key
	 * 2. use the userName and customerID to validate the user
	 * 3. if succeed, return "succeed"; otherwise return "failed"
	 */
	public String validateRegisterUser(String validateKey) throws Exception{
		
			// The key decodes to user name, customer id and customer flag separated by tabs, e.g.
			// "alice\t7\ttrue" validates customer 7 and then user alice; any other field count
			// gives "failed" and a non-numeric id throws NumberFormatException.
			String[] vkParams = SimpleEncrypt.getInstance().strCode(validateKey,"DECODE").split("\t");
			
			if(vkParams.length == 3){
				String userName = vkParams[0];
				long customerID = Long.parseLong(vkParams[1]);
				boolean validateCustomer = Boolean.valueOf(vkParams[2]).booleanValue();
				
				if(validateCustomer)	
					DaoManager.getInstance().getUserDao(customerID).validateCustomer();
				
				if(DaoManager.getInstance().getUserDao(customerID).validateUser(userName,false))
					return "succeed";
			}
		
			return "failed";
	}
	
	/**
	 * Same copy of the configuration properties as getAppEdition, without the edition.
	 */
	public Map<String, String> getEditionInfo(){
		return new HashMap<String, String>((Map) CommonServlet.getConfig().getProperties());
	}

	
	/**
	 * Returns null when either property is missing or the port is not a number, since the parse
	 * error is caught below.
	 */
	public Site getSite(){
		try {
			String server = Dao.getProperty("site.server");
			String port = Dao.getProperty("site.port");
			
			if(server == null || port == null) 
				return null;
			
			Site site = new Site();
			
			site.setServer(server);
			site.setPort(Integer.parseInt(port));
									
			return site;
		} catch (Exception e) {
			_logger.error("",e);
		}
		return null;
	}
	
	/**
	 * Any logged-in user may change both global site properties.
	 */
	public String setSite(Site site){
		try {
			if(getUser() == null)
				return "failed";
			
			Dao.setProperty("site.server", site.getServer());
			Dao.setProperty("site.port", site.getPort() + "");
			
			return "succeed";
		} catch (Exception e) {
			_logger.error("",e);
		}
		return "failed";
	}
	
	/**
	 * Emails a password-reset link; problems with input come back as status strings, a suspended
	 * user as ClientException. The user is looked up by the email as name and its primary email
	 * must equal the given one exactly, case included.
	 */
	public String forgotPassword(final String email, final long customerID) throws Exception{
		try{
		
		// -1 means no customer was chosen.
		if(customerID == -1)
			return "customer_required";
		
		if(email == null || email.trim().length() == 0)
			return "email_required";
		
		final User u = DaoManager.getInstance().getUserDao(customerID).getUser(email);
		
		if(u == null)
			return "no_user";
		
		if(u.getPrimaryEmail() == null || u.getPrimaryEmail().getEmail().trim().length() == 0)
			return "email_error";
		
		if(!u.getPrimaryEmail().getEmail().equals(email))
			return "email_error";
		
		if(u.isSuspended())
			throw new ClientException(ServerUtils.createErrorMessage("User_suspended"));
		
		
		String url = ServerSettings.getInstance().getServerHome() + "helpdesk.html?act=reset-password";
		
		// Customer 0 uses the bare URL; others add their URL tail as parameter c.
		if(customerID != 0)
			url = url + "&c=" + DBUtils.getCustomer(customerID).getUrlTail();
		
		Date d = new Date();
		
		// The new timestamp is written only when deleteProperty returns true; checkResetPassword
		// requires this stored value to match the link's time.
		if(Dao.deleteProperty(PROP_NAME_RESET_PWD + u.getId())){
			Dao.setProperty(PROP_NAME_RESET_PWD + u.getId(), PROP_VALUE_RESET_PWD + d.getTime());
		}
		
		// Token is email, customer id and time in milliseconds, tab-separated; checkResetPassword
		// needs exactly these three fields.
		String k = SimpleEncrypt.getInstance().strCode(email +  "\t" + customerID + "\t" + d.getTime());
		
		try {
			// URL-encoding keeps the encoded token intact as one query parameter.
			k = URLEncoder.encode(k,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			_logger.error("",e);
		}
		
		url = url + "&k=" + k;
		
		
		// Templates are keyed by language code; the browser's language is tried first, then "en".
		Map<String, EmailNotification> notifications = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customerID, 0);
		String lang = getThreadLocalRequest().getLocale().getLanguage();
		
		EmailNotification notification = notifications.get(lang);
		if (notification == null)
			notification = notifications.get("en");
		
		String subject = notification.getSubject();					
		
		String message = notification.getContent();
		
		// The template's $date and $url placeholders are filled here.
		message = StringUtils.replaceString(message, "$date", d.toString());
		
		message = ServerUtils.replaceURL(message, "$url", url);
		
		final String msg = message;
			
		// The mail goes out on a background thread, so "succeed" is returned before sending
		// finishes and send errors are only logged.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					List<SMTPSettings> smtps = DaoManager.getInstance().getEmailDao(customerID).getSMTPs(false);
					SMTPSettings smtp = smtps != null && smtps.size() != 0 ? smtps.get(0) : null;
					if(smtp == null)
						smtp = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();
				
					MailSender sender = new MailSender(smtp);
					sender.sendMail(new String[]{email}, subject, msg, "text/html;charset=UTF-8", null);
				} catch (Exception e){
					_logger.error("",e);
				}
			}
		}).start();
		
		return "succeed";
		} catch (Exception e){
			_logger.error("Error in forgotPassword", e);
			throw e;
		}
	}
	
	/**
	 * Sets a new password only when the session holds RESET_PWD as "email\tcid" from
	 * checkResetPassword, or WEB_CLIENT_ACCESS as "cid\temail"; since && binds tighter than ||,
	 * either match is enough. Returns the customer on success, otherwise null.
	 */
	public Customer resetPassword(String email, long customerID, String password, String confirmPassword) {
		HttpSession resetSession = getThreadLocalRequest().getSession(false);
		String webClient = resetSession == null ? null : (String)resetSession.getAttribute("WEB_CLIENT_ACCESS");
		if(resetSession == null || !(email + "\t" + customerID).equals(resetSession.getAttribute("RESET_PWD")) && !(customerID + "\t" + email).equals(webClient))
			return null;
		
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
		
		if(c == null) return null;
		
		User u = DaoManager.getInstance().getUserDao(customerID).getUser(email);
		
		if(u == null) return null;
		
		u.setPassword(password);
		
		u = DaoManager.getInstance().getUserDao(customerID).changePassword(u);
		
		if(u == null) return null;
		
		try{
			// login replaces the session; its failure is only logged and the reset still counts.
			this.login(u);
		}catch(Exception e){
			_logger.error("Create Password Login");
		}
		
		// Restored because login discarded the old session and its WEB_CLIENT_ACCESS attribute.
		if(webClient != null)
			getThreadLocalRequest().getSession(true).setAttribute("WEB_CLIENT_ACCESS", webClient);
		
		// Removing the property makes the same link fail checkResetPassword from now on.
		Dao.deleteProperty(PROP_NAME_RESET_PWD + u.getId());
		
		return c;
	}
	
	/**
	 * Validates a reset link and, if it passes, marks the session for resetPassword; null for a
	 * malformed, stale or already used link.
	 */
	public String[] checkResetPassword(String k){
		
		if(k == null)
			return null;
		
		String[] tokens = SimpleEncrypt.getInstance().strCode(k, "DECODE").split("\t");
		
		if(tokens == null || tokens.length != 3)
			return null;
		
		String email = tokens[0];
		String cid = tokens[1];
		
		long customerID = -1;
		
		try{
			customerID = Long.parseLong(cid);
		}catch(NumberFormatException nfe){
			_logger.error("",nfe);
			return null;
		}
		
		// A non-numeric time field throws out of the method, while a bad customer id returns null.
		long time = Long.parseLong(tokens[2]);
		long now = new Date().getTime();
		
		// One day is 86400000 ms; a link made at time T opened at T + 90000000 is refused.
		if(now - time > 24 * 60 * 60 * 1000) //if it is older than one day, then return null
			return null;
		
		
		User u = DaoManager.getInstance().getUserDao(customerID).getUser(email);
		
		if(u == null) return null;
		
		try {
			String p = Dao.getProperty(PROP_NAME_RESET_PWD + u.getId());
			
			if(p == null || !p.equals(PROP_VALUE_RESET_PWD + time))
				return null;
		} catch (NamingException e) {
			_logger.error("",e);
		} catch (SQLException e) {
			_logger.error("",e);
		}
		
		// resetPassword compares its arguments with this value.
		getThreadLocalRequest().getSession(true).setAttribute("RESET_PWD", email + "\t" + customerID);
		return new String[]{email, cid};
	}

	/**
	 * Builds a web-client link for the creator's primary email in the logged-in user's customer,
	 * with the same three-field token as a reset link but without storing any property.
	 */
	public String getResetPasswordURL(User creator){
		User user = getUser();
		if(user == null) return null;
		
		long customerID = getCustomerID(user);
		
		String url = ServerSettings.getInstance().getServerHome() + "helpdesk.html?act=web-client";
		
		if(customerID != 0)
			url = url + "&c=" + DBUtils.getCustomer(customerID).getUrlTail();
		
		Date d = new Date();
		
		String k = SimpleEncrypt.getInstance().strCode(creator.getPrimaryEmailAccount() +  "\t" + customerID + "\t" + d.getTime());
		
		try {
			k = URLEncoder.encode(k,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			_logger.error("",e);
		}
		
		url = url + "&k=" + k;
		
		return url;
	}
	
	/**
	 * Decodes a web-client link and, for a known user not yet validated, records "cid\tname" in
	 * WEB_CLIENT_ACCESS for webClientAccess, validateUser and resetPassword. A validated user
	 * throws "invalid_url", so the link only serves the first visit; the time field is not read.
	 */
	public User checkWebClientAccess(String k) throws Exception{
		
		try{
		String[] params = SimpleEncrypt.getInstance().strCode(k, "DECODE").split("\t");
		
		if(params == null || params.length != 3) return null;
		
		String email = params[0];
		long customerID = Long.parseLong(params[1]);
		
		User u = DaoManager.getInstance().getUserDao(customerID).getUser(email);
		
		if(u != null && u.isValidated())
			throw new Exception("invalid_url");
		
		if(u != null)
			getThreadLocalRequest().getSession(true).setAttribute("WEB_CLIENT_ACCESS", customerID + "\t" + u.getName());
		
		return u;
		} catch (Exception e){
			_logger.error("Error in checkWebClientAccess", e);
			throw e;
		}
	}
	
	
	/**
	 * Sets the password and validates the user when the session's WEB_CLIENT_ACCESS matches,
	 * returning an encoded "cid\tname\tpassword" token built from the changed user, or "failed".
	 */
	public String webClientAccess(User currentUser, String password, String confirmPassword) throws Exception {
		HttpSession accessSession = getThreadLocalRequest().getSession(false);
		if(accessSession == null || !(currentUser.getCustomerID() + "\t" + currentUser.getName()).equals(accessSession.getAttribute("WEB_CLIENT_ACCESS")))
			return "failed";
		
		User u = DaoManager.getInstance().getUserDao(currentUser.getCustomerID()).getUser(currentUser.getName());
		
		if(u == null) return "failed";
		
		u.setPassword(password);
		
		u = DaoManager.getInstance().getUserDao(currentUser.getCustomerID()).changePassword(u);
		
		if(u == null) return "failed";
		
		// The result of validateUser is not checked; the token is returned either way.
		DaoManager.getInstance().getUserDao(currentUser.getCustomerID()).validateUser(u.getName(), false);
		return SimpleEncrypt.getInstance().strCode(u.getCustomerID() + "\t" + u.getName() + "\t" + u.getPassword());
		
	}
	
	/**
	 * Validates the user only when the session's WEB_CLIENT_ACCESS matches its customer id and
	 * name.
	 */
	public String validateUser(User user) throws Exception{
		if(user == null) return "failed" ;
	
		HttpSession validateSession = getThreadLocalRequest().getSession(false);
		if(validateSession == null || !(user.getCustomerID() + "\t" + user.getName()).equals(validateSession.getAttribute("WEB_CLIENT_ACCESS"))) return "failed";
		
		if(DaoManager.getInstance().getUserDao(user.getCustomerID()).validateUser(user.getName(), false))
			return "succeed";
		
		return "failed";
	}
	
	/**
	 * Token has four fields: customer id, user id, email and time; the email must be one of the
	 * user's addresses and the token at most one day old.
	 */
	public String validateEmail(String user, String pwd, String vk){
		
		String[] tokens = SimpleEncrypt.getInstance().strCode(vk, "DECODE").split("\t");
		
		if(tokens == null || tokens.length != 4) return "failed";
		
		long cid = Long.parseLong(tokens[0]);
		long userId = Long.parseLong(tokens[1]);
		String email = tokens[2];
		long time = Long.parseLong(tokens[3]);
		
		
		User u = DaoManager.getInstance().getUserDao(cid).getUser(userId);
		
		if(u == null) return "failed";
		
		List<UserEmail> emails = u.getEmails();
		if(emails == null || emails.size() == 0) return "failed";
		
		boolean withEmail = false;
		for(UserEmail ue : emails){
			if(email.equals(ue.getEmail())){
				withEmail = true;
				break;
			}
		}
		
		if(!withEmail) return "failed";
		
		if(System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) //if it is older than one day, then it fails
			return "failed";
		
		if(DaoManager.getInstance().getUserDao(cid).validateEmail(u, email))
			return "succeed";
		
		return "failed";
	}
	
	/**
	 * Returns "succeed" even when there was no session.
	 */
	public String logout(){
		HttpSession session = getThreadLocalRequest().getSession(false);
		if(session != null)
			session.invalidate();
		
		return "succeed";
	}
	
	/**
	 * For a customer whose edition equals 3, reports expiry once the current time is past the
	 * creation time; other editions never expire here.
	 */
	public boolean trialEditionExpired(){
		long customerID = getCustomerIDFromSession();
		Customer customer = getCustomer(customerID);
		DaoManager.getInstance().getPrefDao(customerID).getLastAccountOrder();

		if(customer.getEdition() == 3){
			return System.currentTimeMillis() > customer.getCreateTime().getTime();
		}
		
		return false;
	}
	
	/**
	 * Expired once the current time passes the customer's deadline; an unknown customer or a
	 * missing deadline counts as not expired.
	 */
	public boolean serviceExpired(){
		long customerID = getCustomerIDFromSession();
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
		if(customer != null){
			Date deadline = customer.getDeadLine();
			if(deadline != null)
				return System.currentTimeMillis() > deadline.getTime();
		}
		
		return false;
	}

	public boolean updateCustomerEdition(long customerID, short edition) throws Exception{
		return DaoManager.getInstance().getCustomerDao().updateCustomerEdition(customerID, edition);
	}
	
	public boolean storageAvailable(long customerID){
		return TicketFile.storageAvailable(customerID);
		
	}
	
	
	/**
	 * Moves the session to another customer linked to the super account. Returns null when no one
	 * is logged in, no session exists, no super user is known, or the target is a different super
	 * customer.
	 */
	public Customer switchCustomer(Customer c){
		User user = getUser();
		if(user == null) return null;
		
		HttpSession session = getThreadLocalRequest().getSession(false);
		
		if(session != null){
			Long superCid = (Long)session.getAttribute("SUPER_CUSTOMER_ID");
			String superName = (String)session.getAttribute("SUPER_USER_NAME");
			User u = null;
			long cid = (Long)session.getAttribute("CUSTOMER_ID");
			
			// First switch: if the current customer is super, its id and the user's name are saved
			// so later switches and the way back can find the super user.
			if(superCid == null || superName == null){
				Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(cid);
				if(customer.isSuper()){
					superCid = customer.getId();
					superName = user.getName();
					session.setAttribute("SUPER_CUSTOMER_ID", customer.getId());
					session.setAttribute("SUPER_USER_NAME", user.getName());
				}
			}
			
			if(superName == null) return null;
			
			// The super user is always reloaded from the super customer, wherever the session
			// currently points.
			u = DaoManager.getInstance().getUserDao(superCid).getUser(superName);
			
			if(c.isSuper() && c.getId() != superCid) return null;
			
			if(!c.isSuper()){
				// The target user's id is derived as |target customer id - super user id|, e.g.
				// customer 50 and super user 8 give user 42 in customer 50.
				u = DaoManager.getInstance().getUserDao(c.getId()).getUser(Math.abs(c.getId() - u.getId()));
			}
			
			// Both customer attributes move to the target so checkLogin accepts the session for
			// it; the SUPER_ attributes stay to allow switching back.
			session.setAttribute("USER_NAME", u.getName());
			session.setAttribute("USER_CUSTOMER_ID", c.getId());
			session.setAttribute("CUSTOMER_ID", c.getId());
			return c;
		}
		
		return null;
	}
}
