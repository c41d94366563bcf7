/*
 * Handles a login form post. It finds the user by name within the customer resolved from the
 * request, compares the submitted password, and on success fills a new session with customer,
 * user, address and referrer attributes. A second phase builds the post-login redirect from the
 * hosted-edition flag, the configured server and port, the preferred web client and the user's
 * language, records last-login times, and sends the redirect. On failure it sends the browser back
 * to the referring page with an error code. Exceptions in either phase are logged and not
 * rethrown.
 */
package com.fentenia.server.servlets;

import com.common.client.data.Customer;
import com.common.client.data.HostedEdition;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.DaoManager;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class LoginServlet extends ServletBase 
{
	public static final String CONTINUE_URL_PARAM = "continueURL";
	public LoginServlet() 
	{
		
	}
	

	public void doPost(HttpServletRequest request, HttpServletResponse response) 	
	{
		String userName = request.getParameter("user_name");
		String userPassword = request.getParameter("user_password");
		String urlTail = null;
		
		// Stays 0 when no customer is found for the request, so the user lookup below then runs
		// with customer ID 0.
		long customerID = 0;
		//this is for hosted edition
		Customer customer = CustomerDao.getCustomer(request);
		if (customer != null)
		{
			customerID = customer.getId();
			urlTail = customer.getUrlTail();
		}
		
		// Stays null only when the user exists and the password matches; the second phase uses it
		// to choose between the success redirect and the error redirect.
		String errorMessage = null;
		
		_logger.info("User sent login: " + userName + "; customerID:" + customerID);
		
		User user = null;
		
		String redirectURL = null; 
		// Default client; it is replaced by the customer's end-user web client preference when one
		// is set.
		String webClient = "gwt";
		
		try
		{
			user = DaoManager.getInstance().getUserDao(customerID).getUser(userName);
			
			if(user == null)
			{
				errorMessage = "user_not_exists";
				_logger.info("User does not exist: " + userName + "; IP:" + request.getRemoteAddr());
			}
			
			// Guarded by user != null, so a missing user yields only "user_not_exists" and never
			// both codes; a missing password parameter counts as wrong.
			if (user != null && (userPassword == null || !userPassword.equals(user.getPassword())))
			{
				errorMessage = "password_error";
				_logger.info("Wrong password tried for user: " + userName + "; IP:" + request.getRemoteAddr());
			}
			
			if (user != null && errorMessage == null )
			{
				HttpSession session = CommonServlet.createSession(request);
				
				//obtain continue url
				redirectURL = (String)session.getAttribute(CONTINUE_URL_PARAM);

				// getMaxInactiveInterval is in seconds, so this stores milliseconds; for example,
				// 1800 becomes 1800000.
				user.setSessionTimeout(1000 * session.getMaxInactiveInterval());
				
				session.setAttribute("CUSTOMER_ID", user.getCustomerID());
				session.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
	        
		        session.setAttribute("USER_NAME", user.getName());
				session.setAttribute("IP_ADDRESS", request.getRemoteAddr());
		        
		        if (request.getHeader("Referer")!= null)
		        {
		        	session.setAttribute("referer", request.getHeader("Referer"));
		        }
		        
		        PrefGlobal pref = DaoManager.getInstance().getPrefDao(user.getCustomerID()).getPrefCustomer();
		        		        
		        if (pref != null && pref.getPrefGeneral() != null && pref.getPrefGeneral().getEndUserWebClient() != null)
		        {
		        	webClient = pref.getPrefGeneral().getEndUserWebClient();
		        }		        
			}
		}
		catch(Exception e)
		{
			_logger.error("LoginServlet login error.", e); 
		}
		
		try
		{
	    	String server = Dao.getProperty("site.server");
	    	String port = Dao.getProperty("site.port");
	    	
	    	if (errorMessage == null)
	    	{
	    		boolean isHostedEdition = CommonServlet.getConfig().isHostedEdition();
	    		String ip = request.getRemoteAddr();
	    		
				//redirect to home page
				_logger.info("Helpdesk logged in. " + "; IP_ADDR:" + ip + "; Time: " + new Date() + "; User-Agent:" + request.getHeader("User-Agent"));

				boolean hasServerAndPort = server != null && port != null;
				
				// The Struts home is chosen only for end users whose customer prefers the "struts"
				// client.
				boolean jumpToStruts  = "struts".equals(webClient) && user.isEndUser();
				// When server and port are set, the gwt client gets "vellelor.html" and a Struts
				// end user gets "eduser/home.do"; when either property is missing, the result is
				// "helpdesk.html" whatever the client. Hosted edition prefixes the absolute portal
				// address.
				String redirection = (isHostedEdition ? "https://www.support-portal.example/desktop/" : "")
									+ (hasServerAndPort ? jumpToStruts ? "eduser/home.do" : "vellelor.html" : "helpdesk.html");
				
				if (!StringUtils.isEmpty(urlTail))
				{
					redirection += "?c="+urlTail;
		    	}
				
				if (user.getLanguage() != null)
				{
					// Appends the locale with "&" when the urlTail parameter already opened a
					// query string, and with "?" otherwise; for example,
					// "helpdesk.html?c=abc&locale=en".
					redirection +=((redirection.indexOf("?") >0) ? "&locale=" + user.getLanguage() : "?locale=" + user.getLanguage());
				}

				com.common.server.CustomerDao.getInstance().updateLastLogin(customerID);
				DaoManager.getInstance().getUserDao(customerID).updateLastLogin(user.getId());

				if (isHostedEdition)
				{
					short edition = DaoManager.getInstance().getCustomerDao().getCustomer(customerID).getEdition();
					boolean isSslEnabled = HostedEdition.getEdition(edition).supportSSL();
					
					if (!isSslEnabled && urlTail != null)
					{
						String portNumber = "";
						
						if (!"80".equals(port))
						{
							portNumber = ":" + port;
						}
						
						String url = "http://" + request.getServerName() + portNumber + "/desktop/helpdesk.html";
						
						if (!StringUtils.isEmpty(urlTail))
						{
							url += "?c="+urlTail;
				    	}
		
						if (user.getLanguage() != null)
						{
							url +=((url.indexOf("?") >0) ? "&locale=" + user.getLanguage() : "?locale=" + user.getLanguage());
						}
				
						// In this branch a stored continue URL wins for any client, while the
						// other branches use it only for the Struts client.
						if (redirectURL != null)
						{
							response.sendRedirect(redirectURL);
							return;
						}
						else
						{
							response.sendRedirect(url);
							return;
						}
					}
					else
					{
						if (redirectURL != null && jumpToStruts)
						{
							response.sendRedirect(redirectURL);
							return;
						}
						else
						{
							response.sendRedirect(redirection);
							return;
						}
					}
				}
				else
				{
					if (redirectURL != null && jumpToStruts)
					{
						response.sendRedirect(redirectURL);
						return;
					}
					else
					{
						response.sendRedirect(redirection);
						return;
					}
				}
	    	}
	    	else
	    	{
				// back to the login page the form came from, which shows the message
				String back = request.getHeader("Referer");
				if (back != null)
				{
					// Strips a trailing error parameter from the referrer so that repeated
					// failures do not stack codes; for example, "login.html?error=password_error"
					// becomes "login.html" before the new code is added.
					back = back.replaceAll("[?&]error=\\w*$", "");
					response.sendRedirect(back + (back.indexOf("?") > 0 ? "&" : "?") + "error=" + errorMessage);
					return;
				}
				// Without a referrer the page steps back one entry in browser history, so no error
				// code is passed along.
				response.setContentType("text/html");
				response.getWriter().write("<html><head><script style='text/javascript'>history.go(-1)</script></head><body></body></html>");
				return;
	    	}		
		}
		catch(Exception e)
		{
			_logger.error("LoginServlet login error 2.", e);
		}
	}
}
