/*
 * Serves the stored HTML of a ticket description or a ticket comment, chosen by the `type`
 * parameter and the numeric `id`, to a user resolved by `getUser`. Unless `img=show` is given,
 * image sources are stripped and a link that repeats the request with `img=show` is put above the
 * content. `escapeAttribute` makes that link's URL fit inside the href attribute.
 */
package com.fentenia.server.servlets;

import com.common.server.ServerBundle;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TicketServlet extends ServletBase {
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		User user = getUser(request);
		if(user == null)
			return;
		String type = request.getParameter("type");	
		String sid = request.getParameter("id");
		boolean showImage = "show".equals(request.getParameter("img"));
		// If `id` is missing or not a number, the parse error is only logged and the lookup runs
		// with -1.
		long id = -1;
		try{
			id = Long.parseLong(sid);
		} catch (NumberFormatException e){
			_logger.error("", e);
		}
		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		// The two branches differ only in how the text is fetched. Any other `type` writes an
		// empty body.
		if("ticket".equals(type)){
			Ticket ticket = DaoManager.getInstance().getTicketDao(user.getCustomerID()).
				getTicketSummary(id);
			String s = TicketFile.getDescription(ticket);
			
			if(s != null){				
				PrintWriter w = response.getWriter();
				if (!showImage) {
					int len = s.length();
					// Both regexes remove image references: `<img src="a.png">` becomes `<img >`,
					// and CSS `url(b.png)` is replaced by a space.
					s = s.replaceAll("\\s+src=\"?[^>,\\s]+\"?\\s*", " ");
					s = s.replaceAll("url\\(\"?[^>,\\s]+\"?\\)\\s*", " ");
					int len2 = s.length();
					// A shorter string means something was stripped. Only then is the "show
					// images" link added.
					if (len2 < len) {
						s = "<a href=\"" + escapeAttribute(request.getRequestURI() + "?" + request.getQueryString()) +
								"&img=show\">" + ServerBundle.getMessage("Show_Images") + "</a>" +
								"<br>" + s;
					}
				}
				w.print(s);				
			}
		} else if("comment".equals(type)){
			TicketComment comment = DaoManager.getInstance().getTicketDao(user.getCustomerID()).
				getTicketComment(id);
			String s = comment.getContent();
			if(s != null){
				PrintWriter w = response.getWriter();
				if (!showImage) {
					int len = s.length();
					s = s.replaceAll("\\s+src=\"?[^>,\\s]+\"?\\s*", " ");
					s = s.replaceAll("url\\(\"?[^>,\\s]+\"?\\)\\s*", " ");
					int len2 = s.length();
					if (len2 < len) {
						s = "<a href=\"" + escapeAttribute(request.getRequestURI() + "?" + request.getQueryString()) +
								"&img=show\">" + ServerBundle.getMessage("Show_Images") + "</a>" +
								"<br>" + s;
					}
				}
				w.print(s);				
			}
		}
	}

	// Escapes text placed inside a double-quoted HTML attribute
	private static String escapeAttribute(String value) {
		// `&` must be replaced first so the entities made by later replacements are not escaped
		// again. For example, `"` becomes `&quot;`, not `&amp;quot;`.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
