/*
 * Stores ticket labels for one customer and links them to tickets. A label is a row in fm_label
 * plus one link row: fm_customer_label for labels shared across the customer, or fm_user_label for
 * a user's own labels. addLabel picks the path by label subtype, and the two read methods join on
 * the matching link table. New labels are marked by ID -1, get an ID from nextID, and have their
 * two inserts run in one transaction. Labels are attached to tickets through fm_ticket_label,
 * singly with applyLabel or in bulk with applyLabels. Every method opens its own connection,
 * closes it in finally, and logs SQL errors instead of throwing them.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * <p>Title: LabelDao.java</p>
 */
public class LabelDao extends Dao4Customer
{
	/**
	 * Shared by every method: each SQLException is logged here and turned into a null, false or
	 * partially filled result rather than rethrown.
	 */
	private static Log _logger = LogFactory.getLog(TicketWriter.class);
	
	/**
	 * The customer ID goes to Dao4Customer and comes back through getCustomerID to scope the
	 * lookups and link rows below.
	 */
	public LabelDao(long customerID)
	{
		super(customerID);
	}
	
	/**
	 * Undoes any uncommitted work and turns auto-commit back on when a method left the connection
	 * in manual-commit mode; after a successful commit the rollback finds nothing to undo.
	 * Transactional methods call it before DBUtils.close so the connection is not closed while
	 * still in manual-commit mode with pending inserts.
	 */
	private static void resetConnection(Connection conn)
	{
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		}
	}
	
	/**
	 * Dispatches on the runtime subtype; any other subtype, or null (instanceof is false for
	 * null), gives null without touching the database.
	 */
	public TicketLabel addLabel(TicketLabel label)
	{
		if (label instanceof TicketUserLabel)
			return addPersonalLabel((TicketUserLabel)label);
		else if (label instanceof TicketCustomerLabel)
			return addGlobalLabel((TicketCustomerLabel)label);
		else
			return null;
	}
	
	/**
	 * Creates the user's label when its ID is -1, otherwise updates name, color and font of the
	 * existing row; INDEX_C is only written on insert and is changed later through sortLabels.
	 * Returns the same label object with its ID filled in, or null on an SQL error.
	 */
	public TicketLabel addPersonalLabel(TicketUserLabel label)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		try {
			conn	= getConnection();
			
			// The name match ignores case and is limited to this user and customer: saving
			// "Urgent" when "URGENT" exists as ID 42 just sets the ID to 42 and returns, leaving
			// the stored color and font as they were.
			if (label.getID() == -1) {
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append("SELECT ID_C FROM fm_label l INNER JOIN fm_user_label ul ON l.ID_C=ul.LABEL_ID_C ");
				sqlBuilder.append("WHERE UPPER(l.NAME_C)=UPPER(?) AND ul.USER_id_C=? AND ul.CUSTOMER_ID_C=?");

				statement = conn.prepareStatement(sqlBuilder.toString());

				statement.setString(1, label.getName());
				statement.setLong(2, label.getUser().getId());
				statement.setLong(3, getCustomerID());

				rst	= statement.executeQuery();

				if (rst.next()) {
					label.setID(rst.getLong("ID_C"));
					return label;
				}
				
				statement.close();

				// The ID is assigned before the inserts so the label row and its link row share
				// it.
				label.setID(nextID());
				sqlBuilder = new StringBuilder();

				// Manual commit starts only after the lookup, so the early return above leaves
				// auto-commit untouched; from here the label row and its link row are committed
				// together, and a failure in either is rolled back by resetConnection in finally.
				conn.setAutoCommit(false);
				sqlBuilder.append("INSERT INTO fm_label (ID_C, NAME_C, COLOR_C, FONT_C, INDEX_C) ");
				sqlBuilder.append("VALUES(?,?,?,?,?)");

				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, label.getID());
				statement.setString(2, label.getName());
				statement.setString(3, label.getColor());
				statement.setInt(4, label.getFont());
				statement.setShort(5, label.getIndex());

				statement.executeUpdate();
				sqlBuilder = new StringBuilder();
				sqlBuilder.append("INSERT INTO fm_user_label (LABEL_ID_C, CUSTOMER_ID_C, USER_id_C) ");
				sqlBuilder.append("VALUES(?,?,?)");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, label.getID());
				statement.setLong(2, getCustomerID());
				statement.setLong(3, label.getUser().getId());
				
				statement.executeUpdate();
				
				conn.commit();
			}
			else {
				StringBuilder sqlBuilder = new StringBuilder();	
				sqlBuilder.append("UPDATE fm_label SET NAME_C=?, COLOR_C=?, FONT_C=? ");
				sqlBuilder.append("WHERE ID_C=?");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setString(1, label.getName());
				statement.setString(2, label.getColor());
				statement.setInt(3, label.getFont());
				statement.setLong(4, label.getID());
				
				statement.executeUpdate();
			}

			return label;
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		}
		finally {
			resetConnection(conn);
			DBUtils.close(conn, statement, rst);
		}
	}
	
	
	/**
	 * Global labels come first, then the user's own, each block ordered by INDEX_C; since both
	 * readers return whatever they read before an error, the list can be partial rather than
	 * empty.
	 */
	public ArrayList<TicketLabel> getLabels(User user)
	{
		ArrayList<TicketLabel> labels = new ArrayList<TicketLabel>();
		
		labels.addAll(getCustomerLabels());
		labels.addAll(getUserLabels(user));
		
		return labels;
	}
	
	/**
	 * get own labels. not include global labels.
	 * 
	 * @param user
	 * @return
	 */
	public List<TicketUserLabel> getUserLabels(User user)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		// Created before the query so the catch block can return the rows read so far.
		List<TicketUserLabel> labels = new ArrayList<TicketUserLabel>();
		
		try {
			conn	= getConnection();
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select l.id_c, l.name_c, l.color_c, l.font_c, l.index_c from fm_label l inner join fm_user_label ul");
			sqlBuilder.append(" on l.id_c=ul.label_id_c ");
			sqlBuilder.append("where ul.user_id_c=? and ul.customer_id_c=? order by index_c");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			
			statement.setLong(1, user.getId());
			statement.setLong(2, getCustomerID());
			
			rst	= statement.executeQuery();
			
			while (rst.next()) {
				TicketUserLabel label = new TicketUserLabel();

				label.setID(rst.getLong("id_c"));
				label.setName(rst.getString("name_c"));
				label.setUser(user);
				
				// A NULL color keeps the default of a freshly created TicketUserLabel.
				String color = rst.getString("color_c");
				if (color != null) {
                    label.setColor(rst.getString("color_c"));
                }
				
				// getShort returns 0 for SQL NULL, so both NULL and non-positive values keep the
				// default font.
				short font = rst.getShort("font_c");
				if (font > 0) {
                    label.setFont(font);
                }
				
				label.setIndex(rst.getShort("index_c"));
				labels.add(label);
			}
			
			return labels;
		} catch (SQLException e) {
			_logger.error("", e);
			return labels;
		}
		finally {
			DBUtils.close(conn, statement, rst);
		}
	}
	
	/**
	 * Deletes the fm_label row by ID, the same way for global and personal labels, and reports
	 * true when a row was removed, false when none matched or on an SQL error.
	 */
	public boolean deleteLabel(TicketLabel label)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		
		try {
			conn	= getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("DELETE FROM fm_label WHERE ID_C=?");

			statement = conn.prepareStatement(sqlBuilder.toString());

			statement.setLong(1, label.getID());

			int row = statement.executeUpdate();
			
			return row > 0;
		}
		catch( SQLException e )
		{
			_logger.error("", e);
			return false;
		}
		finally{
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Links one label to one ticket; returns false when the pair already exists or on an SQL
	 * error, true after inserting it. The existence check and the insert are separate statements
	 * in auto-commit mode.
	 */
	public boolean applyLabel(TicketLabel label, long ticketId){
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		StringBuilder sqlBuilder;
		
		try {
			conn	= getConnection();
			
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("select * from fm_ticket_label where ticket_id_c=? and label_id_c=?");

			statement = conn.prepareStatement(sqlBuilder.toString());

			statement.setLong(1, ticketId);
			statement.setLong(2, label.getID());

			rs	= statement.executeQuery();
			
			if ( rs.next() ) {
				return false;
			}
			else{
				sqlBuilder = new StringBuilder();	
				sqlBuilder.append("insert into fm_ticket_label (ticket_id_c, label_id_c) values(?,?)");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, ticketId);
				statement.setLong(2, label.getID());
				
				statement.executeUpdate();
				
				return true;
			}
		}
		catch( SQLException e )
		{
			_logger.error("sql error", e);
			return false;
		}
		finally
		{
			DBUtils.close(conn, statement, rs);
		}
	}
	
	/**
	 * Replaces the labels on a set of tickets: removes labels of the kinds described below from
	 * each ticket, then links every label in labelIds to every ticket, all in one transaction
	 * committed at the end. Example: 2 tickets and 3 labels give 2 batched deletes and 6 batched
	 * inserts. Returns true after the commit, or false after logging an SQL error, with the work
	 * rolled back by resetConnection.
	 */
	public boolean applyLabels(List<Long> labelIds, List<Long> ticketIds, User who)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		
		try {
			conn	= getConnection();
			
			/**
			 * remove the customer's global labels and, if a user is given,
			 * the user's own labels from the tickets
			 */
			{
			    // Manual commit is switched on before the delete so the removals and the inserts
			    // succeed or fail together.
			    conn.setAutoCommit(false);
			    StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append("DELETE FROM fm_ticket_label WHERE TICKET_ID_C=? ");
				sqlBuilder.append("AND ( ");
					sqlBuilder.append("LABEL_ID_C IN (");
					sqlBuilder.append("SELECT l.ID_C FROM fm_label l ");
					sqlBuilder.append("INNER JOIN fm_customer_label cl ON l.ID_C=cl.LABEL_ID_C ");
					sqlBuilder.append("WHERE CUSTOMER_ID_C=?");
					sqlBuilder.append(")");
					
				// With who null only the customer's global labels are removed; personal labels of
				// other users stay on the tickets in either case.
				if (who != null)
				{
				    sqlBuilder.append("OR LABEL_ID_C IN (");
    				sqlBuilder.append("SELECT l.ID_C FROM fm_label l ");
    				sqlBuilder.append("INNER JOIN fm_user_label ul ON l.ID_C=ul.LABEL_ID_C ");
    				sqlBuilder.append("WHERE ul.USER_id_C=?");
    				sqlBuilder.append(")");
				}
				sqlBuilder.append(")");
	
				statement = conn.prepareStatement(sqlBuilder.toString());
	
				// Parameters 2 and 3 are the same for every ticket and keep their values across
				// addBatch, so only parameter 1 is set inside the loop.
				statement.setLong(2, getCustomerID());
				if (who != null) {
                    statement.setLong(3, who.getId());
                }
				
				int ticketCount = ticketIds.size();
				
				for (int i = 0; i < ticketCount; i++)
				{
					statement.setLong(1, ticketIds.get(i));
					statement.addBatch();
				}
				
				statement.executeBatch();
			}
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO fm_ticket_label (TICKET_ID_C, LABEL_ID_C) VALUES(?,?)");

			statement = conn.prepareStatement(sqlBuilder.toString());

			// Every ticket gets every label; an empty labelIds leaves the tickets with only the
			// deletions applied.
			for (long ticketId : ticketIds)
			{
				for (long labelId : labelIds)
				{
					statement.setLong(1, ticketId);
					statement.setLong(2, labelId);
					
					statement.addBatch();
				}
			}
				
			statement.executeBatch();
			conn.commit();
			
			return true;
		}
		catch( SQLException e )
		{
			_logger.error("", e);
			return false;
		}
		finally{
			resetConnection(conn);
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Writes each map value into INDEX_C of the label whose ID is the key, as one batch without
	 * switching to manual commit; the read methods order by this column. Returns true even if some
	 * IDs match no row, and false on an SQL error.
	 */
	public boolean sortLabels(Map<Long, Short> key2index)
	{
		Connection conn = null;
		PreparedStatement statement = null;
		
		try {
			conn	= getConnection();
			
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("UPDATE fm_label SET INDEX_C=? WHERE ID_C=?");
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			
			for (Map.Entry<Long, Short> entry : key2index.entrySet())
			{
				statement.setShort(1, entry.getValue());
				statement.setLong(2, entry.getKey());
				
				statement.addBatch();
			}
			
			statement.executeBatch();
			
			return true;
		}
		catch( SQLException e )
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
	 * Same flow as addPersonalLabel, but the name match and the fm_customer_label link row are
	 * scoped only by the customer, so getLabels returns the label to every user of it. ID -1 means
	 * new, and an existing case-insensitive name match returns with that ID instead of inserting.
	 */
	public TicketLabel addGlobalLabel(TicketCustomerLabel label) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		
		try {
			conn	= getConnection();
			
			if (label.getID() == -1) {
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append("SELECT ID_C FROM fm_label l ");
				sqlBuilder.append("INNER JOIN fm_customer_label cl ON l.ID_C=cl.LABEL_ID_C ");
				sqlBuilder.append(" WHERE UPPER(l.NAME_C)=UPPER(?) AND cl.CUSTOMER_ID_C=?");

				statement = conn.prepareStatement(sqlBuilder.toString());

				statement.setString(1, label.getName());
				statement.setLong(2, getCustomerID());

				rst	= statement.executeQuery();

				if (rst.next()) {
					label.setID(rst.getLong("ID_C"));
					return label;
				}
				
				statement.close();

				label.setID(nextID());
				sqlBuilder = new StringBuilder();

				// The label insert and the link insert below form one transaction, rolled back by
				// resetConnection if either fails.
				conn.setAutoCommit(false);
				sqlBuilder.append("INSERT INTO fm_label (ID_C, NAME_C, COLOR_C, FONT_C, INDEX_C) ");
				sqlBuilder.append("VALUES(?,?,?,?,?)");

				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, label.getID());
				statement.setString(2, label.getName());
				statement.setString(3, label.getColor());
				statement.setInt(4, label.getFont());
				statement.setShort(5, label.getIndex());

				statement.executeUpdate();

				sqlBuilder = new StringBuilder();
				sqlBuilder.append("INSERT INTO fm_customer_label (LABEL_ID_C, CUSTOMER_ID_C) ");
				sqlBuilder.append("VALUES(?,?)");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setLong(1, label.getID());
				statement.setLong(2, getCustomerID());
				
				statement.executeUpdate();
				
				conn.commit();
			}
			else {
				// Updates name, color and font only; INDEX_C is left to sortLabels.
				StringBuilder sqlBuilder = new StringBuilder();	
				sqlBuilder.append("UPDATE fm_label SET NAME_C=?, COLOR_C=?, FONT_C=? ");
				sqlBuilder.append("WHERE ID_C=?");
				
				statement = conn.prepareStatement(sqlBuilder.toString());
				statement.setString(1, label.getName());
				statement.setString(2, label.getColor());
				statement.setInt(3, label.getFont());
				statement.setLong(4, label.getID());
				
				statement.executeUpdate();
			}

			return label;
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		}
		finally {
			resetConnection(conn);
			DBUtils.close(conn, statement, rst);
		}
	}
	
	/**
	 * Reads the customer's global labels ordered by INDEX_C and returns what was read so far on an
	 * SQL error. As in getUserLabels, a NULL color and a NULL or non-positive font keep the new
	 * label's defaults.
	 */
	public List<TicketCustomerLabel> getCustomerLabels(){
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		List<TicketCustomerLabel> labels = new ArrayList<TicketCustomerLabel>();
		
		try {
			conn	= getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT l.ID_C, l.NAME_C, l.COLOR_C, l.FONT_C, l.INDEX_C FROM fm_label l ");
			sqlBuilder.append("INNER JOIN fm_customer_label cl ON l.ID_C=cl.LABEL_ID_C ");
			sqlBuilder.append("WHERE cl.CUSTOMER_ID_C=?");
			sqlBuilder.append(" ORDER BY l.INDEX_C");

			statement = conn.prepareStatement(sqlBuilder.toString());

			statement.setLong(1, getCustomerID());

			rst	= statement.executeQuery();

			while (rst.next())
			{
				TicketCustomerLabel label = new TicketCustomerLabel();

				label.setID(rst.getLong("ID_C"));
				label.setName(rst.getString("NAME_C"));
				String color = rst.getString("COLOR_C");
				if (color != null) {
                    label.setColor(rst.getString("COLOR_C"));
                }
				short font = rst.getShort("FONT_C");
				if (font > 0) {
                    label.setFont(font);
                }
				label.setIndex(rst.getShort("INDEX_C"));

				labels.add(label);
			}

			return labels;
		}
		catch( SQLException e )
		{
			_logger.error("", e);
			return labels;
		}
		finally
		{
			DBUtils.close(conn, statement, rst);
		}
	}

}
