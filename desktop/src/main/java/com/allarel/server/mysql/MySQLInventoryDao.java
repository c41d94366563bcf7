/*
 * Serves a paged, optionally sorted summary of a customer's hardware, grouping the component_t
 * rows on that customer's devices by name, manufacturer and type, with a count for each group.
 * getHardwares runs the page query first, then a count over the same query without paging to get
 * the total. It returns the page together with the offset and that total.
 */
package com.allarel.server.mysql;

import com.common.server.DBUtils;
import com.common.server.SQL;
import com.allarel.inventory.Component;
import com.allarel.server.InventoryDao;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class MySQLInventoryDao extends InventoryDao {
	
	public MySQLInventoryDao(long customerID) {
		super(customerID);
	}

	@Override
	public PagingLoadResult<Component> getHardwares(PagingLoadConfig config) throws NamingException, SQLException {
		List<Component> list = new ArrayList<Component>();
		
		// Only the subquery has a placeholder, so every statement built from this text binds just
		// the customer ID.
		String sql ="SELECT b.name_c, b.manufacturer_c, b.hardware_type_c, count(component_id_c) as componentCount FROM component_t b WHERE b.device_id_c IN " +
				" (SELECT device_id_c FROM device_t WHERE customer_id_c=?) " +
				" GROUP BY name_c, manufacturer_c, hardware_type_c";

		String pagingSQL = sql;
		if(config != null){
			// A sort field other than these four names adds no ORDER BY, and an ascending sort
			// adds no keyword.
			if("name".equals(config.getSortField()))
				sql += " order by b.name_c " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			else if("manufacturer".equals(config.getSortField()))
				sql += " order by b.manufacturer_c " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			else if("type".equals(config.getSortField()))
				sql += " order by b.hardware_type_c " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			else if("count".equals(config.getSortField()))
				sql += " order by componentCount " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			
			pagingSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
		}
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			
			long customerID = getCustomerID();
			statement.setLong(1, customerID);

			rs = statement.executeQuery();
			while(rs.next()){
				Component component = new Component();
				component.setName(rs.getString(1));
				component.setManufacturer(rs.getString(2));
				component.setHardwareType(rs.getString(3));
				component.setCount(rs.getLong(4));
				list.add(component);
			}
			// Closed here because the variable is reused for the count statement, and the finally
			// block closes only the last one.
			statement.close();
			
			// The total counts all groups of the query without paging; for example, 45 groups with
			// offset 20 and limit 10 give a page of 10 rows and a total of 45.
			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			
			// With a null config, the whole unsorted grouping was fetched and the reported offset
			// is 0.
			return new BasePagingLoadResult<Component>(list, config==null? 0 : config.getOffset(), getRecordCount(statement));
		}finally{
			DBUtils.close(conn, statement, rs);
		}
	}
	
}
