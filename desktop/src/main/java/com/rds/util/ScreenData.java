package com.rds.util;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One decoded frame: either the whole screen or the changed rectangle of it. Applying it to a
 * session's previous screen (kept here per session id) gives the picture to show.
 */
public class ScreenData {
	/**
	 * Put in the first cell of a session's previous data when a frame could not be applied, so the
	 * receiver asks for a full image next.
	 */
	static final int INVALID = Integer.MAX_VALUE;

	private static final Map<String, int[]> _previousData = new ConcurrentHashMap<String, int[]>();

	private final boolean _full;
	private final int _width;
	private final int _height;
	private final int _x;
	private final int _y;
	private final int _regionWidth;
	private final int _regionHeight;
	/** Region pixels row by row, 0xFFRRGGBB. */
	private final int[] _pixels;

	ScreenData(boolean full, int width, int height, int x, int y, int regionWidth, int regionHeight, int[] pixels) {
		_full = full;
		_width = width;
		_height = height;
		_x = x;
		_y = y;
		_regionWidth = regionWidth;
		_regionHeight = regionHeight;
		_pixels = pixels;
	}

	/**
	 * The screen of this session after this frame, which becomes the session's previous data; with
	 * regionOnly just the changed rectangle, leaving the session untouched. A changed-region frame
	 * without a matching previous screen marks the session invalid and throws.
	 */
	public BufferedImage createScreenCapture(boolean regionOnly, String sessionID, boolean isColor) {
		if (regionOnly) {
			return toImage(_pixels, _regionWidth, _regionHeight, isColor);
		}
		int[] screen;
		if (_full) {
			screen = _pixels.clone();
		} else {
			screen = _previousData.get(sessionID);
			if (screen == null || screen[0] == INVALID || screen.length != _width * _height) {
				_previousData.put(sessionID, new int[] { INVALID });
				throw new IllegalStateException("No previous screen to apply the changed region to: " + sessionID);
			}
			for (int row = 0; row < _regionHeight; row++) {
				System.arraycopy(_pixels, row * _regionWidth, screen, (_y + row) * _width + _x, _regionWidth);
			}
		}
		_previousData.put(sessionID, screen);
		return toImage(screen, _width, _height, isColor);
	}

	private static BufferedImage toImage(int[] pixels, int width, int height, boolean isColor) {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		if (width == 0 || height == 0) {
			return img;
		}
		int[] shown = pixels;
		if (!isColor) {
			shown = new int[pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				int gray = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
				shown[i] = (gray << 16) | (gray << 8) | gray;
			}
		}
		img.setRGB(0, 0, width, height, shown, 0, width);
		return img;
	}

	/**
	 * The session's last screen (0xFFRRGGBB pixels), null when none; a first cell of
	 * Integer.MAX_VALUE means it is unusable.
	 */
	public static int[] getPreviousData(String sessionID) {
		return _previousData.get(sessionID);
	}

	public static void resetPreviousData(String sessionID) {
		_previousData.remove(sessionID);
	}
}
