/*
 * Stores and reads customers, their users with e-mail rows, SMTP settings, agent options and
 * XML-encoded per-customer data in relational tables through JDBC. Methods given a Connection
 * leave it open and close only their own statements, passing null for the connection to
 * DBUtils.close; most others open one with DBUtils.getConnection and close it in finally.
 * Schedules, alert settings, dashboard layouts, customer configs and preferences are written as
 * XML by ObjectXMLConvertor and cast back on read. Users are keyed by name plus customer ID, and
 * the user write methods keep fm_user_email in step with user_t. Paged listings wrap a base query
 * with SQL.getPagingSQL and take totals from a separate count query.
 */
package com.allarel.server;

import com.common.client.data.Customer;
import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.client.ui.CustomerSettings;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.SQL;
import com.allarel.alert.AlertSettings;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataWeekly;
import com.allarel.user.User;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.dashboard.DashboardConfig;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.CustomerConfig;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.PrefGlobal;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Data-access object over the customer, user and settings tables. It relies on helpers inherited
 * through Dao, since none is declared here: nextID for new row IDs, getRecordCount for count
 * queries, encryptPassword and decryptPassword for stored SMTP passwords, and getProperty and
 * setProperty for the session timeout.
 */
public class CustomerDao extends Dao
{
/**
 * Static, so every instance shares it. It logs failed XML conversions and caught SQL or naming
 * errors, which several methods swallow in favour of a null or false result.
 */
static Log _logger = LogFactory.getLog(CustomerDao.class);  
    
