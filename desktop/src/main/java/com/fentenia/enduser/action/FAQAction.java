/*
 * Lists the customer's FAQs ten at a time, optionally filtered by a keyword, into the faqs field
 * for the view; the constructor marks the faq tab active.
 */
package com.fentenia.enduser.action;

import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.server.DaoManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.ServletActionContext;

@SuppressWarnings("serial")
public class FAQAction extends BaseAction {
	public List<FAQ> faqs;
	
    @SuppressWarnings("unchecked")
	public FAQAction() {
		tabs.put("faq", " active");
	}
	
    /**
     * @return the FAQs
     */
    public List<FAQ> getFaqs() {
        return this.faqs;
    }

    @Override
	@SuppressWarnings("unchecked")
	public String execute() {
		SimplePagingConfig pagingConfig = new SimplePagingConfig();
		pagingConfig.setLimit(10);
		pagingConfig.setOffset(0);
		
		// The page parameter is used directly as the row offset and is not multiplied by the
		// limit, so page=20 starts at the twenty-first FAQ. A non-numeric value is logged and the
		// offset stays 0.
		String page = ServletActionContext.getRequest().getParameter("page");
        if (page != null && page.trim().length() > 0) {
        	try {
        		int offset = Integer.parseInt(page);
        		pagingConfig.setOffset(offset);
        	} catch (NumberFormatException nfe) {
        		_logger.error("", nfe);
        	}
        }
        
        FAQSearchCondition conditions = null;
        String query = ServletActionContext.getRequest().getParameter("query");
        // A blank or missing query leaves conditions null, so no keyword is passed.
        if (query != null && query.trim().length() > 0) {
        	conditions = new FAQSearchCondition();
        	conditions.setKeyword(query);
        }
        
        faqs = new ArrayList<FAQ>();
        // The fresh list is handed to the DAO to fill, and any return value is ignored.
        DaoManager.getInstance().getFAQDao(this.getCustomerId()).getFAQs(pagingConfig, faqs, conditions);
	    
		return SUCCESS;
	}
    

}
