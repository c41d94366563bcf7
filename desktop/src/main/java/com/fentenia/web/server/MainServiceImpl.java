/*
 * Serves the remote calls behind the account-administration screens: customers, groups, SMTP
 * settings, work time, holidays, organizations, announcements, dashboard counts, event logs,
 * attachment-upload polling and search-index rebuilds. Most methods first resolve the caller with
 * getUser() and return null, "failed" or an empty value when nobody is logged in, then scope the
 * work to a customer ID and hand it to a DAO from DaoManager. List results bound for paging grids
 * are wrapped one by one in Model* objects and returned as a BasePagingLoadResult carrying offset
 * and total. Some calls read or clear HTTP session attributes ("attaches", "attaches_N",
 * "attach_N", "email_send_msg", "USER_NAME", "USER_CUSTOMER_ID", "CUSTOMER_ID"), so their answers
 * depend on what is already stored there.
 */
package com.fentenia.web.server;

import com.common.client.data.ClientException;
import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Attach;
import com.fentenia.data.AttachProgress;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.FAQ;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.LogEvent;
import com.fentenia.data.MailBox;
import com.fentenia.data.Organization;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.fentenia.server.DaoManager;
import com.fentenia.server.EventLogger;
import com.fentenia.server.Indexer;
import com.fentenia.server.ObjectXMLConvertor;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.TicketFile;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.web.client.MainService;
import com.fentenia.web.client.data.ModelAnnouncement;
import com.fentenia.web.client.data.ModelCustomer;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelHoliday;
import com.fentenia.web.client.data.ModelLogEvent;
import com.fentenia.web.client.data.ModelOrganization;
import com.vellelor.web.shared.Announcement;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Main service implementation
 * 
 */
public class MainServiceImpl extends RemoteServiceBase implements MainService {
	/**
	 * One shared generator supplies the 160 random bits mixed into each secret made by
	 * generateSharedSecret.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Add customer, its hosted mail account (hosted edition only) and its account owner
	 */
	public Customer addCustomer(Customer customer) throws Exception {
		// The steps run in a fixed order: in the hosted edition a mailbox is created before any
		// customer row exists, then the customer is inserted, and only then are the mailbox and an
		// account owner stored under the new ID. A null customer or no logged-in user gives null.
		// A ClientException is rethrown without logging, and any other exception is logged and
		// rethrown.
		try {
			if (customer == null)
				return null;

			User user = getUser();
			if (user == null)
				return null;

			MailBox mail = null;
			if (CommonServlet.getConfig().isHostedEdition()) {
				mail = createEmailAccountForCustomer(customer);
				if (mail == null) {
					_logger.error("Couldn't create email account for customer:"
							+ customer.getName());
					// The message is a key for the caller, and because it is thrown before the
					// insert, no customer row is written when the mailbox cannot be made.
					throw new Exception("hosted_config_mail_failed");
				}
				_logger.info("Created email:"
						+ mail.getEmail() + ", for customer:" + customer.getName());
			}

			customer = DaoManager.getInstance().getCustomerDao()
					.addCustomer(customer);
			// The DAO marks a failed insert with ID -1, and the method then returns null without
			// storing the mailbox or an owner.
			if (customer.getId() == -1) {
				_logger.error("Customer ID is not valid:"
						+ customer.getName());
				return null;
			}
			
			// The mailbox is saved only now because the email DAO is looked up by the customer ID,
			// which exists only after the insert.
			if (mail != null) {
				DaoManager.getInstance().getEmailDao(customer.getId()).addEmail(mail);
			}
			// Every new customer gets an account owner whose company name starts as the customer
			// name.
			AccountOwner owner = new AccountOwner();
			owner.setCustomerId(customer.getId());
			owner.setCompanyName(customer.getName());
			DaoManager.getInstance().getPrefDao(customer.getId()).saveAccountOwner(owner);
			
			return customer;

		} catch (ClientException ce) {
			throw ce;
		} catch (Exception e) {
			_logger.error("Error in addCustomer", e);
			throw e;
		}
	}

	/**
	 * Update customer.
	 */
	public Customer updateCustomer(Customer customer) throws Exception {
		try {
			User user = getUser();
			if (user == null)
				return null;
			// Only the root role may update another customer's record. Anyone else gets null when
			// the IDs differ, with no exception.
			if (user.getRole() != User.ROLE_ROOT && customer.getId() != getCustomerID(user))
				return null;
			return DaoManager.getInstance().getCustomerDao()
					.updateCustomer(customer);
		} catch (Exception e) {
			_logger.error("", e);
			throw e;
		}
	}

