/*
 * Hands out JDBC connections looked up by JNDI name under java:/comp/env. In the MSP edition, a
 * customer's connection comes from that customer's own data source; otherwise the local one is
 * used. Customer records are read once through CustomerDao on a local connection and kept in a
 * static cache. Loading the class logs the database product name, which first initializes SQL. Two
 * private counters share a log writer, a per-caller table and a running total, all guarded by the
 * ODBUtils.class lock.
 */
package com.common.server;

import com.common.client.data.Customer;
import com.common.utils.Tokenizer;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ODBUtils {
    static Log _logger = LogFactory.getLog(ODBUtils.class);

    /**
     * Maps a caller frame such as a.B.m to its running open-minus-close count, stored as boxed
     * Integer values in a raw Hashtable.
     */
    private final static Hashtable _debugTable = new Hashtable();

    /**
     * Writer for logs/dbconn.log under the server home. Whichever counter runs first opens it, and
     * it then stays open; FileWriter is used without append, so each JVM run starts the file
     * afresh.
     */
    private static PrintWriter _writer = null;

    /**
     * Net connection count, raised by increaseCounter and lowered by decreaseCounter, and only
     * touched under the ODBUtils.class lock.
     */
    private static int _totalConnCount = 0;

    /**
     * JNDI name of the local database, resolved relative to java:/comp/env; it is also the
     * fallback when a data source name is null.
     */
    public static final String LOCAL_DS_NAME = "jdbc/dsold";

    /**
     * Looks up the environment context and the local data source again on every call. JNDI
     * failures surface as NamingException and pool failures as SQLException.
     */
    public static Connection getConnection() throws NamingException, SQLException {
        Context initContext = new InitialContext();
        Context envContext = (Context) initContext.lookup("java:/comp/env");
        DataSource ds = (DataSource) envContext.lookup(LOCAL_DS_NAME);
        return ds.getConnection();
    }

    /**
     * ID 0 or a non-MSP configuration always gets the local data source; otherwise the customer's
     * own data source name is used, and a null name falls back to local inside getDataSource. A
     * NamingException is logged and null is returned, so callers must check for null; a
     * SQLException propagates.
     */
    public static Connection getConnection(long customerID) throws SQLException {
        try {
            if (customerID == 0 || !CommonServlet.getConfig().isMSPEdition()) {
                return getConnection();
            }

            Customer customer = getCustomer(customerID);
            if (customer == null) {
                // Default to local db.
                return getConnection();
            }

            String dsName = customer.getDataSource();
            return getDataSource(dsName).getConnection();
        }
        catch (NamingException ne) {
            _logger.error("ODBUtils.getConnection", ne);
        }

        return null;
    }

    /**
     * Customers by ID, filled by getCustomer and never evicted; Hashtable makes each single get
     * and put synchronized.
     */
    private static Hashtable<Long, Customer> _customers = new Hashtable<Long, Customer>();

    static {
    	// Calling SQL here forces SQL's class initialization, which opens a connection, reads the
    	// product name and may run a schema script, all while ODBUtils is loading.
    	_logger.info("=== Database is :" + SQL.getDBProductName());
    }

    /**
     * Returns the cached customer, or loads it over a local connection, never the customer's own.
     * Only non-null results are cached, so an unknown ID queries the database on every call; any
     * exception is logged and yields null.
     */
    public static Customer getCustomer(long customerID) {
        Customer customer = _customers.get(customerID);
        if (customer != null) {
            return customer;
        }

        Connection conn = null;
        try {
            conn = getConnection();
            customer = CustomerDao.getInstance().getCustomer(customerID, conn);
            if (customer != null) {
                _customers.put(customerID, customer);
            }
        }
        catch (Exception e) {
            _logger.error("", e);
        }
        finally {
            // Runs on success and failure alike; close accepts the null conn left behind when
            // getConnection threw.
            close(conn, null, null);
        }

        return customer;
    }

    /**
     * A name such as jdbc/dsold resolves to java:/comp/env/jdbc/dsold, with a new InitialContext
     * built on each call.
     */
    public static DataSource getDataSource(String dsName) throws NamingException, SQLException {
        if (dsName == null) {
            dsName = LOCAL_DS_NAME;
        }

        Context initContext = new InitialContext();
        Context envContext = (Context) initContext.lookup("java:/comp/env");
        return (DataSource)envContext.lookup(dsName);
    }

    /**
     * Records which caller opened a connection. It captures the current stack trace, skips every
     * frame line mentioning ODBUtils, and logs the first remaining frame with its per-caller count
     * and the total.
     */
    private static void increaseCounter() {
        synchronized (ODBUtils.class) {
            try {
                if (_writer == null) {
                    _writer = new PrintWriter(new FileWriter(CommonServlet.getConfig().getServerHome() + "/logs/dbconn.log"));
                }

                StringWriter writer = new StringWriter();
                // Nothing is thrown; this only captures the stack. The first line is the
                // exception's own name and the rest are tab-indented frame lines.
                new Exception().printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                _totalConnCount++;

                String[] lines = Tokenizer.parse(stackTrace, '\n');
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.indexOf("ODBUtils") >= 0)
                        continue;

                    // For a frame line "\tat a.B.m(B.java:10)", pos1 is 1, pos2 is the opening
                    // parenthesis and pos3 the closing one. pos1 > 0 relies on the leading tab, so
                    // lines with no "at" past index 0, or with no parenthesis, are passed over.
                    int pos1 = line.indexOf("at");
                    int pos2 = line.indexOf("(", pos1);
                    int pos3 = line.indexOf(")", pos2);

                    if (pos1 > 0 && pos2 > 0) {
                        // The text between "at" and "(", for example a.B.m, is the key into
                        // _debugTable.
                        String pkg = line.substring(pos1 + 2, pos2).trim();
                        Integer countObj = (Integer) _debugTable.get(pkg);
                        int count = 1;
                        if (countObj != null) {
                            count = countObj.intValue() + 1;
                        }
                        _debugTable.put(pkg, count);

                        // Example output: "a.B.m, count:2, total:5; (B.java:10). " followed by the
                        // current date.
                        String info = pkg +", count:" + count + ", total:" + _totalConnCount;
                        if (pos3 > 0) {
                            info += "; " + line.substring(pos2, pos3 + 1);
                        }
                        info += ". " + new Date();

                        _writer.println(info);
                        _writer.flush();

                        // Only the nearest caller outside ODBUtils is logged.
                        break;
                    }
                }
            }
            catch (Exception e) {
                _logger.error("", e);
            }
        }
    }

    /**
     * Mirror of increaseCounter for a close: it lowers the total and the caller's count, logs the
     * line with a "close conn" tag, and starts a caller never seen before at -1.
     */
    private static void decreaseCounter() {
        synchronized (ODBUtils.class) {
            try {
                if (_writer == null) {
                    _writer = new PrintWriter(new FileWriter(CommonServlet.getConfig().getServerHome() + "/logs/dbconn.log"));
                }

                StringWriter writer = new StringWriter();
                new Exception().printStackTrace(new PrintWriter(writer));
                String stackTrace = writer.toString();
                _totalConnCount--;

                String[] lines = Tokenizer.parse(stackTrace, '\n');
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.indexOf("ODBUtils") >= 0)
                        continue;

                    int pos1 = line.indexOf("at");
                    int pos2 = line.indexOf("(");
                    int pos3 = line.indexOf(")", pos2);

                    if (pos1 > 0 && pos2 > 0) {
                        String pkg = line.substring(pos1 + 2, pos2).trim();
                        Integer countObj = (Integer) _debugTable.get(pkg);
                        int count = -1;
                        if (countObj != null) {
                            count = countObj.intValue() - 1;
                        }
                        _debugTable.put(pkg, count);

                        String info = pkg +", close conn; count:" + count + ", total:" + _totalConnCount;
                        if (pos3 > 0) {
                            info += "; " + line.substring(pos2, pos3 + 1);
                        }
                        info += ". " + new Date();

                        _writer.println(info);
                        _writer.flush();

                        break;
                    }
                }
            }
            catch (Exception e) {
                _logger.error("", e);
            }
        }
    }

    /**
     * Closes in result set, statement, connection order and skips nulls. A SQLException is logged
     * rather than thrown, so this can sit in finally blocks.
     */
    public static void close(Connection conn, Statement statement, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }

            if (statement != null) {
                statement.close();
            }

            if (conn != null) {
                conn.close();
            }
        }
        catch (SQLException e) {
            _logger.error(e);
        }
    }

    /**
     * Rolls back a non-null connection; any SQLException is logged and swallowed.
     */
    public static void rollback(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        }
        catch (SQLException ex) {
            _logger.error(ex);
        }
    }

	/**
	 * True for every name outside the MSP edition. In the MSP edition only an exact match with
	 * jdbc/dsold counts, and dsName must then be non-null.
	 */
	public static boolean isInLocalDB(String dsName) {
		return !CommonServlet.getConfig().isMSPEdition() || dsName.equals(LOCAL_DS_NAME);
	}
}
