/*
 * Stores and lists service records in service_t. updateServices inserts each named service whose
 * name is not already stored, checking by name before inserting. getServices reads one page of
 * rows, optionally filtered by display name, then counts all matching rows for the total. Both
 * methods take a connection from DBUtils and close it in finally. They log SQL and naming errors
 * instead of throwing them, so a caller can receive partial results.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.SQL;
import com.allarel.web.client.PagingList;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ServiceDao extends Dao {
	static Log _logger = LogFactory.getLog(ServiceDao.class);

	/**
	 * Synchronized on this DAO, so concurrent calls through the same instance cannot interleave
	 * one name's existence check with another call's insert.
	 */
	public synchronized void updateServices(List<Service> services) {
		Connection conn = null;
		PreparedStatement statement = null;
		// A null or empty list returns before any connection is opened.
		if (services == null || services.size() == 0)
			return;
		try {
			conn = DBUtils.getConnection();
			for (Service service : services) {
				// Null or blank names are skipped without touching the database.
				if (service.getName() == null || service.getName().trim().length() == 0) {
					continue;
				}
				String sql = "SELECT SERVICE_NAME_C FROM service_t WHERE SERVICE_NAME_C=?";
				// Each statement is closed before statement is reassigned; finally closes the current one.
				statement = conn.prepareStatement(sql);
				statement.setString(1, service.getName());
				ResultSet rst = statement.executeQuery();
				boolean exists = rst.next();
				rst.close();
				statement.close();
				// An existing name is left as stored; its display name and description are not
				// updated.
				if (exists)
					continue;
				sql = "INSERT INTO service_t " + "(SERVICE_NAME_C, DISPLAY_NAME_C, DESCRIPTION_C)" + " VALUES(?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setString(1, service.getName());
				statement.setString(2, service.getDisplayName());
				statement.setString(3, service.getDescription());
				statement.executeUpdate();
				statement.close();
			}

		} catch (NamingException e) {
			_logger.error("naming error", e);
		} catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	/**
	 * Returns its argument unchanged.
	 */
	private String convertUnicodeToUTF8(String text) {
		return text;
	}
	public PagingList<Service> getServices(String serviceDisplayName, PagingLoadConfig config) throws NamingException,
			SQLException {
		PagingList<Service> pagingList = new PagingList<Service>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();

			String sql = "select * from service_t";
			// Whitespace-only search text counts as no filter, but a non-blank filter is used
			// untrimmed in the pattern.
			boolean hasFilter = serviceDisplayName != null && serviceDisplayName.trim().length() > 0;
			if (hasFilter) { // if search box includes text... add sql clause.
				sql = "select * from service_t" + " where upper(display_name_c) like UPPER(?) ";
			}

			String pagingSQL = sql;
			if (config != null) {
				// Paging is applied only when a config is given; without one, every matching row
				// is returned.
				pagingSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			}
			statement = conn.prepareStatement(pagingSQL);
			if (hasFilter) {
				// Wrapping in % makes this a substring match, and UPPER on both sides ignores
				// case, so "dns" matches "DNS Client".
				statement.setString(1, "%" + serviceDisplayName + "%");
			}
			rs = statement.executeQuery();
			while (rs.next()) {
				try {
					Service service = new Service();
					// Columns are read by position, so this depends on service_t's first three
					// columns being name, display name and description.
					service.setName(rs.getString(1));
					service.setDisplayName(rs.getString(2));
					service.setDescription(convertUnicodeToUTF8(rs.getString(3)));
					pagingList.getData().add(service);
				} catch (Exception e) {
					_logger.error("getservices error", e);
				}
			}
			statement.close();
			// The count wraps the unpaged query, so the total covers all matching rows rather than
			// just this page, and it takes the same filter parameter.
			String totalSql = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSql);
			if (hasFilter) {
				statement.setString(1, "%" + serviceDisplayName + "%");
			}
			pagingList.setRecordTotal(getRecordCount(statement));

		} catch (Exception exc) {
			_logger.error("error", exc);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return pagingList;
	}
}
