/*
 * Stores a customer's group rules in group_rule_t, with each rule serialized to XML in rule_c and
 * its name and group also kept in their own columns for sorting. Readers rebuild rules from that
 * XML and set the id from id_c; a row whose XML cannot be converted is deleted and logged instead
 * of returned. Every method takes its connection from the caller and closes only its own statement
 * and result set, leaving the connection open.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.web.common.GroupRule;
import com.fentenia.server.ObjectXMLConvertor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupRuleDao extends Dao4Customer {

	public GroupRuleDao(long customerId) {
		super(customerId);
	}

	/**
	 * A sortField of "name" or "group" adds an order by on name_c or group_name_c; any other
	 * value, or null, leaves the rows unordered. A direction of "DESC" in any case gives desc, and
	 * anything else, null included, gives asc.
	 */
	public List<GroupRule> getRules(int limit, int offset, String sortField, String direction, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			String sql = "select * from group_rule_t r where customer_id_c=?";
			
			if(sortField != null) {
				// only allow a known sort direction in the SQL text
				String order = "desc".equalsIgnoreCase(direction) ? "desc" : "asc";
				if("name".equals(sortField)){
					sql += " order by r.name_c "+order;
				} else if("group".equals(sortField)) {
					sql += " order by r.group_name_c "+order;
				}
			}
			// Paging is applied after the order by has been appended, so offset and limit count
			// positions in the sorted list.
			sql = SQL.getInstance().getPagingSQL(sql, offset, limit);
			statement = conn.prepareStatement(sql);
			statement.setLong(1, this.getCustomerID());
			rs = statement.executeQuery();
			List<GroupRule> rules = new ArrayList<GroupRule>();
			while(rs.next()) {
				long id = rs.getLong("id_c");
				String xml = rs.getString("rule_c");
				// A row whose XML fails to convert is deleted and skipped, so a page can hold
				// fewer than limit rules even when more rows follow.
				try{
					GroupRule rule = (GroupRule) ObjectXMLConvertor.getInstance().fromXML(xml);
					rule.setId(id);
					rules.add(rule);
				}catch(Exception e) {
					//remove rules which cause exception
					this.deleteRule(id, conn);
					_logger.error("", e);
				}
			}
			return rules;
		}finally{
			DBUtils.close(null, statement, rs);
		}
	}
	
	/**
	 * Counts rows for this customer only, matching the customer filter used by getRules.
	 */
	public long getRulesCount(Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			String sql = "select * from group_rule_t where customer_id_c=?";
			// count turns the select into a row-count query; the result is read from column 1, and
			// 0 is returned if no row comes back.
			sql = SQL.getInstance().count(sql);
			statement = conn.prepareStatement(sql);
			statement.setLong(1, this.getCustomerID());
			rs = statement.executeQuery();
			if(!rs.next()) return 0;			
			return rs.getLong(1);
		}finally{
			DBUtils.close(null, statement, rs);
		}
	}
	
	public GroupRule updateGroupRule(GroupRule rule, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = conn.prepareStatement("update group_rule_t set name_c=?, description_c=?, rule_c=?, group_name_c=?  where id_c=?");
			statement.setString(1, rule.getName());
			statement.setString(2, rule.getDescription());
			// The XML is rebuilt from the whole rule, so it stays in step with the name,
			// description and group columns written beside it.
			statement.setString(3, ObjectXMLConvertor.getInstance().toXML(rule));
			statement.setString(4, rule.getGroup());
			statement.setLong(5, rule.getId());
			statement.executeUpdate();
			return rule;
		}finally{
			DBUtils.close(null, statement, null);
		}
	}
	
	public GroupRule addGroupRule(GroupRule rule, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		try {			
			statement = conn.prepareStatement("insert into group_rule_t(id_c, customer_id_c, name_c, description_c, rule_c, group_name_c) "+
			" values(?,?,?,?,?,?)");
			// A new id from nextID is set on the passed rule before binding, so the caller's
			// object, which is also the one returned, carries the stored id.
			rule.setId(nextID());
			statement.setLong(1, rule.getId());
			statement.setLong(2, this.getCustomerID());
			statement.setString(3, rule.getName());
			statement.setString(4, rule.getDescription());
			statement.setString(5, ObjectXMLConvertor.getInstance().toXML(rule));
			statement.setString(6, rule.getGroup());
			statement.executeUpdate();
			return rule;
		}finally{
			DBUtils.close(null, statement, null);
		}
	}
	
	public List<GroupRule> getRules(Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement("select * from group_rule_t where customer_id_c=?");
			statement.setLong(1, this.getCustomerID());
			rs = statement.executeQuery();
			List<GroupRule> rules = new ArrayList<GroupRule>();
			while(rs.next()) {
				long id = rs.getLong("id_c");
				String xml = rs.getString("rule_c");
				try{
					GroupRule rule = (GroupRule) ObjectXMLConvertor.getInstance().fromXML(xml);
					rule.setId(id);
					rules.add(rule);
				}catch(Exception e) {
					//remove rules which cause exception
					this.deleteRule(id, conn);
					_logger.error("", e);
				}
			}
			return rules;
		}finally{
			DBUtils.close(null, statement, rs);
		}
	}

	/**
	 * Returns true when at least one row was deleted, and false when no row has this id.
	 */
	public boolean deleteRule(long id, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = conn.prepareStatement("delete from group_rule_t where id_c=?");
			statement.setLong(1, id);
			int result = statement.executeUpdate();
			return result > 0;
		}finally{
			DBUtils.close(null, statement, null);
		}		
	}

	/**
	 * Sends one delete per id in a single batch and returns true whenever no exception is thrown,
	 * without checking how many rows were removed.
	 */
	public boolean deleteRules(List<Long> ids, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		try{
			statement = conn.prepareStatement("delete from group_rule_t where id_c=?");
			for(long id : ids){
				statement.setLong(1, id);
				statement.addBatch();
			}
			statement.executeBatch();
			return true;
		}finally{
			DBUtils.close(null, statement, null);
		}		
	}
}
