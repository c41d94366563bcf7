/*
 * Builds the end-user dashboard. execute fills ticket counts by status, plus overdue and due-today
 * counts for the logged-in user. It then loads the welcome announcement, a merged list of file and
 * database announcements, and up to ten public FAQs matching an optional query. The results sit in
 * public fields that the view reads through the getters. The user passed to the DAOs is the one
 * loaded in the BaseAction constructor.
 */
package com.fentenia.enduser.action;

import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.PublicFAQ;
import com.opensymphony.xwork2.ActionContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("serial")
public class HomeAction extends BaseAction {
	/**
	 * Dashboard counters filled by execute; they stay 0 until it runs.
	 */
	public int totalTicket;
	public int openTicket;
	public int pendingTicket;
	public int closedTicket;
	public int solvedTicket;
	public int overdueTicket;
	public int dueTodayTicket;

	/**
	 * Stays null when the customer has no welcome announcement.
	 */
	public Announcement welcomePage;
	public List<Announcement> announcements;
	
	public List<PublicFAQ> faqs;
	
	@SuppressWarnings("unchecked")
	public HomeAction() {
		tabs.put("home", " active");
	}
	
	public int getTotalTicket() {
	    return totalTicket;
	}
	
	public int getOPenTicket() {
	    return openTicket;
	}
	
	public int getPendingTicket() {
	    return pendingTicket;
	}
	
	public int getClosedTicket() {
	    return closedTicket;
	}
	
	public int getSolvedTicket() {
	    return solvedTicket;
	}
	
	public int getOverdue() {
	    return overdueTicket;
	}
	
	public int getDueToday() {
	    return dueTodayTicket;
	}
	
	public Announcement getWelcomePage() {
	    return welcomePage;
	}
	
	public List<Announcement> getAnnouncements() {
	    return announcements;
	}
	
	public List<PublicFAQ> getFaqs() {
	    return faqs;
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
    public String execute() {
		
		// Status keys: 0 open, 1 pending, 2 solved, 3 closed
		Map<Short, Integer> ticketStatusCount = DaoManager.getInstance().getDashboardDao(this.getCustomerId()).statusTicket(false, user);
		// Each status key from 0 to 3 must be present in the map, because the Integer is unboxed
		// into an int.
		openTicket = ticketStatusCount.get((short) 0);
		pendingTicket = ticketStatusCount.get((short) 1);
		solvedTicket = ticketStatusCount.get((short) 2);
		closedTicket = ticketStatusCount.get((short) 3);
		// The total is the sum of the four status counts: 3 open, 1 pending, 2 solved and 4 closed
		// give 10. Overdue and due-today tickets are not added again.
		totalTicket = openTicket + pendingTicket + solvedTicket + closedTicket;
		
		// The same DAO call gives overdue tickets with false and tickets due today with true.
		overdueTicket = DaoManager.getInstance().getDashboardDao(this.getCustomerId()).overdueTicket(false, user);
		
		dueTodayTicket = DaoManager.getInstance().getDashboardDao(this.getCustomerId()).overdueTicket(true, user);
	
	    this.fetchWelcomePage();
	    this.fetchAnnouncements();
	    this.fetchFAQs();
	    
	    return SUCCESS;
	}
	
	@SuppressWarnings("deprecation")
    private void fetchWelcomePage() {
	    Announcement ann = DaoManager.getInstance().getCustomerDao().getWelcome(this.getCustomerId(), false);
	    if (ann != null) {
	        this.welcomePage = ann;
	    }
	}
	
	private void fetchAnnouncements() {
	    // Database announcements are collected first but appended last, after the file-based ones.
	    List<Announcement> annsDatabase = new ArrayList<Announcement>();
	    
	    SimplePagingConfig config = new SimplePagingConfig();
        config.setLimit(10);
        config.setOffset(0);
        // Without a logged-in user, no user name is added to the paging parameters.
        if (user != null) {
            config.addParameter("user", user.getName());
        }
        
        DaoManager.getInstance().getCustomerDao().getAnnouncements(this.getCustomerId(), config, annsDatabase, user);
        
        
        this.announcements = new ArrayList<Announcement>();
        
        try {
        	// Extra announcements come from .txt files directly inside the announcements folder of
        	// the server data path. Subfolders are not searched.
        	String path = ServerConfig.getInstance().getServerDataPath() + "/announcements";
            File fAnn = new File(path);
            if (fAnn.exists() && fAnn.isDirectory()) {
                Iterator<File> iter = FileUtils.iterateFiles(fAnn, new String[]{"txt"}, false);
                while (iter.hasNext()) {
                    File f = iter.next();
                    BufferedReader br = new BufferedReader(new FileReader(f));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    Announcement ann = new Announcement();
                    // The first line becomes the title and each later line is appended to the
                    // content without a separator. For example, the lines "Outage", "Tonight" and
                    // "at 9" give the title "Outage" and the content "Tonightat 9".
                    while ((line = br.readLine()) != null) {
                        if (ann.getTitle() == null) {
                            ann.setTitle(line);
                        } else {
                            sb.append(line);
                        }
                    }
                    ann.setContent(sb.toString());
                    this.announcements.add(ann);
                    
                    br.close();
                }
            }
            
        } catch (FileNotFoundException fe) {
            // An I/O error stops reading further files but keeps those already added, and the
            // database announcements are still appended below.
            _logger.error("", fe);
        } catch (IOException ioe) {
            _logger.error("", ioe);
        }
         
        this.announcements.addAll(annsDatabase);
	}

	@SuppressWarnings("unchecked")
	public List<PublicFAQ> fetchFAQs() {
        
        // Keyword
        String query = null;
        Map<String, Object> params = ActionContext.getContext().getParameters();
        String[] kws = (String[]) params.get("query");
        // Only a single non-blank query value is used, after trimming; otherwise the public FAQs
        // are fetched without a keyword condition.
        if (kws != null && kws.length == 1 && kws[0].trim().length() > 0) {
            query = kws[0].trim();
        }
        
        SimplePagingConfig config = new SimplePagingConfig();
        config.setLimit(10);
        config.setOffset(0);
        
        FAQSearchCondition conditions = null;
        if (query != null) {
            conditions = new FAQSearchCondition();
            conditions.setKeyword(query);
        }
        
        // The list is stored in the faqs field as well as returned, so the view sees it after
        // execute.
        faqs = new ArrayList<PublicFAQ>();
        int total = DaoManager.getInstance().getFAQDao(this.getCustomerId()).getPublicFAQs(config, faqs, conditions);
        if (total > faqs.size()) {
        }
	    return faqs;
	}

}
