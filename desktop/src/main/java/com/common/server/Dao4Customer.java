/*
 * A Dao bound to one customer ID. Its getConnection goes through DBUtils.getConnection(long), so
 * it returns that customer's pool, or null when the JNDI lookup fails.
 */
package com.common.server;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Dao4Customer extends Dao {
	protected static Log _logger = LogFactory.getLog(Dao4Customer.class);
	private long _customerID;
	
	public Dao4Customer(long customerID)
	{
		_customerID = customerID;
	}
	
	public long getCustomerID()
	{
		return _customerID;
	}
	
	public Connection getConnection() throws SQLException
	{
        return DBUtils.getConnection(_customerID);
	}	
}
