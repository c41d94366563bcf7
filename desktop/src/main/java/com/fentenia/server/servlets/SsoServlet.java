/*
 * Handles single sign-on. The caller sends a customer URL key `c`, a Base64 query string in
 * `parameters` and a `hash`, and the servlet checks that hash against the customer's shared secret
 * before signing the named user in. `doGet` defers to `doPost`, which validates in stages: each
 * stage appends error elements to one buffer, and the request stops as soon as that buffer is
 * non-empty. A verified user is looked up or created, checked by `permitted` when `getIpRenate` is
 * set, then given a fresh session and redirected. `isLocalRedirect` limits the caller-supplied
 * `continue` URL to this host.
 */
package com.fentenia.server.servlets;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.fentenia.data.Customer;
import com.fentenia.data.SsoSetting;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class SsoServlet extends ServletBase {
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doPost(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		try {
			response.setContentType("text/html");
			// Errors collect here so one response can report every missing field found in a stage.
			// Each failed check also sets the status, and the last one set wins.
			StringBuilder errorBuilder = new StringBuilder();
			
			String c = request.getParameter("c");
			String parameters = request.getParameter("parameters");
			String hash = request.getParameter("hash");
			
			if (hash == null || hash.trim().length() == 0) {
				_logger.error("SSO error: missing hash value.");
				errorBuilder.append("<error>Missing hash value.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
					
			if (parameters == null || parameters.trim().length() == 0) {
				_logger.error("SSO error: missing parameters.");
				errorBuilder.append("<error>Missing required parameters.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			
			if (c == null || c.trim().length() == 0) {
				_logger.error("SSO error: no customer info.");
				errorBuilder.append("<error>Missing customer info.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(c);
			if (customer == null) {
				_logger.error("SSO error: customer does not exist.");
				errorBuilder.append("<error>Customer does not exist.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);				
			}
			
			// This is the first checkpoint: the decode below needs `parameters` and the settings
			// lookup needs `customer`, so any error so far ends the request here.
			if (errorBuilder.length() > 0) {
				response.getWriter().write(errorBuilder.toString());
				return;
			}
			String query = new String(Base64.decodeBase64(parameters.getBytes()));
			if (query == null || query.trim().length() == 0) {
				_logger.error("SSO error: no query params.");
				errorBuilder.append("<error>Missing query parameters.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				
			}
			String[] arr = query.split("&");
			Map<String, String> params = new HashMap<String, String>();
			for (String s : arr) {
				String[] al = s.split("=");
				// A pair is kept only if it splits into exactly two parts. So `flag`, `a=b=c` and
				// `email=` (whose trailing empty part `split` drops) all add no entry. Values are
				// used as decoded, with no URL decoding.
				if (al.length == 2) {
					params.put(al[0], al[1]);
				}
			}
			String userName = params.get("username");
			if (userName == null || userName.trim().length() == 0) {
				_logger.error("SSO error: no username");
				errorBuilder.append("<error>Missing required value.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			String email = params.get("email");
			if (email == null) {
				// A missing email becomes empty, so the hash string then ends in "@@".
				email = "";
			}
			SsoSetting setting = DaoManager.getInstance().getPrefDao(customer.getId()).getPrefCustomer().getSsoSetting();
			if (setting == null) {
				_logger.error("SSO error: setting not found.");
				errorBuilder.append("<error>No SSO data found.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(errorBuilder.toString());
				return;
			}
			String secret = setting.getSharedSecret();
			if (secret == null || secret.trim().length() == 0) {
				_logger.error("SSO error: shared secret error.");
				errorBuilder.append("<error>Missing required secret.</error>");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			// The expected hash is the hex SHA-1 of `secret@@username@@email`. For example, secret
			// `s`, user `u1` and no email hash the text `s@@u1@@`, and the caller must have hashed
			// the same text.
			String hash2 = DigestUtils.shaHex(secret + "@@" + userName + "@@" + email);
			// `MessageDigest.isEqual` compares every byte without stopping at the first
			// difference, so response timing does not show how much of the hash matched.
			if(!MessageDigest.isEqual(hash.getBytes("UTF-8"), hash2.getBytes("UTF-8"))) {
				_logger.error("SSO error: hash not match.");
				errorBuilder.append("<error>Failed to verify request.</error>");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);				
			}
			if (errorBuilder.length() > 0) {
				response.getWriter().write(errorBuilder.toString());
				return;
			}
			
			// A user not yet known to this customer is created on first sign-on as a validated end
			// user, with optional `displayName` and `phone` taken from the decoded parameters.
			User user = DaoManager.getInstance().getUserDao(customer.getId()).getUser(userName);
			if (user == null) {
				user = new User();
				user.setRole(User.ROLE_ENDUSER);
				user.setCustomerID(customer.getId());
				user.setValidated(true);
				user.setName(userName);
				user.setEmails(email);
				user.setDisplayName(params.get("displayName"));
				user.setPhone(params.get("phone"));
				user = DaoManager.getInstance().getUserDao(customer.getId()).addUser(user, null);
				if (user == null) {
					_logger.error("SSO error: failed to create user.");
					errorBuilder.append("<error>Failed to create user.</error>");					
				}
			}
			
			if (errorBuilder.length() > 0) {
				response.getWriter().write(errorBuilder.toString());
				return;
			}
			
			// The address check runs only when `getIpRenate` is non-null. `permitted` then decides
			// on the request's remote address.
			if (setting.getIpRenate() != null) {
				String remoteIP = request.getRemoteAddr();
				if (!setting.permitted(remoteIP)) {
					_logger.info("SSO error: remote IP not allowed. Remote IP:" + remoteIP);
					errorBuilder.append("<error>IP not allowed.</error>");					
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);					
				}
			}

			if (errorBuilder.length() > 0) {
				response.getWriter().write(errorBuilder.toString());
				return;
			}
			
			// Any existing session is dropped before a new one is made, so attributes of an
			// earlier login do not carry into this one.
			HttpSession session = request.getSession(false);
			if(session != null)
				session.invalidate();
			session = CommonServlet.createSession(request);
			session.setAttribute("CUSTOMER_ID", user.getCustomerID());
			session.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
			session.setAttribute("USER_NAME", user.getName());
			session.setAttribute("IP_ADDRESS", request.getRemoteAddr());
			if(request.getHeader("Referer") != null)
				session.setAttribute("referer", request.getHeader("Referer"));
			// The `continue` URL is URL-decoded first and then kept only if `isLocalRedirect`
			// accepts it.
			String returnURL = request.getParameter("continue");
			if (returnURL != null) {
				returnURL = URLDecoder.decode(returnURL, "UTF-8");
				if (!isLocalRedirect(returnURL, request)) {
					_logger.info("SSO: ignoring continue URL outside this site.");
					returnURL = null;
				}
			}
			// With no usable `continue` URL, the target is `vellelor.html` when both `site.server`
			// and `site.port` are set, otherwise `helpdesk.html`. For example, customer id 5 with
			// URL tail `acme` gives `helpdesk.html?c=acme`.
			if (returnURL == null) {
				String server = Dao.getProperty("site.server");
				String port = Dao.getProperty("site.port");
				boolean b = (server != null) && (port != null);
				returnURL = b ? "vellelor.html" : "helpdesk.html";
				if(customer.getId() > 0)
					returnURL += "?c=" + customer.getUrlTail();
			}
			response.sendRedirect(returnURL);			
		} catch (Exception e) {
			_logger.error("", e);
		}
	}

	// Accepts relative URLs and absolute http(s) URLs pointing to this server
	private static boolean isLocalRedirect(String url, HttpServletRequest request) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// Without a scheme, a path like `/x/y.html` has no authority and passes, while
			// `//host/x` passes only when `host` equals the request's server name.
			if (scheme == null) {
				return uri.getAuthority() == null
						|| request.getServerName().equalsIgnoreCase(uri.getHost());
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& request.getServerName().equalsIgnoreCase(uri.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
