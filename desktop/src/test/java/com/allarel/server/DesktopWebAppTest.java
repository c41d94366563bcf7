package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allarel.alert.Alert;
import com.allarel.inventory.Component;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.Partition;
import com.allarel.task.AgentsTarget;
import com.allarel.task.Deployment;
import com.allarel.task.FileInfo;
import com.allarel.task.RemoteScript;
import com.allarel.task.Task;
import com.allarel.task.Task4Agent;
import com.allarel.task.TaskHarddiskCheck;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.task.WakeOnLanTask;
import com.allarel.user.User;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.GroupRule;
import com.allarel.web.server.FileServiceImpl;
import com.allarel.web.server.FileUploadServiceImpl;
import com.allarel.web.server.InventoryServiceImpl;
import com.allarel.web.server.LoginServiceImpl;
import com.allarel.web.server.MainServiceImpl;
import com.allarel.web.server.SearchServiceImpl;
import com.allarel.web.server.TaskServiceImpl;
import com.common.client.data.ChartStatisticInfo;
import com.common.client.data.Site;
import com.common.server.TestServer;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.google.gwt.user.server.rpc.RpcCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The desktop web application's servlet jobs as web.xml maps them: an agent registers and posts a
 * Windows inventory to DeskMainServlet.hd, the administrator logs in through login.hd, and the pages'
 * chart images, PDF/CSV exports and agent installer are asked for with that session.
 */
public class DesktopWebAppTest {
	private static final String SEP = HardwareParser.SEPARATOR + "\n";

	/** A Windows inventory as the agent sends it (WMI objects, software and patch lists). */
	private static final String INVENTORY = "<inventory>"
			+ "<wmi_object class=\"Win32_ComputerSystem\">Name=WEBAPP-PC\nManufacturer=Dell Inc.\nModel=OptiPlex 7010\n"
			+ "Domain=example.local\nSystemType=x64-based PC\nTotalPhysicalMemory=8589934592\n</wmi_object>"
			+ "<wmi_object class=\"Win32_BIOS\">Name=Phoenix ROM BIOS\nManufacturer=Phoenix\nVersion=A22\n"
			+ "ReleaseDate=20130115000000.000000+000\n</wmi_object>"
			+ "<wmi_object class=\"Win32_Processor\">" + SEP
			+ "Name=Xeon E3-1230\nManufacturer=GenuineIntel\nMaxClockSpeed=3200\nNumberOfCores=4\n</wmi_object>"
			+ "<wmi_object class=\"Win32_DiskDrive\">Model=WDC WD5000AAKX\nDeviceID=\\\\\\\\.\\\\PHYSICALDRIVE0\n"
			+ "<disk id=\"\\\\.\\PHYSICALDRIVE0\"><partitions><partition>Name=C:\nFileSystem=NTFS\nSize=500000000\n"
			+ "FreeSpace=100000000\n</partition></partitions></disk></wmi_object>"
			+ "<wmi_object class=\"Win32_OperatingSystem\" cdkey=\"XXXXX-11111\">Caption=Microsoft Windows 7 Professional\n"
			+ "Version=6.1.7601\nCSDVersion=Service Pack 1\nRegisteredUser=admin\n</wmi_object>"
			+ "<softwares>DisplayName=Notepad2\nVersion=4.2\nPublisher=Flo\nInstallDate=20231201\n\n</softwares>"
			+ "<patches>HotfixID=KB958644\nDescription=Security Update\nInstallDate=11/05/2023\n\n</patches>"
			+ "</inventory>";

	private static long agentID;
	private static HttpSession session;
	private static String cookie;
	private static MainServiceImpl main;

