// STAND-IN: not part of the product. Plays the browser's Java plug-in for the remote desktop applet
// (com.allarel.remote.controller.ControllerMain in desktop/applet.jar), since no browser here runs
// applets: an AppletStub and AppletContext in a JFrame pass the applet the parameters
// LaunchRemoteDesktopApplet writes into the page (id, color, interval) and the code base.
//
//   javac -cp applet.jar AppletLauncher.java
//   java -cp applet.jar:. AppletLauncher http://127.0.0.1:8080/desktop/ <agentID> [color true|false] [interval ms]

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

public class AppletLauncher implements AppletStub, AppletContext {
	private final URL _codeBase;
	private final Map<String, String> _params = new HashMap<String, String>();
	private final Applet _applet;

	AppletLauncher(URL codeBase, Applet applet) {
		_codeBase = codeBase;
		_applet = applet;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AppletLauncher <code base, e.g. http://127.0.0.1:8080/desktop/> <agentID> [color] [interval]");
			System.exit(2);
		}
		final Applet applet = (Applet) Class.forName("com.allarel.remote.controller.ControllerMain").newInstance();
		AppletLauncher host = new AppletLauncher(new URL(args[0].endsWith("/") ? args[0] : args[0] + "/"), applet);
		host._params.put("id", args[1]);
		host._params.put("color", args.length > 2 ? args[2] : "true");
		host._params.put("interval", args.length > 3 ? args[3] : "100");
		applet.setStub(host);

		JFrame frame = new JFrame("Applet host - agent " + args[1]);
		frame.add(applet);
		frame.setSize(320, 80);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return _codeBase;
	}

	public URL getCodeBase() {
		return _codeBase;
	}

	public String getParameter(String name) {
		return _params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return java.awt.Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(_applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String> emptyList().iterator();
	}
}
