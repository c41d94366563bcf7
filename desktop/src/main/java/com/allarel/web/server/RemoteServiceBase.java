/*
 * Gives GWT remote-service servlets access to the current request's session and to the two
 * customer IDs stored there at sign-in. Neither getter creates a session; each returns -1 when the
 * session or its attribute is missing.
 */
package com.allarel.web.server;

import com.allarel.server.ServiceConstant;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class RemoteServiceBase extends RemoteServiceServlet implements ServiceConstant {
	
    protected HttpSession getSession()
	{
		return this.getThreadLocalRequest().getSession(false);
	}
    protected long getCustomerID()
    {
    	HttpSession session = getSession();
    	System.out.println("session: " + session);
    	if (session != null)
    	{
    		Object o = session.getAttribute("CUSTOMER_ID");
    		System.out.println("o = " + o);
    		if (o == null){
    			return -1;
    		}
    		// The attribute must hold a Long; any other type throws ClassCastException here.
    		return (Long)o;
    	}
    	else
    	{
    		return -1;
    	}
    }	
    
    protected long getUserCustomerID()
    {
        HttpSession session = getSession();
        System.out.println("session: " + session);
        if (session != null)
        {
            Object o = session.getAttribute("USER_CUSTOMER_ID");
            System.out.println("o = " + o);
            if (o == null){
                return -1;
            }
            return (Long)o;
        }
        else
        {
            return -1;
        }
    }   
}
