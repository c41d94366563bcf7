/*
 * Reads and writes one customer's user accounts and the rows linked to them: group memberships,
 * email addresses, reply-email links and organization memberships. It also stores per-user ticket
 * templates, ticket views, drafts and sent-mail records, all through JDBC prepared statements. The
 * constructor binds an instance to one customer id, and most queries filter by getCustomerID().
 * Most public methods open a connection, close it in finally and hand it to a private overload, so
 * that several steps share one connection. Several writes are first repeated through
 * DBUtils.getConnection() when the customer's data source is not local. Reads fold left-joined
 * result sets back into objects, using id-keyed maps to drop the repeated group, email and
 * organization rows, and most failures are logged and returned as null, false, 0 or an empty list.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.Domain;
import com.fentenia.data.Draft;
import com.fentenia.data.FAQ;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.Sent;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketTemplate;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.server.ServiceConstants;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class UserDao extends Dao4Customer {
	
	/**
	 * Sort columns, picked by the index at which the sortField parameter matches
	 * ServiceConstants.USER_FIELD_NAMES in getUsers. Index 4 is null, so a match there gives no
	 * ORDER BY. applySort prefixes index 1 with the email alias e, uses index 5 as written because
	 * it already carries the organization alias o, and prefixes every other entry with u.
	 */
	private static final String[] USER_FIELDS = new String[]{"NAME_C", "EMAIL_C", "ROLE_C", "PHONE_C", null, "o.NAME_C", "VALIDATED_C",
		"REGISTER_DATE_C", "LAST_LOGIN_C", "SUSPENDED_C"};

	/**
	 * Shared by all instances; most SQL and naming errors in this class are logged here instead of
	 * being rethrown.
	 */
	static Log _logger = LogFactory.getLog(UserDao.class);
	
	/**
	 * Binds the DAO to one customer; getCustomerID() returns this value and scopes most of the
	 * queries below.
	 */
	public UserDao(long customerID) {
		super(customerID);
	}
	
	/**
	 * Creates the user with its related rows and returns it, or returns null for a null user.
	 * Duplicate names or addresses throw ClientException from the private overload, SQL errors are
	 * rethrown after logging, and naming errors are only logged.
	 */
	public User addUser(User user, User operator) throws Exception {
		if (user == null) {
			_logger.info("user is null");
			return null;
		}
		// A null operator becomes a new User named "api" with id 0, and an operator without a name
		// is given "api", so the event log gets a name either way.
		if (operator == null) {
			operator = new User();
			operator.setName("api");
			operator.setId(0);
		}
		if (operator.getName() == null) {
			operator.setName("api");
		}
		
		// addUserLog is called before any database work, so it runs even when the insert later
		// fails.
		EventLogger.getInstance().getLogger(getCustomerID()).addUserLog("add", user, operator);

		Connection conn = null, remoteConn = null;
		try {
			conn = getConnection();
			// The customer looked up here is the one stored on the user, not this DAO's customer.
			// When its data source is not local, the same insert runs first through
			// DBUtils.getConnection(), and a ClientException there, such as a duplicate name,
			// aborts before the local insert.
			if (user.getCustomerID() != 0) {
				Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID());
				if (!DBUtils.isInLocalDB(customer.getDataSource())) {
					remoteConn = DBUtils.getConnection();
					addUser(user, remoteConn);
				}
			}
			return addUser(user, conn);

		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
			throw e;
		} finally {
			DBUtils.close(conn, null, null);
			DBUtils.close(remoteConn, null, null);
		}
		return user;
	}
	
	/**
	 * Runs the whole insert on one connection. It checks for duplicates, writes the user_t row,
	 * then adds groups, reply emails, the primary email and organizations. For users who are not
	 * end users it also adds the copies in sub customers. Duplicate names or addresses throw
	 * ClientException before anything is written.
	 */
	private User addUser(User user, Connection conn) throws Exception {
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {		
			//check user
			String sqlCheck = "SELECT NAME_C FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sqlCheck);
			statement.setString(1, user.getName());
			statement.setLong(2, getCustomerID());
			rst = statement.executeQuery();
			// Names are unique per customer: any row with the same NAME_C under this DAO's
			// customer id stops the insert.
			if (rst.next()) {
				_logger.warn("user exists, user:" + user.getName() + "; customerID:" + getCustomerID());
				throw new ClientException(ServerUtils.createErrorMessage("user", user.getName(), "Already_exists"));
			}

			// The address is checked twice: against fm_user_email under this DAO's customer id,
			// and again through userEmailExists, which filters by the customer id carried on the
			// UserEmail object itself.
			if (user.getPrimaryEmail() != null){
				//check email
				sqlCheck = "SELECT user_id_c, EMAIL_C FROM fm_user_email WHERE EMAIL_C=? AND CUSTOMER_ID_C=?";
				statement = conn.prepareStatement(sqlCheck);
				statement.setString(1, user.getPrimaryEmail().getEmail());
				statement.setLong(2, getCustomerID());
				rst = statement.executeQuery();
				if (rst.next()) {
					throw new ClientException(ServerUtils.createErrorMessage("email_account", user.getPrimaryEmail().getEmail(), "Already_exists"));
				}
				if (userEmailExists(user.getPrimaryEmail(), conn))
					throw new ClientException(ServerUtils.createErrorMessage("email_account", user.getPrimaryEmail().getEmail(), "Already_exists"));
			}
			
			statement.close();
			//add user
			String sql = "INSERT INTO user_t" +
					" (id_c, NAME_C, CUSTOMER_ID_C, ROLE_C, DISPLAY_NAME_C, PASSWORD_C, PHONE_C, ADDRESS_C," +
					" POST_CODE_C, POST_LCODE_C, TIME_OFFSET_C, time_zone_id_c, VALIDATED_C, REGISTER_DATE_C, suspended_c, password_expire_c, rate_c, super_c) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			// An id of -1 means a new user, which takes one from nextID(). Any other id is
			// inserted as given, which is how addSubUsers stores its derived ids.
			if (user.getId() == -1)
				user.setId(nextID());
			statement.setLong(1, user.getId());
			statement.setString(2, user.getName());
			statement.setLong(3, user.getCustomerID());
			statement.setInt(4, user.getRole());
			statement.setString(5, user.getDisplayName());
			statement.setString(6, user.getPassword());
			statement.setString(7, user.getPhone());
			statement.setString(8, user.getAddress());
			statement.setString(9, user.getPostCode());
			statement.setString(10, user.getPostLocalCode());
			// getTimeZoneData is resolved before binding, so both the minute offset and the zone
			// id are filled even when the user object holds only an offset.
			TimeZoneData timeZoneData = getTimeZoneData(user);
			statement.setInt(11, timeZoneData.getOffset());
			statement.setString(12, timeZoneData.getId());
			statement.setInt(13, (user.isValidated()?1:0));
			// The registration time is also set on the object, so the caller gets back the value
			// that was stored.
			user.setRegisterDate(Calendar.getInstance().getTime());
			statement.setTimestamp(14, new Timestamp(user.getRegisterDate().getTime()));
			statement.setBoolean(15, user.isSuspended());
			statement.setLong(16, user.getPasswordExpireTime());
			// End users are stored with rate 0 whatever their object carries; other roles keep
			// their own rate. modifyUser applies the same rule.
			if (user.isEndUser())
				statement.setFloat(17, 0);
			else
				statement.setFloat(17, user.getRate());
			statement.setInt(18, (user.isSuper()?1:0));
			statement.executeUpdate();
			
			//add user group after user inserted
			addUserGroup(user, conn);
			// Groups and reply-email links are written after the user row exists. Both helpers
			// delete the user's current links before inserting and do nothing when the user's list
			// is null.
			addUserReplyEmail(user, conn);

			//added email after group added
			UserEmail userEmail = user.getPrimaryEmail();
			// The primary address is forced to primary and verified and tied to the new id and
			// customer before it is inserted. addUserEmail repeats the duplicate checks, so this
			// step can still throw after the user row has been written.
			if (userEmail != null) {
				userEmail.setPrimary(true);
				userEmail.setVerified(true);
				userEmail.setUser(user.getId());
				userEmail.setCustomerID(user.getCustomerID());
				userEmail.setDate(new Date());
				addUserEmail(userEmail, conn);
			}
			addUserOrganizations(user, conn);

			// Only users who are not end users are copied into sub customers.
			if (!user.isEndUser())
				addSubUsers(user);

		} catch (SQLException sqlEx) {
			_logger.error("sql error", sqlEx);
			throw sqlEx;
		} finally {
			DBUtils.close(null, statement, rst);
		}
		return user;
	}
	
	/**
	 * When this DAO's customer is a super customer, copies the new user into every sub customer.
	 * The user is re-read on each pass because the copy is then changed: it gets the sub
	 * customer's id, a derived id and name, and the super flag. Each copy is inserted by the sub
	 * customer's own DAO with a null operator, so it is logged as "api".
	 */
	private void addSubUsers(User user) throws Exception {
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
		if (c.isSuper()) {
			List<Customer> subs = DaoManager.getInstance().getCustomerDao().getSubCustomers(c.getId());
			if (subs != null && subs.size() > 0) {
				for (Customer sub : subs) {
					User u = getUser(user.getId());
					if (u != null) {
						u.setCustomerID(sub.getId());
						u.setId(Math.abs(sub.getId() - u.getId()));
						u.setName(u.getName() + "@" + c.getName() + "." + sub.getName());
						u.setSuper(true);
						DaoManager.getInstance().getUserDao(sub.getId()).addUser(u, (User)null);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the zone in four steps: the user's zone data if it has an id; otherwise, if the
	 * user has zone data without an id, the first JVM zone id for the user's offset; otherwise the
	 * customer's zone if it has an id; otherwise the server default.
	 */
	private TimeZoneData getTimeZoneData(User user) {
		//set user time zone information
		if (user.getTimeZoneData() != null && user.getTimeZoneData().getId() != null)
			return user.getTimeZoneData();
		
		if (user.getTimeZoneData() != null) {
			//no time zone id, derive one from the offset
			TimeZoneData timeZoneData = new TimeZoneData();
			timeZoneData.setOffset(user.getTimezoneOffset());
			// The offset comes from user.getTimezoneOffset() in minutes, while getAvailableIDs
			// expects milliseconds: 330 becomes 19,800,000. If no zone has that offset, the id
			// stays null.
			String[] ids = TimeZone.getAvailableIDs(user.getTimezoneOffset() * 60 * 1000);
			if (ids.length > 0)
				timeZoneData.setId(ids[0]);
			return timeZoneData;
		}
	
		//fall back to the customer's time zone, then the server default
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
		if (c.getTimeZoneData() != null && c.getTimeZoneData().getId() != null)
			return c.getTimeZoneData();
		
		TimeZoneData timeZoneData = new TimeZoneData();
		// getOffset gives milliseconds for the current instant, daylight saving included, and is
		// divided down to minutes: 3,600,000 ms gives 60.
		timeZoneData.setOffset(TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / 1000 / 60);
		timeZoneData.setId(TimeZone.getDefault().getID());
		return timeZoneData;
	}

	/**
	 * Updates the remote copy first when the user's customer is not local, then the local row, and
	 * returns the local result. The remote call's result is not checked; naming and SQL errors are
	 * logged and give null.
	 */
	public User modifyUser(User user) {
		Connection conn = null, remoteConn = null;
		try {
			conn = getConnection();
			if (user.getCustomerID() != 0) {
				Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID());
				if (!DBUtils.isInLocalDB(customer.getDataSource())) {
					remoteConn = DBUtils.getConnection();
					modifyUser(user, remoteConn);
				}
			}
			return modifyUser(user, conn);	
		}
		catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
			DBUtils.close(remoteConn, null, null);
		}
		return null;
	}
	
	/**
	 * Updates the editable columns, handles a role change, rewrites groups and reply emails, and
	 * reloads the email list. The name is never changed here, and role_c is left out of the first
	 * UPDATE so that the stored role can be compared with the requested one afterwards.
	 */
	private User modifyUser(User user, Connection conn) {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {		
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE user_t SET PASSWORD_C=?, DISPLAY_NAME_C=?, PHONE_C=?, ADDRESS_C=?, POST_CODE_C=?, POST_LCODE_C=?, TIME_OFFSET_C=?, time_zone_id_c=?, " +
					"VALIDATED_C=?, suspended_c=?, password_expire_c=?, rate_c=? ");
			//where
			sqlBuilder.append("WHERE id_c=? AND CUSTOMER_ID_C=?");

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setString(1, user.getPassword());
			statement.setString(2, user.getDisplayName());
			statement.setString(3, user.getPhone());
			statement.setString(4, user.getAddress());
			statement.setString(5, user.getPostCode());
			statement.setString(6, user.getPostLocalCode());
			TimeZoneData timeZoneData = getTimeZoneData(user);
			statement.setInt(7, timeZoneData.getOffset());
			statement.setString(8, timeZoneData.getId());
			statement.setInt(9, (user.isValidated()?1:0));
			statement.setBoolean(10, user.isSuspended());
			statement.setLong(11, user.getPasswordExpireTime());
			if (user.isEndUser())
				statement.setFloat(12, 0);
			else
				statement.setFloat(12, user.getRate());

			statement.setLong(13, user.getId());
			// The WHERE clause uses this DAO's customer id, not user.getCustomerID(), on both the
			// remote and the local pass.
			statement.setLong(14, getCustomerID());
			statement.executeUpdate();
			
			//check if change user between enduser and admins
			User primary = getUser(user.getId(), conn);
			if (primary != null && primary.getRole() != user.getRole()) {
				// Promoting an end user to staff needs a free slot from getStaffLeft(). With none
				// left the method returns null, but the field update above has already run and the
				// stored role is unchanged.
				if (!user.isEndUser() && primary.isEndUser()) {
					int numLeft = getStaffLeft();
					if (numLeft <= 0)
						return null;
				}
				
				//change role
				statement = conn.prepareStatement("update user_t set role_c=? where id_c=?");
				statement.setInt(1, user.getRole());
				statement.setLong(2, user.getId());
				statement.executeUpdate();
				
				// A role change removes every organization link of the user. Without a role
				// change, the links are replaced from user.getOrganizations().
				statement = conn.prepareStatement("delete from fm_user_organization where user_id_c=?");
				statement.setLong(1, user.getId());
				statement.executeUpdate();
			} else
				addUserOrganizations(user, conn);

			//update user group
			addUserGroup(user, conn);
			addUserReplyEmail(user, conn);
			
			// Emails are not edited here; they are reloaded, primary first, so the returned user
			// matches the stored addresses.
			user.setEmails(getUserEmails(user.getId(), conn));
			return user;
		} catch (SQLException sqlEx) {
			_logger.error("", sqlEx);
			return null;
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}
	
	/**
	 * Deletes one address by its row id alone. Returns true once the statement runs, even if no
	 * row matched, and false on an SQL error.
	 */
	public boolean deleteUserEmail(UserEmail userEmail) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("DELETE FROM fm_user_email WHERE ID_C=?");

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, userEmail.getID());
			statement.executeUpdate();
			return true;
		}
		catch(SQLException e) {
			_logger.error(e);
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * Returns null for a null address or on an SQL error; a duplicate address comes back as
	 * ClientException from the private overload.
	 */
	public UserEmail addUserEmail(UserEmail userEmail) throws Exception {
		if (userEmail == null)
			return null;
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			return addUserEmail(userEmail, conn);
		}
		catch(SQLException e) {
			_logger.error(e);
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}
	
	/**
	 * Checks the address under the email's own customer id, then under this DAO's, and then
	 * inserts a row with an id from nextID() and the current time. The generated row id is not
	 * copied into userEmail, so the returned object keeps its previous ID; getUserEmails reads the
	 * stored ids.
	 */
	private UserEmail addUserEmail(UserEmail userEmail, Connection conn) throws Exception {
		PreparedStatement statement = null;
		
		if (userEmailExists(userEmail, conn)) {
			throw new ClientException(ServerUtils.createErrorMessage("email_account", userEmail.getEmail(), "Already_exists"));
		}
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT user_id_c FROM fm_user_email WHERE EMAIL_C=? AND CUSTOMER_ID_C=?");
		statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setString(1, userEmail.getEmail());
		statement.setLong(2, getCustomerID());
		ResultSet rs = statement.executeQuery();
		if (rs.next()) {
			throw new ClientException(ServerUtils.createErrorMessage("email_account", userEmail.getEmail(), "Already_exists"));
		}
	
		sqlBuilder = new StringBuilder();
		sqlBuilder.append("INSERT INTO fm_user_email (ID_C, CUSTOMER_ID_C, user_id_c, EMAIL_C, PRIMARY_C, ADD_TIME_C, VALIDATED_C)" +
				" VALUES(?,?,?,?,?,?,?)");
		statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setLong(1, nextID());
		statement.setLong(2, getCustomerID());
		statement.setLong(3, userEmail.getUser());
		statement.setString(4, userEmail.getEmail());
		statement.setInt(5, (userEmail.isPrimary()?1:0));
		statement.setTimestamp(6, new java.sql.Timestamp((new Date()).getTime()));
		statement.setInt(7, (userEmail.isVerified()?1:0));
		statement.executeUpdate();
		statement.close();
		
		return userEmail;
	}
	
	/**
	 * Uses its own connection; returns null, not an empty list, on an SQL error.
	 */
	public ArrayList<UserEmail> getUserEmails(long userId) {
		Connection conn = null;
		try {
			conn = getConnection();
			return getUserEmails(userId, conn);
		}
		catch(SQLException e) {
			_logger.error(e);
		}
		finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}
	
	/**
	 * Lists the user's addresses under this DAO's customer. Ordering by PRIMARY_C DESC puts the
	 * primary address (1) ahead of the rest (0). A user with no addresses gives an empty list, and
	 * a null connection throws NullPointerException.
	 */
	public ArrayList<UserEmail> getUserEmails(long userId, Connection conn) throws SQLException{
		if (conn == null)
			throw new NullPointerException("Error/ connection null");
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		ArrayList<UserEmail> userEmails = new ArrayList<UserEmail>();
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ID_C, EMAIL_C, PRIMARY_C, VALIDATED_C FROM fm_user_email " +
					"WHERE CUSTOMER_ID_C=? AND USER_id_C=? ORDER BY PRIMARY_C DESC");

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, userId);

			rs = statement.executeQuery();
			
			while(rs.next()) {
				UserEmail userEmail = new UserEmail();
				userEmail.setID(rs.getLong("ID_C"));
				userEmail.setEmail(rs.getString("EMAIL_C"));
				userEmail.setCustomerID(getCustomerID());
				userEmail.setUser(userId);
				userEmail.setPrimary(rs.getInt("PRIMARY_C")==1);
				userEmail.setVerified(rs.getInt("VALIDATED_C")==1);
				userEmails.add(userEmail);
			}
		}
		finally {
			DBUtils.close(null, statement, rs);
		}
		return userEmails;
	}
	
	/**
	 * True when any fm_user_email row holds this exact address under the customer id stored on the
	 * UserEmail.
	 */
	private boolean userEmailExists(UserEmail userEmail, Connection conn) throws SQLException{
		if (conn == null)
			throw new NullPointerException("Error/ connection null");
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ID_C FROM fm_user_email WHERE CUSTOMER_ID_C=? AND EMAIL_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, userEmail.getCustomerID());
			statement.setString(2, userEmail.getEmail());
			rs = statement.executeQuery();
			return rs.next();
		}
		finally {
			DBUtils.close(null, statement, rs);
		}
	}

	/**
	 * Replaces the user's memberships with user.getGroups(), one row per group ID. A null list
	 * leaves the memberships untouched, while an empty list deletes them all and runs an empty
	 * batch. SQL errors are only logged here, while the reply-email and organization helpers throw
	 * them.
	 */
	private void addUserGroup(User user, Connection conn) {
		List<Group> groups = user.getGroups();
		if (groups == null)
			return;
		
		PreparedStatement statement = null;
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("DELETE FROM fm_user_group WHERE USER_id_C=? AND CUSTOMER_ID_C=?");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, user.getId());
			statement.setLong(2, getCustomerID());
			statement.executeUpdate();
			statement.close();
			
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO fm_user_group (CUSTOMER_ID_C, USER_id_C, GROUP_ID_C) VALUES(?,?,?)");
			statement = conn.prepareStatement(sqlBuilder.toString());
			for(Group group : groups) {
				statement.setLong(1, getCustomerID());
				statement.setLong(2, user.getId());
				statement.setLong(3, group.getID());
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement, null);
		}
	}
	
	/**
	 * Same replace pattern for reply-email links: null keeps the existing links, an empty list
	 * clears them, and otherwise one row per ReplyEmail id is batched. SQL errors propagate to the
	 * caller.
	 */
	private void addUserReplyEmail(User user, Connection conn) throws SQLException {
		List<ReplyEmail> res = user.getReplyEmails();
		if (res == null)
			return;
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("delete from fm_user_reply_email where customer_id_c=? and user_id_c=?");
		PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setLong(1, getCustomerID());
		statement.setLong(2, user.getId());
		statement.executeUpdate();
		statement.close();

		sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into fm_user_reply_email (customer_id_c, user_id_c, reply_email_id_c) values(?,?,?)");
		statement = conn.prepareStatement(sqlBuilder.toString());
		for(ReplyEmail re : res) {
			statement.setLong(1, getCustomerID());
			statement.setLong(2, user.getId());
			statement.setLong(3, re.getId());
			statement.addBatch();
		}
		statement.executeBatch();
		statement.close();
	}
	
	/**
	 * Links one reply email to every user of the given role in this customer. User ids are
	 * collected first and then inserted as one batch; nothing here checks for or removes existing
	 * links. The role and customer id are written into the SQL text as numbers.
	 */
	public void addReplyEmailToUsers(ReplyEmail re, Connection conn, int role) {
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select id_c from user_t where role_c=").append(role).append(" and customer_id_c=").append(getCustomerID());
			statement = conn.prepareStatement(sqlBuilder.toString());
			rs = statement.executeQuery();
			List<Long> ids = new ArrayList<Long>();
			while(rs.next())
				ids.add(rs.getLong("id_c"));
			
			if (ids.size() > 0) {
				sqlBuilder = new StringBuilder();
				sqlBuilder.append("insert into fm_user_reply_email (customer_id_c, user_id_c, reply_email_id_c) values(?,?,?)");
				statement = conn.prepareStatement(sqlBuilder.toString());
				for(Long id : ids) {
					statement.setLong(1, getCustomerID());
					statement.setLong(2, id);
					statement.setLong(3, re.getId());
					statement.addBatch();
				}
				statement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}
	
	/**
	 * Passes role code 1 to addReplyEmailToUsers.
	 */
	public void addReplyEmailToAdmins(ReplyEmail re, Connection conn) {
		addReplyEmailToUsers(re, conn, 1);
	}
	
	/**
	 * Passes role code 2 to addReplyEmailToUsers.
	 */
	public void addReplyEmailToAgents(ReplyEmail re, Connection conn) {
		addReplyEmailToUsers(re, conn, 2);
	}
	
	/**
	 * Replaces the user's organization links like the helpers above. The delete and insert use
	 * only user and organization ids, with no customer column.
	 */
	private void addUserOrganizations(User user, Connection conn) throws SQLException {
		List<Organization> organizations = user.getOrganizations();
		if (organizations == null)
			return;

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("delete from fm_user_organization where user_id_c=?");
		PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setLong(1, user.getId());
		statement.executeUpdate();
		statement.close();

		sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into fm_user_organization (user_id_c, organization_id_c) values(?,?)");
		statement = conn.prepareStatement(sqlBuilder.toString());
		for(Organization organization : organizations) {
			statement.setLong(1, user.getId());
			statement.setLong(2, organization.getId());
			statement.addBatch();
		}
		statement.executeBatch();
		statement.close();
	}
	
	/**
	 * Looks up by name or email address without purging unvalidated addresses.
	 */
	public User getUser(String user) {
		return getUser(user, false);
	}
	
	/**
	 * With cleanUnvalidatedEmails set, the lookup first deletes unvalidated addresses older than
	 * eight hours. A name lookup passes id -1, so that purge covers every user of this customer,
	 * not only the one looked up. Returns null when nothing matches or on an SQL error.
	 */
	public User getUser(String user, boolean cleanUnvalidatedEmails) {
		Connection conn = null;
		try {
			conn = getConnection();
			return getUser(user, conn, cleanUnvalidatedEmails);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}
	
	public User getUser(long userId) {
		Connection conn = null;
		try {
			conn = getConnection();
			return getUser(userId, conn);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}
	
	/**
	 * A null name makes the private getUser match on u.id_c.
	 */
	public User getUser(long userId, Connection conn) throws SQLException {
		return getUser((String)null, userId, conn, false);
	}
	
	public User getUser(String user, Connection conn) throws SQLException {
		return getUser(user, conn, false);
	}
	
	/**
	 * The -1 id is unused because a non-null name selects the name-or-email condition.
	 */
	public User getUser(String user, Connection conn, boolean cleanUnvalidatedEmails) throws SQLException {
		return getUser(user, -1, conn, cleanUnvalidatedEmails);
	}
	
	/**
	 * Builds one query that left-joins groups and emails onto the user and folds the rows into a
	 * single User. The join gives one row per group-email pair: two groups and three emails give
	 * six rows. The id-keyed maps make sure each group and email is added only once. Organizations
	 * come from CustomerDao and reply emails from the email DAO, on the same connection.
	 */
	private User getUser(String user, long userId, Connection conn, boolean cleanUnvalidatedEmails) throws SQLException{
		if (cleanUnvalidatedEmails)
			cleanUnvalidatedEmails(conn, userId);
		
		User userObject = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select u.id_c, u.name_c, u.customer_id_c, u.password_c, u.role_c, u.display_name_c, u.photo_c, u.phone_c, u.address_c, u.post_code_c, " +
				"u.post_lcode_c, u.time_offset_c, u.time_zone_id_c, u.validated_c, u.register_date_c, u.suspended_c, u.last_login_c, u.password_expire_c, u.rate_c," +
				" u.language_c, u.super_c, ");
		
		sqlBuilder.append("g.id_c as groupId, g.name_c as groupName, ");
		sqlBuilder.append("e.id_c as emailId, e.email_c, e.primary_c, e.add_time_c, e.validated_c as emailValidated ");
		//from
		sqlBuilder.append("from user_t u ");
		sqlBuilder.append("left join fm_user_group ug on u.id_c=ug.user_id_c " );
		sqlBuilder.append("left join fm_group g on ug.group_id_c=g.id_c " );
		sqlBuilder.append("left join fm_user_email e on (u.id_c=e.user_id_c and u.customer_id_c=e.customer_id_c) ");
		//where
		sqlBuilder.append("where (");
		// A name lookup matches NAME_C or any joined address. When only an address matches, the
		// WHERE clause drops the user's other email rows, so the result carries just that address.
		// A match on the name keeps every address.
		if (user == null)
			sqlBuilder.append("u.id_c=? ");
		else
			sqlBuilder.append("u.name_c=? or e.email_c=? ");
			
		sqlBuilder.append(") and u.customer_id_c=?");

		statement = conn.prepareStatement(sqlBuilder.toString());
		// The two forms bind differently: a name is bound at 1 and 2 with the customer at 3, while
		// an id is bound at 1 with the customer at 2.
		if (user != null) {
			statement.setString(1, user);
			statement.setString(2, user);
			statement.setLong(3, getCustomerID());
		} else {
			statement.setLong(1, userId);
			statement.setLong(2, getCustomerID());
		}
		
		rst = statement.executeQuery();
		List<Group> groups = null;
		Map<Long, Group> id2groups = new HashMap<Long, Group>();
		Map<Long, UserEmail> id2emails = new HashMap<Long, UserEmail>();
		try {
			while(rst.next()) {
				_logger.debug("Found user in db:" + user);
				// Scalar fields come from the first row only; later rows only add groups and
				// emails.
				if (userObject == null) {
					userObject = new User();
					userObject.setId(rst.getLong("id_c"));
					userObject.setName(rst.getString("NAME_C"));
					userObject.setCustomerID(rst.getLong("CUSTOMER_ID_C"));
					userObject.setPassword(rst.getString("PASSWORD_C"));
					userObject.setRole(rst.getInt("ROLE_C"));
					userObject.setDisplayName(rst.getString("DISPLAY_NAME_C"));
					userObject.setPhoto(rst.getString("PHOTO_C"));
					userObject.setPhone(rst.getString("PHONE_C"));
					userObject.setAddress(rst.getString("ADDRESS_C"));
					userObject.setPostCode(rst.getString("POST_CODE_C"));
					userObject.setPostLocalCode(rst.getString("POST_LCODE_C"));
					userObject.setRate(rst.getFloat("rate_c"));
					userObject.setLanguage(rst.getString("language_c"));
					userObject.setSuper(rst.getInt("super_c") == 1);
					
					// A stored zone id is used with its stored offset. Otherwise getTimeZoneData
					// resolves a zone from the object as built so far, and time_offset_c is not
					// read on that path.
					if (rst.getString("time_zone_id_c") != null) {
						//time zone id stored
						TimeZoneData timeZoneData = new TimeZoneData();
						timeZoneData.setOffset(rst.getInt("time_offset_c"));
						timeZoneData.setId(rst.getString("time_zone_id_c"));
						userObject.setTimeZoneData(timeZoneData);
					} else {
						//no time zone id stored, resolve one
						userObject.setTimeZoneData(getTimeZoneData(userObject));
					}
					userObject.setValidated(rst.getShort("VALIDATED_C")==1);
					userObject.setRegisterDate(rst.getTimestamp("REGISTER_DATE_C"));
					userObject.setSuspended(rst.getBoolean("suspended_c"));
					userObject.setLastLogin(rst.getTimestamp("last_login_c"));
					userObject.setPasswordExpireTime(rst.getLong("password_expire_c"));
					// The expiry is a millisecond timestamp. Zero or a negative value, such as the
					// -1 written by changePassword, never marks the password expired; a positive
					// value earlier than now does.
					userObject.setPasswordExpired(userObject.getPasswordExpireTime() > 0 && System.currentTimeMillis() > userObject.getPasswordExpireTime());
					userObject.setOrganizations(DaoManager.getInstance().getCustomerDao().getUserOrganizations(userObject.getId(), conn));
				}

				//set group
				groups = userObject.getGroups();
				long groupID = rst.getLong("groupId");
				// getLong returns 0 for a NULL column, so a group id of 0 means this row came from
				// the left join without a membership.
				if (groupID > 0 && id2groups.get(groupID) == null) {
					if (groups == null) {
						groups = new ArrayList<Group>();
						userObject.setGroups(groups);
					}
					Group group = new Group();
					group.setID(groupID);
					group.setName(rst.getString("groupName"));
					groups.add(group);

					id2groups.put(groupID, group);
				}

				//set email
				List<UserEmail> emails = userObject.getEmails();
				// Same test for addresses: 0 means the row has no email, and the map skips an
				// address already seen on an earlier row.
				long emailID = rst.getLong("emailId");
				if (emailID > 0 && id2emails.get(emailID) == null){
					if (emails == null) {
						emails = new ArrayList<UserEmail>();
						userObject.setEmails(emails);
					}
					
					UserEmail email = new UserEmail();
					email.setID(emailID);
					email.setCustomerID(getCustomerID());
					email.setEmail(rst.getString("EMAIL_C"));
					email.setUser(userObject.getId());
					email.setDate(rst.getTimestamp("ADD_TIME_C"));
					email.setPrimary(rst.getInt("PRIMARY_C")==1);
					email.setVerified(rst.getInt("emailValidated")==1);
					emails.add(email);
					
					id2emails.put(emailID, email);
				}
			}
			
			// Reply emails are loaded once, after all rows have been folded.
			if (userObject != null) {
				userObject.setReplyEmails(DaoManager.getInstance().getEmailDao(getCustomerID()).getUserReplyEmails(userObject.getId(), conn));
			}
		} 
		finally {
			DBUtils.close(null, statement, rst);
		}
		return userObject;
	}
	
	/**
	 * Folds a joined result set into distinct users, appended to users in the order they first
	 * appear. It is the multi-user form of the private getUser loop. It also reads org_id and
	 * org_name, so only queries that join organizations under those aliases can use it. Per-user
	 * maps drop repeated groups, emails and organizations, and a null result set adds nothing.
	 */
	private void getUsersFromResultSet(ResultSet rst, List<User> users) throws SQLException {
		if (rst == null)
			return;
		
		Map<Long, Map<Long, Group>> user2groups = new HashMap<Long, Map<Long, Group>>();
		Map<Long, Map<Long, Organization>> user2organizations = new HashMap<Long, Map<Long, Organization>>();
		Map<Long, Map<Long, UserEmail>> user2emails = new HashMap<Long, Map<Long, UserEmail>>();
		Map<Long, User> id2users = new HashMap<Long, User>();
		
		while(rst.next()) {
			long userId = rst.getLong("id_c");
			User u = id2users.get(userId);
			if (u == null){
				u = new User();
				u.setId(userId);
				u.setName(rst.getString("name_c"));
				u.setCustomerID(rst.getLong("customer_id_c"));
				u.setPassword(rst.getString("password_c"));
				u.setRole(rst.getInt("role_c"));	
				u.setDisplayName(rst.getString("display_name_c"));
				u.setPhoto(rst.getString("photo_c"));
				u.setPhone(rst.getString("phone_c"));
				u.setAddress(rst.getString("address_c"));
				u.setPostCode(rst.getString("post_code_c"));
				u.setPostLocalCode(rst.getString("post_lcode_c"));
				u.setValidated(rst.getInt("validated_c")==1);	
				u.setRate(rst.getFloat("rate_c"));
				u.setSuper(rst.getInt("super_c") == 1);
				if (rst.getString("time_zone_id_c") != null) {
					//time zone id stored
					TimeZoneData timeZoneData = new TimeZoneData();
					timeZoneData.setOffset(rst.getInt("time_offset_c"));
					timeZoneData.setId(rst.getString("time_zone_id_c"));
					u.setTimeZoneData(timeZoneData);
				} else {
					//no time zone id stored, resolve one
					u.setTimeZoneData(getTimeZoneData(u));
				}
				u.setRegisterDate(rst.getTimestamp("register_date_c"));
				u.setSuspended(rst.getBoolean("suspended_c"));
				u.setLastLogin(rst.getTimestamp("last_login_c"));
				// Unlike getUser, this path sets neither passwordExpired nor language.
				u.setPasswordExpireTime(rst.getLong("password_expire_c"));

				users.add(u);
				
				id2users.put(userId, u);
				user2groups.put(userId, new HashMap<Long, Group>());
				user2emails.put(userId, new HashMap<Long, UserEmail>());
				user2organizations.put(userId, new HashMap<Long, Organization>());
			}
			
			List<Group> groups = u.getGroups();
			long groupID = rst.getLong("groupId");
			if (groupID>0 && user2groups.get(u.getId()).get(groupID) == null) {
				if (groups == null){
					groups = new ArrayList<Group>();
					u.setGroups(groups);
				}
				Group group = new Group();
				group.setID(groupID);
				group.setName(rst.getString("groupName"));
				groups.add(group);
				
				user2groups.get(u.getId()).put(groupID, group);
			}
			
			List<UserEmail> emails = u.getEmails();
			long emailID = rst.getLong("emailId");
			if (emailID > 0 && user2emails.get(u.getId()).get(emailID) == null){
				if (emails == null) {
					emails = new ArrayList<UserEmail>();
					u.setEmails(emails);
				}
				
				UserEmail email = new UserEmail();
				email.setID(emailID);
				email.setCustomerID(getCustomerID());
				email.setEmail(rst.getString("email_c"));
				email.setUser(u.getId());
				email.setDate(rst.getTimestamp("add_time_c"));
				email.setPrimary(rst.getInt("primary_c")==1);
				email.setVerified(rst.getInt("emailValidated")==1);
				emails.add(email);
				user2emails.get(u.getId()).put(emailID, email);
			}
			
			List<Organization> organizations = u.getOrganizations();
			long orgId = rst.getLong("org_id");
			if (orgId > 0 && user2organizations.get(u.getId()).get(orgId) == null) {
				if (organizations == null) {
					organizations = new ArrayList<Organization>();
					u.setOrganizations(organizations);
				}
				
				Organization organization = new Organization();
				organization.setId(orgId);
				organization.setName(rst.getString("org_name"));
				organizations.add(organization);
				user2organizations.get(u.getId()).put(orgId, organization);
			}
		}
	}

	/**
	 * Counts distinct user names with the same filters that getUsers applies, so the paging total
	 * matches the page. The filters are the customerID override, the role list, and either the
	 * free-text query with the email_user flag or a UserSearchCondition. Ids below 0 are excluded,
	 * which hides rows such as the one getCustomerVirtualUser creates.
	 */
	private int getNumUsers(SimplePagingConfig simplePagingConfig, UserSearchCondition condition, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rst = null;
		int total = 0;
		
		long customerID = getCustomerID();
		if (simplePagingConfig.getParameter("customerID") != null)
			customerID = Long.parseLong(simplePagingConfig.getParameter("customerID"));
		
		String query = simplePagingConfig.getParameter("query");
		boolean withEmail = Boolean.valueOf(simplePagingConfig.getParameter("email_user")).booleanValue();
		String strRoles = simplePagingConfig.getParameter("roles");
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select count(distinct u.name_c) as cnt from user_t u ");
		
		StringBuilder sqlCondition = new StringBuilder();
		sqlCondition.append("where u.id_c>=0 and u.customer_id_c=").append(customerID);
		List<Integer> roles = new ArrayList<Integer>();
		// roles is a comma-separated list of role codes: "1,2" becomes " and (u.role_c=1 or
		// u.role_c=2)", and empty entries such as the middle one in "1,,2" are skipped.
		if (strRoles != null) {
			String[] rolesArr = strRoles.split(",");
			int role;
			for(String r : rolesArr) {
				if (r == null || r.trim().length() <= 0)
					continue;
				
				role = Integer.parseInt(r);
				roles.add(role);
			}
			if (roles.size() > 0) {
				sqlCondition.append(" and (");
				int n = roles.size();
				for(int i = 0; i < n; i++) {
					sqlCondition.append("u.role_c=").append(roles.get(i));
					if (i < n - 1)
						sqlCondition.append(" or ");
				}
				sqlCondition.append(")");
			}
		}

		if (condition == null) {
			List<String> params = new ArrayList<String>();
			if (query != null) {
				// The name pattern is lowercased, while the display-name test uppercases both
				// sides; query "Sup" binds "%sup%" and "%Sup%".
				sqlCondition.append(" and (u.name_c like ? or upper(u.display_name_c) like upper(?))");
				params.add("%" + query.toLowerCase() + "%");
				params.add("%" + query + "%");
			} 
			// This count query has no email join, so the email_user filter is a subquery here;
			// getUsers filters on its joined e alias instead.
			if (withEmail)		
				sqlCondition.append(" and u.id_c in (select distinct user_id_c from fm_user_email where email_c is not null and email_c <>'') ");
		

			sqlBuilder.append(sqlCondition);
			statement = conn.prepareStatement(sqlBuilder.toString());
			for(int i = 0; i < params.size(); i++)
				statement.setString(i + 1, params.get(i));
		} else {
			// getCount=true makes adjustSearchSql add inner joins for email, group and
			// organization filters, because this count starts from user_t alone.
			Map<Integer, Object> map = adjustSearchSql(condition, sqlBuilder, sqlCondition, true);	
			sqlBuilder.append(sqlCondition);			
			statement = conn.prepareStatement(sqlBuilder.toString());
			for(Map.Entry<Integer, Object> entry : map.entrySet())
				statement.setObject(entry.getKey(), entry.getValue()); 
		}

		rst = statement.executeQuery();
		// get count
		if (rst.next()) {
			total = rst.getInt("cnt");
		}
			
		if (total == 0)
			return total;

		statement.close();
		return total;
		
	}
	
	/**
	 * Loads every user of this customer, with groups, emails and organizations, in one joined
	 * query. There is no paging, no sorting and no u.id_c >= 0 filter, unlike getUsers. On an SQL
	 * error it returns the list as built so far.
	 */
	public List<User> getAllUsers() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<User> users = new ArrayList<User>();
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			
			StringBuilder sqlCondition = new StringBuilder();
			
			StringBuilder sqlFields = new StringBuilder();
			sqlFields.append("select ");
			sqlFields.append("u.id_c, u.name_c, u.customer_id_c, u.password_c, u.role_c, u.display_name_c, u.photo_c, u.phone_c, u.address_c, u.post_code_c, " +
					"u.post_lcode_c, u.time_offset_c, u.time_zone_id_c, u.validated_c, u.register_date_c, u.suspended_c, u.last_login_c, u.password_expire_c, u.rate_c, super_c, ");
			sqlFields.append("g.id_c as groupId, g.name_c as groupName, ");
			sqlFields.append("e.id_c as emailId, e.email_c, e.primary_c, e.add_time_c, e.validated_c AS emailValidated, ");
			sqlFields.append("o.id_c as org_id, o.name_c as org_name ");
			
			sqlBuilder.append("from user_t u ");
			sqlBuilder.append("left join  fm_user_group ug on (u.id_c=ug.user_id_c and u.customer_id_c=ug.customer_id_c) "); 
			sqlBuilder.append("left join fm_group g on ug.group_id_c=g.id_c ");
			sqlBuilder.append("left join fm_user_email e on (e.user_id_c=u.id_c and e.customer_id_c=u.customer_id_c) ");
			sqlBuilder.append("left join fm_user_organization uo on u.id_c=uo.user_id_c ");
			sqlBuilder.append("left join fm_organization o on o.id_c=uo.organization_id_c ");
			
			sqlCondition.append("where u.customer_id_c=").append(getCustomerID());

			sqlBuilder.append(sqlCondition);
			statement = conn.prepareStatement(sqlFields.toString() + sqlBuilder.toString()); 

			rs = statement.executeQuery();
			getUsersFromResultSet(rs, users);
			return users;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return users;
	}
	
	/**
	 * Fills users with one page and returns the total from getNumUsers; a total of 0 returns
	 * before the page query. Paging runs in two stages because the joins repeat each user once per
	 * group, email and organization. An inner query pages over distinct ids in the requested sort,
	 * and the outer query loads every joined row for just those ids.
	 */
	public int getUsers(SimplePagingConfig simplePagingConfig, List<User> users,
			UserSearchCondition condition) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
	
		int total = 0;
		try {
			conn = getConnection();
			total = getNumUsers(simplePagingConfig, condition, conn);
			
			if (total == 0)
				return total;

			// The customer override and role list are parsed again here exactly as in getNumUsers,
			// so both queries apply the same filters.
			long customerID = getCustomerID();
			if (simplePagingConfig.getParameter("customerID") != null)
				customerID = Long.parseLong(simplePagingConfig.getParameter("customerID"));
			
			String query = simplePagingConfig.getParameter("query");
			boolean withEmail = Boolean.valueOf(simplePagingConfig.getParameter("email_user")).booleanValue();
			String strRoles = simplePagingConfig.getParameter("roles");
			List<Integer> roles = new ArrayList<Integer>();
			if (strRoles != null) {
				String[] rolesArr = strRoles.split(",");
				int role;
				for(String r : rolesArr) {
					if (r == null || r.trim().length() <= 0)
						continue;
					
					role = Integer.parseInt(r);
					roles.add(role);
				}
			}
			
			int start = simplePagingConfig.getOffset();
			int limit=  simplePagingConfig.getLimit();
			
			StringBuilder sqlBuilder = new StringBuilder();
			
			StringBuilder sqlCondition = new StringBuilder();
			
			StringBuilder sqlFields = new StringBuilder();
			sqlFields.append("select ");
			sqlFields.append("u.id_c, u.name_c, u.customer_id_c, u.password_c, u.role_c, u.display_name_c, u.photo_c, u.phone_c, u.address_c, u.post_code_c, " +
					"u.post_lcode_c, u.time_offset_c, u.time_zone_id_c, u.validated_c, u.register_date_c, u.suspended_c, last_login_c, password_expire_c, rate_c, super_c, ");
			sqlFields.append("g.id_c as groupId, g.name_c as groupName, ");
			sqlFields.append("e.id_c as emailId, e.email_c, e.primary_c, e.add_time_c, e.validated_c AS emailValidated, ");
			sqlFields.append("o.id_c as org_id, o.name_c as org_name ");
			
			sqlBuilder.append("from user_t u ");
			sqlBuilder.append("left join  fm_user_group ug on (u.id_c=ug.user_id_c and u.customer_id_c=ug.customer_id_c) "); 
			sqlBuilder.append("left join fm_group g on ug.group_id_c=g.id_c ");
			sqlBuilder.append("left join fm_user_email e on (e.user_id_c=u.id_c and e.customer_id_c=u.customer_id_c) ");
			sqlBuilder.append("left join fm_user_organization uo on uo.user_id_c=u.id_c ");
			sqlBuilder.append("left join fm_organization o on o.id_c=uo.organization_id_c ");
			
			sqlCondition.append("where u.id_c >= 0 and u.customer_id_c=").append(customerID);
			if (roles.size() > 0) {
				sqlCondition.append(" and (");
				int n = roles.size();
				for(int i = 0; i < n; i++) {
					sqlCondition.append("u.role_c=").append(roles.get(i));
					if (i < n - 1)
						sqlCondition.append(" or ");
				}
				sqlCondition.append(")");
			}

			// sortField is matched against ServiceConstants.USER_FIELD_NAMES, and the matching
			// index picks the column from USER_FIELDS; no match means no ORDER BY.
			String sortField = simplePagingConfig.getParameter("sortField");			
			String fieldName = null;
			if (sortField != null) {
				int n = ServiceConstants.USER_FIELD_NAMES.length;
				for(int i = 0; i < n; i++) {
					if (ServiceConstants.USER_FIELD_NAMES[i].equals(sortField)) {
						fieldName = USER_FIELDS[i];
						break;
					}
				}
			}
			
			if (condition == null) {
				List<String> params = new ArrayList<String>();
				if (query != null && query.trim().length()>0) {
					sqlCondition.append(" and (u.name_c like ? or upper(u.display_name_c) like upper(?))");
					params.add("%" + query.toLowerCase() + "%");
					params.add("%" + query + "%");
				}
				// Here email_user filters on the joined e alias. The paging subquery carries the
				// same condition, so only users with a non-empty address are paged.
				if (withEmail)
					sqlCondition.append(" and (e.email_c is not null and e.email_c<>'') ");

				// The paging subquery reuses sqlBuilder and sqlCondition as they stand, so it has
				// the same joins, filters and placeholders as the outer query.
				String sqlPaging = SQL.getInstance().getPagingSQL("select distinct u.id_c " + sqlBuilder.toString() + sqlCondition.toString() + 
						applySort(fieldName, simplePagingConfig.getParameter("sortDir")), start, limit);
				// The page's ids are wrapped in a derived table named temp and added to the outer
				// condition. The sort is applied again outside, because the IN test does not carry
				// the subquery's order.
				sqlCondition.append(" and u.id_c in (select distinct id_c from (").append(sqlPaging).append(") temp) ");
				sqlCondition.append(applySort(fieldName, simplePagingConfig.getParameter("sortDir")));
				sqlBuilder.append(sqlCondition);
				statement = conn.prepareStatement(sqlFields.toString() + sqlBuilder.toString());
				//the condition appears in the outer query and again in the paging subquery
				for(int i = 0; i < params.size(); i++) {
					// The outer placeholders come first in the SQL text and the subquery's copies
					// follow. With two parameters, positions 1 and 2 hold the outer values and 3
					// and 4 hold the same values again.
					statement.setString(i + 1, params.get(i));
					statement.setString(i + 1 + params.size(), params.get(i));
				}
			} else {
				// getCount=false makes group and organization filters use IN subqueries, and
				// leaves the email filter to the e alias that is already joined here.
				Map<Integer, Object> map = adjustSearchSql(condition, sqlBuilder, sqlCondition, false);
				applySort(fieldName, simplePagingConfig.getParameter("sortDir"));
				String sqlPaging = SQL.getInstance().getPagingSQL("select distinct u.id_c " + sqlBuilder.toString() + sqlCondition.toString() + 
					applySort(fieldName, simplePagingConfig.getParameter("sortDir")), start, limit);
				sqlCondition.append(" and u.id_c in (select distinct id_c from (").append(sqlPaging).append(") temp) ");
				sqlCondition.append(applySort(fieldName, simplePagingConfig.getParameter("sortDir")));
				sqlBuilder.append(sqlCondition);
								
				statement = conn.prepareStatement(sqlFields.toString() + sqlBuilder.toString());
				for(Map.Entry<Integer, Object> entry : map.entrySet()) {
					statement.setObject(entry.getKey(), entry.getValue());
					// Same doubling as above: a map with three entries binds keys 1 to 3 and then
					// 4 to 6.
					statement.setObject(entry.getKey()+ map.size(), entry.getValue());
				}
			}
			rst = statement.executeQuery();
			
			getUsersFromResultSet(rst, users);
			return total;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		return total;
	}
	
	/**
	 * Builds the ORDER BY suffix. Anything other than "desc", in any case and including null,
	 * sorts ascending. "PHONE_C" with "DESC" gives " order by u.PHONE_C desc", and a null field
	 * gives an empty string.
	 */
	private String applySort(String fieldName, String sortDir) {
		if (fieldName != null) {
			String dir = "desc".equalsIgnoreCase(sortDir) ? "desc" : "asc";
			if (USER_FIELDS[1].equals(fieldName))
				return " order by e." + fieldName + " " + dir;
			if (USER_FIELDS[5].equals(fieldName))
				return " order by " + fieldName + " " + dir;
			return  " order by u." + fieldName + " " + dir;
		}
		
		return "";
	}
	
	/**
	 * Appends UserSearchCondition filters to sqlCondition and returns the placeholder values keyed
	 * by their 1-based position, in the order they were appended. Role 0 and group or organization
	 * id -1 mean no filter. Role, group and organization ids go into the SQL text; the other
	 * values become parameters. A user name "adm" plus a start date give {1: "%adm%", 2: start
	 * timestamp, 3: mark flag}.
	 */
	private Map<Integer, Object> adjustSearchSql(UserSearchCondition condition, StringBuilder sqlBuilder, StringBuilder sqlCondition, boolean getCount) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		if (condition != null) {
	       
			int index = 0;
			if (condition.getRole() != 0)
				sqlCondition.append(" AND u.ROLE_C='").append(String.valueOf(condition.getRole())).append("'");
			if (condition.getUserName() != null) {
				sqlCondition.append(" AND u.NAME_C LIKE ?");
				map.put(++index, "%" + condition.getUserName().toLowerCase() + "%");
			}
			if (condition.getEmail() != null) {
				// Only the count query lacks the e join, so only it adds this inner join; the page
				// query already left-joins fm_user_email as e.
				if (getCount)
					sqlBuilder.append(" INNER JOIN fm_user_email e ON e.USER_id_C=u.id_c ");
				
				sqlCondition.append(" AND e.EMAIL_C LIKE ? ");
				map.put(++index, "%" + condition.getEmail().toLowerCase() + "%");
			}
			if (condition.getDisplayName() != null) {
				sqlCondition.append(" AND UPPER(u.DISPLAY_NAME_C) LIKE UPPER(?)");
				map.put(++index, "%" + condition.getDisplayName() + "%");
			}
			if (condition.getPhone() != null) {
				sqlCondition.append(" AND u.PHONE_C LIKE ?");
				map.put(++index, "%" + condition.getPhone() + "%");
			}
			if (condition.getAddress() != null) {
				sqlCondition.append(" and upper(u.address_c) like upper(?)");
				map.put(++index, "%" + condition.getAddress() + "%");
			}
			if (condition.getPostCode() != null) {
				sqlCondition.append(" and upper(u.post_code_c) like upper(?)");
				map.put(++index, "%" + condition.getPostCode() + "%");
			}
			if (condition.getPostLocalCode() != null) {
				sqlCondition.append(" and upper(u.post_lcode_c) like upper(?)");
				map.put(++index, "%" + condition.getPostLocalCode() + "%");
			}
			if (condition.getGroupID() != -1) {
				if (getCount) {
					sqlBuilder.append(" INNER JOIN fm_user_group ug ON u.id_C=ug.USER_id_C ");
					sqlCondition.append(" AND ug.GROUP_ID_C=").append(condition.getGroupID()).append(" ");
				} else
					sqlCondition.append(" AND u.id_c in (select user_id_c from fm_user_group where group_id_c=").append(condition.getGroupID()).append(")");
			}
			if (condition.getOrganizationId() != -1) {
				if (getCount) {
					sqlBuilder.append(" inner join fm_user_organization uo on uo.user_id_c=u.id_c ");
					sqlCondition.append(" and uo.organization_id_c=").append(condition.getOrganizationId()).append(" ");
				} else {
					sqlCondition.append(" and u.id_c in (select user_id_c from fm_user_organization where organization_id_c=")
						.append(condition.getOrganizationId()).append(") ");
				}
			}
			if (condition.getStartDate() != null) {
				sqlCondition.append(" AND u.REGISTER_DATE_C>=?");
				map.put(++index, new Timestamp(condition.getStartDate().getTime()));
			}
			if (condition.getEndDate() != null) {
				sqlCondition.append(" AND u.REGISTER_DATE_C<=?");
				map.put(++index, new Timestamp(condition.getEndDate().getTime()));				
			}
			
			Date lastLogin = condition.getLastLogin();
			if (lastLogin != null) {
				sqlCondition.append(" and u.last_login_c<=?");
				map.put(++index, new Timestamp(condition.getLastLogin().getTime()));
			}
			
			// mark_c is the last parameter whenever a condition is given: 1 when isSentSpam() is
			// true, otherwise 0.
			sqlCondition.append(" and mark_c=?");
			map.put(++index, condition.isSentSpam() ? 1 : 0);
		}
		
		return map;
	}
	
	/**
	 * Sets VALIDATED_C on this customer's customer_t row. It runs through DBUtils.getConnection()
	 * first when the customer has a positive id and a non-local data source, then on this DAO's
	 * connection. Returns true only when the local update ran; errors are logged and give false.
	 */
	public boolean validateCustomer() {
		Connection conn = null, remoteConn = null;
		PreparedStatement statement = null, remoteStatement = null;
		try {
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
			if (customer.getId() > 0 && !DBUtils.isInLocalDB(customer.getDataSource())) {
				remoteConn = DBUtils.getConnection();
				remoteStatement = remoteConn.prepareStatement("UPDATE customer_t SET VALIDATED_C=1 WHERE CUSTOMER_ID_C=?");
				remoteStatement.setLong(1, getCustomerID());
				remoteStatement.executeUpdate();
			}
	
			conn = getConnection();
			statement = conn.prepareStatement("UPDATE customer_t SET VALIDATED_C=1 WHERE CUSTOMER_ID_C=?");
			statement.setLong(1, getCustomerID());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
			DBUtils.close(remoteConn, remoteStatement, null);
		}
		return false;
	}
	
	/**
	 * Validates the named user on the remote store when the customer is not local, then locally,
	 * and returns only the local result. SQL, digest and naming errors give false; the private
	 * overload throws ClientException for an unknown or already validated name.
	 */
	public boolean validateUser(String userName, boolean createMD5Password) throws Exception {
		Connection conn = null, remoteConn = null;
		ResultSet rst = null;
		PreparedStatement statement = null, remoteStatement = null;
		
		try {
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
			if (customer.getId() > 0 && !DBUtils.isInLocalDB(customer.getDataSource())) {
				remoteConn = DBUtils.getConnection();
				validateUser(remoteConn, userName, createMD5Password);
			}
			
			conn = getConnection();
			return validateUser(conn, userName, createMD5Password);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NoSuchAlgorithmException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
			DBUtils.close(remoteConn, remoteStatement, rst);
		}
		return false;
	}
	
	/**
	 * Reads validated_c first: a missing row or a value of 1 throws ClientException, so a second
	 * validation is reported instead of repeated. With createMD5Password, the stored password is
	 * read and replaced by its MD5 hex digest in the same UPDATE that sets VALIDATED_C. A null
	 * stored password becomes the empty string from toMD5.
	 */
	private boolean validateUser(Connection conn, String userName, boolean createMD5Password) throws Exception {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {				
			statement = conn.prepareStatement("select validated_c from user_t where name_c=? and customer_id_c=?");
			statement.setString(1, userName);
			statement.setLong(2, getCustomerID());
			rs = statement.executeQuery();
			if (!rs.next())
				throw new ClientException(ServerUtils.createErrorMessage("email_account", userName, "Does_not_exist"));
			
			if (rs.getInt("validated_c") == 1) {
				throw new ClientException(ServerUtils.createErrorMessage("Already_validated"));
			}
				
			if (createMD5Password) {
				statement = conn.prepareStatement("SELECT PASSWORD_C FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?");
				statement.setString(1, userName);
				statement.setLong(2, getCustomerID());
				rs = statement.executeQuery();
				String plainPassword = null;
				if (rs.next())
					plainPassword = rs.getString("PASSWORD_C");
				
				statement = conn.prepareStatement("UPDATE user_t SET VALIDATED_C=1, PASSWORD_C=? WHERE NAME_C=? AND CUSTOMER_ID_C=?");
				statement.setString(1, toMD5(plainPassword));
				statement.setString(2, userName);
				statement.setLong(3, getCustomerID());
				statement.executeUpdate();
			}
			else {
				statement = conn.prepareStatement("UPDATE user_t SET VALIDATED_C=1 WHERE NAME_C=? AND CUSTOMER_ID_C=?");
				statement.setString(1, userName);
				statement.setLong(2, getCustomerID());
				statement.executeUpdate();
			}
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NoSuchAlgorithmException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement, rs);
		}
		return false;
	}

	/**
	 * Removes the user_t row by id and customer, then deletes the user's web data directory. For
	 * users who are not end users it also deletes the copies in sub customers. Files and sub
	 * copies are removed whether or not a row matched; the return value only reports whether the
	 * row existed.
	 */
	public boolean deleteUser(User user, User operator) {
		if (user == null)
			return false;

		Connection conn = null;
		PreparedStatement statement = null;
		try {
			// The event is logged before the delete, so it is recorded even when the delete fails.
			EventLogger.getInstance().getLogger(getCustomerID()).addUserLog("delete", user, operator);
			conn = getConnection();
			String sql = "DELETE FROM user_t WHERE ID_C=? AND CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, user.getId());
			statement.setLong(2, getCustomerID());
			int row = statement.executeUpdate();
			deleteRelatedFiles(user);
			
			if (!user.isEndUser())
				deleteSubUsers(user, operator);
			
			return (row > 0) ? true : false;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * Rebuilds only the customer and id of each copy, using the same abs(subId - userId) formula
	 * as addSubUsers, and deletes it through the sub customer's DAO, which logs its own event.
	 */
	private void deleteSubUsers(User user, User operator) {
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
		if (c.isSuper()) {
			List<Customer> subs = DaoManager.getInstance().getCustomerDao().getSubCustomers(c.getId());
			if (subs != null && subs.size() > 0) {
				for(Customer sub : subs) {
					User u = new User();
					u.setCustomerID(sub.getId());
					u.setId(Math.abs(sub.getId() - user.getId()));
					DaoManager.getInstance().getUserDao(sub.getId()).deleteUser(u, operator);
				}
			}
		}
	}
	
	/**
	 * Recursively deletes the directory from ServerConfig.getUserWebDataPath; an IO error is
	 * logged and the caller carries on.
	 */
	private void deleteRelatedFiles(User user) {
		try {
			FileUtils.deleteDirectory(new File(ServerConfig.getInstance().getUserWebDataPath(user)));
		} catch (IOException e) {
			_logger.error("", e);
		}
	}
	
	/**
	 * Stores the password exactly as given, with no hashing here, for the user name within this
	 * customer. It sets password_expire_c to -1, which getUser treats as no expiry.
	 */
	public User changePassword(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "UPDATE user_t" +
					" SET PASSWORD_C=?, password_expire_c=? WHERE NAME_C=? AND CUSTOMER_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, user.getPassword());
			statement.setLong(2, -1);
			statement.setString(3, user.getName());
			statement.setLong(4, getCustomerID());
			statement.executeUpdate();
			return user;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}
	
	/**
	 * Writes the photo path for a user name to the remote store when the customer id is non-zero
	 * and its data source is not local, then locally. The statement variable is reused, so the
	 * remote statement is closed before the local one is prepared.
	 */
	public boolean updatePhoto(String strUser, String photo) {
		Connection conn = null, remoteConn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		try {
			conn = getConnection();
			long customerID = getCustomerID();
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
			
			String sqlUpdate = "UPDATE user_t SET PHOTO_C=? WHERE NAME_C=? AND CUSTOMER_ID_C=?";
			if (customer.getId() != 0 && !DBUtils.isInLocalDB(customer.getDataSource())) {
				remoteConn = DBUtils.getConnection();
				statement = remoteConn.prepareStatement(sqlUpdate);
				statement.setString(1, photo);
				statement.setString(2, strUser);
				statement.setLong(3, getCustomerID());
				statement.executeUpdate();
				statement.close();
			}
			statement = conn.prepareStatement(sqlUpdate);
			statement.setString(1, photo);
			statement.setString(2, strUser);
			statement.setLong(3, getCustomerID());
			statement.executeUpdate();
			return true;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
			DBUtils.close(remoteConn, null, null);
		}
		return false;
	}
	
	/**
	 * Counts the user's tickets with MARK_C=0 in this customer. The connection is chosen here: the
	 * customer's own data source when it is not local, otherwise DBUtils.getConnection(). Errors
	 * give 0.
	 */
	public int getNumTickets(long userId) {
		int num = 0;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			long customerID = getCustomerID();
			if (customerID != 0) {
				Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID);
				if (!DBUtils.isInLocalDB(customer.getDataSource()))
					conn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
				else
					conn = DBUtils.getConnection();
			}
			else
				conn = DBUtils.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT FROM fm_ticket t WHERE t.USER_id_C=?");
			sqlBuilder.append(" AND t.MARK_C=0");
			sqlBuilder.append(" AND t.CUSTOMER_ID_C=").append(customerID);
			
			statement = conn.prepareStatement(sqlBuilder.toString());	
			statement.setLong(1, userId);
			
			rst = statement.executeQuery();
			if (rst.next())
				num = rst.getInt("CNT");
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		return num;
	}

	/**
	 * Deletes the named users in one DELETE; three users give NAME_C=? OR NAME_C=? OR NAME_C=?,
	 * bound in list order. Event logs and file removal then run for every listed user, whether or
	 * not a row matched. Unlike deleteUser, sub customers are not touched. A null or empty list
	 * returns true at once.
	 */
	public boolean deleteUsers(List<User> users, User operator) {
		if (users == null || users.size() <= 0)
			return true;
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			// This method opens DBUtils.getConnection() directly instead of getConnection().
			conn = DBUtils.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("DELETE FROM user_t WHERE CUSTOMER_ID_C=").append(getCustomerID()).append(" ");
			sqlBuilder.append(" AND (");
			int n = users.size();
			for(int i = 0; i < n; i++) {
				sqlBuilder.append("NAME_C=?");
				if (i < n - 1)
					sqlBuilder.append(" OR ");
			}
			sqlBuilder.append(")");
			statement = conn.prepareStatement(sqlBuilder.toString());
			for(int i = 0; i < n; i++)
				statement.setString(i + 1, users.get(i).getName());
			statement.executeUpdate();
			
			for(User user : users) {
				EventLogger.getInstance().getLogger(getCustomerID()).addUserLog("delete", user, operator);
				deleteRelatedFiles(user);
			}
			
			return true;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * forSuper defaults to false, so rows with super_c set are left out.
	 */
	public ArrayList<User> getAllTechnicians(long customerID) {
		return getAllTechnicians(customerID, false);		
	}	

	/**
	 * Lists users of the given customer, which may differ from this DAO's, in roles 0, 1 or 2,
	 * together with their addresses. forSuper selects rows whose super_c is 1, otherwise 0. Users
	 * are keyed by name and addresses by row id, so each user appears once. Any exception is
	 * logged and the partial list is returned.
	 */
	public ArrayList<User> getAllTechnicians(long customerID, boolean forSuper) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		ArrayList<User> technicians = new ArrayList<User>();
		try {
			conn = DBUtils.getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT u.id_c as uid, u.NAME_C, u.validated_c, e.ID_C, e.EMAIL_C, u.super_c ");
			sqlBuilder.append("FROM user_t u ");
			sqlBuilder.append("LEFT JOIN fm_user_email e ON (e.USER_id_C=u.id_C AND e.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sqlBuilder.append("WHERE u.CUSTOMER_ID_C=").append(customerID);
			if (!forSuper)
				sqlBuilder.append(" and super_c=0");
			else
				sqlBuilder.append(" and super_c=1");
			sqlBuilder.append(" AND (");
			sqlBuilder.append("u.ROLE_C=").append(2);
			sqlBuilder.append(" OR u.ROLE_C=").append(1);
			sqlBuilder.append(" OR u.ROLE_C=").append(0);
			sqlBuilder.append(") ");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			rst = statement.executeQuery();

			Map<String, Map<Long, UserEmail>> name2emails = new HashMap<String, Map<Long, UserEmail>>();
			Map<String, User> name2users = new HashMap<String, User>();
			while(rst.next()) {
				String userName = rst.getString("NAME_C");
				User tech = name2users.get(userName);
				// The test comes down to tech == null: the first row for a name creates the user,
				// and later rows only add addresses.
				if (tech == null && (tech == null || tech.getName().equals(userName))){
					tech = new User();
					tech.setId(rst.getLong("uid"));
					tech.setValidated(rst.getInt("validated_c")==1);
					tech.setName(userName);
					tech.setSuper(rst.getInt("super_c") == 1);
					
					technicians.add(tech);
					name2users.put(userName, tech);
					name2emails.put(userName, new HashMap<Long, UserEmail>());
				}
				
				long emailID = rst.getLong("ID_C");
				if (emailID>0 && name2emails.get(userName).get(emailID) == null){
					List<UserEmail> emails = tech.getEmails();
					if (emails == null){
						emails = new ArrayList<UserEmail>();
						tech.setEmails(emails);
					}
					
					UserEmail email = new UserEmail();
					email.setID(emailID);
					// Addresses here carry this DAO's customer id even when the customerID
					// argument differs.
					email.setCustomerID(getCustomerID());
					email.setUser(tech.getId());
					email.setEmail(rst.getString("EMAIL_C"));
					emails.add(email);
					name2emails.get(userName).put(emailID, email);
				}
			}
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		return technicians;
	}

	/**
	 * True when a user_t row with this name exists under this DAO's customer; a null connection
	 * throws NullPointerException.
	 */
	private boolean userExists(String user, Connection conn)
			throws SQLException {
		if (conn == null)
			throw new NullPointerException("Error/ connection null");

		PreparedStatement statement = null;
		ResultSet rst = null;
		
		String sql = "SELECT NAME_C FROM user_t WHERE NAME_C=? AND CUSTOMER_ID_C=?";
		try {
			statement = conn.prepareStatement(sql);
			statement.setString(1, user);
			statement.setLong(2, this.getCustomerID());
			rst = statement.executeQuery();

			if (!rst.next()) {
				return false;

			} else {
				return true;
			}
		} finally {
			DBUtils.close(null, statement, rst);
		}
	}

	/**
	 * Resolves the user's groups by name. An existing group gets its stored ID; an unknown name
	 * becomes a new group with an id from nextID() and this customer, added through CustomerDao.
	 * The user's list is replaced by the resolved groups and null or blank names are dropped, so a
	 * list of only blank names ends up empty. A null or empty list is left as it is.
	 */
	private void checkGroups(User user, Connection conn) throws SQLException {
		List<Group> groups = user.getGroups();
		if (groups == null || groups.size() == 0)
			return;

		PreparedStatement statement = null;
		ResultSet rst = null;
		try {

			String sql = "SELECT ID_C FROM fm_group WHERE CUSTOMER_ID_C=? AND NAME_C=?";
			statement = conn.prepareStatement(sql);
			List<Group> l = new ArrayList<Group>();
			user.setGroups(l);
			for (Group group : groups) {
				if (group.getName() != null && group.getName().trim().length()!=0) {
					statement.setLong(1, getCustomerID());
					statement.setString(2, group.getName());
					rst = statement.executeQuery();
					
					if (rst.next())
						group.setID(rst.getLong("ID_C"));
					else {
						group.setID(this.nextID());
						group.setCustomerID(getCustomerID());
						DaoManager.getInstance().getCustomerDao().addGroup(group);
					}
					l.add(group);
				} 
			}
		} finally {
			DBUtils.close(null, statement, rst);
		}
	}
	
	/**
	 * Returns how many more staff users may be created, as a maximum minus an admin count. The
	 * hosted edition takes the maximum from the preference DAO. The licensed or standard path
	 * takes it from ServerSettings, and in MSP mode counts admins through the common CustomerDao.
	 * A maximum of 10 with 7 admins gives 3; any other configuration gives 0.
	 */
	public int getStaffLeft() {
		if (CommonServlet.getConfig().isHostedEdition()) {
			Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());
			//this edition always reports one staff slot left
			if (customer.getEdition() == 3)
				return 1;
			
			int numUsers = DaoManager.getInstance().getUserDao(getCustomerID()).getAdminCount();
			int maxUsers = DaoManager.getInstance().getPrefDao(getCustomerID()).getMaxStaffCount();
			return maxUsers - numUsers;
		} else if (CommonServlet.getConfig().isLicensed() || !CommonServlet.getConfig().isLicensed() && ServerSettings.getInstance().isStandard()) {	
			int numUsers = ServerSettings.getInstance().isMsp() ? 
				com.common.server.CustomerDao.getInstance().getAdminCount() :
				DaoManager.getInstance().getUserDao(getCustomerID()).getAdminCount();

			int maxUsers = ServerSettings.getInstance().getMaxUserCount();
			return maxUsers - numUsers;
		}
		return 0;
	}
	/**
	 * Imports a list of users. Existing names optionally get display name and phone updated in one
	 * batch, have their groups resolved and take the stored id. New users have their organizations
	 * resolved by name and are inserted through the private addUser. A user that fails is logged
	 * and skipped without stopping the loop.
	 */
	public void bulkAddUsers(List<User> userList, boolean updateExistingUsers) {
		if (userList == null) {
			return;
		}
		
		Connection conn = null;
		PreparedStatement statement = null;
		PreparedStatement updateStatement = null;
		try {
			// The allowance is read once. Each inserted user whose role is not 3 uses one slot;
			// once none are left, such users are skipped without notice, while role-3 users are
			// inserted without limit. With 2 slots and 5 such users, the first 2 are added.
			int numLeft = getStaffLeft();
			conn = getConnection();
			for (User user : userList) {
				if (userExists(user.getName(), conn)) {
					if (updateExistingUsers) {
						if (updateStatement == null) {
							String sql = "UPDATE user_t SET DISPLAY_NAME_C=?, PHONE_C=?" +
								" WHERE NAME_C=? AND CUSTOMER_ID_C=?";
							updateStatement = conn.prepareStatement(sql);
						}
						updateStatement.setString(1, user.getDisplayName());
						updateStatement.setString(2, user.getPhone());
						updateStatement.setString(3, user.getName());
						updateStatement.setLong(4, getCustomerID());
						updateStatement.addBatch();
	
						checkGroups(user, conn);
						// The stored id is copied onto the imported object so that the final group
						// pass writes memberships for the existing user.
						User existing = getUser(user.getName(), conn);
						if (existing != null)
							user.setId(existing.getId());
					}
					continue;
				}
	
				try {
					if (user.getOrganizations() != null && user.getOrganizations().size() > 0) {
						List<Organization> organizations = new ArrayList<Organization>();
						long organizationId;
						// Organizations are matched by name within this customer and unknown names
						// are created; entries without a name are dropped. If none resolve, the
						// user keeps the original list.
						for(Organization organization : user.getOrganizations()) {
							if (organization.getName() == null)
								continue;
							
							organizationId = DaoManager.getInstance().getCustomerDao().getOrganizationId(getCustomerID(), organization.getName(), conn);
							if (organizationId > 0) {
								organization.setId(organizationId);
								organizations.add(organization);
							} else {
								Organization og = DaoManager.getInstance().getCustomerDao().addOrganization(organization, conn);
								if (og != null)
									organizations.add(og);
							}
						}
						if (organizations.size() > 0)
							user.setOrganizations(organizations);
					}
					if (user.getRole() != 3) {
						if (numLeft > 0) {
							addUser(user, conn);
							numLeft--;
						}
					} else
						addUser(user, conn);
				} catch (Exception e) {
					_logger.error("", e);
				}
			}
	
			if (statement != null)
				statement.executeBatch();
			if (updateStatement != null)
				updateStatement.executeBatch();
	
			// Every listed user gets addUserGroup again, including those just inserted; it deletes
			// before inserting, so their rows come out the same.
			for (User user : userList) {
				addUserGroup(user, conn);
			}
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	

	/**
	 * Counts this customer's users whose role is not 3. No row or an exception gives
	 * Integer.MAX_VALUE, which drives getStaffLeft negative so no slot is reported free.
	 */
	public int getAdminCount() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;

		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(NAME_C) AS CNT FROM user_t WHERE ROLE_C<>? ");
			sqlBuilder.append(" AND CUSTOMER_ID_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setInt(1, 3);
			statement.setLong(2, getCustomerID());
			rst = statement.executeQuery();
			if (!rst.next())
				return Integer.MAX_VALUE;
			return rst.getInt("CNT");
		} catch (Exception e) {
			_logger.error(e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or an empty string for null. Each byte is masked with 0xFF so that negative bytes
	 * print as two digits: byte -1 gives "ff", and byte 10 gives "a", padded to "0a".
	 */
	public String toMD5(String s) throws NoSuchAlgorithmException{
		if (s == null)
			return "";
		
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(s.getBytes());
		byte[] messageDigest = digest.digest();

		StringBuffer hexString = new StringBuffer();
		for (byte element : messageDigest) {
			String hex = Integer.toHexString(0xFF & element);
			if (hex.length() == 1)
				hexString.append('0');

			hexString.append(hex);
		}
		return hexString.toString();

	}

	/**
	 * Clears PRIMARY_C on all of the user's addresses and then sets it on the chosen row.
	 * Auto-commit is off, so both updates are committed together. The second update matches the
	 * row id only.
	 */
	public boolean setPrimaryEmail(UserEmail userEmail) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_user_email SET PRIMARY_C=0 WHERE user_id_c=? AND CUSTOMER_ID_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, userEmail.getUser());
			statement.setLong(2, getCustomerID());
			statement.executeUpdate();
			
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_user_email SET PRIMARY_C=1 WHERE ID_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, userEmail.getID());
			statement.executeUpdate();
			
			conn.commit();
			return true;
		}		
		catch(SQLException e) {
			_logger.error(e);
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * Marks one of the user's addresses validated, matching the exact address text. Returns true
	 * when the statement runs, even if nothing matched. Validated addresses are not removed by
	 * cleanUnvalidatedEmails.
	 */
	public boolean validateEmail(User u, String email) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_user_email SET VALIDATED_C=1 WHERE CUSTOMER_ID_C=? AND USER_id_C=? AND EMAIL_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, u.getId());
			statement.setString(3, email);
			statement.executeUpdate();
			return true;
		}		
		catch(SQLException e) {
			_logger.error(e);
		}
		finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * Deletes this customer's unvalidated addresses added more than eight hours ago (8 * 60 * 60 *
	 * 1000 = 28,800,000 ms). A positive userId limits the purge to that user; 0 or -1 covers every
	 * user.
	 */
	private void cleanUnvalidatedEmails(Connection conn, long userId) throws SQLException{
		if (conn == null)
			throw new NullPointerException("Error: connection is null");
		
		PreparedStatement statement = null;
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DELETE FROM fm_user_email WHERE CUSTOMER_ID_C=? AND VALIDATED_C=0 AND ADD_TIME_C<?");
		if (userId > 0)
			sqlBuilder.append(" AND USER_id_C=?");
		statement = conn.prepareStatement(sqlBuilder.toString());

		try {
			long time = System.currentTimeMillis() - 8 * 60 * 60 * 1000;
			statement.setLong(1, getCustomerID());
			statement.setTimestamp(2, new Timestamp(time));		
			if (userId > 0)
				statement.setLong(3, userId);
			statement.executeUpdate();
		}
		finally {
			DBUtils.close(null, statement, null);
		}
	}

	public void applyOrganization(Organization org) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		List<Domain> domains = org.getDomains();
		if (domains == null || domains.size() == 0)
			return;
		
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder sqlCondition = new StringBuilder();

		sqlBuilder.append("select user_id_c from fm_user_email ");
		sqlCondition.append("where customer_id_c=").append(getCustomerID()).append(" and (");

		int n = domains.size();
		for(int i = 0; i < n; i++) {
			sqlCondition.append("email_c like ? ");
			if (i < n - 1)
				sqlCondition.append(" or ");
		}
			
		sqlCondition.append(") ");
		try {
			conn = getConnection();
			statement = conn.prepareStatement(sqlBuilder.append(sqlCondition).toString());
			for(int i = 0; i < n; i++)
				statement.setString(i + 1, "%@" + domains.get(i).getDomain());
			rs = statement.executeQuery();
			
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("insert into fm_user_organization(user_id_c, organization_id_c) values(?,?)");
			statement = conn.prepareStatement(sqlBuilder.toString());
			while(rs.next()) {
				statement.setLong(1, rs.getLong("user_id_c"));
				statement.setLong(2, org.getId());
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
	}
	
	/**
	 * Loads the templates visible to the user and checks each stored ticket against current data.
	 * Assignees that no longer exist are removed, and a missing creator, category or sub category
	 * is set to null. A template whose XML cannot be read, or whose check throws, is deleted and
	 * skipped. For an end user, or with forManagement, only the user's own templates are listed.
	 */
	public ArrayList<TicketTemplate> getTicketTemplates(User user, boolean forManagement) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		/**
		 * What kind of templates the user should see ?
		 * 		Same user templates [user_id_c=user.id]
		 * 		Same group templates [(user_id_c in (select user_id_c from group where group_id_c in (my group ids))]
		 * 		All the agents templates! [type_c=2]
		 */
		ArrayList<TicketTemplate> templates = new ArrayList<TicketTemplate>();
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select id_c, name_c, template_c, type_c from fm_ticket_template where customer_id_c=? ");
			sqlBuilder.append(" and (user_id_c=? ");
			if (!user.isEndUser() && !forManagement) {
				//all agent templates
				sqlBuilder.append(" or type_c=").append(2);
				
				//all templates in my group
				List<Group> groups = user.getGroups();
				if (groups != null && groups.size() > 0) {
					// Group ids are written into the SQL as numbers: groups 4 and 9 give
					// "(type_c=1 and user_id_c in (select user_id_c from fm_user_group where
					// group_id_c=4 or group_id_c=9))".
					sqlBuilder.append(" or (type_c=").append(1)
								.append(" and user_id_c in (select user_id_c from fm_user_group where ");
					int n = groups.size();
					for(int i = 0; i < n; i++) {
						sqlBuilder.append("group_id_c=").append(groups.get(i).getID());
						if (i < n - 1)
							sqlBuilder.append(" or ");
					}
					sqlBuilder.append("))");
				}
			}
			sqlBuilder.append(")");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, user.getId());
			
			rs = statement.executeQuery();
			while(rs.next()) {
				TicketTemplate template = new TicketTemplate();
				long templateID = rs.getLong("id_c");
				template.setID(templateID);
				template.setName(rs.getString("name_c"));
				template.setType(rs.getInt("type_c"));
				String xml = rs.getString("template_c");
				template.setCustomerID(getCustomerID());
				try {
					Ticket ticket = (Ticket)ObjectXMLConvertor.getInstance().fromXML(xml);
					HashSet<User> assignees = ticket.getAssignTechs();
					if (assignees != null && assignees.size() > 0) {
						boolean updateAssignees = false;
						HashSet<User> h = new HashSet<User>();
						// Each assignee is re-read by id. The set is replaced only when at least
						// one assignee is gone; otherwise the deserialized objects are kept.
						for(User u : assignees) {
							User chk = getUser(u.getId());
							if (chk == null)
								updateAssignees = true;
							else
								h.add(chk);
						}
						if (updateAssignees)
							ticket.setAssignTechs(h);
					}
					if (ticket.getCreator() != null) {
						User u = getUser(ticket.getCreator().getId());
						if (u == null)
							ticket.setCreator(null);
					}
					if (ticket.getCategory() != null) {
						TicketCategory c = DaoManager.getInstance().getCategoryDao(getCustomerID()).getCategory(ticket.getCategory().getID());
						if (c == null)
							ticket.setCategory(null);
					} 
						
					if (ticket.getSubCategory() != null) {
						TicketSubCategory c = DaoManager.getInstance().getCategoryDao(getCustomerID()).getSubCategory(ticket.getSubCategory().getID());
						if (c == null)
							ticket.setSubCategory(null);
					}
					template.setTicket(ticket); 
				} catch(Exception e) {
					try {
						statement = conn.prepareStatement("delete from fm_ticket_template where id_c=?");
						statement.setLong(1, templateID);
						statement.executeUpdate();
						continue;
					} catch(Exception e2) {
						_logger.warn("Cannot delete template:" + templateID);
						continue;
					}
				}
				templates.add(template);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
		return templates;
	}
	
	/**
	 * Updates the template when its ID is positive; otherwise it gives it a new id and this
	 * customer and inserts it owned by user. The ticket is stored as XML from ObjectXMLConvertor.
	 * An update leaves the owner and customer columns as stored and does not use user. A null
	 * template or ticket returns null.
	 */
	public TicketTemplate addTicketTemplate(TicketTemplate ticketTemplate, User user) {
		if (ticketTemplate == null || ticketTemplate.getTicket() == null)
			return null;

		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			
			if (ticketTemplate.getID() > 0) {
				sqlBuilder.append("update fm_ticket_template set name_c=?, template_c=?, type_c=? where id_c=?");
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setString(1, ticketTemplate.getName());
				statement.setString(2, ObjectXMLConvertor.getInstance().toXML(ticketTemplate.getTicket()));
				statement.setInt(3, ticketTemplate.getType());
				statement.setLong(4, ticketTemplate.getID());
				statement.executeUpdate();
			} else {
				ticketTemplate.setID(nextID());
				ticketTemplate.setCustomerID(getCustomerID());
				sqlBuilder
						.append("insert into fm_ticket_template (id_c, name_c, customer_id_c, user_id_c, template_c, type_c) values(?, ?, ?, ?, ?, ?)");

				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, ticketTemplate.getID());
				statement.setString(2, ticketTemplate.getName());
				statement.setLong(3, getCustomerID());
				statement.setLong(4, user.getId());
				statement
						.setString(5, ObjectXMLConvertor.getInstance().toXML(ticketTemplate.getTicket()));
				statement.setInt(6, ticketTemplate.getType());
				statement.executeUpdate();				
			}
			return ticketTemplate;
			
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;		
	}
	
	/**
	 * Deletes by template id alone; returns true once the statement runs.
	 */
	public boolean deleteTicketTemplate(long id) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement("delete from fm_ticket_template where id_c=?");
			statement.setLong(1, id);
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/**
	 * Ids are written into one OR list: [3, 8] gives "id_c=3 or id_c=8". A null or empty list
	 * returns true without a query.
	 */
	public boolean deleteTicketTemplates(List<Long> ids) {
		if (ids == null || ids.size() == 0)
			return true;
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_ticket_template where ");
			int n = ids.size();
			for(int i = 0; i < n; i++) {
				sqlBuilder.append("id_c=").append(ids.get(i));
				if (i < n - 1)
					sqlBuilder.append(" or ");
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/**
	 * Loads the views the user may use: the user's own views, plus, unless forManagement, views of
	 * type 2 and type-1 views owned by members of the user's groups. Unlike templates, end users
	 * also get the shared types. Every returned view is given the requesting user, not its owner.
	 * A view whose condition or column XML cannot be read is deleted and skipped.
	 */
	public ArrayList<TicketView> getTicketViews(User user, boolean forManagement) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		ArrayList<TicketView> views = new ArrayList<TicketView>();
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select id_c, name_c, customer_id_c, user_id_c, conditions_c, order_field_c, order_c, group_field_c," +
					" group_order_c, view_columns_c, type_c from fm_ticket_view where customer_id_c=?");
			sqlBuilder.append(" and (user_id_c=? ");
			if (!forManagement) {
				//all ticket views:2
				sqlBuilder.append(" or type_c=").append(2);
				
				//all views in my group
				List<Group> groups = user.getGroups();
				if (groups != null && groups.size() > 0) {
					sqlBuilder.append(" or (type_c=").append(1)
								.append(" and user_id_c in (select user_id_c from fm_user_group where ");
					int n = groups.size();
					for(int i = 0; i < n; i++) {
						sqlBuilder.append("group_id_c=").append(groups.get(i).getID());
						if (i < n - 1)
							sqlBuilder.append(" or ");
					}
					sqlBuilder.append("))");
				}
			}
			sqlBuilder.append(")");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, user.getId());
			rs = statement.executeQuery();
			while(rs.next()) {
				TicketView view = new TicketView();
				
				view.setId(rs.getLong("id_c"));
				view.setName(rs.getString("name_c"));
				view.setCustomerId(getCustomerID());
				view.setUser(user);
				
				String xml = rs.getString("conditions_c");
				String columns = rs.getString("view_columns_c");
                
				view.setCustomerId(getCustomerID());
				view.setOrderField(rs.getString("order_field_c"));
				// order_c and group_order_c hold 1 for descending and anything else for ascending;
				// addTicketView and modifyTicketView write 1 or 0 the same way.
				view.setOrder(rs.getInt("order_c")==1 ? TicketView.Order.DESCENDING : TicketView.Order.ASCENDING);
				view.setGroupField(rs.getString("group_field_c"));
				view.setGroupOrder(rs.getInt("group_order_c")==1 ? TicketView.Order.DESCENDING : TicketView.Order.ASCENDING);
				view.setType(rs.getInt("type_c"));
				
				try {
					TicketSearchCondition condition = (TicketSearchCondition)ObjectXMLConvertor.getInstance().fromXML(xml);
					view.setCondition(condition);
					
					List<String> l = (List<String>)ObjectXMLConvertor.getInstance().fromXML(columns);
					view.setColumns(l);
				} catch(Exception e) {
					statement = conn.prepareStatement("delete from fm_ticket_view where id_c=?");
					statement.setLong(1, rs.getLong("id_c"));
					statement.executeUpdate();
					continue;
				}
				
				views.add(view);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return views;
	}
	
	/**
	 * An id of -1 takes a new one from nextID(). The condition and column list are stored as XML,
	 * and null is returned on an SQL error.
	 */
	public TicketView addTicketView(TicketView view, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			if (view.getId() == -1)
				view.setId(nextID());
			
			sqlBuilder.append("insert into fm_ticket_view (id_c, name_c, customer_id_c, user_id_c, conditions_c, order_field_c, order_c, group_field_c," +
			" group_order_c, view_columns_c, type_c) values(?,?,?,?,?,?,?,?,?,?,?)");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, view.getId());
			statement.setString(2, view.getName());
			statement.setLong(3, getCustomerID());
			statement.setLong(4, user.getId());
			
			String xml = ObjectXMLConvertor.getInstance().toXML(view.getCondition());
			statement.setString(5, xml);
			statement.setString(6, view.getOrderField());
			statement.setInt(7, TicketView.Order.DESCENDING.equals(view.getOrder())?1:0);
			statement.setString(8, view.getGroupField());
			statement.setInt(9, TicketView.Order.DESCENDING.equals(view.getGroupOrder())?1:0);
			
			String columns = ObjectXMLConvertor.getInstance().toXML(view.getColumns());
			statement.setString(10, columns);
			statement.setInt(11, view.getType());
			statement.executeUpdate();
			
			view.setCustomerId(getCustomerID());
			return view;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}
	
	public boolean deleteTicketView(long id) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_ticket_view where id_c=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, id);
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/**
	 * Rewrites every column of the view by id, including the owner, which becomes user; the
	 * customer column is not changed.
	 */
	public TicketView modifyTicketView(TicketView view, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_ticket_view set name_c=?, user_id_c=?, conditions_c=?, order_field_c=?, order_c=?, group_field_c=?, " +
					"group_order_c=?, view_columns_c=?, type_c=? where id_c=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setString(1, view.getName());
			statement.setLong(2, user.getId());
			
			String xml = ObjectXMLConvertor.getInstance().toXML(view.getCondition());
			statement.setString(3, xml);
			statement.setString(4, view.getOrderField());
			statement.setInt(5, TicketView.Order.DESCENDING.equals(view.getOrder())?1:0);
			statement.setString(6, view.getGroupField());
			statement.setInt(7, TicketView.Order.DESCENDING.equals(view.getGroupOrder())?1:0);
			
			String columns = ObjectXMLConvertor.getInstance().toXML(view.getColumns());
			statement.setString(8, columns);
			statement.setInt(9, view.getType());
			statement.setLong(10, view.getId());
			statement.executeUpdate();
			
			return view;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}
	
	/**
	 * Inserts a draft owned by user, taking a new id when its ID is 0 or negative; the data object
	 * is stored as XML in template_c. A null draft or null data returns null.
	 */
	public Draft addDraft(Draft draft, User user) {
		if (draft == null || draft.getData() == null)
			return null;
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			if (draft.getID() <= 0)
				draft.setID(nextID());
			draft.setCustomerID(getCustomerID());
			
			sqlBuilder
					.append("insert into fm_draft (id_c, name_c, customer_id_c, user_id_c, template_c, type_c) values(?, ?, ?, ?, ?, ?)");

			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, draft.getID());
			statement.setString(2, draft.getName());
			statement.setLong(3, getCustomerID());
			statement.setLong(4, user.getId());
			statement
					.setString(5, ObjectXMLConvertor.getInstance().toXML(draft.getData()));
			statement.setInt(6, draft.getType());
			statement.executeUpdate();	
			
			return draft;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}	
	
	/**
	 * Updates name, XML data and type by draft id; the owner column stays as stored.
	 */
	public Draft editDraft(Draft draft, User user) {
		if (draft == null || draft.getData() == null)
			return null;
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_draft set name_c=?, template_c=?, type_c=? where id_c=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setString(1, draft.getName());
			statement
				.setString(2, ObjectXMLConvertor.getInstance().toXML(draft.getData()));
			statement.setInt(3, draft.getType());
			statement.setLong(4, draft.getID());
			statement.executeUpdate();	
			
			return draft;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}
	
	/**
	 * Lists the user's drafts and decodes the XML by type: 1 and 2 as Ticket, 3 and 4 as
	 * TicketComment, 5 as FAQ. Any other type is returned with no data, and a draft whose XML
	 * fails to decode is left out.
	 */
	public ArrayList<Draft> getDrafts(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		ArrayList<Draft> drafts = new ArrayList<Draft>();
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select id_c, name_c, template_c, type_c from fm_draft where customer_id_c=?");
			sqlBuilder.append(" and user_id_c=? ");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, user.getId());
			
			rs = statement.executeQuery();
			while (rs.next()) {
				Draft draft = new Draft();
				long templateID = rs.getLong("id_c");
				draft.setID(templateID);
				draft.setName(rs.getString("name_c"));
				draft.setType(rs.getInt("type_c"));
				String xml = rs.getString("template_c");
				draft.setCustomerID(getCustomerID());
				try {
					switch(draft.getType()) {
					case 1:
					case 2:
						Ticket ticket = (Ticket) ObjectXMLConvertor.getInstance()
								.fromXML(xml);
						draft.setData(ticket);
						break;
					case 3:
					case 4:
						TicketComment comment = (TicketComment) ObjectXMLConvertor.getInstance()
						.fromXML(xml);
						draft.setData(comment);
						break;
					case 5:
						FAQ faq = (FAQ)ObjectXMLConvertor.getInstance().fromXML(xml);
						draft.setData(faq);
						break;
					}
				} catch (Exception e) {
					try {
						statement = conn.prepareStatement("delete from fm_ticket_template where id_c=?");
						statement.setLong(1, templateID);
						statement.executeUpdate();
						continue;
					} catch (Exception e2) {
						_logger.warn("Cannot delete template:" + templateID);
						continue;
					}
				}
				drafts.add(draft);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}

		return drafts;
	}

	/**
	 * Wraps the one draft in a list for deleteDrafts.
	 */
	public boolean deleteDraft(Draft draft) {
		List<Draft> drafts = new ArrayList<Draft>();
		drafts.add(draft);
		return deleteDrafts(drafts);
	}
	
	/**
	 * Collects the attachments of ticket drafts (types 1 and 2) and comment drafts (types 3 and
	 * 4). It removes their records through the ticket DAO and their files through TicketFile, then
	 * deletes the draft rows in one OR list. FAQ drafts add no attachments. The attachment cleanup
	 * runs before the row delete and is not undone if that delete fails.
	 */
	public boolean deleteDrafts(List<Draft> drafts) {
		List<Attach> ticketAttaches = new ArrayList<Attach>();
		List<Attach> commentAttaches = new ArrayList<Attach>();
		List<Long> ids = new ArrayList<Long>();
		for(Draft draft : drafts) {
			switch(draft.getType()) {
			case 1:
			case 2:
				 Ticket ticket = (Ticket) draft.getData();
				 if (ticket.getAttaches() != null)
					 ticketAttaches.addAll(ticket.getAttaches());
				 break;
			case 3:
			case 4:
				 TicketComment comment = (TicketComment) draft.getData();
				 if (comment.getAttaches() != null)
					 commentAttaches.addAll(comment.getAttaches());
				 break;
			}
			ids.add(draft.getID());
		}
		
		DaoManager.getInstance().getTicketDao(getCustomerID()).removeTicketAttachments(ticketAttaches);
		DaoManager.getInstance().getTicketDao(getCustomerID()).removeCommentAttachments(commentAttaches);
		
		TicketFile.deleteDraftFiles(ticketAttaches);
		TicketFile.deleteDraftFiles(commentAttaches);
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_draft where ");
			int n = ids.size();
			for(int i = 0; i < n; i++) {
				sqlBuilder.append("id_c=").append(ids.get(i));
				if (i < n - 1)
					sqlBuilder.append(" or ");
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}
	
	/**
	 * Returns this customer's user with a negative id, creating one when there is none: its id is
	 * the negation of nextID(), its name "virtual" and its role User.ROLE_ENDUSER. The negative id
	 * keeps it out of getUsers and getNumUsers, which filter on u.id_c >= 0. Only id, name,
	 * customer and role are filled in.
	 */
	public User getCustomerVirtualUser() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "select * from user_t where id_c<0 and customer_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			rs = statement.executeQuery();
			if (rs.next()) {
				User user = new User();
				user.setId(rs.getLong("id_c"));
				user.setName(rs.getString("NAME_C"));
				user.setCustomerID(rs.getLong("CUSTOMER_ID_C"));
				user.setRole(rs.getInt("ROLE_C"));
				return user;
			}
				
			User user = new User();
			user.setId(-nextID());
			user.setName("virtual");
			user.setCustomerID(getCustomerID());
			user.setRole(User.ROLE_ENDUSER);
			
			sql = "INSERT INTO user_t (id_c, NAME_C, CUSTOMER_ID_C, ROLE_C, REGISTER_DATE_C) VALUES(?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, user.getId());
			statement.setString(2, user.getName());
			statement.setLong(3, user.getCustomerID());
			statement.setInt(4, user.getRole());
			user.setRegisterDate(Calendar.getInstance().getTime());
			statement.setTimestamp(5, new Timestamp(user
					.getRegisterDate().getTime()));
			statement.executeUpdate();
			return user;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}
	
	/**
	 * Stores a sent-mail record with a new id and the current time as its send date. Returns the
	 * record with its id set, or null on an SQL error.
	 */
	public Sent addSentMail(Sent sent) {
		//save sent mail information
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
	
			String sql = "insert into fm_sent (id_c, customer_id_c, user_id_c, from_c, to_c, cc_c, subject_c, " +
					"link_id_c, type_c, status_c, send_date_c) values(?,?,?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			sent.setId(nextID());
			statement.setLong(1, sent.getId());
			statement.setLong(2, getCustomerID());
			statement.setLong(3, sent.getUserId());
			statement.setString(4, sent.getFrom());
			statement.setString(5, sent.getTo());
			statement.setString(6, sent.getCc());
			statement.setString(7, sent.getSubject());
			statement.setLong(8, sent.getLinkId());
			statement.setInt(9, sent.getType());
			statement.setInt(10, sent.getStatus());
			statement.setTimestamp(11, new java.sql.Timestamp((Calendar.getInstance()).getTime().getTime()));
			statement.executeUpdate();
			return sent;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}
	
	/**
	 * Sets the status of one record, found by id alone.
	 */
	public void updateSentMailStatus(Sent sent, int status) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement("update fm_sent set status_c=? where id_c=?");
			statement.setInt(1, status);
			statement.setLong(2, sent.getId());
			statement.executeUpdate();
			
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Returns the user's record count and fills sentList with one page, newest first. The page SQL
	 * comes from SQL.getInstance() with the config's offset and limit. Both queries filter by user
	 * id only, and a count of 0 returns before the page query.
	 */
	public int getSentMails(SimplePagingConfig simplePagingConfig, List<Sent> sentList, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		int total = 0;
		try {
			conn = getConnection();
			
			statement = conn.prepareStatement("select count(id_c) as cnt from fm_sent where user_id_c=?");
			statement.setLong(1, user.getId());
			rs = statement.executeQuery();			
			if (rs.next()) {}
			total = rs.getInt("cnt");
			if (total == 0)
				return total;

			StringBuilder sqlBuilder = new StringBuilder();			
			sqlBuilder.append("select id_c, from_c, to_c, cc_c, subject_c, link_id_c, type_c, status_c, send_date_c from fm_sent where user_id_c=?");
			sqlBuilder.append(" ORDER BY send_date_c desc");
			
			statement = conn.prepareStatement(SQL
					.getInstance().getPagingSQL(sqlBuilder.toString(), 
							simplePagingConfig.getOffset(), simplePagingConfig.getLimit()));
			statement.setLong(1, user.getId());
			rs = statement.executeQuery();
			
			while (rs.next()) {
				Sent sent = new Sent();
				sent.setId(rs.getLong("id_c"));
				sent.setSubject(rs.getString("subject_c"));
				sent.setFrom(rs.getString("from_c"));
				sent.setTo(rs.getString("to_c"));
				sent.setCc(rs.getString("cc_c"));
				sent.setLinkId(rs.getLong("link_id_c"));
				sent.setType(rs.getInt("type_c"));
				sent.setDate(rs.getTimestamp("send_date_c"));
				sent.setUserId(user.getId());
				sent.setStatus(rs.getInt("status_c"));
				sentList.add(sent);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
		return total;
	}	

	/**
	 * Builds one DELETE over an OR list of ids: [4, 9] gives "id_c=4 or id_c=9".
	 */
	public boolean deleteSentMails(List<Long> ids) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_sent where id_c=");
			boolean first = true;
			for(long id : ids) {
				if (first) {
					first = false;
					sqlBuilder.append(id);
				} else {
					sqlBuilder.append(" or id_c=").append(id);
				}
				
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}		
		return false;
	}
	
	/**
	 * Marks this customer's records that are still STATUS_SENDING and older than one hour as
	 * STATUS_FAILED. The cutoff relies on lenient Calendar normalization: at 12:30 AM, HOUR is 0,
	 * and setting it to -1 rolls back to 11:30 PM of the previous day.
	 */
	public void updateSendingMails() {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();	
			String sql = "update fm_sent set status_c=? where customer_id_c=? and status_c=? and send_date_c<?";
			statement = conn.prepareStatement(sql);
			statement.setInt(1, Sent.STATUS_FAILED);
			statement.setLong(2, getCustomerID());
			statement.setInt(3, Sent.STATUS_SENDING);
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR);
			c.set(Calendar.HOUR, hour - 1);
			Date d = c.getTime();
			statement.setTimestamp(4, new Timestamp(d.getTime()));
			statement.executeUpdate();			
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}		
	}
	
	/**
	 * Stamps the current time as the last login of a user id, with no customer filter, through
	 * DBUtils.getConnection(); errors are thrown to the caller.
	 */
	public void updateLastLogin(long userID) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "UPDATE user_t SET last_login_c=? WHERE id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setLong(2, userID);
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}		
	}
	
	/**
	 * Writes the same expiry timestamp for every user of this customer; a positive value in the
	 * past makes getUser mark them expired.
	 */
	public void updatePasswordExpire(long time) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "UPDATE user_t SET password_expire_c=? WHERE customer_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, time);
			statement.setLong(2, getCustomerID());
			statement.executeUpdate();
		} finally {
			DBUtils.close(conn, statement, null);
		}		
	}
	
	/**
	 * Counts the user's records by status. The array has three entries, sending, succeeded and
	 * failed, only when something is still sending; otherwise it has two, succeeded and failed, so
	 * callers must check its length. Other status values are not counted, and an SQL error gives
	 * {0, 0}.
	 */
	public int[] getNumSentMails(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {	
			int sending = 0;
			int succeed = 0;
			int failure = 0;
			conn = getConnection();		
			
			StringBuilder sqlBuilder = new StringBuilder();			
			sqlBuilder.append("select count(id_c) as cnt, status_c from fm_sent where customer_id_c=? and user_id_c=? group by status_c");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			statement.setLong(2, user.getId());
			
			rs = statement.executeQuery();
			while (rs.next()) {
				int status = rs.getInt("status_c");
				if (status == Sent.STATUS_SENDING)
					sending += rs.getInt("cnt");
				else if (status == Sent.STATUS_SUCCEED)
					succeed  += rs.getInt("cnt");
				else if (status == Sent.STATUS_FAILED)
					failure += rs.getInt("cnt");
			}
			
			if (sending > 0)
				return new int[] {sending, succeed, failure};
			return new int[] {succeed, failure};
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
		return new int[] { 0, 0 };
	}
	
	/**
	 * Returns a one-element array holding the user's draft count, or {0} on error.
	 */
	public int[] getNumDraft(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();		
			StringBuilder sqlBuilder = new StringBuilder();			
			sqlBuilder.append("select count(id_c) as cnt from fm_draft where user_id_c=?");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, user.getId());
			
			rs = statement.executeQuery();
			if (rs.next()) {
				return new int[] {rs.getInt("cnt")};
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		
		return new int[] { 0 };
	}	
	
	/**
	 * Suspends every user of this customer, then lifts the suspension for the first num users by
	 * registration date, oldest first; with num 5, the five earliest registered stay active. The
	 * two updates run as separate statements.
	 */
	public void keepUsers(int num) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();	
			String sql = "update user_t set suspended_c=? where customer_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setBoolean(1, true);
			statement.setLong(2, getCustomerID());
			int all = statement.executeUpdate();
			
			_logger.info("all: " + all);

			sql = "select id_c from user_t where customer_id_c=? order by register_date_c";
			sql = SQL.getInstance().getPagingSQL(sql, 0, num);
			// Parameter 1 is the suspended flag of the outer UPDATE and parameter 2 the customer
			// id inside the paged subquery. The derived table t wraps the page so that the outer
			// UPDATE can select from it.
			sql = "update user_t set suspended_c=? where id_c in (select id_c from (" + sql + ") t)";
			statement = conn.prepareStatement(sql);
			statement.setBoolean(1, false);
			statement.setLong(2, getCustomerID());
			int keep = statement.executeUpdate();
			_logger.info("keep: " + keep);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}		
	}
	
	/**
	 * Counts this customer's unsuspended users whose role is not 3, excluding userID; -1 means no
	 * row came back or an SQL error occurred.
	 */
	public int countActiveAgentsExclude(long userID) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		try {
			conn = getConnection();
			String sql = "SELECT count(id_c) FROM user_t WHERE CUSTOMER_ID_C=? and role_c<>? and suspended_c=? and id_c<>?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getCustomerID());
			statement.setInt(2, 3);
			statement.setBoolean(3, false);
			statement.setLong(4, userID);
			rst = statement.executeQuery();
			if (!rst.next())
				return -1;
			return rst.getInt(1);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		return -1;
	}
	
	/**
	 * Stores the user's language by id and customer; returns true once the update runs.
	 */
	public boolean changeLanguage(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		
		try {
			conn = getConnection();
			
			String sql = "UPDATE user_t SET language_c=? WHERE id_c=? AND customer_id_c=?";
			statement = conn.prepareStatement(sql);
			
			statement.setString(1, user.getLanguage());
			statement.setLong(2, user.getId());
			statement.setLong(3, getCustomerID());

			statement.executeUpdate();
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {	
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

}
