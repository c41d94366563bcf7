// STAND-IN: not part of the product. Replaces the pushlet server (pushlet.srv) that the desktop
// client's ScreenshotPanel (and the chat/command panels) join through pushlet-client.js; only what
// those panels use. It relays the browser's commands to the agent through DesktopService (cometd, as
// {action, from, to, say}) and hands the agent's answers, which the agent publishes on DesktopService's
// service channel with "to" = the browser user and "from" = its agent id, to the browser.
//
// Requests (all on pushlet.srv):
//   GET  p_event=join                         -> text: a new session id
//   POST p_event=listen&p_id=&from=&to=       binds the session to user "from" and agent "to"
//   GET  p_event=fetch&p_id=                  waits up to 20 s; text: one agent message per line,
//                                             URL-encoded (404 when the session is unknown)
//   GET  p_event=hb&p_id=                     keeps the session alive
//   GET  p_event=leave&p_id=                  ends the session, sends {action:"endChat"} to the agent
//   POST sessionID=&cmd=[&params=][&from=&to=][&action=]  a command for the agent: "screenshot" and
//        "refresh" go as action "screenshot" (say = params), other text as action "cmd" (say = the
//        text), unless an action (chat, cmd, screenshot, endChat) is given.

import com.allarel.server.servlets.cometd.DesktopService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;

public class PushletStubServlet extends HttpServlet {
	private static final long FETCH_WAIT = 20000;
	private static final long SESSION_IDLE = 120000;

	private final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
	private volatile boolean _listening;

	private static class Session {
		String from;
		String to;
		long seen = System.currentTimeMillis();
		final List<String> messages = new ArrayList<String>();
	}

	/** Hears the agents' answers on DesktopService's service channel, once cometd is up. */
	private synchronized void listen() {
		if (_listening) {
			return;
		}
		BayeuxServer bayeux = (BayeuxServer) getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
		if (bayeux == null) {
			return;
		}
		bayeux.createIfAbsent(DesktopService.SERVICE_CHANNEL);
		bayeux.getChannel(DesktopService.SERVICE_CHANNEL).addListener(new ServerChannel.MessageListener() {
			public boolean onMessage(ServerSession from, ServerChannel channel, ServerMessage.Mutable message) {
				Map<String, Object> data = message.getDataAsMap();
				if (data != null) {
					deliver(String.valueOf(data.get("from")), String.valueOf(data.get("to")), data.get("say"));
				}
				return true;
			}
		});
		_listening = true;
	}

	/** An agent's message to a user goes to that user's sessions with that agent. */
	void deliver(String agentID, String user, Object say) {
		if (say == null) {
			return;
		}
		for (Session session : _sessions.values()) {
			if (user.equals(session.from) && agentID.equals(session.to)) {
				synchronized (session) {
					session.messages.add(String.valueOf(say));
					session.notifyAll();
				}
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		listen();
		String event = request.getParameter("p_event");
		if ("join".equals(event)) {
			long now = System.currentTimeMillis();
			for (Iterator<Session> it = _sessions.values().iterator(); it.hasNext();) {
				if (now - it.next().seen > SESSION_IDLE) {
					it.remove();
				}
			}
			String id = UUID.randomUUID().toString();
			_sessions.put(id, new Session());
			response.getWriter().write(id);
			return;
		}
		String id = event == null ? request.getParameter("sessionID") : request.getParameter("p_id");
		Session session = id == null ? null : _sessions.get(id);
		if (session == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no pushlet session " + id);
			return;
		}
		session.seen = System.currentTimeMillis();
		if (request.getParameter("from") != null) {
			session.from = request.getParameter("from");
		}
		if (request.getParameter("to") != null) {
			session.to = request.getParameter("to");
		}
		if ("fetch".equals(event)) {
			StringBuilder out = new StringBuilder();
			synchronized (session) {
				if (session.messages.isEmpty()) {
					try {
						session.wait(FETCH_WAIT);
					} catch (InterruptedException e) {
					}
				}
				for (String message : session.messages) {
					out.append(URLEncoder.encode(message, "UTF-8")).append('\n');
				}
				session.messages.clear();
			}
			response.getWriter().write(out.toString());
		} else if ("leave".equals(event)) {
			_sessions.remove(id);
			send(session, "endChat", null);
			synchronized (session) {
				session.notifyAll();
			}
		} else if (event == null) {
			String cmd = request.getParameter("cmd");
			String action = request.getParameter("action");
			if (action != null) {
				send(session, action, cmd);
			} else if ("screenshot".equals(cmd) || "refresh".equals(cmd)) {
				send(session, "screenshot", request.getParameter("params"));
			} else {
				send(session, "cmd", cmd);
			}
		}
		// "listen" and "hb" only bind / touch the session
	}

	private static void send(Session session, String action, String say) {
		if (session.to == null) {
			return;
		}
		HashMap<String, String> msg = new HashMap<String, String>();
		msg.put("action", action);
		msg.put("from", session.from);
		msg.put("to", session.to);
		msg.put("say", say == null ? "" : say);
		HashSet<String> targets = new HashSet<String>();
		targets.add(session.to);
		DesktopService.sendMessage(msg, targets, null);
	}
}
