/*
 * Shared base for the end-user actions. Its constructor prepares the navigation tab map, records
 * the referring URL, and loads the logged-in user and customer from the session keys USER_NAME and
 * CUSTOMER_ID. Subclass constructors run after it and mark their own tab " active". Because the
 * constructor reads the current request, an instance can only be built while a Struts request
 * context is present.
 */
package com.fentenia.enduser.action;

import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.util.HashMap;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

@SuppressWarnings("serial")
public class BaseAction extends ActionSupport {
	public Map<String, String> tabs;
    public String tab;
    public Customer customer = null;
    public PrefGlobal.PrefCustomerSettings settings = null;
    public String act;
    public String preURL;
    Log _logger = LogFactory.getLog(BaseAction.class);
    public User user;
    
	@SuppressWarnings("unchecked")
	public BaseAction() {
	    // Each tab starts with an empty CSS suffix; a subclass marks its own entry, for example
	    // FAQAction sets "faq" to " active".
	    tabs = new HashMap<String, String>();
	    tabs.put("home", "");
	    tabs.put("faq", "");
	    tabs.put("ticket", "");
	    tabs.put("profile", "");
	    
	    // Defaults to the concrete class name, such as "HomeAction".
	    tab = this.getClass().getSimpleName();
	    act = null;
	    
	    // When the request has no referer header, preURL is null.
	    preURL = ServletActionContext.getRequest().getHeader("referer");
	    
	    // Field initializers have already set customer and settings to null, so getCustomer does
	    // its first load here.
	    user = getUser();
	    customer = getCustomer();
	}
	
	@Override
    public String execute() {
        return SUCCESS;
    }
	
	public String getAct(){
		return this.act;
	}
	
	public void setAct(String act){
		this.act = act;
	}
    
	
	protected long getCustomerId() {
		// -1 means there is no customer in the session, and it is passed to the DAO lookups as is.
		Long cid = (Long) ActionContext.getContext().getSession().get("CUSTOMER_ID");
		if (cid == null) {
			return -1;
		}
		return cid.longValue();
	}
	
	protected Customer getCustomer() {
		Long cid = (Long) ActionContext.getContext().getSession().get("CUSTOMER_ID");
		if (cid == null) {
			return null;
		}
		
		// Customer and settings are loaded together once and then cached for the life of this
		// action.
		if (customer == null) {
		    customer = DaoManager.getInstance().getCustomerDao().getCustomer(cid.longValue());
		    settings = DaoManager.getInstance().getPrefDao(cid).getPrefCustomer().getPrefCustomerSettings();
		}
		return customer;
	}
	
	public String getPreURL() {
	    return preURL;
	}
	
	protected String getUserName() {
	    return (String) ActionContext.getContext().getSession().get("USER_NAME");
    }
	
	@SuppressWarnings("deprecation")
	protected User getUser() {
	    // Each call queries the DAO again and overwrites the user field.
	    user = DaoManager.getInstance().getUserDao(getCustomerId()).getUser(getUserName());
	    return user;
    }
}
