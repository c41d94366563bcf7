/*
 * Base servlet that finds the calling user, first from a login cookie and then from the session,
 * and reads the customer ID from the session. Subclasses call getUser before loading per-customer
 * data.
 */
package com.fentenia.server.servlets;

import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.UserDao;
import com.fentenia.util.SimpleEncrypt;
import com.fentenia.web.server.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * 网页端一些Servlet的基类
 */
public class ServletBase extends HttpServlet implements ServiceConstants {
	
	
	/**
	 * Shared logger, also used by subclasses for caught exceptions.
	 */
	static Log _logger = LogFactory.getLog(ServletBase.class);
	
	protected User getUser(HttpServletRequest req) throws UnsupportedEncodingException {
		Cookie cks[] = req.getCookies();
		if (cks != null) {
			for (Cookie ck: cks) {
				if ("_HeLPdEsK_".equals(ck.getName())){
					String ckValue = URLDecoder.decode(ck.getValue(), "UTF-8"); 
					// The decoded cookie must split into three tab-separated parts: customer ID,
					// user name and password value. The user is accepted only when the stored
					// password equals the third part; otherwise the session is tried.
					String[] values = SimpleEncrypt.getInstance().strCode(ckValue, "DECODE").split("\\t");
					if ( values.length == 3) {
						String strCID = values[0];
						User user = DaoManager.getInstance().getUserDao(Long.parseLong(strCID)).getUser(values[1]);
						if (user != null && user.getPassword().equals(values[2])) {
							return user;
						}
					}
				}
			}
		}
		return getUserFromSession(req);
	}
	
	/**
	 * Reads the name and customer ID from session attributes; returns null without a session or
	 * when no DAO exists for that ID.
	 */
	private User getUserFromSession(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session != null) {
			String name = (String) session.getAttribute("USER_NAME");
			Long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
			UserDao dao = DaoManager.getInstance().getUserDao(cid);
			if (dao == null) return null;
			return dao.getUser(name);
		} 
		return null;
	}
	
	
	/**
	 * Returns -1 without a session or a CUSTOMER_ID attribute; this reads a different attribute
	 * than getUserFromSession does.
	 */
	public long getCustomerID(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session != null) {
			Object o = session.getAttribute("CUSTOMER_ID");
			if (o != null) {
				return ((Long)o).longValue();
			}
		}
		return -1;
	}
	

}
