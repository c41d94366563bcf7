/*
 * Copies data from the database reached through ODBUtils into the one reached through DBUtils and
 * the DAOs from DaoManager, one table group per private method, run in a fixed order by run().
 * Each step opens its own connections and reads every row of one source table. It then either
 * queues the rows into a JDBC batch on the target connection, or builds data objects grouped by
 * customer id and hands them to that customer's DAO. Later steps look up users, categories and
 * tickets through the DAOs or the target connection, so the order in run() matters. The steps
 * share no state but the logger.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.ODBUtils;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.FAQ;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class DBMigration {

	/**
	 * Shared by every step. Each catch logs the exception with an empty message, so a failure ends
	 * only that step and run() goes on to the next one.
	 */
	static Log _logger = LogFactory.getLog(DBMigration.class);

	/**
	 * Several steps look up users by lowercased name through the user DAO: userGroup, userEmail,
	 * ticket and comment. user() runs before all of them, group() before userGroup() and
	 * category() before ticket(). ticket() comes before comment() and faq(), which look up or
	 * refer to tickets. No step returns or throws a checked failure, so a logged error in one step
	 * does not stop the steps after it.
	 */
	public static void run() {
		user();
		category();
		group();
		userGroup();
		smtp();
		supportMail();
		userEmail();
		ticket();
		customAttribute();
		customProperty();
		comment();
		faq();
		pref();
	}

	/**
	 * Reads every user_t row and groups the resulting User objects by customer id, so each
	 * customer's user DAO gets a single bulkAddUsers call. For rows with customer ids 7, 7 and 9,
	 * the map ends as {7: [u1, u2], 9: [u3]} and two bulk calls are made. Nothing is written until
	 * the whole result set has been read, so an SQLException while reading leaves every customer
	 * unwritten.
	 */
	private static void user() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from user_t");
			rs = statement.executeQuery();
			Map<Long, List<User>> map = new HashMap<Long, List<User>>();
			while(rs.next()) {
				long customerId = rs.getLong("customer_id_c");
				List<User> userList = map.get(customerId);
				if(userList == null) {
					userList = new ArrayList<User>();
					map.put(customerId, userList);
				}
				User user = new User();
				user.setName(rs.getString("name_c"));
				user.setCustomerID(rs.getLong("customer_id_c"));
				user.setPassword(rs.getString("password_c"));
				user.setRole(rs.getInt("role_c"));
				user.setDisplayName(rs.getString("display_name_c"));
				user.setPhoto(rs.getString("photo_c"));
				user.setMark(rs.getInt("mt_c"));
				// Only the stored value 1 counts as validated. 0, NULL (which getInt reads as 0)
				// or any other number becomes false.
				user.setValidated(rs.getInt("validated_c") == 1);
				user.setRegisterDate(rs.getTimestamp("register_date_c"));
				userList.add(user);
			}
			for(Map.Entry<Long, List<User>> entry : map.entrySet()) {
				DaoManager.getInstance().getUserDao(entry.getKey()).bulkAddUsers(entry.getValue(), true);
			}
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Copies fm_group rows column for column, keeping the source id_c, so group ids stored in
	 * other rows, such as those copied by userGroup(), keep their values.
	 */
	private static void group() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_group");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement("INSERT INTO fm_group (ID_C, CUSTOMER_ID_C, NAME_C) VALUES(?,?,?)");
			rs = statement.executeQuery();
			// Tracks whether any row was queued. With an empty source table the batch is never
			// executed.
			boolean hasGroup = false;
			while (rs.next()) {
				hasGroup = true;
				newStatement.setLong(1, rs.getLong("id_c"));
				newStatement.setLong(2, rs.getLong("customer_id_c"));
				newStatement.setString(3, rs.getString("name_c"));
				newStatement.addBatch();
			}
			if (hasGroup) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			// Both connections are closed whether the copy finished or failed. A batch that was
			// queued but not yet executed when an exception was thrown is not sent.
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Copies user-to-group links, replacing the stored user name with the id of the matching user
	 * in that customer's user DAO. Names are lowercased before the lookup, so a source row holding
	 * "AdminUser" is matched against "adminuser".
	 */
	private static void userGroup() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_user_group");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement("INSERT INTO fm_user_group (CUSTOMER_ID_C, USER_id_C, GROUP_ID_C) VALUES(?,?,?)");
			rs = statement.executeQuery();
			boolean hasGroup = false;
			while (rs.next()) {
				long customerId = rs.getLong("customer_id_c");
				String userName = rs.getString("user_name_c");
				User u = null;
				if(userName != null) {
					u = DaoManager.getInstance().getUserDao(customerId).getUser(userName.toLowerCase());
				}
				// Rows with a null name or no matching user are dropped without logging, so a link
				// is copied only when the user can be found through the DAO that user() filled.
				if(u == null) {
					continue;
				}
				hasGroup = true;
				newStatement.setLong(1, customerId);
				newStatement.setLong(2, u.getId());
				// The group id is read and bound as a string, leaving any conversion to the target
				// column type to the driver.
				newStatement.setString(3, rs.getString("group_id_c"));
				newStatement.addBatch();
			}
			if (hasGroup) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Copies SMTP settings row for row, keeping id_c unchanged, so the smtp_id_c values that
	 * supportMail() copies keep the same numbers. The password column is passed through exactly as
	 * read.
	 */
	private static void smtp() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_smtp_t");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement(
					"INSERT INTO fm_smtp_t(id_c, server_c, port_c, from_c, username_c, password_c, secure_c, customer_id_c) VALUES(?,?,?,?,?,?,?,?)");
			rs = statement.executeQuery();
			boolean hasSmtp = false;
			while (rs.next()) {
				hasSmtp = true;
				newStatement.setLong(1, rs.getLong("id_c"));
				newStatement.setString(2, rs.getString("server_c"));
				newStatement.setInt(3, rs.getInt("port_c"));
				newStatement.setString(4, rs.getString("from_c"));
				newStatement.setString(5, rs.getString("username_c"));
				newStatement.setString(6, rs.getString("password_c"));
				// getBoolean reads a NULL column as false, so a missing secure flag becomes an
				// insecure setting in the target.
				newStatement.setBoolean(7, rs.getBoolean("secure_c"));
				newStatement.setLong(8, rs.getLong("customer_id_c"));
				newStatement.addBatch();
			}
			if (hasSmtp) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Copies support mailbox rows. Unlike smtp(), no id_c column is written. smtp_id_c is read
	 * with getLong, so a NULL reference is stored as 0.
	 */
	private static void supportMail() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_support_email_t");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement(
					"INSERT INTO fm_support_email_t(email_c, customer_id_c, setting_c, smtp_server_c,  smtp_user_c, smtp_id_c) VALUES(?,?,?,?,?,?)");
			rs = statement.executeQuery();
			boolean hasMail = false;
			while (rs.next()) {
				hasMail = true;
				newStatement.setString(1, rs.getString("email_c"));
				newStatement.setLong(2, rs.getLong("customer_id_c"));
				newStatement.setString(3, rs.getString("setting_c"));
				newStatement.setString(4, rs.getString("smtp_server_c"));
				newStatement.setString(5, rs.getString("smtp_user_c"));
				newStatement.setLong(6, rs.getLong("smtp_id_c"));
				newStatement.addBatch();
			}
			if (hasMail) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Copies user email addresses, swapping the stored user name for the id of the user found by
	 * lowercased name in the customer's user DAO. Rows without a resolvable user are skipped, as
	 * in userGroup(). The source id_c, add time and the primary and validated flags are carried
	 * over unchanged, with the flags kept as integers rather than turned into booleans.
	 */
	private static void userEmail() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_user_email");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement(
					"INSERT INTO fm_user_email (ID_C, CUSTOMER_ID_C, user_id_c, EMAIL_C, PRIMARY_C, ADD_TIME_C, VALIDATED_C) VALUES(?,?,?,?,?,?,?)");
			rs = statement.executeQuery();
			boolean hasMail = false;
			while (rs.next()) {
				User u = null;
				String userName = rs.getString("user_name_c");
				long customerId = rs.getLong("customer_id_c");
				if(userName != null) {
					u = DaoManager.getInstance().getUserDao(customerId).getUser(userName.toLowerCase());
				}
				if(u == null) {
					continue;
				}
				hasMail = true;
				newStatement.setLong(1, rs.getLong("id_c"));
				newStatement.setLong(2, customerId);
				newStatement.setLong(3, u.getId());
				newStatement.setString(4, rs.getString("email_c"));
				newStatement.setInt(5, rs.getInt("primary_c"));
				newStatement.setTimestamp(6, rs.getTimestamp("add_time_c"));
				newStatement.setInt(7, rs.getInt("validated_c"));
				newStatement.addBatch();
			}
			if (hasMail) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Copies categories and their sub-categories into two batches on the same target connection.
	 * The sub-categories of each category are fetched through the category DAO using the source
	 * connection, so they come from the source tables, and each one is bound to its parent's id_c.
	 * The category batch runs before the sub-category batch, so parent rows are written first.
	 */
	private static void category() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		PreparedStatement newStatement2 = null;

		try {
			
			conn = ODBUtils.getConnection();
			newConn = DBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_category");
			rs = statement.executeQuery();
			
			newStatement = newConn.prepareStatement(
					"INSERT INTO fm_category (ID_C, CATEGORY_C, CUSTOMER_ID_C, DESCRIPTION_C) VALUES(?,?,?,?)");
			
			newStatement2 = newConn.prepareStatement(
					"INSERT INTO fm_sub_category (ID_C, CATEGORY_C, CATEGORY_ID_C, DESCRIPTION_C) VALUES(?,?,?,?)");
			
			boolean hasCat = false;
			boolean hasSub = false;
			while (rs.next()) {
				hasCat = true;
				long customerId = rs.getLong("customer_id_c");
				TicketCategory category = new TicketCategory();
				category.setID(rs.getLong("id_c"));
				category.setCategory(rs.getString("category_c"));
				category.setCustomerID(customerId);
				// deleted_c sets the object's deleted flag, but the insert below writes only the
				// id, name, customer id and description.
				category.setDeleted(rs.getInt("deleted_c") == 1);
				category.setDescription(rs.getString("description_c"));
				
				newStatement.setLong(1, category.getID());
				newStatement.setString(2, category.getCategory());
				newStatement.setLong(3, category.getCustomerID());
				newStatement.setString(4, category.getDescription());
				newStatement.addBatch();
				
				List<TicketSubCategory> subCategories = DaoManager.getInstance().getCategoryDao(
						customerId).getSubCategories(category.getID(), conn);
				// A null or empty list adds nothing. hasSub becomes true once any category has at
				// least one sub-category and then stays true for the rest of the loop.
				if(subCategories != null && subCategories.size() > 0) {
					hasSub = true;
					for(TicketSubCategory sub : subCategories) {
						newStatement2.setLong(1, sub.getID());
						newStatement2.setString(2, sub.getCategory());
						newStatement2.setLong(3, category.getID());
						newStatement2.setString(4, sub.getDescription());
						newStatement2.addBatch();
					}
					
				}
			}
			
			if(hasCat) {
				newStatement.executeBatch();
			}
			
			if(hasSub) {
				newStatement2.executeBatch();
			}
			
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			// The first DBUtils.close passes no connection, so only the category statement is
			// closed there. The second call closes the sub-category statement and the shared
			// target connection.
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(null, newStatement, null);
			DBUtils.close(newConn, newStatement2, null);
		}
	}

	/**
	 * Builds Ticket objects from fm_ticket and resolves each one's creator, assignee, status,
	 * type, category and sub-category. It groups them by customer and adds each through addTicket
	 * together with its creator. Status, type, category and sub-category are read through the
	 * ticket reader on the target connection, so these lookups see what earlier steps wrote there.
	 */
	private static void ticket() {
		Connection conn = null;
		Connection newConn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			Map<Long, List<Ticket>> map = new HashMap<Long, List<Ticket>>();
			conn = ODBUtils.getConnection();
			newConn = DBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_ticket");
			rs = statement.executeQuery();
			while (rs.next()) {

				Long customerId = rs.getLong("customer_id_c");

				List<Ticket> ticketsList = map.get(customerId);
				if (ticketsList == null) {
					ticketsList = new ArrayList<Ticket>();
					map.put(customerId, ticketsList);
				}

				Ticket ticket = new Ticket();
				ticket.setID(rs.getLong("id_c"));
				ticket.setCustomerID(customerId);
				ticket.setSubject(rs.getString("subject_c"));
				ticket.setDescription(rs.getString("description_c"));
				// The creator is first looked up with the name exactly as stored. The lowercased
				// lookup below replaces it whenever that finds a user, and the row is skipped only
				// when both lookups leave it null.
				ticket.setCreator(DaoManager.getInstance().getUserDao(customerId)
						.getUser(rs.getString("user_name_c")));
				ticket.setMailBox(rs.getString("MAIL_BOX_C"));
				ticket.setMarkAs(rs.getShort("MARK_C"));
				ticket.setDueDate(rs.getTimestamp("DUE_DATE_C"));
				ticket.setIsNew(rs.getInt("IS_NEW_C") == 1);
				ticket.setCreateDate(rs.getTimestamp("CREATE_DATE_C"));
				ticket.setLastModifiedDate(rs.getTimestamp("LAST_MODIFIED_DATE_C"));
				ticket.setPriority(rs.getShort("PRIORITY_C"));

				String creator = rs.getString("user_name_c");
				if (creator != null) {
					User u = DaoManager.getInstance().getUserDao(customerId).getUser(creator.toLowerCase());
					if (u != null) {
						ticket.setCreator(u);
					}
				}
				if (ticket.getCreator() == null) {
					// A row whose creator cannot be resolved is skipped. Reading continues with
					// the following rows.
					continue;
				}

				// A null or unknown assignee leaves the assigned technician unset. It does not
				// skip the row.
				String assignTo = rs.getString("assign_to_c");
				if (assignTo != null) {
					User u = DaoManager.getInstance().getUserDao(customerId)
							.getUser(assignTo.toLowerCase());
					if (u != null) {
						ticket.setAssignTech(u);
					}
				}
				
				// status_c is read as a long and narrowed to short for the reader call. A small
				// value such as 4 passes through unchanged.
				short statusId = (short)rs.getLong("status_c");
				TicketStatus status = DaoManager.getInstance().getTicketDao(customerId)
						.getTicketReader().getTicketStatus(statusId, newConn);
				ticket.setStatus(status);
				
				long typeId = rs.getLong("type_c");
				TicketType type = DaoManager.getInstance().getTicketDao(customerId)
						.getTicketReader().getTicketType(typeId, newConn);
				ticket.setType(type);
				
				long categoryId = rs.getLong("category_id_c");
				TicketCategory category = DaoManager.getInstance().getTicketDao(customerId)
						.getTicketReader().getTicketCategory(categoryId, newConn);
				ticket.setCategory(category);
				
				long subCategoryId = rs.getLong("sub_category_id_c");
				TicketSubCategory subCategory = DaoManager.getInstance().getTicketDao(customerId)
						.getTicketReader().getTicketSubCategory(categoryId, subCategoryId, newConn);
				ticket.setSubCategory(subCategory);
				
				ticketsList.add(ticket);
			}
			// Tickets are written only after the whole source table has been read. An exception
			// from addTicket ends the loop, leaving tickets already added in place and the rest
			// unwritten.
			for(Map.Entry<Long, List<Ticket>> entry : map.entrySet()) {
				for(Ticket ticket : entry.getValue()) {
					DaoManager.getInstance().getTicketDao(entry.getKey()).addTicket(ticket, ticket.getCreator());
				}
			}
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, null, null);
		}

	}

	/**
	 * Migrates ticket replies. Each comment is tied to its commenter by lowercased name and to its
	 * ticket by the stored ticket_id_c, grouped by customer, and then passed one at a time to that
	 * customer's ticket DAO through replyTicket.
	 */
	private static void comment() {
		Connection conn = null;
		Connection newConn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			Map<Long, List<TicketComment>> map = new HashMap<Long, List<TicketComment>>();
			conn = ODBUtils.getConnection();
			newConn = DBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_comment");
			rs = statement.executeQuery();
			while (rs.next()) {
				long customerId = rs.getLong("customer_id_c");
				
				List<TicketComment> commentList = map.get(customerId);
				if(commentList == null) {
					commentList = new ArrayList<TicketComment>();
					map.put(customerId, commentList);
				}
				
				TicketComment comment = new TicketComment();
				comment.setID(rs.getLong("id_c"));
				comment.setContent(rs.getString("comment_c"));
				
				String commenter = rs.getString("user_name_c");
				if (commenter != null) {
					User u = DaoManager.getInstance().getUserDao(customerId)
							.getUser(commenter.toLowerCase());
					if (u != null) {
						comment.setCommenter(u);
					}
				}
				if (comment.getCommenter() == null) {
					// As in ticket(), a row with an unresolved commenter is skipped. Reading
					// continues with the following rows.
					continue;
				}
				comment.setTicketID(rs.getLong("ticket_id_c"));
				// A visible_c of 1 makes the reply visible. Every other value, including NULL read
				// as 0, hides it.
				comment.setVisible(rs.getInt("visible_c") == 1);
				comment.setDate(rs.getTimestamp("comment_date_c"));
				commentList.add(comment);
			}
			for(Map.Entry<Long, List<TicketComment>> entry : map.entrySet()) {
				for(TicketComment comment : entry.getValue()) {
					DaoManager.getInstance().getTicketDao(entry.getKey()).replyTicket(comment);
				}
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, null, null);
		}
	}

	/**
	 * Rebuilds custom attribute definitions per customer and adds each one through the ticket
	 * DAO's custom attribute handler. This step also catches Exception, so a runtime failure
	 * inside the DAO is logged here instead of propagating out of run() and stopping the later
	 * steps.
	 */
	private static void customAttribute() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_custom_attribute");
			rs = statement.executeQuery();
			Map<Long, List<CustomAttribute>> map = new HashMap<Long, List<CustomAttribute>>();
			while (rs.next()) {
				long customerId = rs.getLong("customer_id_c");
				List<CustomAttribute> attributeList = map.get(customerId);
				if(attributeList == null) {
					attributeList = new ArrayList<CustomAttribute>();
					map.put(customerId, attributeList);
				}
				CustomAttribute attribute = new CustomAttribute();
				attribute.setID(rs.getLong("id_c"));
				attribute.setName(rs.getString("name_c"));
				attribute.setCustomerID(customerId);
				// type_c is read as a short. For required_c, only the value 1 makes the attribute
				// required.
				attribute.setType(rs.getShort("type_c"));
				attribute.setRequired(rs.getInt("required_c") == 1);
				attribute.setDefaultValue(rs.getString("default_value_c"));
				attributeList.add(attribute);
			}
			for(Map.Entry<Long, List<CustomAttribute>> entry : map.entrySet()) {
				for(CustomAttribute attribute : entry.getValue()) {
					DaoManager.getInstance().getTicketDao(entry.getKey()).getTicketCustomAttributer().addCustomAttribute(attribute);
				}
			}
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Copies per-ticket custom attribute values in one batch, keeping id_c, ticket_id_c and
	 * custom_attr_id_c as stored, so each value refers to its ticket and attribute by the source
	 * ids. Like customAttribute(), it also catches Exception, so any failure is only logged.
	 */
	private static void customProperty() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_custom_property");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement(
					"INSERT INTO fm_custom_property (ID_C, TICKET_ID_C, CUSTOM_ATTR_ID_C, VALUE_C) VALUES(?,?,?,?)");
			rs = statement.executeQuery();
			boolean hasProperty = false;
			while (rs.next()) {
				hasProperty = true;
				newStatement.setLong(1, rs.getLong("id_c"));
				newStatement.setLong(2, rs.getLong("ticket_id_c"));
				newStatement.setLong(3, rs.getLong("custom_attr_id_c"));
				newStatement.setString(4, rs.getString("value_c"));
				newStatement.addBatch();
			}
			if (hasProperty) {
				newStatement.executeBatch();
			}
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}
	}

	/**
	 * Builds FAQ entries per customer and adds them through the FAQ DAO. An entry is linked to a
	 * ticket when its row names one that the ticket DAO's getTicketSummary can return.
	 */
	private static void faq() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_faq");
			Map<Long, List<FAQ>> map = new HashMap<Long, List<FAQ>>();
			rs = statement.executeQuery();
			while (rs.next()) {
				long customerId = rs.getLong("customer_id_c");
				List<FAQ> faqList = map.get(customerId);
				if(faqList == null) {
					faqList = new ArrayList<FAQ>();
					map.put(customerId, faqList);
				}
				FAQ faq = new FAQ();
				faq.setID(rs.getLong("id_c"));
				faq.setCustomerID(rs.getLong("customer_id_c"));
				faq.setQuestion(rs.getString("q_c"));
				faq.setAnswer(rs.getString("a_c"));
				faq.setVisible(rs.getInt("visible_c") == 1);
				long ticketId = rs.getLong("ticket_id_c");
				// getLong reads SQL NULL as 0, so a NULL or 0 ticket_id_c leaves the FAQ without a
				// ticket. A positive id that the DAO cannot find does the same, and in every case
				// the FAQ is still added.
				if (ticketId > 0) {
					Ticket ticket = DaoManager.getInstance().getTicketDao(customerId).getTicketSummary(ticketId);
					if (ticket != null) {
						faq.setTicket(ticket);
					}
				}
				faqList.add(faq);
			}
			for(Map.Entry<Long, List<FAQ>> entry : map.entrySet()) {
				for(FAQ faq : entry.getValue()) {
					DaoManager.getInstance().getFAQDao(entry.getKey()).addFAQ(faq);
				}
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Copies global preference rows as customer id, type and value triples. No id column is
	 * written, and an empty source table skips the batch entirely.
	 */
	private static void pref() {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection newConn = null;
		PreparedStatement newStatement = null;
		try {
			conn = ODBUtils.getConnection();
			statement = conn.prepareStatement("select * from fm_global_pref");
			newConn = DBUtils.getConnection();
			newStatement = newConn.prepareStatement("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES(?,?,?)");
			boolean hasPref = false;
			rs = statement.executeQuery();
			while (rs.next()) {
				hasPref = true;
				newStatement.setLong(1, rs.getLong("customer_id_c"));
				newStatement.setInt(2, rs.getInt("type_c"));
				newStatement.setString(3, rs.getString("value_c"));
				newStatement.addBatch();
			}
			if(hasPref) {
				newStatement.executeBatch();
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (NamingException e) {
			_logger.error("", e);
		} finally {
			ODBUtils.close(conn, statement, rs);
			DBUtils.close(newConn, newStatement, null);
		}

	}
}
