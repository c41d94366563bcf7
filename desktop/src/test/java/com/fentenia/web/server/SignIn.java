package com.fentenia.web.server;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;

import com.common.server.TestServer;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

/**
 * Test helper for the help-desk jobs run against TestServer: users created once through UserDao
 * (as the product stores them: md5 password), and container sessions signed in as a user with
 * the attributes LoginServlet sets.
 */
public final class SignIn {
	private SignIn() {
	}

	/** Runs call with the web application's class loader, through which JNDI (jdbc/ds) resolves. */
	public static <T> T inWebApp(Callable<T> call) throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader own = t.getContextClassLoader();
		t.setContextClassLoader(TestServer.context().getLoader().getClassLoader());
		try {
			return call.call();
		} finally {
			t.setContextClassLoader(own);
		}
	}

	/**
	 * The help desk's administrator (role 0) of customer 0 that these tests share, so that the
	 * unlicensed edition keeps its single administrator seat.
	 */
	public static User admin() throws Exception {
		return user(0, "hdadmin", "secret", User.ROLE_ROOT);
	}

	/** The user of that name in customer cid, added through UserDao when missing. */
	public static User user(final long cid, final String name, final String password, final int role) throws Exception {
		TestServer.start();
		return inWebApp(() -> {
			User u = DaoManager.getInstance().getUserDao(cid).getUser(name);
			if (u != null)
				return u;
			u = new User();
			u.setName(name);
			u.setPassword(DigestUtils.md5Hex(password));
			u.setRole(role);
			u.setCustomerID(cid);
			u.setValidated(true);
			return DaoManager.getInstance().getUserDao(cid).addUser(u, null);
		});
	}

	/** A new container session signed in as user (in its own customer). */
	public static HttpSession session(User user) {
		HttpSession s = TestServer.newSession();
		s.setAttribute("CUSTOMER_ID", user.getCustomerID());
		s.setAttribute("USER_CUSTOMER_ID", user.getCustomerID());
		s.setAttribute("USER_NAME", user.getName());
		return s;
	}

	/** The cookie a browser sends for that session. */
	public static String[] cookie(HttpSession s) {
		return new String[] {"JSESSIONID=" + s.getId()};
	}
}
