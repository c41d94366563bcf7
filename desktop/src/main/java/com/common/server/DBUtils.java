/*
 * Hands out JDBC connections from container JNDI data sources. The default pool is registered as
 * jdbc/ds; in the MSP edition a customer can have its own pool, whose name is read from the
 * customer record and cached. It also closes and rolls back JDBC resources, trims text to a
 * column's declared size using database metadata, and keeps per-call-site connection counters in a
 * log file. Callers own every Connection they receive and hand it back through close.
 */
package com.common.server;

import com.common.client.data.Customer;
import com.common.utils.Tokenizer;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import org.jetbrains.annotations.Nullable;

public class DBUtils {
	static Log _logger = LogFactory.getLog(DBUtils.class);

	static
	{
		// Runs once when the class is loaded, so the database product name is logged before any
		// static method here runs.
		_logger.info("=== Database is :"+SQL.getDBProductName());
	}
	/**
	 * Maps a call-site method name, parsed from a stack trace, to its running opens-minus-closes
	 * count. Only the two counter methods touch it, and both hold the class lock.
	 */
	private static final Hashtable _debugTable = new Hashtable();
	/**
	 * Opened lazily by the first counter call and then reused by both counter methods for the life
	 * of the class.
	 */
	private static PrintWriter _writer;
	private static int _totalConnCount = 0;

	public static final String LOCAL_DS_NAME = "jdbc/ds";

	public static Connection getConnection() throws NamingException, SQLException
	{
			// A new InitialContext is built on each call, and names are resolved in the
			// java:/comp/env component namespace that the container supplies.
			Context initContext = new InitialContext();
			Context envContext = (Context)initContext.lookup("java:/comp/env");
			DataSource ds = (DataSource)envContext.lookup("jdbc/ds");

			return ds.getConnection();
	}

	/**
	 * Picks the pool for a customer. ID 0 or a non-MSP install uses the default pool, and so does
	 * an unknown customer; otherwise the customer's data source name is looked up, and a null name
	 * also resolves to jdbc/ds. A NamingException is logged and becomes a null return, so callers
	 * must check for null; SQLExceptions still propagate.
	 */
	public static Connection getConnection(long customerID) throws SQLException
	{
		try
		{
			//check to see if it is msp version
            if (customerID == 0 || !CommonServlet.getConfig().isMSPEdition())
            {
                return getConnection();
            }

            Customer customer = getCustomer(customerID);
            if (customer == null)
            {
                return getConnection();
            }

            String dsName = customer.getDataSource();
			DataSource ds = getDataSource(dsName);
			return ds.getConnection();
		}
		catch (NamingException ne)
		{
			_logger.error("DBUtils.getConnection", ne);
			return null;
		}
	}

	/**
	 * Cache of customers by ID, filled by getCustomer. Only non-null lookups are stored and
	 * nothing in this class removes them, so a cached Customer is returned on every later call.
	 */
	private static Hashtable<Long, Customer> _customers = new Hashtable<>();
	public static Customer getCustomer(long customerID)
	{
		Customer customer = _customers.get(customerID);
		Connection conn = null;
		if (customer != null) return customer;
		try
		{
			// The customer record always comes from the default pool, so loading it never goes
			// back through getConnection(long).
			conn = DBUtils.getConnection();
			customer = CustomerDao.getInstance().getCustomer(customerID, conn);
			if (customer != null)
			{
				_customers.put(customerID, customer);
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged; the method then returns null, and getConnection(long)
			// falls back to the default pool.
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, null, null);
		}
		return customer;
	}

	public static DataSource getDataSource(String dsName) throws NamingException, SQLException
	{
		if (dsName == null)
		{
			dsName = LOCAL_DS_NAME;
		}
		Context initContext = new InitialContext();
		Context envContext = (Context)initContext.lookup("java:/comp/env");
		return (DataSource)envContext.lookup(dsName);
	}

