/*
 * Maintains the links in ticket_device_t between tickets and inventory devices for one customer,
 * whose ID is passed to the inherited base and stamped onto loaded devices. The ticket-side
 * methods replace or read a ticket's device set. The device-side methods page full tickets linked
 * to a device, or read and append raw ticket IDs. Each method opens its own connection and
 * releases it in finally through DBUtils.close, so calls share no state; the boolean, list and
 * count methods log SQLException, while the two ID-list methods propagate it.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class InventoryTicketDao extends Dao4Customer
{
	static Log _logger = LogFactory.getLog(InventoryTicketDao.class);
	public InventoryTicketDao( long customerID ){
		super( customerID);
	}
	
	/**
	 * Replaces the whole device set of a ticket: all existing links are deleted, then one row per
	 * device is inserted in a single batch, so an empty list leaves the ticket with no devices.
	 * Returns true once the batch runs, false after logging any SQLException.
	 */
	public boolean addTicketAssets( long ticketID, List<Device> devices ){
		Connection conn =null;
		PreparedStatement  statement = null;
		
		try{
			conn = getConnection();
			String sql = "DELETE FROM ticket_device_t WHERE TICKET_ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, ticketID);
			statement.executeUpdate();
			// Closed here because the variable is reused for the insert and finally only closes
			// the last statement assigned.
			statement.close();
			
			sql = "INSERT INTO ticket_device_t (TICKET_ID_C, device_id_c) VALUES(?,?)";
			statement = conn.prepareStatement(sql);
			// The ticket ID stays bound across the loop; only parameter 2 changes per device, and
			// each addBatch captures the current pair.
			statement.setLong(1, ticketID);
			for(Device device : devices ){				
				statement.setLong(2, device.getId());
				statement.addBatch();
			}
			statement.executeBatch();
			return true;
		}catch( SQLException e ){
			_logger.error("", e);
		}finally{
			DBUtils.close(conn, statement, null);
		}
		
		return false;
	}
	
	/**
	 * Loads a ticket's devices, joining device_type_t so each Device carries its type code and
	 * name; returns an empty list, never null, when there are no links or the query fails.
	 */
	public List<Device> getTicketAssets( long ticketID ){
		List<Device> devices = new ArrayList<Device>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {			
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT d.device_id_c, d.NAME_C, d.MANUFACTURER_C, dt.CODE_C, dt.TYPE_C FROM device_t d ");
			sqlBuilder.append("INNER JOIN ticket_device_t td ON d.device_id_c=td.device_id_c ");
			sqlBuilder.append("INNER JOIN device_type_t dt ON d.TYPE_C=dt.code_c ");
			sqlBuilder.append("WHERE td.TICKET_ID_C=").append(ticketID);
			statement = conn.prepareStatement(sqlBuilder.toString());
			rst= statement.executeQuery();
			while( rst.next() ){
				Device device = new Device();
				device.setId(rst.getLong("device_id_c"));
				device.setName(rst.getString("NAME_C"));
				device.setManufacturer(rst.getString("MANUFACTURER_C"));
				device.setType(new DeviceType(rst.getInt("CODE_C"),rst.getString("TYPE_C")));
				// Rows carry no customer column, so the DAO's customer ID is assigned to every
				// device.
				device.setCustomerID(getCustomerID());
				
				devices.add(device);
			}
		} catch (SQLException e) {
			_logger.error("",e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}
		
		return devices;
	}
	
	/**
	 * Fills the caller's list with one page of tickets linked to a device and returns the total
	 * number of link rows for that device, so callers can page. The count reads ticket_device_t
	 * alone, while the page query uses DISTINCT over many joins; iOffset and iLimit go to
	 * SQL.getPagingSQL, which rewrites the query.
	 */
	public int getAssetTickets(long deviceID, int iOffset, int iLimit, List<Ticket> tickets) 
	{
		Connection conn= null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		int total  = 0;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(TICKET_ID_C) AS CNT FROM ticket_device_t WHERE device_id_c=").append(deviceID);
			statement = conn.prepareStatement(sqlBuilder.toString());
			rst = statement.executeQuery();
			if( rst.next() )
				total = rst.getInt("CNT");
			// No linked tickets: return 0 before building the detail query; finally still closes
			// the count statement.
			if( total == 0 )
				return total;
			
			sqlBuilder = new StringBuilder();
			// Left joins keep tickets lacking a category, modifier, commenter or sender mail,
			// while the inner join on user_t u drops tickets whose creator row is absent; only the
			// FROM-type mail row is joined, feeding setFrom.
			sqlBuilder.append("SELECT DISTINCT t.ID_C, t.user_id_c, t.SUBJECT_C, t.PRIORITY_C, ")
			.append(" t.STATUS_C, t.MARK_C, t.TYPE_C, t.DUE_DATE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, t.LAST_MODIFIED_BY_C, t.LAST_COMMENT_BY_C, t.IS_NEW_C, t.assignees_c ")
			.append(", t.status_c as STATUS ")
			.append(", ca.ID_C AS CID, ca.CATEGORY_C ")
			.append(", u.NAME_C AS CREATOR ")
			.append(", u2.name_c as lastModifiedBy ")
			.append(", u3.name_c as lastCommentBy ")
			.append(", tm.email_c ")
			.append(" from fm_ticket t ")
			.append(" left join fm_ticket_attach ta on (t.id_c=ta.ticket_id_c and ta.type_c=0) ")
			.append(" left join fm_category ca ON t.CATEGORY_ID_C=ca.ID_C")
			.append(" inner join user_t u ON u.id_c=t.user_id_c ")
			.append(" inner join ticket_device_t td ON t.ID_C=td.TICKET_ID_C")
			.append(" left join user_t u2 on u2.id_c=t.last_modified_by_c ")
			.append(" left join user_t u3 on u3.id_c=t.last_comment_by_c ")
			.append(" left join fm_comment c on c.ticket_id_c=t.id_c")			
			.append(" left join fm_ticket_mail tm on (t.id_c=tm.ticket_id_c and tm.type_c=").append(Ticket.MailType.FROM.getID()).append(") ");
			sqlBuilder.append(" where td.device_id_c=").append(deviceID);
			
			String sql = sqlBuilder.toString();
			System.out.println("getAssetTickets SQL: <" + sql + ">");	
			
			sql = SQL.getInstance().getPagingSQL(sql,iOffset,iLimit);
			// The count result set and statement are closed before reassignment, since finally
			// only closes the final pair.
			rst.close();
			statement.close();
			
			statement = conn.prepareStatement(sql);
			rst = statement.executeQuery();
			while( rst.next() ){
				Ticket ticket	= new Ticket();
				ticket.setID( rst.getLong("ID_C") );
				ticket.setSubject(rst.getString("SUBJECT_C"));
				ticket.setPriority(rst.getShort("PRIORITY_C"));
				short statusID = rst.getShort("STATUS");   
				TicketStatus status = new TicketStatus(statusID);
				ticket.setStatus(status );
				ticket.setMarkAs(rst.getShort("MARK_C"));
				TicketType tp = new TicketType();
				tp.setID(rst.getLong("TYPE_C"));
				
				ticket.setType(tp  );
				ticket.setDueDate(rst.getTimestamp("DUE_DATE_C"));
				ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
				ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
				// JDBC getLong returns 0 for SQL NULL, so a null creator ID still passes this
				// check.
				if(rst.getLong("user_id_c")>-1 ){
					User u = new User();
					u.setId(rst.getLong("user_id_c"));
					u.setName(rst.getString("CREATOR"));					
					ticket.setCreator(u);
				}
				ticket.setFrom( rst.getString("email_c") );
				
				// CID comes from a left join, so a ticket without a category reads 0 and gets
				// none; -1 is skipped as well.
				long cID			= rst.getLong("CID");
				if( cID != 0 && cID != -1 ){
					TicketCategory category	= new TicketCategory();
					category.setID(cID);
					category.setCategory(rst.getString("CATEGORY_C"));
					ticket.setCategory(category);
				}
				ticket.setAssignees( rst.getString("assignees_c") );
				
				long lastModifiedBy = rst.getLong("last_modified_by_c");
				// -100 and -101 map to the shared User.SYSTEM and User.RULE; other non-negative
				// IDs become a new User only when the joined name is non-blank, so a NULL column
				// read as 0 with no matching user leaves the field unset.
				if( lastModifiedBy==-100 ){
					ticket.setLastModifiedBy(User.SYSTEM);
				}else if( lastModifiedBy==-101 ){
					ticket.setLastModifiedBy(User.RULE);
				}else if( lastModifiedBy>=0 ){
					String un = rst.getString("lastModifiedBy");
					if( un!=null && un.trim().length()>0 ){
						User u = new User();
						u.setId(lastModifiedBy);
						u.setName(un);
						ticket.setLastModifiedBy(u);
					}
				}
				
				// Same mapping as above, using the name from the u3 join.
				long lastCommentBy = rst.getLong("last_comment_by_c");
				if( lastCommentBy==-100  ){
					ticket.setLastCommentBy(User.SYSTEM);
				}else if( lastCommentBy==-101){
					ticket.setLastCommentBy( User.RULE );
				}else if( lastCommentBy>=0  ){
					String un = rst.getString("lastCommentBy");
					if( un!=null && un.trim().length()>0){
						User u = new User();
						u.setId(lastCommentBy);
						u.setName(un);
						ticket.setLastCommentBy(u);
					}
				}					
				
				
				tickets.add(ticket);
			}
		} catch (SQLException e) {
			_logger.error("", e );
		}finally{
			DBUtils.close(conn, statement,rst);
		}
		
		return total;
	}
	
	/**
	 * Returns IDs of all tickets linked to the device; on SQLException nothing is returned and the
	 * exception reaches the caller.
	 */
	public List<Long> getAssetTickets(long deviceID) throws SQLException
	{
		List<Long> tickets = null;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try{
			conn = getConnection();
			String sql = "select * from ticket_device_t where device_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, deviceID);
			rst = statement.executeQuery();
			tickets = new ArrayList<Long>();
			while( rst.next() ){
				tickets.add( rst.getLong("ticket_id_c"));
			}
		}finally{
			DBUtils.close(conn, statement, rst);
		}
		
		return tickets;
	}
	
	/**
	 * Appends links from each ticket to one device in a single batch without removing existing
	 * links; the device is bound once as parameter 2 and each ticket ID replaces parameter 1.
	 */
	public void addAssetTickets( long deviceID, List<Long>tickets ) throws SQLException
	{
		Connection conn = null;
		PreparedStatement statement = null;
		try{
			conn = getConnection();
			String sql = "INSERT INTO ticket_device_t (TICKET_ID_C, device_id_c) VALUES(?,?)";
			statement = conn.prepareStatement(sql);
			statement.setLong(2, deviceID);
			for( Long ticketID: tickets ){
				statement.setLong(1, ticketID);
				statement.addBatch();
			}
			statement.executeBatch();
		}finally{
			DBUtils.close(conn, statement, null);
		}
	}
}
