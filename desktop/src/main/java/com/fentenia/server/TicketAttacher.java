/*
 * Reads, adds and deletes attachment records for tickets and for ticket comments, kept in two
 * tables, fm_ticket_attach and fm_comment_attach, keyed by ticket or comment id. Most lookups come
 * in pairs: the overload without a connection opens one, delegates to the overload that takes one,
 * and closes it afterwards. getAllTicketAttaches merges a ticket's own attachments with those of
 * all its comments into one list of the shared Attach type. Inserts go out as one batch per call,
 * and removal builds a single delete over the given ids. Most read failures are logged and become
 * null, empty or partial results, while insert failures are rethrown unchecked.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.ServerUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.TicketAttach;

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

public class TicketAttacher extends Dao4Customer
{
	/**
	 * Every SQLException caught in this class is logged here with an empty message before the
	 * method falls back to its own result.
	 */
	private static Log _logger = LogFactory.getLog(TicketAttacher.class);
	/**
	 * The customer id is handed to Dao4Customer; no method in this class reads it back.
	 */
	public TicketAttacher(long customerID){
		super(customerID);
	}
	/**
	 * Get tickets's attaches.
	 */
	public List<TicketAttach> getTicketAttaches(long ticketId){		
		Connection conn = null;
		try 
		{			
			// Null comes back only when opening this connection fails; once one is open, the
			// two-argument overload handles its own SQL errors and always returns a list, possibly
			// empty.
			conn = getConnection();
			return getTicketAttaches(ticketId, conn);			
		} catch(SQLException e){
			_logger.error("", e);
			return null;
		} finally{
			DBUtils.close(conn, null, null);
		}
	}
	/**
	 * Get tickets's attaches.
	 */
	public List<TicketAttach> getTicketAttaches(long ticketID, Connection conn) {
		// A null connection is rejected with a ClientException even though the query below opens a
		// connection of its own, so callers must still pass a non-null one.
		if (conn == null) {
			throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
		}
		PreparedStatement statement= null;
		ResultSet rst = null;
		// Also returned from the catch block, so a query failure gives the caller whatever rows
		// were read before the error rather than null.
		List<TicketAttach> _attaches = new ArrayList<TicketAttach>();
		try 
		{
			// queries on an own connection, so the caller's connection stays open
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("ta.id_c, ta.name_c, ta.display_name_c, ta.upload_date_c from fm_ticket_attach ta ");
			sqlBuilder.append("WHERE ta.ticket_id_c=? ");		
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, ticketID);
			rst = statement.executeQuery();
			while(rst.next()){					
				TicketAttach attach = new TicketAttach();
				attach.setID(rst.getLong("id_c"));
				attach.setUploadDate(rst.getTimestamp("upload_date_c"));
				attach.setName(rst.getString("name_c"));
				attach.setDisplayName(rst.getString("display_name_c"));			
				// The ticket id comes from the argument, not the row, because the WHERE clause
				// already fixes it for every row.
				attach.setTicketId(ticketID);
				_attaches.add(attach);						
			}							
		} catch(SQLException e){
			_logger.error("", e);
			return _attaches;
		} finally{
			DBUtils.close(conn, statement, rst);
		}
		return _attaches;
	}
	
	/**
	 * Get comment's attaches.
	 */
	public List<CommentAttach> getCommentAttaches(long commentId){		
		Connection conn = null;
		try 
		{			
			// Same split as getTicketAttaches: null here means the connection could not be opened,
			// and any later SQL error yields a list instead.
			conn = getConnection();
			return getCommentAttaches(commentId, conn);			
		} catch(SQLException e){
			_logger.error("", e);
			return null;
		} finally{
			DBUtils.close(conn, null, null);
		}
	}
	
	/**
	 * Get comment's attaches.
	 */
	public List<CommentAttach> getCommentAttaches(long commentId, Connection conn) {
		if (conn == null) {
			throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
		}
		PreparedStatement statement= null;
		ResultSet rst = null;
		List<CommentAttach> attaches = new ArrayList<CommentAttach>();
		try {
			// queries on an own connection, so the caller's connection stays open
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("ca.id_c, ca.name_c, ca.display_name_c, ca.upload_date_c from fm_comment_attach ca ");
			sqlBuilder.append("WHERE ca.comment_id_c=? ");		
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, commentId);
			rst = statement.executeQuery();
			while(rst.next()){					
				CommentAttach attach = new CommentAttach();
				attach.setID(rst.getLong("id_c"));
				attach.setUploadDate(rst.getTimestamp("upload_date_c"));
				attach.setName(rst.getString("name_c"));
				attach.setDisplayName(rst.getString("display_name_c"));			
				// The comment id is copied from the argument; every row matched the WHERE clause
				// on that id.
				attach.setCommentId(commentId);
				attaches.add(attach);						
			}							
		} catch(SQLException e){
			_logger.error("", e);
			return attaches;
		} finally{
			DBUtils.close(conn, statement, rst);
		}
		return attaches;	
	}
	
	
	/**
	 * get the list of TicketCommnet's attachments
	 * @param ticketId - ticket id
	 * @param conn - database connection
	 * @return attaches
	 * @throws Exception
	 */
	public List<CommentAttach> getTicketCommentAttaches(long ticketId, Connection conn) throws Exception{
		if (conn == null) {
			throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
		}
		List<CommentAttach> attaches = new ArrayList<CommentAttach>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select a.id_c, a.name_c, a.display_name_c, a.upload_date_c, a.comment_id_c ");
		sqlBuilder.append("from fm_comment_attach a ");
		// One query covers the attachments of every comment on the ticket, instead of one
		// getCommentAttaches call per comment, so each row keeps its own comment_id_c to tell the
		// comments apart.
		sqlBuilder.append("where a.comment_id_c in (select comment_id_c from fm_comment where ticket_id_c=?) ");
			
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
		// There is no catch here: an SQLException propagates to the caller, after the finally
		// block has closed the statement and result set.
		statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setLong(1, ticketId);
		rs = statement.executeQuery();
		while(rs.next()){
			CommentAttach attach = new CommentAttach();
			attach.setID(rs.getLong("id_c"));
			attach.setName(rs.getString("name_c"));
			attach.setDisplayName(rs.getString("display_name_c"));
			attach.setUploadDate(rs.getTimestamp("upload_date_c"));
			attach.setCommentId(rs.getLong("comment_id_c"));
			attaches.add(attach);
		}
		}finally{
			// Only the statement and result set are passed for closing; the connection belongs to
			// the caller and stays open.
			DBUtils.close(null, statement, rs);
		}
		
		return attaches;
	}
	
	
	/**
	 * Get All attaches with ticket & its comments
	 * @param ticketId - ticket ID
	 * @return - list of ticket attaches
	 * @throws Exception
	 */
	public List<Attach> getAllTicketAttaches(long ticketId) throws Exception{
		Connection conn = null;
		try{
			// Nothing is caught, so any exception from either lookup reaches the caller, and the
			// connection is still closed in the finally block.
			conn = this.getConnection();
			return this.getAllTicketAttaches(ticketId, conn);
		}finally{
			DBUtils.close(conn, null, null);
		}
	}

	
	/**
	 * Get All attaches with ticket & its comments
	 * @param ticketId - ticket ID
	 * @param conn - database connection
	 * @return - list of ticket attaches
	 * @throws Exception
	 */
	public List<Attach> getAllTicketAttaches(long ticketId, Connection conn) 
	throws Exception{
		if (conn == null) {
			throw new ClientException(ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
		}
		
		List<Attach> attaches = new ArrayList<Attach>();
		
		// Ticket attachments come first in the merged list, then comment attachments; for example,
		// two on the ticket and one on a comment give three entries with the comment's at index 2.
		List<TicketAttach> ticketAttaches = this.getTicketAttaches(ticketId, conn);
		// Unlike getTicketAttaches, this runs on the passed connection itself, and its SQL errors
		// are not caught but thrown out of this method.
		List<CommentAttach> commentAttaches = this.getTicketCommentAttaches(ticketId, conn);
		
		if(ticketAttaches != null)
			attaches.addAll(ticketAttaches);
		if(commentAttaches != null)
			attaches.addAll(commentAttaches);
		
		return attaches;
	}
	
	
	/**
	 * Get ticket attach.
	 */
	public TicketAttach getTicketAttach(long attachID){		
		Connection conn = null;
		PreparedStatement statement= null;
		ResultSet rst = null;		
		try 
		{					
			conn = getConnection();
			statement = conn.prepareStatement("SELECT name_c, display_name_c, upload_date_c, ticket_id_c FROM fm_ticket_attach WHERE id_c=?");
			statement.setLong(1, attachID);
			rst = statement.executeQuery();
			// An unknown id returns null, as does a database error caught below.
			if(!rst.next()){
				return null;
			}
			TicketAttach attach = new TicketAttach();
			attach.setID(attachID);
			attach.setName(rst.getString("name_c"));
			attach.setDisplayName(rst.getString("display_name_c"));			
			attach.setUploadDate(rst.getTimestamp("upload_date_c"));
			// The ticket id is read from the row, so the caller learns which ticket owns the
			// attachment it asked for by id alone.
			attach.setTicketId(rst.getLong("ticket_id_c"));
			return attach;
		} catch(SQLException e){
			_logger.error("", e);
		} finally{
			DBUtils.close(conn, statement, rst);
		}
		return null;
	}
	
	/**
	 * Get comment attach.
	 */
	public CommentAttach getCommentAttach(long attachID){		
		Connection conn = null;
		PreparedStatement statement= null;
		ResultSet rst = null;		
		try 
		{					
			conn = getConnection();
			statement = conn.prepareStatement("SELECT name_c, display_name_c, upload_date_c, comment_id_c FROM fm_comment_attach WHERE id_c=?");
			statement.setLong(1, attachID);
			rst = statement.executeQuery();
			// An unknown id returns null, the same result as a caught database error.
			if(!rst.next()){
				return null;
			}
			CommentAttach attach = new CommentAttach();
			attach.setID(attachID);
			attach.setName(rst.getString("name_c"));
			attach.setDisplayName(rst.getString("display_name_c"));			
			attach.setUploadDate(rst.getTimestamp("upload_date_c"));
			attach.setCommentId(rst.getLong("comment_id_c"));
			return attach;
		} catch(SQLException e){
			_logger.error("", e);
		} finally{
			DBUtils.close(conn, statement, rst);
		}
		return null;
	}
	
	/**
	 * Add ticket attachments.
	 */
	public void addTicketAttach(long ticketId, List<Attach> attaches){	
		// A null or empty list returns at once, before any connection is opened.
		if(attaches == null || attaches.size() == 0){
			return;
		}
		
		Connection conn = null;
		PreparedStatement statement= null;						
		try 
		{		
			conn = getConnection();
			statement = conn
			.prepareStatement("INSERT INTO fm_ticket_attach (ID_C, NAME_C, DISPLAY_NAME_C, UPLOAD_DATE_C, ticket_id_c) VALUES(?,?,?,?,?)");			
			for(Attach attach : attaches)
			{
				// -1 marks an attachment not yet stored; it gets a fresh id from nextID(), which
				// is written back into the caller's object, while any other id is inserted as
				// given.
				if(attach.getID() == -1)
				{
					attach.setID(nextID());
				}
				// The upload date is overwritten with the current time, replacing whatever the
				// caller set, and that same date is bound as the timestamp, so the object and the
				// row agree.
				attach.setUploadDate(Calendar.getInstance().getTime());
				statement.setLong(1, attach.getID());
				statement.setString(2, attach.getName());
				statement.setString(3, attach.getDisplayName());
				statement.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
				statement.setLong(5, ticketId);
				statement.addBatch();
			}
			// All rows are sent together here; nothing reaches the database before this call.
			statement.executeBatch();
		} catch(SQLException e){
			_logger.error("", e);
			// Rethrown unchecked so callers without a throws clause still see the failure; ids and
			// dates assigned in the loop remain on the caller's objects.
			throw new RuntimeException(e);
		} finally{
			DBUtils.close(conn, statement, null);
		}
	}
	/**
	 * Add comment attachments.
	 */
	public void addCommentAttach(long commentId, List<Attach> attaches){	
		if(attaches == null || attaches.size() == 0){
			return;
		}
		
		Connection conn = null;
		PreparedStatement statement= null;						
		try 
		{		
			conn = getConnection();
			statement = conn
			.prepareStatement("INSERT INTO fm_comment_attach (ID_C, NAME_C, DISPLAY_NAME_C, UPLOAD_DATE_C, comment_id_c) VALUES(?,?,?,?,?)");			
			for(Attach attach : attaches)
			{
				// Same id and date rules as addTicketAttach, but rows are written to the comment
				// table under the given comment id.
				if(attach.getID() == -1)
				{
					attach.setID(nextID());
				}
				attach.setUploadDate(Calendar.getInstance().getTime());
				statement.setLong(1, attach.getID());
				statement.setString(2, attach.getName());
				statement.setString(3, attach.getDisplayName());
				statement.setTimestamp(4, new Timestamp(attach.getUploadDate().getTime()));
				statement.setLong(5, commentId);
				statement.addBatch();
			}
			statement.executeBatch();
		} catch(SQLException e){
			_logger.error("", e);
			throw new RuntimeException(e);
		} finally{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Remove ticket's attachments.
	 */
	public boolean removeTicketAttachments(List<Attach> removedAttachments){		
		// Null or empty input counts as a successful removal, and no connection is opened.
		if(removedAttachments == null || removedAttachments.size() == 0){
			return true;
		}
		Connection conn = null;
		PreparedStatement statement= null;			
		try
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_ticket_attach where ");
			int n = removedAttachments.size();
			// Joins one id_c test per attachment with OR; ids 5 and 9 give delete from
			// fm_ticket_attach where id_c=5 or id_c=9. The loop runs at least once, so the WHERE
			// clause is never left empty.
			for (int i = 0; i < n; i++)
			{
				sqlBuilder.append("id_c=").append(removedAttachments.get(i).getID());
				if (i < n - 1) {
					sqlBuilder.append(" or ");
				}
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			// True means the delete ran, not that any row matched.
			return true;
		} 
		catch (SQLException e)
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
	 * Remove comment's attachments.
	 */
	public boolean removeCommentAttachments(List<Attach> removedAttachments){		
		if(removedAttachments == null || removedAttachments.size() == 0){
			return true;
		}
		Connection conn = null;
		PreparedStatement statement= null;			
		try
		{
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from fm_comment_attach where ");
			int n = removedAttachments.size();
			// Builds the same OR chain as removeTicketAttachments, against the comment table.
			for (int i = 0; i < n; i++)
			{
				sqlBuilder.append("id_c=").append(removedAttachments.get(i).getID());
				if (i < n - 1) {
					sqlBuilder.append(" or ");
				}
			}
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.executeUpdate();
			return true;
		} 
		catch (SQLException e)
		{
			_logger.error("", e);
			return false;
		} 
		finally
		{
			DBUtils.close(conn, statement, null);
		}
	}
}
