/*
 * Stores one customer's uploaded files, package file lists, scripts and software packages in
 * database tables, and deletes package folders on disk. Each method opens its own connection
 * through the inherited getConnection and closes it in a finally block, so no state is kept
 * between calls. A file is keyed by its full path, directory plus name, and read paths are split
 * back into those two parts. The list methods run a count query and then a paged query over the
 * same SQL, returning a page with the total.
 */
package com.allarel.server.file;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.server.ServerConfig;
import com.allarel.task.FileInfo;
import com.allarel.task.MSIPackage;
import com.allarel.task.RemoteScript;
import com.allarel.task.SoftwarePackage;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Data access for "files_t", "package_file_t", "script_t" and "software_package_t".
 */

public class FileDao extends Dao4Customer {
	/**
	 * The customer ID given here is what getCustomerID() supplies to the inserts and filters
	 * below.
	 */
	public FileDao(long customerID) {
		super(customerID);
	}

	/**
	 * Deletes any row with the same path before inserting, so adding a path again replaces its
	 * uploader and time rather than adding a second row; returns true or throws.
	 */
	public boolean addFile(FileInfo file) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "delete from files_t where path_c=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, file.getDirectory() + file.getName());
			statement.executeUpdate();
			statement.close();
			
			// The values are positional, so files_t columns must be ordered path, uploader, time,
			// customer ID.
			sql = "insert into files_t values(?,?,?,?)";
			statement = conn.prepareStatement(sql);
			statement.setString(1, file.getDirectory() + file.getName());
			statement.setString(2, file.getUploader());
			statement.setTimestamp(3, new Timestamp(file.getTime().getTime()));
			statement.setLong(4, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Matches on the full path only; returns true even when no row was deleted.
	 */
	public boolean removeFile(FileInfo file) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "delete from files_t where path_c=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, file.getDirectory() + file.getName());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Links a file path to a package; package_file_t columns are ordered package ID, path.
	 */
	public boolean addPackageFile(FileInfo file, long packageID) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "insert into package_file_t values(?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, packageID);
			statement.setString(2, file.getDirectory() + file.getName());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Returns an empty list when the package has no files; only name and directory are filled in.
	 */
	public List<FileInfo> getPackageFiles(long packageID) throws SQLException {
		List<FileInfo> files = new ArrayList<FileInfo>();
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "select * from package_file_t where package_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, packageID);
			rs = statement.executeQuery();
			while (rs.next()) {
				FileInfo f = new FileInfo();
				String path = rs.getString("path_c");
				// getName takes the last segment and getFullPath keeps the prefix with its
				// trailing separator, e.g. "scripts/a/run.bat" gives "run.bat" and "scripts/a/",
				// which concatenate back to the stored path.
				f.setName(FilenameUtils.getName(path));
				f.setDirectory(FilenameUtils.getFullPath(path));
				files.add(f);
			}
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return files;
	}

	/**
	 * Stores the whole package as XML in config_c, with the ID, name, type, creator, current
	 * server time and customer ID kept in their own columns.
	 */
	public boolean addSoftwarePackage(SoftwarePackage pack) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "insert into software_package_t values(?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			// An ID of -1 means none assigned yet; the new ID is written back into the package, so
			// the caller sees it and the XML stores it.
			if (pack.getId()==-1)
				pack.setId(nextID());
			statement.setLong(1, pack.getId());
			statement.setString(2, pack.getName());
			// Any MSIPackage is typed MSI; every other package is typed EXECUTABLE.
			statement.setString(3, pack instanceof MSIPackage ? SoftwarePackage.PackageType.MSI.getString() : SoftwarePackage.PackageType.EXECUTABLE.getString());
			String xml = ObjectXMLConvertor.getInstance().toXML(pack);
			statement.setString(4, xml);
			statement.setString(5, pack.getCreator());
			statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			statement.setLong(7, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Each package's files live under the customer folder in packages/<id>; a missing folder is
	 * ignored.
	 */
	private void removePackageFiles(long packageID) {
		String path = ServerConfig.getInstance().getCustomerDir(getCustomerID()) + "packages/" + packageID;
		File f = new File(path);
		FileUtils.deleteQuietly(f);
	}
	
	/**
	 * All IDs are deleted in one batch, then their folders are removed.
	 */
	public boolean removeSoftwarePackage(List<Long> ids) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "delete from software_package_t where package_id_c=?";
			statement = conn.prepareStatement(sql);
			for(long id : ids) {
				statement.setLong(1, id);
				statement.addBatch();
			}
			statement.executeBatch();
			// Folders are removed only after the batch has run; if the batch throws, no folder is
			// touched.
			for (long id : ids) {
				removePackageFiles(id);
			}
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Rows are turned back into packages from their XML, and the ID, creator and time are then
	 * taken from their columns.
	 */
	public PagingLoadResult<SoftwarePackage> getSoftwarePackages(PagingLoadConfig config) throws SQLException, IOException, ClassNotFoundException {
		List<SoftwarePackage> list = new ArrayList<SoftwarePackage>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Only the four known sort fields add an order clause, each naming a fixed column; a
			// null or other field leaves the order to the database, and " desc " is appended only
			// for DESC.
			String sql = "select * from software_package_t where customer_id_c=?";
			// map the sort field to its column
			if ("name".equals(config.getSortField())) {
				sql += " order by package_name_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if ("type".equals(config.getSortField())) {
				sql += " order by type_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if ("creator".equals(config.getSortField())) {
				sql += " order by user_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if ("time".equals(config.getSortField())) {
				sql += " order by time_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			}

			// The count wraps the same query as a subquery, so it still has the single customer-ID
			// placeholder at index 1.
			String totalSQL = "SELECT count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			// -1 stays as the total only if the count query returns no row.
			int total = -1;
			if (rs.next()) {
				total = rs.getInt(1);
			}
			statement.close();

			// The paged query is set up the same way, so the paging SQL must keep the customer ID
			// as its first placeholder.
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			System.out.println("ssssssssssssssssssssssssssssssssss: ");

			System.out.println(sql);
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			while (rs.next()) {
				try {
				String xml = rs.getString("config_c");
				SoftwarePackage pack = (SoftwarePackage) ObjectXMLConvertor.getInstance().fromXML(xml);
				pack.setId(rs.getLong("package_id_c"));
				pack.setCreator(rs.getString("user_c"));
				pack.setTime(rs.getTimestamp("time_c"));
				list.add(pack);
				} catch(XStreamException e) {
					_logger.info("failed to convert xml to SoftwarePackage");
					// A row whose XML cannot be read is left out of the page and its package
					// folder is deleted, but the row stays in the table and is still counted in
					// the total.
					removePackageFiles(rs.getLong("package_id_c"));
				}
			}
			// The offset is echoed from the request, so the client can place this page within the
			// total.
			return new BasePagingLoadResult<SoftwarePackage>(list, config.getOffset(), total);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Each row becomes a RemoteScript holding one FileInfo built from the joined file row.
	 */
	public PagingLoadResult<RemoteScript> getRemoteScripts(PagingLoadConfig config) throws SQLException, IOException, ClassNotFoundException {
		List<RemoteScript> list = new ArrayList<RemoteScript>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// The join keeps only scripts whose file row exists for the same path and customer;
			// sorting offers filename, uploader and time.
			String sql = "select filename_c, f.path_c, uploader_c, time_c from script_t s inner join files_t f on s.path_c=f.path_c and s.customer_id_c=f.customer_id_c where s.customer_id_c=?";
			// map the sort field to its column
			if ("filename".equals(config.getSortField())) {
				sql += " order by s.filename_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if ("uploader".equals(config.getSortField())) {
				sql += " order by uploader_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			} else if ("time".equals(config.getSortField())) {
				sql += " order by time_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
			}

			// Counted before paging, so the total covers all matching scripts, not just this page.
			String totalSQL = "SELECT count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			int total = -1;
			if (rs.next()) {
				total = rs.getInt(1);
			}
			statement.close();

			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			while (rs.next()) {
				FileInfo fileInfo = new FileInfo();
				String path = rs.getString("path_c");
				fileInfo.setName(FilenameUtils.getName(path));
				fileInfo.setDirectory(FilenameUtils.getFullPath(path));
				fileInfo.setUploader(rs.getString("uploader_c"));
				fileInfo.setTime(rs.getTimestamp("time_c"));
				// Each script holds exactly one file here.
				List<FileInfo> fs = new ArrayList<FileInfo>();
				fs.add(fileInfo);
				RemoteScript script = new RemoteScript();
				script.setFiles(fs);
				list.add(script);
			}
			return new BasePagingLoadResult<RemoteScript>(list, config.getOffset(), total);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Same join as getRemoteScripts but with no sorting, returning the file records directly.
	 */
	public PagingLoadResult<FileInfo> getScriptFiles(PagingLoadConfig config) throws SQLException, IOException, ClassNotFoundException {
		List<FileInfo> list = new ArrayList<FileInfo>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "select f.path_c, uploader_c, time_c from script_t s inner join files_t f on s.path_c=f.path_c and s.customer_id_c=f.customer_id_c where s.customer_id_c=?";
			
			String totalSQL = "SELECT count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			int total = -1;
			if (rs.next()) {
				total = rs.getInt(1);
			}
			statement.close();

			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			while (rs.next()) {
				FileInfo fileInfo = new FileInfo();
				String path = rs.getString("path_c");
				fileInfo.setName(FilenameUtils.getName(path));
				fileInfo.setDirectory(FilenameUtils.getFullPath(path));
				fileInfo.setUploader(rs.getString("uploader_c"));
				fileInfo.setTime(rs.getTimestamp("time_c"));
				list.add(fileInfo);
			}
			return new BasePagingLoadResult<FileInfo>(list, config.getOffset(), total);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}
	
	/**
	 * script_t columns are ordered file name, full path, customer ID.
	 */
	public boolean addScript(FileInfo file) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "insert into script_t values(?,?,?)";
			statement = conn.prepareStatement(sql);
			statement.setString(1, file.getName());
			statement.setString(2, file.getDirectory() + file.getName());
			statement.setLong(3, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Unlike removeFile, this delete is also limited to this customer's rows.
	 */
	public boolean removeScript(FileInfo file) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "delete from script_t where path_c=? and customer_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, file.getDirectory() + file.getName());
			statement.setLong(2, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

	/**
	 * Rewrites the name, XML and creator and stamps the current time; the row is matched by
	 * package ID alone.
	 */
	public boolean modifySoftwarePackage(SoftwarePackage pack) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			// type_c is not in the update, so it keeps the value set when the package was added.
			String sql = "update software_package_t set package_name_c=?, config_c=?, user_c=?, time_c=? where package_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, pack.getName());
			String xml = ObjectXMLConvertor.getInstance().toXML(pack);
			statement.setString(2, xml);
			statement.setString(3, pack.getCreator());
			statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			statement.setLong(5, pack.getId());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return true;
	}

}
