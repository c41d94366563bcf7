/*
 * Reads and writes ticket-type rows in fm_ticket_type for one customer, whose ID comes from the
 * Dao4Customer base. Each lookup builds TicketType objects whose flags are read from short
 * columns, where 1 means true. List queries return the current customer's rows plus the rows with
 * customer ID 0, and they skip soft-deleted rows. Deleting a type only sets DELETED_C to 1. Each
 * data method without a Connection parameter opens its own connection through getConnection and
 * closes it with DBUtils.close, logging any SQLException instead of throwing it.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TicketTyper extends Dao4Customer {
	static Log _logger = LogFactory.getLog(TicketTyper.class);

	public TicketTyper(long customerID) {
		super(customerID);
	}

	/**
	 * Opens a connection and delegates to the two-argument overload. Returns null both when no row
	 * matches and when a SQLException was logged.
	 */
	public TicketType getTicketType(long typeID) {
		Connection conn = null;
		
		try {
			conn = getConnection();
			return getTicketType(typeID, conn);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		
		return null;
	}
	
	/**
	 * Runs on a connection the caller supplies and owns; this method does not close it. The lookup
	 * is by ID only, with no customer or deleted filter, so a soft-deleted or customer-0 type is
	 * still returned. Returns null when no row matches, and any SQLException propagates to the
	 * caller.
	 */
	public TicketType getTicketType(long typeID, Connection conn) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT NAME_C, LINK_TO_PROBLEM_C, WITH_DATE_C, DEFAULT_C, DELETED_C FROM fm_ticket_type WHERE ID_C=");
		sb.append(typeID);
		
		PreparedStatement stmt = conn.prepareStatement(sb.toString());
		
		ResultSet rst = stmt.executeQuery();
		if (rst.next()) {
			TicketType ticketType = new TicketType();
			ticketType.setID(typeID);
			// CUSTOMER_ID_C is not selected, so the result carries this DAO's customer ID rather
			// than the row's.
			ticketType.setCustomerID(getCustomerID());
			ticketType.setName(rst.getString("NAME_C"));
			// Only the stored value 1 maps to true, so 0 or 2 both read as false.
			ticketType.setDefault(rst.getShort("DEFAULT_C") == 1);
			ticketType.setDeleted(rst.getShort("DELETED_C") == 1);
			ticketType.setWithDate(rst.getShort("WITH_DATE_C") == 1);
			ticketType.setLinkToProblem(rst.getShort("LINK_TO_PROBLEM_C") == 1);
			
			stmt.close();
			rst.close();
			
			return ticketType;
		}
		
		return null;
	}
	/**
	 * Returns every non-deleted type visible to this customer. On a SQL error it returns whatever
	 * rows were read before the failure, possibly an empty list but never null.
	 */
	public ArrayList<TicketType> getTicketTypes() {
		ArrayList<TicketType> types = new ArrayList<TicketType>();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append(" ID_C, NAME_C, DEFAULT_C, DELETED_C, LINK_TO_PROBLEM_C, WITH_DATE_C ");
			sb.append("FROM fm_ticket_type")
			.append(" WHERE (CUSTOMER_ID_C=").append(getCustomerID()).append(" OR CUSTOMER_ID_C=0)")
			.append(" AND DELETED_C=0");
			
			stmt = conn.prepareStatement(sb.toString());
			rs = stmt.executeQuery();
			while (rs.next()) {
				TicketType type = new TicketType();
				type.setID(rs.getLong("ID_C"));
				// Rows shared under customer 0 are also tagged with this DAO's customer ID,
				// because that column is not read.
				type.setCustomerID(getCustomerID());
				type.setName(rs.getString("NAME_C"));
				type.setDefault(rs.getShort("DEFAULT_C") == 1);
				type.setDeleted(rs.getShort("DELETED_C") == 1);
				
				type.setLinkToProblem(rs.getShort("LINK_TO_PROBLEM_C") == 1);
				type.setWithDate(rs.getShort("WITH_DATE_C") == 1);
				types.add(type);
			}
		} catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, stmt, rs);
		}
		
		return types;
	}
	
	
	/**
	 * Runs a count query first, then appends one page of rows to the caller's list, which is not
	 * cleared. It returns the total count, not the page size. For example, with 23 matching rows
	 * and a page of 10 it returns 23, while the list gains only the rows of the requested page.
	 */
	public int getTicketTypes(
			SimplePagingConfig simplePagingConfig, List<TicketType> list) {
		Connection conn = null;
		PreparedStatement stmt = null;
		
		ResultSet rst = null;
		int total = 0;
		try {
			conn = getConnection();
			
			int start = simplePagingConfig.getOffset();
			int limit = simplePagingConfig.getLimit();
			
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT COUNT(ID_C) AS CNT FROM fm_ticket_type WHERE (CUSTOMER_ID_C=")
			.append(getCustomerID()).append(" OR CUSTOMER_ID_C=0)")
			.append(" AND DELETED_C=0");
			
			stmt = conn.prepareStatement(sb.toString());
			
			rst = stmt.executeQuery();
			if (rst.next()) {
				total = rst.getInt("CNT");
			}
			// With a zero count it returns before the page query runs, and the finally block still
			// closes the connection and the count statement.
			if (total == 0) return total;
			stmt.close();
			sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append(" ID_C, NAME_C, DEFAULT_C, DELETED_C, LINK_TO_PROBLEM_C, WITH_DATE_C ");
			sb.append("FROM fm_ticket_type")
			.append(" WHERE (CUSTOMER_ID_C=").append(getCustomerID()).append(" OR CUSTOMER_ID_C=0)")
			.append(" AND DELETED_C=0");
			
			// SQL.getPagingSQL wraps the base query with the offset and limit. The WHERE clause
			// must match the count query's, or the returned total would not match the rows being
			// paged.
			stmt = conn.prepareStatement(SQL.getInstance().getPagingSQL(sb.toString(), start, limit));
			rst = stmt.executeQuery();
			while (rst.next()) {
				TicketType type = new TicketType();
				type.setID(rst.getLong("ID_C"));
				type.setCustomerID(getCustomerID());
				type.setName(rst.getString("NAME_C"));
				type.setDefault(rst.getShort("DEFAULT_C") == 1);
				type.setDeleted(rst.getShort("DELETED_C") == 1);

				type.setLinkToProblem(rst.getShort("LINK_TO_PROBLEM_C") == 1);
				type.setWithDate(rst.getShort("WITH_DATE_C") == 1);
				
				list.add(type);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, stmt, rst);
		}
		
		return total;
	}
	
	
	/**
	 * Inserts when the ID is zero or negative, writing a new ID from nextID() into the passed
	 * object first. Otherwise it updates the name and the two flags of the row with that ID.
	 * Returns the same object, or null after a logged SQLException.
	 */
	public TicketType addTicketType(TicketType ticketType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			
			if (ticketType.getID() <= 0) {
				ticketType.setID(nextID());
				StringBuilder sb = new StringBuilder();
				sb.append("INSERT INTO fm_ticket_type (ID_C, CUSTOMER_ID_C, NAME_C, LINK_TO_PROBLEM_C, WITH_DATE_C, DEFAULT_C, DELETED_C) VALUES(?,?,?,?,?,?,?)");
				stmt = conn.prepareStatement(sb.toString());
				stmt.setLong(1, ticketType.getID());
				stmt.setLong(2, ticketType.getCustomerID());
				stmt.setString(3, ticketType.getName());
				stmt.setInt(4, ticketType.linkToProblem() ? 1 : 0);
				stmt.setInt(5, ticketType.withDate() ? 1 : 0);
				// A new type always starts with DEFAULT_C and DELETED_C set to 0, whatever the
				// object's own flags are.
				stmt.setInt(6, 0);
				stmt.setInt(7, 0);
				stmt.executeUpdate();
			} else {
				// the default flag is left unchanged on update
				String sql = "UPDATE fm_ticket_type SET NAME_C=?, LINK_TO_PROBLEM_C=?, WITH_DATE_C=? WHERE ID_C=?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, ticketType.getName());
				stmt.setInt(2, ticketType.linkToProblem() ? 1 : 0);
				stmt.setInt(3, ticketType.withDate() ? 1 : 0);
				stmt.setLong(4, ticketType.getID());
				stmt.executeUpdate();
			}
			
			return ticketType;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, stmt, null);
		}
		return null;
	}
	
	/**
	 * Same filter as getTicketTypes, but a technician with a permission record also loses the
	 * problem and/or request type they may not add. Returns null, not an empty list, on a SQL
	 * error. The operator must be non-null because its role is read.
	 */
	public List<TicketType> getAllTicketTypes(User operator) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rst = null;
		try {
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID_C, NAME_C, DEFAULT_C, LINK_TO_PROBLEM_C, WITH_DATE_C, DELETED_C ");
			sb.append("FROM fm_ticket_type")
			.append(" WHERE (CUSTOMER_ID_C=").append(getCustomerID()).append(" OR CUSTOMER_ID_C=0)")
			.append(" AND DELETED_C=0");
			
			// Other roles, and technicians with no permission record, see every visible type.
			if (operator.getRole() == User.ROLE_TECHNICIAN) {
				PrefTechnician.PrefPermission permission = DaoManager.getInstance().getPrefDao(getCustomerID()).getPrefPermission(operator);
				if (permission != null) {
					if (!permission.getPermissionAdd().canAddProblem()) {
						sb.append(" and id_c<>").append(TicketType.TYPE_PROBLEM);
					}
					
					if (!permission.getPermissionAdd().canAddRequest()) {
						sb.append(" and id_c<>").append(TicketType.TYPE_REQUEST);
					}
				}
			}
			
			stmt = conn.prepareStatement(sb.toString());
			rst = stmt.executeQuery();
			List<TicketType> list = new ArrayList<TicketType>();
			while (rst.next()) {
				TicketType ticketType = new TicketType();
				ticketType.setID(rst.getLong("ID_C"));
				ticketType.setCustomerID(getCustomerID());
				ticketType.setName(rst.getString("NAME_C"));
				ticketType.setLinkToProblem(rst.getShort("LINK_TO_PROBLEM_C") == 1);
				ticketType.setWithDate(rst.getShort("WITH_DATE_C") == 1);
				ticketType.setDefault(rst.getShort("DEFAULT_C") == 1);
				ticketType.setDeleted(rst.getShort("DELETED_C") == 1);
				
				list.add(ticketType);
			}
			
			return list;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, stmt, rst);
		}
		
		return null;
	}

	/**
	 * Soft delete that returns true only when exactly one row was marked, so an unknown ID gives
	 * false. The ID is not checked against the customer.
	 */
	public boolean deleteTicketType(long id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE fm_ticket_type SET DELETED_C=1 WHERE ID_C=").append(id);
			stmt = conn.prepareStatement(sb.toString());
			int i = stmt.executeUpdate();
			return i == 1;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, stmt, null);
		}
		return false;
	}

}
