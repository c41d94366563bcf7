import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigureDB's jobs, each run through its window in a child JVM (it ends with System.exit). Its
 * classes are copied to tomcat/bin/classes, next to tomcat/conf/context.xml, as JAR_PATH expects.
 * Needs a display (DISPLAY, e.g. Xvfb) and a MySQL/MariaDB server given by DB_HOST, DB_PORT,
 * DB_USER, DB_PASSWORD; the user must be allowed to create and drop databases.
 */
public class ConfigureDBTest
{
    static final String HOST = env("DB_HOST", "127.0.0.1");
    static final String PORT = env("DB_PORT", "3306");
    static final String USER = env("DB_USER", "desk");
    static final String PASSWORD = env("DB_PASSWORD", "deskpw");
    // A database of the test's own instead of the tool's fixed name, so no real data is touched.
    static final String DB = "configuredb_test";
    static final String OLD_RESOURCE = "<Resource name=\"jdbc/ds\" auth=\"Container\" type=\"javax.sql.DataSource\" url=\"old\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File classes;
    File contextXml;

    @Before
    public void setUp() throws Exception
    {
        assertNotNull("DISPLAY must be set (e.g. Xvfb)", System.getenv("DISPLAY"));
        File home = tmp.newFolder("tomcat");
        classes = new File(home, "bin/classes");
        final Path from = Paths.get(ConfigureDB.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path to = classes.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        assertTrue("the schema script must be built into " + from + "/resources/mysql.sql", script().isFile());
        contextXml = new File(home, "conf/context.xml");
        contextXml.getParentFile().mkdirs();
        write(contextXml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n  " + OLD_RESOURCE + "\n</Context>\n");
        sql("DROP DATABASE IF EXISTS " + DB);
    }

    @After
    public void tearDown() throws Exception
    {
        sql("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    public void newInstallCreatesTablesAndWritesResource() throws Exception
    {
        Result r = run(USER, "no", "ok");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("DIALOG Backend database has been configured successfully"));
        Set<String> tables = tables();
        Matcher m = Pattern.compile("(?i)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?`?(\\w+)").matcher(read(script()));
        int count = 0;
        for (; m.find(); count++)
            assertTrue("table " + m.group(1) + " missing", tables.contains(m.group(1).toLowerCase()));
        assertTrue("script creates no table", count > 0);
        String xml = read(contextXml);
        assertFalse(xml, xml.contains("url=\"old\""));
        assertTrue(xml, xml.contains("username=\"" + USER + "\""));
        assertTrue(xml, xml.contains("url=\"jdbc:mysql://" + HOST + ":" + PORT + "/" + DB + "?useUnicode=yes&amp;characterEncoding=UTF8&amp;autoReconnect=true\"/>"));
        assertTrue(xml, xml.trim().endsWith("</Context>"));
    }

    @Test
    public void existingDatabaseRecreatedOnYes() throws Exception
    {
        createDbWithMarker();
        Result r = run(USER, "yes", "ok");
        assertEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("DIALOG Database \"" + DB + "\" already exists."));
        assertFalse(tables().contains("marker_t"));
        assertFalse(tables().isEmpty());
    }

    @Test
    public void existingDatabaseKeptOnNo() throws Exception
    {
        createDbWithMarker();
        Result r = run(USER, "no", "ok");
        assertEquals(r.out, 0, r.code);
        assertEquals(Collections.singleton("marker_t"), tables());
        assertTrue(read(contextXml).contains("/" + DB + "?"));
    }

    @Test
    public void upgradeRunsOnExistingDatabase() throws Exception
    {
        write(script(), "--upgrade\nCREATE TABLE upgrade_t (id_c int);\n");
        createDbWithMarker();
        Result r = run(USER, "no", "ok");
        assertEquals(r.out, 0, r.code);
        assertFalse(r.out, r.out.contains("already exists"));
        assertEquals(new HashSet<String>(java.util.Arrays.asList("marker_t", "upgrade_t")), tables());
    }

    @Test
    public void upgradeRefusesMissingDatabase() throws Exception
    {
        write(script(), "--upgrade\nCREATE TABLE upgrade_t (id_c int);\n");
        Result r = run(USER, "no", "ok");
        assertTrue(r.out, r.out.contains("DIALOG Cannot upgrade, because the database doesn't exist."));
        assertTrue(r.out, r.out.contains("RETURNED"));
        assertEquals(r.out, 1, r.code);
        assertTrue(tables().isEmpty());
        assertTrue(read(contextXml).contains(OLD_RESOURCE));
    }

    @Test
    public void emptyHostOrUserRefusedAndCancelExitsOne() throws Exception
    {
        Result r = run(USER, "no", "ok", "");
        assertTrue(r.out, r.out.contains("DIALOG Host cannot be empty."));
        assertEquals(r.out, 1, r.code);
        r = run(" ", "no", "ok");
        assertTrue(r.out, r.out.contains("DIALOG User name cannot be empty."));
        assertEquals(r.out, 1, r.code);
        assertTrue(tables().isEmpty());
    }

    @Test
    public void unwritableContextXmlIsNotReportedAsSuccess() throws Exception
    {
        assertTrue(contextXml.delete());
        Result r = run(USER, "no", "ok");
        assertNotEquals(r.out, 0, r.code);
        assertTrue(r.out, r.out.contains("DIALOG Failed to update database."));
        assertFalse(r.out, r.out.contains("successfully"));
    }

    @Test
    public void downloadLinkClickKeepsProgramRunning() throws Exception
    {
        Result r = run(USER, "no", "link");
        assertTrue(r.out, r.out.contains("RETURNED"));
        assertEquals(r.out, 1, r.code);
    }

    private void createDbWithMarker() throws Exception
    {
        sql("CREATE DATABASE " + DB);
        sql("CREATE TABLE " + DB + ".marker_t (id_c int)");
    }

    private File script()
    {
        return new File(classes, "resources/mysql.sql");
    }

    static class Result
    {
        int code;
        String out;
    }

    /**
     * Runs Driver in a child JVM with the copied classes first on its class path.
     */
    private Result run(String user, String answer, String action, String... host) throws Exception
    {
        String cp = classes + File.pathSeparator + location(ConfigureDBTest.class) + File.pathSeparator
            + location(Class.forName("com.mysql.jdbc.Driver"));
        File log = tmp.newFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            Driver.class.getName(), host.length > 0 ? host[0] : HOST, PORT, DB, user, PASSWORD, answer, action)
            .redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(90, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new AssertionError("ConfigureDB did not end:\n" + read(log));
        }
        Result r = new Result();
        r.code = p.exitValue();
        r.out = read(log);
        return r;
    }

    private static String location(Class<?> c) throws Exception
    {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static Connection connect() throws Exception
    {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/?useSSL=false&allowPublicKeyRetrieval=true",
            USER, PASSWORD);
    }

    private static void sql(String sql) throws Exception
    {
        try (Connection c = connect(); Statement st = c.createStatement())
        {
            st.executeUpdate(sql);
        }
    }

    private static Set<String> tables() throws Exception
    {
        Set<String> r = new HashSet<String>();
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_schema = ?"))
        {
            ps.setString(1, DB);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    r.add(rs.getString(1).toLowerCase());
            }
        }
        return r;
    }

