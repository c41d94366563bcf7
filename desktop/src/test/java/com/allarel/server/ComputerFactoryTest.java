package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.IP;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.PatchItem;
import com.allarel.inventory.Processor;
import com.allarel.inventory.WindowsOS;
import com.common.server.CommonServlet;
import com.common.server.ServerCommonConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Windows inventory as the agent sends it, mapped through WEB-INF/conf/mapping.xml by
 * ComputerFactory.
 */
public class ComputerFactoryTest {

	private static final String SEP = HardwareParser.SEPARATOR + "\n";

	private static final String INVENTORY = "<inventory>"
			+ "<wmi_object class=\"Win32_ComputerSystem\">Name=PC-01\nManufacturer=Dell Inc.\nModel=OptiPlex 7010\n"
			+ "Domain=example.local\nSystemType=x64-based PC\nTotalPhysicalMemory=8589934592\n</wmi_object>"
			+ "<wmi_object class=\"Win32_ComputerSystemProduct\">IdentifyingNumber=ABC1234\n</wmi_object>"
			// caches come before the board they belong to
			+ "<wmi_object class=\"Win32_CacheMemory\">Purpose=L2 Cache\nDeviceID=Cache Memory 1\nInstalledSize=256\nLevel=4\n</wmi_object>"
			+ "<wmi_object class=\"Win32_BaseBoard\">Manufacturer=Dell Inc.\nProduct=0YXT71\nSerialNumber=/ABC1234/\n</wmi_object>"
			+ "<wmi_object class=\"Win32_BIOS\">Name=Phoenix ROM BIOS\nManufacturer=Dell Inc.\nVersion=A22\n"
			+ "ReleaseDate=20130115000000.000000+000\n</wmi_object>"
			+ "<wmi_object class=\"Win32_Processor\">" + SEP
			+ "Name=Intel(R) Core(TM) i5-3470\nManufacturer=GenuineIntel\nMaxClockSpeed=3200\nNumberOfCores=4\nCurrentVoltage=12\n"
			+ SEP + "Name=Intel(R) Core(TM) i5-3470\nManufacturer=GenuineIntel\nMaxClockSpeed=3200\nNumberOfCores=4\n"
			+ "</wmi_object>"
			// backslashes are escaped in the properties text, plain in the disk id
			+ "<wmi_object class=\"Win32_DiskDrive\">Model=WDC WD5000AAKX\nDeviceID=\\\\\\\\.\\\\PHYSICALDRIVE0\n"
			+ "<disk id=\"\\\\.\\PHYSICALDRIVE0\"><partitions><partition>Name=C:\nFileSystem=NTFS\nSize=500000000\n"
			+ "FreeSpace=100000000\n</partition></partitions></disk></wmi_object>"
			+ "<wmi_object class=\"Win32_NetworkAdapter\">Name=Intel(R) 82579LM\nManufacturer=Intel\nIndex=7\n"
			+ "MACAddress=00:11:22:33:44:55\n<adapter index=\"7\">IPAddress=192.168.1.10,fe80::1\n"
			+ "IPSubnet=255.255.255.0,64\nDHCPEnabled=TRUE\nDefaultIPGateway=192.168.1.1\n</adapter></wmi_object>"
			+ "<wmi_object class=\"Win32_OperatingSystem\" cdkey=\"XXXXX-11111\">Caption=Microsoft Windows 7 Professional\n"
			+ "Version=6.1.7601\nCSDVersion=Service Pack 1\nRegisteredUser=admin\n</wmi_object>"
			+ "<softwares>DisplayName=Mozilla Firefox\nVersion=120.0\nPublisher=Mozilla\nInstallDate=20231201\n\n"
			+ "DisplayName=Security Update for Windows 7 (KB958644)\nInstallDate=20231105\n\n"
			+ "DisplayName=Update for Windows 7 (KB971033)\nInstallDate=20231106\n\n</softwares>"
			+ "<patches>HotfixID=KB958644\nDescription=Security Update\nInstallDate=11/05/2023\n\n</patches>"
			+ "</inventory>";

	@BeforeClass
	public static void pointAtWebapp() throws Exception {
		// ServerConfig resolves WEB-INF/conf/mapping.xml below the servlet base path.
		Field config = CommonServlet.class.getDeclaredField("_config");
		config.setAccessible(true);
		config.set(null, new ServerCommonConfig(new File("src/main/webapp").getAbsolutePath() + "/"));
	}

