/*
 * Server-side RPC handlers for user accounts, their email addresses, drafts, sent mail, ticket
 * templates and ticket views. Most methods first fetch the session user through the inherited
 * getUser() and return null or "failed" when there is none. They then resolve a customer ID and
 * delegate to that customer's DAO from DaoManager, wrapping results in GXT model objects where the
 * client expects them. Non-root callers have the target's customer ID overwritten with their own,
 * and getChangeableUser and mayChangeEmail further limit which records they may alter by role.
 * Outcomes come back as "succeed"/"failed" strings or as exceptions carrying message keys such as
 * "exceed_max_users".
 */
package com.fentenia.web.server;

import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.common.client.ui.ModelUserEmail;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Sent;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TempAttach;
import com.fentenia.data.TicketTemplate;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketFile;
import com.fentenia.util.SimpleEncrypt;
import com.fentenia.web.client.UserService;
import com.fentenia.web.client.data.ModelSent;
import com.fentenia.web.client.data.ModelUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on members it does not declare (getUser, getCustomerID, getCustomerIDFromSession,
 * getSuperCustomerID, prop2params, getThreadLocalRequest, _logger), which it inherits through
 * RemoteServiceBase.
 */
public class UserServiceImpl extends RemoteServiceBase implements UserService {
	
	@Override
	public PagingLoadResult<ModelUser> getUsers(PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		// No session user gives null; an exception anywhere below is logged and also yields null,
		// because plr is only assigned on the last step.
		if (user == null)
			return null;
		PagingLoadResult<ModelUser> plr = null; 
		try {
			int start = pagingLoadConfig.getOffset();
			int limit = pagingLoadConfig.getLimit();
			Map<String, String> params = new HashMap<String, String>();
			Map<String, Object> props = pagingLoadConfig.getProperties();
			prop2params(params, props);
			SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
			simplePagingConfig.setOffset(start);
			simplePagingConfig.setLimit(limit);
			simplePagingConfig.setParameters(params);
			UserSearchCondition condition = null;
			if (props != null) {
				// A "condition" property of any other type throws ClassCastException, which the
				// catch turns into a null result.
				condition = (UserSearchCondition) props.get("condition");
			}
			
			long customerID = getCustomerID(user);
						
			ArrayList<User> users = new ArrayList<User>();
			// The DAO fills users with just the requested page and returns the total match count;
			// with offset 20, limit 10 and 35 matches, users holds up to 10 entries and total is
			// 35.
			int total = DaoManager.getInstance().getUserDao(customerID).getUsers(simplePagingConfig, users, condition);
			
			ArrayList<ModelUser> mdUsers = new ArrayList<ModelUser>();
			
			ModelUser mdUser;
			if (users.size() > 0) {
				for (User u : users) {
					mdUser = new ModelUser();
					mdUser.setUser(u);
					mdUsers.add(mdUser);
				}
			}
			
			// Echoing the start offset and the overall total lets the paging grid work out the
			// page count.
			plr = new BasePagingLoadResult(mdUsers, start , total);
		} catch (Exception e) {
			_logger.error("UserServiceImpl.getUsers", e);
		}		
		return plr;
	}
	
	@Override
	public User addUser(User user) throws Exception {
		User tech = getUser();
		if (tech == null)
			return null;
		
		// Non-root callers can only create users in their own customer; root keeps whatever
		// customer ID the client sent.
		if (tech.getRole() != User.ROLE_ROOT)
			user.setCustomerID(tech.getCustomerID());
			
		// In hosted edition a role-0 caller skips the staff limit. Every other path checks it only
		// for non-end users: with getStaffLeft() at 0 the add throws "exceed_max_users", while end
		// users are always added.
		if (tech.getRole() == 0 && CommonServlet.getConfig().isHostedEdition()) {						
			return DaoManager.getInstance().getUserDao(user.getCustomerID()).addUser(user,tech);
		} else {
			if (!user.isEndUser()) {
				if (DaoManager.getInstance().getUserDao(user.getCustomerID()).getStaffLeft() <= 0) {
					throw new Exception("exceed_max_users");
				}
			}
			return  DaoManager.getInstance().getUserDao(user.getCustomerID()).addUser(user,tech);
		}

	}
	
