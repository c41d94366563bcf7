package com.allarel.server.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.common.ProxyInfo;
import com.common.client.data.Site;
import com.common.server.CommonServlet;
import com.common.server.ServerCommonConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * "Create agent installer": agent.template filled and built with `wine nsis/makensis.exe agent.nsi`
 * (needs Debian's nsis and stubs/wine on PATH).
 */
public class CustomerFileOperatorTest {

	@Test
	public void createsTheInstallerAndItsPageWithTheGivenSiteAndProxy() throws Exception {
		File base = Files.createTempDirectory("installer").toFile();
		FileUtils.copyFile(new File("src/main/webapp/agent.template"), new File(base, "agent.template"));
		Field config = CommonServlet.class.getDeclaredField("_config");
		config.setAccessible(true);
		config.set(null, new ServerCommonConfig(base.getAbsolutePath() + "/"));

		DesktopCustomer customer = new DesktopCustomer();
		customer.setId(5);
		Site site = new Site();
		site.setServer("srv.example");
		site.setPort(8080);
		ProxyInfo proxy = new ProxyInfo();
		proxy.setHost("proxy.example");
		proxy.setPort(3128);
		assertTrue(CustomerFileOperator.createAgentInstallFile(customer, site, proxy));

		String script = FileUtils.readFileToString(new File(base, "agent.nsi"), "UTF-8");
		assertTrue(script, script.contains("!define PARAMS 'CUSTOMER.ID=\"5\" SERVER=\"srv.example\" PORT=\"8080\" SSL=\"false\" "
				+ "PROXY.HOST=\"proxy.example\" PROXY.PORT=\"3128\"'"));
		byte[] exe = FileUtils.readFileToByteArray(new File(base, "customers/5/agent/agent_installer.exe"));
		assertEquals("MZ", new String(exe, 0, 2, "US-ASCII"));
		String page = FileUtils.readFileToString(new File(base, "customers/5/agent/agent_installer.html"), "UTF-8");
		assertTrue(page, page.contains("<li>Proxy Server: proxy.example</li>") && page.contains("Download Link"));
		FileUtils.deleteQuietly(base);
	}
}
