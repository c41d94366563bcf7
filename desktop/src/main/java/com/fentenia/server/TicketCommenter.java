/*
 * Reads and writes ticket comments, their attachments and their time-spent history for one
 * customer, using JDBC connections from the inherited getConnection. Comment text is kept in two
 * places: a short summary column in fm_comment, and the full content handled by TicketFile, which
 * readers load with getComment and writers store with createCommentFile or deleteCommentFile. The
 * read queries join each comment to its author and left-join its attachments, so one comment can
 * span several rows, and consecutive rows with the same comment id are folded into one
 * TicketComment. Adding, updating and removing also reset the ticket's last-commenter column
 * through the private updateLastCommentBy, on the same connection. SQL errors are logged and
 * reported as an empty list, zero, null or false rather than thrown.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.utils.StringUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Each instance is bound to the customer id passed to the Dao4Customer constructor;
 * getCustomerID() is stamped on every User built here and selects the ticket and user DAOs used by
 * the write methods.
 */
public class TicketCommenter extends Dao4Customer
{
	/**
	 * Shared by all instances; every catch block below logs to it with an empty message and the
	 * exception.
	 */
	static Log _logger = LogFactory.getLog(TicketCommenter.class);
	
	public TicketCommenter(long customerID) {
		super(customerID);
	}
	