	@Override
	public String deleteUsers(ArrayList<User> users) throws Exception {
		// A null or empty list counts as success without even checking the session.
		if (users == null || users.size() == 0)
			return "succeed";
		User tech = getUser();
		if (tech == null)
			return "failed";
		// The caller is dropped from the list, which depends on User equality. If they were the
		// only entry the call throws; if others remain, those are deleted and the caller is
		// silently skipped.
		users.remove(tech);
		if(users.size() == 0)
			throw new Exception("user_delete_yourself");
		if (!DaoManager.getInstance().getUserDao(getCustomerID(tech)).deleteUsers(users,tech))
			return "failed";
		else 
			return "succeed";		
	}
	
	@Override
	public String deleteUser(User user) throws Exception {
		if (user == null)
			return "failed";
		User tech = getUser();
		if (tech == null)
			return "failed";
		if (tech.getRole() != User.ROLE_ROOT)
			user.setCustomerID(tech.getCustomerID());
		// Self-deletion is detected by matching customer ID and name. For non-root callers the
		// customer ID was just set to their own, so the name alone decides.
		if ( !(user.getCustomerID() == tech.getCustomerID() && tech.getName().equals(user.getName())))
			if (!DaoManager.getInstance().getUserDao(user.getCustomerID()).deleteUser(user,tech))
				return "failed";
			else
				return "succeed";
		else
			throw new Exception("user_delete_yourself");					
	}
	
	@Override
	public String changePassword(String[] pwds) {
		// Expects exactly {old, new, confirm}; a wrong length, an old password that differs from
		// the session user's stored one, or a mismatched confirmation each return null.
		if (pwds.length != 3)
			return null;
		User user = getUser();
		if (user == null)
			return null;
		
		String opwd = pwds[0];	
		String npwd = pwds[1];
		String cpwd = pwds[2];
		if (!user.getPassword().equals(opwd))
			return null;
		if (!npwd.equals(cpwd))
			return null;
		
		user.setPassword(npwd);
		User u = DaoManager.getInstance().getUserDao(user.getCustomerID()).changePassword(user);
		
		// On success returns a SimpleEncrypt.strCode token built from the name and password held
		// by the DAO result, separated by a tab.
		if (u != null)
			return SimpleEncrypt.getInstance().strCode(u.getName()+ "\t" + u.getPassword());
		else
			return null;
	}

	@Override
	public String getNumTickets(long userId) {
		User user = getUser();
		if (user == null)
			return null;
		long customerID = getCustomerID(user);
		int num = DaoManager.getInstance().getUserDao(customerID).getNumTickets(userId);
		return String.valueOf(num);
	}
	
	@Override
	public User getUser(String userName) {
		long customerId = getCustomerIDFromSession();
		return DaoManager.getInstance().getUserDao(customerId).getUser(userName);
	}
	
	@Override
	public String test(UserSearchCondition condition) {
		return null;
	}
	
