/*
 * Serves small fragment requests for the end-user pages. execute picks a handler by the act value,
 * and each handler reads its own request parameters, loads one record through DaoManager into a
 * public field and returns a result name that selects the view. The result names are the same
 * strings as the ACT_ and TAB_ constants, so renaming a constant changes which view is rendered.
 * User and FAQ lookups are scoped by getCustomerId from BaseAction. In the handlers that check
 * their parameters, a missing or repeated value yields the "error" result.
 */
package com.fentenia.enduser.action;

import com.fentenia.data.FAQ;
import com.fentenia.server.DaoManager;
import com.vellelor.web.shared.Announcement;
import com.opensymphony.xwork2.ActionContext;

import java.util.Map;

import org.apache.struts2.ServletActionContext;

@SuppressWarnings("serial")
public class AjaxAction extends BaseAction {

    /**
     * Values of act understood by execute; each is also returned as a result name.
     */
    public static final String ACT_USER         = "user";
    public static final String ACT_ANNOUNCEMENT = "announcement";
    public static final String ACT_FAQ          = "faq";
    public static final String ACT_PROFILE      = "profile";

    /**
     * Tab keys that executeProfile matches against the tab parameter and returns unchanged as
     * result names; "picture" also serves as an act value.
     */
    public static final String TAB_APPEARANCE      = "appearance";
    public static final String TAB_TICKET_TEMPLATE = "template";
    public static final String TAB_USER_PICTURE    = "picture";
    public static final String TAB_USER_PASSWORD   = "password";

    public Announcement announcement;

    public FAQ          faq;
    public String       uploadResult;
    
    @Override
    public String execute() {
        // act arrives through setAct in BaseAction; a null act matches nothing because equals is
        // called on the constants.
        if (ACT_USER.equals(act)) {
            return executeUserInfo();
        } 
        else if (ACT_ANNOUNCEMENT.equals(act)) {
            return executeAnnouncement();
        }
        else if (ACT_FAQ.equals(act)) {
            return executeFAQ();
        }
        else if (ACT_PROFILE.equals(act)) {
        	return executeProfile();
        }
        else if (TAB_USER_PICTURE.equals(act)){
        	return executePicture();
        }
        
        // An unknown or absent act falls through to the plain success view without loading
        // anything.
        return SUCCESS;
    }

    public String executeUserInfo() {
        // Struts hands parameters over as String arrays, so exactly one uid value is required:
        // uid=5&uid=6 gives "error". A non-numeric value makes parseLong throw
        // NumberFormatException out of this method.
        Map<String, Object> params = ActionContext.getContext().getParameters();
        String[] ids = (String[]) params.get("uid");
        if (ids != null && ids.length == 1) {
            long uid = Long.parseLong(ids[0]);
            // The loaded user overwrites the logged-in user that BaseAction stored in the same
            // field.
            user = DaoManager.getInstance().getUserDao(getCustomerId()).getUser(uid);
            return ACT_USER;
        }
        return "error";
    }

    public String executeAnnouncement() {
        Map<String, Object> params = ActionContext.getContext().getParameters();
        String[] ids = (String[]) params.get("id");
        if (ids != null && ids.length == 1) {
            long id = Long.parseLong(ids[0]);
            // Announcements are looked up by id alone through the customer DAO, without the
            // customer scope used for users and FAQs.
            announcement = DaoManager.getInstance().getCustomerDao().getAnnouncement(id);
            return ACT_ANNOUNCEMENT;
        }
        return "error";
    }
    
    public String executeFAQ() {
        Map<String, Object> params = ActionContext.getContext().getParameters();
        String[] ids = (String[]) params.get("id");
        if (ids != null && ids.length == 1) {
            long id = Long.parseLong(ids[0]);
            faq = DaoManager.getInstance().getFAQDao(getCustomerId()).getFAQ(id);
            
            
            ids = (String[]) params.get("answer");
            // With answer=true the question is cleared on the loaded object so the view renders
            // only the answer; any other value keeps both.
            if (ids != null && "true".equals(ids[0])) { // Just show the answer
                faq.setQuestion(null);
            }
            
            return ACT_FAQ;
        }
        return "error";
    }
    
    public String executeProfile(){
    	Map<String, Object> params = ActionContext.getContext().getParameters();
    	String[] key = (String[]) params.get("tab");
    	if (key != null && key.length == 1) {
    		if (ACT_PROFILE.equals(key[0])) {
    			// getUser first reloads the session user by name, and that user's id is then used
    			// for a second fresh load.
    			user = DaoManager.getInstance().getUserDao(getCustomerId()).getUser(this.getUser().getId());
    			return ACT_PROFILE;
    		} else if (TAB_APPEARANCE.equals(key[0])) {
        		return TAB_APPEARANCE;
        	} else if (TAB_TICKET_TEMPLATE.equals(key[0])){
        		return TAB_TICKET_TEMPLATE;        		
        	}
    		else if(TAB_USER_PICTURE.equals(key[0])){
    			return TAB_USER_PICTURE;
    		}
    		else if(TAB_USER_PASSWORD.equals(key[0]))
    		{
    			return TAB_USER_PASSWORD;
    		}
    	}
    	return "error";
    }
    
    public String executePicture(){
    	// The upload outcome arrives as the result parameter and is only passed through to the
    	// picture view.
    	this.uploadResult = ServletActionContext.getRequest().getParameter("result");
    	return TAB_USER_PICTURE;
    }  
}
