package com.allarel.remote.controller.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import com.allarel.remote.controller.ui.Controller;

/**
 * Collects mouse and keyboard input on the viewer and posts it to the agent through the server,
 * one batch per interval. Each event is a text line named after the java.awt.Robot call that
 * replays it: "mouseMove x y", "mousePress x y button", "mouseRelease x y button",
 * "mouseWheel x y rotation", "keyPress keyCode", "keyRelease keyCode" (button 1-3, AWT key codes,
 * screen pixels). The first batch starts with "start color interval".
 */
public class ControlEngine implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	private final GetServerData _network;
	private final Controller _controller;
	private final StringBuilder _events = new StringBuilder();

	public ControlEngine(GetServerData network, Controller controller) {
		_network = network;
		_controller = controller;
	}

	/**
	 * Queues the start line and sends queued events every interval ms until the viewer window is
	 * disposed.
	 */
	public void start(boolean isColor, final int interval) {
		add("start " + isColor + " " + interval);
		Thread sender = new Thread("ControlEngine") {
			public void run() {
				do {
					String batch;
					synchronized (_events) {
						batch = _events.toString();
						_events.setLength(0);
					}
					if (batch.length() > 0) {
						try {
							_network.sendEvents(batch);
						} catch (Exception e) {
							System.err.println("Couldn't send input events: " + e);
						}
					}
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						return;
					}
				} while (_controller.getControllerFrame() != null && _controller.getControllerFrame().isDisplayable());
			}
		};
		sender.setDaemon(true);
		sender.start();
	}

	private void add(String event) {
		synchronized (_events) {
			_events.append(event).append('\n');
		}
	}

	public void mousePressed(MouseEvent e) {
		add("mousePress " + e.getX() + " " + e.getY() + " " + e.getButton());
	}

	public void mouseReleased(MouseEvent e) {
		add("mouseRelease " + e.getX() + " " + e.getY() + " " + e.getButton());
	}

	public void mouseMoved(MouseEvent e) {
		add("mouseMove " + e.getX() + " " + e.getY());
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		add("mouseWheel " + e.getX() + " " + e.getY() + " " + e.getWheelRotation());
	}

	public void keyPressed(KeyEvent e) {
		add("keyPress " + e.getKeyCode());
	}

	public void keyReleased(KeyEvent e) {
		add("keyRelease " + e.getKeyCode());
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
