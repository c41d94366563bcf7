/*
 * Answers GET requests by writing either an announcement's content or a FAQ's answer as UTF-8
 * HTML, depending on the "act" parameter. Ids are parsed by getId, and an absent or unparseable id
 * turns into -1, which leaves the response body empty. Any other "act" value also produces an
 * empty body.
 */
package com.vellelor.web.server;

import com.fentenia.data.FAQ;
import com.fentenia.server.DaoManager;
import com.vellelor.web.shared.Announcement;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class VelleLorServlet extends HttpServlet {

	static Log _logger = LogFactory.getLog(VelleLorServlet.class);

	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		try {
			String action = req.getParameter("act");
			// Type and encoding are set before getWriter is called, because the writer's charset
			// is fixed at that call.
			res.setContentType("text/html");
			res.setCharacterEncoding("utf-8");

			if ("announcement".equals(action)) {
				long id = getId(req.getParameter("id"));
				if (id != -1) {
					PrintWriter w = res.getWriter();
					Announcement announcement = DaoManager.getInstance()
							.getCustomerDao().getAnnouncement(id);
					if (announcement != null) {
						w.print(announcement.getContent());
					}
				}
			} else if ("faq".equals(action)) {
				long id = getId(req.getParameter("id"));
				// The FAQ DAO is chosen by the "cid" parameter. Only the FAQ id is tested against
				// -1 before the lookup.
				long cid = getId(req.getParameter("cid"));
				if (id != -1) {
					PrintWriter w = res.getWriter();
					FAQ faq = DaoManager.getInstance().getFAQDao(cid)
							.getFAQ(id);
					if (faq != null) {
						w.print(faq.getAnswer());
					}
				}
			}
		} catch (IOException e) {
			_logger.error("", e);
		}
	}

	/**
	 * Turns "42" into 42. A null value becomes -1 without logging, and a non-numeric one such as
	 * "abc" is logged and becomes -1.
	 */
	private long getId(String id) {
		if (id == null) {
			return -1;
		} else {
			try {
				return Long.parseLong(id);
			} catch (NumberFormatException nfe) {
				_logger.error("", nfe);
				return -1;
			}
		}
	}
}
