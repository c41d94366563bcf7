/*
 * Starts a session: one GetServerData is shared by a ControlEngine listening on a newly shown
 * ControllerFrame and by a ReceiveThread polling for screen images, and stop ends the session
 * through that receiver.
 */
package com.allarel.remote.controller.ui;

import com.allarel.remote.controller.util.ControlEngine;
import com.allarel.remote.controller.util.GetServerData;

public class Controller {

	private ControllerFrame _frame;
	private boolean _isRunning = false;

	private ReceiveThread _receiver = null;

	public ControllerFrame getControllerFrame() {
		return _frame;
	}

	public void start(String url, String sessionID, boolean isColor, int interval) {
		GetServerData network = new GetServerData(url, sessionID);

		_frame = new ControllerFrame();
		_frame.setVisible(true);

		ControlEngine engine = new ControlEngine(network, this);
		_frame.addListener(engine);
		engine.start(isColor, interval);

		_receiver = new ReceiveThread(network, isColor, interval);
		_receiver.start();

		_isRunning = true;
	}

	public void stop() {
		_isRunning = false;
		System.out.println("stop applet.....................................");

		// closeSession disposes the frame it looks up itself, so the frame is disposed here only
		// when no receiver exists.
		if (_receiver != null) {
			_receiver.closeSession();
		} else {
			_frame.dispose();
		}
	}

	public boolean isRunning() {
		return _isRunning;
	}
}
