package com.fentenia.enduser.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Filter that checks for a login on every URL request
 * If not logged in, it redirects the user to the login page
 * Being a filter, this is not part of struts
 *
 */
public class LoginFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Check that we have a user logged in, otherwise force us to login
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	
    	HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpSession session = request.getSession(false);
        
        boolean isLogout = false;
        if (session == null) {
        	isLogout = true;
        } else {
            Long customerID = (Long) session.getAttribute("CUSTOMER_ID");
            if (customerID == null) {
            	isLogout = true;
            }
            
            String userName = (String)session.getAttribute("USER_NAME");
            if(userName == null){
            	isLogout = true;
            }
        }
        
        if (isLogout) {
            //not logged in - redirect to login
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            if (session == null) {
                // A session is created here so the continue URL can be kept for the login page.
                session = request.getSession(true);
            }
            
            // Referer may be absent. Setting a null attribute removes any earlier continueURL.
            String continueURL = request.getHeader("referer");
            session.setAttribute("continueURL", continueURL);
            response.sendRedirect(request.getContextPath() + "/eduser/login.do");
            // Returning stops the chain, so the requested resource is never served after the
            // redirect.
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    public void destroy() {
    }
}
