/*
 * Detects the database product once, through a connection from DBUtils, and maps it to a dialect
 * subclass that supplies paging and time-zone SQL. Class initialization stores the lower-cased
 * product name and, for MySQL or Firebird, runs a one-shot schema script from WEB-INF/conf. All
 * the is*Database checks read that cached name, and getInstance picks its singleton from them.
 */
package com.common.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Functions that are not common queries for different DBs.
 */
public abstract class SQL {
	static Log _logger = LogFactory.getLog(SQL.class);

	/**
	 * Dialect singleton, created on the first getInstance call; it stays null for products other
	 * than Firebird and MySQL.
	 */
	private static SQL _instance;
	/**
	 * Lower-case fragments matched against the product name; all but POSTGRE are matched with
	 * contains.
	 */
	private static final String FIRE_BIRD = "firebird";
	private static final String POSTGRE = "postgresql";
	private static final String ORACLE = "oracle";
	private static final String SQL_SERVER = "microsoft sql server";
	private static final String MYSQL = "mysql";
	private static final String DB2 = "db2/nt";
	private static final String DERBY = "derby";

    /**
     * Lower-cased product name, set by class initialization or lazily by dbName; null while no
     * connection has succeeded.
     */
    private static String _dbName;

    static {
        Connection conn = null;
        try {
            conn = DBUtils.getConnection();
    		_dbName = conn.getMetaData().getDatabaseProductName().toLowerCase();

            checkSchemaUpdate();
        }
        catch (Exception ne) {
            _logger.error("Couldn't get connection", ne);
        }
        finally {
            DBUtils.close(conn, null, null);
        }
    }

    /**
     * Runs a script in which each non-blank line is one statement; a failing line is ignored and
     * the next one runs. A missing file does nothing. If connecting or reading fails, the error is
     * logged and the file stays for the next start. Otherwise it is renamed to name.processed, and
     * the delete removes the file should the rename fail.
     */
    private static void executeFile(String fileName) {
    	File f = new File(fileName);
    	if (!f.exists()) return;

    	BufferedReader reader = null;
    	Connection conn = null;
    	try {
	    	conn = DBUtils.getConnection();

	    	String line;
	    	reader = new BufferedReader(new FileReader(f));
	    	while ((line = reader.readLine()) != null) {
	    		line = line.trim();
	    		if (line.length() == 0) continue;

	    		try {
		    		Statement statement = conn.createStatement();
		    		statement.executeUpdate(line);
	    		} catch (Exception ei) {}
	    	}
    	} catch (Exception e) {
    		_logger.error("Couldn't run " + fileName, e);
    		return;
    	} finally {
    		DBUtils.close(conn, null, null);

    		if (reader != null) {
    			try {
					reader.close();
				} catch (IOException e) {}
    		}
    	}

    	try {
    		f.renameTo(new File(f.getAbsolutePath() + ".processed"));
    		f.delete();
    	} catch (Exception e) {}
    }

    /**
     * Only MySQL and Firebird have a script. Its path is the server base path plus
     * WEB-INF/conf/mysql.sql or firebird.sql, so the base path must end with a separator.
     */
    private static void checkSchemaUpdate() {
    	String file = null;
    	if (isMySQLDatabase()) {
    		file = CommonServlet.getConfig().getServerBasePath() + "WEB-INF/conf/mysql.sql";
    	} else if (isFirebirdDatabase()) {
    		file = CommonServlet.getConfig().getServerBasePath() + "WEB-INF/conf/firebird.sql";
    	}

    	if (file != null) {
    		executeFile(file);
    	}
    }

    public static String getDBProductName() {
        return dbName();
    }

    /**
     * Synchronized, so concurrent first calls fetch the name only once. A failed lookup is logged,
     * returns null and is tried again on the next call.
     */
    private static synchronized String dbName() {
        if (_dbName == null) {
            Connection conn = null;
            try {
                conn = DBUtils.getConnection();
                _dbName = conn.getMetaData().getDatabaseProductName().toLowerCase();
            } catch (Exception ne) {
                _logger.error("Couldn't get connection", ne);
            } finally {
                DBUtils.close(conn, null, null);
            }
        }
        return _dbName;
    }

	public static boolean isDerbyDatabase() {
		return dbName().contains(DERBY);
	}

	public static boolean isFirebirdDatabase() {
		return dbName().contains(FIRE_BIRD);
	}

	public static boolean isMySQLDatabase() {
		return dbName().contains(MYSQL);
	}

	public static boolean isSQLServerDatabase() {
		return dbName().contains(SQL_SERVER);
	}

	public static boolean isOracleDatabase() {
		return dbName().contains(ORACLE);
	}

	public static boolean isDB2Database() {
		return dbName().contains(DB2);
	}

	/**
	 * Unlike the other checks, this one needs an exact match with postgresql.
	 */
	public static boolean isPostgreDatabase() {
		return POSTGRE.equals(dbName());
	}

	/**
	 * Synchronized lazy singleton. It returns null for any product other than Firebird and MySQL,
	 * and the checks are repeated on later calls.
	 */
	public static synchronized SQL getInstance() {
		if (_instance == null) {
			if (isFirebirdDatabase()) {
				_instance = new FirebirdSQL();
			}
			else if (isMySQLDatabase()) {
				_instance = new MySQL();
			}
		}

		return _instance;
	}

	public abstract String getPagingSQL(String sql, int offset, int limit);

	public abstract String getConvertTzField(String field, String fromTz, String toTz);

	/**
	 * Wraps any query as a derived table, e.g. SELECT a FROM b becomes SELECT count(*) FROM
	 * (SELECT a FROM b) t.
	 */
	public String count(String sql) {
		return "SELECT count(*) FROM (" + sql + ") t";
	}
}
