/*
 * Stores and reads a customer's software inventory, licence records and installed patches through
 * JDBC. Most queries are restricted by the customer ID held by the Dao4Customer superclass. The
 * store methods take a caller's Connection and close only their own statements, so one connection
 * can carry several inserts. The IDs returned by storeInSoftwareTable and storeInPatchTable are
 * what storeLicenseInfo, storeSoftwareItem and storePatchItem later read from their argument's
 * software or patch, so those must be set first. Paged reads wrap a base query with
 * SQL.getPagingSQL and run a second count query for the BasePagingLoadResult total, and licence
 * compliance comes from comparing license_count_c with the number of install rows per software.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Patch;
import com.allarel.inventory.PatchItem;
import com.allarel.inventory.Software;
import com.allarel.inventory.SoftwareItem;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Every public read opens its own connection with getConnection and closes it in a finally block;
 * getSoftwares(config) and getPatches(config) instead pass that connection to their private
 * helpers, which leave it open.
 */
public class SoftwareDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(SoftwareDao.class);
	
	//software license status
	public static final int UNDER_LICENSE=1;
	/**
	 * OVER_LICENSE selects rows whose license_count_c is greater than the number of install rows
	 * for that software, for example 10 licences against 7 installs.
	 */
	public static final int OVER_LICENSE=2;
	/**
	 * IN_COMPLIANCE_LICENSE selects an exact match between licence count and install rows.
	 * UNDER_LICENSE, above, selects fewer licences than installs, for example 5 against 7.
	 */
	public static final int IN_COMPLIANCE_LICENSE=3;
	
	/**
	 * The ID given here is returned by getCustomerID and bound into the customer filters of the
	 * queries below.
	 */
	public SoftwareDao(long customerID) {
		super(customerID);
	}
	
	/**
	 * find software id in table software_t, if not there yet, insert it
	 * 
	 * @param software
	 * @throws SQLException
	 */
	public long storeInSoftwareTable(Software software, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		// A fresh ID is drawn before the lookup. It is used only when no matching row exists;
		// otherwise the stored row's ID replaces it.
		long id = Dao.nextID();
		try {
			
			String sql = "SELECT software_id_c FROM software_t WHERE name_c=? AND version_c=?";
			// SQL "=" never matches NULL, so a null version needs "is null". With "=" the lookup
			// would miss every time, and each call would insert another row with the same name and
			// a null version.
			if(software.getVersion() == null) { //version may be null, match it with "is null"
				sql = "SELECT software_id_c FROM software_t WHERE name_c=? AND version_c is null";
				statement = conn.prepareStatement(sql);
				statement.setString(1, software.getName());
			} else {
				statement = conn.prepareStatement(sql);
				statement.setString(1, software.getName());
				statement.setString(2, software.getVersion());
			}
			
			rs = statement.executeQuery();
			// When a row matches, its ID is returned as is. Publisher is not compared or updated,
			// so the same name and version from a different manufacturer reuses the first row.
			if (rs.next()) {
				id = rs.getLong(1);
			} else {
				sql = "INSERT INTO software_t (software_id_c, name_c, version_c, publisher_c) values(?,?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, id);
				statement.setString(2, software.getName());
				statement.setString(3, software.getVersion());
				// The publisher column is filled from the Software's manufacturer property.
				statement.setString(4, software.getManufacturer());
				statement.executeUpdate();
			}
		} finally {			
			// Passing null for the connection keeps the caller's connection open for the inserts
			// that follow.
			DBUtils.close(null, statement, rs);
		}
		return id;
	}
	
	/**
	 * add extra information as indicated by user
	 * 
	 * @param info
	 * @throws SQLException
	 */
	public void storeLicenseInfo(CustomerSoftwareInfo info, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// Requires info.getSoftware().getId() to be set already, for example with the ID
			// returned by storeInSoftwareTable.
			String sql = "SELECT software_id_c, customer_id_c FROM software_license_t WHERE software_id_c=? and customer_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, info.getSoftware().getId());
			statement.setLong(2, getCustomerID());
			rs = statement.executeQuery();
			// An existing row for this software and customer is left unchanged, so repeated calls
			// keep at most one licence row per pair. Changes to that row go through
			// updateLicenseInfo and updateSoftwareType.
			if (rs.next()) { //already there
				return;
			} else { 
				sql = "INSERT INTO software_license_t (software_id_c, customer_id_c, type_c, license_count_c, purchased_date_c, expiry_date_c, comments_c) values(?,?,?,?,?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, info.getSoftware().getId());
				statement.setLong(2, getCustomerID());
				statement.setInt(3, info.getType());
				statement.setLong(4, info.getLicenseCount());				
				// Null dates are stored as SQL NULL; a non-null java.util.Date is rewrapped as
				// java.sql.Date from its millisecond value.
				statement.setDate(5, info.getPurchasDate()==null ? null : new java.sql.Date(info.getPurchasDate().getTime()));
				statement.setDate(6, info.getExpiryDate()==null ? null : new java.sql.Date(info.getExpiryDate().getTime()));
				statement.setString(7, info.getComments());
				statement.executeUpdate();
			}
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}		
	
	/** 
	 * store in installed_software_t table
	 * 
	 * @param item
	 * @throws SQLException
	 */
	public void storeSoftwareItem(SoftwareItem item, Connection conn) throws SQLException {
		// Each call adds a row without checking for an existing one. The compliance queries count
		// these rows with count(device_id_c), so every stored row counts as one install.
		String sql = "INSERT INTO installed_software_t (software_id_c, device_id_c, installDate_c, customer_id_c) values(?,?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.setLong(1, item.getSoftware().getId());
			statement.setLong(2, item.getDeviceID());
			java.util.Date date = item.getInstallDate();
			java.sql.Date installDate = null;
			// A missing install date becomes SQL NULL rather than failing on getTime().
			if(date != null) {
				installDate = new java.sql.Date(date.getTime());
			}
			statement.setDate(3, installDate);
			statement.setLong(4, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(null, statement, null);
		}
	}		
	
	/**
	 * 
	 * get software's info which is installed on specified computer
	 * 
	 * @param deviceID
	 * @return
	 * @throws NamingException 
	 */
	public List<SoftwareItem> getSoftwareItems(long deviceID) throws NamingException, SQLException {
		List<SoftwareItem> items = new ArrayList<SoftwareItem>();

		StringBuilder sb = new StringBuilder();
		// The join with software_license_t drops any installed software that has no licence row
		// for this customer. DISTINCT merges install rows that repeat the same software and date
		// on this device.
		sb.append("SELECT DISTINCT a.software_id_c, a.name_c, a.version_c, a.publisher_c, b.type_c, c.installDate_c")
		.append(" FROM software_t a, software_license_t b, installed_software_t c")
		.append(" WHERE a.software_id_c=b.software_id_c AND a.software_id_c=c.software_id_c")
		.append(" AND c.device_id_c=? AND b.customer_id_c=?");
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(sb.toString());
			statement.setLong(1, deviceID);
			statement.setLong(2, getCustomerID());
			rs = statement.executeQuery();
			while(rs.next()) {
				Software software = new Software();
				software.setId(rs.getLong(1));
				software.setName(rs.getString(2));
				software.setVersion(rs.getString(3));
				software.setManufacturer(rs.getString(4));
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				info.setSoftware(software);
				// Only the licence type is copied; licence count and dates stay at the
				// CustomerSoftwareInfo defaults.
				info.setType(rs.getInt(5));
				
				SoftwareItem item = new SoftwareItem();
				item.setDeviceID(deviceID);
				// The install date may be null when none was stored.
				item.setInstallDate(rs.getDate(6));
				
				item.setCustomerSoftwareInfo(info);
				items.add(item);
			}
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
		return items;
	}
	
	/**
	 * 
	 * get all software's info
	 * @return
	 * @throws NamingException 
	 */
	public PagingLoadResult<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig config) throws NamingException, SQLException {
		// The total counts distinct installed software IDs for the customer and does not depend on
		// the page offset or limit.
		String totalSQL = "SELECT count(DISTINCT a.software_id_c)  FROM installed_software_t a where a.customer_id_c=?";
		Connection conn = this.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, getCustomerID());
			// getRecordCount runs the count statement. The same open connection is then lent to
			// the private page query, and the finally block here closes it.
			int totalCount = this.getRecordCount(statement);
			List<CustomerSoftwareInfo> list = this.getSoftwares(config, conn);			
			// The offset is echoed back from config so the paging client can place the returned
			// rows.
			return new BasePagingLoadResult<CustomerSoftwareInfo>(list, config.getOffset(), totalCount);	
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	
	}

	/**
	 * 
	 * get computer's info which has specified software installed
	 * 
	 * @param softwareID
	 * @param config
	 * @return
	 * @throws SQLException 
	 * @throws NamingException 
	 */
	public PagingLoadResult<ComputerBySoftware> getComputersBySoftware(
			long softwareID, 
			PagingLoadConfig config) throws SQLException, NamingException {
		List<ComputerBySoftware> computers = new ArrayList<ComputerBySoftware>();
		StringBuilder sb = new StringBuilder();
		// Customer scoping goes through device_t ownership of the device, not through the customer
		// column on installed_software_t.
		sb.append("SELECT  a.display_name_c, a.domain_c, c.installDate_c, a.device_id_c")
		.append(" FROM computer_t a, software_t b, installed_software_t c, device_t d")
		.append(" WHERE a.device_id_c=c.device_id_c")
		.append(" AND b.software_id_c=c.software_id_c")
		.append(" and b.software_id_c=?")
		.append(" AND a.device_id_c=d.device_id_c")
		.append(" AND d.customer_id_c=?");
		String sql = sb.toString();
		// The paged form is kept in a separate variable because the count query below must wrap
		// the unpaged SQL.
		String pagingSql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());

		Connection conn = this.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(pagingSql);
			// Bind order is software ID, then customer ID. The count statement binds the same two
			// values in the same order because it wraps the same SQL text.
			statement.setLong(1, softwareID);
			statement.setLong(2, getCustomerID());
			rs = statement.executeQuery();
			while(rs.next()) {
				Computer computer = new Computer();
				computer.setDisplayName(rs.getString(1));
				computer.setDomain(rs.getString(2));
				
				SoftwareItem item = new SoftwareItem();
				item.setInstallDate(rs.getDate(3));
				item.setDeviceID(rs.getLong(4));
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				// An empty Software is attached so that getCustomerSoftwareInfo().getSoftware() on
				// each returned item is not null; only the install date and device ID carry data.
				info.setSoftware(new Software());
				item.setCustomerSoftwareInfo(info);
				
				ComputerBySoftware computerBySoftware = new ComputerBySoftware();
				computerBySoftware.setComputer(computer);
				computerBySoftware.setSoftware(item);
				computers.add(computerBySoftware);
			}
			
			//total count of computers which have the specified software installed
			String totalSQL = "SELECT count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, softwareID);
			statement.setLong(2, getCustomerID());
			int total = this.getRecordCount(statement);
			
			return new BasePagingLoadResult<ComputerBySoftware>(computers, config.getOffset(), total);	
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}	
	
	/**
	 * 
	 * update the type of the indicated software in software_license_t table
	 * 
	 * @param softwares
	 * @return
	 * @throws SQLException 
	 * @throws NamingException 
	 */
	public boolean updateSoftwareType(List<CustomerSoftwareInfo> softwares) throws SQLException, NamingException {
		// Only existing licence rows change; software without a row for this customer is
		// unaffected and none is created.
		String sql = "UPDATE software_license_t SET type_c=? WHERE software_id_c=? AND customer_id_c=?";
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = this.getConnection();
			statement = conn.prepareStatement(sql);
			// All updates go out as one batch on one statement. An empty list executes an empty
			// batch.
			for(CustomerSoftwareInfo software : softwares) {
				statement.setInt(1, software.getType());
				statement.setLong(2, software.getSoftware().getId());
				statement.setLong(3, getCustomerID());
				statement.addBatch();
			}			
			statement.executeBatch();
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		// Returns true whatever the batch's row counts are; failures reach the caller only as
		// SQLException.
		return true;
	}
	
	//the following are patch related operations
	
	public long storeInPatchTable(Patch patch, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		// As in storeInSoftwareTable, a fresh ID is drawn and kept only if no row with this hotfix
		// ID exists.
		long id = Dao.nextID();
		try {
			//get details info first
			String sql = "SELECT patch_id_c, details_c FROM patch_t WHERE hotfix_id_c=?";
			String hotfixID = patch.getHotfixID();
			statement = conn.prepareStatement(sql);
			statement.setString(1, hotfixID);
			rs = statement.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				// A stored row with NULL details triggers another remote lookup. A null title
				// leaves the row untouched, so a later call tries again, and a failed fetch or
				// update is only logged.
				if(rs.getString("details_c") == null) { //if details is NULL, update it by get info from website
					try {
						String title = getTitle(patch.getKBID());
						if(title != null) {
							sql = "UPDATE patch_t SET details_c=? WHERE hotfix_id_c=?";
							statement = conn.prepareStatement(sql);
							statement.setString(1, title);
							statement.setString(2, hotfixID);
							statement.executeUpdate();
						}
					}catch (Exception e) {
						_logger.error("", e);
					}
				}
			} else {
				// For a new row the fetched title may be null (not found, HTTP error or I/O
				// failure) and is stored as NULL details, which the branch above later retries.
				String title = getTitle(patch.getKBID());
				patch.setDetails(title);
				
				sql = "INSERT INTO patch_t (patch_id_c, hotfix_id_c, description_c, details_c, service_pack_c) values(?,?,?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, id);
				statement.setString(2, patch.getHotfixID());
				statement.setString(3, patch.getDescription());
				statement.setString(4, patch.getDetails());				
				statement.setString(5, patch.getServicePack());
				statement.executeUpdate();
			}
		}
		catch(Exception e) {
			_logger.error("", e);
			return id;
		}
		finally {			
			DBUtils.close(null, statement, rs);
		}
		return id;
	}

	/**
	 * Fetches the support page for a KB ID and returns the text of its HTML title. It returns null
	 * for a null ID, a non-200 status, the generic "Help and Support" title, an I/O failure or any
	 * other exception, and "N/A" on ProtocolException.
	 */
	private String getTitle(String kbid) { 
		if(kbid != null) { 
			
			HttpMethod method = null;
			try {
	             // 建立一个client
	             String url = "http://support.microsoft.com/?kbid=" + kbid;
	             method = new GetMethod(url);
	             
	             method.addRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
	             // A new HttpClient with default settings is created for each lookup.
	             HttpClient httpClient = new HttpClient();
	             
	             // 执行getMethod
	             int statusCode = httpClient.executeMethod(method);
	             if (statusCode != HttpStatus.SC_OK) {
	            	 return null;
	             }
	             else {
		             String xml = method.getResponseBodyAsString();
		             // Takes the text between the first "<title>" and the first "</title>". For a
		             // body containing "<title>Fix A</title>", from moves 7 characters past the
		             // opening tag and the result is "Fix A". If the tags are absent, indexOf
		             // gives -1, so from becomes 6 and to becomes -1, substring throws, and the
		             // generic catch returns null.
		             int from = xml.indexOf("<title>");
		             from += "<title>".length();
		             int to = xml.indexOf("</title>");
		             String title = xml.substring(from, to);
		             // An unknown KB ID ends on the generic help page, whose title is treated as
		             // not found.
		             if("Help and Support".equals(title)) { //not found kbid, will redirect to help and support page
		            	 return null;
		             }
		             else {
		            	 return title;
		             }
	             }
			}
			catch(ProtocolException e) {
				_logger.info("URL NOT EXISTS: " + kbid);
				return "N/A";
			}
			catch(IOException e) {
				return null;
			}
			catch(Exception e) {
				_logger.error("", e);				
				return null;
			}
			finally {
				// Releasing the connection in finally frees it on every path, including the early
				// returns.
				if(method != null) {
					method.releaseConnection();
				}
			}
		}
		return null;
	}

	public void storePatchItem(PatchItem item, Connection conn) throws SQLException {
		// Like storeSoftwareItem, this inserts one row per call with no duplicate check.
		// item.getPatch().getId() must already hold the ID from storeInPatchTable.
		String sql = "INSERT INTO installed_patch_t (patch_id_c, device_id_c, installDate_c, customer_id_c) values(?,?,?,?)";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.setLong(1, item.getPatch().getId());
			statement.setLong(2, item.getDeviceID());
			_logger.debug("patch id: " + item.getPatch().getId() + ", device id: " + item.getDeviceID());
			java.util.Date date = item.getInstallDate();
			java.sql.Date installDate = null;
			// A null install date is stored as SQL NULL.
			if(date != null) {
				installDate = new java.sql.Date(date.getTime());
			}
			statement.setDate(3, installDate);
			statement.setLong(4, this.getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(null, statement, null);
		}
	}		

	public List<PatchItem> getPatchItems(long deviceID) throws NamingException, SQLException {
		List<PatchItem> items = new ArrayList<PatchItem>();

		StringBuilder sb = new StringBuilder();
		// Rows are selected by device ID only, with no customer or licence join, so unlike
		// getSoftwareItems every installed patch on the device is listed.
		sb.append("SELECT a.patch_id_c, a.hotfix_id_c, a.description_c, a.details_c, a.service_pack_c, b.installDate_c")
		.append(" FROM patch_t a, installed_patch_t b")
		.append(" WHERE a.patch_id_c=b.patch_id_c")
		.append(" and b.device_id_c=?");
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(sb.toString());
			statement.setLong(1, deviceID);
			rs = statement.executeQuery();
			while(rs.next()) {
				Patch patch = new Patch();
				// Columns are read by name here rather than by position.
				patch.setId(rs.getLong("patch_id_c"));
				patch.setHotfixID(rs.getString("hotfix_id_c"));
				patch.setDescription(rs.getString("description_c"));
				patch.setDetails(rs.getString("details_c"));
				patch.setServicePack(rs.getString("service_pack_c"));

				CustomerPatchInfo info = new CustomerPatchInfo();
				info.setPatch(patch);
				
				PatchItem item = new PatchItem();
				item.setDeviceID(deviceID);
				item.setInstallDate(rs.getDate("installDate_c"));
				
				item.setCustomerPatchInfo(info);
				items.add(item);
			}
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
		return items;
	}
	
	/**
	 * 
	 * get all patch's info
	 * @return
	 * @throws NamingException 
	 */
	public PagingLoadResult<CustomerPatchInfo> getPatches(PagingLoadConfig config) throws NamingException, SQLException {
		// The total counts distinct patch IDs with install rows for the customer and is
		// independent of paging.
		String sqlTotalCount = "SELECT count(distinct a.patch_ID_C)  FROM installed_patch_t a  WHERE a.customer_id_c=? ";
		Connection conn = this.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(sqlTotalCount);
			statement.setLong(1, getCustomerID());
			int totalCount = this.getRecordCount(statement);
			// The same connection is lent to the private page query and closed in the finally
			// block below.
			List<CustomerPatchInfo> list = this.getPatches(config, conn);
			return new BasePagingLoadResult<CustomerPatchInfo>(list, config.getOffset(), totalCount);	
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	
	}
	
	/**
	 * 
	 * get computer's info which has specified patch installed
	 * 
	 * @param softwareID
	 * @param config
	 * @return
	 * @throws SQLException 
	 * @throws NamingException 
	 */
	public PagingLoadResult<ComputerBySoftware> getComputersByPatch(
			long softwareID, 
			PagingLoadConfig config) throws SQLException, NamingException {
		List<ComputerBySoftware> computers = new ArrayList<ComputerBySoftware>();
		StringBuilder sb = new StringBuilder();
		// The softwareID parameter is bound as the patch ID. Customer scoping goes through
		// device_t as in getComputersBySoftware.
		sb.append("SELECT a.display_name_c, a.domain_c, c.installDate_c, c.device_id_c") 
		.append(" FROM computer_t a, patch_t b, installed_patch_t c, device_t d") 
		.append(" WHERE a.device_id_c=c.device_id_c") 
		.append(" AND b.patch_id_c=c.patch_id_c")
		.append(" and b.patch_id_c=?") 
		.append(" AND a.device_id_c=d.device_id_c")
		.append(" AND d.customer_id_c=?");
		String sql = sb.toString();
		sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());

		Connection conn = this.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.setLong(1, softwareID);
			statement.setLong(2, this.getCustomerID());
			rs = statement.executeQuery();
			while(rs.next()) {
				Computer computer = new Computer();
				computer.setDisplayName(rs.getString(1));
				computer.setDomain(rs.getString(2));
				
				// SoftwareItem serves only as a holder for install date and device ID; no
				// CustomerSoftwareInfo is attached here, unlike getComputersBySoftware.
				SoftwareItem item = new SoftwareItem();
				item.setInstallDate(rs.getDate(3));
				item.setDeviceID(rs.getLong(4));
				
				ComputerBySoftware computerBySoftware = new ComputerBySoftware();
				computerBySoftware.setComputer(computer);
				computerBySoftware.setSoftware(item);
				computers.add(computerBySoftware);
			}
			
			// The total counts install rows for this patch directly by the customer column on
			// installed_patch_t instead of wrapping the paged query.
			String totalSql = "SELECT count(device_id_c) FROM installed_patch_t WHERE patch_id_c=? AND customer_id_c=?";
			statement = conn.prepareStatement(totalSql);
			statement.setLong(1, softwareID);
			statement.setLong(2, this.getCustomerID());
			
			int total = this.getRecordCount(statement);
			
			return new BasePagingLoadResult<ComputerBySoftware>(computers, config.getOffset(), total);	
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}	
	
	public boolean updateLicenseInfo(CustomerSoftwareInfo software) throws NamingException, SQLException {
		// type_c is not touched here; updateSoftwareType changes it. A software without a licence
		// row gets no row from this update.
		String sql = "UPDATE software_license_t SET license_count_c=?, purchased_date_c=?, expiry_date_c=?, comments_c=? WHERE software_id_c=? AND customer_id_c=?";
		Connection conn = getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.setLong(1, software.getLicenseCount());
			java.util.Date purchasDate = software.getPurchasDate();
			// Null dates are written as SQL NULL, so clearing a date in the input clears it in the
			// table.
			statement.setDate(2, purchasDate==null ? null : new java.sql.Date(purchasDate.getTime()));
			java.util.Date expiryDate = software.getExpiryDate();
			statement.setDate(3, expiryDate==null ? null : new java.sql.Date(expiryDate.getTime()));
			statement.setString(4, software.getComments());
			statement.setLong(5, software.getSoftware().getId());
			statement.setLong(6, this.getCustomerID());
			statement.executeUpdate();
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
		
		// Returns true regardless of the number of rows updated.
		return true;
	}

	/**
	 * Passing a null config gives every row, unsorted and unpaged.
	 */
	public List<CustomerPatchInfo> getPatches() throws SQLException {
		Connection conn = null;
		try {
			conn = this.getConnection();
			return this.getPatches(null, conn);
		}
		finally {
			DBUtils.close(conn, null, null);
		}
	}
	
	/**
	 * Same as getPatches(): a null config means no sorting or paging, and this method owns and
	 * closes the connection.
	 */
	public List<CustomerSoftwareInfo> getSoftwares() throws SQLException {
		Connection conn = null;
		try {
			conn = this.getConnection();
			return getSoftwares(null, conn);
		}
		finally {
			DBUtils.close(conn, null, null);
		}
	}

	private List<CustomerPatchInfo> getPatches(PagingLoadConfig config, Connection conn) throws SQLException {
		List<CustomerPatchInfo> list = new ArrayList<CustomerPatchInfo>();
		

		/** get all the patches which are deployed in this customer' devices, with the count of devices**/
		
		String sql = "SELECT p.patch_ID_C, p.hotfix_id_c, p.description_c, p.details_c, p.service_pack_c, q.n"
			+ " FROM patch_t p"
			+ " INNER JOIN (SELECT DISTINCT b.patch_ID_C, count(b.device_id_c) as n"
			+ " FROM installed_patch_t b, device_t c"
				+ " WHERE b.device_id_c=c.device_id_c"
					+ " AND c.customer_id_c=? "
				+ " GROUP BY b.patch_ID_C) q"
			+ " ON p.patch_id_c=q.patch_id_c";
		
		// Only hotfixID, servicePack and count map to columns. Any other or null sort field adds
		// no ORDER BY but the page is still cut. Ascending is the default because an empty string
		// is appended.
		if(config != null) { //for paging
			if("hotfixID".equals(config.getSortField())) {
				sql += " order by p.hotfix_id_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("servicePack".equals(config.getSortField())) {
				sql += " order by p.service_pack_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("count".equals(config.getSortField())) {
				sql += " order by q.n " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			}
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
		}
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(sql);
			// The only parameter is the customer ID inside the subquery; sorting and paging add no
			// placeholders.
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery(); 
			
			while(rs.next()) {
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
		}
		finally {
			DBUtils.close(null, statement, rs);
		}
		
		return list;
	}

	protected List<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig config, Connection conn) throws SQLException {
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();

		/** the deviceCount is the count of computers which have that software installed**/

		String sql = "SELECT DISTINCT p.SOFTWARE_ID_C, p.NAME_C, p.VERSION_C, p.PUBLISHER_C, q.type_c, q.license_count_c, q.purchased_date_c, q.expiry_date_c, r.deviceCount"
				+ " FROM software_t p" 
				+ " INNER JOIN software_license_t q ON p.software_id_c=q.software_id_c"
				+ " INNER JOIN (SELECT DISTINCT a.SOFTWARE_ID_C, count(a.device_id_c) as deviceCount, a.customer_id_c "
					+ " FROM installed_software_t a "
					+ " WHERE a.customer_id_c=? "
					+ " GROUP BY a.SOFTWARE_ID_C, a.customer_id_c) r "	
				//join on the customer id as well, so only this customer's license records are used
				+ " ON p.software_id_c=r.software_id_c and q.customer_id_c=r.customer_id_c";
		
		// Sort fields name, licenseCount, count and manufacturer map to columns; anything else
		// leaves the order unspecified but still pages.
		if(config != null) { //for paging
			if("name".equals(config.getSortField())) {
				sql += " order by p.name_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("licenseCount".equals(config.getSortField())) {
				sql += " order by q.license_count_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("count".equals(config.getSortField())) {
				sql += " order by r.deviceCount " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("manufacturer".equals(config.getSortField())) {
				sql += " order by p.PUBLISHER_C " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			}
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			System.out.println("sql: " + sql);
		}
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery(); 

			while(rs.next()) {
				Software software = new Software();
				software.setId(rs.getLong(1));
				software.setName(rs.getString(2));
				software.setVersion(rs.getString(3));
				software.setManufacturer(rs.getString(4));
	
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				// Positions 5 to 9 follow the select list: type, licence count, purchase date,
				// expiry date and deviceCount.
				info.setType(rs.getInt(5));
				info.setLicenseCount(rs.getLong(6));
				info.setPurchasDate(rs.getDate(7));
				info.setExpiryDate(rs.getDate(8));
				info.setCount(rs.getLong(9));
				info.setSoftware(software);
				
				list.add(info);
			}
		}
		finally {
			DBUtils.close(null, statement, rs);
		}
		return list;
	}
	
	/**
	 * get the total count of all the software installed on these devices 
	 * 
	 * @return
	 * @throws SQLException
	 * @throws NamingException
	 */
	public long getSoftwaresCount() throws SQLException, NamingException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sql = new StringBuilder();
			// Counts distinct software with at least one install on a device owned by the
			// customer; no licence row is required.
			sql.append("select count(distinct(a.software_id_c)) as cnt from software_t a ")
			.append(" where a.software_id_c in (select b.software_id_c from installed_software_t b ")
			.append(" where b.device_id_c in (select c.device_id_c from device_t c where c.customer_id_c=?) ")
			.append(")");

			statement = conn.prepareStatement(sql.toString());
			statement.setLong(1, this.getCustomerID());
			rs = statement.executeQuery();
			
			// An aggregate normally returns one row; the 0 fallback covers a missing row.
			if(!rs.next()) {
				return 0l;
			}
			return rs.getLong(1);
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}	

	/**
	 * get the total count of all the software which have specific software license count 
	 * 
	 * @return
	 * @throws SQLException
	 * @throws NamingException
	 */
	public long getSoftwareCountByLicenseCountType(int type) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			String sql = null;
		    // An unknown type gives a 0 count without opening a connection.
		    if((sql =getLicenseCountSQLByType(type)) == null) {
		    	return 0l;
		    }
			conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setLong(1, this.getCustomerID());
			rs = statement.executeQuery();
			
			if(!rs.next()) {
				return 0l;
			}
			return rs.getLong(1);
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * get count of software which is expired now
	 * @return
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	public long getExpireLicensedSoftwareCount() throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			// Software counts as expired when its expiry date is strictly before today; rows with
			// no expiry date are excluded.
			sql.append("SELECT count(DISTINCT b.software_id_c) from installed_software_t b ")
			.append(" INNER JOIN software_license_t c ON b.software_id_c=c.software_id_c ")
			.append(" WHERE c.customer_id_c=? AND b.device_id_c in (SELECT d.device_id_c from device_t d where d.customer_id_c=c.customer_id_c) ")
			.append(" and c.expiry_date_c is not null and c.expiry_date_c<? ");

			conn = getConnection();
			statement = conn.prepareStatement(sql.toString());			
			statement.setLong(1, getCustomerID());
			// Today's date comes from the JVM clock and is bound as java.sql.Date.
			statement.setDate(2, new java.sql.Date(System.currentTimeMillis()));

			rs = statement.executeQuery();
			if(!rs.next()) {
				return 0l;
			}
			return rs.getLong(1);
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}	
	
		
	
	/**
	 * 
	 * get  SQL for select software license count of software based on type
	 * @param type
	 * @return
	 */
	private String getLicenseCountSQLByType(int type) { 
		StringBuilder sql = new StringBuilder();
		// Licence rows with license_count_c of -1 never take part in any comparison, whatever the
		// type.
		sql.append("select count(DISTINCT b.SOFTWARE_ID_C) as myCount from software_license_t b")
			.append(" inner join installed_software_t i on (b.customer_id_c=i.customer_id_c and b.software_id_c=i.software_id_c)")
			.append(" where b.customer_id_c = ?")
		//exclude software with license count -1
			.append(" AND b.license_count_c <> -1")	
			.append(" and b.license_count_c ");
		
		//the following is the relationship between license count and number of client which has that software
		switch(type) {
		// The operator compares the licence count with the install count that follows. For
		// example, 5 licences and 7 install rows make 5 < 7 true, so that software counts as
		// UNDER_LICENSE.
		case UNDER_LICENSE:
			sql.append(" < ");
			break;
		case OVER_LICENSE:
			sql.append(" > ");
			break;
		case IN_COMPLIANCE_LICENSE:
			sql.append(" = ");
			break;
		default:
			// Returning null tells getSoftwareCountByLicenseCountType to answer 0.
			return null;
		}			

		// The correlated subquery counts install rows for the same software and customer, that is,
		// the right-hand side of the comparison.
		sql.append(" (select count(c2.device_id_c) from installed_software_t c2")
			//count only the devices of the same customer
			.append(" where b.software_id_c=c2.SOFTWARE_ID_C and c2.customer_id_c=b.customer_id_c)");	
			
		return sql.toString();
	}
	
	/**
	 * 
	 * get  SQL for select software based on type
	 * @param type
	 * @return
	 */
	private static String getSoftwaresSQLByType(int type) {
		// Builds the grouped inner query used by getSoftwaresByLicenseCountType, both as a derived
		// table that supplies deviceCount and as the source of the total. It has one placeholder,
		// the customer ID.
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT a.software_id_c, count(a.device_id_c) as deviceCount, a.customer_id_c from installed_software_t a ")
		.append(" INNER JOIN software_license_t b ON a.software_id_c=b.software_id_c")
		.append(" WHERE b.customer_id_c=? AND a.device_id_c IN (SELECT c.device_id_c from device_t c WHERE c.customer_id_c=b.customer_id_c)")
		.append(" AND b.license_count_c<>-1") //exclude software with license count -1
		.append(" AND b.license_count_c ");
		
		//the following is the relationship between license count and number of client which has that software
		switch(type) {
		case UNDER_LICENSE:
			sql.append(" < ");
			break;
		case OVER_LICENSE:
			sql.append(" > ");
			break;
		case IN_COMPLIANCE_LICENSE:
			sql.append(" = ");
			break;
		default:
			return null;
		}			

		sql.append(" (select count(c2.device_id_c) from installed_software_t c2 ")
			.append(" where b.software_id_c=c2.SOFTWARE_ID_C and c2.customer_id_c=b.customer_id_c)") //count only the devices of the same customer
		.append(" GROUP BY a.software_id_c ");
			
		return sql.toString();
	}	
	
	/**
	 * 
	 * get all software's information which have specified type
	 * 
	 * @param config
	 * @param type
	 * @return
	 * @throws SQLException 
	 */
	public PagingLoadResult<CustomerSoftwareInfo> getSoftwaresByLicenseCountType(PagingLoadConfig config, int type) throws SQLException {
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();		

		String grouped = getSoftwaresSQLByType(type);
		// A null config means no sorting or paging and an offset of 0 in the result.
		boolean resultFromParam = config != null;
		
		
		StringBuilder sqlFromParam = new StringBuilder();
		// Rows are read by column name from the combined p, q and r columns.
		sqlFromParam.append("SELECT p.*, q.*, r.* FROM software_t p ")
			.append(" INNER JOIN (").append(grouped).append(") q ON p.software_id_c=q.software_id_c ")
			.append(" INNER JOIN software_license_t r ON p.software_id_c=r.software_id_c and q.customer_id_c=r.customer_id_c");
		//sorting and paging when a config is given
		String sql = sqlFromParam.toString();
		if(resultFromParam) {
			if("name".equals(config.getSortField())) {
				sql += " order by p.name_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("licenseCount".equals(config.getSortField())) {
				sql += " order by r.license_count_c " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if("count".equals(config.getSortField())) {
				sql += " order by q.deviceCount " +  (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			}
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
		}
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();

			while(rs.next()) {
				Software software = new Software();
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
			
			// The list statement is closed before the variable is reused for the count, so only
			// the count statement is left for the finally block.
			statement.close();
			// Wrapping the grouped query counts the software that match the type across all pages.
			String totalSQL = "select count(*) from ( " + grouped + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, this.getCustomerID());
			
			int total = this.getRecordCount(statement);		
			
			return new BasePagingLoadResult<CustomerSoftwareInfo>( 
					list, 
					config == null ? 0 : config.getOffset(), 
					total);	
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * get software which is expired now
	 * @return
	 * @throws NamingException 
	 */
	public PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();
		try {		
			StringBuilder sql = new StringBuilder();
			// The inner query takes two parameters, customer ID and today's date, and the count
			// query below binds both again in the same order.
			sql.append(" SELECT a.software_id_c, count(a.device_id_c) as deviceCount from installed_software_t a ")
			.append(" INNER JOIN software_license_t b ON a.software_id_c=b.software_id_c")
			.append(" WHERE b.customer_id_c=? AND a.device_id_c IN (SELECT c.device_id_c FROM device_t c WHERE c.customer_id_c=b.customer_id_c)")
			.append(" AND b.expiry_date_c is NOT NULL AND b.expiry_date_c<?")
			.append(" GROUP BY a.SOFTWARE_ID_C ");
		
			StringBuilder sql2 = new StringBuilder();
			sql2.append("SELECT p.*, q.*, r.* FROM software_t p ")
			.append(" INNER JOIN (").append(sql).append(") q ON p.software_id_c=q.software_id_c ")
			.append(" INNER JOIN software_license_t r ON p.software_id_c=r.software_id_c ");
			
			// Without config the unsorted, unpaged join is run. With config the ORDER BY is
			// appended to sql2 before paging wraps it.
			String pagingSQL = sql2.toString();
			if(config != null) { //for paging
				if("name".equals(config.getSortField())) {
					sql2.append(" order by p.name_c ").append(config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
				} else if("licenseCount".equals(config.getSortField())) {
					sql2.append(" order by r.license_count_c ").append(config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
				} else if("count".equals(config.getSortField())) {
					sql2.append(" order by q.deviceCount ").append(config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
				}
				pagingSQL = SQL.getInstance().getPagingSQL(sql2.toString(), config.getOffset(), config.getLimit());
			}
			
			conn = getConnection();
			System.out.println("sql: " + pagingSQL);
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, getCustomerID());	
			// One date value is captured and bound to both the list and the count query, so both
			// use the same cutoff.
			Date date = new java.sql.Date(System.currentTimeMillis());
			statement.setDate(2, date);
			rs = statement.executeQuery();

			while(rs.next()) {
				Software software = new Software();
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
			
			statement.close();
			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, this.getCustomerID());
			statement.setDate(2, date);		
			return new BasePagingLoadResult<CustomerSoftwareInfo>(
					list, 
					config == null ? 0 : config.getOffset(), 
					this.getRecordCount(statement));
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}	
	


	/**
	 * 
	 * get software's info which is installed on specified computer, and whose lower-case name equals or contains the keyword
	 * @param deviceID
	 * @param keyword
	 * @param equals
	 * @return
	 * @throws NamingException
	 * @throws SQLException
	 */
	public List<SoftwareItem> getSoftwareItems(long deviceID, String keyword, boolean equals) throws NamingException, SQLException {

		// lower(a.name_c) is compared with the keyword as given; the keyword is not lowercased
		// here, so a keyword with upper-case letters never matches.
		String sql = "SELECT DISTINCT a.software_id_c, a.name_c, a.version_c, a.publisher_c, b.type_c, c.installDate_c"
		+ " FROM software_t a, software_license_t b, installed_software_t c"
		+ " WHERE a.software_id_c=b.software_id_c AND a.software_id_c=c.software_id_c"
		+ " AND c.device_id_c=? AND b.customer_id_c=? and lower(a.name_c)";

		// equals chooses an exact match; otherwise a LIKE pattern is used.
		if(equals) { //equal
			sql += "=?";
		} else {
			sql += " like ?";
		}
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setLong(1, deviceID);
			statement.setLong(2, getCustomerID());
			// String.valueOf turns a null keyword into the text "null". For a contains search,
			// "office" becomes "%office%", and any % or _ inside the keyword acts as a wildcard.
			statement.setString(3, equals ? String.valueOf(keyword) : "%" + keyword + "%");
			rs = statement.executeQuery();
			List<SoftwareItem> items = new ArrayList<SoftwareItem>();			
			while(rs.next()) {
				Software software = new Software();
				software.setId(rs.getLong(1));
				software.setName(rs.getString(2));
				software.setVersion(rs.getString(3));
				software.setManufacturer(rs.getString(4));
				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				info.setSoftware(software);
				info.setType(rs.getInt(5));
				
				SoftwareItem item = new SoftwareItem();
				item.setDeviceID(deviceID);
				item.setInstallDate(rs.getDate(6));
				
				item.setCustomerSoftwareInfo(info);
				items.add(item);
			}
			return items;
		}
		finally {
			DBUtils.close(conn, statement, rs);
		}
	}
}
