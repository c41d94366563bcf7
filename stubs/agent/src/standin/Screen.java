// STAND-IN: not part of the product. The agent's display, read with java.awt.Robot (e.g. under Xvfb):
// screenshots and remote-desktop frames posted to RemoteImageServlet.hd, viewer input replayed.
package standin;

import com.rds.util.CompressUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * RemoteImageServlet protocol (agent side): POST ?screenshot=true&agentID= with the PNG as body;
 * POST ?agentID= with a zipped CompressUtil frame and headers Capture-ID, Capture-Width,
 * Capture-Height, whose reply holds the viewer's input lines and may carry Full-Image: true or
 * Stop: true.
 */
public class Screen {
	private static Logger _logger = Logger.getLogger(Screen.class.getName());

	private final String _servletURL;
	private final String _agentID;
	private volatile Thread _session;

	public Screen(String servletURL, String agentID) {
		_servletURL = servletURL;
		_agentID = agentID;
	}

	public static boolean available() {
		return !GraphicsEnvironment.isHeadless();
	}

	static BufferedImage capture() throws Exception {
		Rectangle r = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		return new Robot().createScreenCapture(r);
	}

	/**
	 * Posts a screenshot; region "w:W,h:H,x:X,y:Y" (the panel's params, zero width meaning the whole
	 * screen). Returns "width,height" of the posted image.
	 */
	public String screenshot(String region) throws Exception {
		BufferedImage image = capture();
		int w = value(region, "w"), h = value(region, "h"), x = value(region, "x"), y = value(region, "y");
		if (w > 0 && h > 0 && x >= 0 && y >= 0 && x + w <= image.getWidth() && y + h <= image.getHeight()) {
			image = image.getSubimage(x, y, w, h);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		HttpURLConnection con = post(_servletURL + "?screenshot=true&agentID=" + _agentID, "image/png", png.toByteArray());
		int code = con.getResponseCode();
		con.disconnect();
		if (code != 200) {
			throw new IOException("screenshot post: HTTP " + code);
		}
		return image.getWidth() + "," + image.getHeight();
	}

	private static int value(String region, String key) {
		if (region != null) {
			for (String part : region.split(",")) {
				String[] kv = part.split(":");
				if (kv.length == 2 && kv[0].trim().equals(key)) {
					try {
						return Integer.parseInt(kv[1].trim());
					} catch (NumberFormatException e) {
						return 0;
					}
				}
			}
		}
		return 0;
	}

	/** Starts posting frames every interval ms until the servlet answers Stop (one session at a time). */
	public synchronized void startRemoteDesktop(final int interval) {
		if (_session != null && _session.isAlive()) {
			return;
		}
		_session = new Thread("remote-desktop") {
			public void run() {
				try {
					Robot robot = new Robot();
					CompressUtil encoder = CompressUtil.getInstance("agent:" + _agentID + ":" + System.nanoTime());
					boolean full = true;
					int captureID = 0;
					while (true) {
						BufferedImage image = capture();
						byte[] zipped = CompressUtil.getZipper().zip(encoder.compressZip(image, full)).toBytes();
						HttpURLConnection con = (HttpURLConnection) new URL(_servletURL + "?agentID=" + _agentID).openConnection();
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						con.setRequestProperty("Content-Type", "application/octet-stream");
						con.setRequestProperty("Capture-ID", String.valueOf(++captureID));
						con.setRequestProperty("Capture-Width", String.valueOf(image.getWidth()));
						con.setRequestProperty("Capture-Height", String.valueOf(image.getHeight()));
						OutputStream out = con.getOutputStream();
						out.write(zipped);
						out.close();
						if (con.getResponseCode() != 200) {
							_logger.warning("frame post: HTTP " + con.getResponseCode());
							return;
						}
						full = "true".equals(con.getHeaderField("Full-Image"));
						boolean stop = "true".equals(con.getHeaderField("Stop"));
						String events = read(con.getInputStream());
						con.disconnect();
						replay(robot, events);
						if (stop) {
							_logger.info("remote desktop ended: no viewer");
							return;
						}
						Thread.sleep(Math.max(interval, 50));
					}
				} catch (Exception e) {
					_logger.warning("remote desktop stopped: " + e);
				}
			}
		};
		_session.setDaemon(true);
		_session.start();
	}

	/** Replays the viewer's lines ("mouseMove x y", "mousePress x y button", "keyPress code", ...). */
	static void replay(Robot robot, String events) {
		for (String line : events.split("\n")) {
			String[] t = line.trim().split(" ");
			try {
				if ("mouseMove".equals(t[0])) {
					robot.mouseMove(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
				} else if ("mousePress".equals(t[0]) || "mouseRelease".equals(t[0])) {
					robot.mouseMove(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
					int mask = InputEvent.getMaskForButton(Integer.parseInt(t[3]));
					if ("mousePress".equals(t[0])) {
						robot.mousePress(mask);
					} else {
						robot.mouseRelease(mask);
					}
				} else if ("mouseWheel".equals(t[0])) {
					robot.mouseMove(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
					robot.mouseWheel(Integer.parseInt(t[3]));
				} else if ("keyPress".equals(t[0])) {
					robot.keyPress(Integer.parseInt(t[1]));
				} else if ("keyRelease".equals(t[0])) {
					robot.keyRelease(Integer.parseInt(t[1]));
				}
			} catch (RuntimeException e) {
				if (line.trim().length() > 0) {
					_logger.warning("input line not replayed: " + line + " (" + e + ")");
				}
			}
		}
	}

	static HttpURLConnection post(String url, String type, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", type);
		OutputStream out = con.getOutputStream();
		out.write(body);
		out.close();
		return con;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		in.close();
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
