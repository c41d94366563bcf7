/*
 * Shows a Swing form for MySQL host, port, user and password. On Ok it checks the fields, loads
 * the MySQL JDBC driver and connects to the server without naming a database. It then creates the
 * database (or, in upgrade mode, checks that it exists), runs the bundled SQL script to build
 * tables, and rewrites the Resource element in conf/context.xml next to the jar's folder. main
 * builds the frame through init, and all later work runs from actionPerformed on the event thread.
 * The static _frame parents every dialog, so init must run before any helper that shows one.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class ConfigureDB implements ActionListener 
{
	public static final String PROGRAM_NAME = "iDesktop";

	/**
	 * Static so the static helpers such as initDriver can parent their dialogs on it; it stays
	 * null until init runs.
	 */
	static JFrame _frame;
	String _title = "iDesktop - Configure MySQL Connection";
	/**
	 * Directory holding the jar or classes folder, computed once at class load and null if the
	 * lookup fails; updateContextXml resolves ../conf/context.xml against it.
	 */
	public static final String JAR_PATH = getJarPath();
	JLabel _dbNameLabel = new JLabel("Database Name:");
	LabelLink _description;
	
	JTextField _host = new JTextField("localhost");
	JTextField _port = new JTextField("3306");
	/**
	 * init makes this field read-only, so this default is the database name that configure
	 * receives.
	 */
	JTextField _dbName = new JTextField("ireasoningdesktop");
	JTextField _user = new JTextField("root");
	JPasswordField _password = new JPasswordField();
	JButton _ok = new JButton("Ok");
	JButton _cancel = new JButton("Cancel");
	static String SERVICE_NAME = "iDesktopService";
	/**
	 * Set only by a first argument of "nowarn", and it only suppresses the Windows success dialog.
	 */
	static boolean _isNoWarning = false;
	
	/**
	 * updateContextXml fills this template by plain text replacement of USER_NAME, PASS_WORD and
	 * JDBC_URL, so each placeholder must appear exactly once and nowhere else in the string.
	 */
	public static final String MYSQL_JDBC =
		"<Resource name=\"jdbc/ds\" auth=\"Container\" type=\"javax.sql.DataSource\"" + 
			" maxActive=\"100\" maxIdle=\"30\" maxWait=\"10000\"" + 
			" username=\"USER_NAME\" password=\"PASS_WORD\" driverClassName=\"com.mysql.jdbc.Driver\"" + 
			" url=\"JDBC_URL\"/>";

	public static void main(String[] args) throws IOException
	{
		// Only the first argument is examined, case-insensitively; any others are ignored.
		if( args.length >0 && "nowarn".equalsIgnoreCase(args[0]))
			_isNoWarning = true;
		// If the system look and feel cannot be set, Swing keeps its default, so the failure is
		// ignored.
		try {
			UIManager.setLookAndFeel(
				    UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e){
		}
		
		ConfigureDB me = new ConfigureDB();
		me.init();
	}

	/**
	 * Runs on the event thread, so the window does not repaint while configure talks to the
	 * database. The buttons are re-enabled only after a failure, because success ends the process.
	 */
	public void actionPerformed(ActionEvent e)
	{
		_frame.getCursor();
		Object source = e.getSource();
		if(source == _ok)
                {
			_frame.setTitle("Configuring database is in progress...");
			// verify has already shown its own message for the first bad field.
			if( !verify())
				return;
			_ok.setEnabled(false);
			_cancel.setEnabled(false);
			
			// The port cannot fail to parse here, because verify has already rejected text that
			// does not parse to a positive number.
			if(configure(_host.getText(), Integer.parseInt(_port.getText()),
					_dbName.getText(), _user.getText(), _password.getText()) )
			{
				// On Windows the success dialog can be silenced with nowarn; on other systems it
				// is always shown before exiting with status 0.
				if( isWindows() )
				{
					_frame.toFront();
					if( !_isNoWarning)
						JOptionPane.showMessageDialog(_frame, "Server has been configured to use MySQL. Now you need to restart " + SERVICE_NAME + " service",
								"Success", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					_frame.toFront();
					JOptionPane.showMessageDialog(_frame, "Backend database has been configured successfully. You need to restart " + PROGRAM_NAME +" server.", "Success", JOptionPane.INFORMATION_MESSAGE);
				}
                                System.exit(0);
			}
                        else
                           JOptionPane.showMessageDialog(_frame, "Failed to update database.", "Error", JOptionPane.ERROR_MESSAGE);
					
			// Reached only after a failure, restoring the form so the user can correct the fields
			// and retry.
			_frame.setTitle(_title);
			_ok.setEnabled(true);
			_cancel.setEnabled(true);
		}
		else if (source == _cancel)
			System.exit(1);
	}

	/**
	 * Returns false so verify can report and reject in one statement.
	 */
	private boolean error(String msg)
	{
		_frame.toFront();
		JOptionPane.showMessageDialog(_frame, msg + " cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}
	
	/**
	 * Checks the fields in screen order and stops at the first problem, so at most one dialog
	 * appears. Host, port and user must be non-blank after trimming, while the password may be
	 * empty. A port of "0" or "-5" fails the positive test, and "abc" fails through the parse
	 * exception.
	 */
	private boolean verify()
	{
		if(_host.getText().trim().length() == 0)
			return error("Host");
		if(_port.getText().trim().length() == 0)
			return error("Port");
		if(_user.getText().trim().length() == 0)
			return error("User name");
		
		boolean portError = false;
		
		try {
			if( Integer.parseInt(_port.getText()) <=0 )
				portError = true; 
		}
		catch (Exception e ){
			portError = true;
		}
			
		if(portError)
		{
			JOptionPane.showMessageDialog(_frame, "Port is not a positive number.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
        
        /**
         * Resolves the file under /images/ on the classpath.
         */
        public static ImageIcon getImage(String file)
	 {
	    return new ImageIcon(ConfigureDB.class.getResource("/images/" + file));
	 }

	/**
	 * Builds the form with absolute positioning. The button listeners are attached only after the
	 * frame is shown.
	 */
	private void init()
	{
		_frame = new JFrame();
		_frame.setIconImage(getImage("app.gif").getImage());
		
		_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		_frame.setTitle(_title);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel textPanel = new JPanel();
		panel.add(textPanel, BorderLayout.CENTER);
		textPanel.add(_host);
		textPanel.add(_port);
		textPanel.add(_user);
		textPanel.add(_password);
		textPanel.add(_dbName);
		// With no layout manager, the setBounds calls below alone decide where each component
		// sits.
		textPanel.setLayout(null);
		
		// Each row moves y down by VERTICAL_GAP = 26, so the rows sit at y = 10, 36, 62, 88 and
		// 114. Fields start at TEXT_X = 150 and are h + hGap = 21 pixels tall.
		Dimension d = null;
		int h = 16;
		int hGap = 5;
		int y = 10;
		final int LABEL_WIDTH = 120;
		final int W = 200;
		final int VERTICAL_GAP = h + 10;
		final int LABEL_X = 10;
		final int TEXT_X = LABEL_X + LABEL_WIDTH + 20;
		
		JLabel host = new JLabel("Host or IP Address:");
		textPanel.add(host);
		host.setBounds(LABEL_X, y, LABEL_WIDTH, h);
		_host.setBounds(TEXT_X, y, W, h + hGap);
		
		JLabel port = new JLabel("Port:");
		textPanel.add(port);
		y += VERTICAL_GAP;
		port.setBounds(LABEL_X, y, LABEL_WIDTH, h);
		_port.setBounds(TEXT_X, y, LABEL_WIDTH, h);
		_port.setBounds(TEXT_X, y, W, h + hGap);
		
		textPanel.add(_dbNameLabel);
		y += VERTICAL_GAP;
		_dbNameLabel.setBounds(LABEL_X, y, LABEL_WIDTH, h);
		_dbName.setEditable(false);
		_dbName.setBounds(TEXT_X, y, LABEL_WIDTH, h);
		_dbName.setBounds(TEXT_X, y, W, h + hGap);
		
		
		JLabel user = new JLabel("User Name:");
		textPanel.add(user);
		y += VERTICAL_GAP;
		user.setBounds(LABEL_X, y, LABEL_WIDTH, h);
		_user.setBounds(TEXT_X, y, LABEL_WIDTH, h);
		_user.setBounds(TEXT_X, y, W, h + hGap);
		
		JLabel password = new JLabel("Password:");
		textPanel.add(password);
		y += VERTICAL_GAP;
		password.setBounds(LABEL_X, y, LABEL_WIDTH, h);
		_password.setBounds(TEXT_X, y, LABEL_WIDTH, h);
		_password.setBounds(TEXT_X, y, W, h + hGap);
		
		// The label listens to its own mouse events, since LabelLink implements MouseListener.
		_description = new LabelLink("<html><u><i><font color=blue>MySQL server must be installed locally or remotely. Click this link to download MySQL.</font></i></u>");
		_description.addMouseListener(_description);
		textPanel.add(_description);
		// Placed two row gaps below the password row, at y = 166, and three text lines tall.
		_description.setBounds(LABEL_X, y+VERTICAL_GAP+VERTICAL_GAP, 450, h*3);
		

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		
		JPanel panel1 = new JPanel();
		// Both buttons share one Dimension, with the width fixed at 90, so they come out the same
		// size.
		d = _ok.getPreferredSize();
		d.setSize(90, d.getHeight());
		_ok.setPreferredSize(d);
		panel1.add(_ok);
		_cancel.setPreferredSize(d);
		panel1.add(_cancel);
		buttonPanel.add(panel1, BorderLayout.CENTER);
		
		panel.add(buttonPanel, BorderLayout.SOUTH);

		_frame.setContentPane(panel);
		_frame.setSize(480, 350);
		// Runs after setSize because centerOnScreen uses the window's current size.
		centerOnScreen(_frame);
		_frame.show();
		_frame.toFront();
		_host.requestFocus();
		// Makes Enter trigger Ok from any field.
		_frame.getRootPane().setDefaultButton(_ok);
		_ok.addActionListener(this);
		_cancel.addActionListener(this);
	}

	/**
	 * Halves the screen and window sizes and subtracts them; for example, a 480x350 window on a
	 * 1920x1080 screen lands at (720, 365). The window is hidden while it moves and then returns
	 * to its earlier visibility.
	 */
	public static void centerOnScreen(Component window) 
	{
		boolean wasVisible = window.isVisible();

		window.setVisible(false);

		Dimension d1 = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d2 = window.getSize();
		d1.height/=2;
		d1.width/=2;
		d2.height/=2;
		d2.width/=2;
		int X = d1.width-d2.width;
		int Y = d1.height-d2.height;
		window.setLocation(X,Y);
		window.setVisible(wasVisible);
	}

	private void showError(String msg)
	{
		JOptionPane.showMessageDialog(_frame, msg, "Error", JOptionPane.ERROR_MESSAGE);		
	}
	/**
	 * Connects first to the bare server URL so the database can be created, then reconnects to the
	 * database itself to run the script. A false return makes actionPerformed show a generic
	 * failure message.
	 */
	private boolean configure(String host, int port, String dbName, String user, String password)
	{
		Connection con = null;
		if( !initDriver("com.mysql.jdbc.Driver") )
			return false;
		
		try {
			// This URL names the database and is the one stored in context.xml.
			String url = "jdbc:mysql://" + host + ":" + port +
			    	"/" + dbName + "?useUnicode=yes&amp;characterEncoding=UTF8&amp;autoReconnect=true";
			con = getConnection("jdbc:mysql://" +host + ":" + port,
					user, password);
			
			// Status 2, meaning the user kept the existing database, skips table creation but
			// still rewrites context.xml.
			int status = createSqlServerDatabase(con, dbName);
			if(status == 0)
				return false;
			// The server-level connection is closed before con is reassigned; the finally block
			// closes whichever connection con holds last.
			con.close();
			if( status == 1)
			{
				String dbUrl = "jdbc:mysql://" + host + ":" + port +
		    		"/" + dbName + "?useUnicode=yes&characterEncoding=UTF8&autoReconnect=true";
				con = getConnection(dbUrl,user, password);
				if( !createTables(con))
					return false;
			}
			
			// A failed file update fails the whole run.
			if( !updateContextXml(url, user, password))
				return false;
		}
		catch(Exception e)
		{
			showError("Cannot connect to the database. Please check parameters.");
			e.printStackTrace();
			return false;
		}
		
		finally {
			try {
				if( con != null)
					con.close();
			}
			catch (Exception error) {}
		}
		
		return true;
	}
	
	/**
	 * Replaces the span from the first "<Resource " up to the following "/>" with the filled
	 * template, preceded by CRLF. An unreadable or empty file returns false without a dialog,
	 * because readFile returns "" in that case.
	 */
	private boolean updateContextXml(String url, String user, String password)
	{
		try {
			File f = new File(JAR_PATH + "/../conf/context.xml");
			String xml = readFile(f);
			if( xml.length() == 0)
				return false;
			
			int pos = xml.indexOf("<Resource ");
			int pos2 = -1;
			if( pos > 0)
			{
				pos2 = xml.indexOf("/>", pos);
				pos2 += 2;
			}
			
			String jdbcString = MYSQL_JDBC;
			// The url is inserted without escaping, which is why its & separators are already
			// written as &amp;.
			jdbcString = replaceString(jdbcString, "JDBC_URL", url);
			jdbcString = replaceString(jdbcString, "USER_NAME", escapeXml(user));
			jdbcString = replaceString(jdbcString, "PASS_WORD", escapeXml(password));
			
			// For example, if the element starts at index 40 and its "/>" sits at 200, then pos2
			// is 202 and characters 40 through 201 are replaced.
			xml = xml.substring(0, pos) + "\r\n" + jdbcString + xml.substring(pos2);
			// Written back as ISO-8859-1 bytes, the inverse of how readFile decoded them, so the
			// file's other bytes round-trip unchanged.
			writeFile(f.getAbsolutePath(), xml);
			return true;
		}
		catch (Exception e )
		{
			System.out.println(e);
			e.printStackTrace();
			showError("Cannot update database configure files.");
			return false;
		}
	}

	// Escapes a value for use inside a double-quoted XML attribute.
	private static String escapeXml(String value)
	{
		// The & must be escaped first, or the & in &quot; and &lt; would be escaped again; for
		// example, a"b becomes a&quot;b.
		value = replaceString(value, "&", "&amp;");
		value = replaceString(value, "\"", "&quot;");
		value = replaceString(value, "<", "&lt;");
		return value;
	}

	/**
	 * True when any trimmed line of the bundled script starts with --upgrade. A missing script or
	 * a read error yields false, which is treated as a fresh install.
	 */
	private boolean checkIsUpgrade()
	{
		boolean r = false;
		try {
			InputStream ins = ConfigureDB.class.getResourceAsStream("/resources/mysql.sql");
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
			String line;
			StringBuffer buf = new StringBuffer();
			while( (line = reader.readLine()) != null)
			{
				line = line.trim();			
				if( line.startsWith("--upgrade"))
				{
					r = true;
					break;
				}
			}
			reader.close();
			return r;
		}
		catch (Exception e )
		{
			return false;
		}
	}
	/**
	 * Creates the database, or checks that it exists when upgrading.
	 * @param con connection to the MySQL server
	 * @param dbName name of the database
	 * @return 0 if failed and 1 when success to create and 2 when user
	 * not agreed to recreate database.
	 */
	public int createSqlServerDatabase(Connection con, String dbName)
	{
		try {
			// In upgrade mode an existing database is kept without asking; otherwise it is dropped
			// only if the user answers Yes.
			boolean isUpgrade = checkIsUpgrade();
			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = md.getCatalogs();
			String databases[] = null;
			
			boolean exists = false;
			while (rs.next()) 
			{
				// Catalog names are matched case-sensitively against dbName.
				if( dbName.equals(rs.getString(1)))
				{
					if( !isUpgrade)
					{
						int r = JOptionPane.showConfirmDialog(_frame,
							"Database \"" + dbName + "\" already exists.\nDo you want to delete all data in it and then recreate?",
							"Warning", JOptionPane.YES_NO_OPTION);
						// 0 is JOptionPane.YES_OPTION.
						if( 0 == r)
						{
							Statement st = con.createStatement();
							st.executeUpdate("DROP DATABASE " + dbName);
							st.close();
						}
						else
							return 2;
					}
					exists = true;
				}
			}
			
			if( isUpgrade && !exists)
			{
				JOptionPane.showMessageDialog(_frame, "Cannot upgrade, because the database doesn't exist.", "Error", JOptionPane.ERROR_MESSAGE);
				return 0;
			}
			
			// A database dropped above is recreated here; in upgrade mode the existing one is
			// reused.
			if( !isUpgrade)
			{
				Statement st = con.createStatement();
				st.executeUpdate("CREATE DATABASE " + dbName);
				st.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	
	/**
	 * Runs the bundled script one statement at a time with auto-commit off, committing after the
	 * last line. Lines are trimmed. Blank lines, -- comments and lines starting with drop
	 * database, create database or connect are skipped, because the caller has already created and
	 * selected the database. On failure it prints the last statement and returns false.
	 */
	public static boolean createTables(Connection con)
	{	
		Statement st = null;
		String sql = null;
		try {
			con.setAutoCommit(false);
			
			InputStream ins = ConfigureDB.class.getResourceAsStream("/resources/mysql.sql");
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
			String line;
			StringBuffer buf = new StringBuffer();
			st = con.createStatement();
			while( (line = reader.readLine()) != null)
			{
				line = line.trim();
				if( line.length() == 0 || line.startsWith("--") ||
					line.startsWith("drop database") || line.startsWith("create database") || line.startsWith("connect "))
					continue;
				
				// A line ending in ; closes the statement and the ; is stripped. A line containing
				// "from dual" is treated as a continuation even when it ends in ;, so it stays
				// inside a multi-line statement.
				if( line.endsWith(";") && line.indexOf("from dual") < 0 )
				{
					line = line.substring(0, line.length() - 1);
					buf.append(line);
					sql = buf.toString();
					buf.delete(0, buf.length());
					// Trigger statements get their closing ; back.
					if( sql.indexOf("CREATE OR REPLACE TRIGGER") >= 0)
						sql = sql + ";";
					st.executeUpdate(sql);
				}
				else
				{
					buf.append(line + "\n");
				}	
			}
			
			reader.close();
			con.commit();
		}
		catch (Exception e) {
			System.out.println("SQL:" + sql);
			e.printStackTrace();
		
			return false;
		}
		finally {
			try {
				if( st != null)
					st.close();
			}
			catch (Exception e ) {
			}	
		}
		return true;
	}

	/**
	 * Class.forName loads the driver class so DriverManager can find it; a missing class shows a
	 * dialog and returns false.
	 */
	public static boolean initDriver(String driverName)
	{
		try {
			 Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(_frame, "Internal error. mysql.jar was not found.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public static Connection getConnection(String url, String userName,
			String password) throws SQLException
	{
		return DriverManager.getConnection(url, userName, password);
	}
        
        /**
         * Decodes the URL-encoded code source path (%20 becomes a space) and returns the canonical
         * path of its parent directory; any exception gives null.
         */
        static String getJarPath()
        {
            try {
                String path = URLDecoder.decode(ConfigureDB.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
                return getParentFile(new File(path)).getCanonicalPath();
            }
            catch (Exception t)
            {
                return null;
            }
        }
        
        public static String readFile(String path)
 	{
            return readFile(ConfigureDB.class.getResourceAsStream(path));
    }

    /**
     * A missing or unreadable file yields "" rather than null.
     */
    public static String readFile(File file)
    {
    	try {
    		return readFile(new FileInputStream(file));
    	}
    	catch (Exception e ){
    		return "";
    	}
    	
    }
    /**
     * Reads in 16 KB chunks and maps each byte to the char with the same value from 0 to 255, so
     * multi-byte UTF-8 text shows up as several chars. Returns null if an IOException occurs.
     */
    public static String readFile(InputStream ins)
    {
        StringBuffer r = new StringBuffer();
		try {
			BufferedInputStream reader = new BufferedInputStream(ins);
			byte b[]= new byte[1024*16];
			int i;
			while( (i =reader.read(b, 0, b.length)) >= 0)
			{
				for(int j=0; j < i; j++)
				{
					char c = (char)(b[j] & 0xff);
					r.append(c);
				}
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return r.toString();
    }

    /**
     * Overwrites the file at path with the content encoded by toBytes.
     */
    public static void writeFile(String path, String content) throws IOException
    {
        FileOutputStream fouts = new FileOutputStream(path);
        BufferedOutputStream outs = new BufferedOutputStream(fouts);
        byte b[] = toBytes(content);
        outs.write(b);
        outs.close();
    }
    
    /**
     * Replaces each non-overlapping match from left to right and resumes after the inserted text,
     * so replacements are never rescanned; replacing "aa" in "aaa" with "b" gives "ba". A null or
     * empty target, or a null source, returns the source unchanged.
     */
    public static String replaceString(String from, String target, String replacement)
    {
		if("".equals(target) || target == null || from == null)
			return from;
        StringBuffer buffer;
        int i = 0;
        buffer = new StringBuffer(from.length());
        do
        {
            int j = i;
            i = from.indexOf(target, i);
            if(i == -1)
            {
                buffer.append(from.substring(j));
                return buffer.toString();
            }
            buffer.append(from.substring(j, i));
            buffer.append(replacement);
            i += target.length();
        } while(true);
    }
    
    /**
     * One byte per char; chars above 255 are encoded as '?'.
     */
    public static byte[] toBytes(String s)
    {
        try
        {
            return s.getBytes("ISO-8859-1");
        }
        catch(UnsupportedEncodingException _ex)
        {
            return null;
        }
    }
    
    /**
     * Returns the parent of the given path, or null for a null input or a path with no parent.
     */
    public static File getParentFile(File file)
    {
    	if( file == null)
    		return null;
        File r = new File(file.getAbsolutePath());
        if( r == null )
        	return null;
        return file.getParentFile();
    }
    
    public static boolean isWindows()
    {
		// Case-insensitive substring test on the os.name property.
		return ( System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0 );
    }
}