	/**
	 * Update customer's site data.
	 */
	public String updateCustomerSiteData(Customer customer) {
		try {
			User user = getUser();
			if (user == null)
				return null;
			// Uses the same ownership rule as updateCustomer, but reports a refusal as "failed"
			// instead of null.
			if (user.getRole() != User.ROLE_ROOT && customer.getId() != getCustomerID(user))
				return "failed";
			if (!DaoManager.getInstance().getCustomerDao()
					.updateCustomerSiteData(customer))
				return "failed";
			return "succeed";
		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}

	/**
	 * Get groups
	 */
	public ArrayList<Group> getGroups() {
		try {
			User user = getUser();
			if (user == null)
				return null;

			long customerID = getCustomerID(user);

			return DaoManager.getInstance().getCustomerDao()
					.getGroups(customerID);

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Paged variant of getGroups: the grid's offset, limit and extra properties become string
	 * parameters for the DAO, which fills a list and returns the total match count.
	 */
	@Override
	public PagingLoadResult<ModelGroup> getGroups(
			PagingLoadConfig pagingLoadConfig) {
		try {
			User user = getUser();
			if (user == null)
				return null;

			int start = pagingLoadConfig.getOffset();
			int limit = pagingLoadConfig.getLimit();
			Map<String, String> params = new HashMap<String, String>();
			Map<String, Object> props = pagingLoadConfig.getProperties();
			// prop2params fills params from the grid's property map before the paging values are
			// added.
			prop2params(params, props);

			long customerID = user.getCustomerID();
			// A "customerID" parameter counts only for the root role; for other roles it is
			// ignored and their own customer is used. A non-numeric value makes parseLong throw,
			// which the catch turns into null.
			if (params.get("customerID") != null && user.getRole() == User.ROLE_ROOT) {
				customerID = Long.parseLong(params.get("customerID"));
			}
			
			// start and limit go in after prop2params, so they replace any property of the same
			// name.
			params.put("start", start + "");
			params.put("limit", limit + "");

			List<Group> groups = new ArrayList<Group>();
			// The DAO fills groups with one page and returns the full count. For example, offset
			// 20, limit 10 and 35 matches give ten rows with total 35, so the grid can show page 3
			// of 4.
			int total = DaoManager.getInstance().getCustomerDao()
					.getGroups(customerID, params, groups);

			List<ModelGroup> mdGroups = new ArrayList<ModelGroup>();

			if (groups.size() > 0) {
				for (Group group : groups) {
					ModelGroup mdGroup = new ModelGroup();
					mdGroup.setGroup(group);
					mdGroups.add(mdGroup);
				}
			}

			return new BasePagingLoadResult(mdGroups, start, total);
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Add group
	 */
	public Group addGroup(Group group) {
		try {
			if (group == null) {
				return null;
			}

			User user = getUser();
			if (user == null)
				return null;

			// A customer ID of -1 means unassigned, and the group is then placed under the
			// caller's customer.
			if (group.getCustomerID() == -1)
				group.setCustomerID(user.getCustomerID());

			return DaoManager.getInstance().getCustomerDao().addGroup(group);

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Delete groups.
	 */
	public String deleteGroups(ArrayList<Long> groupIDs) {
		try {
			User user = getUser();
			if (user == null)
				return "failed";

			// The DAO's boolean result is mapped to the "succeed"/"failed" strings the client
			// expects.
			if (!DaoManager.getInstance().getCustomerDao()
					.deleteGroups(groupIDs))
				return "failed";

			return "succeed";
		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}

	/**
	 * Lists customers for the root role only; any other caller gets null.
	 */
	@Override
	public PagingLoadResult<ModelCustomer> getCustomers(
			PagingLoadConfig pagingLoadConfig) {
		try {
			User user = getUser();
			if (user == null)
				return null;

			if (user.getRole() != User.ROLE_ROOT)
				return null;
			int start = pagingLoadConfig.getOffset();
			int limit = pagingLoadConfig.getLimit();
			Map<String, String> params = new HashMap<String, String>();
			Map<String, Object> props = pagingLoadConfig.getProperties();
			prop2params(params, props);

			params.put("start", start + "");
			params.put("limit", limit + "");

			CustomerSearchCondition condition = null;
			boolean isAll = false;
			if (props != null) {
				// The "condition" property must hold a CustomerSearchCondition and "all" must hold
				// a String, because both are cast. Only the exact text "true" selects all
				// customers.
				condition = (CustomerSearchCondition) props.get("condition");
				String allValue = (String) props.get("all");
				if ("true".equals(allValue))
					isAll = true;
			}

			List<Customer> customers = new ArrayList<Customer>();
			List<ModelCustomer> mdCustomers = new ArrayList<ModelCustomer>();
			int total = DaoManager.getInstance().getCustomerDao()
					.getCustomers(params, customers, condition, isAll);

			if (customers.size() > 0) {
				for (Customer customer : customers) {
					ModelCustomer mdCustomer = new ModelCustomer();
					mdCustomer.setCustomer(customer);
					mdCustomers.add(mdCustomer);
				}
			}

			return new BasePagingLoadResult(mdCustomers, start, total);

		} catch (Exception e) {
			_logger.error("", e);
			throw null;
		}
	}

	@Override
	public String deleteCustomer(Customer customer) {
		try {
			User user = getUser();
			if (user == null)
				return "failed";

			if (user.getRole() != User.ROLE_ROOT)
				return "failed";
			
			if (CommonServlet.getConfig().isHostedEdition()) {
			}
			
			// Per-customer resources are torn down only after the DAO reports a successful delete.
			if (!DaoManager.getInstance().getCustomerDao()
					.deleteCustomer(customer))
				return "failed";
			
			// The mail timer and both search indexers are keyed by customer ID, so removing them
			// stops mail polling and releases the indexes for that customer.
			long cid = customer.getId();
			EmailEngine.getInstance().removeTimer(cid);
			Indexer.destroyTicketIndexer(cid);
			Indexer.destroyFaqIndexer(cid);
			
			return "succeed";

		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}

	//This is for first form
	public synchronized ArrayList<Attach> submitAttachCallback() {
		try {
			User user = getUser();
			ArrayList<Attach> attaches = new ArrayList<Attach>();
			if (user == null)
				return attaches;

			HttpSession session = getThreadLocalRequest().getSession(false);
			if (session == null)
				return attaches;

			attaches = (ArrayList<Attach>) session
					.getAttribute("attaches");

			if (attaches == null || attaches.size() == 0)
				return null;

			// Removing the attribute after reading means each stored batch is handed back once,
			// and the next call sees null.
			session.removeAttribute("attaches");

			return attaches;
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	public String test(CustomerSearchCondition condition) {
		return null;
	}
	
	/**
	 * Builds the list of data-source names by parsing conf/context.xml under the server home with
	 * dom4j. It returns an empty list when nobody is logged in.
	 */
	public  ArrayList<String>  getDataSources(){
		
		User user = getUser(); 
		if(user==null){
			return new ArrayList<String>(); 
		}
		 
		ArrayList<String> dsList = new ArrayList<String>(); 		 
		
		String strFile=ServerConfig.getInstance().getServerHome()+"/conf/context.xml"; 
		
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			document = reader.read(strFile);
		
			// The XPath picks each Resource element under Context whose type attribute is
			// javax.sql.DataSource.
			List<?> list=document.selectNodes("/Context/Resource[@type='javax.sql.DataSource']"); 
		   
			for(Object node: list){ 
				Element element=(Element)node;
				
				// attributeValue yields null for an element without a name attribute, so such an
				// entry is added as null.
				dsList.add(element.attributeValue("name")); 
			}
		} catch (DocumentException e) {
			// A missing or malformed file is only logged, and the caller then gets whatever names
			// were collected, usually none.
			_logger.error("", e);
		}	
		
		return dsList; 
	}
	
	/**
	 * Get primary SMTP settings
	 */
	public SMTPSettings getSMTPSettings() {
		try {
			User user = getUser();
			if (user == null)
				return null;

			// The DAO call takes no customer ID, so every logged-in user gets the same primary
			// SMTP settings.
			return DaoManager.getInstance().getCustomerDao().getPrimarySMTP();

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Add SMTP settings
	 */
	public SMTPSettings addSMTPSettings(SMTPSettings smtpSettings) {
		try {

			User user = getUser();
			if (user == null)
				return null;
			
			// Settings are stored with the caller's customer email DAO. The method returns the
			// argument object itself, and a DAO exception becomes null.
			DaoManager.getInstance().getEmailDao(user.getCustomerID()).addSMTPSetting(smtpSettings, 0L);

			return smtpSettings;

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Update SMTP settings
	 */
	public String updateSMTPSettings(SMTPSettings smtpSettings) {
		try {
			User user = getUser();
			if (user == null)
				return "failed";

			if (!DaoManager.getInstance().getCustomerDao()
					.updateSMTP(smtpSettings))
				return "failed";

			return "succeed";
		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}

	/**
	 * Get session timeout.
	 */
	public int getSessionTimeout() throws Exception {
		// A missing login becomes a "login_required" exception, which the catch below also logs
		// before rethrowing.
		try {
			User user = getUser();
			if (user == null)
				throw new Exception("login_required");
			return DaoManager.getInstance().getCustomerDao().getSessionTimeout();
		} catch (Exception e) {
			_logger.error("", e);
			throw e;
		}
	}

	/**
	 * Set session timeout.
	 */
	public String setSessionTimeout(int timeout) {
		// The login check sits outside the try, and only the DAO call's failure is turned into
		// "failed".
		User user = getUser();
		if (user == null)
			return "failed";

		try {
			DaoManager.getInstance().getCustomerDao().setSessionTimeout(timeout);
			return "succeed";
		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}

	/**
	 * Get work time.
	 */
	public WorkTime getWorkTime() {
		try {
			User user = getUser();
			if (user == null)
				return null;

			// Work time is read for the caller's customer as resolved by getCustomerID.
			long customerID = getCustomerID(user);

			return DaoManager.getInstance().getCustomerDao()
					.getWorkTime(customerID);

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Save work time
	 */
	public WorkTime saveWorkTime(WorkTime workTime) {
		try {
			User user = getUser();
			if (user == null)
				return null;

			long customerID = getCustomerID(user);
			return DaoManager.getInstance().getCustomerDao()
					.saveWorkTime(customerID, workTime);
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Get holidays
	 */
	public ArrayList<ModelHoliday> getHolidays() {
		try {
			User user = getUser();
			if (user == null)
				return null;

			long customerID = getCustomerID(user);

			List<Holiday> holidays = DaoManager.getInstance().getCustomerDao()
					.getHolidays(customerID);

			ArrayList<ModelHoliday> mds = new ArrayList<ModelHoliday>();

			// A null or empty DAO result gives an empty list, not null.
			if (holidays != null && holidays.size() > 0) {
				for (Holiday holiday : holidays) {
					ModelHoliday md = new ModelHoliday();
					md.setHoliday(holiday);
					mds.add(md);
				}
			}

			return mds;

		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}

	/**
	 * Add holiday
	 */
	public Holiday addHoliday(Holiday holiday) throws Exception {
		// Same error handling as addCustomer: a ClientException passes through unlogged, and
		// anything else is logged and rethrown.
		try {
			User user = getUser();
			if (user == null)
				return null;

			long customerID = getCustomerID(user);
			return DaoManager.getInstance().getCustomerDao()
					.addHoliday(customerID, holiday);

		} catch (ClientException ce) {
			throw ce;
		} catch (Exception e) {
			_logger.error("Error in addHoliday", e);
			throw e;
		}
	}

	/**
	 * Remove holidays
	 */
	public String removeHolidays(ArrayList<Holiday> holidays) {
		try {
			User user = getUser();
			if (user == null)
				return "failed";

			long customerID = getCustomerID(user);
			if (!DaoManager.getInstance().getCustomerDao()
					.removeHolidays(customerID, holidays))
				return "failed";

			return "succeed";

		} catch (Exception e) {
			_logger.error("", e);
			return "failed";
		}
	}
	
	/**
	 * Get organizations
	 */
	public ArrayList<ModelOrganization> getOrganizations() {
		// No try block here, so a runtime exception from the DAO reaches the caller.
		User user = getUser();
		if (user == null)
			return null;

		long customerId = getCustomerID(user);

		List<Organization> organizations = DaoManager.getInstance().getCustomerDao()
				.getOrganizations(customerId);

		ArrayList<ModelOrganization> mds = new ArrayList<ModelOrganization>();

		if (organizations != null && organizations.size() > 0) {
			for (Organization organization : organizations) {
				ModelOrganization md = new ModelOrganization();
				md.setOrganization(organization);
				mds.add(md);
			}
		}

		return mds;
	}
	
	/**
	 * Add or update organizations
	 */
	public Organization addOrganization(Organization organization) throws Exception {
		try {
			User user = getUser();
			if (user == null)
				return null;

			long customerId = getCustomerID(user);
			// An organization with customer ID -1 is placed under the caller's customer.
			if (organization.getCustomerId() == -1) {
				organization.setCustomerId(customerId);
			}
			
			Organization result = null;
			// An ID of zero or below means the organization is new, so it is inserted. A positive
			// ID updates it: ID 0 is added, ID 7 is updated.
			if (organization.getId() <= 0) {
				result = DaoManager.getInstance().getCustomerDao()
						.addOrganization(organization);
			} else {
				result = DaoManager.getInstance().getCustomerDao()
						.updateOrganization(organization);
			}
			
			// After a successful save, the organization is applied through the user DAO of the
			// organization's own customer, which is not the caller's when a customer ID was
			// already set.
			if (result != null) {
				DaoManager.getInstance().getUserDao(result.getCustomerId()).applyOrganization(result);
			}
			
			return result;
		} catch (ClientException ce) {
			throw ce;
		} catch (Exception e) {
			_logger.error("Error in addOrganization", e);
			throw e;
		}
	}
	
	/**
	 * Delete organizations
	 */
	public String deleteOrganizations(ArrayList<Organization> organizations) {
		User user = getUser();
		if (user == null)
			return "failed";

		if (DaoManager.getInstance().getCustomerDao()
				.deleteOrganizations(organizations)) {
			return "succeed";
		} else {
			return "failed";
		}
	}

	/**
	 * Time zone offset of the server in minutes
	 */
	public int getTimeOffset() {
		User user = getUser();
		if (user == null)
			return 0;

		Calendar cal = Calendar.getInstance();
		// ZONE_OFFSET is in milliseconds and excludes daylight-saving time. A server at UTC+8 has
		// 28,800,000 ms, which / 60 / 1000 gives 480. A caller that is not logged in also gets 0,
		// the same as a UTC server.
		return cal.get(Calendar.ZONE_OFFSET) / 60 / 1000;
	}

	/**
	 * Update time zone
	 */
	public String updateTimezone(TimeZoneData timeZoneData) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);

		if (DaoManager.getInstance().getCustomerDao()
				.updateTimezone(customerId, timeZoneData))
			return "succeed";

		return "failed";
	}

	/**
	 * Update customer's settings.
	 */
	public String updateCustomerSettings(Customer customer) throws Exception {
		try {
			User user = getUser();
			if (user == null)
				return "failed";
			// Same ownership rule as updateCustomer: a non-root caller may change only its own
			// customer.
			if (user.getRole() != User.ROLE_ROOT && customer.getId() != getCustomerID(user))
				return "failed";

			if (!DaoManager.getInstance().getCustomerDao()
					.updateCustomerSettings(customer))
				return "failed";

			return "succeed";

		} catch (Exception e) {
			_logger.error("", e);
			throw e;
		}
	}
	
	/**
	 * Reads the notification as XML from the "global_notification" property and converts it back
	 * to an object. There is no login check, and naming or SQL errors give null.
	 */
	public GlobalNotification getGlobalNotification() {
		String xml = null;
		try {
			xml = Dao.getProperty("global_notification");
			return (GlobalNotification) ObjectXMLConvertor.getInstance().fromXML(xml);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		
		return null;
	}
	
	public void setGlobalNotification(GlobalNotification notification) {
		User user = getUser();
		// Only the root role may write the notification. Other callers return silently with
		// nothing stored.
		if (user == null || user.getRole() != User.ROLE_ROOT)
			return;
		try {
			Dao.setProperty("global_notification", ObjectXMLConvertor.getInstance().toXML(notification));
		} catch (Exception e) {
			_logger.error("", e);
		}
	}
	
	/**
	 * Returns the mail-send status array from the session. A value that is exactly the single
	 * entry "email_sending" stays in place for later polls. Any other value, including null, is
	 * returned and then removed, so it is reported once.
	 */
	public String[] sendMailCallback(){
		HttpSession session = getThreadLocalRequest().getSession(false);
		String[] arr = (String[]) session.getAttribute("email_send_msg");
		if(arr == null || arr.length != 1 || !"email_sending".equals(arr[0]))
			session.removeAttribute("email_send_msg");
		return arr;
	}
	
	/**
	 * The customer comes from getCustomerIDFromSession, not getUser. The new level is always
	 * saved. Only a rise, such as 1 to 2, also passes the current time to updatePasswordExpire for
	 * that customer's users; an equal or lower level does not touch users.
	 */
	public void updatePasswordPolicy(short oldLevel, short newLevel){
		try {
			DaoManager.getInstance().getCustomerDao().updatePasswordPolicy(getCustomerIDFromSession(), newLevel);
			if (newLevel > oldLevel) {
				DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).updatePasswordExpire(System.currentTimeMillis());
			}
		} catch (Exception e) {
			_logger.error("", e);
		}
	}
	
	/**
	 * The alias is kept as a per-customer property whose key is the customer ID plus
	 * ".priority.alias", for example "42.priority.alias".
	 */
	public String updatePriorityAlias(String alias){
		User user = getUser();
		if (user == null)
			return "failed";
		
		long customerId = getCustomerID(user);
		
		try{
			// A null alias deletes the property, and any other value overwrites it. SQL and naming
			// errors fall through to "failed".
			if(alias==null){
				Dao.deleteProperty(customerId + ".priority.alias");
				return "succeed";
			}else{
				Dao.setProperty(customerId + ".priority.alias", alias);
				return "succeed";
			}
		}catch(SQLException e){
			_logger.error("", e);
		}catch(NamingException e){
			_logger.error("", e);
		}
		
		return "failed";
	}
	
	/**
	 * Builds dashboard counts as strings, chosen by role. The user is loaded from the session's
	 * USER_NAME and USER_CUSTOMER_ID, not from getUser. The msp branch is tested first, so with
	 * msp enabled a user whose role value is 0 gets platform-wide figures. Roles matched by no
	 * branch get an empty map.
	 */
	public HashMap<String, String> getHomeSummary() {
	
		HashMap<String, String> summary = new HashMap<String, String>();
		HttpSession session = getThreadLocalRequest().getSession(false);
		String u = (String) session.getAttribute("USER_NAME");
		long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
		User user = DaoManager.getInstance().getUserDao(cid).getUser(u);
		// The "msp" config property defaults to "false", and Boolean.valueOf treats anything other
		// than "true" (in any case) as false.
		boolean msp = Boolean.valueOf(CommonServlet.getConfig().getProperties().getProperty("msp", "false"));
		if (msp && user.getRole() == 0){
			//total & current customer, counted per edition
			Map<Short, Integer> editions = DaoManager.getInstance().getCustomerDao().editionCustomer();
			// The edition map is keyed 0, 1 and 2, which are read here as free, professional and
			// enterprise. For example, 5, 3 and 2 give a totalCustomer of 10.
			int freeCustomers = editions.get((short) 0);
			int enterpriseCustomers = editions.get((short) 2);
			int professionalCustomers = editions.get((short) 1);
			//total ticket
			int totalTickets = DaoManager.getInstance().getCustomerDao().getTotalTicket();
			
			//total user
			int totalUsers = DaoManager.getInstance().getCustomerDao().getTotalUser();
			
			summary.put("totalCustomer", String.valueOf(freeCustomers + enterpriseCustomers + professionalCustomers));
			summary.put("freeCustomer", String.valueOf(freeCustomers));
			summary.put("enterpriseCustomer", String.valueOf(enterpriseCustomers));
			summary.put("professionalCustomer", String.valueOf(professionalCustomers));
			summary.put("totalTicket", String.valueOf(totalTickets));
			summary.put("totalUser", String.valueOf(totalUsers));
			
		}else if(user.getRole() == User.ROLE_ROOT || user.getRole() == User.ROLE_ADMIN || user.getRole() == User.ROLE_TECHNICIAN){
			// Priority counts use keys 0 to 3 for low, normal, high and urgent, and the total is
			// their sum, for example 4 + 10 + 3 + 1 = 18.
			Map<Short, Integer> priorityCounts = DaoManager.getInstance().getDashboardDao(cid).priorityTicket(null);
			int low = priorityCounts.get((short) 0);
			int normal = priorityCounts.get((short) 1);
			int high = priorityCounts.get((short) 2);
			int urgent = priorityCounts.get((short) 3);
			summary.put("totalTicket", String.valueOf(low+normal+high+urgent));
			summary.put("lowTicket", String.valueOf(low));
			summary.put("normalTicket", String.valueOf(normal));
			summary.put("highTicket", String.valueOf(high));
			summary.put("urgentTicket", String.valueOf(urgent));
			
			Map<Short, Integer> statusCounts = DaoManager.getInstance().getDashboardDao(cid).statusTicket(false, user);
			// The same four variables are reused for status counts, where keys 0 to 3 hold open,
			// pending, solved and closed, as the map keys below show.
			low = statusCounts.get((short) 0);
			normal = statusCounts.get((short) 1);
			high = statusCounts.get((short) 2);
			urgent = statusCounts.get((short) 3);
			summary.put("openTicket", String.valueOf(low));
			summary.put("pendingTicket", String.valueOf(normal));
			summary.put("solvedTicket", String.valueOf(high));
			summary.put("closedTicket", String.valueOf(urgent));
			
			// The boolean picks the overdue count (false) or the due-today count (true), as the
			// summary keys set from each call show.
			int overdue = DaoManager.getInstance().getDashboardDao(cid).overdueTicket(false, user);
			summary.put("overdueTicket", String.valueOf(overdue));
			
			// Today's counts use the same status keys 0 to 3, and todayTicket is their sum.
			Map<Short, Integer> todayCounts = DaoManager.getInstance().getDashboardDao(cid).todayTicket(user);
			low = todayCounts.get((short) 0);
			normal = todayCounts.get((short) 1);
			high = todayCounts.get((short) 2);
			urgent = todayCounts.get((short) 3);
			summary.put("todayTicket", String.valueOf(low+normal+high+urgent));
			summary.put("todayOpenTicket", String.valueOf(low));
			summary.put("todayPendingTicket", String.valueOf(normal));
			summary.put("todaySolvedTicket", String.valueOf(high));
			summary.put("todayClosedTicket", String.valueOf(urgent));
			
			int dueToday = DaoManager.getInstance().getDashboardDao(cid).overdueTicket(true, user);
			summary.put("dueTodayTicket", String.valueOf(dueToday));
		}else if(user.getRole() == User.ROLE_ENDUSER){
			// End users get no priority counts, so their totalTicket is the sum of the four status
			// counts instead.
			Map<Short, Integer> statusCounts = DaoManager.getInstance().getDashboardDao(cid).statusTicket(false, user);
			int low = statusCounts.get((short) 0);
			int normal  = statusCounts.get((short) 1);
			int high = statusCounts.get((short) 2);
			int urgent = statusCounts.get((short) 3);
			int total = low + normal + high + urgent;
			summary.put("totalTicket", String.valueOf(total));
			summary.put("openTicket", String.valueOf(low));
			summary.put("pendingTicket", String.valueOf(normal));
			summary.put("solvedTicket", String.valueOf(high));
			summary.put("closedTicket", String.valueOf(urgent));
			
			int overdue = DaoManager.getInstance().getDashboardDao(cid).overdueTicket(false, user);
			summary.put("overdueTicket", String.valueOf(overdue));
			
			int dueToday  = DaoManager.getInstance().getDashboardDao(cid).overdueTicket(true, user);
			summary.put("dueTodayTicket", String.valueOf(dueToday));
		}
		
		return summary;
	}

	/**
	 * Passes the grid's offset and limit, plus the user name as a "user" parameter, to the DAO.
	 * The DAO fills one page and returns the total. Rows are wrapped only when the total is
	 * positive, so a zero total gives an empty page.
	 */
	public PagingLoadResult<ModelAnnouncement> getAnnouncements(PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null)
			return null;
		
		long customerId = getCustomerID(user);
		int total = 0;
		
		List<Announcement> announcements = new ArrayList<Announcement>();
		List<ModelAnnouncement> modelAnnouncements = new ArrayList<ModelAnnouncement>();
		
		int offset = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();
		SimplePagingConfig config = new SimplePagingConfig();
		config.setOffset(offset);
		config.setLimit(limit);
		config.addParameter("user", user.getName());
		total = DaoManager.getInstance().getCustomerDao().getAnnouncements(customerId, config, announcements, user);
		
		if (total > 0) {
			for(Announcement announcement : announcements) {
				ModelAnnouncement modelAnnouncement = new ModelAnnouncement();
				modelAnnouncement.setAnnouncement(announcement);
				modelAnnouncements.add(modelAnnouncement);
			}
		}
		
		return new BasePagingLoadResult<ModelAnnouncement>(modelAnnouncements, offset, total);	
	}
	
	public HashMap<String, String> getHomeAnnouncements() {
		
		return null;
	}
	
	public Announcement updateAnnouncement(Announcement announcement) {
		
		User user = getUser();
		if (user == null)
			return null;
		return DaoManager.getInstance().getCustomerDao().updateAnnouncement(announcement);
		
	}
	
	public Announcement addAnnouncement(Announcement announcement) {
		User user = getUser();
		if (user == null)
			return null;
		
		// New announcements are attached to the caller's customer.
		long customerId = getCustomerID(user);
		
		return DaoManager.getInstance().getCustomerDao().addAnnouncement(customerId, announcement);
	}
	
	public String deleteAnnouncements(ArrayList<Announcement> announcementList) {
		
		User user = getUser();
		if (user == null)
			return "failed";
		// The DAO's boolean result is mapped to "succeed"/"failed".
		if (DaoManager.getInstance().getCustomerDao().deleteAnnouncements(announcementList)) {
			return "succeed";
		} else {
			return "failed";
		}
		
	}
	
	public String deleteAnnouncement(Announcement announcement) {
		
		User user = getUser();
		if (user == null)
			return "failed";
		if (DaoManager.getInstance().getCustomerDao().deleteAnnouncement(announcement)) {
			return "succeed";
		} else {
			return "failed";
		}
		
	}
	
	public Announcement getAnnouncement(Announcement announcement){
		
		User user = getUser();
		if (user == null)
			return null;
		return DaoManager.getInstance().getCustomerDao().getAnnouncement(announcement);
		
	}
	
	public Announcement getWelcome() {
		User user = getUser();
		if (user == null)
			return null;
		
		long customerId = getCustomerID(user);
		// The welcome announcement is looked up for the caller's customer.
		return DaoManager.getInstance().getCustomerDao().getWelcome(customerId, true);
		
	}
	
	public String generateSharedSecret() {
		User user = getUser();
		if (user == null)
			return null;
		
		long customerId = getCustomerID(user);
		
		Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerId);
		
		// The secret is the SHA-1 hex digest (40 characters) of the customer name, ID, current
		// milliseconds and a 160-bit random number in hex, so two calls in the same millisecond
		// still differ. An unknown customer gives null.
		if (customer != null)
			return DigestUtils.shaHex(customer.getName() + customer.getId() + System.currentTimeMillis() + new BigInteger(160, SECURE_RANDOM).toString(16));
		else
			return null;
		
	}

	/**
	 * Per-form version of the no-argument submitAttachCallback: form 2 reads and clears
	 * "attaches_2". Unlike that one, it is not synchronized. It returns an empty list with no user
	 * or session, and null when nothing is stored.
	 */
	public ArrayList<Attach> submitAttachCallback(int formIndex) {
		try {
			User user = getUser();
			ArrayList<Attach> attaches = new ArrayList<Attach>();
			if (user == null)
				return attaches;

			HttpSession session = getThreadLocalRequest().getSession(false);
			if (session == null)
				return attaches;

			attaches = (ArrayList<Attach>) session
					.getAttribute("attaches_" + formIndex);

			if (attaches == null || attaches.size() == 0)
				return null;

			session.removeAttribute("attaches_" + formIndex);

			return attaches;
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}
	
	/**
	 * Progress sits under "attach_" plus the form index, a prefix separate from the "attaches_"
	 * lists. Whenever nothing is found, a new AttachProgress is returned.
	 */
	public AttachProgress submitAttachProgress(int formIndex) {
		try {
			User user = getUser();
			if(user == null) return new AttachProgress();
			
			HttpSession session = getThreadLocalRequest().getSession(false);
			if(session == null)
				return new AttachProgress();
			
			AttachProgress progress = (AttachProgress) session.getAttribute("attach_" + formIndex);
			if(progress == null)
				return new AttachProgress();
			
			// The entry is removed once the total is positive and completed has reached it. For
			// example, 3 of 3 is returned one last time and then cleared, while a total of 0 is
			// kept.
			if(progress.getTotal() > 0 && progress.getCompleted() >= progress.getTotal()){
				session.removeAttribute("attach_" + formIndex);
			}				
			return progress;
		} catch (Exception e) {
			_logger.error("", e);
		}
		return new AttachProgress();
	}
	
	public ArrayList<ModelLogEvent> getEventLogs(Date date){
		User user = getUser();
		if (user == null)
			return null;
		
		long customerId = getCustomerID(user);
		
		// A null date means today's log.
		if(date == null)
			date = new Date();
		
		List<LogEvent> logEvents = EventLogger.getInstance().getLogger(customerId).getEventLogs(date);
		ArrayList<ModelLogEvent> models = new ArrayList<ModelLogEvent>();
		if(logEvents != null){
			for(LogEvent event: logEvents){
				ModelLogEvent model = new ModelLogEvent();
				model.setLogEvent(event);
				models.add(model);
			}
		}
		
		return models;
	}
	
	/**
	 * Rebuilds a customer's ticket and FAQ search indexes from the database in pages of 500.
	 * Callers other than root may rebuild only their own customer. Existing indexers for the
	 * customer are destroyed before any page is indexed.
	 */
	public void rebuildIndex(Customer customer){
		User user = getUser();
		if (user == null || (user.getRole() != User.ROLE_ROOT && customer.getId() != getCustomerID(user)))
			return;
		
		long cid = customer.getId();
		
		Indexer.destroyTicketIndexer(cid);
		Indexer.destroyFaqIndexer(cid);
		int limit = 500;
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(limit);
		config.setOffset(0);
		List<Ticket> tickets = new ArrayList<Ticket>();
		int total = DaoManager.getInstance().getTicketDao(cid).searchTickets(config, tickets, null);
		Indexer.getTicketIndexer(cid).index(TicketFile.getCompleteTickets(tickets));
		// Further pages are read while i * limit is below the total. With 1200 tickets, offsets 0,
		// 500 and 1000 are read, and i = 3 stops because 1500 >= 1200.
		for(int i = 1; i * limit < total; i ++){
			tickets = new ArrayList<Ticket>();
			config = new SimplePagingConfig();
			config.setLimit(limit);
			config.setOffset(i * limit);
			// The total is re-read with each page, so the loop bound follows the latest count.
			total = DaoManager.getInstance().getTicketDao(cid).searchTickets(config, tickets, null);
			Indexer.getTicketIndexer(cid).index(TicketFile.getCompleteTickets(tickets));
		}
		
		config = new SimplePagingConfig();
		config.setLimit(limit);
		config.setOffset(0);
		List<FAQ> faqs = new ArrayList<FAQ>();
		total = DaoManager.getInstance().getFAQDao(cid).getFAQs(config, faqs, null);
		// The FAQ page is swapped for fully loaded records before indexing, and the remaining
		// pages repeat the same ticket-style loop.
		faqs = getCompleteFaqs(faqs, cid);
		Indexer.getFaqIndexer(cid).index(faqs);
		for(int i = 1; i*limit < total; i ++){
			faqs = new ArrayList<FAQ>();
			config = new SimplePagingConfig();
			config.setLimit(limit);
			config.setOffset(i*limit);
			total = DaoManager.getInstance().getFAQDao(cid).getFAQs(config, faqs, null);
			faqs = getCompleteFaqs(faqs, cid);
			Indexer.getFaqIndexer(cid).index(faqs);
		}
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Customer> getSubCustomers(long id){
		User user = getUser();
		if (user == null)
			return null;
		ArrayList<Customer> subCustomers = DaoManager.getInstance().getCustomerDao().getSubCustomers(id);
		
		HttpSession session = getThreadLocalRequest().getSession(false);
		Long cid = (Long) session.getAttribute("CUSTOMER_ID");
		if(cid != null && cid != 0){
			Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(cid);
			if(!c.isSuper()){
				// List.remove relies on Customer.equals, so nothing is dropped unless some entry
				// equals c.
				subCustomers.remove(c);
				c = DaoManager.getInstance().getCustomerDao().getCustomer(id);
				subCustomers.add(c);
			}
		}
		return subCustomers;
	}
	
	public String setSubCustomers(Customer customer, ArrayList<Customer> customers){
		User user = getUser();
		if (user == null)
			return "failed";
		
		// The DAO's boolean result is mapped to "succeed"/"failed".
		if(DaoManager.getInstance().getCustomerDao().setSubCustomers(customer, customers)){
			return "succeed";
		}else{
			return "failed";
		}
	}
	
	/**
	 * Re-reads each FAQ by its ID, one DAO call per item, and keeps the input order, so the
	 * indexer receives full records.
	 */
	private List<FAQ> getCompleteFaqs(List<FAQ> faqs, long cid){
		List<FAQ> completeFaqs = new ArrayList<FAQ>();
		
		for(FAQ faq: faqs){
			FAQ f = DaoManager.getInstance().getFAQDao(cid).getFAQ(faq.getID());
			completeFaqs.add(f);
		}
		return completeFaqs;
	}
}
