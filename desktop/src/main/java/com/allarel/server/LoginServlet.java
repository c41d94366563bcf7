/*
 * Handles the desktop login form: it reads the user name, password and customer ID. When an
 * existing session holds a user matching all three, it reuses that session; otherwise it
 * authenticates through the customer DAO. On success it creates a session, stores the user name,
 * customer ID, client IP and referer, and redirects to the desktop, adding the customer ID to the
 * URL when it is not 0. Blank credentials or a failed login set an error message, which the outer
 * finally turns into a redirect back to the Referer page.
 */
package com.allarel.server;

import com.common.server.CommonServlet;
import com.allarel.user.User;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class LoginServlet extends HttpServlet implements ServiceConstant {

	static Log _logger = LogFactory.getLog( LoginServlet.class );
	public static final String WRONG_USER_PASSWORD = "Wrong user name or password";

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		// Parsed before the try, so a missing or non-numeric customerID escapes doPost as
		// NumberFormatException instead of reaching the error redirect.
		long customerID = Long.parseLong(request.getParameter("customerID"));
		System.out.println("user:"+username + "; cid:"+customerID);
		response.addCookie(new Cookie("user", username));

		String errorMessage = null;

		try {
			
			if (username == null || username.trim().length() == 0
					|| password == null || password.trim().length() == 0) {
				errorMessage = WRONG_USER_PASSWORD;
				// Returning still runs the outer finally, which redirects to the Referer because
				// errorMessage is now set.
				return;
			}
			
			try {
				// Passing false avoids creating a session just to inspect it.
				HttpSession session = request.getSession(false);
				if (session != null) {
					System.out.println("Session exists: " + session.getId());
					String usernameInSession = (String) session.getAttribute("USER_NAME");
					//1. try retrieving the user from session
					User sUser = usernameInSession == null ? null : DaoManager.getInstance().getCustomerDao()
									.getUserByName(usernameInSession, customerID);
					// The session user counts as already logged in only if the typed password,
					// name and customer ID all match; otherwise the normal login below runs.
					if (sUser!=null) {
						//2. check if the user from session and input username are the same
						if (sUser.getPassword().equals(password) 
								&& username.equals(sUser.getName())
								&&customerID==sUser.getCustomerID()) {							
							
							System.out.println("Session User: " + sUser.getName()
									+ ", whose customer id is "
									+ sUser.getCustomerID());
							response.sendRedirect("/desktop");
							return;
						}else{
							_logger.info( "user mismatched:" + sUser.getName() + "; customer ID:"+
									sUser.getCustomerID());
						}
					}
					System.out.println("Session user not matched, to login");
				} else {
					_logger.debug("No such session");
				}

				User user = new User();
				user.setName(username);
				user.setPassword(password);
				user.setCustomerID(customerID);
				System.out.println("To call login method");
				User loginedUser = DaoManager.getInstance().getCustomerDao().login(user);

				if (loginedUser == null) {
					System.out.println("Login User is null");					
					errorMessage = WRONG_USER_PASSWORD;
					return;
				}
				
				// Without a licensed edition only role 0 may log in; other users get a plain-text
				// reply and no session.
				if(!CommonServlet.isLicensedEdition() && loginedUser.getRole()!= 0 ){
					response.getWriter().println("Invalid User. ");
					response.flushBuffer();
					return;
				}
				long cid = loginedUser.getCustomerID();
				session = CommonServlet.createSession(request);
				// getMaxInactiveInterval is in seconds, so 1800 becomes 1,800,000 milliseconds.
				user.setSessionTimeout(1000 * session.getMaxInactiveInterval());

				System.out.println("sessionID: " + session.getId());

				session.setAttribute("USER_NAME", loginedUser.getName() );
				session.setAttribute("CUSTOMER_ID", cid);
				session.setAttribute("USER_CUSTOMER_ID", cid);
				
				String ip = request.getRemoteAddr();
				session.setAttribute("IP_ADDRESS", ip);
				if( request.getHeader("Referer") != null ){
					session.setAttribute("referer", request.getHeader("Referer"));
				}
				if( !ip.startsWith("125.") )
					_logger.info("Desktop logged in. Name:"+loginedUser.getName()+"; IP_ADDR:"+ip + "; Time: " + new Date() + "; User-Agent:"+request.getHeader("User-Agent"));
				if( cid==0 ){					
					response.sendRedirect("/desktop/");
				}else{					
					response.sendRedirect("/desktop/index.html?cid="+loginedUser.getCustomerID() );
				}
			} catch (Exception e) {
				// Any failure here redirects to /desktop; errorMessage stays null, so finally does
				// not redirect a second time.
				_logger.error("", e);
				try {
					response.sendRedirect("/desktop");
				} catch (IOException e1) {
					_logger.error("", e1);
				}
			}

		} finally {
			if (errorMessage != null) {
				System.out.println("Finally, errorMessage:" + errorMessage);				
				String ref = request.getHeader("Referer");
				_logger.info("Login Referer url: "+ref);
				
				// With no Referer header nothing is sent, and a failing redirect is ignored.
				if( ref!=null){
					try {
						response.sendRedirect(ref);
					} catch (IOException e) {

					}
				}
			}
		}
	}
}
