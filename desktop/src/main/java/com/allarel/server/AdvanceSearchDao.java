/*
 * Runs inventory searches for one customer, building SQL through search SQL maker objects and
 * turning result rows into inventory objects. The advance-condition searchComputers takes a row
 * total and then hands the page of rows to the private search, which opens its own connection. The
 * property-condition variant reads rows and the total over one connection. Manual devices get
 * extra name/value properties from device_property_t. Failures are logged and reported as a null
 * result rather than thrown.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.InventoryObject;
import com.allarel.server.sql.AdvanceSearchSQLMaker;
import com.allarel.server.sql.PropertySearchSQLMaker;
import com.allarel.server.sql.SearchSQLMaker;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.TableColumnObject;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AdvanceSearchDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(AdvanceSearchDao.class);
	/**
	 * Table layout keyed by alias name, taken from DBConstruction when the DAO is created;
	 * getTableColumnsByTableAliasName only reads it and works on copies.
	 */
	private HashMap<String, TableObject> _tbConstruction = DBConstruction
			.getInstance().getTableConstruction();

	public AdvanceSearchDao(long customerID) {
		super(customerID);
	}

	/**
	 * Returns one page of computers plus the total match count, or null on any exception. The
	 * count and the row query run on different connections, since search opens its own.
	 */
	public PagingList searchComputers(PagingLoadConfig config,
			AdvanceSearchCondition advanceSearchCondition) {
		SearchSQLMaker sqlMaker = new AdvanceSearchSQLMaker(
				advanceSearchCondition, getCustomerID());
		_logger.debug(sqlMaker.getSQL());
		PagingList<InventoryObject> ipl = new PagingList<InventoryObject>();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
			// Offset and limit come from the load config and are auto-boxed, so both are non-null
			// and search always pages here.
			List<InventoryObject> list = search(advanceSearchCondition,
					config.getOffset(), config.getLimit());
			// search returns null on its own failure; the page is then left empty while the total
			// stands.
			if (list != null)
				ipl.getData().addAll(list);

			return ipl;
		} catch (Exception exc) {
			_logger.error("failed to search computers", exc);
			return null;
		} finally {
			DBUtils.close(conn, ps, rs);
		}

	}

	/**
	 * Rows are read by column position, so the maker's select list must keep id, name,
	 * manufacturer, type code, type name and manual flag in that order.
	 */
	public PagingList searchComputers(PagingLoadConfig config,
			List<PropertySearchCondition> conditionList) {
		System.out.println("============= begin search computer by properties !!!");
		PagingList<InventoryObject> ipl = new PagingList<InventoryObject>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			SearchSQLMaker sqlMaker = new PropertySearchSQLMaker(conditionList,
					getCustomerID());
			// Without a config no paging is set, leaving the maker's own defaults.
			if (config != null) {
				sqlMaker.setCurrentPageIndex(config.getOffset());
				sqlMaker.setPageSize(config.getLimit());
			}

			_logger.debug("SQL:" + sqlMaker.getSQL());
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();

			while (rs.next()) {
				Device c = new Device();
				c.setId(rs.getLong(1));
				c.setName(rs.getString(2));
				c.setManufacturer(rs.getString(3));
				DeviceType type = new DeviceType();
				type.setCode(rs.getShort(4));
				type.setName(rs.getString(5));
				c.setType(type);
				c.setManual(rs.getBoolean(6));
				// Manual devices load extra properties through the inventory DAO, reusing this
				// connection.
				if (c.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(c, conn);
				}
				ipl.getData().add(c);
			}

			// The total is taken after the rows, on the same connection.
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
			System.out.println("the result computer count is : " + ipl.getRecordTotal());
			return ipl;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, ps, rs);
		}
	}

	/**
	 * Returns the columns of one aliased table minus those whose display name sign equals any
	 * exclude key; an unknown alias yields an empty list, a missing construction map yields null.
	 * For example, three columns with one matching exclude key give a two-column list.
	 */
	public List<TableColumnObject> getTableColumnsByTableAliasName(
			String aliasName, String[] excludeKeys) {
		List<TableColumnObject> columnList = new ArrayList<TableColumnObject>();
		if (_tbConstruction == null)
			return null;
		if (_tbConstruction.containsKey(aliasName)) {
			// work on a copy so the shared table construction is not modified
			Collection<TableColumnObject> columns = new ArrayList<TableColumnObject>(
					_tbConstruction.get(aliasName).getColumns().values());
			if (excludeKeys != null) {
				for (Iterator<TableColumnObject> it = columns.iterator(); it
						.hasNext();) {
					TableColumnObject c = it.next();

					// The break stops at the first match, so each column is removed at most once.
					for (String ex : excludeKeys) {
						if (ex.equals(c.getDisplayNameSign())) {
							it.remove();
							break;
						}
					}
				}
			}
			columnList.addAll(columns);
		}

		return columnList;
	}

	/**
	 * Passing null offset and limit leaves the SQL maker unpaged, so every matching row is
	 * returned.
	 */
	public List<InventoryObject> search(
			AdvanceSearchCondition advanceSearchCondition) {
		return search(advanceSearchCondition, null, null);
	}

	private List<InventoryObject> search(
			AdvanceSearchCondition advanceSearchCondition, Integer offset,
			Integer limit) {
		List<InventoryObject> list = new ArrayList<InventoryObject>();
		// A null condition returns null before any connection is taken.
		if (advanceSearchCondition == null)
			return null;
		SearchSQLMaker sqlMaker = new AdvanceSearchSQLMaker(
				advanceSearchCondition, getCustomerID());
		// Paging applies only when both offset and limit are given.
		if (offset != null && limit != null) {
			sqlMaker.setPageSize(limit);
			sqlMaker.setCurrentPageIndex(offset);
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			long beforeExecute = System.currentTimeMillis();
			rs = ps.executeQuery();
			long afterExecute = System.currentTimeMillis();
			System.out.println("Excute time:" + (afterExecute - beforeExecute)
					+ " millisecond");
			while (rs.next()) {
				Computer c = new Computer();
				c.setId(rs.getLong("device_id_c"));
				c.setName(rs.getString("name_c"));
				c.setType(new DeviceType(rs.getInt("type_c"), rs
						.getString("typename")));
				c.setManufacturer(rs.getString("manufacturer_c"));
				// IP addresses come from a separate lookup per row on the same open connection.
				c.setIp(InventoryDao.getComputerIPs(c.getId(), conn));
				c.setScanTime(rs.getTimestamp("last_scan_c"));
				c.setManual(rs.getBoolean("manual_c"));
				// Manual computers use this DAO's own setDeviceProperties, unlike the property
				// search, which goes through DaoManager.
				if (c.isManual())
					setDeviceProperties(c, conn);
				list.add(c);
			}
			System.out.println("size: " + list.size());
			return list;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, ps, rs);
		}

	}

	/**
	 * Copies every name/value row for the device into its additional properties. The caller owns
	 * conn, so it is passed as null to DBUtils.close and only the statement and result set are
	 * closed; SQL errors propagate to the caller.
	 */
	public void setDeviceProperties(Device device, Connection conn)
			throws SQLException {
		String sql = "SELECT NAME_C, value_c FROM device_property_t where device_id_c=?";
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = conn.prepareStatement(sql);
			s.setLong(1, device.getId());
			rs = s.executeQuery();
			while (rs.next()) {
				String name = rs.getString(1);
				String value = rs.getString(2);
				device.setAdditionalProperty(name, value);
			}
		} finally {
			DBUtils.close(null, s, rs);
		}

	}
}
