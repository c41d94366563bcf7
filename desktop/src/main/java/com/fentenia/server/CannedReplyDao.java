/*
 * Reads and writes canned replies in the fm_canned_reply table, always filtering or tagging rows
 * by CUSTOMER_ID_C. Each method gets a connection from getConnection, runs one prepared statement
 * and closes its resources through DBUtils.close in a finally block. SQL errors are logged, not
 * thrown, and show up as a null or false result.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.fentenia.data.CannedReply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CannedReplyDao extends Dao4Customer{
	static Log _logger = LogFactory.getLog(CannedReplyDao.class);
	public CannedReplyDao(long customerID){
		super(customerID);
	}
	
	/**
	 * Uses the customerID argument, not the one given to the constructor, both in the query and on
	 * each result. No rows gives an empty list; null only follows an SQLException.
	 */
	public ArrayList<CannedReply> getCannedReplies(long customerID){
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		ArrayList<CannedReply> cannedReplies = new ArrayList<CannedReply>();
		
		try{
			conn = getConnection();
			
			String sql = "SELECT ID_C, NAME_C, REPLY_C FROM fm_canned_reply WHERE CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, customerID);
			rst = statement.executeQuery();
			while(rst.next()){
				CannedReply cannedReply = new CannedReply();
				cannedReply.setID(rst.getLong("ID_C"));
				cannedReply.setName(rst.getString("NAME_C"));
				cannedReply.setReply(rst.getString("REPLY_C"));
				cannedReply.setCustomerID(customerID);
				cannedReplies.add(cannedReply);
			}
			// The finally block still runs after this return, closing the connection, statement
			// and result set.
			return cannedReplies;
		}catch(SQLException e){
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		
		return null;
	}

	/**
	 * Saves by insert or update and returns the same object; null means an SQL error. An update
	 * that matches no row still returns the object.
	 */
	public CannedReply addCannedReply(CannedReply cannedReply) {
		Connection conn = null;
		PreparedStatement statement = null;
		
		try{
			conn = getConnection();
			// An ID of 0 inserts with a fresh ID written back onto the object; an ID of 42 updates
			// row 42 only if its customer matches too.
			if(cannedReply.getID()<=0L){
				cannedReply.setID(Dao.nextID());
				String sql = "INSERT INTO fm_canned_reply (ID_C, NAME_C, REPLY_C, CUSTOMER_ID_C) VALUES(?,?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, cannedReply.getID());
				statement.setString(2, cannedReply.getName());
				statement.setString(3, cannedReply.getReply());
				statement.setLong(4, cannedReply.getCustomerID());
				statement.executeUpdate();
			} else {
				String sql = "UPDATE fm_canned_reply SET NAME_C=?, REPLY_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?";
				statement = conn.prepareStatement(sql);
				statement.setString(1, cannedReply.getName());
				statement.setString(2, cannedReply.getReply());
				statement.setLong(3, cannedReply.getID());
				statement.setLong(4, cannedReply.getCustomerID());
				statement.executeUpdate();
			}
			
			return cannedReply;
		}catch(SQLException e){
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		return null;
	}
	
	/**
	 * True only when exactly one row was deleted; a wrong ID, another customer's row or an SQL
	 * error all give false.
	 */
	public boolean deleteCannedReply(CannedReply cannedReply){
		Connection conn = null;
		PreparedStatement statement = null;
		
		try{
			conn = getConnection();
			
			String sql = "DELETE FROM fm_canned_reply WHERE ID_C=? AND CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, cannedReply.getID());
			statement.setLong(2, cannedReply.getCustomerID());
			int rows = statement.executeUpdate();
			if(rows == 1){
				return true;
			}
		}catch(SQLException e){
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		
		return false;
	}
}
