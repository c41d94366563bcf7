package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.alert.Alert;
import com.allarel.common.AgentCall;
import com.allarel.files.FileBean;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;
import com.common.server.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server side of the agent's XML calls, posted to DeskMainServlet.hd as the agent's
 * AgentCallFactory posts them (form field "call" = XStream XML of an AgentCall).
 */
public class AgentProtocolTest {

	/** A Linux inventory as the stand-in agent (stubs/agent) sends it: dmidecode text without a BIOS date, two disks. */
	static final String LINUX_INVENTORY = "<inventory><dmiData>"
			+ "Handle 0x0000, DMI type 0, 0 bytes\nBIOS Information\n\tVendor: SeaBIOS\n\tVersion: 1.16.2\n\tRelease Date: Not Specified\n\n"
			+ "Handle 0x0100, DMI type 1, 0 bytes\nSystem Information\n\tManufacturer: QEMU\n\tProduct Name: Standard PC\n\tSerial Number: SN-42\n\n"
			+ "Handle 0x0200, DMI type 2, 0 bytes\nBase Board Information\n\tManufacturer: QEMU\n\tProduct Name: Board-1\n\tSerial Number: Not Specified\n\n"
			+ "Handle 0x0400, DMI type 4, 0 bytes\nProcessor Information\n\tSocket Designation: CPU 0\n\tManufacturer: ARM\n"
			+ "\tVersion: Neoverse-N1\n\tCurrent Speed: 2600 MHz\n\tCore Count: 8\n\n"
			+ "</dmiData>"
			+ "<class name=\"com.allarel.inventory.Computer\" dmiType=\"1\"><field name=\"name\" cmd=\"hostname\">pc-linux</field>"
			+ "<field name=\"model\" attr=\"Product Name\"/><field name=\"memory\" cmd=\"grep MemTotal /proc/meminfo\">8589934592</field></class>"
			+ "<class name=\"com.allarel.inventory.LinuxOS\" dmiType=\"1\"><field name=\"name\" cmd=\"cat /etc/os-release\">Debian GNU/Linux 12 (bookworm)</field>"
			+ "<field name=\"version\" cmd=\"uname -r\">6.1.0-18-amd64</field></class>"
			+ "<class name=\"com.allarel.inventory.Motherboard\" dmiType=\"2\" exist=\"1\" mKey=\"MOTHERBOARD\"><field name=\"name\" attr=\"Product Name\"/></class>"
			+ "<class name=\"com.allarel.inventory.BIOS\" dmiType=\"0\" exist=\"1\" mKey=\"BIOS\"><field name=\"name\" attr=\"Vendor\"/>"
			+ "<field name=\"version\" attr=\"Version\"/></class>"
			+ "<class name=\"com.allarel.inventory.Processor\" dmiType=\"4\" mKey=\"PROCESSORS\"><field name=\"name\" attr=\"Version\"/>"
			+ "<field name=\"speed\" attr=\"Current Speed\"/><field name=\"numberOfCores\" attr=\"Core Count\"/></class>"
			+ "<class name=\"com.allarel.inventory.HardDisk\" cmd=\"fdisk -l\" mKey=\"HARDDISK\"><cmdData cmd=\"fdisk -l\">"
			+ "Disk /dev/sda: 20.0 GiB, 21474836480 bytes, 41943040 sectors\nUnits: sectors of 1 * 512 = 512 bytes\n"
			+ "Device Start End Sectors Size Type\n/dev/sda1 2048 1050623 1048576 0.5G vfat\n/dev/sda2 1050624 41943039 40892416 19.5G ext4\n"
			+ "Disklabel type: gpt\n"
			+ "Disk /dev/sdb: 8.0 GiB, 8589934592 bytes, 16777216 sectors\nUnits: sectors of 1 * 512 = 512 bytes\n"
			+ "Device Start End Sectors Size Type\n/dev/sdb1 2048 16777215 16775168 8.0G xfs\nDisklabel type: dos\n"
			+ "</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.Video\" cmd=\"lspci\" mKey=\"VIDEO\"><cmdData cmd=\"lspci\">"
			+ "00:02.0 VGA compatible controller: Red Hat, Inc. Virtio GPU\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.NetworkAdapter\" cmd=\"ip addr\" mKey=\"NETWORK_ADAPTER\"><cmdData cmd=\"ip addr\">"
			+ "1: lo: &lt;LOOPBACK,UP&gt; mtu 65536\n    link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00\n    inet 127.0.0.1/8 scope host lo\n"
			+ "4: eth0@if5: &lt;BROADCAST,UP&gt; mtu 1500\n    link/ether 02:fc:00:00:00:04 brd ff:ff:ff:ff:ff:ff\n"
			+ "    inet 192.0.2.2/24 brd 192.0.2.255 scope global eth0\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.Keyboard\" cmd=\"cat /proc/bus/input/devices\" exist=\"1\" mKey=\"KEYBOARD\">"
			+ "<cmdData cmd=\"cat /proc/bus/input/devices\">I: Bus=0011\nN: Name=\"AT Translated Set 2 keyboard\"\nH: Handlers=sysrq kbd event0 leds\n\n"
			+ "I: Bus=0003\nN: Name=\"Logitech USB Optical Mouse\"\nH: Handlers=mouse0 event2\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.PointingDevice\" cmd=\"cat /proc/bus/input/devices\" exist=\"1\" mKey=\"POINTING_DEVICE\"></class>"
			+ "<class name=\"com.allarel.inventory.Monitor\" cmd=\"xrandr\" mKey=\"MONITOR\"><cmdData cmd=\"xrandr\">"
			+ "Screen 0: minimum 1 x 1, current 1280 x 1024\nVirtual-1 connected primary 1280x1024+0+0 0mm x 0mm\nVirtual-2 disconnected\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.CDRom\" cmd=\"cat /proc/sys/dev/cdrom/info\" mKey=\"CD_ROM\"><cmdData cmd=\"cat /proc/sys/dev/cdrom/info\">"
			+ "CD-ROM information, Id: cdrom.c 3.20\n\ndrive name:\t\tsr0\ndrive speed:\t\t1\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.Printer\" cmd=\"lpstat -v\" mKey=\"PRINTER\"><cmdData cmd=\"lpstat -v\">"
			+ "device for Office: ipp://192.0.2.9/ipp/print\n</cmdData></class>"
			+ "<class name=\"com.allarel.inventory.USBController\" cmd=\"usb-devices\" mKey=\"USB_CONTROLLERS\"><cmdData cmd=\"usb-devices\">"
			+ "T:  Bus=01 Lev=00\nS:  Manufacturer=Linux Foundation\nS:  Product=xHCI Host Controller\n</cmdData></class>"
			+ "</inventory>";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}


	private static long register(String mac) throws Exception {
		AgentInfo info = new AgentInfo();
		info.setCustomerID(0);
		info.setMac(mac);
		info.setDeviceName("pc-" + mac);
		return (Long) TestServer.agentCall(0, -1, "registerAgent", info);
	}

	private static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection c = TestServer.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	public void registeringAgainWithTheSameMacKeepsTheAgent() throws Exception {
		long id = register("02:00:00:00:00:01");
		assertTrue(id > 0);
		assertEquals(id, register("02:00:00:00:00:01"));
	}

	@Test
	public void anUnknownCustomersAgentIsAnsweredMinusOne() throws Exception {
		AgentInfo info = new AgentInfo();
		info.setCustomerID(4242);
		info.setMac("02:00:00:00:00:09");
		assertEquals(-1L, TestServer.agentCall(4242, -1, "registerAgent", info));
	}

	@Test
	public void linuxInventoryIsStored() throws Exception {
		long id = register("02:00:00:00:00:02");
		TestServer.agentCall(0, id, "storeInventoryInfo", "Debian GNU/Linux 12 (bookworm)", LINUX_INVENTORY);

		assertEquals("[pc-linux]", column("SELECT name_c FROM device_t WHERE device_id_c=" + id).toString());
		assertEquals("[Debian GNU/Linux 12 (bookworm)]", column("SELECT name_c FROM os_t WHERE device_id_c=" + id).toString());
		assertEquals("[Neoverse-N1]", column("SELECT name_c FROM component_t WHERE hardware_type_c='PROCESSORS' AND device_id_c=" + id).toString());
		assertEquals("[sda, sdb]", column("SELECT name_c FROM component_t WHERE hardware_type_c='HARDDISK' AND device_id_c=" + id
				+ " ORDER BY name_c").toString());
		assertEquals("[sda1, sda2, sdb1]", column("SELECT p.name_c FROM partitions_t p, component_t c WHERE p.hard_disk_id_c=c.component_id_c"
				+ " AND c.device_id_c=" + id + " ORDER BY p.name_c").toString());
		assertEquals("[CD_ROM sr0, KEYBOARD AT Translated Set 2 keyboard, MONITOR Virtual-1, NETWORK_ADAPTER eth0,"
				+ " POINTING_DEVICE Logitech USB Optical Mouse, PRINTER Office, USB_CONTROLLERS xHCI Host Controller]", column("SELECT CONCAT(hardware_type_c,' ',name_c)"
				+ " FROM component_t WHERE hardware_type_c IN ('CD_ROM','KEYBOARD','MONITOR','NETWORK_ADAPTER','PRINTER','POINTING_DEVICE',"
				+ "'USB_CONTROLLERS') AND device_id_c=" + id + " ORDER BY 1").toString());
		// the adapter's MAC and IPv4 address with the mask of its prefix, which wake-on-LAN looks up
		assertEquals("[02:FC:00:00:00:04 192.0.2.2 255.255.255.0]", column("SELECT CONCAT(n.mac_c,' ',i.ip_c,' ',i.mask_c) FROM"
				+ " network_adapter_t n, ip_t i, component_t c WHERE n.component_id_c=c.component_id_c AND i.component_id_c=c.component_id_c"
				+ " AND c.device_id_c=" + id).toString());
		// a scan after a change replaces the stored hardware and the history shows the change
		TestServer.agentCall(0, id, "storeInventoryInfo", "Debian GNU/Linux 12 (bookworm)", LINUX_INVENTORY.replace("Virtual-1", "HDMI-1"));
		assertEquals("[MONITOR HDMI-1 1, MONITOR Virtual-1 0, MONITOR Virtual-1 1]", column("SELECT CONCAT(h.hardware_type_c,' ',h.name_c,' ',h.added_c) FROM hardware_history_t h, history_t s"
				+ " WHERE h.history_id_c=s.history_id_c AND h.name_c IN ('HDMI-1','Virtual-1') AND s.device_id_c=" + id + " ORDER BY 1").toString());
		// a BIOS without a release date is stored too
		assertEquals("[1.16.2]", column("SELECT b.version_c FROM bios_t b, component_t c WHERE b.component_id_c=c.component_id_c"
				+ " AND c.device_id_c=" + id).toString());
	}

	@Test
	public void servicesAndAlertsAreStored() throws Exception {
		long id = register("02:00:00:00:00:03");
		TestServer.agentCall(0, id, "storeServicesInfo", "Debian GNU/Linux 12 (bookworm)",
				"Name_:_ssh\nDisplayName_:_OpenBSD Secure Shell server\nDescription_:_man:sshd(8)\nOnESEvicEsePLiTeR=\n"
						+ "Name_:_cron\nDisplayName_:_Regular background program processing daemon\nDescription_:_man:cron(8)");
		assertEquals("[OpenBSD Secure Shell server]", column("SELECT display_name_c FROM service_t WHERE service_name_c='ssh'").toString());
		assertEquals(1, column("SELECT service_name_c FROM service_t WHERE service_name_c='cron'").size());

		Alert alert = new Alert();
		alert.setAgentID(id);
		alert.setComments("Free disk space on / is 4%, below 10%");
		TestServer.agentCall(0, id, "addAlert", alert);
		assertEquals("[Free disk space on / is 4%, below 10%]", column("SELECT comments_c FROM alert_t WHERE agent_id_c=" + id).toString());
	}

	@Test
	public void returnedWakesTheWaitingRequest() throws Exception {
		final String callID = Synchronized2AgentCallBase.INSTANCE.generateID();
		final SyncCall waiting = new SyncCall() {
			public void preWait() {
			}

			protected void postWait(Object value) {
			}
		};
		Thread web = new Thread() {
			public void run() {
				Synchronized2AgentCallBase.INSTANCE.waitForReturn(callID, waiting, 20000);
			}
		};
		web.start();
		Thread.sleep(500);

		FileBean bean = new FileBean();
		bean.setName("docs");
		bean.setDirectory(true);
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		files.add(bean);
		Response reply = new Response();
		reply.setSuccessful(true);
		reply.setValue(files);
		long start = System.currentTimeMillis();
		TestServer.agentCall(0, 1, "returned", callID, reply);
		web.join(20000);

		assertTrue(System.currentTimeMillis() - start < 10000);
		Response got = (Response) waiting.getResult();
		assertEquals("docs", ((List<FileBean>) got.getValue()).get(0).getName());
	}

	@Test
	public void postedUpdatePackageIsOfferedAndFetched() throws Exception {
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			z.putNextEntry(new java.util.zip.ZipEntry("idesktop_agent/bn"));
			z.write("version=2.1.0\nbuild.number=210\n".getBytes("UTF-8"));
		}
		String[] cookie = new String[1];
		TestServer.http("POST", "DeskLoginServlet.hd", "application/x-www-form-urlencoded",
				"username=root&password=63a9f0ea7bb98050796b649e85481845&customerID=0".getBytes("UTF-8"), cookie, null);
		java.io.ByteArrayOutputStream form = new java.io.ByteArrayOutputStream();
		form.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"update.zip\"\r\n\r\n".getBytes("UTF-8"));
		form.write(zip.toByteArray());
		form.write("\r\n--b--\r\n".getBytes("UTF-8"));
		assertEquals(200, TestServer.http("POST", "updateFileUploadServlet.hd", "multipart/form-data; boundary=b", form.toByteArray(), cookie, null));

		assertEquals("2.1.0", ((java.util.Map<?, ?>) TestServer.agentCall(0, 1, "checkUpdate")).get("version"));
		// the agent's downloadUpdate posts version=agentVersion to the package's URL
		String[] body = new String[1];
		assertEquals(200, TestServer.http("POST", "update/update.zip", "application/x-www-form-urlencoded",
				"version=agentVersion".getBytes("UTF-8"), null, body));
		assertTrue(body[0].startsWith("PK") && body[0].contains("idesktop_agent/bn"));
	}

	@Test
	public void formLoginWorksWhenTheBrowserAlreadyHasASession() throws Exception {
		TestServer.start();
		String[] cookie = {"JSESSIONID=" + TestServer.newSession().getId()};
		assertEquals(302, TestServer.http("POST", "DeskLoginServlet.hd", "application/x-www-form-urlencoded",
				"username=root&password=63a9f0ea7bb98050796b649e85481845&customerID=0".getBytes("UTF-8"), cookie, null));
	}
}