	@BeforeClass
	public static void agentReportsAndAdminLogsIn() throws Exception {
		TestServer.start();
		// The build compiles the export templates to target/reports (pom compile-reports); the war
		// carries them in WEB-INF/reports, the deployed copy of src/main/webapp does not.
		File reports = new File(TestServer.context().getDocBase(), "WEB-INF/reports");
		for (File jasper : new File("target/reports/WEB-INF/reports").listFiles()) {
			Files.copy(jasper.toPath(), new File(reports, jasper.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		AgentInfo info = new AgentInfo();
		info.setCustomerID(0);
		info.setMac("02:00:00:00:07:01");
		info.setDeviceName("WEBAPP-PC");
		agentID = (Long) TestServer.agentCall(0, -1, "registerAgent", info);
		assertTrue(agentID > 0);
		assertEquals(Boolean.TRUE, TestServer.agentCall(0, agentID, "storeInventoryInfo", "Microsoft Windows 7 Professional", INVENTORY));

		final LoginServiceImpl login = TestServer.servlet("DeskLoginService");
		final User admin = new User();
		admin.setName("deskadmin");
		admin.setPassword("s3cret");
		admin.setCustomerID(0);
		admin.setRole(0);
		assertNotNull(TestServer.rpc(login, TestServer.newSession(), () -> login.registerUser(admin)));

		// a first login.hd call has no session: the service creates the container's session
		MockHttpServletRequest request = new MockHttpServletRequest(login.getServletContext(), "POST", "/desktop/login.hd") {
			HttpSession created;

			@Override
			public HttpSession getSession(boolean create) {
				if (created == null && create) {
					created = TestServer.newSession();
				}
				return created;
			}
		};
		final User credentials = new User();
		credentials.setName("deskadmin");
		credentials.setPassword("s3cret");
		credentials.setCustomerID(0);
		User user = inApp(() -> RpcCall.call(login, request, () -> login.login(credentials)));
		assertNotNull(user);
		session = request.getSession(false);
		assertEquals(0L, session.getAttribute("CUSTOMER_ID"));
		cookie = "JSESSIONID=" + session.getId();
		main = TestServer.servlet("DeskMainService");
	}

	private static <T> T inApp(Callable<T> call) throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(TestServer.context().getLoader().getClassLoader());
		try {
			return call.call();
		} finally {
			t.setContextClassLoader(old);
		}
	}


	/** GET with the logged-in session's cookie, as the page's image or download does; returns the body, content type in type[0]. */
	private static byte[] get(String path, String[] type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		con.setRequestProperty("Cookie", cookie);
		assertEquals(path, 200, con.getResponseCode());
		type[0] = con.getContentType();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** The chart URL answers a PNG; returns its width. */
	private static int png(String path) throws Exception {
		String[] type = new String[1];
		byte[] image = get(path, type);
		assertEquals(path, "image/png", type[0]);
		return ImageIO.read(new ByteArrayInputStream(image)).getWidth();
	}

	/** The legend the page fetches after the image, key -> count. */
	private static Map<Object, Number> legend(final String chartID) throws Exception {
		Map<Object, Number> legend = new HashMap<Object, Number>();
		for (ChartStatisticInfo info : TestServer.rpc(main, session, () -> main.getChartStatisticInfos(chartID))) {
			legend.put(info.getKey() instanceof com.allarel.inventory.DeviceType
					? ((com.allarel.inventory.DeviceType) info.getKey()).getName() : info.getKey(), info.getValue());
		}
		return legend;
	}

	/** setExportData then the export servlet's PDF and CSV; returns both as text. */
	private static String[] export(String servlet, final Serializable condition) throws Exception {
		String[] text = new String[2];
		String[] type = new String[1];
		for (int i = 0; i < 2; i++) {
			final String id = "export_" + servlet + i;
			assertTrue(TestServer.rpc(main, session, () -> main.setExportData(id, condition)));
			byte[] body = get(servlet + "?exportType=" + (i == 0 ? "pdf" : "csv") + "&exportDataID=" + id, type);
			if (i == 0) {
				assertEquals(servlet, "%PDF", new String(body, 0, 4, StandardCharsets.ISO_8859_1));
				PdfReader pdf = new PdfReader(body);
				StringBuilder sb = new StringBuilder();
				for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
					sb.append(new PdfTextExtractor(pdf).getTextFromPage(page));
				}
				text[0] = sb.toString();
			} else {
				text[1] = new String(body, StandardCharsets.UTF_8);
			}
		}
		return text;
	}

	private static void assertListed(String[] exported, String... values) {
		for (String value : values) {
			assertTrue("PDF lacks " + value + ": " + exported[0], exported[0].contains(value));
			assertTrue("CSV lacks " + value + ": " + exported[1], exported[1].contains(value));
		}
	}

	@Test
	public void dashboardChartsDrawTheStoredAgentsDevicesAndAlerts() throws Exception {
		png("agentChart.hd?chartDataSourceType=agentType&chartType=1&chartID=agents_1");
		Map<Object, Number> agents = legend("agents_1");
		int total = 0;
		for (Short key : new Short[] {ChartStatisticInfo.KeyTypes.AGENT_ONLINE, ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI,
				ChartStatisticInfo.KeyTypes.AGENT_OFFLINE}) {
			total += agents.get(key).intValue();
		}
		assertTrue(agents.toString(), total >= 1);

		png("deviceChart.hd?chartDataSourceType=deviceType&chartType=1&chartID=devices_1");
		assertTrue(legend("devices_1").get("Computer").intValue() >= 1);

		Alert alert = new Alert();
		alert.setAgentID(agentID);
		alert.setComments("CPU usage above 90%");
		TestServer.agentCall(0, agentID, "addAlert", alert);
		assertEquals(300, png("alertChart.hd?chartDataSourceType=alertInLastWeek&chartType=3&mapID=map_1&height=200&width=300"));
		String map = (String) TestServer.rpc(main, session, () -> main.fetchSessionContentByID("map_1"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(map, map.contains("title=\"" + today + ": ") && !map.contains("title=\"" + today + ": 0\""));
	}

	@Test
	public void chartViewerDrawsTheStoredPartitions() throws Exception {
		final InventoryServiceImpl inventory = TestServer.servlet("DeskInventoryService");
		List<Component> disks = TestServer.rpc(inventory, session, () -> inventory.getComponentsByDevice(agentID, "HARDDISK"));
		final ArrayList<Partition> partitions = new ArrayList<Partition>();
		for (Component disk : disks) {
			partitions.addAll(((HardDisk) disk).getPartitions());
		}
		assertEquals(1, partitions.size());
		assertTrue(TestServer.rpc(main, session, () -> main.setChartData("chartData_1", partitions)));
		png("ChartViewer.hd?chartType=1&chartDataSourceType=hardDiskSpace&chartDataID=chartData_1");
	}

	@Test
	public void deploymentChartsCountDeploymentsByTheStatusTheAgentsReport() throws Exception {
		final TaskServiceImpl tasks = TestServer.servlet("DeskTaskService");
		final Deployment deployment = new Deployment();
		deployment.setName("Check disk C:");
		deployment.setType((short) 0);
		deployment.setTriggerData(new TaskTriggerDataNow());
		deployment.setTasks(new ArrayList<Task>(Arrays.asList(new TaskHarddiskCheck("chkdsk"))));
		AgentInfo target = new AgentInfo();
		target.setAgentID(agentID);
		AgentsTarget agents = new AgentsTarget();
		agents.setComputers(new ArrayList<AgentInfo>(Arrays.asList(target)));
		deployment.setTargets(new ArrayList<TaskTarget>(Arrays.asList(agents)));
		assertEquals("succeed", TestServer.rpc(tasks, session, () -> tasks.addDeploy(deployment)));

		// the agent fetches its task and reports it done
		List<Task> pending = (List<Task>) TestServer.agentCall(0, agentID, "getCommands");
		assertEquals(1, pending.size());
		Task4Agent done = new Task4Agent(pending.get(0).getTaskID(), agentID);
		done.setStatus(3);
		TestServer.agentCall(0, agentID, "updateTaskStatus", done, pending.get(0).getTaskID());

		png("tasksDeploymentChart.hd?chartDataSourceType=deploymentType&chartType=1&chartID=deploy_1");
		assertEquals(1, legend("deploy_1").get(3));
		final List<Short> types = Arrays.asList((short) 0);
		List<Deployment> ok = TestServer.rpc(tasks, session, () -> tasks.getDeployments(types, 3));
		assertEquals("Check disk C:", ok.get(0).getName());
		// the deployments grid shows the same status
		Deployment listed = TestServer.rpc(tasks, session, () -> tasks.getDeployments((short) 0, null)).getData().get(0);
		assertEquals(3, listed.getStatus());

		for (String chart : new String[] {"softwareDeploymentChart.hd", "restrictionDeploymentChart.hd", "remoteShutdownDeploymentChart.hd"}) {
			png(chart + "?chartDataSourceType=deploymentType&chartType=1&chartID=deploy_2");
		}
	}

	@Test
	public void wakeOnLanIsRelayedByAnOnlineAgentOfTheSubnet() throws Exception {
		AgentInfo info = new AgentInfo();
		info.setCustomerID(0);
		info.setMac("02:FC:00:00:00:04");
		final long linuxID = (Long) TestServer.agentCall(0, -1, "registerAgent", info);
		TestServer.agentCall(0, linuxID, "storeInventoryInfo", "Debian GNU/Linux 12 (bookworm)", AgentProtocolTest.LINUX_INVENTORY);
		final TaskServiceImpl tasks = TestServer.servlet("DeskTaskService");
		// offline, no agent of 192.0.2.0/24 can send the packet
		assertFalse(TestServer.rpc(tasks, session, () -> tasks.wakeUpComputer(linuxID)));

		AgentsManager.INSTANCE.addOnlineAgent(linuxID, 0, "1.0", "1", "0");
		try {
			assertTrue(TestServer.rpc(tasks, session, () -> tasks.wakeUpComputer(linuxID)));
			List<Task> pending = (List<Task>) TestServer.agentCall(0, linuxID, "getCommands");
			assertEquals("02:FC:00:00:00:04", ((WakeOnLanTask) pending.get(0)).getMac());
		} finally {
			AgentsManager.INSTANCE.remove(linuxID, 0);
		}
	}

	@Test
	public void aGroupRuleAddsTheAgentToItsGroupOnce() throws Exception {
		final GroupRule rule = new GroupRule();
		rule.setName("web app rule");
		rule.setGroup("Web app group");
		rule.setValue("webapp-pc");
		assertNotNull(TestServer.rpc(main, session, () -> main.addGroupRule(rule)));
		for (int i = 0; i < 2; i++) {
			TestServer.agentCall(0, agentID, "storeInventoryInfo", "Microsoft Windows 7 Professional", INVENTORY);
		}
		try (Connection c = TestServer.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM agent_group_t m,"
				+ " group_t g WHERE m.group_id_c=g.group_id_c AND g.group_name_c='Web app group' AND m.agent_id_c=" + agentID)) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void agentOptionsKeepTheSavedServer() throws Exception {
		final AgentOptions options = new AgentOptions();
		options.setServerEnabled(true);
		options.setServer("desk.example.local");
		options.setPort(8443);
		TestServer.rpc(main, session, () -> { main.setAgentOptions(options); return null; });
		AgentOptions saved = TestServer.rpc(main, session, () -> main.getAgentOptions());
		assertTrue(saved.isServerEnabled());
		assertEquals("desk.example.local", saved.getServer());
	}

	private static User listedUser(String name) throws Exception {
		for (User user : TestServer.rpc(main, session, () -> main.getUsersByCustomer(0, new BasePagingLoadConfig(0, 50))).getData()) {
			if (user.getName().equals(name)) {
				return user;
			}
		}
		return null;
	}

	@Test
	public void aModifiedUsersEmailIsStoredAndListed() throws Exception {
		final User old = listedUser("deskadmin");
		final User changed = listedUser("deskadmin");
		changed.setEmails("DeskAdmin@example.local");
		assertTrue(TestServer.rpc(main, session, () -> main.modifyUser(old, changed)));
		assertEquals("deskadmin@example.local", listedUser("deskadmin").getPrimaryEmailAccount());
	}

	private static User addEndUser(String name) throws Exception {
		final User user = new User();
		user.setName(name);
		user.setPassword("x");
		user.setCustomerID(0);
		user.setRole(User.ROLE_ENDUSER);
		user.setEmails(name + "@example.local");
		assertTrue(TestServer.rpc(main, session, () -> main.addUser(user)));
		return user;
	}

	@Test
	public void aRemovedUsersEmailCanBeGivenAgain() throws Exception {
		final User user = addEndUser("leaver");
		assertTrue(TestServer.rpc(main, session, () -> main.removeUsers(Arrays.asList(user))));
		user.setName("returner");
		assertTrue(TestServer.rpc(main, session, () -> main.addUser(user)));
	}

	@Test
	public void exportsListTheStoredInventory() throws Exception {
		assertListed(export("DeviceExportServlet.hd", new SimpleSearchCondition(9)), "WEBAPP-PC");
		assertListed(export("HardwareExportServlet.hd", new SimpleSearchCondition(9)), "Xeon E3-1230");
		assertListed(export("SoftwareExportServlet.hd", new SimpleSearchCondition(9)), "Notepad2");
		assertListed(export("PatchesExportServlet.hd", new SimpleSearchCondition(9)), "KB958644");

		FieldSearchCondition model = new FieldSearchCondition();
		model.setFieldName("model");
		model.setOperation(FieldSearchCondition.COMPARE_CONTAINS);
		LinkedHashMap<Integer, Serializable> value = new LinkedHashMap<Integer, Serializable>();
		value.put(0, "optiplex");
		model.setFieldValue(value);
		ModuleSearchCondition computer = new ModuleSearchCondition();
		computer.setModuleName("computer");
		computer.setFieldSearchConditions(new LinkedHashSet<FieldSearchCondition>(Arrays.asList(model)));
		AdvanceSearchCondition search = new AdvanceSearchCondition();
		search.setSearchStyle("computer");
		search.setModuleSearchConditions(new ArrayList<ModuleSearchCondition>(Arrays.asList(computer)));
		assertListed(export("AdvanceSearchResultExportServlet.hd", search), "WEBAPP-PC");
	}

	@Test
	public void createAgentWritesTheInstallerAndItsPage() throws Exception {
		final Site site = new Site();
		site.setServer("desk.example.local");
		site.setPort(8080);
		assertTrue(TestServer.rpc(main, session, () -> main.createAgent(site, null)));
		assertTrue(TestServer.rpc(main, session, () -> main.isInstallerCreated(0)));

		String[] type = new String[1];
		byte[] exe = get("customers/0/agent/agent_installer.exe", type);
		assertEquals("MZ", new String(exe, 0, 2, StandardCharsets.ISO_8859_1));
		String page = new String(get("customers/0/agent/agent_installer.html", type), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<li>Server: desk.example.local</li>") && page.contains("<li>Port: 8080</li>")
				&& page.contains("agent_installer.exe"));
	}

	@Test
	public void changePasswordAfterSwitchingCustomer() throws Exception {
		HttpSession s = TestServer.newSession();
		s.setAttribute("USER_NAME", "deskadmin");
		s.setAttribute("CUSTOMER_ID", 0L);
		s.setAttribute("USER_CUSTOMER_ID", 0L);
		assertTrue(TestServer.rpc(main, s, () -> main.switchCurrentCustomer(7)));
		assertTrue(TestServer.rpc(main, s, () -> main.changePassword("deskadmin", "s3cret", "n3w")));
		assertTrue(TestServer.rpc(main, s, () -> main.changePassword("deskadmin", "n3w", "s3cret")));
	}

	@Test
	public void removedScriptLeavesNoFile() throws Exception {
		String part = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cleanup.bat\"\r\n\r\necho clean\r\n--b--\r\n";
		assertEquals(200, TestServer.http("POST", "scriptUploadServlet.hd?owner=deskadmin", "multipart/form-data; boundary=b",
				part.getBytes(StandardCharsets.UTF_8), new String[] {cookie}, null));
		File file = new File(ServerConfig.getInstance().getCustomScriptsDir(0), "cleanup.bat");
		assertTrue(file.exists());
		final FileUploadServiceImpl upload = TestServer.servlet("DeskFileUploadService");
		final List<RemoteScript> scripts = new ArrayList<RemoteScript>();
		for (RemoteScript script : TestServer.rpc(upload, session, () -> upload.getRemoteScripts(new BasePagingLoadConfig(0, 50))).getData()) {
			if ("cleanup.bat".equals(script.getFiles().get(0).getName())) {
				scripts.add(script);
			}
		}
		assertTrue(TestServer.rpc(upload, session, () -> upload.removeCustomScripts(scripts)));
		assertFalse(file.exists());
	}

	@Test
	public void anAgentGroupWithoutMembersIsKept() throws Exception {
		final com.allarel.web.common.Group<AgentInfo> group = new com.allarel.web.common.Group<AgentInfo>();
		group.setName("no-members-yet");
		assertTrue(TestServer.rpc(main, session, () -> main.addAgentGroup(group)));
		boolean listed = false;
		for (com.allarel.web.common.Group<?> g : TestServer.rpc(main, session, () -> main.getGroupsByCustomer(null)).getData()) {
			listed |= "no-members-yet".equals(g.getName());
		}
		assertTrue(listed);
	}

	@Test
	public void remoteScriptsListOnlyTheCustomersOwn() throws Exception {
		final FileUploadServiceImpl upload = TestServer.servlet("DeskFileUploadService");
		final FileInfo other = new FileInfo();
		other.setDirectory("7/scripts/");
		other.setName("other.bat");
		other.setUploader("someone");
		other.setTime(new Date());
		assertTrue(TestServer.rpc(upload, session, () -> DaoManager.getInstance().getFileDao(7).addFile(other)
				&& DaoManager.getInstance().getFileDao(7).addScript(other)));
		for (RemoteScript script : TestServer.rpc(upload, session, () -> upload.getRemoteScripts(new BasePagingLoadConfig(0, 50))).getData()) {
			assertFalse("customer 7's script listed for 0", "other.bat".equals(script.getFiles().get(0).getName()));
		}
	}

	@Test
	public void notEqualPropertySearchIgnoresOtherNullProperties() throws Exception {
		try (Connection c = TestServer.connect()) {
			assertTrue(0 < c.createStatement().executeUpdate("INSERT INTO device_property_t (device_id_c, name_c, value_c)"
					+ " SELECT device_id_c, 'Asset tag', NULL FROM device_t WHERE name_c='WEBAPP-PC'"));
		}
		PropertySearchCondition owner = new PropertySearchCondition();
		owner.setPropertyName("Owner");
		owner.setOperation(FieldSearchCondition.COMPARE_NOT_EQUALS);
		owner.setSearchValue("nobody");
		final AdvanceSearchCondition search = new AdvanceSearchCondition();
		search.setSearchStyle("computer");
		search.setPropertyConditonList(new ArrayList<PropertySearchCondition>(Arrays.asList(owner)));
		final SearchServiceImpl searcher = TestServer.servlet("DeskSearchService");
		assertEquals(0, TestServer.rpc(searcher, session,
				() -> searcher.getSearchResultByAdvanceSearchCondition(new BasePagingLoadConfig(0, 50), search)).getRecordTotal());
	}

	@Test
	public void customerSearchListsOnlyTheUsersCustomersButAllForRoot() throws Exception {
		addEndUser("searcher");
		try (Connection c = TestServer.connect()) {
			c.createStatement().executeUpdate("INSERT INTO customer_t (customer_id_c, customer_name_c) VALUES (901, 'Findable One'), (902, 'Findable Two')");
			c.createStatement().executeUpdate("INSERT INTO user_customer_t (user_name_c, customer_id_c) VALUES ('searcher', 901)");
		}
		HttpSession own = TestServer.newSession();
		own.setAttribute("USER_NAME", "searcher");
		own.setAttribute("CUSTOMER_ID", 0L);
		own.setAttribute("USER_CUSTOMER_ID", 0L);
		final SearchServiceImpl searcher = TestServer.servlet("DeskSearchService");
		final User root = listedUser("deskadmin");
		assertEquals(1, TestServer.rpc(searcher, own, () -> searcher.searchCustomersOfUserByCustomerName(root, "findable", null)).getTotalLength());
		assertEquals(2, TestServer.rpc(searcher, session, () -> searcher.searchCustomersOfUserByCustomerName(root, "findable", null)).getTotalLength());
	}

	@Test(timeout = 5000)
	public void fileCommandForAnotherCustomersAgentIsRefused() throws Exception {
		try (Connection c = TestServer.connect()) {
			c.createStatement().executeUpdate("INSERT INTO agent_t (agent_id_c, customer_id_c, device_name_c) VALUES (903001, 903, 'OTHER-PC')");
		}
		final AgentInfo other = new AgentInfo();
		other.setAgentID(903001);
		final FileServiceImpl files = TestServer.servlet("DeskFileService");
		assertNull(TestServer.rpc(files, session, () -> files.deleteFile(other, "C:/report.txt")));
	}
}
