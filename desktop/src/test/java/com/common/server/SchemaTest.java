package com.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads WEB-INF/conf/mysql.sql into a fresh scratch database the way {@link SQL} does (one line,
 * one statement) and lets the server parse the DAOs' complete SQL literals against it, so a
 * missing table or column fails. Needs a MySQL/MariaDB server (DB_HOST, DB_PORT, DB_USER,
 * DB_PASSWORD).
 */
public class SchemaTest {

	private static final Path MAIN = Paths.get(System.getProperty("user.dir")).resolve(
			new File("desktop").isDirectory() ? "desktop/src/main" : "src/main");
	private static final Path SCRIPT = MAIN.resolve("webapp/WEB-INF/conf/mysql.sql");
	private static final String DB = "schema_test_" + System.currentTimeMillis();

	/** A whole statement written as one literal, or as literals joined by + only. */
	private static final Pattern LITERAL_SQL = Pattern.compile(
			"(?:prepareStatement\\s*\\(|=)\\s*(\"(?:[^\"\\\\\\n]|\\\\.)*\"(?:\\s*\\+\\s*\"(?:[^\"\\\\\\n]|\\\\.)*\")*)\\s*[;,)]");
	private static final Pattern PART = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
	private static final Pattern STATEMENT = Pattern.compile("(?is)\\s*(select|insert|update|delete)\\s.*");

	private static Connection _conn;

	private static String env(String name, String def) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? def : v;
	}

	@BeforeClass
	public static void createDatabase() throws SQLException {
		String server = "jdbc:mysql://" + env("DB_HOST", "127.0.0.1") + ":" + env("DB_PORT", "3306") + "/";
		String opts = "?useServerPrepStmts=true&emulateUnsupportedPstmts=false&useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=UTF-8";
		String user = env("DB_USER", "desk"), password = env("DB_PASSWORD", "deskpw");
		try (Connection c = DriverManager.getConnection(server + opts, user, password);
			 Statement st = c.createStatement()) {
			st.executeUpdate("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
		}
		_conn = DriverManager.getConnection(server + DB + opts, user, password);
	}

	@AfterClass
	public static void dropDatabase() throws SQLException {
		if (_conn != null) {
			try (Statement st = _conn.createStatement()) {
				st.executeUpdate("DROP DATABASE " + DB);
			}
			_conn.close();
		}
	}

	@Test
	public void scriptLoadsLineByLineAndDaoSqlParses() throws Exception {
		List<String> failures = new ArrayList<>();
		// As SQL.executeFile: every non-blank trimmed line is one statement. ConfigureDB ends a
		// statement at a line ending in ';', so every line must end in one.
		for (String line : Files.readAllLines(SCRIPT, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty()) continue;
			assertTrue("not ending in ';': " + line, line.endsWith(";"));
			try (Statement st = _conn.createStatement()) {
				st.executeUpdate(line);
			} catch (SQLException e) {
				failures.add(e.getMessage() + " <- " + line);
			}
		}
		assertEquals("script errors", new ArrayList<String>(), failures);

		Set<String> sqls = daoSql();
		assertTrue("too few DAO statements found: " + sqls.size(), sqls.size() > 300);
		for (String sql : sqls) {
			try {
				_conn.prepareStatement(sql).close();
			} catch (SQLException e) {
				failures.add(e.getMessage() + " <- " + sql);
			}
		}
		assertEquals("DAO SQL the schema rejects", new ArrayList<String>(), failures);
	}

	/** Complete SQL statements written as string literals in the server sources. */
	private static Set<String> daoSql() throws Exception {
		Set<String> sqls = new LinkedHashSet<>();
		List<Path> files;
		try (Stream<Path> s = Files.walk(MAIN.resolve("java"))) {
			files = s.filter(p -> p.toString().endsWith(".java") && p.toString().contains(File.separator + "server" + File.separator))
					.collect(Collectors.toList());
		}
		for (Path f : files) {
			String src = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
			Matcher m = LITERAL_SQL.matcher(src);
			while (m.find()) {
				StringBuilder sql = new StringBuilder();
				Matcher p = PART.matcher(m.group(1));
				while (p.find()) sql.append(p.group(1).replace("\\\"", "\"").replace("\\n", " ").replace("\\t", " "));
				String s = sql.toString();
				// Only the server can tell whether this is a whole statement; skip fragments that end
				// in a keyword or an operator waiting for appended text.
				if (STATEMENT.matcher(s).matches()
						&& !s.trim().matches("(?is).*(\\b(where|and|or|set|from|by|on|in|values|select|join|not|like|as)|[=<>,(+])"))
					sqls.add(s);
			}
		}
		return sqls;
	}
}