	@Override
	public User modifyUser(User user) throws Exception {
		User tech = getUser();
		if (tech == null)
			return null;
		// Non-root callers may only modify a user getChangeableUser returns. A role change is
		// allowed only for an administrator, and never to root; e.g., a technician keeping an end
		// user's role passes, but changing it returns null.
		if (tech.getRole() != User.ROLE_ROOT) {
			User old = getChangeableUser(tech, user.getId());
			if (old == null || (old.getRole() != user.getRole() && (tech.getRole() != User.ROLE_ADMIN || user.getRole() == User.ROLE_ROOT)))
				return null;
			user.setCustomerID(tech.getCustomerID());
		}
		// In hosted edition, saving an active non-end user checks the agent limit for customer
		// editions other than 3. The count excludes the user being saved, so with 5 allowed, 5
		// other active agents throw while 4 pass. Root callers are checked too.
		if (!user.isEndUser() && !user.isSuspended() && CommonServlet.getConfig().isHostedEdition()) {
			long cid = user.getCustomerID();
			short edition = DaoManager.getInstance().getCustomerDao().getCustomer(cid).getEdition();
			if (edition != 3) {
				int activeAgents = DaoManager.getInstance().getUserDao(cid).countActiveAgentsExclude(user.getId());
				int allowedAgents = DaoManager.getInstance().getPrefDao(cid).getMaxStaffCount();
				_logger.info("active users: " + activeAgents + ", allow users: " + allowedAgents);
				if (activeAgents >= allowedAgents)
					throw new Exception("exceed_max_users");
			}						
		}
		return DaoManager.getInstance().getUserDao(user.getCustomerID()).modifyUser(user);
	}

	// the stored user of that id in the customer of tech (not root) whom tech may change:
	// an administrator anyone, a technician himself and end users, an end user himself
	private User getChangeableUser(User tech, long id) {
		// Looks up the id only within the caller's own customer, so ids belonging to another
		// customer yield null.
		User u = DaoManager.getInstance().getUserDao(tech.getCustomerID()).getUser(id);
		return u != null && (tech.getRole() == User.ROLE_ADMIN || u.getId() == tech.getId() || (tech.getRole() == User.ROLE_TECHNICIAN && u.isEndUser())) ? u : null;
	}

	// whether the session's user may delete or set primary that address: root any, others one of a user they may change
	private boolean mayChangeEmail(UserEmail userEmail) {
		User tech = getUser();
		if (tech == null)
			return false;
		if (tech.getRole() == User.ROLE_ROOT)
			return true;
		// The address must be one of that user's stored emails by ID. On a match, the stored
		// customer ID replaces the client's, and the delete or set-primary call then uses it; root
		// keeps the client's value.
		User u = getChangeableUser(tech, userEmail.getUser());
		if (u != null && u.getEmails() != null)
			for (UserEmail e : u.getEmails())
				if (e.getID() == userEmail.getID()) {
					userEmail.setCustomerID(e.getCustomerID());
					return true;
				}
		return false;
	}

	@Override
	public String updatePhoto(String photoName) {
		User user = getUser();
		if (user == null)
			return "failed";
		// Only the session user's own photo can change, since the update is keyed by their name.
		if (DaoManager.getInstance().getUserDao(user.getCustomerID()).updatePhoto(user.getName(), photoName))
			return "succeed";
		else
			return "failed";
	}
	
	@Override
	public ArrayList<ModelUser> getAllTechnicians() {
		User user = getUser();
		if (user == null)
			return null;

		long customerID = getCustomerID(user);
		
		long superCustomerID = getSuperCustomerID();
		// Treated as a virtual customer when a super customer ID exists (not -1) and differs from
		// the caller's; e.g., super 1 and customer 7 give true. The DAO is chosen by
		// user.getCustomerID() but queried with the resolved customerID.
		boolean isVirtualCustomer = superCustomerID != -1 && superCustomerID != customerID;
		ArrayList<User> technicians = DaoManager.getInstance().getUserDao(user.getCustomerID()).getAllTechnicians(customerID,isVirtualCustomer);
		ArrayList<ModelUser> mdUsers = new ArrayList<ModelUser>();
		
		ModelUser md;
		for (User tech : technicians) {
			md = new ModelUser();
			md.setUser(tech);
			mdUsers.add(md);
		}		
		return mdUsers;
	}
	
