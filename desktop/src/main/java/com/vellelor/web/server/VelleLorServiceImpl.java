/*
 * Server side of the RPC service used by the desktop home page. Each method finds the customer in
 * one of two ways: from request parameters through CustomerDao.getCustomer, or from the session
 * attributes USER_NAME and USER_CUSTOMER_ID. It then reads users, preferences, dashboard counts,
 * announcements and FAQs through DaoManager. Every session lookup passes false, so no call here
 * creates a session. checkLogin is the shared login test. checkRightContent reuses getNews and
 * getFAQs with the caller's parameter map, and getSummary produces the key set that the client's
 * summary panel reads.
 */
package com.vellelor.web.server;

import com.common.client.data.HostedEdition;
import com.common.server.CommonServlet;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.web.server.EmailServiceImpl;
import com.fentenia.web.server.ServiceConstants;
import com.vellelor.web.client.VelleLorService;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;
import com.vellelor.web.shared.HomeData;
import com.vellelor.web.shared.PublicFAQ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class VelleLorServiceImpl extends RemoteServiceServlet implements VelleLorService,
		ServiceConstants {

	static Log _logger = LogFactory.getLog(EmailServiceImpl.class);

	/**
	 * Returns an empty HomeData when the parameters match no customer. Otherwise it fills in login
	 * state, branding colours, home config, SSO logout URL, the config flags and the SSL support.
	 */
	public HomeData requiredData(HashMap<String, String> params) throws IllegalArgumentException {

		HomeData data = new HomeData();
		Customer c = CustomerDao.getCustomer(params);
		if (c == null) {
			return data;
		}

		// checkLogin may invalidate the current session as a side effect, so an unmatched session
		// ends here with login false.
		User user = checkLogin(c.getId());
		if (user == null) {
			data.setLogin(false);
		} else {
			data.setLogin(true);
			data.setRole(user.getRole());
			data.setUser(user.getName());
			data.setLanguage(user.getLanguage());
		}

		// "msp" falls back to "false" when absent. "binding" and "hosted" go through
		// Boolean.valueOf(String), which yields false for a missing (null) value.
		data.setMsp(Boolean.valueOf(CommonServlet.getConfig().getProperties()
				.getProperty("msp", "false")));

		PrefGlobal prefGlobal = DaoManager.getInstance().getPrefDao(c.getId()).getPrefCustomer();
		if (prefGlobal != null) {
			if (prefGlobal.getPrefCustomerSettings() != null) {
				data.setHeaderBackgroundColor(prefGlobal.getPrefCustomerSettings()
						.getHeaderBackgroundColor());
				data.setHeaderTextColor(prefGlobal.getPrefCustomerSettings().getHeaderFontColor());
			}
			if (prefGlobal.getHomeConfig() != null) {
				data.setHomeConfig(prefGlobal.getHomeConfig());
			}
			// A logout URL is set only when an SSO setting exists and is enabled. Otherwise the
			// field keeps its default.
			if (prefGlobal.getSsoSetting() != null && prefGlobal.getSsoSetting().isEnabled()) {
				data.setLogoutURL(prefGlobal.getSsoSetting().getRemoteLogoutUrl());
			}
		}

		data.setCustomer(c.getName());
		data.setUrlTail(c.getUrlTail());
		data.setCustomerId(c.getId());
		data.setBinding(Boolean.valueOf((String) CommonServlet.getConfig().getProperties()
				.get("binding")));
		boolean isHosted = Boolean.valueOf((String) CommonServlet.getConfig().getProperties()
				.get("hosted"));
		data.setHostEdition(isHosted);
		data.setLogo(c.getLogo());
		data.setTitle(c.getTitle());

		short edition = c.getEdition();
		// Customer id 0 always reports SSL enabled. Any other customer depends on whether its
		// edition code supports SSL according to HostedEdition.
		data.setSslEnabled(c.getId() == 0
				|| HostedEdition.getEdition(edition).supportSSL());

		return data;
	}

	/**
	 * Returns a user only when the session exists, holds USER_NAME, has a stored customer id equal
	 * to customerId, and that name still resolves to a user of that customer. In every other case
	 * it returns null.
	 */
	private User checkLogin(long customerId) {
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session != null) {
			String u = (String) session.getAttribute("USER_NAME");
			if (u != null) {
				long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
				// A mismatch ends the whole session rather than just refusing this request. For
				// example, a session logged in under customer 7 that opens customer 9's page is
				// logged out.
				if(customerId != cid){
					session.invalidate();
					return null; 
				}
				
				User user = DaoManager.getInstance().getUserDao(customerId).getUser(u);
				if (user == null) {
					session.invalidate();
					return null;
				} else {
					// getMaxInactiveInterval is in seconds, so multiplying by 1000 gives
					// milliseconds: 1800 becomes 1800000.
					user.setSessionTimeout(1000 * session.getMaxInactiveInterval());
				}
				return user;
			}
		}

		return null;
	}

	public String logout() {
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session != null) {
			session.invalidate();
		}
		// Reports "succeed" whether or not a session existed to invalidate.
		return "succeed";
	}

	public Map<String, String> getEditionInfo() {
		// Copies every entry of the server configuration Properties into a new map for the client.
		return new HashMap(CommonServlet.getConfig().getProperties());
	}

	/**
	 * Returns null without a session. Otherwise it picks a key set by role. MSP root users get
	 * customer-per-edition counts plus total tickets and users. Root, admin and technician users
	 * get the customer's ticket counts by priority, status, today and due dates. End users get
	 * counts for their own tickets. Any other role gets an empty map.
	 */
	public Map<String, String> getSummary() {
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session == null) {
			return null;
		}

		Map<String, String> summary = new HashMap<String, String>();
		String u = (String) session.getAttribute("USER_NAME");
		long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
		User user = DaoManager.getInstance().getUserDao(cid).getUser(u);

		boolean msp = Boolean.valueOf(CommonServlet.getConfig().getProperties()
				.getProperty("msp", "false"));
		if (msp && user.getRole() == User.ROLE_ROOT) {
			Map<Short, Integer> e = DaoManager.getInstance().getCustomerDao().editionCustomer();
			// Each looked-up key must be present in the count map, because unboxing a missing
			// Integer to int throws NullPointerException. The same holds for the priority and
			// status maps below.
			int ef = e.get(Customer.EDITION_FREE);
			int ee = e.get(Customer.EDITION_ENTERPRISE);
			int eet = e.get(Customer.EDITION_ENTERPRISE_TRIAL);
			int ep = e.get(Customer.EDITION_PROFESSIONAL);
			int nt = DaoManager.getInstance().getCustomerDao().getTotalTicket();
			int nu = DaoManager.getInstance().getCustomerDao().getTotalUser();
			// The customer total is the sum of the four editions. For example, 5 free, 2
			// enterprise, 3 professional and 1 trial give "11".
			summary.put("totalCustomer", String.valueOf(ef + ee + ep + eet));
			summary.put("freeCustomer", String.valueOf(ef));
			summary.put("professionalCustomer", String.valueOf(ep));
			summary.put("enterpriseCustomer", String.valueOf(ee));
			summary.put("enterpriseTrialCustomer", String.valueOf(eet));
			summary.put("totalTicket", String.valueOf(nt));
			summary.put("totalUser", String.valueOf(nu));
		} else if (user.getRole() == User.ROLE_ROOT || user.getRole() == User.ROLE_ADMIN
				|| user.getRole() == User.ROLE_TECHNICIAN) {

			Map<Short, Integer> p = DaoManager.getInstance().getDashboardDao(cid)
					.priorityTicket(null);
			int pl = p.get(Ticket.PRIORITY_LOW);
			int pn = p.get(Ticket.PRIORITY_NORMAL);
			int ph = p.get(Ticket.PRIORITY_HIGH);
			int pu = p.get(Ticket.PRIORITY_URGENT);
			// Unlike the status counts that follow, the priority counts also produce the
			// "totalTicket" value.
			summary.put("totalTicket", String.valueOf(pl + pn + ph + pu));
			summary.put("lowTicket", String.valueOf(pl));
			summary.put("normalTicket", String.valueOf(pn));
			summary.put("highTicket", String.valueOf(ph));
			summary.put("urgentTicket", String.valueOf(pu));
			p = DaoManager.getInstance().getDashboardDao(cid).statusTicket(false, null);
			int so = p.get(TicketStatus.STATUS_OPEN);
			int sp = p.get(TicketStatus.STATUS_ON_HOLD);
			int ss = p.get(TicketStatus.STATUS_SOLVED);
			int sc = p.get(TicketStatus.STATUS_CLOSED);
			summary.put("openTicket", String.valueOf(so));
			summary.put("pendingTicket", String.valueOf(sp));
			summary.put("solvedTicket", String.valueOf(ss));
			summary.put("closedTicket", String.valueOf(sc));

			summary.put("overdueTicket", String.valueOf(DaoManager.getInstance()
					.getDashboardDao(cid).overdueTicket(false, user)));

			p = DaoManager.getInstance().getDashboardDao(cid).todayTicket(null);
			so = p.get(TicketStatus.STATUS_OPEN);
			sp = p.get(TicketStatus.STATUS_ON_HOLD);
			ss = p.get(TicketStatus.STATUS_SOLVED);
			sc = p.get(TicketStatus.STATUS_CLOSED);
			// Today's counts are copied into separate variables, and their sum becomes
			// "todayTicket". For example, 2 open, 1 on hold, 0 solved and 3 closed give "6".
			int dto = so;
			int dtp = sp;
			int dts = ss;
			int dtc = sc;
			summary.put("todayTicket", String.valueOf(dto + dtp + dts + dtc));
			summary.put("todayOpenTicket", String.valueOf(dto));
			summary.put("todayPendingTicket", String.valueOf(dtp));
			summary.put("todaySolvedTicket", String.valueOf(dts));
			summary.put("todayClosedTicket", String.valueOf(dtc));

			summary.put("dueTodayTicket", String.valueOf(DaoManager.getInstance()
					.getDashboardDao(cid).overdueTicket(true, null)));

		} else if (user.getRole() == User.ROLE_ENDUSER) {

			Map<Short, Integer> p = DaoManager.getInstance().getDashboardDao(cid)
					.statusTicket(false, user);
			// For end users the total is the sum of the four status counts, all restricted to this
			// user's tickets.
			int so = p.get(TicketStatus.STATUS_OPEN);
			int sp = p.get(TicketStatus.STATUS_ON_HOLD);
			int ss = p.get(TicketStatus.STATUS_SOLVED);
			int sc = p.get(TicketStatus.STATUS_CLOSED);
			summary.put("totalTicket", String.valueOf(so + sp + ss + sc));
			summary.put("openTicket", String.valueOf(so));
			summary.put("pendingTicket", String.valueOf(sp));
			summary.put("solvedTicket", String.valueOf(ss));
			summary.put("closedTicket", String.valueOf(sc));

			summary.put("overdueTicket", String.valueOf(DaoManager.getInstance()
					.getDashboardDao(cid).overdueTicket(false, user)));

			summary.put("dueTodayTicket",
					String.valueOf(DaoManager.getInstance().getDashboardDao(cid)
							.overdueTicket(true, user)));
		}

		return summary;
	}

	/**
	 * Takes the customer id from the session when a user is logged in, and from the parameters
	 * otherwise. It returns null when neither yields a customer. The result lists the
	 * announcements read from text files first, followed by up to ten from the database.
	 */
	public List<Announcement> getNews(HashMap<String, String> params) {
		HttpSession session = getThreadLocalRequest().getSession(false);
		User user = null;
		long cid = -1;
		if (session != null) {
			String u = (String) session.getAttribute("USER_NAME");
			if (u != null) {
				cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
				user = DaoManager.getInstance().getUserDao(cid).getUser(u);
			}
		}
		// cid is still -1 here when there is no session or the session has no USER_NAME.
		if (cid == -1) {
			Customer c = CustomerDao.getCustomer(params);
			if (c == null) {
				return null;
			}
			cid = c.getId();
		}

		List<Announcement> announcements = new ArrayList<Announcement>();
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(10);
		config.setOffset(0);
		if (user != null) {
			// This writes into the caller's own map, so later calls given the same map, as in
			// checkRightContent, also see the "user" key.
			params.put("user", user.getName());
		}
		config.setParameters(params);
		// The DAO fills the supplied announcements list, using the first page of at most ten
		// entries.
		DaoManager.getInstance().getCustomerDao()
				.getAnnouncements(cid, config, announcements, user);

		List<Announcement> l = new ArrayList<Announcement>();
		try {
			String announcementPath = ServerConfig.getInstance().getServerDataPath()
					+ "/announcements";
			File file = new File(announcementPath);
			// A missing announcements folder under the server data path simply yields no
			// file-based entries.
			if (file.exists() && file.isDirectory()) {
				// Iterate over the ".txt" files
				for (Iterator iterator = FileUtils.iterateFiles(file, new String[] { "txt" },
						false); iterator.hasNext();) {
					File f = (File) iterator.next();

					BufferedReader br = new BufferedReader(new FileReader(f));
					StringBuilder builder = new StringBuilder();
					String line;
					Announcement announcement = new Announcement();
					// The first line becomes the title and later lines are joined with no
					// separator, because readLine strips line endings. A file "News\nLine A\nLine
					// B" gives title "News" and content "Line ALine B". An empty file gives a null
					// title and empty content.
					while ((line = br.readLine()) != null) {
						if (announcement.getTitle() == null) {
							announcement.setTitle(line);
						} else {
							builder.append(line);
						}
					}

					announcement.setContent(builder.toString());
					l.add(announcement);
					br.close();
				}
			}
		} catch (FileNotFoundException e) {
			_logger.error("", e);
		} catch (IOException e) {
			_logger.error("", e);
		}

		l.addAll(announcements);
		return l;
	}

	public Announcement getAnnouncement(Announcement announcement) {
		return DaoManager.getInstance().getCustomerDao().getAnnouncement(announcement);
	}

	/**
	 * Requires a session with a customer id and a valid login, and otherwise returns null.
	 * Edition, used storage and, when set, the deadline as epoch milliseconds are always included.
	 * The admin count and the maximum staff count are added for every edition code except 3.
	 */
	public HashMap<String, String> getCustomerInfo() {

		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session == null) {
			return null;
		}

		Long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
		if (cid == null) {
			return null;
		}
		
		User user = checkLogin(cid);
		if (user == null) {
			return null;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(cid);
		short edition = c.getEdition();
		map.put("edition", String.valueOf(edition));
		map.put("storageUsed", String.valueOf(c.getUsedStorage()));
		Date expire = c.getDeadLine();
		if (expire != null) {
			map.put("serviceEnd", String.valueOf(expire.getTime()));
		}
		if (edition != 3) {
			int numUsers = DaoManager.getInstance().getUserDao(cid).getAdminCount();
			map.put("adminCount", String.valueOf(numUsers));
			map.put(
					"maxCount",
					String.valueOf(DaoManager.getInstance().getPrefDao(cid)
							.getMaxStaffCount()));
		}

		return map;
	}

	public Announcement getWelcome(HashMap<String, String> params) {
		Customer c = CustomerDao.getCustomer(params);
		if (c == null) {
			return null;
		}
		return DaoManager.getInstance().getCustomerDao().getWelcome(c.getId(), false);
	}

	/**
	 * Returns the first page of at most ten public FAQs. A keyword filter is applied only when the
	 * parameters contain "query"; without it the condition passed is null.
	 */
	public List<PublicFAQ> getFAQs(HashMap<String, String> params) {
		Customer c = CustomerDao.getCustomer(params);
		if (c == null) {
			return null;
		}

		String query = params.get("query");

		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(10);
		config.setOffset(0);
		FAQSearchCondition condition = null;
		if (query != null) {
			condition = new FAQSearchCondition();
			condition.setKeyword(query);
		}
		List<PublicFAQ> faqs = new ArrayList<PublicFAQ>();
		int total = DaoManager.getInstance().getFAQDao(c.getId()).getPublicFAQs(config, faqs, condition);
		if (total > faqs.size()) {

		}
		return faqs;
	}

	/**
	 * Answers "yes" or "no". Anonymous visitors get "yes" when announcements are not hidden by the
	 * public config and some exist, or when FAQs are not hidden and some exist. Logged-in users
	 * are judged on announcements only, using the non-public config.
	 */
	public String checkRightContent(HashMap<String, String> params) {
		Customer c = CustomerDao.getCustomer(params);
		if (c == null) {
			return "no";
		}
		
		PrefGlobal pref = DaoManager.getInstance().getPrefDao(c.getId())
				.getPrefCustomer();
		HomeConfig config = pref.getHomeConfig();
		
		User user = checkLogin(c.getId());
		if (user == null) {
			// Announcements count as hidden only when a config explicitly switches them off. A
			// missing config means they are shown, and the actual list then decides.
			boolean nonAnnouncement = config != null
					&& config.getPublicConfig() != null
					&& !config.getPublicConfig().showAnnouncement();
			if (!nonAnnouncement) {
				List<Announcement> announcements = getNews(params);
				nonAnnouncement = announcements.size() == 0;
			}
			boolean withRightContent = !nonAnnouncement;
			
			boolean nonFAQ = config != null
					&& config.getPublicConfig() != null
					&& !config.getPublicConfig().showFaq();
			List<PublicFAQ> faqs = getFAQs(params);
			// For example, with no announcements, FAQs shown and three public FAQs, the result is
			// "yes". getFAQs runs even when FAQs are hidden.
			withRightContent = withRightContent || (!nonFAQ && faqs.size() > 0);
			  
			if(withRightContent){
				return "yes";
			}
		} else {
			boolean nonAnnouncement = config != null
					&& config.getConfig() != null
					&& !config.getConfig().showAnnouncement();
			if (!nonAnnouncement) {
				List<Announcement> announcements = getNews(params);
				nonAnnouncement = announcements.size() == 0;
			}
			if (!nonAnnouncement) {
				return "yes";
			}
		}

		return "no";
	}

	public String changeUserLanguage(String localeName) {
		HttpSession session = getThreadLocalRequest().getSession(false);
		long cid = -1;
		if (session != null) {
			String u = (String) session.getAttribute("USER_NAME");
			if (u != null) {
				cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
				User user = DaoManager.getInstance().getUserDao(cid).getUser(u);
				// The locale name "default" is stored as a null language. Any other value is
				// stored unchanged.
				user.setLanguage("default".equals(localeName) ? null : localeName);
				if(DaoManager.getInstance().getUserDao(cid).changeLanguage(user)){
					return "succeed";
				}else{
					return "failed";
				}
			}
		}
		return "failed";
	}
	
	
	/**
	 * Returns "failed" without a logged-in session, and null when the session holds no attachment
	 * list or an empty one. Otherwise it removes the list and returns "true", so an immediate
	 * second call returns null.
	 */
	public String submitAttachCallback() {
		HttpSession session = getThreadLocalRequest().getSession(false);
		long cid = -1;
		if (session != null) {
			String u = (String) session.getAttribute("USER_NAME");
			if (u != null) {
				cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
				DaoManager.getInstance().getUserDao(cid).getUser(u);
				List<Attach> attaches = (ArrayList<Attach>) session.getAttribute("attaches");
				if(attaches == null || attaches.size() == 0){
					return null;
				}else{
					session.removeAttribute("attaches");
					return "true";
				}
			}
		}
		return "failed";
	}
}
