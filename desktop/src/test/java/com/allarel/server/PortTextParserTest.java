package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.web.common.FWPort;
import com.common.server.CommonServlet;
import com.common.server.ServerCommonConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The firewall port catalogue WEB-INF/conf/services: read, add a port, save, read again.
 */
public class PortTextParserTest {

	private static void reset(String basePath) throws Exception {
		Field config = CommonServlet.class.getDeclaredField("_config");
		config.setAccessible(true);
		config.set(null, new ServerCommonConfig(basePath));
		for (String name : new String[] {"_ports", "_comments"}) {
			Field field = PortTextParser.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("_ports") ? null : "");
		}
	}

	private static FWPort find(List<FWPort> ports, int port, String protocol) {
		for (FWPort p : ports) {
			if (p.getPort() == port && p.getProtocal().equals(protocol)) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void addedPortSurvivesSaveAndReload() throws Exception {
		File base = Files.createTempDirectory("ports").toFile();
		File services = new File(base, "WEB-INF/conf/services");
		FileUtils.copyFile(new File("src/main/webapp/WEB-INF/conf/services"), services);
		reset(base.getAbsolutePath() + "/");

		List<FWPort> ports = PortTextParser.getPorts();
		int shipped = ports.size();
		FWPort http = find(ports, 80, "TCP");
		assertEquals("http", http.getName());
		assertEquals("www www-http", http.getAliases().trim());
		assertEquals("World Wide Web", http.getPortDescription());
		// the firewall task's port list shows a catalogue port as "no action"
		assertEquals(Integer.valueOf(-1), http.getAction());

		FWPort added = new FWPort();
		added.setName("app-server");
		added.setPort(9443);
		added.setProtocal("TCP");
		added.setAliases("");
		added.setPortDescription("Application server");
		PortTextParser.addPort(added);
		PortTextParser.save();

		reset(base.getAbsolutePath() + "/");
		ports = PortTextParser.getPorts();
		assertEquals(shipped + 1, ports.size());
		assertEquals("Application server", find(ports, 9443, "TCP").getPortDescription());
		assertEquals("World Wide Web", find(ports, 80, "TCP").getPortDescription());
		assertTrue(FileUtils.readFileToString(services, "UTF-8").startsWith("# Firewall port catalogue"));
		FileUtils.deleteQuietly(base);
	}
}
