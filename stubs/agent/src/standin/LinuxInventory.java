// STAND-IN: not part of the product. Builds the inventory of this machine in the Linux format the
// server's HardwareParserLinux reads, and the services list for AgentCallService.storeServicesInfo.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Inventory XML: {@code <inventory><dmiData>dmidecode text</dmiData><class ...>...</class></inventory>}.
 * The DMI text is dmidecode's own output when it can read the tables; otherwise (virtual machines and
 * containers without DMI tables) the same records are written in dmidecode's text format from
 * /sys/class/dmi/id, lscpu / /proc/cpuinfo and /sys/devices/system/cpu caches, and a field the machine
 * does not expose reads "Not Specified", as dmidecode prints it. Disks come from /proc/partitions and
 * lsblk, PCI sound and video from lspci (or /sys/bus/pci), USB from /sys/bus/usb.
 */
public class LinuxInventory {
	static final String NOT_SPECIFIED = "Not Specified";

	/** The operating system's name, e.g. "Debian GNU/Linux 12 (bookworm)" (first parameter of storeInventoryInfo). */
	public static String osName() {
		String pretty = osRelease().get("PRETTY_NAME");
		return pretty != null ? pretty : System.getProperty("os.name");
	}

	static Map<String, String> osRelease() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String line : readLines(new File("/etc/os-release"))) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				map.put(line.substring(0, eq).trim(), unquote(line.substring(eq + 1).trim()));
			}
		}
		return map;
	}

	public static String hostname() {
		String name = run("hostname");
		if (name == null || name.trim().isEmpty()) {
			name = readFirst(new File("/etc/hostname"));
		}
		return name == null ? "localhost" : name.trim();
	}

	public static String domain() {
		String d = run("hostname", "-d");
		if (d != null && d.trim().length() > 0) {
			return d.trim();
		}
		for (String line : readLines(new File("/etc/resolv.conf"))) {
			String[] t = line.trim().split("\\s+");
			if (t.length > 1 && ("domain".equals(t[0]) || "search".equals(t[0]))) {
				return t[1];
			}
		}
		return null;
	}

	public static String build() {
		StringBuilder xml = new StringBuilder("<inventory>");
		String dmi = dmiText();
		xml.append("<dmiData>").append(esc(dmi)).append("</dmiData>");

		// the computer: DMI type 1 (System Information) plus command output
		xml.append("<class name=\"com.allarel.inventory.Computer\" dmiType=\"1\">");
		field(xml, "name", "hostname", hostname());
		attr(xml, "manufacturer", "Manufacturer");
		attr(xml, "model", "Product Name");
		attr(xml, "identifyingNumber", "Serial Number");
		String domain = domain();
		if (domain != null) {
			field(xml, "domain", "hostname -d", domain);
		}
		field(xml, "systemType", "uname -m", trim(run("uname", "-m")));
		long mem = memTotalBytes();
		if (mem > 0) {
			field(xml, "memory", "grep MemTotal /proc/meminfo", String.valueOf(mem));
		}
		xml.append("</class>");

		// one operating system: taken once, through the single type 1 record
		Map<String, String> os = osRelease();
		xml.append("<class name=\"com.allarel.inventory.LinuxOS\" dmiType=\"1\">");
		field(xml, "name", "cat /etc/os-release", osName());
		field(xml, "version", "uname -r", trim(run("uname", "-r")));
		if (os.get("ID") != null) {
			field(xml, "manufacturer", "cat /etc/os-release", os.get("ID"));
		}
		String machineId = readFirst(new File("/etc/machine-id"));
		if (machineId != null) {
			field(xml, "serialNumber", "cat /etc/machine-id", machineId.trim());
		}
		xml.append("</class>");

		xml.append("<class name=\"com.allarel.inventory.Motherboard\" dmiType=\"2\" exist=\"1\" mKey=\"MOTHERBOARD\">");
		attr(xml, "name", "Product Name");
		attr(xml, "manufacturer", "Manufacturer");
		attr(xml, "product", "Product Name");
		attr(xml, "serialNumber", "Serial Number");
		attr(xml, "version", "Version");
		xml.append("</class>");

		xml.append("<class name=\"com.allarel.inventory.BIOS\" dmiType=\"0\" exist=\"1\" mKey=\"BIOS\">");
		attr(xml, "name", "Vendor");
		attr(xml, "manufacturer", "Vendor");
		attr(xml, "version", "Version");
		xml.append("</class>");

		xml.append("<class name=\"com.allarel.inventory.Processor\" dmiType=\"4\" mKey=\"PROCESSORS\">");
		attr(xml, "name", "Version");
		attr(xml, "manufacturer", "Manufacturer");
		attr(xml, "family", "Family");
		attr(xml, "socketDesignation", "Socket Designation");
		attr(xml, "speed", "Current Speed");
		attr(xml, "numberOfCores", "Core Count");
		attr(xml, "stepping", "Stepping");
		xml.append("</class>");

		if (dmi.contains("DMI type 7,")) {
			xml.append("<class name=\"com.allarel.inventory.MBCache\" dmiType=\"7\">");
			attr(xml, "name", "Socket Designation");
			attr(xml, "installedSize", "Installed Size");
			xml.append("</class>");
		}
		if (dmi.contains("DMI type 9,")) {
			xml.append("<class name=\"com.allarel.inventory.MBSlot\" dmiType=\"9\">");
			attr(xml, "name", "Designation");
			attr(xml, "slotDesignation", "Designation");
			attr(xml, "connectorType", "Type");
			xml.append("</class>");
		}
		xml.append("<class name=\"com.allarel.inventory.SerialPort\" mKey=\"SERIAL_PORT\"></class>");

		xml.append("<class name=\"com.allarel.inventory.HardDisk\" cmd=\"fdisk -l\" mKey=\"HARDDISK\">");
		xml.append("<cmdData cmd=\"fdisk -l\">").append(esc(disks())).append("</cmdData></class>");

		String pci = pciText();
		xml.append("<class name=\"com.allarel.inventory.Sound\" cmd=\"lspci\" mKey=\"SOUND\">");
		xml.append("<cmdData cmd=\"lspci\">").append(esc(pci)).append("</cmdData></class>");
		xml.append("<class name=\"com.allarel.inventory.Video\" cmd=\"lspci\" mKey=\"VIDEO\"></class>");

		cmdClass(xml, "USBController", "USB_CONTROLLERS", false, "usb-devices", usbText());

		// network adapters (MAC, IPv4 addresses and masks), input devices, screens, CD drives, printers: the
		// commands' own output; a command this machine lacks, or one with no output, sends no cmdData
		cmdClass(xml, "NetworkAdapter", "NETWORK_ADAPTER", false, "ip addr", run("ip", "addr"));
		String input = String.join("\n", readLines(new File("/proc/bus/input/devices")));
		cmdClass(xml, "Keyboard", "KEYBOARD", true, "cat /proc/bus/input/devices", input);
		cmdClass(xml, "PointingDevice", "POINTING_DEVICE", true, "cat /proc/bus/input/devices", null);
		cmdClass(xml, "Monitor", "MONITOR", false, "xrandr", System.getenv("DISPLAY") == null ? null : run("xrandr"));
		cmdClass(xml, "CDRom", "CD_ROM", false, "cat /proc/sys/dev/cdrom/info",
				String.join("\n", readLines(new File("/proc/sys/dev/cdrom/info"))));
		cmdClass(xml, "Printer", "PRINTER", false, "lpstat -v", run("lpstat", "-v"));

		xml.append("</inventory>");
		return xml.toString();
	}

	/** A class read from a command's output; output given once is shared by the classes naming the same command. */
	private static void cmdClass(StringBuilder xml, String cls, String mKey, boolean alone, String cmd, String output) {
		xml.append("<class name=\"com.allarel.inventory.").append(cls).append("\" cmd=\"").append(esc(cmd))
				.append(alone ? "\" exist=\"1" : "").append("\" mKey=\"").append(mKey).append("\">");
		if (output != null && output.trim().length() > 0) {
			xml.append("<cmdData cmd=\"").append(esc(cmd)).append("\">").append(esc(output)).append("</cmdData>");
		}
		xml.append("</class>");
	}

	private static void field(StringBuilder xml, String name, String cmd, String value) {
		if (value == null) {
			return;
		}
		xml.append("<field name=\"").append(name).append("\" cmd=\"").append(esc(cmd)).append("\">")
				.append(esc(value)).append("</field>");
	}

	private static void attr(StringBuilder xml, String name, String dmiAttr) {
		xml.append("<field name=\"").append(name).append("\" attr=\"").append(esc(dmiAttr)).append("\"/>");
	}

	// ---------------------------------------------------------------- DMI

	static String dmiText() {
		String out = run("dmidecode");
		if (out != null && out.contains("DMI type")) {
			return out.endsWith("\n\n") ? out : out + "\n\n";
		}
		StringBuilder b = new StringBuilder("# dmidecode text written from /sys and /proc (no DMI tables readable)\n\n");
		File id = new File("/sys/class/dmi/id");
		record(b, 0, 0, "BIOS Information", "Vendor", sys(id, "bios_vendor"), "Version", sys(id, "bios_version"),
				"Release Date", sys(id, "bios_date"));
		record(b, 0x100, 1, "System Information", "Manufacturer", sys(id, "sys_vendor"), "Product Name",
				sys(id, "product_name"), "Version", sys(id, "product_version"), "Serial Number", sys(id, "product_serial"),
				"UUID", sys(id, "product_uuid"));
		record(b, 0x200, 2, "Base Board Information", "Manufacturer", sys(id, "board_vendor"), "Product Name",
				sys(id, "board_name"), "Version", sys(id, "board_version"), "Serial Number", sys(id, "board_serial"));

		Map<String, String> cpu = lscpu();
		int sockets = parseInt(cpu.get("Socket(s)"), 1);
		int cores = parseInt(cpu.get("Core(s) per socket"), parseInt(cpu.get("Core(s) per cluster"),
				Runtime.getRuntime().availableProcessors()));
		String mhz = cpu.get("CPU max MHz") != null ? cpu.get("CPU max MHz") : cpu.get("CPU MHz");
		for (int s = 0; s < sockets; s++) {
			record(b, 0x400 + s, 4, "Processor Information", "Socket Designation", "CPU " + s, "Type",
					"Central Processor", "Family", cpu.get("CPU family") != null ? cpu.get("CPU family") : cpu.get("Architecture"),
					"Manufacturer", cpu.get("Vendor ID"), "Version", cpu.get("Model name"), "Current Speed",
					mhz == null ? null : Math.round(Double.parseDouble(mhz)) + " MHz", "Core Count", String.valueOf(cores),
					"Stepping", cpu.get("Stepping"));
		}
		File cache = new File("/sys/devices/system/cpu/cpu0/cache");
		String[] idx = cache.list();
		if (idx != null) {
			java.util.Arrays.sort(idx);
			int h = 0x700;
			for (String i : idx) {
				File d = new File(cache, i);
				String level = readFirst(new File(d, "level"));
				if (level == null) {
					continue;
				}
				String type = trim(readFirst(new File(d, "type")));
				String size = trim(readFirst(new File(d, "size")));
				record(b, h++, 7, "Cache Information", "Socket Designation", "L" + level.trim() + " " + type + " Cache",
						"Installed Size", size == null ? null : size.replace("K", " kB").replace("M", " MB"),
						"System Type", type);
			}
		}
		return b.toString();
	}

	private static void record(StringBuilder b, int handle, int type, String title, String... pairs) {
		b.append(String.format("Handle 0x%04X, DMI type %d, 0 bytes%n", handle, type)).append(title).append('\n');
		for (int i = 0; i < pairs.length; i += 2) {
			String v = pairs[i + 1];
			b.append('\t').append(pairs[i]).append(": ")
					.append(v == null || v.trim().isEmpty() ? NOT_SPECIFIED : v.trim()).append('\n');
		}
		b.append('\n');
	}

	private static String sys(File dir, String name) {
		return trim(readFirst(new File(dir, name)));
	}

	static Map<String, String> lscpu() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String out = run("lscpu");
		if (out != null) {
			for (String line : out.split("\n")) {
				int c = line.indexOf(':');
				if (c > 0) {
					map.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
				}
			}
		} else {
			for (String line : readLines(new File("/proc/cpuinfo"))) {
				int c = line.indexOf(':');
				if (c > 0) {
					String k = line.substring(0, c).trim();
					String v = line.substring(c + 1).trim();
					if ("model name".equals(k) && !map.containsKey("Model name")) {
						map.put("Model name", v);
					} else if ("vendor_id".equals(k) && !map.containsKey("Vendor ID")) {
						map.put("Vendor ID", v);
					} else if ("cpu MHz".equals(k) && !map.containsKey("CPU MHz")) {
						map.put("CPU MHz", v);
					} else if ("cpu family".equals(k) && !map.containsKey("CPU family")) {
						map.put("CPU family", v);
					}
				}
			}
		}
		if ("-".equals(map.get("Socket(s)"))) {
			map.remove("Socket(s)");
		}
		return map;
	}

	static long memTotalBytes() {
		for (String line : readLines(new File("/proc/meminfo"))) {
			if (line.startsWith("MemTotal:")) {
				return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- disks

	/**
	 * fdisk -l style text, one block per disk: the "Disk" line, the units, the partition table, and the
	 * disk label line. HardwareParserLinux ends a disk's block at the line before the next line that starts
	 * with "Disk" and skips that line, so each block ends with its "Disklabel type" line.
	 */
	static String disks() {
		Map<String, List<String>> disks = new LinkedHashMap<String, List<String>>();
		Map<String, Long> sizes = new LinkedHashMap<String, Long>();
		for (String line : readLines(new File("/proc/partitions"))) {
			String[] t = line.trim().split("\\s+");
			if (t.length != 4 || !t[0].matches("\\d+")) {
				continue;
			}
			String name = t[3];
			long size = Long.parseLong(t[2]) * 1024;
			if (new File("/sys/block/" + name).exists()) {
				if (name.startsWith("loop") || name.startsWith("ram") || name.startsWith("zram") || size == 0) {
					continue;
				}
				disks.put(name, new ArrayList<String>());
				sizes.put(name, size);
			} else {
				for (Map.Entry<String, List<String>> d : disks.entrySet()) {
					if (new File("/sys/block/" + d.getKey() + "/" + name).exists()) {
						d.getValue().add(name);
						sizes.put(name, size);
					}
				}
			}
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, List<String>> d : disks.entrySet()) {
			long bytes = sizes.get(d.getKey());
			b.append(String.format("Disk /dev/%s: %.1f GiB, %d bytes, %d sectors%n", d.getKey(),
					bytes / 1073741824.0, bytes, bytes / 512));
			b.append("Units: sectors of 1 * 512 = 512 bytes\n");
			if (!d.getValue().isEmpty()) {
				b.append("Device Start End Sectors Size Type\n");
				for (String p : d.getValue()) {
					long start = parseLong(readFirst(new File("/sys/block/" + d.getKey() + "/" + p + "/start")), 0);
					long sectors = sizes.get(p) / 512;
					b.append(String.format("/dev/%s %d %d %d %.1fG %s%n", p, start, start + sectors - 1, sectors,
							sizes.get(p) / 1073741824.0, nvl(trim(run("lsblk", "-no", "FSTYPE", "/dev/" + p)), "")));
				}
			}
			String label = trim(run("lsblk", "-dno", "PTTYPE", "/dev/" + d.getKey()));
			b.append("Disklabel type: ").append(label == null || label.isEmpty() ? "none" : label).append('\n');
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- PCI / USB

	/** lspci output, or the same lines from /sys/bus/pci with numeric vendor and device ids. */
	static String pciText() {
		String out = run("lspci");
		if (out != null) {
			return out;
		}
		StringBuilder b = new StringBuilder();
		File[] devs = new File("/sys/bus/pci/devices").listFiles();
		if (devs != null) {
			java.util.Arrays.sort(devs);
			for (File d : devs) {
				String cls = trim(readFirst(new File(d, "class")));
				if (cls == null) {
					continue;
				}
				int c = Integer.decode(cls) >> 8;
				String kind;
				if (c == 0x0401 || c == 0x0403) {
					kind = "Audio device";
				} else if (c == 0x0300) {
					kind = "VGA compatible controller";
				} else {
					kind = "Class " + String.format("%04x", c);
				}
				b.append(d.getName().replaceFirst("^0000:", "")).append(' ').append(kind).append(": Vendor ")
						.append(trim(readFirst(new File(d, "vendor")))).append(" Device ")
						.append(trim(readFirst(new File(d, "device")))).append('\n');
			}
		}
		return b.toString();
	}

	/** usb-devices style blocks (Product= / Manufacturer= lines) from /sys/bus/usb/devices. */
	static String usbText() {
		StringBuilder b = new StringBuilder();
		File[] devs = new File("/sys/bus/usb/devices").listFiles();
		if (devs != null) {
			for (File d : devs) {
				String product = trim(readFirst(new File(d, "product")));
				if (product == null) {
					continue;
				}
				String man = trim(readFirst(new File(d, "manufacturer")));
				b.append("T:  Bus=").append(d.getName()).append('\n');
				if (man != null) {
					b.append("S:  Manufacturer=").append(man).append('\n');
				}
				b.append("S:  Product=").append(product).append("\n\n");
			}
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- services

	/**
	 * Services for storeServicesInfo: records of three lines (name, display name, description, each
	 * "key_:_value") joined by "\nOnESEvicEsePLiTeR=\n"; from systemd unit files, else /etc/init.d LSB
	 * headers.
	 */
	public static String services() {
		Map<String, String[]> services = new java.util.TreeMap<String, String[]>();
		for (String dir : new String[] { "/lib/systemd/system", "/etc/systemd/system" }) {
			File[] units = new File(dir).listFiles();
			if (units == null) {
				continue;
			}
			for (File u : units) {
				String n = u.getName();
				if (!n.endsWith(".service") || n.contains("@") || !u.isFile()) {
					continue;
				}
				String desc = null, doc = null;
				for (String line : readLines(u)) {
					if (line.startsWith("Description=") && desc == null) {
						desc = line.substring("Description=".length()).trim();
					} else if (line.startsWith("Documentation=") && doc == null) {
						doc = line.substring("Documentation=".length()).trim();
					}
				}
				services.put(n.substring(0, n.length() - ".service".length()), new String[] { desc, doc });
			}
		}
		File[] scripts = new File("/etc/init.d").listFiles();
		if (scripts != null) {
			for (File s : scripts) {
				if (services.containsKey(s.getName()) || !s.isFile() || s.getName().equals("README")) {
					continue;
				}
				String shortDesc = null, desc = null;
				for (String line : readLines(s)) {
					if (line.startsWith("# Short-Description:")) {
						shortDesc = line.substring("# Short-Description:".length()).trim();
					} else if (line.startsWith("# Description:")) {
						desc = line.substring("# Description:".length()).trim();
					}
				}
				services.put(s.getName(), new String[] { shortDesc, desc });
			}
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String[]> e : services.entrySet()) {
			if (b.length() > 0) {
				b.append("\nOnESEvicEsePLiTeR=\n");
			}
			b.append("Name_:_").append(oneLine(e.getKey())).append('\n');
			b.append("DisplayName_:_").append(oneLine(nvl(e.getValue()[0], e.getKey()))).append('\n');
			b.append("Description_:_").append(oneLine(nvl(e.getValue()[1], nvl(e.getValue()[0], e.getKey()))));
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- helpers

	private static String oneLine(String s) {
		return s.replace('\n', ' ').replace("_:_", "_ : _");
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '"':
				b.append("&quot;");
				break;
			default:
				if (c >= 0x20 || c == '\n' || c == '\t') {
					b.append(c);
				}
			}
		}
		return b.toString();
	}

	static String nvl(String s, String def) {
		return s == null || s.isEmpty() ? def : s;
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static List<String> readLines(File f) {
		try {
			return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return new ArrayList<String>();
		}
	}

	static String readFirst(File f) {
		List<String> lines = readLines(f);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** A command's standard output, or null when it can't run or fails. */
	static String run(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
			p.getOutputStream().close();
			StringBuilder out = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				out.append(line).append('\n');
			}
			if (!p.waitFor(20, TimeUnit.SECONDS)) {
				p.destroy();
				return null;
			}
			return p.exitValue() == 0 ? out.toString() : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
