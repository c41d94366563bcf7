/*
 * Prepares the login page: it turns the customer selector from the request into a query string in
 * params and stores in the session the URL to continue to.
 */
package com.fentenia.enduser.action;

import com.opensymphony.xwork2.ActionContext;

import org.apache.struts2.ServletActionContext;

@SuppressWarnings("serial")
public class LoginAction extends BaseAction {
	private static final String ACT_LOGIN = "login";
	public String params = "";
	@SuppressWarnings("unchecked")
	public String execute() {
	    String c = ServletActionContext.getRequest().getParameter("c");
	    // A non-blank c takes precedence and is copied as given; cid is read only when c is absent
	    // or blank.
	    if (c != null && c.trim().length() > 0) {
	        params = "c=" + c;
	    } else { // Fall back to the numeric customer id.
    	    String sCid = ServletActionContext.getRequest().getParameter("cid");
            if (sCid != null && sCid.trim().length() > 0) {
                try {
                    // Parsing normalizes the id, so cid=007 becomes "cid=7". A non-numeric cid is
                    // logged and params stays empty.
                    long cid = Long.parseLong(sCid);
                    params = "cid=" + cid;
                } catch (NumberFormatException nfe) {
                    _logger.error("", nfe);
                }
            }
    	}
	    
	    // The continue URL is the application context path followed by a fixed home path.
	    ActionContext.getContext().getSession().put("continueURL", ServletActionContext.getRequest().getContextPath() + "/eduser/home.do");
        return SUCCESS;
	}

}
