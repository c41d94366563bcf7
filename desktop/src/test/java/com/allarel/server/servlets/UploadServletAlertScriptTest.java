package com.allarel.server.servlets;

import static org.junit.Assert.assertEquals;

import com.common.server.CommonServlet;
import com.common.server.ServerCommonConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An agent fetching the script of its script alert from <serverHome>/data/agent_files/.
 */
public class UploadServletAlertScriptTest {

	private static MockHttpServletResponse fetch(String file) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/desktop/UploadServlet.hd");
		request.setParameter("action", "alertScript");
		request.setParameter("file", file);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UploadServlet().service(request, response);
		return response;
	}

	@Test
	public void servesOnlyFilesOfTheAgentFilesFolder() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		FileUtils.writeStringToFile(new File(home, "data/agent_files/42.bat"), "echo check", "UTF-8");
		FileUtils.writeStringToFile(new File(home, "data/secret.txt"), "secret", "UTF-8");
		String oldHome = System.getProperty("catalina.home");
		System.setProperty("catalina.home", home.getAbsolutePath());
		Field config = CommonServlet.class.getDeclaredField("_config");
		config.setAccessible(true);
		config.set(null, new ServerCommonConfig(home.getAbsolutePath() + "/"));
		try {
			assertEquals("echo check", fetch("42.bat").getContentAsString());
			assertEquals(404, fetch("../secret.txt").getStatus());
		} finally {
			if (oldHome == null) {
				System.clearProperty("catalina.home");
			} else {
				System.setProperty("catalina.home", oldHome);
			}
			FileUtils.deleteQuietly(home);
		}
	}
}
