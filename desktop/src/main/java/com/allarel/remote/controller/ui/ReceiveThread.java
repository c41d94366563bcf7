/*
 * Background thread that polls the server for compressed screen updates, decodes them and passes
 * the image to the controller frame. Each pass asks for a full image when the session has no
 * previous screen data or its first value is Integer.MAX_VALUE, sends the last capture ID and
 * session ID as headers, then inspects the same Properties object. A response with No-Data or
 * without Capture-ID is skipped unless deny is "true", which closes the session. Passes repeat
 * every interval milliseconds until stopIt sets the exit flag.
 */
package com.allarel.remote.controller.ui;

import com.allarel.remote.controller.ControllerMain;
import com.allarel.remote.controller.util.GetServerData;
import com.rds.util.BytesBuffer;
import com.rds.util.CompressUtil;
import com.rds.util.ScreenData;

import java.awt.image.BufferedImage;
import java.util.Properties;

class ReceiveThread extends Thread {

	private boolean _toExit = false;
	private boolean _isColor = true;
	private GetServerData _getter = null;

	private String _sessionID = null;

	private int _interval;

	public ReceiveThread(GetServerData getter, boolean isColor, int interval) {
		_getter = getter;
		_sessionID = _getter.getSessionID();
		_interval = interval;
		_isColor = isColor;

	}

	public void closeSession() {

		System.out.println("Session finished. To exit...sessionID:" + _sessionID);

		stopIt();

		ScreenData.resetPreviousData(_sessionID);
		System.out.println("Previous data has been reset.");

		ControllerFrame frame = ControllerMain.getController().getControllerFrame();
		if (frame != null) {
			frame.getControllerPanel().setInfoText("User session has been closed.");
			try {
				// Leaves the closing message in place for about a second before the frame is
				// disposed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			frame.dispose();
		}
	}

	private synchronized void receivingLoop() {
		while (true) {
			try {
				if (_toExit) {
					break;
				}

				int[] prevData = ScreenData.getPreviousData(_sessionID);
				boolean requestFullImage = prevData == null || prevData[0] == Integer.MAX_VALUE;

				Properties headers = new Properties();
				CompressUtil compressor = CompressUtil.getInstance(_sessionID);
				int previousCaptureID = compressor.getPreviousCaptureID();
				headers.setProperty("Capture-ID", String.valueOf(previousCaptureID));
				headers.setProperty("Session-ID", _sessionID);
				byte[] ret = _getter.getHttpData(requestFullImage, headers);

				if (headers.getProperty("No-Data") != null || headers.getProperty("Capture-ID") == null) {
					if ("true".equals(headers.getProperty("deny"))) {
						closeSession();

						break;
					}
				} else {
					BytesBuffer zipped = new BytesBuffer(ret);
					BytesBuffer unzipped = CompressUtil.getZipper().unzip(zipped);
					int captureID = Integer.parseInt(headers.getProperty("Capture-ID"));
					int width = Integer.parseInt(headers.getProperty("Capture-Width"));
					int height = Integer.parseInt(headers.getProperty("Capture-Height"));
					// A capture ID equal to the one sent means the screen is unchanged, so nothing
					// is decoded.
					if (captureID != previousCaptureID) {
						ScreenData screenData = compressor.decompressZip(unzipped, captureID, width, height);
						onDeCompressed(screenData, _sessionID, _isColor);
					}
				}
				try {
					// wait releases this object's monitor, held because receivingLoop is
					// synchronized, and returns after _interval ms; an interval of 0 would wait
					// until notified.
					wait(_interval);
				} catch (Exception e) {
				}
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
	}

	public void run() {
		_toExit = false;
		receivingLoop();
	}

	public void stopIt() {
		_toExit = true;
		try {
			_getter.shutdown();
		} catch (Exception e) {
			System.err.println("Couldn't shut down getter");
		}
	}

	public static void onDeCompressed(ScreenData screenData, String sessionID, boolean isColor) {

		BufferedImage img = null;

		img = screenData.createScreenCapture(false, sessionID, isColor);

		ControllerFrame frame = ControllerMain.getController().getControllerFrame();
		frame.onCaptureUpdated(img);
	}
}
