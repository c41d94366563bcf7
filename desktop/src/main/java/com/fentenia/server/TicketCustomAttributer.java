/*
 * Manages the custom attribute definitions of the customer this DAO was built for, stored as rows
 * of fm_custom_attribute. Each default value is kept as an XML string: ObjectXMLConvertor turns it
 * into XML on add and update, and back into a Serializable on every read. The list and single-row
 * reads share one rule: when building an attribute from a row throws, the error is logged, the row
 * is deleted through the private removeCustomAttribute on the open connection, and it is skipped.
 * Database errors are logged and give null, false or whatever was collected so far, while a
 * duplicate name on add raises a ClientException.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.SimplePagingConfig;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TicketCustomAttributer extends Dao4Customer
{
	static Log _logger = LogFactory.getLog(TicketCustomAttributer.class);

	/**
	 * The customer id given here is what getCustomerID() supplies to the count, paged and listing
	 * queries below.
	 */
	public TicketCustomAttributer(long customerID){
		super(customerID);
	}
	
	/**
	 * Fills the caller's list with one page of this customer's attributes and returns the total
	 * row count, not the page size; 25 rows give 25 whatever the page adds. The count is taken
	 * before any rows are deleted below, so it still includes them.
	 */
	public int getCustomAttributes(SimplePagingConfig simplePagingConfig, List<CustomAttribute> customAttributes){
		int total = 0;
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try 
		{
			int start = simplePagingConfig.getOffset();
			int limit = simplePagingConfig.getLimit();
			
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();	
			sqlBuilder.append("SELECT COUNT(a.ID_C) AS CNT FROM fm_custom_attribute a WHERE a.CUSTOMER_ID_C=?");
			statement = conn.prepareStatement(sqlBuilder.toString());
			statement.setLong(1, getCustomerID());
			rst = statement.executeQuery();
			if(rst.next()){
				total = rst.getInt("CNT");
			}
			// With no rows the page query is skipped, so the caller's list is left untouched.
			if(total > 0)
			{
				// The count statement is closed before the variable is reused, since the finally
				// block closes only the last statement.
				statement.close();

				sqlBuilder = new StringBuilder();
				sqlBuilder.append("SELECT ");
				sqlBuilder.append("a.ID_C, a.NAME_C, a.TYPE_C, a.DEFAULT_VALUE_C, a.VISIBLE_C, a.REQUIRED_C ");
				sqlBuilder.append("FROM fm_custom_attribute a ");			
			
				sqlBuilder.append("WHERE a.CUSTOMER_ID_C=");
				sqlBuilder.append(getCustomerID());
				// The customer-filtered base query is passed to getPagingSQL with the offset and
				// limit, and read once on a forward-only, read-only cursor.
				statement = conn.prepareStatement(
					SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				rst = statement.executeQuery();
				while(rst.next()){	
					long attributeID = rst.getLong("ID_C");
					try {
					    CustomAttribute attr = new CustomAttribute();				
					    attr.setID(attributeID);
					    attr.setCustomerID(this.getCustomerID());
					    attr.setName(rst.getString("NAME_C"));
					    String xml = rst.getString("DEFAULT_VALUE_C");
					    if(xml != null) {
					    	Object o = ObjectXMLConvertor.getInstance().fromXML(xml);
					    	attr.setDefaultValue((Serializable) o);
					    }
					    attr.setType(rst.getShort("TYPE_C"));
					    attr.setVisibleToUser((rst.getInt("VISIBLE_C") == 1));
					    attr.setRequired((rst.getInt("REQUIRED_C") == 1));
					    customAttributes.add(attr);
					} catch(Exception e){
						_logger.error("", e);
						// If this delete itself throws, the SQLException escapes the loop to the
						// outer handler, so the remaining rows are not read.
						this.removeCustomAttribute(attributeID, conn);
					}						
				}	
			}							
		} catch(SQLException e){
			// The count already read is still returned, so a failure in the page query reports the
			// total with a partial list.
			_logger.error("", e);
		} finally{
			DBUtils.close(conn, statement, rst);		
		}
		return total;
	} 
	
	public CustomAttribute addCustomAttribute(CustomAttribute attribute) throws Exception {
		Connection conn = null;
		PreparedStatement statement= null;					
		try {
			conn = getConnection();
			// Converting first means a conversion failure throws before any query or insert runs.
			String xml = ObjectXMLConvertor.getInstance().toXML(attribute.getDefaultValue());
			// The duplicate check matches name_c alone, without the customer column, and its
			// ClientException is not an SQLException, so it reaches the caller.
			statement = conn.prepareStatement("select * from fm_custom_attribute where name_c=?");
			statement.setString(1, attribute.getName());
			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				throw new ClientException(ServerUtils.createErrorMessage(
						"custom_attribute_name", attribute.getName(), "Already_exists"));
			}
			// Ids of zero or below get a fresh nextID(); a positive id is inserted as given, and
			// the returned object carries the id used.
			if(attribute.getID() <= 0) {
			    attribute.setID(nextID());
			}	
			String sql = "INSERT INTO fm_custom_attribute (ID_C, NAME_C, TYPE_C, CUSTOMER_ID_C, DEFAULT_VALUE_C, VISIBLE_C, REQUIRED_C) VALUES(?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);			
			statement.setLong(1, attribute.getID());
			statement.setString(2, attribute.getName());
			statement.setShort(3, attribute.getType());
			// The customer id is taken from the attribute, not from this DAO.
			statement.setLong(4, attribute.getCustomerID());
			statement.setString(5, xml);
			statement.setInt(6, attribute.isVisibleToUser()?1:0);
			statement.setInt(7, attribute.isRequired()?1:0);
			statement.executeUpdate();
		} catch(SQLException e){
			_logger.error("", e);
			// Null signals a database failure; on success the same object passed in is returned.
			return null;
		} finally{
			DBUtils.close(conn, statement, null);
			
		}
		
		return attribute;
	}
	
	/**
	 * Updates name, default value, visibility and required flag by id; the type and customer are
	 * never changed. The attribute is returned even when no row has that id, and null only on an
	 * SQLException.
	 */
	public CustomAttribute updateCustomAttribute(CustomAttribute attribute) throws Exception{
		Connection conn = null;
		PreparedStatement statement= null;					
		try {
			conn = getConnection();
			String xml = ObjectXMLConvertor.getInstance().toXML(attribute.getDefaultValue());
			String sql = "UPDATE fm_custom_attribute SET NAME_C=?, DEFAULT_VALUE_C=?, VISIBLE_C=?, REQUIRED_C=? WHERE ID_C=?";
			statement = conn.prepareStatement(sql);
			statement.setString(1, attribute.getName());
			statement.setString(2, xml);
			statement.setInt(3, attribute.isVisibleToUser()?1:0);
			statement.setInt(4, attribute.isRequired()?1:0);
			statement.setLong(5,attribute.getID());
			statement.executeUpdate();
			
		} catch(SQLException e){
			_logger.error("", e);
			return null;
		} finally{
			DBUtils.close(conn, statement, null);
			
		}
		
		return attribute;
	}
	 /**
	  * Lists every attribute of this customer, or only those with VISIBLE_C=1 when
	  * showInvisibleAttributes is false, deleting rows that fail to build, as getCustomAttributes
	  * does. On a database error the attributes read so far are returned.
	  */
	 public ArrayList<CustomAttribute> getAllCustomAttributes(boolean showInvisibleAttributes) {
		 Connection conn = null;
		 PreparedStatement statement= null;
		 ResultSet rst = null;
		 ArrayList<CustomAttribute> customAttributes = new ArrayList<CustomAttribute>();
		 try {
			 conn = getConnection();
			 String sql = "SELECT a.ID_C, a.NAME_C, a.TYPE_C, a.DEFAULT_VALUE_C, a.VISIBLE_C, a.REQUIRED_C FROM fm_custom_attribute a WHERE a.CUSTOMER_ID_C=" + this.getCustomerID();
			 if(!showInvisibleAttributes) {
				 sql += " AND a.VISIBLE_C=1";
			 }
			 statement = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			 rst = statement.executeQuery();
			 while(rst.next()){
				 long attributeID = rst.getLong("ID_C");
				 try {
					 CustomAttribute attr = new CustomAttribute();				
					 attr.setID(attributeID);
					 attr.setCustomerID(this.getCustomerID());
					 attr.setName(rst.getString("NAME_C"));
					 attr.setRequired((rst.getInt("REQUIRED_C") == 1));
					 String xml = rst.getString("DEFAULT_VALUE_C");
					 if(xml != null) {
						 Object o = ObjectXMLConvertor.getInstance().fromXML(xml);
						 attr.setDefaultValue((Serializable) o);
					 }
					 attr.setType(rst.getShort("TYPE_C"));
					 attr.setVisibleToUser((rst.getInt("VISIBLE_C") == 1));
					 customAttributes.add(attr);
				 } catch(Exception e){
					 _logger.error("", e);
					 this.removeCustomAttribute(attributeID, conn);
				 }						
			 }							
		 } catch(SQLException e){
			 _logger.error("", e);
		 } finally{
			 DBUtils.close(conn, statement, rst);
		 }    
		 return customAttributes;                    
	 }
	
	
	/**
	 * Ids of zero or below return false without touching the database, the same result as a
	 * database error; true means the delete ran, whether or not a row matched.
	 */
	public boolean removeCustomAttribute(CustomAttribute attribute){
		if(attribute.getID() <= 0) {
		    return false;
		}
		
		Connection conn = null;
		PreparedStatement statement= null;					
		try {
			conn = getConnection();
			String sql = "DELETE FROM fm_custom_attribute WHERE ID_C=" + attribute.getID();
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
			return true;
		} catch(SQLException e){
			_logger.error("", e);
			return false;
		} finally{
			DBUtils.close(conn, statement, null);
			
		}
	}
	/**
	 * Works on the caller's connection and leaves it open, because the callers are still reading
	 * their result set; any SQLException goes to the caller's outer handler.
	 */
	private void removeCustomAttribute(long id, Connection conn) throws SQLException{		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DELETE FROM fm_custom_attribute WHERE ID_C=?");
		PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
		statement.setLong(1, id);
		statement.execute();
	}
	
	 /**
	  * Only the first matching row is read, and the customer id is set from this DAO, not read
	  * from the row. Null comes back when no row matches, when the row fails to build (it is then
	  * deleted), or on a database error.
	  */
	 public CustomAttribute getCustomAttribute(long id) {
			CustomAttribute attribute;
			Connection conn = null;
			PreparedStatement statement= null;
			ResultSet rst = null;
			try {
				 conn = getConnection();
			     StringBuilder sqlBuilder = new StringBuilder();
			     sqlBuilder.append("SELECT a.id_c, a.name_c, a.type_c, a.default_value_c, a.visible_c, a.required_c ");
			     sqlBuilder.append("FROM fm_custom_attribute a ");
			     sqlBuilder.append("WHERE a.id_c=").append(id);
			     statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			     rst = statement.executeQuery();
			     if (rst.next()) {
			            long attributeID = rst.getLong("id_c");
			            try {
			               attribute = new CustomAttribute();
			               attribute.setID(attributeID);
			               attribute.setCustomerID(this.getCustomerID());
			               attribute.setName(rst.getString("name_c"));
			               attribute.setRequired((rst.getInt("required_c") == 1));
			               String xml = rst.getString("default_value_c");
			               if (xml != null) {
			                      Object o = ObjectXMLConvertor.getInstance().fromXML(xml);
			                      attribute.setDefaultValue((Serializable) o);
			               }
			               attribute.setType(rst.getShort("type_c"));
			               attribute.setVisibleToUser((rst.getInt("visible_c") == 1));
			               return attribute;
			            } catch (Exception e) {
			               _logger.error("", e);
			               this.removeCustomAttribute(attributeID, conn);
			            }
			     }
			} catch(SQLException e){
				 _logger.error("", e);
				 return null;
			}
			finally{
				 DBUtils.close(conn, statement, rst);              
			}
			    
			return null;  	      
	   }
	
	 /**
	  * Works like the lookup by id but matches name_c only, without limiting to this customer, and
	  * returns the first matching row.
	  */
	 public CustomAttribute getCustomAttribute(String attributeName) {
			CustomAttribute attribute;
			Connection conn = null;
			PreparedStatement statement= null;
			ResultSet rst = null;
			try {
				 conn = getConnection();
			     StringBuilder sqlBuilder = new StringBuilder();
			     sqlBuilder.append("SELECT a.id_c, a.name_c, a.type_c, a.default_value_c, a.visible_c, a.required_c ");
			     sqlBuilder.append("FROM fm_custom_attribute a ");
			     sqlBuilder.append("WHERE a.name_c=?");
			     statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			     statement.setString(1, attributeName);
			     rst = statement.executeQuery();
			     if (rst.next()) {
			            long attributeID = rst.getLong("id_c");
			            try {
			               attribute = new CustomAttribute();
			               attribute.setID(attributeID);
			               attribute.setCustomerID(this.getCustomerID());
			               attribute.setName(rst.getString("name_c"));
			               attribute.setRequired((rst.getInt("required_c") == 1));
			               String xml = rst.getString("default_value_c");
			               if (xml != null) {
			                      Object o = ObjectXMLConvertor.getInstance().fromXML(xml);
			                      attribute.setDefaultValue((Serializable) o);
			               }
			               attribute.setType(rst.getShort("type_c"));
			               attribute.setVisibleToUser((rst.getInt("visible_c") == 1));
			               return attribute;
			            } catch (Exception e) {
			               _logger.error("", e);
			               this.removeCustomAttribute(attributeID, conn);
			            }
			     }
			} catch(SQLException e){
				 _logger.error("", e);
				 return null;
			}
			finally{
				 DBUtils.close(conn, statement, rst);              
			}
			    
			return null;  	      
	   }
}