	@Override
	public ArrayList<ModelUserEmail> getEmails(User user) {
		if (user == null)
			return null;
		User tech = getUser();
		if (tech == null)
			return null;
		// Non-root callers only read addresses within their own customer. An empty list, not null,
		// comes back when the user has none.
		if (tech.getRole() != User.ROLE_ROOT)
			user.setCustomerID(tech.getCustomerID());

		ArrayList<UserEmail> userEmails = DaoManager.getInstance().getUserDao(user.getCustomerID()).getUserEmails(user.getId());
		ModelUserEmail model;
		ArrayList<ModelUserEmail> models = new ArrayList<ModelUserEmail>();
		if (userEmails != null && userEmails.size() > 0) {
			for (UserEmail userEmail : userEmails) {
				model = new ModelUserEmail();
				model.setUserEmail(userEmail);
				models.add(model);
			}
		}
		return models;
	}
	
	public String addUserEmail(User user, String email) throws Exception {
		if (user == null)
			return "failed";
		User tech = getUser();
		// Non-root callers must be allowed to change the target user, checked before its customer
		// ID is rewritten.
		if (tech == null || (tech.getRole() != User.ROLE_ROOT && getChangeableUser(tech, user.getId()) == null))
			return "failed";
		if (tech.getRole() != User.ROLE_ROOT)
			user.setCustomerID(tech.getCustomerID());
		if (email == null || email.trim().length() == 0)
			return "failed";
		UserEmail userEmail = new UserEmail();
		userEmail.setEmail(email);
		userEmail.setCustomerID(user.getCustomerID());
		userEmail.setUser(user.getId());
		
		if (DaoManager.getInstance().getUserDao(user.getCustomerID()).addUserEmail(userEmail) != null) {
			// The validation-mail result is ignored, so "succeed" is returned once the address is
			// stored.
			resendValidationMail(userEmail);
			return "succeed";
		}
		else
			return "failed";
	}
	
	public String deleteUserEmail(UserEmail userEmail) {
		if (!mayChangeEmail(userEmail))
			return "failed";
		// The customer ID here is the one mayChangeEmail copied from the stored address.
		if (DaoManager.getInstance().getUserDao(userEmail.getCustomerID()).deleteUserEmail(userEmail))
			return "succeed";
		else
			return "failed";
	}
	
	public String setPrimaryEmail(UserEmail userEmail) {
		if (!mayChangeEmail(userEmail))
			return "failed";
		if (DaoManager.getInstance().getUserDao(userEmail.getCustomerID()).setPrimaryEmail(userEmail))
			return "succeed";
		else
			return "failed";
	}
	
