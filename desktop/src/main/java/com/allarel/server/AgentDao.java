/*
 * Reads and writes agent, group and membership rows for one customer over JDBC, binding the
 * customer id fixed at construction into most queries. Database methods get their own connection
 * from getConnection and close it in a finally block, except assignAgentGroup and getGroup, which
 * work on a connection the caller owns. Agent status reports go first into a static in-memory
 * cache through updateStatus and reach agent_t only when flushStatus runs; most agent-listing
 * methods call it first so their rows show the latest status. Paged list methods run one paged
 * query for the rows and a second count query over the unpaged SQL for the total.
 */
package com.allarel.server;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.utils.SimpleIDGenerator;
import com.allarel.alert.AlertSettings;
import com.allarel.common.AgentRegisterResult;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.web.client.ComputerSelectorModel;
import com.allarel.web.client.PagingList;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.thoughtworks.xstream.XStreamException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AgentDao extends Dao4Customer {

	static Log _logger = LogFactory.getLog (AgentDao.class);

	/**
	 * Pending status updates keyed by agent id, shared by every AgentDao instance whatever its
	 * customer. updateStatus adds or overwrites entries and flushStatus writes them all to agent_t
	 * and empties the map; both lock on the map itself. An agent found here has a status newer
	 * than its database row, which is why isOnline checks the map first.
	 */
	private static Map<Long, AgentInfo> agentStatusCache = new Hashtable<> ();

	public AgentDao (long customerID) {
		super (customerID);
	}

	/**
	 * Flushes pending statuses, then returns every agent row of this customer with id, customer,
	 * version and device name only; status, groups and the other columns stay unset.
	 */
	public List<AgentInfo> getAgents () throws NamingException, SQLException {
		flushStatus ();
		List<AgentInfo> agents = new ArrayList<> ();
		String sql = "SELECT a.agent_id_c, a.customer_id_c, a.version_c, a.device_name_c "
				+ " FROM agent_t a WHERE a.customer_iD_C=?";
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			statement.setLong (1, getCustomerID ());
			rs = statement.executeQuery ();
			while (rs.next ()) {
				AgentInfo agent = new AgentInfo ();
				agent.setAgentID (rs.getLong (1));
				agent.setCustomerID (rs.getLong (2));
				agent.setVersion (rs.getString (3));
				agent.setDeviceName (rs.getString (4));
				agents.add (agent);
			}
		} finally {
			DBUtils.close (conn, statement, rs);
		}

		return agents;
	}

	/**
	 * Counts this customer's agents per status value, as a map from status to count. Grouping by
	 * status_c makes min(status_c) equal to that group's own status, so three offline agents and
	 * one online agent give two entries. Statuses with no agents have no key, and an empty map
	 * means the customer has no agents.
	 */
	public HashMap<Integer, Integer> getAgentStatus () throws NamingException, SQLException {
		flushStatus ();
		String sql = "select min(status_c), count(status_c) from agent_t where customer_id_c=? group by status_c";
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		HashMap<Integer, Integer> map = new HashMap<> ();
		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			long customerID = getCustomerID ();
			statement.setLong (1, customerID);

			rs = statement.executeQuery ();
			while (rs.next ()) {
				Integer status = rs.getInt (1);
				Integer count = rs.getInt (2);
				map.put (status, count);
			}
			return map;
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Fills result with one page of this customer's agents matching a single filter and returns
	 * the total match count for the pager. A null result returns 0 without any query; otherwise
	 * result is cleared first. Any exception inside the query block is logged and swallowed, so
	 * the caller gets whatever count and rows were read before it.
	 */
	public int getComputers (Map<String, Object> params, List<ComputerSelectorModel> result) {
		int rCount = 0;
		if (result == null)
			return rCount;

		result.clear ();


		// Each value is parsed from its toString, so numbers and numeric strings both work; a
		// missing key or a non-numeric value throws here, before the logging catch.
		int filter = Integer.parseInt (params.get ("filter").toString ());
		int offset = Integer.parseInt (params.get ("offset").toString ());
		int limit = Integer.parseInt (params.get ("limit").toString ());

		String sql = "SELECT a.agent_id_c, a.device_name_c, a.domain_c, a.machine_type_c, a.domain_role_c FROM agent_t a";

		// The filter fragment is shared by the count query and the paged query, so both match the
		// same rows.
		String sqlCondition = "";
		// values bound, in order, to the placeholders in sqlCondition
		List<String> conditionParams = new ArrayList<> ();

		// A filter value with no matching case, or a blank filter string, leaves sqlCondition
		// empty so only the customer restriction below applies.
		switch (filter) {
		case ComputerSelectorModel.FILTER_BY_DOMAIN_NAME:
			//by domain name
			String domain = params.get ("domain").toString ();
			if (domain != null && domain.trim ().length () > 0) {
				sqlCondition = " WHERE a.domain_c=?";
				conditionParams.add (domain);
			}
			break;
		case ComputerSelectorModel.FILTER_BY_OPERATING_SYSTEM:
			//By OS
			String osName = params.get ("operating_system").toString ();
			if (osName != null && osName.trim ().length () > 0) {
				sqlCondition = " INNER JOIN os_t ON a.agent_id_c=os_t.device_id_c AND os_t.name_c=?";
				conditionParams.add (osName);
			}
			break;
		case ComputerSelectorModel.FILTER_BY_COMPUTER_NAME:
			//by Computer Name
			String computerName = params.get ("computer_name").toString ();
			if (computerName != null && computerName.trim ().length () > 0) {
				// Splits on whitespace and ORs one case-insensitive substring test per token: "web
				// db" gives two LIKE placeholders bound to %web% and %db%.
				String[] tokens = computerName.split ("\\s+");
				sqlCondition += " WHERE (";

				int n = tokens.length;
				for (int i = 0; i < n; i++) {
					sqlCondition += "lower(a.device_name_c) LIKE ?";
					conditionParams.add ("%" + tokens[i].toLowerCase () + "%");

					if (i < n - 1) {
						sqlCondition += " OR ";
					}
				}
				sqlCondition += ")";
			}
			break;
		case ComputerSelectorModel.FILTER_BY_MACHINE_TYPE:
			//By machine type
			String machineType = params.get ("machine_type").toString ();
			if (machineType != null && machineType.trim ().length () > 0) {
				sqlCondition = " WHERE a.machine_type_c=?";
				conditionParams.add (machineType);
			}
			break;
		case ComputerSelectorModel.FILTER_BY_ROLE:
			//By domain Role
			String domainRole = params.get ("domain_role").toString ();
			if (domainRole != null && domainRole.trim ().length () > 0) {
				sqlCondition = " WHERE a.domain_role_c=?";
				conditionParams.add (domainRole);
			}
			break;
		}
		// The OS filter starts with an INNER JOIN rather than WHERE, so it takes the else branch
		// and gets its own WHERE after the join. With customer 42 and a domain filter the result
		// is " WHERE a.domain_c=? AND a.customer_id_c=42".
		if (sqlCondition.trim ().length () > 0 && sqlCondition.trim ().startsWith ("WHERE")) {
			sqlCondition += " AND a.customer_id_c=" + getCustomerID ();
		} else {
			sqlCondition += " WHERE a.customer_id_c=" + getCustomerID ();
		}


		// Paging wraps only the row query; the count below reuses the unpaged sqlCondition so its
		// total covers all matches.
		sql = SQL.getInstance ().getPagingSQL (sql + sqlCondition, offset, limit);
		System.out.println (">>>>>>>>>>>>>>>>>> xml : " + sql);
		Connection conn = null;
		PreparedStatement statement = null;
		try {

			conn = getConnection ();
			//Get total Size
			String csql = "SELECT COUNT(a.agent_id_c) AS cnt FROM agent_t a" + sqlCondition;
			statement = conn.prepareStatement (csql);
			// The customer id is inlined, so the only placeholders come from sqlCondition and the
			// same list binds both statements in the same order.
			for (int i = 0; i < conditionParams.size (); i++) {
				statement.setString (i + 1, conditionParams.get (i));
			}
			ResultSet s = statement.executeQuery ();
			if (s.next ()) {
				rCount = s.getInt ("cnt");
				System.out.println (">>>>>>>>>>>>>>>> total size:" + rCount);
			}

			statement.close ();

			statement = conn.prepareStatement (sql);
			for (int i = 0; i < conditionParams.size (); i++) {
				statement.setString (i + 1, conditionParams.get (i));
			}
			ResultSet rs = statement.executeQuery ();
			// Only id, device name and domain are copied into each model.
			while (rs.next ()) {
				ComputerSelectorModel m = new ComputerSelectorModel ();
				m.setDeviceID (rs.getLong (1));
				m.setDeviceName (rs.getString (2));
				m.setDomain (rs.getString (3));
				result.add (m);
			}


		} catch (Exception e) {
			_logger.error ("error", e);
		} finally {
			DBUtils.close (conn, statement, null);
		}
		return rCount;
	}

	/**
	 * Returns the distinct values this customer's agents have for one filter column, to fill a
	 * filter choice list. vType selects domain, machine_type, domain_role or os; any other value,
	 * including null, runs no query and returns an empty list. OS names come from os_t joined to
	 * this customer's agents. Errors are logged and whatever values were read are returned.
	 */
	public List<String> getFilterParams (String vType) {
		List<String> filterParams = new ArrayList<> ();
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection ();
			String columnName = null;
			if ("domain".equals (vType)) {
				columnName = "domain_c";
			} else if ("machine_type".equals (vType)) {
				columnName = "machine_type_c";
			} else if ("domain_role".equals (vType)) {
				columnName = "domain_role_c";
			} else if ("os".equals (vType)) {
				columnName = "name_c";
			}

			String sql = null;

			if (columnName != null) {
				if (!"os".equals (vType)) {
					sql = "SELECT DISTINCT " + columnName + " FROM agent_t WHERE customer_id_c=?";
				} else {
					sql = "SELECT DISTINCT os.name_c FROM os_t os " +
							"INNER JOIN agent_t a ON os.device_id_c=a.agent_id_c " +
							"WHERE a.customer_id_c=?";
				}
			}

			if (columnName != null) {
				statement = conn.prepareStatement (sql);
				statement.setLong (1, getCustomerID ());
				ResultSet rs = statement.executeQuery ();
				while (rs.next ()) {
					filterParams.add (rs.getString (1));
				}
			}
		} catch (Exception e) {
			_logger.error ("error", e);
		} finally {
			DBUtils.close (conn, statement, null);
		}
		return filterParams;
	}

	/**
	 * Returns one page of this customer's agents with full details and group names, plus the total
	 * count, after flushing pending statuses. A null config returns all rows unsorted with offset
	 * 0. Sort fields deviceName, last_login and online map to their columns, honouring DESC; any
	 * other sort field adds no ORDER BY.
	 */
	public PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByCustomer (PagingLoadConfig config) throws NamingException, SQLException {
		flushStatus ();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<AgentInfo> list = new ArrayList<> ();
		try {
			conn = getConnection ();
			String sql = "select * from agent_t where  agent_t.customer_id_c = ?";
			String pagingSQL = sql;
			if (config != null) {
				if ("deviceName".equals (config.getSortField ())) {
					sql += " order by device_name_c " + (config.getSortDir () == Style.SortDir.DESC ? " desc " : "");
				} else if ("last_login".equals (config.getSortField ())) {
					sql += " order by last_login_c " + (config.getSortDir () == Style.SortDir.DESC ? " desc " : "");
				} else if ("online".equals (config.getSortField ())) {
					sql += " order by status_c " + (config.getSortDir () == Style.SortDir.DESC ? " desc " : "");
				}
				pagingSQL = SQL.getInstance ().getPagingSQL (sql, config.getOffset (), config.getLimit ());
			}


			statement = conn.prepareStatement (pagingSQL);
			long customerID = getCustomerID ();
			statement.setLong (1, customerID);
			rs = statement.executeQuery ();
			while (rs.next ()) {
				AgentInfo agentInfo = new AgentInfo ();
				agentInfo.setAgentID (rs.getLong ("agent_id_c"));
				agentInfo.setVersion (rs.getString ("version_c"));
				agentInfo.setBuildNumber (rs.getString ("build_number_c"));
				agentInfo.setDeviceName (rs.getString ("device_name_c"));
				agentInfo.setDomainRole (rs.getString ("domain_role_c"));
				agentInfo.setDomain (rs.getString ("domain_c"));
				agentInfo.setMachineType (rs.getString ("machine_type_c"));
				agentInfo.setLastLogin (rs.getTimestamp ("last_login_c"));
				agentInfo.setStatus (rs.getShort ("status_c"));
				System.out.println ("deviceType:" + agentInfo.getDeviceType ());

				// Runs one group query per agent on the same open connection while the outer
				// result set is still being read.
				agentInfo.setGroups (getAgentGroups (conn, agentInfo.getAgentID ()));

				list.add (agentInfo);
			}

			// The count wraps the sorted but unpaged query as a subquery, so the total covers all
			// of the customer's agents rather than just this page.
			sql = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, customerID);
			int total = getRecordCount (statement);

			return new BasePagingLoadResult<> (list, config == null ? 0 : config.getOffset (), total);
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * The groups the agent belongs to; the statement and result set are closed before returning,
	 * the connection stays open.
	 */
	private List<Group> getAgentGroups (Connection conn, long agentID) throws SQLException {
		List<Group> groups = new ArrayList<> ();
		// The EXISTS subquery returns each group the agent belongs to once, as id and name pairs.
		String groupSql = "select group_t.group_id_c,group_t.group_name_c from group_t where  exists " +
				"(select group_id_c from agent_group_t where agent_id_c = ? and group_t.group_id_c = agent_group_t.group_id_c)";
		PreparedStatement groupStatement = conn.prepareStatement (groupSql);
		ResultSet rs = null;
		try {
			groupStatement.setLong (1, agentID);
			rs = groupStatement.executeQuery ();
			while (rs.next ()) {
				groups.add (new Group (rs.getLong (1), rs.getString (2)));
			}
		} finally {
			DBUtils.close (null, groupStatement, rs);
		}
		return groups;
	}


	/**
	 * Returns one page of the members of groupID, plus the total member count, after flushing
	 * pending statuses. Unlike the customer variant, config must not be null, the rows carry no
	 * machine type or groups, and the query is scoped by the group id alone.
	 */
	public PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByGroupID (long groupID, PagingLoadConfig config) throws NamingException, SQLException {
		flushStatus ();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<AgentInfo> agents = new ArrayList<> ();
		try {
			conn = getConnection ();
			String sql = "select agent_t.* from agent_t, agent_group_t where agent_t.agent_id_c = agent_group_t.agent_id_c and agent_group_t.group_id_c = ?";
			statement = conn.prepareStatement (SQL.getInstance ().getPagingSQL (sql, config.getOffset (), config.getLimit ()));

			statement.setLong (1, groupID);

			rs = statement.executeQuery ();
			while (rs.next ()) {
				AgentInfo agentInfo = new AgentInfo ();
				agentInfo.setAgentID (rs.getLong ("agent_id_c"));
				agentInfo.setVersion (rs.getString ("version_c"));
				agentInfo.setBuildNumber (rs.getString ("build_number_c"));
				agentInfo.setDeviceName (rs.getString ("device_name_c"));
				agentInfo.setDomainRole (rs.getString ("domain_role_c"));
				agentInfo.setDomain (rs.getString ("domain_c"));
				agentInfo.setLastLogin (rs.getTimestamp ("last_login_c"));
				agentInfo.setStatus (rs.getShort ("status_c"));
				agents.add (agentInfo);
			}

			sql = "select count(*) from ( " + sql + " ) t";

			statement = conn.prepareStatement (sql);

			statement.setLong (1, groupID);

			int total = getRecordCount (statement);

			return new BasePagingLoadResult<> (agents, config.getOffset (), total);
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Searches the distinct domain names of this customer's agents and returns each as a Group
	 * holding only a name. A null domain lists all domains; otherwise the value is matched as a
	 * substring, so "corp" is bound as %corp%. A null config returns every match with offset 0.
	 * The count query reuses the unpaged SQL and the same bindings.
	 */
	public PagingLoadResult<Group> getSearchDomainGroupByCustomer (String domain, PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<Group> list = new ArrayList<> ();
		try {
			conn = getConnection ();
			StringBuilder sql = new StringBuilder ();
			sql.append ("select distinct domain_c from agent_t where customer_id_c = ?");
			if (domain != null)
				sql.append (" and domain_c like ?");
			String pagingSQL = sql.toString ();
			if (config != null) {
				pagingSQL = SQL.getInstance ().getPagingSQL (sql.toString (), config.getOffset (), config.getLimit ());
			}

			statement = conn.prepareStatement (pagingSQL);
			statement.setLong (1, getCustomerID ());
			if (domain != null)
				statement.setString (2, "%" + domain + "%");
			rs = statement.executeQuery ();
			while (rs.next ()) {
				Group group = new Group ();
				group.setName (rs.getString (1));
				list.add (group);
			}

			statement = conn.prepareStatement ("select count(*) from (" + sql.toString () + " ) t");
			statement.setLong (1, getCustomerID ());
			if (domain != null)
				statement.setString (2, "%" + domain + "%");

			int total = getRecordCount (statement);

			return new BasePagingLoadResult<> (list, config == null ? 0 : config.getOffset (), total);
		} finally {
			DBUtils.close (conn, statement, rs);
		}

	}


	/**
	 * Lists the distinct names of groups that contain at least one agent of this customer,
	 * optionally filtered by a substring of the name. A group with no members never appears,
	 * because groups are reached only through agent_group_t. A null config returns every match
	 * with offset 0.
	 */
	public PagingLoadResult<Group> getSearchGroupsByCustomer (String groupName, PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<Group> list = new ArrayList<> ();
		try {
			conn = getConnection ();
			StringBuilder sql = new StringBuilder ();
			sql.append ("select distinct group_t.group_name_c from group_t, agent_group_t, agent_t where ");
			sql.append (" group_t.group_id_c = agent_group_t.group_id_c and agent_group_t.agent_id_c = agent_t.agent_id_c and agent_t.customer_id_c = ?");
			if (groupName != null)
				sql.append (" and  group_t.group_name_c like ? ");
			String pagingSQL = sql.toString ();
			if (config != null) {
				pagingSQL = SQL.getInstance ().getPagingSQL (sql.toString (), config.getOffset (), config.getLimit ());
			}

			statement = conn.prepareStatement (pagingSQL);
			long customerID = getCustomerID ();
			statement.setLong (1, customerID);
			if (groupName != null)
				statement.setString (2, "%" + groupName + "%");
			// The timing is only printed to standard output and does not affect the result.
			long beforeExecute = System.currentTimeMillis ();
			rs = statement.executeQuery ();
			long afterExecute = System.currentTimeMillis ();
			System.out.println ("Excute time:" + (afterExecute - beforeExecute) + " millisecond");
			while (rs.next ()) {
				Group group = new Group ();
				group.setName (rs.getString (1));
				list.add (group);
			}

			statement.close ();
			statement = conn.prepareStatement ("select count(*) from (" + sql.toString () + " ) t");
			statement.setLong (1, customerID);
			if (groupName != null)
				statement.setString (2, "%" + groupName + "%");
			int total = getRecordCount (statement);

			return new BasePagingLoadResult<> (list, config == null ? 0 : config.getOffset (), total);
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}


	/**
	 * Returns one page of this customer's groups, each with its member count, plus the total
	 * number of groups. The LEFT JOIN keeps groups without members, whose count(agent_id_c) is 0.
	 * Sort fields name and members are honoured; a null config returns all groups with offset 0.
	 */
	public PagingLoadResult<Group> getGroupsByCustomer (PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<Group> groups = new ArrayList<> ();
		try {
			conn = getConnection ();
			String sql = "select group_t.group_id_c, group_t.group_name_c ,count(agent_group_t.agent_id_c) as agentCount from group_t "
					+ " left join agent_group_t on group_t.group_id_c = agent_group_t.group_id_c "
					+ " where group_t.customer_id_c = ? "
					+ " group by group_t.group_id_c, group_t.group_name_c";

			System.out.println ("here is for ... get group by customer" + sql);
			String pagingSQL = sql;
			if (config != null) {
				if ("name".equals (config.getSortField ())) {
					sql += " order by group_t.group_name_c " + (config.getSortDir () == Style.SortDir.DESC ? " desc " : "");
				} else if ("members".equals (config.getSortField ())) {
					sql += " order by agentCount " + (config.getSortDir () == Style.SortDir.DESC ? " desc " : "");
				}
				pagingSQL = SQL.getInstance ().getPagingSQL (sql, config.getOffset (), config.getLimit ());
			}

			statement = conn.prepareStatement (pagingSQL);
			long customerID = getCustomerID ();
			statement.setLong (1, customerID);
			rs = statement.executeQuery ();
			while (rs.next ()) {
				long groupID = rs.getLong (1);
				String groupName = rs.getString (2);
				System.out.println ("groupId: " + groupID + " groupName: " + groupName);
				Group group = new Group (rs.getLong (1), rs.getString (2));
				int memberCount = rs.getInt (3);
				System.out.println ("memberCount: " + memberCount);
				// The third column, the member count, is what setEmptyMembersCount receives.
				group.setEmptyMembersCount (rs.getInt (3));
				groups.add (group);
			}

			statement.close ();
			// Counts the grouped rows of the unpaged query, which is the number of groups, not of
			// members.
			sql = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, customerID);
			return new BasePagingLoadResult<> (groups, config == null ? 0 : config.getOffset (), getRecordCount (statement));
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Creates a group under this customer and adds the given members in one transaction. A name
	 * this customer already uses throws an Exception with message "exist"; it is not an
	 * SQLException, so it propagates past the rollback branch, though nothing has been written
	 * yet. On SQLException the transaction is rolled back and false is returned.
	 */
	public boolean addAgentGroup (Group<AgentInfo> group) throws Exception {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection ();
			conn.setAutoCommit (false);
			String sql = "select group_id_c from group_t where customer_id_c=? and group_name_c=?";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, getCustomerID ());
			statement.setString (2, group.getName ());

			ResultSet rs = statement.executeQuery ();

			if (rs.next ())
				throw new Exception ("exist");

			// The positional insert relies on group_t's column order being id, name, customer id.
			sql = "insert into group_t values ( ?,?,?)";

			statement = conn.prepareStatement (sql);
			SimpleIDGenerator idGenerator = new SimpleIDGenerator ();
			long groupID = idGenerator.nextID ();
			// The id is set on the caller's group before the insert, so it stays set even if the
			// transaction is later rolled back.
			group.setId (groupID);
			statement.setLong (1, groupID);
			statement.setString (2, group.getName ());
			statement.setLong (3, getCustomerID ());
			statement.executeUpdate ();

			List<AgentInfo> agents = group.getMembers ();
			// A null member list creates an empty group; members go in as one batch of (agent id,
			// group id) rows.
			if (agents != null) {
				sql = "insert into agent_group_t values (?,?) ";
				statement = conn.prepareStatement (sql);
				for (AgentInfo agentInfo : agents) {
					statement.setLong (1, agentInfo.getAgentID ());
					statement.setLong (2, groupID);
					statement.addBatch ();
				}
				statement.executeBatch ();
			}
			conn.commit ();
			return true;
		} catch (SQLException sqle) {
			_logger.error ("sql error", sqle);
			DBUtils.rollback (conn);
			return false;
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Makes agentId a member of this customer's group named group, creating the group first if no
	 * group has that name. Works on the caller's connection and neither commits nor closes it, so
	 * the caller owns the transaction.
	 */
	public void assignAgentGroup (String group, long agentId, Connection conn) throws Exception {
		PreparedStatement statement = null;
		try {
			long groupId = -1;

			String sql = "select group_id_c from group_t where customer_id_c=? and group_name_c=?";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, getCustomerID ());
			statement.setString (2, group);
			ResultSet rs = statement.executeQuery ();

			if (rs.next ()) {
				groupId = rs.getLong ("group_id_c");
				_logger.info ("group exists: " + groupId);
			} else { //group doesn't exists, need to create it
				sql = "insert into group_t values (?,?,?)";
				statement = conn.prepareStatement (sql);
				SimpleIDGenerator idGenerator = new SimpleIDGenerator ();
				groupId = idGenerator.nextID ();

				// ah, we need to create group
				_logger.info ("new group: " + groupId);
				statement.setLong (1, groupId);
				statement.setString (2, group);
				statement.setLong (3, getCustomerID ());
				statement.executeUpdate ();
			}

			_logger.info ("group id: " + groupId);
			// ok, now we have group id - add group member, unless the agent is in the group already
			statement = conn.prepareStatement ("select agent_id_c from agent_group_t where agent_id_c=? and group_id_c=?");
			statement.setLong (1, agentId);
			statement.setLong (2, groupId);
			// Membership is added only for a positive group id and only when no (agent, group) row
			// exists yet, so repeated calls for the same pair insert one row.
			if (groupId > 0 && !statement.executeQuery ().next ()) {
				sql = "insert into agent_group_t values (?,?) ";
				statement = conn.prepareStatement (sql);
				statement.setLong (1, agentId);
				statement.setLong (2, groupId);
				statement.executeUpdate ();
			}

		} finally {
			DBUtils.close (null, statement, null);
		}
	}

	/**
	 * Deletes the group_t rows for the given groups' ids in one batch; only group_t is touched. No
	 * explicit transaction is opened, so the batch runs in the connection's current commit mode.
	 * Any exception is logged and reported as false.
	 */
	public boolean removeAgentGroups (List<Group<AgentInfo>> groupList) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection ();
			String sql = "delete from group_t where group_t.group_id_c = ?";
			statement = conn.prepareStatement (sql);
			for (Group<AgentInfo> group : groupList) {
				statement.setLong (1, group.getId ());
				statement.addBatch ();
			}
			statement.executeBatch ();
			return true;
		} catch (Exception exc) {
			_logger.error ("error", exc);
			return false;
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}


	/**
	 * Returns one page of this customer's agents whose status matches a chart summary key:
	 * AGENT_OFFLINE, AGENT_ONLINE and AGENT_ONLINE_NO_UI select OFFLINE_STATUS, ONLINE_FULL and
	 * ONLINE_NO_UI. The status constant is appended into the SQL text, so only the customer id is
	 * bound.
	 */
	public PagingList<AgentInfo> getAgentInfosBySummaryKey (Comparable key, PagingLoadConfig config) throws NamingException, SQLException {
		flushStatus ();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		PagingList<AgentInfo> pagingList = new PagingList<> ();
		try {
			conn = getConnection ();
			StringBuilder sql = new StringBuilder ();
			sql.append ("select agent_t.*  from agent_t where ").append (" agent_t.customer_id_c = ? ");
			long customerID = getCustomerID ();


			if (ChartStatisticInfo.KeyTypes.AGENT_OFFLINE.equals (key)) {
				sql.append (" and agent_t.status_c=").append (AgentInfo.OFFLINE_STATUS);
			} else if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE.equals (key)) {
				sql.append (" and agent_t.status_c=").append (AgentInfo.ONLINE_FULL);
			} else if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI.equals (key)) {
				sql.append (" and agent_t.status_c=").append (AgentInfo.ONLINE_NO_UI);
			} else {
				// Any other key returns an empty list with no total set; the finally block still
				// closes the connection already taken.
				return pagingList;
			}
			System.out.println ("getAgentInfosBySummaryKey.SQL===================" + sql.toString ());
			String pagingSQL = sql.toString ();
			if (config != null) {
				pagingSQL = SQL.getInstance ().getPagingSQL (sql.toString (), config.getOffset (), config.getLimit ());
			}


			statement = conn.prepareStatement (pagingSQL);
			statement.setLong (1, customerID);
			rs = statement.executeQuery ();
			while (rs.next ()) {
				AgentInfo agentInfo = new AgentInfo ();
				agentInfo.setAgentID (rs.getLong ("agent_id_c"));
				agentInfo.setVersion (rs.getString ("version_c"));
				agentInfo.setBuildNumber (rs.getString ("build_number_c"));
				agentInfo.setDeviceName (rs.getString ("device_name_c"));
				agentInfo.setDomainRole (rs.getString ("domain_role_c"));
				agentInfo.setDomain (rs.getString ("domain_c"));
				agentInfo.setMachineType (rs.getString ("machine_type_c"));
				agentInfo.setStatus (rs.getShort ("status_c"));
				System.out.println ("deviceType:" + agentInfo.getDeviceType ());
				agentInfo.setGroups (getAgentGroups (conn, agentInfo.getAgentID ()));

				pagingList.getData ().add (agentInfo);
			}
			// The total counts the unpaged, status-filtered query.
			String totalSQL = "select count(*) from ( " + sql.toString () + " ) t";
			System.out.println ("total sql: " + totalSQL);

			statement = conn.prepareStatement (totalSQL);
			statement.setLong (1, customerID);
			pagingList.setRecordTotal (getRecordCount (statement));
		} finally {
			DBUtils.close (conn, statement, rs);
		}
		return pagingList;
	}

	/**
	 * Batch-deletes device_t rows whose device id equals each agent id, limited to this customer.
	 * It runs on the caller's connection, so it joins the caller's transaction.
	 */
	private void removeDeviceByAgentID (Connection conn, List<Long> agentIDs) throws SQLException {
		StringBuilder sql = new StringBuilder ();
		long customerID = getCustomerID ();
		sql.append ("delete from device_t where device_t.device_id_c = ? and device_t.customer_id_c = ?");
		PreparedStatement statement = conn.prepareStatement (sql.toString ());
		for (Long agentID : agentIDs) {
			statement.setLong (1, agentID);
			statement.setLong (2, customerID);
			statement.addBatch ();
		}
		statement.executeBatch ();
	}

	/**
	 * Deletes the given agents and their device_t rows in one transaction, agent_t rows first and
	 * then device rows for the same ids. Any exception rolls both back and returns false, so
	 * either both deletes commit or neither does.
	 */
	public boolean removeAgents (List<AgentInfo> list) {

		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection ();
			conn.setAutoCommit (false);
			String sql = "delete from agent_t where agent_t.agent_id_c = ?";
			statement = conn.prepareStatement (sql);
			List<Long> agentIDs = new ArrayList<> ();
			for (AgentInfo agentInfo : list) {
				statement.setLong (1, agentInfo.getAgentID ());
				statement.addBatch ();
				agentIDs.add (agentInfo.getAgentID ());
			}
			statement.executeBatch ();
			removeDeviceByAgentID (conn, agentIDs);
			conn.commit ();
			return true;
		} catch (Exception exc) {
			_logger.error ("error", exc);
			DBUtils.rollback (conn);
			return false;
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Serializes the alert settings to XML and stores them in the agent's config_c column; an
	 * unknown agent id updates no row and raises nothing.
	 */
	public void storeAgentConfig (AlertSettings alert, long agentID) throws SQLException {
		PreparedStatement statement = null;

		String sql = "UPDATE agent_t SET config_c=? WHERE agent_id_c=?";

		Connection conn = null;
		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);

			String config = ObjectXMLConvertor.getInstance ().toXML (alert);

			statement.setString (1, config);
			statement.setLong (2, agentID);

			statement.executeUpdate ();
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Reads the agent's stored settings back from XML. Returns null when the agent row or its
	 * config value is missing, and a fresh default AlertSettings when the stored XML cannot be
	 * parsed.
	 */
	public AlertSettings getAlertSettings (long agentID) throws SQLException {

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		String sql = "SELECT config_c FROM agent_t WHERE agent_id_c=?";

		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			statement.setLong (1, agentID);
			rs = statement.executeQuery ();
			if (!rs.next ()) {
				return null;
			}
			String xml = rs.getString (1);
			if (xml == null) {
				return null;
			}
			AlertSettings settings;
			try {
				settings = (AlertSettings) ObjectXMLConvertor.getInstance ().fromXML (xml);
			} catch (XStreamException e) {
				return new AlertSettings ();
			}
			return settings;
		} finally {
			DBUtils.close (conn, statement, rs);
		}


	}

	/**
	 * Records a status report in memory only; nothing reaches agent_t until flushStatus. Repeated
	 * reports for one agent overwrite the same entry, so only the last status, version and build
	 * survive a flush, and last login is the time of that last call. A null version makes the
	 * flush keep the stored version and build.
	 */
	public void updateStatus (long agentID, short status, String version, String buildnumber) throws NamingException, SQLException {
		// Locks the shared map so a concurrent flushStatus cannot write and clear it between the
		// lookup and the updates.
		synchronized (agentStatusCache) {
		AgentInfo agent = agentStatusCache.get (agentID);
		if (agent == null) {
			agent = new AgentInfo ();
			agent.setAgentID (agentID);
			agentStatusCache.put (agentID, agent);
		}
		agent.setStatus (status);
		agent.setVersion (version);
		agent.setBuildNumber (buildnumber);
		agent.setLastLogin (new Date ());
		}
	}

	/**
	 * Writes every pending cache entry to agent_t in one transaction, then empties the cache.
	 * Because the cache is static, this flushes entries of all customers, not only this one. The
	 * map stays locked for the whole write, so updateStatus calls wait until it ends.
	 */
	public void flushStatus () throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;

		try {
			conn = getConnection ();
			conn.setAutoCommit (false);

			synchronized (agentStatusCache) {
			for (Map.Entry<Long, AgentInfo> entry : agentStatusCache.entrySet ()) {
				AgentInfo agent = entry.getValue ();

				// An entry without a version updates only status and last login, keeping the
				// stored version and build number.
				boolean dontUpdateVersion = agent.getVersion () == null;
				String sql;
				if (dontUpdateVersion) {
					sql = "UPDATE agent_t SET status_c=?, last_login_c=? WHERE agent_id_c=?";
				} else {
					sql = "UPDATE agent_t SET status_c=?, last_login_c=?, version_c=?, build_number_c=? WHERE agent_id_c=?";
				}

				// Each entry may need a different SQL text, so the previous statement is closed
				// and a new one prepared; each batch holds a single row and runs at once.
				DBUtils.close (null, statement, null);
				statement = conn.prepareStatement (sql);

				statement.setShort (1, agent.getStatus ());
				// Entries are only created by updateStatus, which always sets a last login, so
				// this date is present.
				statement.setTimestamp (2, new Timestamp (agent.getLastLogin ().getTime ()));
				if (dontUpdateVersion) {
					statement.setLong (3, agent.getAgentID ());
				} else {
					statement.setString (3, agent.getVersion ());
					statement.setString (4, agent.getBuildNumber ());
					statement.setLong (5, agent.getAgentID ());
				}

				statement.addBatch ();
				statement.executeBatch ();
			}

			// statement is still null only when the cache was empty, leaving nothing to commit. If
			// any update throws, the clear below is skipped and the entries stay for the next
			// flush.
			if (statement != null) {
				conn.commit ();
			}
			agentStatusCache.clear ();
			}
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Returns the agent's status, preferring a pending cached status over the database row, and 0
	 * when the agent is neither cached nor stored. The cache is read without the map lock;
	 * Hashtable's own get is synchronized.
	 */
	public short isOnline (long agentID) throws NamingException, SQLException {
		AgentInfo agent = agentStatusCache.get (agentID);
		if (agent != null) {
			return agent.getStatus ();
		}

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		String sql = "select status_c from agent_t where agent_id_c=?";

		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			statement.setLong (1, agentID);
			rs = statement.executeQuery ();
			if (!rs.next ()) {
				return 0;
			}
			return rs.getShort ("status_c");
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Registers an agent by MAC address. If any agent_t row already has this MAC, whatever its
	 * customer, the result is marked as existing with that row's id and nothing is inserted.
	 * Otherwise a row is inserted with an id from Dao.nextID and the customer id carried by agent
	 * rather than this dao's. The method lock is per instance, so it orders calls only on the same
	 * AgentDao.
	 */
	public synchronized AgentRegisterResult registerAgent (AgentInfo agent) throws NamingException, SQLException {
		AgentRegisterResult result = new AgentRegisterResult ();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {

			conn = getConnection ();
			String sql = "select agent_id_c from agent_t where mac_c=?";
			statement = conn.prepareStatement (sql);
			statement.setString (1, agent.getMac ());
			rs = statement.executeQuery ();
			if (rs.next ()) {//check if agent registered
				result.setExists (true);
				result.setAgentID (rs.getLong ("agent_id_c"));
				return result;
			} else {
				rs.close ();
				statement.close ();
			}

			sql = "INSERT INTO agent_t(agent_id_c, customer_id_c, version_c, device_name_c, domain_c, machine_type_c, domain_role_c, mac_c, build_number_c) VALUES(?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement (sql);

			long id = Dao.nextID ();
			statement.setLong (1, id);
			statement.setLong (2, agent.getCustomerID ());
			statement.setString (3, agent.getVersion ());
			statement.setString (4, agent.getDeviceName ());
			statement.setString (5, agent.getDomain ());
			statement.setString (6, agent.getMachineType ());
			statement.setString (7, agent.getDomainRole ());
			statement.setString (8, agent.getMac ());
			statement.setString (9, agent.getBuildNumber ());

			statement.executeUpdate ();
			result.setAgentID (id);
			return result;
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Re-inserts an agent row with the id already set on agent instead of generating one, so that
	 * id must not already be in agent_t; status, last login and config are not set by this insert.
	 */
	public synchronized void restoreOldAgent (AgentInfo agent) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement statement = null;

		try {
			conn = getConnection ();
			String sql = "INSERT INTO agent_t(agent_id_c, customer_id_c, version_c, device_name_c, domain_c, machine_type_c, domain_role_c, mac_c, build_number_c) VALUES(?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, agent.getAgentID ());
			statement.setLong (2, agent.getCustomerID ());
			statement.setString (3, agent.getVersion ());
			statement.setString (4, agent.getDeviceName ());
			statement.setString (5, agent.getDomain ());
			statement.setString (6, agent.getMachineType ());
			statement.setString (7, agent.getDomainRole ());
			statement.setString (8, agent.getMac ());
			statement.setString (9, agent.getBuildNumber ());
			statement.executeUpdate ();
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Loads one agent's identity fields by id, or null if there is no row; status, last login,
	 * build number and groups are not filled in.
	 */
	public AgentInfo getAgent (long agentID) throws SQLException {
		String sql = "SELECT * FROM agent_t a WHERE a.agent_id_c=?";
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			statement.setLong (1, agentID);
			rs = statement.executeQuery ();
			if (!rs.next ()) {
				return null;
			}

			AgentInfo agent = new AgentInfo ();
			agent.setAgentID (agentID);

			agent.setCustomerID (rs.getLong ("customer_id_c"));
			agent.setVersion (rs.getString ("version_c"));
			agent.setDeviceName (rs.getString ("device_name_c"));
			agent.setDomain (rs.getString ("domain_c"));
			agent.setDomainRole (rs.getString ("domain_role_c"));
			agent.setMachineType (rs.getString ("machine_type_c"));
			return agent;
		} finally {
			DBUtils.close (conn, statement, rs);
		}
	}

	/**
	 * Marks every agent of this customer offline in agent_t. Entries still pending in
	 * agentStatusCache are not cleared, so a later flushStatus writes their statuses over this.
	 */
	public void clearAgentStatus () throws SQLException {
		String sql = "update agent_t set status_c=? WHERE customer_id_c=?";
		Connection conn = null;
		PreparedStatement statement = null;

		try {
			conn = getConnection ();
			statement = conn.prepareStatement (sql);
			statement.setShort (1, AgentInfo.OFFLINE_STATUS);
			statement.setLong (2, getCustomerID ());
			statement.executeUpdate ();
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Writes version and build number straight to agent_t, bypassing the status cache; a pending
	 * cache entry that has a version overwrites both on the next flush.
	 */
	public synchronized void updateVersion (long agentID, String version, String buildnumber) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection ();
			String sql = "UPDATE agent_t SET version_c=?, build_number_c=? WHERE agent_id_c=?";
			statement = conn.prepareStatement (sql);
			statement.setString (1, version);
			statement.setString (2, buildnumber);
			statement.setLong (3, agentID);
			statement.executeUpdate ();
		} finally {
			DBUtils.close (conn, statement, null);
		}
	}

	/**
	 * Looks up this customer's group by name on the caller's connection, which stays open. Returns
	 * null if there is none; the Group returned carries only its id, not its name or members.
	 */
	public Group<AgentInfo> getGroup (String name, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			String sql = "select * from group_t where customer_id_c=? and group_name_c=?";
			statement = conn.prepareStatement (sql);
			statement.setLong (1, getCustomerID ());
			statement.setString (2, name);
			resultSet = statement.executeQuery ();
			if (!resultSet.next ()) {
				return null;
			}
			long id = resultSet.getLong ("group_id_c");
			Group<AgentInfo> group = new Group<> ();
			group.setId (id);
			return group;
		} finally {
			DBUtils.close (null, statement, null);
		}
	}

}
