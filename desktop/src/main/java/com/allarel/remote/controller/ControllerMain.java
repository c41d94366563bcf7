package com.allarel.remote.controller;

import java.applet.Applet;

import com.allarel.remote.controller.ui.Controller;

/**
 * The remote desktop applet (desktop/applet.jar). Parameters: id (agent id), color ("true" for
 * colour, else grayscale), interval (ms between polls). It opens the viewer window on
 * RemoteImageServlet.hd beside its code base; the agent id serves as the session id.
 */
public class ControllerMain extends Applet {
	private static Controller _controller;

	public static Controller getController() {
		return _controller;
	}

	@Override
	public void start() {
		String id = getParameter("id");
		boolean isColor = "true".equals(getParameter("color"));
		int interval = Integer.parseInt(getParameter("interval"));
		String url = getCodeBase().toString() + "RemoteImageServlet.hd?agentID=" + id;
		_controller = new Controller();
		_controller.start(url, id, isColor, interval);
	}

	@Override
	public void stop() {
		if (_controller != null && _controller.isRunning()) {
			_controller.stop();
		}
	}
}
