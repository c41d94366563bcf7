/*
 * Reads and writes ticket categories and their sub-categories for one customer, whose ID is fixed
 * at construction and scopes the category queries. Most methods open their own connection, run one
 * or two SQL statements and close everything in a finally block. The two-argument getSubCategories
 * instead borrows a connection from its caller. Paged readers count matching rows first, return
 * early on zero, then fetch one page through the shared paging SQL helper and append the rows to a
 * caller-supplied list. Removal sets DELETED_C to 1, which activeCategory reverses, while
 * deleteCategory deletes rows outright after detaching tickets; caught errors are logged and end
 * in an empty or partial list, null, -1, zero, false or the unchanged input object.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketSubCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * this class is used as data operator of categories
 */
public class CategoryDao extends Dao4Customer {
	/**
	 * Shared by all instances; every SQL or naming failure caught in this class is logged here
	 * instead of reaching the caller.
	 */
	static Log _logger = LogFactory.getLog(CategoryDao.class);

	/**
	 * The customer ID is kept by the base class and read back with getCustomerID to scope the
	 * category reads.
	 */
	public CategoryDao(long customerID) {
		super(customerID);
	}

	/**
	 * get all non-deleted categories under the current customer
	 * 
	 * @return
	 */
	public List<TicketCategory> getCategories() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		// Unpaged list of this customer's categories whose DELETED_C is not 1; on a failure it
		// comes back empty or holding the rows read so far, never null.
		List<TicketCategory> categories = new ArrayList<TicketCategory>();
		try {
			// The connection comes from DBUtils directly, which is why NamingException has to be
			// caught here as well.
			conn = DBUtils.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("ID_C, CATEGORY_C, DESCRIPTION_C, DELETED_C ");
			sqlBuilder.append("FROM fm_category ");
			sqlBuilder.append("WHERE CUSTOMER_ID_C=?");
			// Rows with 1 were soft-deleted by removeCategories; the 0 written by activeCategory,
			// like any value other than 1, counts as live.
			sqlBuilder.append(" and deleted_c<>1 ");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();

			TicketCategory category;
			while (rs.next()) {
				category = new TicketCategory();
				category.setID(rs.getLong("id_c"));
				category.setCategory(rs.getString("category_c"));
				// Taken from this DAO rather than the row, since the WHERE clause already pins the
				// customer.
				category.setCustomerID(getCustomerID());
				category.setDescription(rs.getString("description_c"));
				categories.add(category);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			// Runs whether the loop finished or an exception cut it short.
			DBUtils.close(conn, statement, rs);
		}

		return categories;
	}

	/**
	 * get a page of categories matching the "query" parameter
	 * 
	 * @param simplePagingConfig
	 * @param categories
	 * @param forManagement
	 * @return total count of matching categories
	 */
	public int getCategories(SimplePagingConfig simplePagingConfig,
			List<TicketCategory> categories, boolean forManagement) {
		// The result is the full match count, not the page size: with 45 matches, offset 20 and
		// limit 10, the list gains at most 10 entries and 45 is returned. Rows are appended, so
		// pass an empty list to get just one page.
		int total = 0;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();
			String query = simplePagingConfig.getParameter("query");
			// A missing query becomes empty, which gives the pattern %% that matches any non-null
			// name, so the whole set is paged.
			if (query == null)
				query = "";

			// get total count
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(ID_C) AS CNT ");
			sqlBuilder.append("FROM fm_category ");
			// UPPER on both sides makes the match case-insensitive: query net becomes %net% and
			// matches Network.
			sqlBuilder.append("WHERE CUSTOMER_ID_C=? AND UPPER(CATEGORY_C) LIKE UPPER(?)");
			// Management views also see soft-deleted rows; the page query repeats the same
			// condition so that the count and the page agree.
			if (!forManagement)
				sqlBuilder.append(" and deleted_c<>1");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setString(2, "%" + query + "%");
			rst = statement.executeQuery();
			if (rst.next()) {
				total = rst.getInt("CNT");
			}
			// With no matches the page query is skipped; the finally block still closes what was
			// opened.
			if (total == 0)
				return total;

			int start = simplePagingConfig.getOffset();
			int limit = simplePagingConfig.getLimit();

			sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("ID_C, CATEGORY_C, DESCRIPTION_C, DELETED_C ");
			sqlBuilder.append("FROM fm_category ");
			sqlBuilder.append("WHERE CUSTOMER_ID_C=? AND UPPER(CATEGORY_C) LIKE UPPER(?)");
			if (!forManagement)
				sqlBuilder.append(" and deleted_c<>1 ");

			// The helper wraps the plain SELECT with offset and limit, and the same two parameters
			// are bound afterwards, so its output has to keep them as the first two placeholders.
			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(
					sqlBuilder.toString(), start, limit));
			statement.setLong(1, getCustomerID());
			statement.setString(2, "%" + query + "%");
			rst = statement.executeQuery();

