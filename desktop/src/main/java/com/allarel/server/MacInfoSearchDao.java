/*
 * Runs customer-scoped lookups that join the IP, component, device, network adapter and agent
 * tables, and returns IP records, adapter MAC lists, MAC selector rows and agent info. The paged
 * methods share one pattern: build the base SQL, wrap it with SQL.getPagingSQL when a
 * PagingLoadConfig is given, bind parameters, map rows by column position, then close that
 * statement and run the unwrapped SQL inside a count(*) subquery with the same bindings to get the
 * total. Each method gets its own connection from getConnection and releases connection, statement
 * and result set through DBUtils.close in a finally block, including on early return or exception.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.inventory.IP;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.task.MacSelectorInfo;
import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class MacInfoSearchDao extends Dao4Customer
{

  /**
   * The customer ID goes to Dao4Customer and is read back through getCustomerID to bind the
   * customer filter in every query here except getMacsByAgent.
   */
  public MacInfoSearchDao(long customerID)
  {
    super(customerID);
  }

  public PagingLoadResult<IP> getIpsByIPAddr(String ipAddr, PagingLoadConfig config) throws NamingException, SQLException
  {
	List<IP> list = new ArrayList<IP>();
	StringBuffer sql = new StringBuffer();
	// Rows are read by position from ip_t.*, so the mapping below depends on the table's column
	// order: column 1 becomes the IP, column 2 the mask, column 3 the adapter ID.
	sql.append("select ip_t.* from ip_t, component_t, device_t where ip_t.component_id_c = component_t.component_id_c ")
	    .append(" and component_t.device_id_c  = device_t.device_id_c and UPPER(ip_t.ip_c) like UPPER(?)")
	    .append(" and device_t.customer_id_c = ? ");
	
	String pagingSQL = sql.toString();
	// Without a config the query is not paged, every match is returned, and the result reports
	// offset 0.
	if(config != null)
	  pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
			  config.getOffset(), config.getLimit());
	
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	  conn = getConnection();
	  stmt = conn.prepareStatement(pagingSQL);
	  stmt.setString(1, "%" + ipAddr + "%");
	  stmt.setLong(2, this.getCustomerID());
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
		IP ip = new IP();
		ip.setIp(rs.getString(1));
		ip.setMask(rs.getString(2));
		ip.setAdapterID(rs.getLong(3));
		list.add(ip);
	  }
	  // The first statement must be closed here because the variable is reused for the count query
	  // and the finally block closes only the last statement assigned.
	  stmt.close();
	  // The count wraps the unpaged SQL, so the total covers every match rather than one page:
	  // with 45 matches, offset 20 and limit 10 the list holds 10 IPs and the total is 45; the
	  // alias "t" is there because many SQL dialects require an alias on a derived table.
	  String totalSQL = "select count(*) from (" + sql + ") t";
	  
	  stmt = conn.prepareStatement(totalSQL);
	  stmt.setString(1, "%" + ipAddr + "%");
	  stmt.setLong(2, this.getCustomerID());
	  int total = this.getRecordCount(stmt);
	  // The offset is echoed back with the page so the client can place these rows within the full
	  // result.
	  return new BasePagingLoadResult<IP>(list, config == null ? 0 : config.getOffset(), total);
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
  }
  
  /**
   * Same query and mapping as getIpsByIPAddr without the IP filter, so the customer ID is the only
   * parameter, at index 1 in both statements.
   */
  public PagingLoadResult<IP> getIPs(PagingLoadConfig config) throws NamingException, SQLException
  {
	List<IP> list = new ArrayList<IP>();
	StringBuffer sql = new StringBuffer();
	sql.append("select ip_t.* from ip_t, component_t, device_t")
	    .append(" where ip_t.component_id_c = component_t.component_id_c ")
	    .append(" and component_t.device_id_c  = device_t.device_id_c")
	    .append(" and device_t.customer_id_c = ? ");
	
	String pagingSQL = sql.toString();
	if(config != null)
	  pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
			  config.getOffset(), config.getLimit());
	
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	  conn = getConnection();
	  stmt = conn.prepareStatement(pagingSQL);
	  stmt.setLong(1, this.getCustomerID());
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
		IP ip = new IP();
		ip.setIp(rs.getString(1));
		ip.setMask(rs.getString(2));
		ip.setAdapterID(rs.getLong(3));
		list.add(ip);
	  }
	  stmt.close();
	  String totalSQL = "select count(*) from (" + sql + ") t";
	  
	  stmt = conn.prepareStatement(totalSQL);
	  stmt.setLong(1, this.getCustomerID());
	  int total = this.getRecordCount(stmt);
	  return new BasePagingLoadResult<IP>(list, config == null ? 0 : config.getOffset(), total);
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
  }
  
  /**
   * The agent ID is bound against component_t.device_id_c, so it must equal the device ID of the
   * agent's components; there is no customer filter and no paging, and no matching adapters gives
   * an empty list.
   */
  public List<NetworkAdapter> getMacsByAgent(long agentID) throws NamingException, SQLException
  {
	List<NetworkAdapter> macList = new ArrayList<NetworkAdapter>();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	  StringBuffer sql = new StringBuffer();
	  sql.append("select a.component_id_c, a.mac_c from network_adapter_t a, component_t b ")
	  	.append(" where a.component_id_c = b.component_id_c and b.device_id_c = ?");
	  conn = this.getConnection();
	  stmt = conn.prepareStatement(sql.toString());
	  stmt.setLong(1, agentID);
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
		NetworkAdapter na = new NetworkAdapter();
		// Each adapter's ID is its component ID, the same key that getIPsByMac and getAgentByIP
		// expect.
		na.setId(rs.getLong(1));
		na.setMac(rs.getString(2));
		macList.add(na);
	  }
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
	
	return macList;
  }
  
  /**
   * Unlike the address search above, the MAC must match exactly, with no wildcards added; the
   * explicit column list makes column 3 the adapter's component ID.
   */
  public PagingLoadResult<IP> getIPsByMacAddr(String macAddr, PagingLoadConfig config) 
  throws NamingException, SQLException
  {
	List<IP> list = new ArrayList<IP>();
	StringBuffer sql = new StringBuffer();
	sql.append("select ip_t.ip_c, ip_t.mask_c, network_adapter_t.component_id_c from ip_t, component_t, device_t, network_adapter_t where ip_t.component_id_c = component_t.component_id_c ")
	    .append(" and component_t.device_id_c  = device_t.device_id_c and ip_t.component_id_c = network_adapter_t.component_id_c ")
	    .append(" and network_adapter_t.mac_c = ? and device_t.customer_id_c = ? ");
	
	String pagingSQL = sql.toString();
	if(config != null)
	  pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
			  config.getOffset(), config.getLimit());
	
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	  conn = getConnection();
	  stmt = conn.prepareStatement(pagingSQL);
	  stmt.setString(1, macAddr);
	  stmt.setLong(2, this.getCustomerID());
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
		IP ip = new IP();
		ip.setIp(rs.getString(1));
		ip.setMask(rs.getString(2));
		ip.setAdapterID(rs.getLong(3));
		list.add(ip);
	  }
	  stmt.close();
	  String totalSQL = "select count(*) from (" + sql + ") t";
	  
	  stmt = conn.prepareStatement(totalSQL);
	  stmt.setString(1, macAddr);
	  stmt.setLong(2, this.getCustomerID());
	  int total = this.getRecordCount(stmt);
	  return new BasePagingLoadResult<IP>(list, config == null ? 0 : config.getOffset(), total);
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
  }
  
  /**
   * Returns a PagingList instead of a BasePagingLoadResult, so the offset is not carried in the
   * result; macID is an adapter component ID compared with ip_t.component_id_c.
   */
  public PagingList<IP> getIPsByMac(long macID, PagingLoadConfig config) throws NamingException, SQLException
  {
	PagingList<IP> list = new PagingList<IP>();
	StringBuffer sql = new StringBuffer();
	sql.append("select ip_t.* from ip_t, component_t, device_t where ip_t.component_id_c = component_t.component_id_c ")
	  .append(" and component_t.device_id_c  = device_t.device_id_c and ip_t.component_id_c = ? and device_t.customer_id_c " +
	  		"= ? ");
	
	String pagingSQL = sql.toString();
	if(config != null)
	  pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
			  config.getOffset(), config.getLimit());
	
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
	  conn = getConnection();
	  stmt = conn.prepareStatement(pagingSQL);
	  stmt.setLong(1, macID);
	  stmt.setLong(2, this.getCustomerID());
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
		IP ip = new IP();
		ip.setIp(rs.getString(1));
		ip.setMask(rs.getString(2));
		// The adapter ID comes from the argument rather than column 3, since every returned row
		// was filtered to that component ID.
		ip.setAdapterID(macID);
		list.getData().add(ip);
	  }
	  stmt.close();
	  String totalSQL = "select count(*) from (" + sql + ") t";
	  
	  stmt = conn.prepareStatement(totalSQL);
	  stmt.setLong(1, macID);
	  stmt.setLong(2, this.getCustomerID());
	  // The total counts every IP of the adapter, not only the rows on this page.
	  list.setRecordTotal(this.getRecordCount(stmt));
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
	
	return list;
  }
  
  /**
   * Lists every network adapter of the customer together with its device name, paged like the IP
   * queries.
   */
  public PagingLoadResult<MacSelectorInfo> getAllMacInfo(PagingLoadConfig config) 
    	throws NamingException, SQLException
    {
      List<MacSelectorInfo> list = new ArrayList<MacSelectorInfo>();
      StringBuffer sql = new StringBuffer();
      // Column order drives the mapping below: component ID becomes macID, mac_c the MAC name, and
      // device_t.name_c the device name.
      sql.append("select network_adapter_t.component_id_c, mac_c, device_t.name_c from network_adapter_t, device_t, component_t ")
    	.append(" where component_t.component_id_c = network_adapter_t.component_id_c ")
			.append(" and component_t.device_id_c = device_t.device_id_c")
			.append(" and device_t.customer_id_c = ?");
      
      String pagingSQL = sql.toString();
      if(config != null)
    	pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
    		config.getOffset(), config.getLimit());
      
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
    	conn = getConnection();
		stmt = conn.prepareStatement(pagingSQL);
		stmt.setLong(1, this.getCustomerID());
		System.out.println(pagingSQL + "  " + this.getCustomerID());
		rs = stmt.executeQuery();
		while(rs.next())
		{
		  System.out.println("has data!!!!!!");
		  MacSelectorInfo msi = new MacSelectorInfo();
		  msi.setMacID(rs.getLong(1));
		  msi.setMacName(rs.getString(2));
		  msi.setDeviceName(rs.getString(3));
		  System.out.println("mac name: " + msi.getMacName());
		  list.add(msi);
		}
		stmt.close();
		String totalCountSQL = "select count(*) from ( " + sql + ") t";
		stmt = conn.prepareStatement(totalCountSQL);
		stmt.setLong(1, this.getCustomerID());
		int total = this.getRecordCount(stmt);
		System.out.println("total is " + total);
		return new BasePagingLoadResult<MacSelectorInfo>(list, config == null ? 0 : config.getOffset(), total);
      }finally
      {
    	DBUtils.close(conn, stmt, rs);
      }
    }
  
  /**
   * A null device name becomes an empty token, so the pattern "%%" matches every device; "web"
   * becomes "%web%" and, through upper on both sides, matches "WebServer01".
   */
  public PagingLoadResult<MacSelectorInfo> searchMacInfoByDeviceName(String deviceName, 
		  PagingLoadConfig config) 
	throws NamingException, SQLException
	{
	  String token = "";
	  if(deviceName != null)
		token = deviceName;
	  List<MacSelectorInfo> list = new ArrayList<MacSelectorInfo>();
	  StringBuffer sql = new StringBuffer();
	  sql.append("select network_adapter_t.component_id_c, mac_c, device_t.name_c from network_adapter_t, device_t, component_t ")
		.append(" where component_t.component_id_c = network_adapter_t.component_id_c and component_t.device_id_c = device_t.device_id_c")
		.append(" and device_t.customer_id_c = ? and  upper(device_t.name_c) like upper(?)");
	  
	  String pagingSQL = sql.toString();
	  if(config != null)
		pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
		  config.getOffset(), config.getLimit());
	  
	  Connection conn = null;
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  try {
		conn = getConnection();
		stmt = conn.prepareStatement(pagingSQL);
		// Here the customer ID binds first and the pattern second, following the placeholder order
		// in this SQL, the reverse of getIpsByIPAddr.
		stmt.setLong(1, this.getCustomerID());
		stmt.setString(2, "%" + token + "%");
		rs = stmt.executeQuery();
		while(rs.next())
		{
		  MacSelectorInfo msi = new MacSelectorInfo();
		  msi.setMacID(rs.getLong(1));
		  msi.setMacName(rs.getString(2));
		  msi.setDeviceName(rs.getString(3));
		  list.add(msi);
		}
		stmt.close();
		stmt = conn.prepareStatement("select count(*) from( " + sql + ") t");
		stmt.setLong(1, this.getCustomerID());
		stmt.setString(2, "%" + token + "%");
		int total = this.getRecordCount(stmt);
		return new BasePagingLoadResult<MacSelectorInfo>(list, config == null ? 0 : config.getOffset(), total);
	  }finally
	  {
		DBUtils.close(conn, stmt, rs);
	  }
	}
  
  public PagingLoadResult<MacSelectorInfo> searchMacInfoByIPAddr(String ipAddr, PagingLoadConfig config) 
  	throws NamingException, SQLException
  {
    List<MacSelectorInfo> list = new ArrayList<MacSelectorInfo>();
    StringBuffer sql = new StringBuffer();
    sql.append("select network_adapter_t.component_id_c, mac_c, device_t.name_c from network_adapter_t, device_t, component_t, ip_t ")
      .append(" where ")
      .append("component_t.component_id_c = network_adapter_t.component_id_c ")
		  .append(" and component_t.device_id_c = device_t.device_id_c")
		  .append(" and component_t.component_id_c = ip_t.component_id_c ")
		  .append(" and device_t.customer_id_c = ? and  ip_t.ip_c like ?");
    
    String pagingSQL = sql.toString();
    if(config != null)
	  pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), 
		  config.getOffset(), config.getLimit());
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
	  conn = getConnection();
	  stmt = conn.prepareStatement(pagingSQL);
	  stmt.setLong(1, this.getCustomerID());
	  stmt.setString(2, "%" + ipAddr + "%");
	  rs = stmt.executeQuery();
	  while(rs.next())
	  {
	    MacSelectorInfo msi = new MacSelectorInfo();
	    msi.setMacID(rs.getLong(1));
	    msi.setMacName(rs.getString(2));
	    msi.setDeviceName(rs.getString(3));
	    list.add(msi);
	  }
	  stmt.close();
	  stmt = conn.prepareStatement("select count(*) from( " + sql + ") t");
	  stmt.setLong(1, this.getCustomerID());
	  stmt.setString(2, "%" + ipAddr + "%");
	  int total = this.getRecordCount(stmt);
	  return new BasePagingLoadResult<MacSelectorInfo>(list, config == null ? 0 : config.getOffset(), total);
    }finally
    {
      DBUtils.close(conn, stmt, rs);
    }
  }
  
  /**
   * Only the IP's adapter ID is used; the adapter's component must belong to a device whose ID
   * equals the agent ID, and ip must not be null because its adapter ID is read directly.
   */
  public AgentInfo getAgentByIP(IP ip) throws NamingException, SQLException
  {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
      conn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.append("select a.agent_id_c, a.device_name_c, a.domain_role_c from agent_t a, network_adapter_t b, component_t c where ")
    	.append(" b.component_id_c = c.component_id_c and c.device_id_c = a.agent_id_c " +
    		" and b.component_id_c = ? ")
    	.append(" and a.customer_id_c = ?");
      stmt = conn.prepareStatement(sql.toString());
      stmt.setLong(1, ip.getAdapterID());
      stmt.setLong(2, this.getCustomerID());
      rs = stmt.executeQuery();
      // When no agent matches, null is returned, and the finally block still closes the resources;
      // if several rows match, only the first is read.
      if(!rs.next())
    	return null;
      AgentInfo ai = new AgentInfo();
      ai.setAgentID(rs.getLong(1));
      ai.setDeviceName(rs.getString(2));
      // The domain role column is what fills the agent's domain field.
      ai.setDomain(rs.getString(3));
      return ai;
	}finally
	{
	  DBUtils.close(conn, stmt, rs);
	}
  }

}
