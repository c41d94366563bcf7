package com.common.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs one of the single-file stand-ins under ../stubs (e.g. "ldap/LdapStandIn.java")
 * as its own JVM with the test class path, and waits until it prints its first line.
 */
public final class StandIn {
	private StandIn() {
	}

	/** The stand-ins' folder, seen from the module (Maven runs tests in desktop/). */
	public static File stubs() {
		return new File(new File(System.getProperty("user.dir")).getParentFile(), "stubs");
	}

	public static Process start(String source, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(new File(stubs(), source).getPath());
		cmd.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		if (first == null || !first.contains("stand-in")) {
			p.destroy();
			throw new IllegalStateException(source + " did not start: " + first);
		}
		Thread drain = new Thread() {
			public void run() {
				try {
					while (out.readLine() != null)
						;
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		return p;
	}
}