	/**
	 * Returns every comment of a ticket, best answers first and then oldest first. A null who sees
	 * all comments, while an end user sees only the visible ones. When wholeComment is false only
	 * the stored summary is filled in, which avoids a TicketFile read per comment. On an SQL error
	 * the list holds whatever was built before the failure, possibly nothing.
	 */
	public ArrayList<TicketComment> getAllTicketComments(long ticketID, User who, boolean wholeComment) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		ArrayList<TicketComment> comments = new ArrayList<TicketComment>();
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT c.id_c, c.comment_c, c.visible_c, c.best_c, c.comment_date_c, c.time_spend_c,"); 
			sqlBuilder.append("u.id_c AS userId, u.name_c AS userName, u.display_name_c AS userDisplayName, u.photo_c, u.register_date_c, ");
			sqlBuilder.append("ca.id_c AS attachId, ca.name_c AS attachName, ca.display_name_c as attachDisplayName,  ca.upload_date_c ");
			sqlBuilder.append("FROM fm_comment c ");
			sqlBuilder.append("INNER JOIN user_t u ON (c.user_id_c=u.id_c AND c.customer_id_c=u.customer_id_c) ");
			sqlBuilder.append("LEFT JOIN fm_comment_attach ca ON ca.comment_id_c=c.ID_C ");
			sqlBuilder.append("WHERE ticket_id_c=?");
			// Only the end-user role is filtered; any other role, like a null who, also gets
			// hidden comments.
			if(who != null && who.getRole() == User.ROLE_ENDUSER)
				sqlBuilder.append(" AND visible_c=1");
			// The fold below compares each row's id with the previous row's, so a comment's
			// attachment rows must arrive next to each other.
			sqlBuilder.append(" ORDER BY c.best_c desc, c.comment_date_c asc");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, ticketID);
			rst = statement.executeQuery();
			TicketComment comment = null;
			// Example: comment 7 with two attachments yields two rows with id 7; the first row
			// creates the comment and its first attachment, and the second row only adds the
			// second attachment.
			while(rst.next())
			{
				long id = rst.getLong("id_c"), attachId;
				User user = null;
				// A new comment starts only when the id differs from the previous row's; the same
				// comment object is what a later row attaches to.
				if(comment == null || comment.getID() != id)
				{
					comment = new TicketComment();
					comment.setID(id);
					comment.setTicketID(ticketID);
					user = new User();
					user.setId(rst.getLong("userId"));
					user.setCustomerID(getCustomerID());
					user.setName(rst.getString("userName"));
					user.setDisplayName(rst.getString("userDisplayName"));
					user.setPhoto(rst.getString("photo_c"));
					user.setRegisterDate(rst.getTimestamp("register_date_c"));
					comment.setCommenter(user);
					comment.setTimeSpend(rst.getInt("time_spend_c"));
					if(wholeComment)
						comment.setContent(TicketFile.getComment(comment));
					comment.setSummary(rst.getString("comment_c"));
					comment.setVisible(rst.getInt("visible_c") == 1);
					comment.setDate(rst.getTimestamp("comment_date_c"));
					comment.setBest(rst.getShort("best_c") == 1);
					comments.add(comment);
				}
				
				// The left join gives SQL NULL when a comment has no attachment, and JDBC getLong
				// returns 0 for NULL, so 0 means no attachment here.
				attachId = rst.getLong("attachId");
				if(attachId > 0) 
				{
					ArrayList<Attach> attaches = comment.getAttaches();
					if(attaches == null)
					{
						attaches = new ArrayList<Attach>();
						comment.setAttaches(attaches);
					}
					CommentAttach attach = new CommentAttach();
					attach.setID(attachId);
					attach.setName(rst.getString("attachName"));
					attach.setDisplayName(rst.getString("attachDisplayName"));
					attach.setUploadDate(rst.getTimestamp("upload_date_c"));
					attach.setCommentId(id);
					attaches.add(attach);
				}
			}
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, statement, rst);
		}
		return comments;
	}
			
	/**
	 * Fills the caller's list with one page of a ticket's comments and returns the total number of
	 * matching comments, not the page size. With a null paging config the role defaults to end
	 * user and all rows are read unpaged. Otherwise the role comes from the config's "role"
	 * parameter, and a missing or non-numeric value throws NumberFormatException, which is not
	 * caught here.
	 */
	public int getTicketComments(long ticketID, List<TicketComment> comments, SimplePagingConfig simplePagingConfig) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		int total = 0;
		try 
		{
			int role = simplePagingConfig == null ? User.ROLE_ENDUSER : Integer.parseInt(simplePagingConfig.getParameter("role"));
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			// Counting runs first on fm_comment alone, so the total counts comments, not joined
			// attachment rows.
			sqlBuilder.append("SELECT COUNT(ID_C) AS CNT FROM fm_comment WHERE TICKET_ID_C=?");
			if(role == User.ROLE_ENDUSER) 
				sqlBuilder.append(" AND VISIBLE_C=1");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, ticketID);
			rst = statement.executeQuery();
			if(rst.next()) 
				total = rst.getInt("CNT");
			// With no comments the list is left untouched and the second query is skipped; the
			// finally block still closes the connection.
			if(total == 0) {
				return total;
			}
			statement.close();
			int start, limit;
			// Both fall back to 0 when there is no config, but they are then unused because the
			// query below is not paged.
			start = simplePagingConfig == null ? 0 : simplePagingConfig.getOffset();
			limit = simplePagingConfig == null ? 0 : simplePagingConfig.getLimit();
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("c.ID_C, c.COMMENT_C, c.VISIBLE_C, c.BEST_C, c.COMMENT_DATE_C, c.time_spend_c, "); 
			sqlBuilder.append("u.id_c as userId, u.NAME_C AS userName, u.DISPLAY_NAME_C AS userDisplayName, u.photo_c, u.REGISTER_DATE_C, ");
			sqlBuilder.append("ca.ID_C AS attachId, ca.NAME_C AS attachName, ca.DISPLAY_NAME_C as attachDisplayName,  ca.UPLOAD_DATE_C ");
			sqlBuilder.append("FROM fm_comment c ");
			sqlBuilder.append("INNER JOIN user_t u ON (c.user_id_c=u.id_c AND c.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sqlBuilder.append("LEFT JOIN fm_comment_attach ca ON ca.COMMENT_ID_C=c.ID_C ");
			sqlBuilder.append("WHERE TICKET_ID_C=?");
			if(role == User.ROLE_ENDUSER) 
				sqlBuilder.append(" AND VISIBLE_C=1");
			sqlBuilder.append(" ORDER BY c.BEST_C DESC, c.COMMENT_DATE_C ASC");
			// SQL.getPagingSQL wraps the joined query text, so offset and limit count result rows,
			// one per comment-and-attachment pair.
			statement = conn.prepareStatement(simplePagingConfig == null ? sqlBuilder.toString() : SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit));
			statement.setLong(1, ticketID);
			rst = statement.executeQuery();
			TicketComment comment = null;
			while(rst.next())
			{
				long id = rst.getLong("ID_C"), attachId;
				User user = null;
				if(comment == null || comment.getID() != id)
				{
					comment = new TicketComment();
					comment.setID(id);
					comment.setTicketID(ticketID);
					user = new User();
					user.setCustomerID(getCustomerID());
					user.setId(rst.getLong("userId"));
					user.setName(rst.getString("userName"));
					user.setDisplayName(rst.getString("userDisplayName"));
					user.setPhoto(rst.getString("photo_c"));
					user.setRegisterDate(rst.getTimestamp("register_date_c"));
					comment.setCommenter(user);
					// Unlike getAllTicketComments, full content is always loaded from TicketFile
					// here.
					comment.setContent(TicketFile.getComment(comment));
					comment.setSummary(rst.getString("COMMENT_C"));
					comment.setVisible(rst.getInt("VISIBLE_C") == 1);
					comment.setDate(rst.getTimestamp("COMMENT_DATE_C"));
					comment.setBest(rst.getShort("BEST_C") == 1);
					comment.setTimeSpend(rst.getInt("time_spend_c"));
					comments.add(comment);
				}
				attachId = rst.getLong("attachId");
				if(attachId > 0) 
				{
					ArrayList<Attach> attaches = comment.getAttaches();
					CommentAttach attach = new CommentAttach();
					attach.setID(attachId);
					attach.setName(rst.getString("attachName"));
					attach.setDisplayName(rst.getString("attachDisplayName"));
					attach.setUploadDate(rst.getTimestamp("upload_date_c"));
					attach.setCommentId(id);
					if(attaches == null) {
						attaches = new ArrayList<Attach>();
						comment.setAttaches(attaches);
					}
					attaches.add(attach);
				}
			}
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, statement, rst);
		}
		// On an SQL error this is whatever total was read before the failure, 0 if the count
		// itself failed.
		return total;
	}
	
	/**
	 * Returns the most recently dated comment of a ticket, with no visibility filter, or null when
	 * the ticket has no comments or a query fails. Paging to one row means at most one attachment
	 * is attached to the result.
	 */
	public TicketComment getLastComments(long ticketID) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("c.ID_C, c.COMMENT_C, c.VISIBLE_C, c.BEST_C, c.COMMENT_DATE_C, c.time_spend_c, "); 
			sqlBuilder.append("u.id_c as userId, u.NAME_C AS userName, u.DISPLAY_NAME_C AS userDisplayName, u.photo_c, u.REGISTER_DATE_C, ");
			sqlBuilder.append("ca.ID_C AS attachId, ca.NAME_C AS attachName, ca.DISPLAY_NAME_C as attachDisplayName,  ca.UPLOAD_DATE_C ");
			sqlBuilder.append("FROM fm_comment c ");
			sqlBuilder.append("INNER JOIN user_t u ON (c.user_id_c=u.id_c AND c.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sqlBuilder.append("LEFT JOIN fm_comment_attach ca ON ca.COMMENT_ID_C=c.ID_C ");
			sqlBuilder.append("WHERE TICKET_ID_C=?");
			sqlBuilder.append(" ORDER BY c.COMMENT_DATE_C desc");
			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), 0, 1));
			statement.setLong(1, ticketID);
			rst = statement.executeQuery();
			TicketComment comment = null;
			if(rst.next())
			{
				long id = rst.getLong("ID_C"), attachId;
				User user = null;
				// comment is still null at this point, so this branch always runs on the single
				// row read.
				if(comment == null || comment.getID() != id)
				{
					comment = new TicketComment();
					comment.setID(id);
					comment.setTicketID(ticketID);
					user = new User();
					user.setCustomerID(getCustomerID());
					user.setId(rst.getLong("userId"));
					user.setName(rst.getString("userName"));
					user.setDisplayName(rst.getString("userDisplayName"));
					user.setPhoto(rst.getString("photo_c"));
					user.setRegisterDate(rst.getTimestamp("register_date_c"));
					comment.setCommenter(user);
					comment.setContent(TicketFile.getComment(comment));
					comment.setSummary(rst.getString("COMMENT_C"));
					comment.setVisible(rst.getInt("VISIBLE_C") == 1);
					comment.setDate(rst.getTimestamp("COMMENT_DATE_C"));
					comment.setBest(rst.getShort("BEST_C") == 1);
					comment.setTimeSpend(rst.getInt("time_spend_c"));
				}
				attachId = rst.getLong("attachId");
				if(attachId > 0) 
				{
					ArrayList<Attach> attaches = comment.getAttaches();
					CommentAttach attach = new CommentAttach();
					attach.setID(attachId);
					attach.setName(rst.getString("attachName"));
					attach.setDisplayName(rst.getString("attachDisplayName"));
					attach.setUploadDate(rst.getTimestamp("upload_date_c"));
					attach.setCommentId(id);
					if(attaches == null) {
						attaches = new ArrayList<Attach>();
						comment.setAttaches(attaches);
					}
					attaches.add(attach);
				}
				// Returning inside try still runs the finally block, so resources are closed on
				// this path too.
				return comment;
			}
		}
		catch(SQLException e)
		{
			_logger.error("", e);
			return null;
		}
		finally
		{
			DBUtils.close(conn, statement, rst);
		}
		return null;
	}
	
	/**
	 * Marks a comment as best and sets its ticket's status to closed in two separate updates. The
	 * result is true whenever no SQL error occurs, even if no row matched the comment id. comment
	 * must carry both its id and its ticket id.
	 */
	public boolean chooseBestAnswer(TicketComment comment) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			String sql = "UPDATE fm_comment SET BEST_C=1 WHERE ID_C=" + comment.getID();
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			/* update the ticket status */
			sql = "UPDATE fm_ticket SET STATUS_C=? WHERE ID_C=?";
			statement = conn.prepareStatement(sql);
			// Closing the ticket is tied to choosing the best answer; both use the same
			// connection.
			statement.setShort(1, TicketStatus.STATUS_CLOSED);
			statement.setLong(2, comment.getTicketID());
			statement.executeUpdate();
			return true;
		}
		catch(SQLException e)
		{
			_logger.error("", e);
			return false;
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Makes a comment visible. The result is true only when exactly one row changed, so an unknown
	 * id gives 0 rows and false.
	 */
	public boolean setCommentVisible(long id) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			String sql = "UPDATE fm_comment SET VISIBLE_C=1 WHERE ID_C=" + id;
			statement = conn.prepareStatement(sql);
			int i = statement.executeUpdate();
			return i == 1;
		}
		catch(SQLException e)
		{
			_logger.error("", e);
			return false;
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Errors of any kind are logged and give null, as in updateTicketComment.
	 */
	public TicketComment addTicketComment(TicketComment ticketComment) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			// The ticket's last-modified date is updated first, on the same connection as the
			// insert.
			DaoManager.getInstance().getTicketDao(getCustomerID()).updateTicketLastModifiedDate(ticketComment.getTicketID(), conn);
			// A caller-supplied positive id is kept; otherwise nextID() assigns one before it is
			// used for the row, the file and the attachments.
			if(ticketComment.getID() <= 0)
				ticketComment.setID(nextID());
			String sql = "INSERT INTO fm_comment (ID_C, CUSTOMER_ID_C, USER_id_C, TICKET_ID_C, COMMENT_C, VISIBLE_C, COMMENT_DATE_C, time_spend_c) VALUES(?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticketComment.getID());
			// The customer column comes from the commenter's own customer id, not from this DAO's
			// customer id.
			statement.setLong(2, ticketComment.getCommenter().getCustomerID());
			statement.setLong(3, ticketComment.getCommenter().getId());
			statement.setLong(4, ticketComment.getTicketID());
			// The full content is written to its file before the row is inserted; only a stripped
			// summary goes into the table.
			TicketFile.createCommentFile(ticketComment);
			// HTML tags are removed and the text is cut to its first 56 characters when its
			// trimmed length exceeds 56. Example: a 100-character text keeps characters 0 to 55;
			// two spaces followed by 55 characters (length 57, trimmed 55) is kept whole.
			String summary = StringUtils.stripHtmlTags(ticketComment.getContent());
			if(summary.trim().length() > 56)
				summary = summary.substring(0, 56);
			statement.setString(5, summary);
			statement.setInt(6, ticketComment.isVisible() ? 1 : 0);
			// The comment date is always the current server time; any date already on
			// ticketComment is not stored.
			statement.setTimestamp(7, new Timestamp(Calendar.getInstance().getTime().getTime()));
			statement.setInt(8, ticketComment.getTimeSpend());
			statement.executeUpdate();
			List<Attach> attaches = ticketComment.getAttaches();
			// Attachments keep the ids they already carry, and all are inserted in one batch.
			if(attaches != null && attaches.size() > 0) {
				statement = conn.prepareStatement("INSERT INTO fm_comment_attach (id_c, name_c, display_name_c, upload_date_c, comment_id_c) VALUES(?,?,?,?,?)");
				for(Attach attach: attaches) {
					statement.setLong(1, attach.getID());
					statement.setString(2, attach.getName());
					statement.setString(3, attach.getDisplayName());
					// The upload date is set to now on the caller's Attach object as well as in
					// the row, so the returned comment shows it.
					attach.setUploadDate(Calendar.getInstance().getTime());
					statement.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
					statement.setLong(5, ticketComment.getID());
					statement.addBatch();
				}
				statement.executeBatch();
			}
			// The ticket's last commenter becomes this comment's author.
			updateLastCommentBy(conn, ticketComment, true);
		}
		catch(Exception e)
		{
			_logger.error("", e);
			return null;
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
		return ticketComment;
	}
	
	/**
	 * Rewrites a comment's visibility, summary and time spent, rewrites its content file, and
	 * inserts only the attachments not yet stored. Attachment rows already stored are never
	 * deleted here. Any exception is logged and gives null; otherwise the same ticketComment
	 * object is returned.
	 */
	public TicketComment updateTicketComment(TicketComment ticketComment) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			DaoManager.getInstance().getTicketDao(getCustomerID()).updateTicketLastModifiedDate(ticketComment.getTicketID(), conn);
			String sql = "update fm_comment set visible_c=?, comment_c=?, time_spend_c=? where id_c=?";
			statement = conn.prepareStatement(sql);
			TicketFile.createCommentFile(ticketComment);
			statement.setInt(1, ticketComment.isVisible() ? 1 : 0);
			// Here the summary is the raw content, HTML not stripped, and is cut to 32 characters
			// when its trimmed length exceeds 32. Example: a 40-character text keeps its first 32
			// characters.
			String summary = ticketComment.getContent();
			if(summary.trim().length() > 32)
				summary = summary.substring(0, 32);
			statement.setString(2, summary);
			statement.setInt(3, ticketComment.getTimeSpend());
			statement.setLong(4, ticketComment.getID());
			statement.executeUpdate();
			// The ids already stored for this comment decide, below, which attachments are new.
			statement = conn.prepareStatement("select id_c from fm_comment_attach where comment_id_c=?");
			statement.setLong(1, ticketComment.getID());
			ResultSet rs = statement.executeQuery();
			List<Long> ids = new ArrayList<Long>();
			while(rs.next())
				ids.add(rs.getLong("id_c"));
			List<Attach> attaches = ticketComment.getAttaches();
			if(attaches != null && attaches.size() > 0) {
				statement = conn.prepareStatement("INSERT INTO fm_comment_attach (id_c, name_c, display_name_c, upload_date_c, comment_id_c) VALUES(?,?,?,?,?)");
				for(Attach attach: attaches) {
					// An attachment whose id is already stored is skipped, so resubmitting the
					// full attachment list does not insert duplicates.
					if(ids.contains(attach.getID()))
						continue;
					statement.setLong(1, attach.getID());
					statement.setString(2, attach.getName());
					statement.setString(3, attach.getDisplayName());
					attach.setUploadDate(Calendar.getInstance().getTime());
					statement.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
					statement.setLong(5, ticketComment.getID());
					statement.addBatch();
				}
				statement.executeBatch();
			}
			// The last commenter is set to the comment's author, the same as when adding.
			updateLastCommentBy(conn, ticketComment, true);
		}
		catch(Exception e)
		{
			_logger.error("", e);
			return null;
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
		return ticketComment;
	}
	
	/**
	 * Deletes a comment's row, recomputes the ticket's last commenter, then deletes its content
	 * file. The result is true whenever no SQL error occurs, even if no row matched.
	 */
	public boolean removeTicketComment(TicketComment ticketComment) 
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("DELETE FROM fm_comment WHERE ID_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, ticketComment.getID());
			statement.executeUpdate();
			// This must run after the delete, so the removed comment no longer counts when finding
			// the latest commenter.
			updateLastCommentBy(conn, ticketComment, false);
			TicketFile.deleteCommentFile(ticketComment);
			return true;
		}
		catch(SQLException e)
		{
			_logger.error("", e);
			return false;
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Sets a ticket's last_comment_by_c on the caller's connection, leaving the connection open
	 * for the caller. When adding, it is the comment's author. When removing, it is the author of
	 * the newest remaining comment, or the ticket's own user_id_c when none remain. SQL errors
	 * propagate to the caller.
	 */
	private void updateLastCommentBy(Connection conn, TicketComment ticketComment, boolean adding) throws SQLException
	{
		PreparedStatement statement;
		if(adding)
		{
			String sql = "update fm_ticket set last_comment_by_c=? where id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticketComment.getCommenter().getId());
			statement.setLong(2, ticketComment.getTicketID());
			statement.executeUpdate();
			statement.close();
		}
		else
		{
			// Each user's latest comment date is grouped, and the newest comes first. Example:
			// user 3 last commented at 10:00 and user 5 at 11:00, so the first row is user 5.
			String sql = "select user_id_c, max(comment_date_c) as md from fm_comment where ticket_id_c=? group by user_id_c order by md desc";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticketComment.getTicketID());
			ResultSet rs = statement.executeQuery();
			long uid = -1;
			if(rs.next())
			{
				uid = rs.getLong("user_id_c");
				// The user is loaded through the user DAO on the same connection, and that user's
				// id is what gets stored.
				User u = DaoManager.getInstance().getUserDao(getCustomerID()).getUser(uid, conn);
				sql = "update fm_ticket set last_comment_by_c=? where id_c=?";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, u.getId());
				statement.setLong(2, ticketComment.getTicketID());
				statement.executeUpdate();
			}
			else
			{
				/* There are no comments for this ticket. Set the last commenter to the ticket's owner */
				sql = "update fm_ticket set last_comment_by_c=user_id_c where id_c=?";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, ticketComment.getTicketID());
				statement.executeUpdate();
			}
			statement.close();
		}
	}

	/**
	 * Changes a comment's time spent and records the change in fm_comment_tm. Operator 0 sets the
	 * value, 1 adds to it with NULL counted as 0, and 2 subtracts from it. Example: stored 30,
	 * operator 1 and time 15 gives 45; operator 2 and time 10 gives 20. Any other operator appends
	 * no expression, so the update fails and null is returned.
	 */
	public TimeSpent modifyCommentSpendTime(TimeSpent timeSpent)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("update fm_comment set time_spend_c=");
			if(timeSpent.getOperator() == 0) {
				sqlBuilder.append(timeSpent.getTime());
			} else if(timeSpent.getOperator() == 1) {
				sqlBuilder.append("coalesce(time_spend_c, 0)+").append(timeSpent.getTime());
			} else if(timeSpent.getOperator() == 2) {
				sqlBuilder.append("time_spend_c-").append(timeSpent.getTime());
			}
			sqlBuilder.append(" where id_c=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, timeSpent.getCommentId());
			int i = statement.executeUpdate();
			// When the comment id matches no row, or more than one, nothing is recorded and null
			// is returned.
			if(i != 1)
				return null;
			// The change date is the current time, set on the returned object and stored in the
			// history row.
			timeSpent.setDate(Calendar.getInstance().getTime());
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("insert into fm_comment_tm (comment_id_c, operator_c, tm_c, reason_c, date_c) values(?,?,?,?,?)");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, timeSpent.getCommentId());
			statement.setInt(2, timeSpent.getOperator());
			statement.setInt(3, timeSpent.getTime());
			statement.setString(4, timeSpent.getReason());
			statement.setTimestamp(5, new Timestamp(timeSpent.getDate().getTime()));
			statement.executeUpdate();
			return timeSpent;
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, statement, null);
		}
		return null;
	}
	
	/**
	 * Returns a comment's time-spent changes, newest first, each carrying its operator, amount,
	 * reason and date. The list is empty when there are none or a query fails.
	 */
	public ArrayList<TimeSpent> getTimeSpendHistory(TicketComment comment)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		ArrayList<TimeSpent> l = new ArrayList<TimeSpent>();
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select operator_c, tm_c, reason_c, date_c from fm_comment_tm where comment_id_c=? order by date_c desc");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, comment.getID());
			rs = statement.executeQuery();
			while(rs.next())
			{
				TimeSpent timeSpent = new TimeSpent();
				timeSpent.setCommentId(comment.getID());
				timeSpent.setOperator(rs.getInt("operator_c"));
				timeSpent.setTime(rs.getInt("tm_c"));
				timeSpent.setReason(rs.getString("reason_c"));
				timeSpent.setDate(rs.getTimestamp("date_c"));
				l.add(timeSpent);
			}
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, statement, rs);
		}
		return l;
	}
	
	/**
	 * Loads one comment by id with all of its attachments, or returns null when the id is unknown
	 * or a query fails. Unlike the other reads, the author carries only id and name, the best flag
	 * is not read, and the user join matches on user id alone.
	 */
	public TicketComment getTicketComment(long commentId)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try 
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select c.id_c, c.user_id_c, c.ticket_id_c, c.comment_c, c.visible_c, c.best_c, c.comment_date_c, c.time_spend_c, ");
			sqlBuilder.append("ca.id_c AS attachId, ca.name_c AS attachName, ca.display_name_c as attachDisplayName,  ca.upload_date_c, ");
			sqlBuilder.append("u.id_c as userId, u.name_c as userName ");
			sqlBuilder.append("from fm_comment c ");
			sqlBuilder.append("inner join user_t u on u.id_c=c.user_id_c ");
			sqlBuilder.append("LEFT JOIN fm_comment_attach ca ON ca.comment_id_c=c.ID_C ");
			sqlBuilder.append("where c.id_c=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, commentId);
			rs = statement.executeQuery();
			TicketComment comment = null;
			while(rs.next())
			{
				// Only the first row builds the comment; later rows for the same id only add
				// attachments.
				if(comment == null)
				{
					comment = new TicketComment();
					comment.setID(commentId);
					User user = new User();
					user.setId(rs.getLong("userId"));
					user.setCustomerID(getCustomerID());
					user.setName(rs.getString("userName"));
					comment.setCommenter(user);
					comment.setDate(rs.getTimestamp("comment_date_c"));
					comment.setVisible(rs.getInt("visible_c") == 1);
					comment.setTicketID(rs.getLong("ticket_id_c"));
					comment.setTimeSpend(rs.getInt("time_spend_c"));
					
					comment.setSummary(rs.getString("comment_c"));
					// The summary is set before the file content is loaded, so the comment object
					// is filled in when TicketFile.getComment receives it.
					comment.setContent(TicketFile.getComment(comment));
				}
				long attachId = rs.getLong("attachId");
				if(attachId > 0) 
				{
					ArrayList<Attach> attaches = comment.getAttaches();
					if(attaches == null)
					{
						attaches = new ArrayList<Attach>();
						comment.setAttaches(attaches);
					}
					CommentAttach attach = new CommentAttach();
					attach.setID(attachId);
					attach.setName(rs.getString("attachName"));
					attach.setDisplayName(rs.getString("attachDisplayName"));
					attach.setUploadDate(rs.getTimestamp("upload_date_c"));
					attach.setCommentId(commentId);
					attaches.add(attach);
				}
			}
			return comment;
		}
		catch(SQLException e)
		{
			_logger.error("", e);
		}
		finally
		{
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}
}
