/*
 * Guards API requests. Paths under /mail/ pass straight through. Any other request passes only if
 * its session already holds USER_NAME or if login succeeds with HTTP Basic credentials checked
 * against the customer named by the URL segment after "api/". Passing requests are counted per
 * remote address by RateLimit, refused with 503 once over the per-minute limit, and otherwise sent
 * down the chain, after which the session is invalidated. Refused logins get 401 with a Basic
 * challenge. init must run before doFilter because it creates the limiter.
 */
package com.fentenia.server.api;

import com.common.client.data.Customer;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.utils.TimedCache;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.server.ServiceConstants;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class APIFilter implements Filter,ServiceConstants {
	static Log _logger = LogFactory.getLog(APIFilter.class);
	/**
	 * Ceiling on requests counted per remote address within one 60-second counter lifetime in
	 * RateLimit.
	 */
	public final static int REQUESTS_PER_MINUTE = 1000;
	
	/**
	 * One limiter shared by every request through this filter instance.
	 */
	private RateLimit limit;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		limit = new RateLimit(REQUESTS_PER_MINUTE);
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String path = request.getPathInfo();
		if (path != null && path.startsWith("/mail/")) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		// a session lets the request through only once a user signed in on it
		if((request.getSession(false) != null && request.getSession(false).getAttribute("USER_NAME") != null) || login(request, response)){
			// The rate check comes after authentication, so requests that fail to authenticate are
			// never counted.
			if (!limit.valid(request)) {
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			filterChain.doFilter(servletRequest, servletResponse);
			// Invalidating after the chain drops the session that login filled, so the next
			// request must send credentials again.
			HttpSession session = request.getSession(false);
			if(session != null){
				session.invalidate();
			}
		}
		else{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader(
				"WWW-Authenticate", "Basic");
		}
	}

	@SuppressWarnings("unused")
	private boolean login(HttpServletRequest request,HttpServletResponse response) { 
		String auth = request.getHeader("authorization");
                
		if (auth != null) {
			String[] parts = auth.split(" ");
			// we expect something like "Basic sfdsfdsafdsafdsafsa="
			auth = parts[1].trim();
			auth = new String(java.util.Base64.getDecoder().decode(auth), java.nio.charset.StandardCharsets.UTF_8);
			// The limit of 2 keeps colons inside the password, so "bob:a:b" gives user "bob" and
			// password "a:b".
			String[] credentials = auth.split(":",2);
			String username = credentials[0];
			// The stored password is compared as the MD5 hex digest of the plain text.
			String password = DigestUtils.md5Hex(credentials[1]);
			String url = request.getRequestURI();
			// For "/app/api/acme/items", the tail starts four characters past "api/" and ends at
			// the next slash, giving "acme".
			int apiIndex = url.indexOf("api/");
			int nextSlashIndex = url.indexOf("/",apiIndex + 4);
			if(nextSlashIndex < 0){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}

			String tail = url.substring(apiIndex + 4,nextSlashIndex);
			String errorMessage = null;
			User user = null;
			Customer customer = null;
			try {
				customer = CustomerDao.getInstance().getCustomerByUrlTail(tail);
			}
			catch (SQLException e) {
				_logger.error("" ,e);
			}
			catch (NamingException e) {
				_logger.error("" ,e);
			}
			// Lookup exceptions are only logged and are handled like an unknown customer.
			if(customer == null){
				return false;
			}
			long customerID = customer.getId();
			short edition = customer.getEdition();
			// On hosted deployments, customers with edition 0 or 3 cannot log in through the API.
			if (CommonServlet.getConfig().isHostedEdition()
					&& (edition == 0
							|| edition == 3)) {
				return false;
			}
			_logger.info("User sent login: " + username + "; customerID:" + customer.getId());
			try {
				user = DaoManager.getInstance().getUserDao(customerID).getUser(username);
				if (user == null) {
					errorMessage = "user_not_exists";
					_logger.info("User does not exist: " + username + "; IP:" + request.getRemoteAddr());
				}
				if (user != null && !password.equals(user.getPassword())) {
					errorMessage = "password_error";
					_logger.info( "Wrong password tried for user: " + username + "; IP:" + request.getRemoteAddr());
				}
				// Reached only when the user exists and the digest matched.
				if (user != null && errorMessage == null) {
					// Reuse the session if already created instead
					// of creating a new session.
					HttpSession session = request.getSession(false);
					if (session == null) {
						session = CommonServlet.createSession(request);
					}

					// Set user properties in session
					session.setAttribute("CUSTOMER_ID", user.getCustomerID());
					session.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
					session.setAttribute("USER_NAME", user.getName());
					session.setAttribute("IP_ADDRESS", request.getRemoteAddr());
					if(request.getHeader("Referer") != null){
						session.setAttribute("referer", request.getHeader("Referer"));
					}
				}
			}
			catch (Exception e) {
				_logger.error("LoginServlet login error.", e);
			}
			try {
				if (errorMessage != null) {
					return false;
				}
				else{
					String ip = request.getRemoteAddr();
					if(!ip.startsWith("125.")){
						_logger.info("Helpdesk logged in. ; IP_ADDR:" + ip + "; " + "Time: " + new Date() + "; "  + "User-Agent:" +request.getHeader("User-Agent"));
					}
					// Both the customer and the user last-login records are updated before success
					// is reported.
					CustomerDao.getInstance().updateLastLogin(customerID);
					DaoManager.getInstance().getUserDao(customerID).updateLastLogin(user.getId());
					return true;
				}
			}
			catch (Exception e) {
				_logger.error("LoginServlet login error 2.", e);
			}
		}
		return false;
	}

	@Override
	public void destroy() {
		
	}
	
	/**
	 * Simple rate limiting functionality.
	 */
	private static class RateLimit {
		public int _limit;
		private TimedCache<Counter> _cache;
		public RateLimit(int limit) {
			_limit = limit;
			_cache = new TimedCache<Counter>();
		}
		public boolean valid(HttpServletRequest request) {
			String ip = request.getRemoteAddr();
			Counter c = _cache.get(ip);
			if (c == null) {
				c = new Counter();
				_cache.put(ip, c, 60*1000);
			}
			c.inc();
			return c.getValue() <= _limit;
		}
	}
	
	/**
	 * inc is synchronized so concurrent requests from one address don't lose increments.
	 */
	private static class Counter {
		private int value;
		public synchronized void inc() {
			value++;
		}
		public synchronized void dec() {
			value--;
		}
		public int getValue() {
			return value;
		}
	}

}
