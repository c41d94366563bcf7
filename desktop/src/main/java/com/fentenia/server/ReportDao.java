/*
 * Saves and loads one customer's report settings as XML produced by XStream, one row per setting
 * in fm_ticket_report_t. The settings object is serialized whole into SETTING_C; ID -1 marks a new
 * setting, which gets an ID from nextID before it is written. SQL and XStream errors propagate to
 * the caller, except during the bulk read, which drops rows it cannot parse.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.ReportSettingBase;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * <p>Title: ReportDao.java</p>
 */
public class ReportDao extends Dao4Customer
{
	/**
	 * Shared by all instances; the static block limits XStream deserialization to types in the
	 * listed package trees, so fromXML rejects XML that names other classes.
	 */
	protected static XStream _xstream = new XStream(new DomDriver());
	static { _xstream.allowTypesByWildcard(new String[] {"com.allarel.**", "com.fentenia.**", "com.common.**"}); }
	
	public ReportDao(long customerID)
	{
		super(customerID);
	}
	
	/**
	 * Each row is parsed inside its own try so one bad row does not end the loop. A row whose XML
	 * fails to parse is deleted through deleteReportSetting on a second connection, and if that
	 * also fails only a warning is logged. If reading id_c itself fails, id stays 0 and the delete
	 * targets ID 0.
	 */
	public ArrayList<ReportSettingBase> getReportSettings() throws SQLException, IOException, ClassNotFoundException
	{
		ArrayList<ReportSettingBase> list = new ArrayList<ReportSettingBase>();
		
		Connection conn				= getConnection();
		PreparedStatement statement	= null;
		ResultSet rs				= null;
		
		try
		{
			String sql = "SELECT * FROM fm_ticket_report_t WHERE CUSTOMER_ID_C=?";
	
			statement = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
	
			while (rs.next())
			{
				long id = 0;
				try {
					String xml = rs.getString("setting_c");
					id = rs.getLong("id_c");
	
					ReportSettingBase setting = (ReportSettingBase) _xstream.fromXML(xml);
					list.add(setting);
				} catch (Exception e) {
					// unreadable settings are removed
					try {
						deleteReportSetting(id);
					} catch (Exception e2) {
						_logger.warn("Couldn't delete report: " + id);
					}
				}
			}
		}
		finally
		{
			DBUtils.close(conn, statement, rs);
		}
		
		return list;
	}

	/**
	 * Looks the row up by ID alone and returns null when none exists; a parse failure is thrown to
	 * the caller.
	 */
	public ReportSettingBase getReportSetting(long id) throws SQLException, IOException, ClassNotFoundException
	{
		Connection conn				= getConnection();
		PreparedStatement statement	= null;
		ResultSet rs				= null;
		
		try {
			String sql = "SELECT * FROM fm_ticket_report_t WHERE ID_C=?";
	
			statement = conn.prepareStatement(sql);
	
			statement.setLong(1, id);
			rs = statement.executeQuery();
	
			if (!rs.next())
                {
                    return null;
                }
	
			String xml = rs.getString("setting_c");
	
			return (ReportSettingBase) _xstream.fromXML(xml);
		}
		finally
		{
			DBUtils.close(conn, statement, rs);
		}
	}
	
	public void saveReportSetting(ReportSettingBase setting) throws SQLException, IOException
	{
		Connection conn				= getConnection();
		PreparedStatement statement	= null;
		
		try
		{
			// Setting the ID before toXML makes the stored XML carry the same ID as its row.
			if (setting.getId() == -1)
			{
				String sql = "INSERT INTO fm_ticket_report_t "
					+ "(ID_C, CUSTOMER_ID_C, NAME_C, SETTING_C) VALUES(?,?,?,?)";
	
				statement = conn.prepareStatement(sql);
	
				long id = nextID();
				
				setting.setId(id);
				
				statement.setLong(1, id);
				statement.setLong(2, getCustomerID());
				statement.setString(3, setting.getName());
				statement.setString(4, _xstream.toXML(setting));
			}
			else
			{
				// Only SETTING_C is rewritten; NAME_C keeps the value stored at insert.
				String sql = "UPDATE fm_ticket_report_t SET SETTING_C=? WHERE ID_C=?";
					
				statement = conn.prepareStatement(sql);
				
				statement.setString(1, _xstream.toXML(setting));
				statement.setLong(2, setting.getId());
			}
	
			statement.executeUpdate();
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * Delegates to the ID overload; the setting object's own ID is left unchanged.
	 */
	public void deleteReportSetting(ReportSettingBase setting) throws SQLException
	{
		deleteReportSetting(setting.getId());
	}
	
	public void deleteReportSetting(long id) throws SQLException
	{
		Connection conn				= getConnection();
		PreparedStatement statement	= null;
		
		try {
			String sql = "DELETE FROM fm_ticket_report_t WHERE ID_C=?";
	
			statement = conn.prepareStatement(sql);
	
			statement.setLong(1, id);
			statement.executeUpdate();
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
	}
}
