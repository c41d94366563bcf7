/*
 * Reads and writes alert rows and script alert configuration rows for one customer. Alert queries
 * join alert_t to agent_t and filter on customer_id_c with the customer ID given to the
 * constructor. Script configurations are looked up by agent or config id, kept as XML in config_c
 * and rebuilt into AlertScriptModel objects through ObjectXMLConvertor. Most methods take a
 * connection from getConnection and release it with DBUtils.close in a finally block.
 * addScriptAlertConfig and deletingScriptAlertConfigs instead use a connection supplied by the
 * caller, who must close it. The paged reads run a page query and then a count over the unpaged
 * SQL to build a BasePagingLoadResult.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.alert.Alert;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.web.common.AlertScript;
import com.allarel.web.common.AlertScriptModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.time.DateUtils;

public class AlertDao extends Dao4Customer{

	/**
	 * The customer ID is kept by Dao4Customer and read back through getCustomerID to scope the
	 * alert queries.
	 */
	public AlertDao(long customerID) {
		super(customerID);
	}
	

	/**
	 * Takes a fresh id from Dao.nextID and writes it into the alert before the insert, so the
	 * caller's object carries the stored id afterwards. Returns true whenever no exception is
	 * thrown.
	 */
	public boolean addAlert(Alert alert) throws SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		
		try {
			conn = getConnection();
		
			// The INSERT has no column list, so values bind by table column order: id, severity,
			// timestamp, type, agent id, comments. getAlerts reads the columns back by the same
			// positions 1 to 6.
			String sql = "INSERT INTO alert_t VALUES(?,?,?,?,?,?)";		
			st = conn.prepareStatement(sql);
			
			long id = Dao.nextID();
			alert.setId(id);
		
			st.setLong(1, id);
			st.setInt(2, alert.getSeverity());
			// A null alert timestamp makes getTime throw a NullPointerException here, before
			// anything is written.
			st.setTimestamp(3, new java.sql.Timestamp(alert.getTimestamp().getTime()));
			st.setInt(4, alert.getType());
			st.setLong(5, alert.getAgentID());
			st.setString(6, alert.getComments());
			
			st.executeUpdate();
			
		} finally {
			DBUtils.close(conn, st, null);
		}		

		return true;		
	}



	/**
	 * Both bounds are exclusive, and a null bound drops that condition. The returned alerts carry
	 * only a timestamp, in ascending order; every other field is left at the value a new Alert
	 * has.
	 */
	public List<Alert> getAlertsBetween(Date lowerLimit, Date upperLimit) throws NamingException, SQLException {
		
		List<Alert> alerts = null;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			alerts = new ArrayList<Alert>();
			conn = getConnection();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT a.timestamp_c FROM alert_t a INNER JOIN agent_t d ON a.agent_id_c = d.agent_id_c");
			sql.append(" WHERE ");
			sql.append(" d.customer_id_c=? ");
			
			if (lowerLimit != null) {
				sql.append(" and a.timestamp_c > ?");	
			}
			if (upperLimit != null) {
				sql.append(" and a.timestamp_c < ?");
			}
			
			sql.append(" order by a.timestamp_c ASC ");
		
			statement = conn.prepareStatement(sql.toString());
			
			statement.setLong(1, getCustomerID());
			
			// Parameter 1 is always the customer, so the optional bounds are numbered from 2. With
			// both bounds set, lower goes to 2 and upper to 3. With only an upper bound, it goes
			// to 2.
			int parameterCount = 2;
			if (lowerLimit != null) {
				statement.setTimestamp(parameterCount++, new java.sql.Timestamp(lowerLimit.getTime()));
			}
			if (upperLimit != null) {
				statement.setTimestamp(parameterCount, new java.sql.Timestamp(upperLimit.getTime()));
			}
		
			rs = statement.executeQuery();
		
			while (rs.next()) {
				Alert alert = new Alert();
				
				// The row timestamp is wrapped in a java.sql.Date holding the same millisecond
				// value.
				Date date = new java.sql.Date(rs.getTimestamp(1).getTime());
				
				alert.setTimestamp(date);
				alerts.add(alert);
			}
			
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
		return alerts;
	}
	
	
	
	public PagingLoadResult<Alert> getAlerts(PagingLoadConfig config) throws NamingException, SQLException {
		
		List<Alert> alertList = new ArrayList<Alert>();
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			conn = getConnection();
			
			String sql = "SELECT a.*, d.device_name_c FROM alert_t a INNER JOIN agent_t d ON a.agent_id_c=d.agent_id_c WHERE d.customer_id_c=? ";
			// When config is null, this unpaged, unsorted, unfiltered query is the one run.
			String searchSQL = sql;
			if (config != null) {
				Date from = config.get("from");
				Date to = config.get("to");
				
				if (from != null && to != null) {
					// The date filter applies only when both from and to are present; one bound
					// alone is ignored.
					sql += " and timestamp_c between ? and ?";
				}				
				
				// Only the "timestamp" and "source" sort fields add an ORDER BY; any other field
				// leaves the order to the database. DESC appends desc, and any other direction
				// uses the default ascending order.
				if ("timestamp".equals(config.getSortField())) {
					sql += " order by a.timestamp_c " + (config.getSortDir() == Style.SortDir.DESC?" desc ":"");
				} else if ("source".equals(config.getSortField())) {
					sql += " order by d.device_name_c "+ (config.getSortDir() == Style.SortDir.DESC?" desc " : "");
				}
				
				// The paging wrapper goes into searchSQL while sql stays unpaged, because sql is
				// reused below to count every matching row.
				searchSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			}
			
			statement = conn.prepareStatement(searchSQL);
			statement.setLong(1, getCustomerID());
			
			if (config != null) {
				Date from = config.get("from");
				Date to = config.get("to");
				
				if (from != null && to != null) {
					// BETWEEN is inclusive, and the upper date is pushed one day later so alerts
					// from the whole "to" day are included. For example, day 1 to day 3 binds day
					// 1 and day 4.
					to = DateUtils.addDays(to, 1);
					statement.setDate(2, new java.sql.Date(from.getTime()));
					statement.setDate(3, new  java.sql.Date(to.getTime()));
				}					
			}
			
			rs = statement.executeQuery();
			
			while (rs.next()) {
				
				Alert alert = new Alert();
				// Reading by index relies on a.* returning the alert_t columns in insert order,
				// with device_name_c following at position 7.
				alert.setId(rs.getLong(1));
				alert.setSeverity(rs.getInt(2));
				alert.setTimestamp(rs.getTimestamp(3));
				alert.setType(rs.getInt(4));
				alert.setAgentID(rs.getLong(5));
				alert.setComments(rs.getString(6));
				
				alert.setDeviceName(rs.getString(7));
													
				alertList.add(alert);					
			}
			
			// The first statement is closed here because the variable is reassigned, and the
			// finally block closes only the last statement.
			statement.close();		
			
			// The count wraps the unpaged, filtered SQL, so its parameters must be bound exactly
			// as for the page query, including the extra day.
			statement = conn.prepareStatement("select count(*) from ( " + sql + " ) t");
			statement.setLong(1, getCustomerID());			
			if (config != null) {
				Date from = config.get("from");
				Date to = config.get("to");
				
				if (from != null && to != null) {
					to = DateUtils.addDays(to, 1);
					statement.setDate(2, new java.sql.Date(from.getTime()));
					statement.setDate(3, new  java.sql.Date(to.getTime()));
				}					
			}
			
			// The offset is 0 when config is null, and the total comes from the count statement
			// rather than from the page size.
			return new BasePagingLoadResult<Alert>(alertList, config == null? 0 : config.getOffset(), getRecordCount(statement));
			
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}	
	
	
	
	/**
	 * Each id becomes one entry in a single batch of parameterised deletes, sent together by
	 * executeBatch. Returns true whenever no exception is thrown.
	 */
	public boolean removeAlerts(List<Long> ids) throws NamingException, SQLException {
		
		Connection conn = null;
		PreparedStatement st = null;
		try{
			conn = getConnection();
			
			String sql = "DELETE FROM alert_t WHERE alert_id_c=?";
			
			st = conn.prepareStatement(sql);
			
			for (long id : ids) {
				st.setLong(1, id);
				st.addBatch();
			}
			
			st.executeBatch();
		
		} finally {
			DBUtils.close(conn, st, null);
		}
		
		return true;
	}

	
	
	public boolean removeAlerts(java.sql.Date from, java.sql.Date to) throws SQLException{
		// The upper date is moved one day later, as in getAlerts, so rows from the whole end day
		// fall inside the inclusive BETWEEN. The subquery limits the delete to agents of this
		// customer.
		to = new java.sql.Date(DateUtils.addDays(to, 1).getTime());
		
		Connection conn = null;
		PreparedStatement st = null;
		try{
			conn = getConnection();
			
			String sql = "DELETE FROM alert_t WHERE timestamp_c between ? and ? and agent_id_c in (select agent_id_c from agent_t where customer_id_c=?)";
			
			st = conn.prepareStatement(sql);
			st.setDate(1, from);
			st.setDate(2, to);
			st.setLong(3, getCustomerID());
			st.executeUpdate();
		
		} finally {
			DBUtils.close(conn, st, null);
		}
		
		return true;
	}



	/**
	 * Every config row of the agent is returned. config supplies only the offset reported in the
	 * result, and the total is counted over the same query.
	 */
	public PagingLoadResult<AlertScriptModel> getScriptAlertConfigs(long agentId, PagingLoadConfig config) throws NamingException,
			SQLException {

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			conn = getConnection();
			
			String sql = "SELECT * FROM script_alert_config_t WHERE agent_id_c=?";
			
			statement = conn.prepareStatement(sql);
			statement.setLong(1, agentId);
			
			rs = statement.executeQuery();
			
			List<AlertScriptModel> list = new ArrayList<AlertScriptModel>();
			while(rs.next()){
				String xml = rs.getString("config_c");
				// After the XML is rebuilt, the id, agent and status are overwritten from their
				// columns, so the column values take precedence over whatever the XML holds.
				AlertScriptModel alertConfig = (AlertScriptModel)ObjectXMLConvertor.getInstance().fromXML(xml);
				alertConfig.setId(rs.getLong("id_c"));
				alertConfig.setAgentId(rs.getLong("agent_id_c"));
				alertConfig.setStatus(rs.getShort("status_c"));
				list.add(alertConfig);
			}
			
			// Closed before reassignment, since the finally block releases only the count
			// statement.
			statement.close();		

			statement = conn.prepareStatement("select count(*) from ( " + sql + " ) t");
			statement.setLong(1, agentId);
			
			return new BasePagingLoadResult<AlertScriptModel>(list, config == null? 0 : config.getOffset(), getRecordCount(statement));			

		} finally {
			DBUtils.close(conn, statement, rs);
		}		
	}



	/**
	 * Uses the same row mapping as getScriptAlertConfigs, but filters on status as well and
	 * returns each model's getBean() result.
	 */
	public List<AlertScript> getAlertScriptsByStatus(long agentId, short status) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			conn = getConnection();
			
			String sql = "SELECT * FROM script_alert_config_t WHERE agent_id_c=? and status_c=?";
			
			statement = conn.prepareStatement(sql);
			statement.setLong(1, agentId);
			statement.setShort(2, status);
			
			rs = statement.executeQuery();
			
			List<AlertScript> list = new ArrayList<AlertScript>();
			while(rs.next()){
				String xml = rs.getString("config_c");
				AlertScriptModel alertConfig = (AlertScriptModel)ObjectXMLConvertor.getInstance().fromXML(xml);
				alertConfig.setId(rs.getLong("id_c"));
				alertConfig.setAgentId(rs.getLong("agent_id_c"));
				alertConfig.setStatus(rs.getShort("status_c"));
				list.add(alertConfig.getBean());
			}

			return list;
			
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}



	/**
	 * Returns null when no row has this id; otherwise only the first row is mapped.
	 */
	public AlertScriptModel getAlertScript(long configId) throws NamingException, SQLException {

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			conn = getConnection();
			
			String sql = "SELECT * FROM script_alert_config_t WHERE id_c=?";
			
			statement = conn.prepareStatement(sql);
			statement.setLong(1, configId);
			
			rs = statement.executeQuery();
			
			if(rs.next()){
				String xml = rs.getString("config_c");
				AlertScriptModel alertConfig = (AlertScriptModel)ObjectXMLConvertor.getInstance().fromXML(xml);
				alertConfig.setId(rs.getLong("id_c"));
				alertConfig.setAgentId(rs.getLong("agent_id_c"));
				alertConfig.setStatus(rs.getShort("status_c"));
				return alertConfig;
			}else{
				return null;
			}
			
		} finally {
			DBUtils.close(conn, statement, rs);
		}		
	}



	/**
	 * Uses the caller's connection and closes only its own statement, so the insert joins whatever
	 * transaction the caller holds. The id always comes from nextID. The whole object is stored as
	 * XML, with agent and status also written to their own columns.
	 */
	public void addScriptAlertConfig(AlertScript alertConfig, Connection conn) throws NamingException, SQLException {
		PreparedStatement statement = null;
		
		try{			
			String sql = "insert into script_alert_config_t(id_c, agent_id_c, config_c, status_c) values(?,?,?,?)";
			
			statement = conn.prepareStatement(sql);
			statement.setLong(1, nextID());
			statement.setLong(2, alertConfig.getAgentId());
			statement.setString(3, ObjectXMLConvertor.getInstance().toXML(alertConfig));
			statement.setShort(4, alertConfig.getStatus());

			statement.executeUpdate();		

		} finally {
			DBUtils.close(null, statement, null);
		}	
	}



	/**
	 * Changes only status_c; the XML in config_c is left unchanged.
	 */
	public void setScriptAlertConfigStatus(long id, short status) throws NamingException, SQLException {

		Connection conn = null;
		PreparedStatement statement = null;

		try{
			conn = getConnection();
			
			String sql = "update script_alert_config_t set status_c=? WHERE id_c=?";
			
			statement = conn.prepareStatement(sql);
			statement.setShort(1, status);
			statement.setLong(2, id);
			
			statement.executeUpdate();
			
		} finally {
			DBUtils.close(conn, statement, null);
		}		
	}



	public void deleteScriptAlertConfig(long configId) throws NamingException, SQLException {

		Connection conn = null;
		PreparedStatement statement = null;
		
		try{
			conn = getConnection();
			
			String sql = "DELETE FROM script_alert_config_t WHERE id_c=?";
			
			statement = conn.prepareStatement(sql);
			statement.setLong(1, configId);
			
			statement.executeUpdate();
			
		} finally {
			DBUtils.close(conn, statement, null);
		}			
	}



	/**
	 * The rows are kept and only their status changes, as one batch on the caller's connection,
	 * which stays open.
	 */
	public void deletingScriptAlertConfigs(List<Long> ids, Connection conn) throws SQLException {

		PreparedStatement statement = null;		
		try{	
			String sql = "update script_alert_config_t set status_c=? where id_c=?";
			statement = conn.prepareStatement(sql);
			
			for(Long id : ids){
				// status 2 marks the config as being deleted
				statement.setShort(1, (short) 2);
				statement.setLong(2, id);
				
				statement.addBatch();
			}
			
			statement.executeBatch();
			
		} finally {
			DBUtils.close(null, statement, null);
		}	
	}
}
