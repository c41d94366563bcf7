package com.allarel.server.servlets;

import com.allarel.server.servlets.cometd.DesktopService;
import com.rds.util.BytesBuffer;
import com.rds.util.CompressUtil;
import com.rds.util.ScreenData;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Screen images between an agent and the browser / remote desktop viewer, all on
 * RemoteImageServlet.hd with the agentID parameter:
 * <ul>
 * <li>POST screenshot=true (agent): the body is the screenshot image, kept with its content type;
 * GET screenshot=true (browser) returns the last one.</li>
 * <li>POST (agent): a zipped frame (CompressUtil) with headers Capture-ID, Capture-Width,
 * Capture-Height. The reply body holds the viewer's input event lines queued since; header
 * Full-Image: true asks for a whole-screen frame next (a changed region could not be applied),
 * Stop: true tells the agent no viewer has polled for VIEWER_TIMEOUT ms.</li>
 * <li>POST deny=true (agent): the remote control was refused or ended on the PC; the viewer's next
 * poll is answered with deny: true.</li>
 * <li>GET full=true|false (viewer) with headers Session-ID and Capture-ID (id of the frame it
 * shows): the agent's current screen encoded for this session (the whole screen when full=true or
 * when the viewer does not hold the last frame sent to it, else the changed region), with headers
 * Capture-ID, Capture-Width, Capture-Height; No-Data: true when there is nothing new.</li>
 * <li>POST action=input (viewer): input event lines (see ControlEngine) queued for the agent; a
 * line "start color interval" is sent to the agent over cometd instead, as
 * {action: "remoteDesktop", agentID, color, interval}, asking it to start posting frames.</li>
 * </ul>
 */
public class RemoteImageServlet extends HttpServlet {
	static Log _logger = LogFactory.getLog(RemoteImageServlet.class);

	static final long VIEWER_TIMEOUT = 10000;

	private final ConcurrentHashMap<String, AgentScreen> _screens = new ConcurrentHashMap<String, AgentScreen>();

	private static class AgentScreen {
		byte[] screenshot;
		String screenshotType;
		BufferedImage image;
		int captureID = -1;
		/** Capture id last sent to each viewer session. */
		Map<String, Integer> sent = new HashMap<String, Integer>();
		StringBuilder events = new StringBuilder();
		long viewerPolled;
		boolean denied;
	}

	private AgentScreen getScreen(String agentID) {
		AgentScreen screen = _screens.get(agentID);
		if (screen == null) {
			screen = new AgentScreen();
			AgentScreen old = _screens.putIfAbsent(agentID, screen);
			if (old != null) {
				screen = old;
			}
		}
		return screen;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String agentID = request.getParameter("agentID");
		if (agentID == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "agentID missing");
			return;
		}
		AgentScreen screen = getScreen(agentID);
		if ("true".equals(request.getParameter("screenshot"))) {
			byte[] image;
			String type;
			synchronized (screen) {
				image = screen.screenshot;
				type = screen.screenshotType;
			}
			if (image == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "no screenshot of agent " + agentID);
				return;
			}
			response.setHeader("Cache-Control", "no-cache");
			response.setContentType(type);
			response.setContentLength(image.length);
			response.getOutputStream().write(image);
			return;
		}

		String session = request.getHeader("Session-ID") == null ? agentID : request.getHeader("Session-ID");
		boolean full = "true".equals(request.getParameter("full"));
		int viewerCaptureID = toInt(request.getHeader("Capture-ID"), -1);
		byte[] zipped;
		synchronized (screen) {
			screen.viewerPolled = System.currentTimeMillis();
			if (screen.denied) {
				_screens.remove(agentID);
				response.setHeader("No-Data", "true");
				response.setHeader("deny", "true");
				return;
			}
			if (screen.image == null || !full && viewerCaptureID == screen.captureID) {
				response.setHeader("No-Data", "true");
				return;
			}
			Integer sentID = screen.sent.get(session);
			boolean fullImage = full || sentID == null || sentID != viewerCaptureID;
			CompressUtil encoder = CompressUtil.getInstance("RemoteImageServlet:" + agentID + ":" + session);
			zipped = CompressUtil.getZipper().zip(encoder.compressZip(screen.image, fullImage)).toBytes();
			screen.sent.put(session, screen.captureID);
			response.setHeader("Capture-ID", String.valueOf(screen.captureID));
			response.setHeader("Capture-Width", String.valueOf(screen.image.getWidth()));
			response.setHeader("Capture-Height", String.valueOf(screen.image.getHeight()));
		}
		response.setContentType("application/octet-stream");
		response.setContentLength(zipped.length);
		response.getOutputStream().write(zipped);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String agentID = request.getParameter("agentID");
		if (agentID == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "agentID missing");
			return;
		}
		AgentScreen screen = getScreen(agentID);
		if ("true".equals(request.getParameter("screenshot"))) {
			byte[] image = IOUtils.toByteArray(request.getInputStream());
			synchronized (screen) {
				screen.screenshot = image;
				screen.screenshotType = request.getContentType() == null ? "image/png" : request.getContentType();
			}
		} else if ("input".equals(request.getParameter("action"))) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("start ")) {
					String[] parts = line.split(" ");
					synchronized (screen) {
						screen.viewerPolled = System.currentTimeMillis();
						screen.denied = false;
						screen.events.setLength(0);
					}
					HashMap<String, String> msg = new HashMap<String, String>();
					msg.put("action", "remoteDesktop");
					msg.put("agentID", agentID);
					msg.put("color", parts[1]);
					msg.put("interval", parts[2]);
					HashSet<String> targets = new HashSet<String>();
					targets.add(agentID);
					DesktopService.sendMessage(msg, targets, null);
				} else if (line.length() > 0) {
					synchronized (screen) {
						screen.events.append(line).append('\n');
					}
				}
			}
		} else if ("true".equals(request.getParameter("deny"))) {
			synchronized (screen) {
				screen.denied = true;
			}
		} else {
			receiveFrame(agentID, screen, request, response);
		}
	}

	private void receiveFrame(String agentID, AgentScreen screen, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		int captureID = toInt(request.getHeader("Capture-ID"), -1);
		int width = toInt(request.getHeader("Capture-Width"), -1);
		int height = toInt(request.getHeader("Capture-Height"), -1);
		byte[] body = IOUtils.toByteArray(request.getInputStream());
		String events;
		synchronized (screen) {
			String key = "RemoteImageServlet:" + agentID;
			try {
				BytesBuffer frame = CompressUtil.getZipper().unzip(new BytesBuffer(body));
				ScreenData data = CompressUtil.getInstance(key).decompressZip(frame, captureID, width, height);
				screen.image = data.createScreenCapture(false, key, true);
				screen.captureID = captureID;
			} catch (IOException | RuntimeException e) {
				// a changed region without the screen it applies to, or a damaged frame
				_logger.warn("Frame " + captureID + " of agent " + agentID + " not applied: " + e);
				response.setHeader("Full-Image", "true");
			}
			if (System.currentTimeMillis() - screen.viewerPolled > VIEWER_TIMEOUT) {
				response.setHeader("Stop", "true");
			}
			events = screen.events.toString();
			screen.events.setLength(0);
		}
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write(events);
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