			TicketCategory category;
			while (rst.next()) {
				category = new TicketCategory();
				category.setID(rst.getLong("ID_C"));
				category.setCustomerID(getCustomerID());
				category.setCategory(rst.getString("CATEGORY_C"));
				category.setDescription(rst.getString("DESCRIPTION_C"));
				// Unlike the unpaged reader, this one fills the deleted flag, which matters when
				// forManagement lets deleted rows through.
				category.setDeleted(rst.getInt("DELETED_C") == 1 ? true : false);
				categories.add(category);
			}

		} catch (SQLException e) {
			// total is set before the page fetch, so a failure there still returns the count, with
			// the list partly filled or empty.
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return total;
	}

	/**
	 * add a category under certain customer
	 * 
	 * @param category
	 * @return
	 */
	public TicketCategory addCategory(TicketCategory category) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();

			// -1 marks a category with no ID yet, and a new one is drawn from Dao.nextID; any
			// other value is inserted as given.
			if (category.getID() == -1)
				category.setID(Dao.nextID());

			statement = conn
					.prepareStatement("INSERT INTO fm_category (ID_C, CATEGORY_C, CUSTOMER_ID_C, DESCRIPTION_C) VALUES(?,?,?,?)");
			statement.setLong(1, category.getID());
			statement.setString(2, category.getCategory());
			// The customer comes from the object, not from this DAO, so callers must set it before
			// adding.
			statement.setLong(3, category.getCustomerID());
			statement.setString(4, category.getDescription());
			statement.executeUpdate();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		// The same object comes back with its ID filled in, even when the insert failed and only
		// the log records it.
		return category;
	}

	/**
	 * edit a category under certain customer
	 * 
	 * @param category
	 * @return
	 */
	public TicketCategory editCategory(TicketCategory category) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			// Only name and description change; the row is found by ID alone, and its customer and
			// deleted flag are left as they are.
			statement = conn
					.prepareStatement("UPDATE fm_category SET CATEGORY_C=?, DESCRIPTION_C=? WHERE ID_C=?");
			statement.setString(1, category.getCategory());
			statement.setString(2, category.getDescription());
			statement.setLong(3, category.getID());
			statement.executeUpdate();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return category;
	}

	/**
	 * mark a set of categories as deleted
	 * 
	 * @param categories
	 * @return
	 */
	public boolean removeCategories(List<TicketCategory> categories) {
		// Returning early matters: with no IDs the statement would stop at WHERE and not be valid
		// SQL.
		if (categories == null || categories.size() == 0)
			return false;

		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();

			String sql = "UPDATE fm_category SET DELETED_C=1 WHERE";
			int len = categories.size();
			// One equality per category, joined by OR: three categories give WHERE ID_C=? OR
			// ID_C=? OR ID_C=?, bound in list order below.
			for (int i = 0; i < len; i++) {
				sql += " ID_C=?";

				if (i < len - 1)
					sql += " OR ";
			}

			statement = conn.prepareStatement(sql);
			for (int i = 0; i < len; i++) {
				statement.setLong(i + 1, categories.get(i).getID());
			}
			statement.executeUpdate();

			// True means the statement ran, not that any row matched.
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
			return false;
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}

	/**
	 * get a page of all sub-categories of the customer, each paired with its
	 * category
	 * 
	 * @param simplePagingConfig
	 * @param categories
	 * @return total count of sub-categories
	 */
	public int getAllSubCategories(SimplePagingConfig simplePagingConfig,
			List<TicketCategorySet> categories) {
		// Lists every sub-category of this customer's categories, deleted or not, as
		// category/sub-category pairs; the count query uses the same join, so total covers exactly
		// what the pages walk through.
		int total = 0;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder
					.append("SELECT COUNT(fm.ID_C) AS CNT FROM (SELECT s.ID_C FROM fm_sub_category s INNER JOIN fm_category c ON s.CATEGORY_ID_C=c.ID_C WHERE c.CUSTOMER_ID_C=?) fm");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			rst = statement.executeQuery();
			if (rst.next()) {
				total = rst.getInt("CNT");
			}
			if (total == 0)
				return total;

			int offset = simplePagingConfig.getOffset();
			int limit = simplePagingConfig.getLimit();

			sqlBuilder = new StringBuilder();

			sqlBuilder.append("SELECT ");
			sqlBuilder
					.append("s.ID_C AS SID, s.CATEGORY_ID_C CID, s.CATEGORY_C AS SC, s.DESCRIPTION_C AS SD, ");
			sqlBuilder.append("c.CATEGORY_C AS CC, c.DESCRIPTION_C AS CD ");
			sqlBuilder.append("FROM fm_sub_category s ");
			sqlBuilder
					.append("INNER JOIN fm_category c ON s.CATEGORY_ID_C=c.ID_C ");
			sqlBuilder.append("WHERE c.CUSTOMER_ID_C=")
					.append(getCustomerID()).append(" ");
			// Ordering by category ID keeps each category's rows together, which the loop below
			// needs in order to share one TicketCategory object.
			sqlBuilder.append("ORDER BY CID");

			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(
					sqlBuilder.toString(), offset, limit));
			rst = statement.executeQuery();
			TicketCategorySet set;
			TicketCategory category = null;
			TicketSubCategory subCategory;
			long categoryID;
			while (rst.next()) {
				categoryID = rst.getLong("CID");
				// A new TicketCategory is built only when CID changes: rows with CID 5, 5, 7 give
				// two pairs holding the same category-5 instance and a third pair with a new one.
				// Changing a shared instance therefore shows in every pair that points to it.
				if (category == null || category.getID() != categoryID) {
					category = new TicketCategory();
					category.setID(categoryID);
					category.setCategory(rst.getString("CC"));
					category.setDescription(rst.getString("CD"));
					category.setCustomerID(getCustomerID());
				}

				// Each row still gets its own pair and its own sub-category object.
				set = new TicketCategorySet();
				set.setTicketCategory(category);
				subCategory = new TicketSubCategory();
				subCategory.setID(rst.getLong("SID"));
				subCategory.setCategory(rst.getString("SC"));
				subCategory.setDescription(rst.getString("SD"));
				set.setTicketSubCategory(subCategory);
				categories.add(set);
			}

		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return total;
	}

	/**
	 * get all sub category under a category
	 * 
	 * @param categoryId
	 * @return
	 */
	public List<TicketSubCategory> getSubCategories(long categoryId) {
		// Owns the connection it opens and closes it once the two-argument overload, which leaves
		// connections to its caller, has finished.
		Connection conn = null;

		try {
			conn = DBUtils.getConnection();
			return getSubCategories(categoryId, conn);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}

		// Null only when the connection could not be obtained; a query failure inside the overload
		// yields an empty list instead.
		return null;
	}

	/**
	 * get all sub category under a category
	 * 
	 * @param categoryId
	 * @param conn
	 * @return
	 */
	public List<TicketSubCategory> getSubCategories(long categoryId,
			Connection conn) {

		// The caller supplies the connection and later closes it; only the statement and result
		// set are closed here, so the connection stays usable for further work.
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<TicketSubCategory> categories = new ArrayList<TicketSubCategory>();
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			// No deleted filter here, so soft-deleted sub-categories are returned with their flag
			// set.
			sqlBuilder.append(" ID_C, CATEGORY_C, DESCRIPTION_C, deleted_c ");
			sqlBuilder.append("FROM fm_sub_category ");
			sqlBuilder.append("WHERE CATEGORY_ID_C=").append(categoryId)
					.append(" ");

			statement = conn.prepareStatement(sqlBuilder.toString());
			rs = statement.executeQuery();

			TicketSubCategory category;
			while (rs.next()) {
				category = new TicketSubCategory();
				category.setID(rs.getLong("ID_C"));
				category.setCategoryID(categoryId);
				category.setCategory(rs.getString("CATEGORY_C"));
				category.setDescription(rs.getString("DESCRIPTION_C"));
				category.setDeleted(rs.getInt("deleted_c") == 1 ? true : false);
				categories.add(category);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement, rs);
		}

		return categories;
	}

	/**
	 * get a page of sub-categories under a category
	 * 
	 * @param categoryID
	 * @param simplePagingConfig
	 * @param categories
	 * @param forManagement
	 * @return total count of sub-categories
	 */
	public int getSubCategories(long categoryID,
			SimplePagingConfig simplePagingConfig,
			List<TicketSubCategory> categories, boolean forManagement) {
		// Same count-then-page scheme as the paged category reader, keyed by category ID instead
		// of a name query; it returns the total, not the page size, and appends to the caller's
		// list.
		int total = 0;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();

			// get total count
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(ID_C) AS CNT ");
			sqlBuilder.append("FROM fm_sub_category ");
			sqlBuilder.append("WHERE CATEGORY_ID_C=").append(categoryID)
					.append(" ");
			// Applied to both the count and the page query so that they agree.
			if (!forManagement)
				sqlBuilder.append(" and deleted_c<>1");
			statement = conn.prepareStatement(sqlBuilder.toString());
			rst = statement.executeQuery();
			if (rst.next()) {
				total = rst.getInt("CNT");
			}
			if (total == 0)
				return total;

			int start = simplePagingConfig.getOffset();
			int limit = simplePagingConfig.getLimit();

			sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append(" ID_C, CATEGORY_C, DESCRIPTION_C, deleted_c ");
			sqlBuilder.append("FROM fm_sub_category ");
			sqlBuilder.append("WHERE CATEGORY_ID_C=").append(categoryID)
					.append(" ");
			if (!forManagement)
				sqlBuilder.append(" and deleted_c<>1");

			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(
					sqlBuilder.toString(), start, limit));
			rst = statement.executeQuery();

			TicketSubCategory category;
			while (rst.next()) {
				category = new TicketSubCategory();
				category.setID(rst.getLong("ID_C"));
				category.setCategoryID(categoryID);
				category.setCategory(rst.getString("CATEGORY_C"));
				category.setDescription(rst.getString("DESCRIPTION_C"));
				category.setDeleted(rst.getInt("deleted_c") == 1 ? true : false);
				categories.add(category);
			}

		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return total;
	}

	/**
	 * add a sub-category under certain category
	 * 
	 * @param category
	 * @return
	 */
	public TicketSubCategory addSubCategory(TicketSubCategory category) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();

			// Same ID rule as addCategory; the parent link comes from getCategoryID on the object,
			// so it must be set before the call.
			if (category.getID() == -1)
				category.setID(Dao.nextID());

			statement = conn
					.prepareStatement("INSERT INTO fm_sub_category (ID_C, CATEGORY_C, CATEGORY_ID_C, DESCRIPTION_C) VALUES(?,?,?,?)");
			statement.setLong(1, category.getID());
			statement.setString(2, category.getCategory());
			statement.setLong(3, category.getCategoryID());
			statement.setString(4, category.getDescription());
			statement.executeUpdate();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return category;
	}

	/**
	 * edit a sub-category under certain category
	 * 
	 * @param category
	 * @return
	 */
	public TicketSubCategory editSubCategory(TicketSubCategory category) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			// Parent category and deleted flag stay untouched; only name and description change.
			statement = conn
					.prepareStatement("UPDATE fm_sub_category SET CATEGORY_C=?, DESCRIPTION_C=? WHERE ID_C=?");
			statement.setString(1, category.getCategory());
			statement.setString(2, category.getDescription());
			statement.setLong(3, category.getID());
			statement.executeUpdate();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}

		return category;
	}

	/**
	 * Wraps the single sub-category in a list so that single and batch removal share one
	 * soft-delete path.
	 */
	public boolean removeSubCategory(TicketSubCategory category) {
		List<TicketSubCategory> categories = new ArrayList<TicketSubCategory>();
		categories.add(category);
		return removeSubCategories(categories);
	}

	public boolean removeSubCategories(List<TicketSubCategory> categories) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_sub_category ");
			sqlBuilder.append("SET DELETED_C=1 WHERE");
			// IDs are written into the SQL as numbers, one ID_C=n per element joined by OR: IDs 4
			// and 9 give WHERE ID_C=4 OR ID_C=9.
			int n = categories.size();
			for (int i = 0; i < n; i++) {
				sqlBuilder.append(" ID_C=").append(categories.get(i).getID());
				if (i < n - 1)
					sqlBuilder.append(" OR ");
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();

			// As in removeCategories, true only says that the update ran.
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
			return false;
		} finally {
			DBUtils.close(conn, statement, null);
		}

	}

	/**
	 * get category by id
	 * 
	 * @param cid
	 * @return
	 */
	public TicketCategory getCategory(long cid) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();
			// Matches on both ID and customer, so an ID that belongs to another customer is
			// treated as not found and null is returned.
			statement = conn
					.prepareStatement("SELECT * FROM fm_category WHERE id_c=? AND CUSTOMER_ID_C=?");
			statement.setLong(1, cid);
			statement.setLong(2, getCustomerID());
			rst = statement.executeQuery();
			if (!rst.next())
				return null;
			// Only ID, customer, name and deleted flag are filled; the description is not read
			// from the row.
			TicketCategory c = new TicketCategory();
			c.setCustomerID(getCustomerID());
			c.setID(rst.getLong("id_c"));
			c.setCategory(rst.getString("category_c"));
			c.setDeleted(rst.getInt("deleted_c") == 1 ? true : false);
			return c;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return null;
	}

	/**
	 * get sub-category by id
	 * 
	 * @param subCid
	 * @return
	 */
	public TicketSubCategory getSubCategory(long subCid) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();
			// Finds the row by its ID alone; the parent category ID read from it tells which
			// category it belongs to.
			statement = conn
					.prepareStatement("SELECT * FROM fm_sub_category  WHERE id_c=? /* AND CUSTOMER_ID_C=?*/");
			statement.setLong(1, subCid);
			rst = statement.executeQuery();
			if (!rst.next())
				return null;
			TicketSubCategory c = new TicketSubCategory();
			// Copied from the argument, since the WHERE clause makes it equal to the row's ID.
			c.setID(subCid);
			c.setCategoryID(rst.getLong("category_id_c"));
			c.setCategory(rst.getString("category_c"));
			c.setDeleted(rst.getInt("deleted_c") == 1 ? true : false);
			return c;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return null;
	}

	/**
	 * get category id by name under certain customer
	 * 
	 * @param category
	 * @return
	 */
	public long getCategoryID(String category) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();
			// Exact name match within this customer; -1 is returned both when no row matches and
			// on a SQL error, and when several rows match, the first one returned is used.
			statement = conn
					.prepareStatement("SELECT ID_C FROM fm_category WHERE CATEGORY_C=? AND CUSTOMER_ID_C=?");
			statement.setString(1, category);
			statement.setLong(2, getCustomerID());
			rst = statement.executeQuery();
			if (!rst.next())
				return -1L;
			return rst.getLong("ID_C");
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return -1L;
	}

	/**
	 * delete a category or sub-category; tickets referring to it get their
	 * category reset to -1 first
	 * 
	 * @param ticketCategory
	 * @return
	 */
	public boolean deleteCategory(TicketCategoryBase ticketCategory) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			// Tickets are detached before the row is deleted so that none is left pointing at a
			// missing ID; -1 is the value they get instead.
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket ");
			// Deleting a category also clears each ticket's sub-category, because that
			// sub-category belonged to the deleted category; deleting a sub-category keeps the
			// ticket's category.
			if (ticketCategory instanceof TicketCategory) {
				sqlBuilder
						.append("set category_id_c=-1, sub_category_id_c=-1 where category_id_c=")
						.append(ticketCategory.getID());
			} else if (ticketCategory instanceof TicketSubCategory) {
				sqlBuilder
						.append("set sub_category_id_c=-1 where sub_category_id_c=")
						.append(ticketCategory.getID());
			}

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();

			// Unlike removeCategories, this deletes the row for good, so activeCategory cannot
			// bring it back.
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from ");
			if (ticketCategory instanceof TicketCategory) {
				sqlBuilder.append("fm_category where id_c=").append(
						ticketCategory.getID());
			} else if (ticketCategory instanceof TicketSubCategory) {
				sqlBuilder.append("fm_sub_category where id_c=").append(
						ticketCategory.getID());
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("sql error", e);
			return false;
		} finally {
			DBUtils.close(conn, statement, null);
		}

	}

	/**
	 * active category
	 * 
	 * @param ticketCategory
	 * @return
	 */
	public boolean activeCategory(TicketCategoryBase ticketCategory) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			// Undoes a soft delete by setting the flag back to 0; the table is picked from the
			// runtime type of the argument.
			sqlBuilder.append("update ");
			if (ticketCategory instanceof TicketCategory) {
				sqlBuilder.append("fm_category set ");
			} else if (ticketCategory instanceof TicketSubCategory) {
				sqlBuilder.append("fm_sub_category set ");
			}
			sqlBuilder.append("deleted_c=0 where id_c=").append(
					ticketCategory.getID());
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("sql error", e);
			return false;
		} finally {
			DBUtils.close(conn, statement, null);
		}

	}
}
