package com.allarel.remote.controller.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.allarel.remote.controller.ControllerMain;
import com.allarel.remote.controller.util.ControlEngine;

/**
 * The viewer window: the remote screen in a scroll pane. Closing it stops the controller.
 */
public class ControllerFrame extends JFrame {
	private final ControllerPanel _panel = new ControllerPanel();
	private int _width = -1;
	private int _height = -1;

	public ControllerFrame() {
		super("Remote Desktop");
		_panel.setPreferredSize(new Dimension(400, 300));
		_panel.setFocusable(true);
		getContentPane().add(new JScrollPane(_panel));
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Controller controller = ControllerMain.getController();
				if (controller != null && controller.isRunning()) {
					controller.stop();
				} else {
					dispose();
				}
			}
		});
		pack();
	}

	/**
	 * Input on the screen picture goes to the engine.
	 */
	public void addListener(ControlEngine engine) {
		_panel.addMouseListener(engine);
		_panel.addMouseMotionListener(engine);
		_panel.addMouseWheelListener(engine);
		_panel.addKeyListener(engine);
		_panel.requestFocusInWindow();
	}

	public ControllerPanel getControllerPanel() {
		return _panel;
	}

	/**
	 * Shows the image; when the remote screen size changes the window is fitted to it, within the
	 * local screen.
	 */
	public void onCaptureUpdated(BufferedImage img) {
		_panel.onCaptureUpdated(img);
		if (img.getWidth() != _width || img.getHeight() != _height) {
			_width = img.getWidth();
			_height = img.getHeight();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pack();
					Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
					setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
					_panel.requestFocusInWindow();
				}
			});
		}
	}
}