	public String resendValidationMail(UserEmail userEmail) {
		if (userEmail == null || userEmail.getEmail() == null)
			return "failed";
		final User user = getUser();
		if (user == null)
			return "failed";
		long customerID = getCustomerID(user);
		
		SMTPSettings setting = null;
		List<SMTPSettings> smtps = null;
		try {
			// The first SMTP entry for the customer is used, with the flag true outside hosted
			// edition. An empty list or an SQLException leaves setting null, so the customer DAO's
			// primary SMTP is used instead.
			smtps = DaoManager.getInstance().getEmailDao(customerID).getSMTPs(!CommonServlet.getConfig().isHostedEdition());
			if (smtps.size() > 0)
				setting = smtps.get(0);
		} catch (SQLException e) {}
		final SMTPSettings smtp = setting == null ? DaoManager.getInstance().getCustomerDao().getPrimarySMTP() : setting;
		if (smtp == null)
			return "failed";
		// The request language is read here, before the worker thread starts, because the
		// thread-local request belongs to this servlet thread.
		final String lang = getThreadLocalRequest().getLocale().getLanguage();		
		// Notifications are keyed by language; no template for the request's language makes the
		// call fail before any thread starts.
		final EmailNotification notification = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(userEmail.getCustomerID(), 2).get(lang);
		if (notification == null)
			return "failed";
		
		// send the validation mail in the background
		Thread thr = new Thread(new Runnable() {				
			@Override
			public void run() {	
				MailSender sender = new MailSender(smtp);
								
				final String[] recipients = new String[] {userEmail.getEmail()};				
				
				String body = notification.getContent();
								
				String lnk = ServerSettings.getInstance().getServerHome();
				// The key joins customer ID, user ID, address and current time in milliseconds
				// with tabs, is encoded by SimpleEncrypt, then URL-encoded so it survives as a
				// query parameter.
				String vk = SimpleEncrypt.getInstance().strCode(userEmail.getCustomerID() + "\t"
								+ userEmail.getUser() +  "\t"
								+ userEmail.getEmail() +  "\t"
								+ new Date().getTime());
				try {
					vk = URLEncoder.encode(vk, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					_logger.error("", e);
				}
				lnk += "helpdesk.html?act=ev&k=" + vk;
				
				// Only positive customer IDs add the customer's URL tail as the c parameter.
				if (userEmail.getCustomerID() > 0)
					lnk += "&c="
							+ DBUtils.getCustomer(userEmail.getCustomerID()).getUrlTail();

				body = ServerUtils.replaceURL(body, "$url", lnk);
				// $user becomes the name of the session user who asked for the mail, not
				// necessarily the owner of the address.
				body = StringUtils.replaceString(body, "$user", user.getName());
				
				sender.sendMail(recipients, notification.getSubject(), body, "text/html;charset=UTF-8",null);														
							
			}										
		});						
		
		// The method returns "succeed" as soon as the thread starts; send errors are never
		// reported to the client.
		thr.start();		
		
		return "succeed";
	}

	@Override
	public TicketTemplate addTicketTemplate(TicketTemplate ticketTemplate) {
		User user = getUser();
		if (user == null)
			return null;

		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getUserDao(customerId).addTicketTemplate(ticketTemplate, user);
	}
	
	@Override
	public Draft addDraft(Draft draft, boolean edit) {
		User user = getUser();
		if (user == null)
			return null;
		
		long customerId = getCustomerID(user);
		// The edit flag chooses between updating an existing draft and creating a new one.
		if (edit)
			return DaoManager.getInstance().getUserDao(customerId).editDraft(draft, user);
		else
			return DaoManager.getInstance().getUserDao(customerId).addDraft(draft, user);
	}
	
	@Override
	public ArrayList<Draft> getDrafts() {
		User user = getUser();
		if (user == null)
			return null;

		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getUserDao(customerId).getDrafts(user);
	}

	@Override
	public String deleteDraft(Draft draft) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getUserDao(customerId).deleteDraft(draft))
			return "succeed";
		else
			return "failed";
	}

	@Override
	public String deleteDrafts(ArrayList<Draft> drafts) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getUserDao(customerId).deleteDrafts(drafts))
			return "succeed";
		else
			return "failed";
	}
	
	@Override
	public PagingLoadResult<ModelSent> getSentMails(PagingLoadConfig pagingLoadConfig) {
		User user = getUser();
		if (user == null)
			return null;

		long customerId = getCustomerID(user);
		SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
		simplePagingConfig.setLimit(pagingLoadConfig.getLimit());
		simplePagingConfig.setOffset(pagingLoadConfig.getOffset());
		ArrayList<Sent> sentList = new ArrayList<Sent>();
		ArrayList<ModelSent> mdList = new ArrayList<ModelSent>();
		int total = DaoManager.getInstance().getUserDao(customerId).getSentMails(simplePagingConfig, sentList, user);
		// Models are built only when the DAO reports matches; the client's offset is echoed as the
		// start.
		if (total > 0) {
			ModelSent md;
			for (Sent sent : sentList) {
				md = new ModelSent();
				md.setSent(sent);
				mdList.add(md);
			}
		}
		
		return new BasePagingLoadResult<ModelSent>(mdList, pagingLoadConfig.getOffset(), total);
	}
	
	@Override
	public String deleteSentMails(ArrayList<Long> ids) {
		User user = getUser();
		// Without a session user this returns null, whereas the other delete methods return
		// "failed".
		if (user == null)
			return null;

		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getUserDao(customerId).deleteSentMails(ids))
			return "succeed";
		else
			return "failed";		
	}
	
	@Override
	public String deleteSentMail(long id) {
		// Wraps the single id so the list version handles it, including the session check.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(id);
		return deleteSentMails(ids);		
	}
	
	@Override
	public ArrayList<DraftAttach> moveTempAttachToDraft(ArrayList<TempAttach> tempAttaches, Draft draft) {
		User user = getUser();
		if (user == null)
			return null;

		long customerId = getCustomerID(user);
		return TicketFile.moveTempAttachToDraft(customerId, draft, tempAttaches);
	}
	
	@Override
	public String changeLanguage(String localeName) {
		User user = getUser();
		if (user == null)
			return null;
		
		// The locale name "default" is stored as a null language.
		user.setLanguage("default".equals(localeName) ? null : localeName);
		if (DaoManager.getInstance().getUserDao(user.getCustomerID()).changeLanguage(user))
			return "succeed";
		else
			return "failed";
	}
	
	@Override
	public ArrayList<TicketTemplate> getTicketTemplates(boolean forManagement) {
		User user = getUser();
		if (user == null)
			return null;
		long customerId = getCustomerID(user);
		return getTicketTemplates(forManagement, customerId, user);
	}
	
	/**
	 * Static and session-free, so other server code can load templates for an explicit customer
	 * and user.
	 */
	public static ArrayList<TicketTemplate> getTicketTemplates(boolean forManagement, long customerId, User user) {
		return DaoManager.getInstance().getUserDao(customerId).getTicketTemplates(user, forManagement);		
	}
	
	@Override
	public String deleteTicketTemplate(long id) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);
		// Deletes by id alone within the caller's customer DAO; ownership by the user is not
		// checked here.
		if (DaoManager.getInstance().getUserDao(customerId).deleteTicketTemplate(id))
			return "succeed";
		else
			return "failed";
	}
	
	@Override
	public String deleteTicketTemplates(ArrayList<Long> ids) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getUserDao(customerId).deleteTicketTemplates(ids))
			return "succeed";
		else
			return "failed";
	}
	
	@Override
	public ArrayList<TicketView> getTicketViews(boolean forManagement) {
		User user = getUser();
		if (user == null)
			return null;
		long customerId = getCustomerID(user);
		return getTicketViews(forManagement, customerId, user);
	}
	
	/**
	 * Static counterpart for views, taking customer and user explicitly like the template version.
	 */
	public static ArrayList<TicketView> getTicketViews(boolean forManagement, long customerId, User user) {
		return DaoManager.getInstance().getUserDao(customerId).getTicketViews(user, forManagement);		
	}
	
	@Override
	public TicketView addTicketView(TicketView view) {
		User user = getUser();
		if (user == null)
			return null;
		long customerId = getCustomerID(user);
		return DaoManager.getInstance().getUserDao(customerId).addTicketView(view, user);		
	}
	
	@Override
	public String deleteTicketView(long id) {
		User user = getUser();
		if (user == null)
			return "failed";

		long customerId = getCustomerID(user);
		// Deletes by id alone within the caller's customer DAO, as with templates.
		if (DaoManager.getInstance().getUserDao(customerId).deleteTicketView(id))
			return "succeed";
		else
			return "failed";
	}	
	
	@Override
	public TicketView modifyTicketView(TicketView view) {
		User user = getUser();
		if (user == null)
			return null;
		long customerId = getCustomerID(user);
		// Passes the session user so the DAO can tie the modified view to them.
		return DaoManager.getInstance().getUserDao(customerId).modifyTicketView(view, user);
	}

}