	@Test
	public void mapsWindowsInventoryOntoComputer() throws Exception {
		Computer computer = new ComputerFactory().createComputer(INVENTORY);

		assertEquals("PC-01", computer.getName());
		assertEquals("OptiPlex 7010", computer.getModel());
		assertEquals("example.local", computer.getDomain());
		assertEquals(8589934592L, computer.getMemory());
		assertEquals("ABC1234", computer.getIdentifyingNumber());

		BIOS bios = (BIOS) computer.getComponent("BIOS");
		assertEquals("A22", bios.getVersion());
		assertEquals("2013-01-15", new SimpleDateFormat("yyyy-MM-dd").format(bios.getReleaseDate()));

		Motherboard board = (Motherboard) computer.getComponent("MOTHERBOARD");
		assertEquals("0YXT71", board.getProduct());
		assertEquals(1, board.getCaches().size());
		assertEquals(256, board.getCaches().get(0).getInstalledSize());

		List<Component> processors = computer.getComponents("PROCESSORS");
		assertEquals(2, processors.size());
		Processor cpu = (Processor) processors.get(0);
		assertEquals(3200, cpu.getSpeed());
		assertEquals(4, cpu.getNumberOfCores());

		HardDisk disk = (HardDisk) computer.getComponents("HARDDISK").get(0);
		assertEquals("WDC WD5000AAKX", disk.getName());
		assertEquals(1, disk.getPartitions().size());
		assertEquals("NTFS", disk.getPartitions().get(0).getFileSystem());
		assertEquals(100000000L, disk.getPartitions().get(0).getFreeSpace());

		NetworkAdapter adapter = (NetworkAdapter) computer.getComponents("NETWORK_ADAPTER").get(0);
		assertEquals("00:11:22:33:44:55", adapter.getMac());
		assertTrue(adapter.isDhcpEnabled());
		assertEquals("192.168.1.1", adapter.getDefaultIPGateway());
		IP ip = adapter.getIps().get(0);
		assertEquals("192.168.1.10", ip.getIp());
		assertEquals("255.255.255.0", ip.getMask());
		assertEquals(2, adapter.getIps().size());

		WindowsOS os = (WindowsOS) computer.getOperatingSystem();
		assertEquals("Microsoft Windows 7 Professional", os.getName());
		assertEquals("Service Pack 1", os.getServicePack());
		assertEquals("XXXXX-11111", os.getCDKey());
	}

	@Test
	public void splitsKbEntriesOffSoftwareAndMergesThemWithPatches() throws Exception {
		Computer computer = new ComputerFactory().createComputer(INVENTORY);

		assertEquals(1, computer.getSoftwares().size());
		assertEquals("Mozilla Firefox", computer.getSoftwares().get(0).getSoftware().getName());
		assertEquals("120.0", computer.getSoftwares().get(0).getSoftware().getVersion());

		// KB958644 is listed in both places and must appear once; KB971033 only comes from the
		// uninstall list.
		Set<String> hotfixes = new HashSet<String>();
		for (PatchItem item : computer.getPatches()) {
			assertNotNull(item.getPatch());
			hotfixes.add(item.getPatch().getHotfixID());
		}
		assertEquals(2, computer.getPatches().size());
		assertTrue(hotfixes.contains("KB958644"));
		assertTrue(hotfixes.contains("KB971033"));
	}

	@Test
	public void aSevenDigitKbListedInBothPlacesAppearsOnce() throws Exception {
		Computer computer = new ComputerFactory().createComputer("<inventory>"
				+ "<softwares>DisplayName=Security Update for Windows 7 (KB4012212)\nInstallDate=20231105\n\n</softwares>"
				+ "<patches>HotfixID=KB4012212\nDescription=Security Update\nInstallDate=11/05/2023\n\n</patches></inventory>");
		assertEquals(1, computer.getPatches().size());
		assertEquals("KB4012212", computer.getPatches().get(0).getPatch().getHotfixID());
	}

	@Test
	public void linuxDisksRightAfterAnotherDiskAreKept() throws Exception {
		Computer computer = new ComputerFactoryLinux().createComputer(
				AgentProtocolTest.LINUX_INVENTORY.replace("Disklabel type: gpt\n", ""));
		StringBuilder disks = new StringBuilder();
		for (Component c : computer.getComponents("HARDDISK")) {
			disks.append(c.getName()).append(((HardDisk) c).getPartitions().size());
		}
		assertEquals("sda2sdb1", disks.toString());
	}
}
