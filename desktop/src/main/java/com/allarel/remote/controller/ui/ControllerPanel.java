/*
 * Swing panel that paints the latest capture at its top-left corner, or an info message when none
 * is held; captures from any thread are handed to the event thread, which resizes the panel when
 * their dimensions change and then repaints.
 */
package com.allarel.remote.controller.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ControllerPanel extends JPanel {

	private BufferedImage _captureImage;
	/**
	 * -1 means no capture has been seen, so the first capture always takes the resize branch.
	 */
	private int _captureWidth = -1;
	private int _captureHeight = -1;
	private String _infoText = "Waiting for data ...";

	public ControllerPanel() {
		setOpaque(true);
	}

	public void setInfoText(String text) {
		_infoText = text;
		// Dropping the image makes paintComponent fall back to the text, but no repaint is
		// requested here.
		_captureImage = null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (_captureImage != null) {
			g.drawImage(_captureImage, 0, 0, this);
		} else {
			g.drawString(_infoText, 30, 30);
		}
	}

	public void onCaptureUpdated(final BufferedImage captureImage) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int captureWidth = captureImage.getWidth();
				int captureHeight = captureImage.getHeight();

				if (_captureWidth != captureWidth || _captureHeight != captureHeight) {
					_captureImage = null;
					_captureWidth = captureWidth;
					_captureHeight = captureHeight;

					Dimension size = new Dimension(captureWidth, captureHeight);
					setSize(size);
					setPreferredSize(size);
				}

				_captureImage = captureImage;

				repaint();
			}
		});
	}
}
