/*
 * Reads software and patch statistics for one customer. These are a paged list of installed
 * patches with device counts, the number of distinct installed software titles, and the count and
 * paged list of installed software whose license expired before today. Each paged method runs a
 * page query, sorted by the optional sort field and paged by offset and limit, plus a separate
 * count query for the total. Each public method gets a connection from getConnection and closes it
 * in a finally block. The protected patch helper works on the connection its caller passes in.
 */
package com.allarel.server.mysql;

import com.common.server.DBUtils;
import com.common.server.SQL;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Patch;
import com.allarel.inventory.Software;
import com.allarel.server.SoftwareDao;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class MySQLSoftwareDao extends SoftwareDao {
	
	public MySQLSoftwareDao(long customerID) {
		super(customerID);
	}

	@Override
	public PagingLoadResult<CustomerPatchInfo> getPatches(PagingLoadConfig config) throws NamingException, SQLException {
		// The total comes from installed_patch_t alone: one for each distinct patch ID of this
		// customer, whatever the sort or page.
		String sqlTotalCount = "SELECT count(distinct a.patch_ID_C) " +
				" FROM installed_patch_t a " +
				" WHERE a.customer_id_c=? ";
		
		// The helper receives this connection, and this method closes it once both queries are
		// done.
		Connection conn = getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.prepareStatement(sqlTotalCount);
			statement.setLong(1, getCustomerID());
			int totalCount = getRecordCount(statement);
			
			List<CustomerPatchInfo> list = getPatches(config, conn);
			return new BasePagingLoadResult<CustomerPatchInfo>(list, config==null? 0 : config.getOffset(), totalCount);
		}finally{
			DBUtils.close(conn, statement, rs);
		}
	}
	
	/**
	 * Runs the page query on the caller's connection and closes only its own statement and result
	 * set.
	 */
	protected List<CustomerPatchInfo> getPatches(PagingLoadConfig config, Connection conn) throws SQLException{
		List<CustomerPatchInfo> list = new ArrayList<CustomerPatchInfo>();
		
		// The subquery counts installed_patch_t rows per patch for the customer; rows on three
		// devices give n = 3. The join then adds the patch details from patch_t.
		String sql = "SELECT p.patch_ID_C, p.hotfix_id_c, p.description_c, p.details_c, p.service_pack_c, q.n FROM patch_t p" +
				" INNER JOIN (SELECT DISTINCT b.patch_ID_C, count(b.device_id_c) as n " +
				" FROM installed_patch_t b " +
				" WHERE b.customer_id_c=? " +
				" GROUP BY b.patch_ID_C) q ON p.patch_id_c=q.patch_id_c";
		
		// A sort field other than hotfixID, servicePack or count leaves the order unspecified;
		// with a null config, no paging is applied either.
		if(config != null){
			if("hotfixID".equals(config.getSortField()))
				sql += " order by p.hotfix_id_c " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			else if("servicePack".equals(config.getSortField()))
				sql += " order by p.service_pack_c " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			else if("count".equals(config.getSortField()))
				sql += " order by q.n " + (config.getSortDir()==Style.SortDir.DESC? " desc " : "");
			
			// The paging SQL is built after ORDER BY is appended, so the offset and limit apply to
			// the sorted rows.
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
		}
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			while(rs.next()){
				Patch patch = new Patch();
				patch.setId(rs.getLong("patch_id_c"));
				patch.setHotfixID(rs.getString("hotfix_id_c"));
				patch.setDescription(rs.getString("description_c"));
				patch.setDetails(rs.getString("details_c"));
				patch.setServicePack(rs.getString("service_pack_c"));
				
				CustomerPatchInfo info = new CustomerPatchInfo();
				info.setPatch(patch);
				info.setCount(rs.getLong("n"));
				
				list.add(info);
			}
		}finally{
			// The connection is passed as null so that the caller can still use it and close it.
			DBUtils.close(null, statement, rs);
		}
		
		return list;
	}

	/**
	 * Counts distinct software IDs installed on any device that belongs to the customer, reaching
	 * the devices through nested IN subqueries on device_t.
	 */
	@Override
	public long getSoftwaresCount() throws SQLException, NamingException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			conn = getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select count(distinct(a.software_id_c)) as cnt from software_t a ").
					append(" where a.software_id_c in (select b.software_id_c from installed_software_t b ").
					append(" where b.device_id_c in (select c.device_id_c from device_t c where c.customer_id_c=?) ").
					append(")");
			statement = conn.prepareStatement(sql.toString());
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			if(!rs.next())
				return 0L;
			
			return rs.getLong(1);
		}finally{
			DBUtils.close(conn, statement, rs);
		}
	}
	

	/**
	 * Counts distinct installed software that has a license row for the same customer with an
	 * expiry date strictly before today; licenses with no expiry date are excluded.
	 */
	@Override
	public long getExpireLicensedSoftwareCount() throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT count(DISTINCT b.software_id_c) from installed_software_t b ").
					append(" INNER JOIN software_license_t c ON b.software_id_c=c.software_id_c ").
					append(" WHERE c.customer_id_c=? AND b.customer_id_c=c.customer_id_c ").
					append(" and c.expiry_date_c is not null and c.expiry_date_c<? ");
			
			conn = getConnection();
			statement = conn.prepareStatement(sql.toString());
			statement.setLong(1, getCustomerID());
			statement.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			
			rs = statement.executeQuery();
			if(!rs.next())
				return 0;
			
			return rs.getLong(1);
		}finally{
			DBUtils.close(conn, statement, rs);
		}
	}
	
	/**
	 * Lists installed software with an expired license, with one group per software ID and its
	 * device count. The groups are joined back to software_t for name and version and to
	 * software_license_t for the license fields.
	 */
	@Override
	public PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();
		try{
			StringBuilder sql = new StringBuilder();
			// Only devices owned by the license's customer are counted; the two placeholders are
			// the customer ID and today's date.
			sql.append(" SELECT a.software_id_c, count(a.device_id_c) as deviceCount from installed_software_t a ").
					append(" INNER JOIN software_license_t b ON a.software_id_c=b.software_id_c").
					append(" WHERE b.customer_id_c=? AND a.device_id_c IN (SELECT c.device_id_c FROM device_t c WHERE c.customer_id_c=b.customer_id_c)").
					append(" AND b.expiry_date_c is NOT NULL AND b.expiry_date_c<?").
					append(" GROUP BY a.SOFTWARE_ID_C ");
					
			StringBuilder sql2 = new StringBuilder();
			// The outer query adds no placeholders, so the page query and the count query bind the
			// same two parameters.
			sql2.append("SELECT p.*, q.*, r.* FROM software_t p ").
					append(" INNER JOIN (").append(sql).append(") q ON p.software_id_c=q.software_id_c ").
					append(" INNER JOIN software_license_t r ON p.software_id_c=r.software_id_c ");
			String pagingSQL = sql2.toString();
			
			if(config != null){
				if("name".equals(config.getSortField()))
					sql2.append(" order by p.name_c ").append((config.getSortDir()==Style.SortDir.DESC? " desc " : ""));
				else if("licenseCount".equals(config.getSortField()))
					sql2.append(" order by r.license_count_c ").append((config.getSortDir()==Style.SortDir.DESC? " desc " : ""));
				else if("count".equals(config.getSortField()))
					sql2.append(" order by q.deviceCount ").append((config.getSortDir()==Style.SortDir.DESC? " desc " : ""));
				
				pagingSQL = SQL.getInstance().getPagingSQL(sql2.toString(), config.getOffset(), config.getLimit());
			}
			
			conn = getConnection();
			System.out.println("sql: "+pagingSQL);
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, getCustomerID());
			// One date object serves both statements, so the page and the total use the same
			// cutoff.
			java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
			statement.setDate(2, date);
			
			rs = statement.executeQuery();
			while(rs.next()){
				Software software = new Software();
				// Columns from p.*, q.* and r.* are read by label: name, version and publisher
				// from software_t, the license fields from software_license_t, and deviceCount
				// from the inner grouping.
				software.setId(rs.getLong("software_id_c"));
				software.setName(rs.getString("name_c"));
				software.setVersion(rs.getString("version_c"));
				software.setManufacturer(rs.getString("publisher_c"));
				
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				info.setType(rs.getInt("type_c"));
				info.setLicenseCount(rs.getLong("license_count_c"));
				info.setPurchasDate(rs.getDate("purchased_date_c"));
				info.setExpiryDate(rs.getDate("expiry_date_c"));
				info.setCount(rs.getLong("deviceCount"));
				
				info.setSoftware(software);
				
				list.add(info);
			}
			// Closed before the variable is reused for the count statement, since the finally
			// block closes only the last one.
			statement.close();
			
			// The total counts the groups of the inner query, one per expired software ID; for
			// example, two expired titles give a total of 2.
			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, getCustomerID());
			statement.setDate(2, date);
			
			return new BasePagingLoadResult<CustomerSoftwareInfo>(list, config==null? 0 : config.getOffset(), getRecordCount(statement));
		}finally{
			DBUtils.close(conn, statement, rs);
		}
	}
}
