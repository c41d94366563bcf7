// STAND-IN: not part of the product. A stand-in for the desktop agent that runs on each managed PC:
// it speaks the agent protocol of this web application (XML calls to DeskMainServlet.hd through the
// project's own com.allarel.agent.AgentCallFactory / AgentConfig, the cometd push channel, UploadServlet.hd
// and RemoteImageServlet.hd) for the machine it runs on. It reports what it reads from this machine and
// carries out file actions inside one given folder; it installs nothing and changes no OS setting
// (deployment tasks are reported as run; an update package is fetched and its version logged).
package standin;

import com.allarel.agent.AgentCallFactory;
import com.allarel.agent.AgentConfig;
import com.allarel.agent.AgentPropRegistry;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.common.AgentCall;
import com.allarel.common.CometCommand;
import com.allarel.task.AgentConfigTask;
import com.allarel.task.Task;
import com.allarel.task.Task4Agent;
import com.allarel.task.WakeOnLanTask;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.Response;
import com.fentenia.server.ObjectXMLConvertor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;

/**
 * Start: {@code java -cp ... standin.StandInAgent --server HOST --port PORT --customer ID --folder DIR
 * [--events DIR] [--poll SECONDS] [--ssl] [--allow-cmd]}. The settings given are kept through
 * AgentPropRegistry (conf/ below the agent's home, two folders above its jar); without them the saved
 * ones are used.
 */
public class StandInAgent {
	private static Logger _logger = Logger.getLogger(StandInAgent.class.getName());

	static final String VERSION = "1.0-standin";
	static final String BUILD_NUMBER = "0";
	static final String SERVICE_CHANNEL = "/service/irdesktop/comet";
	static final String AGENT_CHANNEL = "/agent/comet";

	private final AgentConfig _config = AgentConfig.getInstance();
	private AgentCallFactory _factory;
	private final FileActions _files;
	private final EventLog _events;
	private final boolean _allowCmd;
	private final int _pollSeconds;
	private BayeuxClient _bayeux;
	private Screen _screen;
	private volatile AlertSettings _alertSettings;
	private final Set<Long> _done = Collections.synchronizedSet(new HashSet<Long>());
	private final Set<String> _alerted = Collections.synchronizedSet(new HashSet<String>());
	private final ExecutorService _workers = Executors.newFixedThreadPool(4);
	private volatile String _lastChatUser;

