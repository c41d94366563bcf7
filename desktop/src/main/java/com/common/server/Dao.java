/*
 * Base data-access helpers: a row-count reader, a process-wide ID source, a name/value property
 * store in properties_t, password encryption, and a time-zone offset formatter. Each property
 * method opens its own default-pool connection through DBUtils and closes everything in finally,
 * so none of them takes part in a caller's transaction.
 */
package com.common.server;

import com.common.utils.SimpleIDGenerator;
import com.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Dao 
{
	static Log _logger = LogFactory.getLog(Dao.class);
    
    /**
     * One generator shared by the whole process through nextID; MailSender uses it to build
     * Message-IDs.
     */
    private static SimpleIDGenerator _idGenerator = new SimpleIDGenerator();

    /**
     * Expects a query whose first row's first column holds the count, and returns -1 when there is
     * no row. Only the result set is closed here; the statement stays with the caller.
     */
    public int getRecordCount(PreparedStatement ps) throws SQLException
    {
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return -1;
            }
            return rs.getInt(1);
        } finally {
            DBUtils.close(null, null, rs);
        }
    }      

    public static long nextID() {
        return _idGenerator.nextID();
    }
    
    /**
     * Upsert in two steps: a lookup by name, then UPDATE when a row exists and INSERT otherwise.
     * The INSERT relies on properties_t having name then value as its columns.
     */
    public static void setProperty(String name, String value) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT * FROM properties_t WHERE name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, name);
            
            rs = statement.executeQuery();
            if (rs.next())
            {
                sql = "UPDATE properties_t SET value_c=? WHERE name_c=?";
                statement = conn.prepareStatement(sql);
                statement.setString(1, value);
                statement.setString(2, name);
                statement.executeUpdate();
            }
            else
            {
                sql = "INSERT INTO properties_t VALUES(?,?)";
                statement = conn.prepareStatement(sql);
                statement.setString(1, name);
                statement.setString(2, value);
                statement.executeUpdate();
            }            
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Returns the stored value, or null when no row has that name; a stored null reads the same.
     */
    public static String getProperty(String name) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT value_c FROM properties_t WHERE name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, name);
            
            rs = statement.executeQuery();
            if (rs.next())
            {
                return rs.getString(1);
            }   
            
            return null;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }        
    }    
    
    /**
     * Returns true whenever the DELETE runs, even if no row matched. Naming and SQL errors are
     * logged and give false.
     */
    public static boolean deleteProperty(String propName)
    {
    	Connection conn = null;
    	PreparedStatement statement = null;
    	try
    	{
    		conn = DBUtils.getConnection();
            statement = conn.prepareStatement("delete from properties_t where name_c=?");
            statement.setString(1, propName);
            statement.executeUpdate();
    		return true;
    	}
		catch (SQLException e)
		{
    		_logger.error("", e);
		}
    	catch (NamingException e)
		{
    		_logger.error("", e);
		}
    	finally
    	{
    		DBUtils.close(conn, statement, null);
    	}
    	return false;    	
    }

    /**
     * The key is the stored FIRST_START_TIME property. On any failure an IllegalStateException
     * is thrown.
     */
    public static String encryptPassword(String s)
	{
    	try{
    		// Null in, null out, without reading the key.
    		if (s == null)
    		{
    			return null;
    		}
    		
    		// The key is read with a fresh getProperty query on every call.
    		return StringUtils.aesEncrypt(s, getProperty("FIRST_START_TIME"));
    	}catch(Exception e){
    		_logger.error("Couldn't encrypt text");
    		throw new IllegalStateException("Couldn't encrypt text", e);
    	}
	}
	
	/**
	 * Unlike encryptPassword, failure returns null instead of throwing.
	 */
	public static String decryptPassword(String s, String logComment)
	{
		// When logComment is given, it is logged at debug level before anything else, so callers
		// can tag where a decryption came from.
		if (logComment != null)
		{
			_logger.debug(logComment);
		}
		
		if (s == null )
		{
			return null;
		}
		
		try{
			return StringUtils.aesDecrypt(s, getProperty("FIRST_START_TIME"));
		}catch(Exception e){
			_logger.error("Couldn't decrypt text");
			return null;
		}
	}

	/**
	 * Formats a millisecond offset as [+-]HH:MM using integer division that truncates toward zero.
	 * 19800000 gives +05:30; -19800000 gives h=-5 and m=-30, so -05:30. When the hour part is 0
	 * the result is null, which covers zero and offsets under one hour such as 1800000.
	 */
	public static String getTzInHour(int offset)
	{
		int s = offset / 1000;
		int h = s / 60 / 60;
		int m = s/60 - h*60;

		String tz = null;
		if (h > 0)
		{
			tz = "+" + (h < 10? ("0" + h): h) + ":" + (m<10? "0"+m: m);
		}
		else if (h < 0)
		{
			h = Math.abs(h);
			m = Math.abs(m);
			tz = "-" + (h < 10? ("0" + h): h) + ":" + (m<10? "0"+m: m);
		}

		return tz;
	}
    
}
