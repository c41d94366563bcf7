package com.rds.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Frame codec, one instance per session. A frame is the ints: type (0 whole screen, 1 changed
 * rectangle), x, y, width, height of the rectangle, then its pixels row by row (0xFFRRGGBB); the
 * frame is deflated by the zipper for transfer. The screen size and capture id travel beside it
 * (HTTP headers Capture-Width, Capture-Height, Capture-ID).
 */
public class CompressUtil {
	static final int FULL = 0;
	static final int REGION = 1;

	private static final Map<String, CompressUtil> _instances = new HashMap<String, CompressUtil>();
	private static final Zipper _zipper = new Zipper();

	/** Id of the last frame decoded by this session, -1 before the first. */
	private int _previousCaptureID = -1;

	/** Screen sent by the last compressZip, the base of the next changed rectangle. */
	private int[] _sentData;
	private int _sentWidth;
	private int _sentHeight;

	private CompressUtil() {
	}

	public static synchronized CompressUtil getInstance(String sessionID) {
		CompressUtil instance = _instances.get(sessionID);
		if (instance == null) {
			instance = new CompressUtil();
			_instances.put(sessionID, instance);
		}
		return instance;
	}

	public static Zipper getZipper() {
		return _zipper;
	}

	public int getPreviousCaptureID() {
		return _previousCaptureID;
	}

	/**
	 * Reads an unzipped frame of a width x height screen; its rectangle must lie inside the screen.
	 */
	public ScreenData decompressZip(BytesBuffer data, int captureID, int width, int height) {
		int type = data.getInt();
		int x = data.getInt();
		int y = data.getInt();
		int regionWidth = data.getInt();
		int regionHeight = data.getInt();
		if (type != FULL && type != REGION || x < 0 || y < 0 || regionWidth < 0 || regionHeight < 0
				|| x + regionWidth > width || y + regionHeight > height
				|| type == FULL && (regionWidth != width || regionHeight != height)) {
			throw new IllegalArgumentException("Bad frame " + type + " " + x + "," + y + " " + regionWidth + "x"
					+ regionHeight + " for screen " + width + "x" + height);
		}
		int[] pixels = new int[regionWidth * regionHeight];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = data.getInt();
		}
		_previousCaptureID = captureID;
		return new ScreenData(type == FULL, width, height, x, y, regionWidth, regionHeight, pixels);
	}

	/**
	 * Encodes the image as an unzipped frame: the whole screen when fullImage is set, on the first
	 * call or after a size change, else the rectangle that changed since the last call (0 x 0 when
	 * nothing changed).
	 */
	public BytesBuffer compressZip(BufferedImage image, boolean fullImage) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] |= 0xFF000000;
		}
		boolean full = fullImage || _sentData == null || _sentWidth != width || _sentHeight != height;
		int left = 0, top = 0, right = width, bottom = height;
		if (!full) {
			left = width;
			top = height;
			right = 0;
			bottom = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (pixels[y * width + x] != _sentData[y * width + x]) {
						left = Math.min(left, x);
						right = Math.max(right, x + 1);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y + 1);
					}
				}
			}
			if (right == 0) {
				left = top = 0;
			}
		}
		int regionWidth = right - left;
		int regionHeight = bottom - top;
		BytesBuffer frame = new BytesBuffer(4 * (5 + regionWidth * regionHeight));
		frame.putInt(full ? FULL : REGION);
		frame.putInt(left);
		frame.putInt(top);
		frame.putInt(regionWidth);
		frame.putInt(regionHeight);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				frame.putInt(pixels[y * width + x]);
			}
		}
		_sentData = pixels;
		_sentWidth = width;
		_sentHeight = height;
		return frame;
	}

	/**
	 * Deflate / inflate of whole frames.
	 */
	public static class Zipper {
		public BytesBuffer zip(BytesBuffer data) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				OutputStream out = new DeflaterOutputStream(bytes);
				out.write(data.toBytes());
				out.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return new BytesBuffer(bytes.toByteArray());
		}

		public BytesBuffer unzip(BytesBuffer data) throws IOException {
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(data.toBytes()));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				bytes.write(buf, 0, len);
			}
			return new BytesBuffer(bytes.toByteArray());
		}
	}
}