    /**
     * Creates the customer row on the caller's connection and leaves that connection open. The
     * caller supplies the ID through customer.getId(). The name must be unused; otherwise
     * SQLException with message "exist" is thrown before anything is written. Because the method
     * is synchronized, the name check and the insert do not interleave with other synchronized
     * calls on this same DAO instance. After the insert, the other DAOs set up default categories
     * and a notification rule for the new ID.
     */
    public synchronized void addCustomer(DesktopCustomer customer, Connection conn) throws SQLException
    {
        PreparedStatement statement =null;
        ResultSet rs = null;
        try
        {
            // Any row with this name counts as a duplicate, whatever its ID.
            String sql = "SELECT * FROM customer_t WHERE customer_name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, customer.getName());
            rs = statement.executeQuery();
            if (rs.next())
            {
                throw new SQLException("exist");
            }
            
            // scan_scheduler_c gets a default weekly trigger, proxy_c gets the customer's whole
            // CustomerConfig as XML, and validated_c gets the status value.
            sql = "INSERT INTO customer_t(customer_id_c, customer_name_c, create_time_c, scan_scheduler_c, proxy_c, datasource_c, url_tail_c, validated_c) "
                + "VALUES(?,?,?,?,?,?,?,?)";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customer.getId());
            statement.setString(2, customer.getName());
            // The creation time is the server clock at insert time, not a value taken from the
            // customer object.
            statement.setTimestamp(3, new Timestamp(new Date().getTime()));
            
            // Default inventory scan schedule: a weekly trigger starting at 12:00:00 whose applies
            // list holds the single value 2. It is stored as XML, and getInventoryScanScheduler
            // reads it back unless setInventoryScanScheduler has replaced it.
            TaskTriggerDataWeekly trigger = new TaskTriggerDataWeekly();
            trigger.setStartTime(new TaskTriggerData.TaskStartTime(12, 0, 0));
            ArrayList<Integer> days = new ArrayList<Integer>();
            days.add(Integer.valueOf(2));
            trigger.setApplies(days);
            String xml = ObjectXMLConvertor.getInstance().toXML(trigger);
            statement.setString(4, xml);
            // getAllCustomers, both getCustomer overloads and getProxyInfo read this column back
            // as a CustomerConfig, so it must hold that type.
            String proxyXML = ObjectXMLConvertor.getInstance().toXML(customer.getConfig());
            statement.setString(5, proxyXML);
            statement.setString(6, customer.getDataSource());
            statement.setString(7, customer.getUrlTail());
            statement.setInt(8, customer.getStatus());
            statement.executeUpdate();
            
            // These steps run only after the insert has succeeded, so both see a customer ID that
            // already exists in customer_t. The categories step shares the caller's connection;
            // the notification step is given only the ID.
            com.common.server.CustomerDao.getInstance().initCategories(conn, customer.getId());
            com.fentenia.server.DaoManager.getInstance().getCustomerDao().initNotificationRule(customer.getId());
        }
        finally
        {
            // Passing null for the connection keeps it open, because the caller owns it and may
            // run further steps on it.
            DBUtils.close(null, statement, rs);
        }
    }
    
    /**
     * Changes only the name and URL tail of the row with the customer's ID; schedule, config, data
     * source and status are left as they are. An ID with no row updates nothing and raises no
     * error.
     */
    public synchronized void modifyCustomer(DesktopCustomer customer, Connection conn) throws SQLException
    {
        PreparedStatement statement =null;
        ResultSet rs = null;
        try
        {
            String sql = "UPDATE customer_t SET CUSTOMER_NAME_C=?, URL_TAIL_C=? WHERE CUSTOMER_ID_C=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, customer.getName());
            statement.setString(2, customer.getUrlTail());
            statement.setLong(3, customer.getId());
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(null, statement, rs);
        }
    }
    
    /**
     * Opens and closes its own connection. Returns true when a customer_t row with this ID exists
     * and false otherwise.
     */
    public boolean hasCustomer(long customerID) throws NamingException, SQLException
    {
        boolean ret = false;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT * FROM customer_t WHERE customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (rs.next())
                ret = true;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
        return ret;
    }
    
    /**
     * Reports whether a user_t row exists with this user's name and customer ID. That pair is the
     * user's key throughout this DAO, so the same name can exist under different customers. Uses
     * its own connection, never one passed in by a caller.
     */
    public boolean hasUser(User user) throws SQLException, NamingException
    {
        boolean ret = false;
        PreparedStatement statement = null;
        Connection conn = null;
        ResultSet rs = null;

        // The connection is taken before the try block, so a failure here throws with nothing left
        // to close.
        conn = DBUtils.getConnection();

        try
        {
            String sql = "SELECT * FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?";

            statement = conn.prepareStatement(sql);
            statement.setString(1, user.getName());
            statement.setLong(2, user.getCustomerID());
            rs = statement.executeQuery();
            if (rs.next())
            {
                ret = true;
            }
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
        return ret;
    }
    
    /**
     * Returns null when no row matches. The returned User carries customer ID, name, stored
     * password, role, display name and phone. E-mail and language are not loaded here; readEmail
     * and login fill those.
     */
    public User getUserByName(String username, long customerID) throws SQLException, NamingException
    {
        PreparedStatement statement = null;
        Connection conn = null;
        ResultSet rs = null;
        
        conn = DBUtils.getConnection();
        try
        {
            String sql = "SELECT * FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?";
            
            statement = conn.prepareStatement(sql);
            statement.setString(1, username);
            statement.setLong(2, customerID);
            rs = statement.executeQuery();
            // Returning from inside try still runs the finally block, so the connection is closed
            // on both paths.
            if (!rs.next())
                return null;

            User user = new User();
            user.setCustomerID(rs.getLong("customer_id_c"));
            user.setName(rs.getString("name_c"));
            user.setPassword(rs.getString("password_c"));
            user.setRole(rs.getShort("role_c"));
            user.setDisplayName(rs.getString("display_name_c"));
            user.setPhone(rs.getString("phone_c"));
            
            return user;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }

    /**
     * Inserts a user and, when one is given, its primary e-mail address, on the caller's
     * connection. The duplicate-user check runs on hasUser's own connection, and the e-mail check
     * runs on conn. Failures come back as exceptions: message "exist" for a name already taken
     * within the customer, and "email_exists" for an address already in fm_user_email. Otherwise
     * the result is always true. The user object is changed in place: its ID is set from nextID
     * before the insert.
     */
    public boolean addUser(User user, Connection conn) throws Exception 
    {
        PreparedStatement statement = null;

        try
        {
            if (hasUser(user)) throw new Exception("exist");
            if (user.getPrimaryEmail() != null)
            {
                // The e-mail lookup has no customer filter, so an address already stored for any
                // user of any customer is rejected.
                String email_sql = "SELECT * FROM fm_user_email WHERE EMAIL_C=?";
                statement = conn.prepareStatement(email_sql);
                statement.setString(1, user.getPrimaryEmail().getEmail());
                ResultSet rs = statement.executeQuery();
                if (rs.next()) throw new Exception("email_exists");
            }

            // The generated ID goes into id_c and is also written back into the caller's User.
            user.setId(nextID()); 
            String sql = "INSERT INTO user_t(NAME_C, password_c, role_c, customer_id_c, register_date_c, DISPLAY_NAME_C, PHONE_C, VALIDATED_C, id_c) "
                    + "VALUES(?,?,?,?,?,?,?,?,?)";
            statement = conn.prepareStatement(sql);
            statement.setString(1, user.getName());
            statement.setString(2, user.getPassword());
            statement.setInt(3, user.getRole());
            statement.setLong(4, user.getCustomerID());
            statement.setTimestamp(5,  new Timestamp(System.currentTimeMillis()));
            statement.setString(6,  user.getDisplayName());
            statement.setString(7,  user.getPhone());
            // validated_c stores the boolean as 1 for true and 0 for false.
            statement.setInt(8, user.isValidated()? 1 : 0);
            statement.setLong(9, user.getId());

            statement.executeUpdate();
            // The e-mail row is added only after the user insert succeeds, so a failed user insert
            // adds no e-mail row. The returned statement replaces the insert statement and is
            // closed by finally.
            if (user.getPrimaryEmail() != null)
            {
                statement = insertEmail(conn, user.getCustomerID(), user.getName(), user.getPrimaryEmail().getEmail());
            }
        } finally
        {
           DBUtils.close(null, statement, null); 
        }
        return true;
    }

    /**
     * Adds one e-mail row for the user, with a fresh ID from nextID, PRIMARY_C and VALIDATED_C
     * both set to 1, and the current time as add date. The executed statement is returned still
     * open, so the caller closes it in its own finally block.
     */
    private PreparedStatement insertEmail(Connection conn, long customerID, String userName, String email) throws SQLException
    {
        String email_sql = "INSERT INTO fm_user_email (ID_C, CUSTOMER_ID_C, USER_NAME_C, EMAIL_C, PRIMARY_C, ADD_DATE_C, VALIDATED_C) VALUES(?,?,?,?,?,?,?)";
        PreparedStatement statement = conn.prepareStatement(email_sql);
        statement.setLong(1, nextID());
        statement.setLong(2, customerID);
        statement.setString(3, userName);
        statement.setString(4, email);
        statement.setInt(5, 1);
        statement.setTimestamp(6, new Timestamp(new Date().getTime()));
        statement.setInt(7, 1);
        statement.executeUpdate();
        return statement;
    }

    /**
     * Deletes every e-mail row stored for this user name within the customer, whatever PRIMARY_C
     * holds. Returns the executed statement for the caller to close.
     */
    private PreparedStatement deleteEmail(Connection conn, long customerID, String userName) throws SQLException
    {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM fm_user_email WHERE user_name_c=? AND customer_id_c=?");
        statement.setString(1, userName);
        statement.setLong(2, customerID);
        statement.executeUpdate();
        return statement;
    }

    /**
     * Deletes the user row, then its e-mail rows, on the caller's connection, matching by name and
     * customer ID. A user with no rows deletes nothing and still returns true; only an
     * SQLException signals failure.
     */
    public synchronized boolean removeUser(User user, Connection conn) throws SQLException
    {
        PreparedStatement statement = null;

        try
        {
            String userDelSql = "DELETE FROM user_t WHERE(NAME_C = ? AND CUSTOMER_ID_C = ?)";
            statement = conn.prepareStatement(userDelSql);
            statement.setString(1, user.getName());
            statement.setLong(2, user.getCustomerID());
            statement.executeUpdate();
            // Closed here because the variable is reassigned next; finally then closes only the
            // statement from deleteEmail.
            statement.close();

            // its e-mail address goes too
            statement = deleteEmail(conn, user.getCustomerID(), user.getName());
        } finally
        {
           DBUtils.close(null, statement, null); 
        }
        return true;
    }

    /**
     * Updates the row found by the old user's name and customer ID with the new user's customer
     * ID, password, role, display name and phone; the name itself never changes. E-mail rows are
     * then rebuilt: every row under the old key is deleted, and one is inserted under the new
     * customer ID and old name when the new user has a primary e-mail. Example: old (name n,
     * customer 5) and new customer 7 with an address leave user row (n, 7) and one e-mail row (n,
     * 7). An SQLException is logged and gives false; a NamingException propagates.
     */
    public synchronized boolean modifyUser(User oldOne, User newOne) throws NamingException
    {
        Connection conn = null;
        PreparedStatement statement = null;

        try
        {
            conn = DBUtils.getConnection();
            String sql = "UPDATE user_t SET customer_id_c=?, password_c=?, role_c=?, display_name_c=?, phone_c=? "
                       + "WHERE name_c=? AND customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, newOne.getCustomerID());
            statement.setString(2, newOne.getPassword());         
            statement.setInt(3, newOne.getRole());
            statement.setString(4, newOne.getDisplayName());
            statement.setString(5, newOne.getPhone());
            
            statement.setString(6, oldOne.getName());
            statement.setLong(7, oldOne.getCustomerID());
            statement.executeUpdate();
            statement.close();

            // the e-mail address is kept in fm_user_email, as addUser stores it
            statement = deleteEmail(conn, oldOne.getCustomerID(), oldOne.getName());
            // When the new user has no primary e-mail, the old addresses stay deleted and none is
            // added.
            if (newOne.getPrimaryEmail() != null)
            {
                // The delete statement is closed before the variable takes the insert statement,
                // so finally has one statement left to close.
                statement.close();
                statement = insertEmail(conn, newOne.getCustomerID(), oldOne.getName(), newOne.getPrimaryEmail().getEmail());
            }
        } catch(SQLException e)
        {
            // Logged and turned into false; finally still closes the connection and the current
            // statement.
            _logger.error("sql error", e);
            return false;
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }

        return true;
    }
    
    /**
     * Checks credentials for the user's name and customer ID, skipping rows whose role_c is 3. On
     * a password match it fills role, customer ID and language into the passed User and returns
     * that same object; otherwise it returns null. Outcomes are printed to standard output, not
     * sent to the logger.
     */
    public User login(User user) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        System.out.println("login, user.name:" + user.getName() + ", cid:" + user.getCustomerID() + 
                "; customerName;" + user.getCustomerName());
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "select password_c, role_c, customer_id_c, language_c from user_t where NAME_C=? AND CUSTOMER_ID_C=? AND " +
                    "role_c <> ?";
            statement = conn.prepareStatement(sql);
            statement.setString(1,  user.getName());
            statement.setLong(2, user.getCustomerID());
            statement.setLong(3, 3L);
            rs = statement.executeQuery();
            if (rs.next())
            {
                String p1 = rs.getString(1);
                int role = rs.getInt(2);
                
                // The passwords are compared as plain strings with equals, so the caller must pass
                // the password in the form user_t holds it. addUser, modifyUser and changePassword
                // store the given string unchanged.
                if (p1.equals(user.getPassword()))
                {
                    user.setRole(role);
                    // The customer ID is copied back from the row; it equals the value already
                    // used in the WHERE clause.
                    user.setCustomerID(rs.getLong(3));   
                    user.setLanguage(rs.getString("language_c"));
                    System.out.println("User '" + user.getName() + "' login successfully.");

                    return user;
                }
            }
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
        System.out.println("User '" + user.getName() + "' login failed. ");
        
        return null;
    }
    
    /**
     * Overwrites the stored password for the name within the customer with the given string as it
     * is. If no row matches, the table is unchanged and no error is raised.
     */
    public void changePassword(long customerID, String user, String password) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "update user_t set password_c=? where name_c=? AND customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, password);
            statement.setString(2, user);
            statement.setLong(3, customerID);
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
    }
    
    /**
     * Deletes only the customer_t row, on the caller's connection; user, e-mail and agent-settings
     * rows for the same ID are not touched here. Returns true whenever no exception is thrown.
     */
    public boolean removeCustomer(Customer customer, Connection conn) throws NamingException, SQLException
    {
        PreparedStatement statement =null;
        ResultSet rs = null;

        String sql = "delete from customer_t where customer_id_c = ?";
        
        try
        {
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customer.getId());
            statement.executeUpdate();
        }
        finally
        {
           DBUtils.close(null, statement, rs); 
        }

        return true;
    }
    
    /**
     * Lists every customer except ID 0, sorted by name, each as a DesktopCustomer with its parsed
     * CustomerConfig, data source and URL tail. A non-null config limits the rows to one page; a
     * null config returns them all. The total always counts all customers except ID 0, whatever
     * the page, so a client can size its pager.
     */
    public PagingList<Customer> getAllCustomers(PagingLoadConfig config) throws NamingException, SQLException
    {
        PagingList<Customer> customers = new PagingList<Customer>();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "select customer_id_c, customer_name_c, create_time_c, proxy_c, datasource_c, validated_c, url_tail_c from customer_t " +
            		"where customer_id_c<>0 order by customer_name_c ASC";
            if (config != null)
            {
                // Rewrites the full query for the requested page. For example, offset 20 and limit
                // 10 select the 21st to 30th customers in name order.
                sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(),  config.getLimit());            
            }
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            while (rs.next())
            {
                Long customerID = rs.getLong("customer_id_c");
                String customerName = rs.getString("customer_name_c");
                Timestamp createTime = rs.getTimestamp("create_time_c");
                String proxyXML = rs.getString("proxy_c");    
                DesktopCustomer customer = new DesktopCustomer();
                customer.setId(customerID);
                customer.setName(customerName);
                customer.setCreateTime(createTime);
                customer.setStatus(rs.getShort("validated_c"));
                // Null or empty XML leaves the config unset. Unreadable XML is logged with its
                // text, and the customer is still listed without a config, so one bad row does not
                // fail the page.
                if (proxyXML != null && proxyXML.length() > 0)
                {
                    try
                    {
                        customer.setConfig((CustomerConfig)ObjectXMLConvertor.getInstance().fromXML(proxyXML));
                    }
                    catch (Exception e)
                    {
                        _logger.error("Couldn't get proxy data: " + proxyXML);
                    }
                }
                customer.setDataSource(rs.getString("datasource_c")); 
                customer.setUrlTail(rs.getString("url_tail_c"));
                customers.getData().add(customer);
            }
            
            // Closed before the variable is reassigned; finally then closes the count statement.
            statement.close();

            sql = "select count(*) from customer_t where customer_id_c<>0"; 
            statement = conn.prepareStatement(sql);
            customers.setRecordTotal(getRecordCount(statement));
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
        
        return customers;
    }
    
    /**
     * Works like getAllCustomers but returns plain Customer objects with only ID, name, data
     * source and status, wrapped in a BasePagingLoadResult. The reported offset is the config's,
     * or 0 when config is null and all rows are returned.
     */
    public PagingLoadResult<Customer> getCustomers(PagingLoadConfig config) throws NamingException, SQLException
    {
        List<Customer> customers = new ArrayList<Customer>();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            StringBuffer sql = new StringBuffer();
            sql.append("select customer_id_c, customer_name_c, datasource_c, validated_c from customer_t where customer_id_c<>0");
            sql.append(" order by customer_name_c ASC");
            
            // sql stays unpaged because the count query below reuses its text.
            String pagingSQL = sql.toString();
            if (config != null)
            {
                pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(),  config.getLimit()); 
            }
            
            statement = conn.prepareStatement(pagingSQL);
            rs = statement.executeQuery();
            while (rs.next())
            {
                Long customerID = rs.getLong(1);
                String name = rs.getString(2);

                Customer customer = new Customer();
                customer.setId(customerID);
                customer.setName(name);
                customer.setDataSource(rs.getString("datasource_c"));
                customer.setStatus(rs.getShort("validated_c"));
                customers.add(customer);
            }
            
            statement.close(); 

            // Counting over the unpaged query, wrapped as a subquery aliased t, keeps the total in
            // step with the listing filter. For example, 45 matching customers give a total of 45
            // whether the page holds 10 rows or 45.
            String totalSQL = "select count(*) from (" + sql.toString() + ") t";
            statement = conn.prepareStatement(totalSQL);
            int total = this.getRecordCount(statement);
            return new BasePagingLoadResult<Customer>(customers, config == null ? 0 : config.getOffset(), total);
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Lists the customers a user can see. A user with ROLE_ROOT sees every customer_t row,
     * including ID 0, which the other listings exclude. Any other role sees only the customers
     * linked to its name in user_customer_t. Paging and totals work as in
     * getCustomers(PagingLoadConfig), with the total kept in the PagingList.
     */
    public PagingList<Customer> getCustomers(User user, PagingLoadConfig config) throws NamingException, SQLException
    {
        PagingList<Customer> customers = new PagingList<Customer>();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            StringBuffer sql = new StringBuffer();
            if (User.ROLE_ROOT == user.getRole())
            {
                sql.append("select customer_id_c, customer_name_c, datasource_c, validated_c from customer_t");
            }
            else
            {
                // The non-root query has exactly one placeholder, the user name. The join matches
                // user_customer_t rows by name only, not by the user's own customer ID.
                sql.append("select customer_t.customer_id_c, customer_t.customer_name_c, customer_t.datasource_c, validated_c from customer_t, user_customer_t where ")
                    .append(" user_customer_t.customer_id_c = customer_t.customer_id_c ")
                    .append(" and user_customer_t.user_name_c = ?");
            }
            sql.append(" order by customer_name_c ASC");
            
            String pagingSQL = sql.toString();
            if (config != null)
                pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(),  config.getLimit()); 
            
            statement = conn.prepareStatement(pagingSQL);
            // The bind uses the same role test that chose the SQL, so the placeholder count always
            // matches: none for root, one for any other role.
            if (User.ROLE_ROOT != user.getRole())
                statement.setString(1, user.getName());
            rs = statement.executeQuery();
            while (rs.next())
            {
                Long customerID = rs.getLong(1);
                String name = rs.getString(2);

                Customer customer = new Customer();
                customer.setId(customerID);
                customer.setName(name);
                customer.setDataSource(rs.getString("datasource_c"));
                customer.setStatus(rs.getShort("validated_c"));
                customers.getData().add(customer);
            }
            
            statement.close(); 

            // The count query embeds the same text, so it carries the same placeholder and needs
            // the same bind.
            String totalSQL = "select count(*) from (" + sql.toString() + ") t";
            statement = conn.prepareStatement(totalSQL);
            if (User.ROLE_ROOT != user.getRole())
                statement.setString(1, user.getName());
            customers.setRecordTotal(this.getRecordCount(statement));
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
        
        return customers;
    }
    
    /**
     * Lists users of all customers together with their customer names, sorted by customer name and
     * always paged by offset and limit. Each user's e-mail is loaded by readEmail on the same
     * connection while the result set is still open, one extra query per row. The total counts
     * every user_t row, without the join.
     */
    public PagingLoadResult<User> getUsers(int offset, int limit) throws NamingException, SQLException
    {
        List<User> users = new ArrayList<User>();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "select user_t.*, customer_name_c from user_t, customer_t where user_t.customer_id_c=customer_t.customer_id_c " + 
                    "order by customer_name_c ASC";
            sql = SQL.getInstance().getPagingSQL(sql, offset,  limit);
            
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            while (rs.next())
            {
                User user = new User();
                user.setName(rs.getString("NAME_C"));
                user.setPassword(rs.getString("password_c"));
                user.setRole(rs.getInt("role_c"));
                user.setCustomerID(rs.getLong("customer_id_c"));
                user.setCustomerName(rs.getString("customer_name_c"));
                user.setDisplayName(rs.getString("display_name_c"));
                user.setPhone(rs.getString("phone_c"));
                readEmail(user, conn);
                users.add(user);
            }
            
            statement.close(); 
            
            sql = "select count(*) from user_t";
            statement = conn.prepareStatement(sql);
            int total = getRecordCount(statement);
            // The returned offset echoes the argument; the page holds however many rows the paged
            // query returned.
            return new BasePagingLoadResult<User>(users, offset, total);
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /** Reads the user's e-mail address, which addUser and modifyUser keep in fm_user_email. */
    private void readEmail(User user, Connection conn) throws SQLException
    {
        // Only the first matching row is used. With no row, the user's e-mail field is left as it
        // was. Closes its own statement and result set, but not the shared connection.
        PreparedStatement statement = conn.prepareStatement("SELECT email_c FROM fm_user_email WHERE user_name_c=? AND customer_id_c=?");
        statement.setString(1, user.getName());
        statement.setLong(2, user.getCustomerID());
        ResultSet rs = statement.executeQuery();
        if (rs.next())
            user.setEmails(rs.getString(1));
        DBUtils.close(null, statement, rs);
    }

    /**
     * Lists one customer's users, one page at a time, each with its e-mail from readEmail. config
     * must not be null: its offset and limit are read without a check, unlike in the customer
     * listings. The total counts that customer's users through the unpaged query wrapped as a
     * subquery.
     */
    public PagingLoadResult<User> getUsersByCustomer(long customerID, PagingLoadConfig config) throws NamingException, SQLException
    {
        List<User> users = new ArrayList<User>();
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();

            String sql = "select * from user_t where customer_id_c=?";
            
            statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sql, config.getOffset(),  config.getLimit()));
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            while (rs.next())
            {
                User user = new User();
                user.setCustomerID(rs.getLong("customer_id_c"));
                user.setName(rs.getString("name_c"));
                user.setPassword(rs.getString("password_c"));
                user.setRole(rs.getShort("role_c"));
                user.setDisplayName(rs.getString("display_name_c"));
                user.setPhone(rs.getString("phone_c"));
                readEmail(user, conn);
                
                users.add(user);
            }
            
            statement.close(); 
            
            // sql still holds the unpaged text here, so the subquery has one placeholder and the
            // customer ID is bound again.
            sql = "select count(*) from ( " + sql + " ) t";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            
            int total = getRecordCount(statement);
            return new BasePagingLoadResult<User>(users, config.getOffset(), total);
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }

    }
    
    /**
     * Writes the primary SMTP settings when given, and either writes or deletes the secondary
     * ones, all on one connection that is closed in finally. A null primary leaves any stored
     * primary row unchanged, while a null secondary removes the stored secondary row. For example,
     * (p, null) writes row 0 and deletes row 1.
     */
    public void setSMTPSettings(SMTPSettings primarySettings, SMTPSettings secondarySettings) throws NamingException, SQLException
    {
        Connection conn = null;
        try
        {
            conn = DBUtils.getConnection();

            if (primarySettings != null)
                setSMTPSettings(primarySettings, true, conn);
            if (secondarySettings != null)
                setSMTPSettings(secondarySettings, false, conn);
            else
            {
               // remove secondary settings
                removeSecondarySMTPSetting(conn);
            }
        }
        finally
        {
            DBUtils.close(conn, null, null);
        }
    }
    
    /**
     * Deletes the fm_smtp_t row with ID 1, the ID the private setSMTPSettings uses for secondary
     * settings. A missing row is not an error.
     */
    private void removeSecondarySMTPSetting(Connection conn) throws SQLException
    {
      PreparedStatement statement = null;
      try
      {
        String sql = "delete FROM fm_smtp_t WHERE id_c=?";
        statement = conn.prepareStatement(sql);
        statement.setLong(1, 1);
        statement.executeUpdate();
      } 
      finally 
      {
        DBUtils.close(null, statement, null);
      }
    }
    
    /**
     * Upserts one SMTP row, with ID 0 for primary and 1 for secondary. A SELECT decides between
     * updating the existing row and inserting a new one. In both cases the password goes through
     * encryptPassword, so the column holds the encrypted form. Runs on the caller's connection.
     */
    private void setSMTPSettings(SMTPSettings settings, boolean primary, Connection conn) throws SQLException
    {
        long id = primary ? 0 : 1;

        PreparedStatement statement = null;
        ResultSet rst = null;
        try
        {
            String sql = "select * FROM fm_smtp_t WHERE id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, id);
            rst = statement.executeQuery();
            if (rst.next())
            {
                // UPDATE
                sql = "update fm_smtp_t set server_c=?, port_c=?, from_c=?, username_c=?, password_c=?, secure_c=? where id_c=?";
                statement = conn.prepareStatement(sql);
                statement.setString(1,  settings.getHost());
                statement.setInt(2, settings.getPort());
                statement.setString(3, settings.getFrom());
                statement.setString(4, settings.getUsername());
                statement.setString(5, encryptPassword(settings.getPassword()));
                statement.setBoolean(6, settings.isSecure());                
                statement.setLong(7, id);
            }
            else
            {
                // Parameter positions follow this column list, which orders username, password and
                // FROM_C differently from the UPDATE above. New rows get customer_id_c 0.
                sql = "INSERT INTO fm_smtp_t(id_c, server_c, port_c, username_c, password_c, FROM_C, secure_c, customer_id_c) VALUES(?,?,?,?,?,?,?,?)";
                statement = conn.prepareStatement(sql);
                statement.setLong(1, id);
                statement.setString(2, settings.getHost());
                statement.setInt(3, settings.getPort());
                statement.setString(4, settings.getUsername());
                statement.setString(5, encryptPassword(settings.getPassword()));
                statement.setString(6, settings.getFrom());
                statement.setBoolean(7, settings.isSecure());
                statement.setLong(8, 0);
            }
            
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(null, statement, rst);
        }
    }
    
    /**
     * Reads SMTP row 0 or row 1, as the primary flag selects, and returns null when that row is
     * missing. The stored password goes through decryptPassword, labelled with this method's name,
     * to undo what the setter stored. secure_c is written with setBoolean but read as an integer,
     * and counts as secure only when it equals 1. The customer ID is always set to 0.
     */
    public SMTPSettings getSMTPSettings(boolean primary) throws NamingException, SQLException
    {
        long id = primary ? 0 : 1;
        
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT * FROM fm_smtp_t WHERE id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, id);
            rst = statement.executeQuery();
            if (!rst.next())
                return null;
            
            SMTPSettings settings = new SMTPSettings();
            settings.setHost(rst.getString("SERVER_C"));
            settings.setPort(rst.getInt("PORT_C"));
            settings.setUsername(rst.getString("USERNAME_C"));
            settings.setPassword(decryptPassword(rst.getString("PASSWORD_C"), "CustomerDao.getSMTPSettings")); 
            settings.setCustomerID(0L);
            settings.setSecure(rst.getInt("SECURE_C") == 1);
            settings.setFrom(rst.getString("FROM_C"));
            
            return settings;
        }
        finally
        {
            DBUtils.close(conn, statement, rst);
        }
    }
    
    /**
     * Stores the trigger as XML in scan_scheduler_c for the customer. A null trigger stores SQL
     * NULL, which getInventoryScanScheduler then returns as null. The XML is built before a
     * connection is opened, so a serialisation failure leaves nothing to clean up.
     */
    public void setInventoryScanScheduler(TaskTriggerData trigger, long customerID) throws NamingException, SQLException
    {
        String xml = null;
        if (trigger != null)
            xml = ObjectXMLConvertor.getInstance().toXML(trigger);
        
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "UPDATE customer_t SET scan_scheduler_c=? WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            statement.setString(1, xml);
            statement.setLong(2, customerID);
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }    
    }
    
    /**
     * Returns the stored trigger, or null when the customer row is missing, the column is NULL or
     * the XML cannot be parsed; parse failures are logged at info level. The caller cannot tell
     * these cases apart.
     */
    public TaskTriggerData getInventoryScanScheduler(long customerID) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT scan_scheduler_c FROM customer_t WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (!rs.next())
                return null;
            
            String xml = rs.getString(1);
            if (xml == null)
                return null;
            
            try
            {
                return (TaskTriggerData)ObjectXMLConvertor.getInstance().fromXML(xml);
            }
            catch (XStreamException e)
            {
                _logger.info("failed to convert xml to TaskTriggerData");
                return null;
            }
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Overwrites default_alert_settings_c with the settings as XML. A customer ID with no row
     * updates nothing.
     */
    public void setDefaultAlertSettings(AlertSettings settings, long customerID) throws NamingException, SQLException, IOException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "UPDATE customer_t SET default_alert_settings_c=? WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            String xml = ObjectXMLConvertor.getInstance().toXML(settings);
            statement.setString(1, xml);
            statement.setLong(2, customerID);
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
    }
    
    /**
     * Returns null when the row is missing or the column is NULL. When the stored XML cannot be
     * parsed it returns a fresh AlertSettings instead, so a caller gets an object whenever some
     * value was saved.
     */
    public AlertSettings getDefaultAlertSettings(long customerID) throws NamingException, SQLException, IOException, ClassNotFoundException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT default_alert_settings_c FROM customer_t WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (!rs.next())
                return null;
            
            String xml = rs.getString("default_alert_settings_c");
            if (xml == null)
                return null;
            
            try
            {
                return (AlertSettings)ObjectXMLConvertor.getInstance().fromXML(xml);
            }
            catch (XStreamException e)
            {
                // The parse error is not logged. The defaults replace the unreadable value only in
                // memory; the column keeps its old text.
                return new AlertSettings();
            }
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Reads the user's dashboard layout from user_t.config_c. A missing user or a NULL column
     * gives null; unreadable XML gives an empty DashboardConfig, as in getDefaultAlertSettings.
     */
    public DashboardConfig getDashboardConfig(String user, long customerID) throws NamingException, SQLException
    {
        PreparedStatement statement = null;
        Connection conn = null;
        ResultSet rs = null;

        conn = DBUtils.getConnection();

        try
        {
            String sql = "SELECT config_c FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?";

            statement = conn.prepareStatement(sql);
            statement.setString(1, user);
            statement.setLong(2, customerID);
            rs = statement.executeQuery();
            if (!rs.next())
                return null;
            
            String xml = rs.getString(1);
            if (xml == null)
                return null;
            
            try
            {
                return (DashboardConfig)ObjectXMLConvertor.getInstance().fromXML(xml);
            }
            catch (XStreamException e)
            {
                return new DashboardConfig();
            }
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Stores the config as XML in the user's row and returns true whenever no exception is thrown,
     * even when no row matched. The config is also printed to standard output.
     */
    public boolean setDashboardConfig(String user, long customerID, DashboardConfig config) throws NamingException, SQLException
    {
        System.out.println("dashboardconfig: " + config);
        PreparedStatement statement = null;
        Connection conn = null;
        conn = DBUtils.getConnection();
        try
        {
            String sql = "UPDATE user_t SET config_c=? WHERE NAME_C=? AND CUSTOMER_ID_C=?";

            statement = conn.prepareStatement(sql);
            String xml = ObjectXMLConvertor.getInstance().toXML(config);
            statement.setString(1, xml);
            statement.setString(2, user);
            statement.setLong(3, customerID);
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
        return true;
    }
    
    /**
     * Loads one customer by ID on the caller's connection, or returns null when it is absent.
     * Besides the fields getAllCustomers fills, it reads the time zone offset and ID, the title
     * and the logo. A NULL time_offset_c reads as 0, because JDBC getInt returns 0 for SQL NULL.
     */
    public DesktopCustomer getCustomer(long customerID, Connection conn) throws NamingException, SQLException
    {
        PreparedStatement statement =null;
        ResultSet rs = null;
        try
        {
            String sql = "select customer_name_c, create_time_c, proxy_c, datasource_c, validated_c, url_tail_c, time_offset_c, time_zone_id_c, title_c, logo_c from customer_t " + 
                    " where customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            
            if (!rs.next())
                return null;
            String customerName = rs.getString("customer_name_c");
            Timestamp createTime = rs.getTimestamp("create_time_c");
            String configText = rs.getString("proxy_c");
            
            DesktopCustomer customer = new DesktopCustomer();
            customer.setId(customerID);
            customer.setName(customerName);
            customer.setCreateTime(createTime);
            customer.setStatus(rs.getShort("validated_c"));
            // Null or empty XML leaves the config unset. An XStreamException is logged at info
            // level, and the customer is still returned without a config.
            if (configText != null && configText.length() > 0)
            {
                try
                {
                    CustomerConfig config = (CustomerConfig) ObjectXMLConvertor.getInstance().fromXML(configText);
                    customer.setConfig(config);
                }
                catch (XStreamException e)
                {
                   _logger.info("failed to convert xml to CustomerConfig");
                }
            }
            customer.setDataSource(rs.getString("datasource_c")); 
            customer.setUrlTail(rs.getString("url_tail_c"));
            
            TimeZoneData timeZoneData = new TimeZoneData();
            timeZoneData.setOffset(rs.getInt("time_offset_c"));
            timeZoneData.setId(rs.getString("time_zone_id_c"));
            customer.setTimeZoneData(timeZoneData);
            
            customer.setTitle(rs.getString("title_c"));
            customer.setLogo(rs.getString("logo_c")); 
            return customer;
        }
        finally
        {
            DBUtils.close(null, statement, rs);
        }
    }
    
    /**
     * Loads one customer by exact name on the caller's connection, or returns null when it is
     * absent. It reads fewer columns than the ID overload, so URL tail, time zone, title and logo
     * keep DesktopCustomer's defaults. If several rows share the name, only the first is used.
     */
    public DesktopCustomer getCustomer(String customerName, Connection conn) throws NamingException, SQLException
    {
        PreparedStatement statement =null;
        ResultSet rs = null;
        try
        {
            String sql = "select customer_id_c, create_time_c, proxy_c, datasource_c, validated_c from customer_t where customer_name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, customerName);
            rs = statement.executeQuery();
            
            if (!rs.next())
                return null;
            Timestamp createTime = rs.getTimestamp("create_time_c");
            String configText = rs.getString("proxy_c");
            
            DesktopCustomer customer = new DesktopCustomer();
            customer.setId(rs.getLong("customer_id_c"));
            // The name comes from the argument, not from the row.
            customer.setName(customerName);
            customer.setCreateTime(createTime);
            customer.setStatus(rs.getShort("validated_c"));
            if (configText != null && configText.length() > 0)
            {
                try
                {
                    CustomerConfig config = (CustomerConfig) ObjectXMLConvertor.getInstance().fromXML(configText);
                    customer.setConfig(config);
                }
                catch (XStreamException e)
                {
                   _logger.info("failed to convert xml to CustomerConfig");
                }
            }
            customer.setDataSource(rs.getString("datasource_c")); 
            return customer;
        }
        finally
        {
            DBUtils.close(null, statement, rs);
        }
    }
    
    /**
     * Rewrites proxy_c with a new CustomerConfig that holds only this proxy, on the caller's
     * connection. The old XML is not read first, so any other values in the previously stored
     * CustomerConfig are replaced.
     */
    public void updateProxy(long customerID, ProxyInfo proxy, Connection conn) throws SQLException
    {
        PreparedStatement statement = null;
        
        try
        {
            CustomerConfig config = new CustomerConfig();
            config.setProxy(proxy);
            String sql = "UPDATE customer_t SET proxy_c=? WHERE customer_id_c=? ";
            statement = conn.prepareStatement(sql);
            String xml = ObjectXMLConvertor.getInstance().toXML(config);
            statement.setString(1, xml);
            statement.setLong(2, customerID);
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(null, statement, null);
        }
    }
    
    /**
     * Returns the proxy part of the stored CustomerConfig. Returns null when the row is missing,
     * the column is NULL, the XML parses to null or the XML cannot be parsed.
     */
    public ProxyInfo getProxyInfo(long customerID, Connection conn) throws SQLException
    {
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            String sql = "select proxy_c from customer_t WHERE customer_id_c=? ";

            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (!rs.next())
                return null;
            
            String xml = rs.getString("proxy_c");
            if (xml == null)
                return null;
            
            try
            {
                CustomerConfig config = (CustomerConfig)ObjectXMLConvertor.getInstance().fromXML(xml);
                if (config == null)
                    return null;
                
                return config.getProxy();
            }
            catch (XStreamException e)
            {
               _logger.info("failed to convert xml to CustomerConfig");
               return null;
            }
        }
        finally
        {
            DBUtils.close(null, statement, rs);
        }
    }
    
    public void setSessionTimeout(int minutes) throws NamingException, SQLException
    {
        // Stores the timeout in minutes as a string property under the key session.timeout,
        // through the inherited setProperty.
        setProperty("session.timeout", String.valueOf(minutes));
    }
    
    public int getSessionTimeout() throws NamingException, SQLException
    {
        String s = getProperty("session.timeout");
        // Defaults to 30 minutes when the property is absent. A stored value that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        return s == null ? 30 : Integer.parseInt(s);
    }
    
    /**
     * Updates the customer's title and, only when logo is non-null, its logo. A null logo leaves
     * the stored logo unchanged, whereas a null title is written as NULL. Naming and SQL errors
     * are logged and reported as false.
     */
    public boolean updateCustomerSiteData(long customerId, String logo, String title)
    {
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("update customer_t set ");
            sqlBuilder.append("title_c=? ");
            if (logo != null)
            {
                sqlBuilder.append(", logo_c=? ");
            }
            sqlBuilder.append("where customer_id_c=? ");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setString(1, title);
            // The ID's parameter index depends on whether the logo clause was added: 3 with a logo
            // (title, logo, ID) and 2 without (title, ID).
            if (logo != null)
            {
               statement.setString(2, logo);
               statement.setLong(3, customerId);
            }
            else
            {
               statement.setLong(2, customerId);
            }
            
            statement.executeUpdate();
        } catch (NamingException e)
        {
            _logger.error("", e);
            return false;
        } catch (SQLException e)
        {
            _logger.error("", e);
            return false;
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
        
        return true;
    }
    
    /********* Agent Settings *********/
    public AgentOptions getAgentOptions(long customerID) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT * FROM customer_agent_settings_t WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            AgentOptions options = new AgentOptions();
            if (rs.next())
            {
                options.setServer(rs.getString("server_ip_c"));
                // The server counts as enabled exactly when the stored address is non-null and
                // non-empty. A NULL column gives false; any address gives true.
                options.setServerEnabled(options.getServer() != null && options.getServer().length() > 0);
                options.setPort(rs.getInt("server_port_c"));
                options.setSsl(rs.getBoolean("ssl_c"));
                options.setProxyEnabled(rs.getBoolean("proxy_enabled_c"));
                // A ProxyInfo is attached from the proxy columns whatever proxy_enabled_c holds.
                ProxyInfo proxy = new ProxyInfo();
                proxy.setHost(rs.getString("proxy_ip_c"));
                proxy.setPort(rs.getInt("proxy_port_c"));
                proxy.setUsername(rs.getString("proxy_username_c"));
                proxy.setPassword(rs.getString("proxy_password_c"));
                options.setProxy(proxy);
                options.setHelpdeskUrl(rs.getString("helpdesk_url_c"));
                options.setRequestRemoteDesktop(rs.getBoolean("request_remote_desktop_c"));
                options.setShowTray(rs.getBoolean("show_tray_c"));
                options.setShowExitMenu(rs.getBoolean("show_exit_menu_c"));
            }
            
            // Also reached with default options when no row exists; if those are saved back
            // through setAgentOptions, a row is inserted.
            return options;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Upserts the customer's agent settings; the SELECT only decides between UPDATE and INSERT.
     * Both statements list the same twelve setting columns in the same order, so one set of
     * bindings serves either.
     */
    public void setAgentOptions(AgentOptions options, long customerID) throws NamingException, SQLException
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "SELECT * FROM customer_agent_settings_t WHERE customer_id_c=?";              
            statement = conn.prepareStatement(sql);
            statement.setLong(1, customerID);
            rs = statement.executeQuery();
            if (rs.next())
            {
                sql = "update customer_agent_settings_t set server_ip_c=?, server_port_c=?, ssl_c=?, "
                    + "proxy_enabled_c=?, proxy_ip_c=?, proxy_port_c=?, proxy_username_c=?, proxy_password_c=?, "
                    + "helpdesk_url_c=?, request_remote_desktop_c=?, show_tray_c=?, show_exit_menu_c=? "
                    + "WHERE customer_id_c=?";
            }
            else
            {
                sql = "insert into customer_agent_settings_t(server_ip_c, server_port_c, "
                        + "ssl_c, proxy_enabled_c, proxy_ip_c, proxy_port_c,"
                        + "proxy_username_c, proxy_password_c, helpdesk_url_c, request_remote_desktop_c,"
                        + "show_tray_c, show_exit_menu_c, customer_id_c) "
                        + "values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
            statement = conn.prepareStatement(sql);
            statement.setString(1, options.getServer());
            statement.setInt(2, options.getPort());
            statement.setBoolean(3, options.isSsl());
            statement.setBoolean(4, options.isProxyEnabled());
            // A null proxy stores NULL host, username and password, and port 80.
            ProxyInfo proxy = options.getProxy();
            statement.setString(5, proxy == null ? null : proxy.getHost());
            statement.setInt(6, proxy == null ? 80 : proxy.getPort());
            statement.setString(7, proxy == null ? null : proxy.getUsername());
            statement.setString(8, proxy == null ? null : proxy.getPassword());
            statement.setString(9, options.getHelpdeskUrl());
            statement.setBoolean(10, options.isRequestRemoteDesktop());
            
            statement.setBoolean(11, options.isShowTray());
            statement.setBoolean(12, options.isShowExitMenu());
            
            // customer_id_c is the last placeholder in both texts: the WHERE value of the UPDATE
            // and the final column of the INSERT.
            statement.setLong(13, customerID);
            
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Sets language_c for the user; login later copies this value into the User. Returns true once
     * the update runs, even if no row matched. SQL or naming errors are logged and give false.
     */
    public boolean changeUserLanguage(String localeName, String userName, long customerID)
    {
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            String sql = "update user_t set language_c=? WHERE customer_id_c=? and name_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, localeName);
            statement.setLong(2, customerID);
            statement.setString(3, userName);
            statement.executeUpdate();
            
            return true;
        } catch (SQLException e)
        {
            _logger.error("", e);
        } catch (NamingException e)
        {
            _logger.error("", e);
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
        return false;
    }
    
    /**
     * Reads the customer's settings from the fm_global_pref row with TYPE_C 2, the same type
     * saveCustomerSettings writes. It copies the header colours, e-mail signature and
     * open-register flag into a new CustomerSettings. Returns null when no row exists, when the
     * XML parses to null, or after any logged error.
     */
    public CustomerSettings getCustomerSettings(long customerID)
    {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try
        {
            conn = DBUtils.getConnection();
            
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT CUSTOMER_ID_C, TYPE_C, VALUE_C FROM fm_global_pref WHERE CUSTOMER_ID_C=").append(customerID)
                .append(" and type_c=2");
            statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            
            rst = statement.executeQuery();
            // Only the first matching row is read.
            if (!rst.next())
                return null;
            
            // gets value and convert to CustomerSettings
            
            try
            {
                 String xml = rst.getString("VALUE_C");
                PrefGlobal.PrefCustomerSettings prefSettings = (PrefGlobal.PrefCustomerSettings)ObjectXMLConvertor.getInstance().fromXML(xml);
                if (prefSettings == null)
                    return null;
                
                CustomerSettings customerSettings = new CustomerSettings();
                customerSettings.setHeaderBackgroundColor(prefSettings.getHeaderBackgroundColor());
                customerSettings.setHeaderFontColor(prefSettings.getHeaderFontColor());
                customerSettings.setEmailSignature(prefSettings.getEmailSignature());
                customerSettings.setOpenRegister(prefSettings.enableOpenRegister());

                return customerSettings;
            }
            catch (Exception e)
            {
                 // When the stored value cannot be read or converted, the row is deleted. Later
                 // reads then find no row and return null until saveCustomerSettings writes a new
                 // one. The query statement is closed first because the variable takes the delete
                 // statement, which finally closes.
                 _logger.error("", e);
                 statement.close();
                 String sql = "delete from fm_global_pref where customer_id_c=? and type_c=2";
                 statement = conn.prepareStatement(sql);
                 statement.setLong(1, customerID);
                 statement.executeUpdate();
                 return null;
            }
        }
        catch (SQLException e)
        {
            _logger.error("", e);
        }
        catch (NamingException e)
        {
            _logger.error("", e);
        }
        finally
        {
            DBUtils.close(conn, statement, rst);
        }
        return null;
    }
    
    /**
     * Replaces the customer's type-2 preference row: it deletes any existing row, then inserts the
     * new settings as XML when they are non-null and serialise to non-null text. Passing null
     * therefore only clears the settings. Returns the argument on success, and null after logging
     * an SQL or naming error.
     */
    public CustomerSettings saveCustomerSettings(long customerID, CustomerSettings customerSettings)
    {
        Connection conn = null;
        PreparedStatement statement = null;
        
        try
        {
            conn = DBUtils.getConnection();
            // delete first, then insert
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=? AND TYPE_C=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, customerID);
            statement.setInt(2, 2);
            statement.executeUpdate(); 
            // Closed before the variable is reused. When no insert follows, finally closes it
            // again, and closing an already closed JDBC statement has no effect.
            statement.close();
            
            if (customerSettings != null)
            {
                PrefGlobal.PrefCustomerSettings settings = new PrefGlobal.PrefCustomerSettings();
                
                settings.setEmailSignature(customerSettings.getEmailSignature());
                settings.setHeaderBackgroundColor(customerSettings.getHeaderBackgroundColor());
                settings.setHeaderFontColor(customerSettings.getHeaderFontColor());
                settings.setOpenRegister(customerSettings.enableOpenRegister());
                String xml = ObjectXMLConvertor.getInstance().toXML(settings);
                if (xml != null)
                {
                    sqlBuilder = new StringBuilder();
                    sqlBuilder.append("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES(?,?,?)");
                    statement = conn.prepareStatement(sqlBuilder.toString());
                    statement.setLong(1, customerID);
                    statement.setInt(2, 2);
                    statement.setString(3, xml);
                    statement.executeUpdate();
                }
            }
            
            return customerSettings;
        }
        catch (SQLException e)
        {
            _logger.error("", e);
            return null;
        }
        catch (NamingException e)
        {
            _logger.error("", e);
            return null;
        }
        finally
        {
            DBUtils.close(conn, statement, null);
        }
    }
}