    private static String env(String name, String def)
    {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception
    {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Child JVM: starts ConfigureDB, fills its fields, then clicks Ok (action "ok") or the download
     * link (action "link"). Every dialog is printed as "DIALOG message" and answered (the recreate
     * question with the given yes/no). When the action returns without the program exiting,
     * prints RETURNED and clicks Cancel.
     * Arguments: host port dbName user password yes|no ok|link.
     */
    public static class Driver
    {
        public static void main(final String[] a) throws Exception
        {
            final int answer = "yes".equals(a[5]) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
            Thread answerer = new Thread(() -> {
                Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
                while (true)
                {
                    try
                    {
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window w : Window.getWindows())
                                if (w instanceof JDialog && w.isShowing())
                                    for (Component c : components((JDialog) w))
                                        if (c instanceof JOptionPane && seen.add((JOptionPane) c))
                                        {
                                            JOptionPane pane = (JOptionPane) c;
                                            System.out.println("DIALOG " + String.valueOf(pane.getMessage()).replace('\n', ' '));
                                            pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? answer : JOptionPane.OK_OPTION);
                                        }
                        });
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            answerer.setDaemon(true);
            answerer.start();

            ConfigureDB.main(new String[0]);
            ConfigureDB me = null;
            for (Component c : components(ConfigureDB._frame))
                if (c instanceof JButton && "Ok".equals(((JButton) c).getText()))
                    me = (ConfigureDB) ((JButton) c).getActionListeners()[0];
            final ConfigureDB tool = me;
            SwingUtilities.invokeAndWait(() -> {
                tool._host.setText(a[0]);
                tool._port.setText(a[1]);
                tool._dbName.setText(a[2]);
                tool._user.setText(a[3]);
                tool._password.setText(a[4]);
            });
            if ("link".equals(a[6]))
            {
                // Posted like a real click, so an exception in the handler goes to the event thread.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(tool._description,
                    MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                SwingUtilities.invokeAndWait(() -> { });
            }
            else
                SwingUtilities.invokeAndWait(() -> tool._ok.doClick());
            System.out.println("RETURNED");
            SwingUtilities.invokeAndWait(() -> tool._cancel.doClick());
        }

        static List<Component> components(Container parent)
        {
            List<Component> r = new ArrayList<Component>();
            for (Component c : parent.getComponents())
            {
                r.add(c);
                if (c instanceof Container)
                    r.addAll(components((Container) c));
            }
            return r;
        }
    }
}
