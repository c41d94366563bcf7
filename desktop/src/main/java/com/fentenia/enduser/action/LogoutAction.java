/*
 * Ends the end-user session and leaves in params a query string that identifies the customer for
 * the view.
 */
package com.fentenia.enduser.action;

import com.fentenia.data.Customer;
import com.opensymphony.xwork2.ActionContext;

@SuppressWarnings("serial")
public class LogoutAction extends BaseAction {
    private static final String ACT_LOGIN = "logout";
    public String params = null;

    @SuppressWarnings("unchecked")
    public String execute() {
        // The customer must be read before the session is cleared, because getCustomer returns
        // null once CUSTOMER_ID is gone.
        Customer c = getCustomer();
        if (c != null && c.getId() > 0) {
            // A non-blank URL tail is preferred, as in "?c=north"; otherwise the numeric id is
            // used, as in "?cid=42". Without a customer whose id is positive, params stays null.
            if (c.getUrlTail() != null && c.getUrlTail().trim().length() > 0) {
                params = "?c=" + c.getUrlTail();
            } else {
                params = "?cid=" + c.getId();
            }
        }
        ActionContext.getContext().getSession().clear();

        return SUCCESS;
    }

}