	/**
	 * Records one connection open for debugging. It captures the current stack, skips lines that
	 * mention DBUtils, and uses the first remaining line with "at" and "(" past position 0. For
	 * the frame "\tat com.x.Foo.run(Foo.java:42)" the key is com.x.Foo.run, its count goes from
	 * absent to 1, and the logged line is "com.x.Foo.run, count:1, total:N; (Foo.java:42).
	 * <date>".
	 */
	private static void increaseCounter()
	{
		synchronized (DBUtils.class)
		{
			try
			{
				if (_writer == null)
				{
					// The log path is the server home plus /logs/dbconn.log.
					_writer = new PrintWriter(new FileWriter(CommonServlet.getConfig().getServerHome()+"/logs/dbconn.log"));
				}

				StringWriter writer = new StringWriter();
				new Exception().printStackTrace(new PrintWriter(writer));
				String str = writer.toString();
				_totalConnCount ++;

				String[] lines = Tokenizer.parse(str, '\n');

				for (int i=0; i<lines.length; i++)
				{
					String line = lines[i];
					if (line.indexOf("DBUtils")<0)
					{
						int pos1 = line.indexOf("at");
						int pos2 = line.indexOf("(", pos1);
						int pos3 = line.indexOf(")", pos2);

						if (pos1 > 0 && pos2 > 0)
						{
							String pkg = line.substring(pos1+2, pos2).trim();

							Integer countObj = (Integer)_debugTable.get(pkg);
							int count = 1;
							if (countObj != null)
							{
								count = countObj.intValue()+1;
							}
							_debugTable.put(pkg, count);

							String info = pkg+", count:"+count+", total:"+_totalConnCount;
							if (pos3 > 0)
							{
								info += "; "+line.substring(pos2, pos3+1);
							}
							info += ". "+new Date();
							_writer.println(info);
							_writer.flush();
							// Only the first matching frame is counted per call.
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				_logger.error("", e);
			}
		}
	}

	/**
	 * Counterpart of increaseCounter for a close: the total and the call site's count each drop by
	 * one. A site never seen before starts at -1, so sites that only close go negative.
	 */
	private static void decreaseCounter()
	{
		synchronized (DBUtils.class)
		{
			try
			{
				if (_writer == null)
				{
					_writer = new PrintWriter(new FileWriter(CommonServlet.getConfig().getServerHome()+"/logs/dbconn.log"));
				}

				StringWriter writer = new StringWriter();
				new Exception().printStackTrace(new PrintWriter(writer));
				String str = writer.toString();
				_totalConnCount --;

				String[] lines = Tokenizer.parse(str, '\n');

				for (int i=0; i<lines.length; i++)
				{
					String line = lines[i];
					if (line.indexOf("DBUtils")<0)
					{
						int pos1 = line.indexOf("at");
						int pos2 = line.indexOf("(");
						int pos3 = line.indexOf(")", pos2);

						if (pos1 > 0 && pos2 > 0)
						{
							String pkg = line.substring(pos1+2, pos2).trim();

							Integer countObj = (Integer)_debugTable.get(pkg);
							int count = -1;
							if (countObj != null)
							{
								count = countObj.intValue()-1;
							}
							_debugTable.put(pkg, count);

							String info = pkg+", close conn; count:"+count+", total:"+_totalConnCount;
							if (pos3 > 0)
							{
								info += "; "+line.substring(pos2, pos3+1);
							}
							info += ". "+new Date();
							_writer.println(info);
							_writer.flush();
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				_logger.error("", e);
			}
		}
	}

	/**
	 * Closes in reverse order of creation: result set, then statement, then connection, and any of
	 * them may be null. An SQLException stops the sequence and is logged, not rethrown.
	 */
	public static void close(@Nullable Connection conn, @Nullable Statement statement, @Nullable ResultSet rs)
	{
		try
		{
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
		catch (SQLException e)
		{
			_logger.error(e);
		}
	}

	/**
	 * Accepts null; a rollback failure is logged and not rethrown.
	 */
	public static void rollback(Connection conn)
	{
		try
		{
			if (conn != null)
			{
				conn.rollback();
			}
		}
		catch (SQLException ex)
		{
			_logger.error(ex);
		}
	}

	/**
	 * True for every non-MSP install; in the MSP edition, true only when the name is exactly
	 * jdbc/ds.
	 */
	public static boolean isInLocalDB(String dsName)
	{
		return (!CommonServlet.getConfig().isMSPEdition() || dsName.equals(LOCAL_DS_NAME));
	}

	/**
	 * Truncates text to fit the column's declared size, which is read from metadata on each call.
	 * With size 10 and a 15-character text it returns the first 6 characters plus "...", 9 in all.
	 * When the size is unknown (-1) or the text fits, the text is returned unchanged.
	 */
	public static String cutLongString(String text, String table, String column)
	{
		int size = getTableColumn(table, column);
		if (size > 0 && text.length() > size)
		{
			return text.substring(0, size-4)+"...";
		}

		return text;
	}

	private static int getTableColumn(String table, String column)
	{
		Connection conn = null;
		ResultSet rsColumns = null;
		try
		{
			// Always asks the default pool's database. Null catalog and schema match any, table
			// and column act as metadata name patterns, and only the first matching row is read.
			conn = getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			rsColumns = meta.getColumns(null, null, table, column);
			if (rsColumns.next())
			{
				return rsColumns.getInt("COLUMN_SIZE");
			}
		}
		catch (Exception e)
		{
			// column size unknown; fall through to -1
		}
		finally
		{
			close(conn, null, rsColumns);
		}

		return -1;
	}



}
