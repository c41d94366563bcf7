/*
 * Singleton data access for the customer_t table plus a few related writes. It loads customers by
 * id, by URL tail or all at once, checks whether names, URL tails and ids exist, seeds default
 * categories and sub-categories, counts users and stamps the last login time. Methods that take a
 * Connection use the caller's connection and close only their statements and result sets, so the
 * caller owns that connection and any transaction on it. The others open and close their own
 * connection through DBUtils. Every existence check that takes a connection, and both URL-tail
 * lookups, are synchronized on the single instance.
 */
package com.common.server;

import com.common.client.data.Customer;
import com.common.client.data.TimeZoneData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class CustomerDao extends Dao {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static CustomerDao _instance;

    private CustomerDao() {
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and create two instances.
     */
    public static synchronized CustomerDao getInstance() {
        if (_instance == null)
            _instance = new CustomerDao();
        return _instance;
    }

    /**
     * Returns null when no row has the id. Name and create time are read by position in the select
     * list and the rest by column name, so reordering the select list breaks the first two. The
     * time zone object gets only its id.
     */
    public Customer getCustomer(long customerID, Connection conn) throws NamingException, SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String sql = "select customer_name_c, create_time_c, proxy_c, datasource_c, url_tail_c, time_zone_id_c from customer_t where customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (!rs.next())
                return null;

            String customerName = rs.getString(1);
            Timestamp createTime = rs.getTimestamp(2);
            Customer customer = new Customer();
            customer.setId(customerID);
            customer.setName(customerName);
            customer.setCreateTime(createTime);
            customer.setDataSource(rs.getString("datasource_c"));
            customer.setUrlTail(rs.getString("url_tail_c"));

            TimeZoneData tz = new TimeZoneData();
            tz.setId(rs.getString("time_zone_id_c"));
            customer.setTimeZoneData(tz);

            return customer;
        } finally {
            // Passing null for the connection leaves it open for the caller.
            DBUtils.close(null, statement, rs);
        }
    }

    /**
     * Opens and closes its own connection and leaves out the row with id 0. Only id, name and data
     * source are set on each Customer. When nothing matches it returns an empty list, not null.
     */
    public List<Customer> getAllCustomers() throws NamingException, SQLException {
        List<Customer> customers = new ArrayList<Customer>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            conn = DBUtils.getConnection();
            String sql = "select customer_id_c, customer_name_c, datasource_c from customer_t where customer_id_c<>0"; //NON-NLS
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            while (rs.next()) {
                Long customerID = rs.getLong(1);
                String name = rs.getString(2);
                Customer customer = new Customer();
                customer.setId(customerID);
                customer.setName(name);
                customer.setDataSource(rs.getString("datasource_c"));
                customers.add(customer);
            }
        } finally {
            DBUtils.close(conn, statement, rs);
        }
        return customers;
    }

    /**
     * Checks whether a customer with the given name exists.
     * @param name Customer name
     * @param conn
     * @return True if a customer with this name exists, or else false
     * @throws SQLException
     */
    public synchronized boolean existCustomer(String name, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            // Only whether a first row exists matters; the selected columns are never read.
            String sql = "SELECT * FROM customer_t WHERE customer_name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, name);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            DBUtils.close(null, statement, rs);
        }
    }

    /**
     * Meant for renames: rows with the given id are excluded. Customer 5 keeping its own name
     * gives false, while another customer already holding that name gives true.
     */
    public synchronized boolean existCustomerNameNotTheID(String name, long id, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT * FROM customer_t WHERE customer_name_c=? AND customer_id_c<>?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, name);
            statement.setLong(2, id);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            DBUtils.close(null, statement, rs);
        }
    }

    /**
     * Same check as existCustomer by name, but on url_tail_c; true if any customer already uses
     * the tail.
     */
    public synchronized boolean existUrl(String tail, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT * FROM customer_t WHERE url_tail_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, tail);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            DBUtils.close(null, statement, rs);
        }
    }

	/**
	 * URL-tail counterpart of existCustomerNameNotTheID: customer 7 keeping its own tail gives
	 * false.
	 */
	public synchronized boolean existUrlNotTheCustomerID(String tail, long id,
			Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
			String sql = "SELECT * FROM customer_t WHERE url_tail_c=? AND customer_id_c<>?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, tail);
			statement.setLong(2, id);
			rs = statement.executeQuery();
			return rs.next();
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}
    
    /**
     * Opens a connection, delegates to the overload and closes the connection in finally, even
     * when the lookup throws. The inner synchronized call re-enters the same instance monitor,
     * which Java allows.
     */
    public synchronized Customer getCustomerByUrlTail(String tail) throws SQLException, NamingException {
        Connection conn = null;
        try {
            conn = DBUtils.getConnection();
            return getCustomerByUrlTail(tail, conn);
        } finally {
            DBUtils.close(conn, null, null);
        }
    }
    
    /**
     * Returns null when no customer has the tail; if several do, only the first row returned is
     * used. It sets id, name, data source, tail and edition, whereas getCustomer sets create time
     * and time zone instead of edition.
     */
    public synchronized Customer getCustomerByUrlTail(String tail, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT * FROM customer_t WHERE url_tail_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, tail);
            rs = statement.executeQuery();

            if (!rs.next())
                return null;
            
            Customer customer = new Customer();
            customer.setId(rs.getLong("customer_id_c"));
            customer.setName(rs.getString("customer_name_c"));
            customer.setDataSource(rs.getString("datasource_c"));
            customer.setUrlTail(rs.getString("url_tail_c"));
            customer.setEdition(rs.getShort("edition_c"));
            return customer;
        } finally {
            DBUtils.close(null, statement, rs);
        }
    }    
    
    /**
     * Selects one column only; true exactly when the id has a row.
     */
    public synchronized boolean existCustomer(long cid, Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT customer_name_c FROM customer_t WHERE customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, cid);
            rs = statement.executeQuery();

            return rs.next();
        } finally {
            DBUtils.close(null, statement, rs);
        }
    }

	/**
	 * Uses its own connection. Naming and SQL errors are logged and reported as false, so false
	 * means either no such customer or a failed lookup.
	 */
	public boolean existCustomer(long cid) {
		Connection conn = null;
		try {
			conn = DBUtils.getConnection();
			return existCustomer(cid, conn);
		} catch (SQLException e) {
			_logger.error("", e);
			return false;
		} catch (NamingException e) {
			_logger.error("", e);
			return false;
		} finally {
			DBUtils.close(conn, null, null);
		}
	}
    
    /**
     * Inserts eight categories for the customer, each with its sub-categories, on the caller's
     * connection, one insert per row and with no commit here. strCategories and strDescriptions
     * are parallel arrays read with the same index, so they must keep the same length and order.
     */
    public void initCategories(Connection conn, long customerID) throws SQLException {
        PreparedStatement statement = null;
        PreparedStatement statement2 = null;
        try {
            String[] strCategories = {"General", "Hardware", "Software", "Internet", "Network",
                                      "Operating System", "Printer", "Phone"}; //NON-NLS
            String[] strDescriptions = {
                    "General problems", "Hardware related problems", "Software related problems",
                    "Internet related problems", "Network related problems", "Operating System related problems",
                    "Printer related problems", "Phone related problems"
            };

            Map<String, String[]> mapSubCategories = new HashMap<String, String[]>();
            mapSubCategories.put("Network", new String[]{"Router", "Switch", "Firewall", "LAN", "Wireless", "WAN", "DHCP"}); //NON-NLS
            mapSubCategories.put("Operating System", new String[]{"Windows", "Mac OS X", "Linux"}); //NON-NLS
            mapSubCategories.put("Software", new String[]{"Windows OS", "MS Office", "Outlook", "IE", "Firefox", "Virus"}); //NON-NLS
            mapSubCategories.put("Phone", new String[]{"Desktop phone", "Cellphone"}); //NON-NLS
            mapSubCategories.put("Printer", new String[]{"Paper Jam", "No paper", "Offline"}); //NON-NLS
            String sql = "INSERT INTO fm_category (ID_C, CATEGORY_C, CUSTOMER_ID_C, DESCRIPTION_C) VALUES(?,?,?,?)";
            String sql2 = "INSERT INTO fm_sub_category(ID_C, CATEGORY_ID_C, CATEGORY_C, DESCRIPTION_C) VALUES(?,?,?,?)";
            statement = conn.prepareStatement(sql);
            statement2 = conn.prepareStatement(sql2);
            int n = strCategories.length;
            for (int i = 0; i < n; i++) {
                // The new category id is reused as CATEGORY_ID_C for each of its sub-categories,
                // tying the child rows to this category.
                long categoryID = nextID();
                statement.setLong(1, categoryID);
                statement.setString(2, strCategories[i]);
                statement.setLong(3, customerID);
                statement.setString(4, strDescriptions[i]);

                statement.executeUpdate();

                // General, Hardware and Internet have no map entry and get no sub-categories. The
                // other five give 7+3+6+2+3 = 21 sub-category rows, so 29 inserts in all with the
                // 8 categories.
                if (mapSubCategories.get(strCategories[i]) != null) {
                    String[] subCategories = mapSubCategories.get(strCategories[i]);
                    int m = subCategories.length;
                    for (int j = 0; j < m; j++) {
                        statement2.setLong(1, nextID());
                        statement2.setLong(2, categoryID);
                        statement2.setString(3, subCategories[j]);
                        // Sub-categories get an empty description.
                        statement2.setString(4, "");
                        statement2.executeUpdate();
                    }
                }
            }
        } finally {
            // Both statements are closed even if an insert fails part way; rows inserted before
            // the failure are not undone here.
            DBUtils.close(null, statement, null);
            DBUtils.close(null, statement2, null);
        }
    }

    /**
     * Counts user_t rows with a non-null NAME_C outside the excluded role, since COUNT over a
     * column skips NULLs. It returns Integer.MAX_VALUE when no row comes back or a naming or SQL
     * error occurs, so a check such as count < limit fails on error.
     */
    public int getAdminCount() {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = DBUtils.getConnection();
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("SELECT COUNT(NAME_C) AS CNT FROM user_t WHERE ROLE_C<>? ");

            statement = conn.prepareStatement(sqlBuilder.toString());
            // users of role value 3 are not counted
            statement.setInt(1, 3);
            rst = statement.executeQuery();
            if (!rst.next())
                return Integer.MAX_VALUE;

            return rst.getInt("CNT");
        } catch (NamingException e) {
            _logger.error(e);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Stamps last_login_c with the server's current time. An id with no row updates nothing and
     * raises no error, and the connection is closed in finally.
     */
    public void updateLastLogin(long customerID) throws NamingException, SQLException {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = DBUtils.getConnection();
            String sql = "UPDATE customer_t SET last_login_c=? WHERE customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            statement.setLong(2, customerID);
            statement.executeUpdate();
        } finally {
            DBUtils.close(conn, statement, null);
        }
    }
}