	StandInAgent(File folder, File events, boolean allowCmd, int pollSeconds) throws IOException {
		_files = new FileActions(folder);
		_events = new EventLog(events);
		_allowCmd = allowCmd;
		_pollSeconds = pollSeconds;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--")) {
				usage("unexpected " + args[i]);
			}
			String key = args[i].substring(2);
			if ("ssl".equals(key) || "allow-cmd".equals(key)) {
				opts.put(key, "true");
			} else if (i + 1 < args.length) {
				opts.put(key, args[++i]);
			} else {
				usage("missing value of " + args[i]);
			}
		}
		if (opts.containsKey("server")) {
			AgentPropRegistry.setProperty(AgentConfig.KEY_SERVER, opts.get("server"));
		}
		if (opts.containsKey("port")) {
			AgentPropRegistry.setProperty(AgentConfig.KEY_SERVER_PORT, opts.get("port"));
		}
		if (opts.containsKey("customer")) {
			AgentPropRegistry.setProperty(AgentConfig.CUSTOMER_ID, opts.get("customer"));
		}
		if (opts.containsKey("server") || AgentPropRegistry.getProperty(AgentConfig.KEY_SERVER_SSL) == null) {
			AgentPropRegistry.setProperty(AgentConfig.KEY_SERVER_SSL, String.valueOf(opts.containsKey("ssl")));
		}
		if (AgentPropRegistry.getServer() == null || AgentPropRegistry.getPort() == null
				|| AgentPropRegistry.getCustomerID() == null || !opts.containsKey("folder")) {
			usage("server, port, customer and folder are needed");
		}
		File folder = new File(opts.get("folder"));
		if (!folder.isDirectory()) {
			usage("not a folder: " + folder);
		}
		File events = new File(opts.containsKey("events") ? opts.get("events") : AgentConfig.getClientPath() + "/events");
		StandInAgent agent = new StandInAgent(folder, events, opts.containsKey("allow-cmd"),
				Integer.parseInt(opts.containsKey("poll") ? opts.get("poll") : "60"));
		agent.start();
	}

	private static void usage(String problem) {
		System.err.println(problem);
		System.err.println("usage: StandInAgent --server HOST --port PORT --customer ID --folder DIR"
				+ " [--events DIR] [--poll SECONDS] [--ssl] [--allow-cmd]");
		System.exit(2);
	}

	// ------------------------------------------------------------------ start-up

	void start() throws Exception {
		_factory = AgentCallFactory.getInstance();
		_factory.initialize();
		_logger.info("server " + _config.getURL() + ", customer " + _config.getCustomerID() + ", home "
				+ AgentConfig.getClientPath() + ", folder " + _files.getRoot());
		register();

		AgentOptions options = (AgentOptions) call("getAgentSettings");
		if (options != null && _config.setOptions(options)) {
			_logger.info("agent options from the server saved");
		}
		_alertSettings = (AlertSettings) call("getDefaultAlertSettings");
		checkUpdate();
		_screen = new Screen(_config.getRemoteImageServletURL(), String.valueOf(_config.getAgentID()));

		sendInventory();
		call("storeServicesInfo", LinuxInventory.osName(), LinuxInventory.services());

		joinPushChannel();
		readConsole();

		while (true) {
			try {
				pollCommands();
				checkDiskSpace();
			} catch (Exception e) {
				_logger.log(Level.WARNING, "poll failed", e);
			}
			Thread.sleep(_pollSeconds * 1000L);
		}
	}

	AgentInfo agentInfo() throws IOException {
		AgentInfo info = new AgentInfo();
		info.setAgentID(_config.getAgentID());
		info.setCustomerID(_config.getCustomerID());
		info.setDeviceName(LinuxInventory.hostname());
		info.setDomain(LinuxInventory.domain());
		info.setMac(mac());
		info.setMachineType(LinuxInventory.trim(LinuxInventory.run("uname", "-m")));
		info.setDomainRole(LinuxInventory.osName());
		info.setVersion(VERSION);
		info.setBuildNumber(BUILD_NUMBER);
		return info;
	}

	/** validateAgent with the saved id, else registerAgent (the server finds a known MAC address). */
	void register() throws Exception {
		AgentInfo info = agentInfo();
		if (_config.getAgentID() != -1 && Boolean.TRUE.equals(call("validateAgent", info))) {
			_logger.info("agent " + _config.getAgentID() + " validated");
			return;
		}
		Object id = call("registerAgent", info);
		if (!(id instanceof Long) || (Long) id < 0) {
			throw new IllegalStateException("registerAgent refused: " + id
					+ " (-1: unknown customer, -2: agent limit reached)");
		}
		_config.writeAgentID((Long) id);
		_logger.info("registered as agent " + id + " (MAC " + info.getMac() + ")");
	}

	/**
	 * checkUpdate answers the build file (entry idesktop_agent/bn) of the server's update package, or null; a package
	 * of another build is fetched with downloadUpdate into the agent's update folder and its version logged. The
	 * stand-in installs nothing.
	 */
	void checkUpdate() throws IOException {
		Map<?, ?> bn = (Map<?, ?>) call("checkUpdate");
		if (bn == null || BUILD_NUMBER.equals(bn.get("build.number"))) {
			_logger.info("no update offered");
			return;
		}
		_factory.downloadUpdate(_config.getUpdateURL(), _config.getUpdateDir());
		Properties got = new Properties();
		try (ZipFile zip = new ZipFile(_config.getUpdateDir() + "/update.zip")) {
			ZipEntry entry = zip.getEntry("idesktop_agent/bn");
			if (entry != null) {
				got.load(zip.getInputStream(entry));
			}
		}
		_logger.info("update package fetched to " + _config.getUpdateDir() + "/update.zip: version "
				+ got.getProperty("version") + ", build " + got.getProperty("build.number") + " (not installed)");
	}

	static String mac() throws IOException {
		List<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
		Collections.sort(nics, (a, b) -> a.getName().compareTo(b.getName()));
		for (NetworkInterface nic : nics) {
			byte[] hw = nic.getHardwareAddress();
			if (nic.isUp() && !nic.isLoopback() && !nic.isVirtual() && hw != null && hw.length == 6) {
				StringBuilder b = new StringBuilder();
				for (byte x : hw) {
					b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
				}
				return b.toString();
			}
		}
		throw new IOException("no network interface with a MAC address");
	}

	// ------------------------------------------------------------------ calls

	/** Runs an AgentCallService method; returns the reply's value (null on failure, logged). */
	Object call(String method, Object... params) throws IOException {
		AgentCall call = _factory.createCall();
		call.setMethodName(method);
		call.setParameters(params);
		Response rs = _factory.execute(call);
		if (!rs.isSuccessful()) {
			_logger.warning(method + " failed: " + rs.getMessage());
			return null;
		}
		return rs.getValue();
	}

	void sendInventory() throws IOException {
		String xml = LinuxInventory.build();
		call("storeInventoryInfo", LinuxInventory.osName(), xml);
		_config.setScaned();
		_logger.info("inventory sent (" + xml.length() + " characters)");
	}

	// ------------------------------------------------------------------ tasks

	@SuppressWarnings("unchecked")
	void pollCommands() throws IOException {
		Object tasks = call("getCommands");
		if (tasks instanceof List) {
			for (Task task : (List<Task>) tasks) {
				runTask(task);
			}
		}
	}

	/**
	 * Carries out what the stand-in can do without changing this machine (inventory scan, wake-on-LAN
	 * packet, alert settings) and reports every task as run (status 3, "okay").
	 */
	void runTask(Task task) {
		if (task.isTobeRemoved()) {
			_logger.info("task " + task.getTaskID() + " removed by the server");
			return;
		}
		if (!_done.add(task.getTaskID())) {
			return;
		}
		String message = null;
		int status = 3;
		try {
			String method = task.getMethodName();
			if ("scan".equals(method)) {
				sendInventory();
			} else if ("wakeOnLan".equals(method)) {
				message = wakeOnLan(((WakeOnLanTask) task).getMac());
			} else if ("setAlertSettings".equals(method)) {
				_alertSettings = ((AgentConfigTask) task).getAlertSettings();
				_alerted.clear();
			}
			_logger.info("task " + task.getTaskID() + " (" + task.getClass().getSimpleName() + " \"" + task.getTaskName()
					+ "\") run");
		} catch (Exception e) {
			status = 2;
			message = e.toString();
			_logger.log(Level.WARNING, "task " + task.getTaskID() + " failed", e);
		}
		Task4Agent result = new Task4Agent(task.getTaskID(), _config.getAgentID());
		result.setTaskName(task.getTaskName());
		result.setStatus(status);
		result.setErrorMessage(message);
		try {
			call("updateTaskStatus", result, Long.valueOf(task.getTaskID()));
		} catch (IOException e) {
			_logger.log(Level.WARNING, "updateTaskStatus failed", e);
		}
	}

	/** Sends the magic packet (6 x FF, 16 x MAC) to the broadcast address, UDP port 9. */
	static String wakeOnLan(String mac) throws IOException {
		String hex = mac.replaceAll("[^0-9A-Fa-f]", "");
		if (hex.length() != 12) {
			throw new IOException("bad MAC address " + mac);
		}
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			packet[i] = (byte) 0xFF;
		}
		for (int i = 6; i < packet.length; i++) {
			packet[i] = (byte) Integer.parseInt(hex.substring(((i - 6) % 6) * 2, ((i - 6) % 6) * 2 + 2), 16);
		}
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("255.255.255.255"), 9));
		} finally {
			socket.close();
		}
		return "wake-on-LAN packet sent to " + mac;
	}

	// ------------------------------------------------------------------ alerts

	/** Low free space (percent below the threshold of the alert settings) on the root and the folder. */
	void checkDiskSpace() throws IOException {
		AlertSettings s = _alertSettings;
		if (s == null || !s.isLowHarddiskSpaceAlertEnabled() || s.getLowHarddiskSpaceThreshold() == null) {
			return;
		}
		Set<java.nio.file.FileStore> seen = new HashSet<java.nio.file.FileStore>();
		for (File f : new File[] { new File("/"), _files.getRoot() }) {
			long total = f.getTotalSpace();
			if (total <= 0 || !seen.add(java.nio.file.Files.getFileStore(f.toPath()))) {
				continue;
			}
			long percent = f.getUsableSpace() * 100 / total;
			String key = f.getPath();
			if (percent < s.getLowHarddiskSpaceThreshold()) {
				if (_alerted.add(key)) {
					Alert alert = new Alert();
					alert.setAgentID(_config.getAgentID());
					alert.setDeviceName(LinuxInventory.hostname());
					alert.setType(0);
					alert.setSeverity(0);
					alert.setComments("Free disk space on " + f.getPath() + " is " + percent + "% ("
							+ f.getUsableSpace() / 1048576 + " MB of " + total / 1048576 + " MB), below "
							+ s.getLowHarddiskSpaceThreshold() + "%");
					call("addAlert", alert);
					_logger.info("alert raised: " + alert.getComments());
				}
			} else {
				_alerted.remove(key);
			}
		}
	}

	// ------------------------------------------------------------------ push channel

	void joinPushChannel() throws Exception {
		HttpClient http = new HttpClient();
		http.start();
		_bayeux = new BayeuxClient(_config.getCometdURL(), LongPollingTransport.create(null, http));
		_bayeux.getChannel(Channel.META_HANDSHAKE).addListener(new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel channel, Message message) {
				if (message.isSuccessful()) {
					_bayeux.getChannel(AGENT_CHANNEL).subscribe(new ClientSessionChannel.MessageListener() {
						public void onMessage(ClientSessionChannel channel, Message message) {
							onPush(message.getData());
						}
					});
					publishRegister();
				}
			}
		});
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				// leaving the push channel turns the agent offline at once
				_bayeux.disconnect(2000);
			}
		});
		_bayeux.handshake();
		if (!_bayeux.waitFor(15000, BayeuxClient.State.CONNECTED)) {
			_logger.warning("cometd not connected yet at " + _config.getCometdURL() + " (keeps trying)");
		}
	}

	void publishRegister() {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("action", "register");
		msg.put("client", "agent");
		msg.put("agentID", String.valueOf(_config.getAgentID()));
		msg.put("customerID", String.valueOf(_config.getCustomerID()));
		msg.put("version", VERSION);
		msg.put("buildnumber", BUILD_NUMBER);
		msg.put("service", "false");
		_bayeux.getChannel(SERVICE_CHANNEL).publish(msg);
		_logger.info("registered on the push channel");
	}

	/** Sends a chat line to a user of the web console (the help desk's pushlet stand-in relays it). */
	void say(String user, String text) {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("action", "chat");
		msg.put("from", String.valueOf(_config.getAgentID()));
		msg.put("to", user);
		msg.put("say", text);
		_bayeux.getChannel(SERVICE_CHANNEL).publish(msg);
	}

	@SuppressWarnings("unchecked")
	void onPush(final Object data) {
		_workers.execute(new Runnable() {
			public void run() {
				try {
					if (data instanceof String) {
						String xml = new String(Base64.getMimeDecoder().decode((String) data), StandardCharsets.UTF_8);
						CometCommand command = (CometCommand) ObjectXMLConvertor.getInstance().fromXML(xml);
						runTask(command.getData());
					} else if (data instanceof Map) {
						onAction((Map<String, Object>) data);
					}
				} catch (Exception e) {
					_logger.log(Level.WARNING, "push message not handled: " + data, e);
				}
			}
		});
	}

	void onAction(Map<String, Object> msg) throws Exception {
		String action = FileActions.str(msg, "action");
		String callID = FileActions.str(msg, "callID");
		String agentID = String.valueOf(_config.getAgentID());
		if (msg.containsKey("to") && !agentID.equals(FileActions.str(msg, "to"))
				|| "clientRemoved".equals(action) && !agentID.equals(FileActions.str(msg, "agentID"))) {
			return;
		}
		_logger.info("push: " + action);
		if ("scan".equals(action)) {
			sendInventory();
		} else if ("download".equals(action)) {
			File f = _files.resolve(FileActions.str(msg, "file"));
			if (f == null || !f.isFile()) {
				call("returned", callID, "can_not_read");
			} else {
				_factory.upload(f.getPath(), _config.getUploadURL(), callID);
			}
		} else if ("upload".equals(action)) {
			File dir = _files.resolve(FileActions.str(msg, "path"));
			Response rs;
			if (dir == null || !dir.isDirectory()) {
				rs = FileActions.fail("Not a folder of this agent: " + FileActions.str(msg, "path"));
			} else {
				List<String> names = new ArrayList<String>();
				for (String key : msg.keySet()) {
					if (key.startsWith("f_")) {
						String name = new File(FileActions.str(msg, key)).getName();
						_factory.download(dir.getPath(), name, _config.getUploadURL(), callID);
						names.add(name);
					}
				}
				rs = FileActions.ok("received " + names);
			}
			call("returned", callID, rs);
		} else if ("winevent".equals(action)) {
			int days = Integer.parseInt(FileActions.str(msg, "days"));
			call("returned", callID, _events.read(FileActions.str(msg, "logs"), days));
		} else if ("screenshot".equals(action)) {
			String user = FileActions.str(msg, "from");
			if (!Screen.available()) {
				say(user, "No display on this machine (start the agent under Xvfb with DISPLAY set)");
			} else {
				say(user, "sendfile:" + _screen.screenshot(FileActions.str(msg, "say")));
			}
		} else if ("remoteDesktop".equals(action)) {
			if (Screen.available()) {
				_screen.startRemoteDesktop(Integer.parseInt(FileActions.str(msg, "interval")));
			} else {
				Screen.post(_config.getRemoteImageServletURL() + "?deny=true&agentID=" + agentID, "text/plain", new byte[0])
						.getResponseCode();
			}
		} else if ("chat".equals(action)) {
			_lastChatUser = FileActions.str(msg, "from");
			System.out.println("[chat] " + _lastChatUser + ": " + FileActions.str(msg, "say")
					+ "   (type a line here to answer)");
		} else if ("endChat".equals(action)) {
			System.out.println("[chat] " + FileActions.str(msg, "from") + " left");
		} else if ("cmd".equals(action)) {
			String user = FileActions.str(msg, "from");
			say(user, runCommand(FileActions.str(msg, "say")));
		} else if ("clientRemoved".equals(action)) {
			publishRegister();
		} else if (callID != null) {
			call("returned", callID, (Serializable) _files.handle(action, msg));
		}
	}

	/** Runs a console command in the folder (only with --allow-cmd); its output, cut at 4000 characters. */
	String runCommand(String command) throws Exception {
		if (!_allowCmd) {
			return "Commands are not run by this agent (start it with --allow-cmd): " + command;
		}
		Process p = new ProcessBuilder("sh", "-c", command).directory(_files.getRoot()).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = Screen.read(p.getInputStream());
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		out = out.length() > 4000 ? out.substring(0, 4000) + "..." : out;
		return "$ " + command + "\n" + out + (p.isAlive() ? "" : "(exit " + p.exitValue() + ")");
	}

	/** Lines typed on the console go as chat to the last user who wrote. */
	void readConsole() {
		Thread t = new Thread("console") {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (_lastChatUser != null && line.trim().length() > 0) {
							say(_lastChatUser, line);
						}
					}
				} catch (IOException e) {
					_logger.log(Level.FINE, "console closed", e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
