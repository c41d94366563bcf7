/*
 * Stores and reads task deployments for the customer ID fixed at construction, using four tables:
 * deploy_t (one row per deployment), task_t (its tasks as XML), task_agent_t (one status row per
 * task and agent) and agent_t (ownership by customer). addDeploy writes all three levels, resolves
 * the deployment's targets to agents and pushes each task to those agents through CommandService
 * and DesktopService. The read methods join the same tables, rebuild Deployment objects row by row
 * from XML, and delete any deployment whose XML no longer parses. getTasks hands an agent its
 * pending rows (status 0) and moves them to status 1, while updateTaskStatus records later
 * progress that getDeploymentStatus folds into one deployment status.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.utils.StringUtils;
import com.allarel.common.CometCommand;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.task.AgentsTarget;
import com.allarel.task.Deployment;
import com.allarel.task.DomainTarget;
import com.allarel.task.GroupTarget;
import com.allarel.task.Task;
import com.allarel.task.Task4Agent;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.util.SchedulerUtil;
import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Each instance serves one customer; agent rows are filtered by getCustomerID() in the resolving
 * and listing queries. The synchronized methods lock only this instance, so two TaskDao objects
 * for the same customer can run them at the same time.
 */
public class TaskDao extends Dao4Customer {

	static Log _logger = LogFactory.getLog(TaskDao.class);
	
	public TaskDao(long customerID){
		super(customerID);
	}
	
	/**
	 * Saves a deployment and dispatches its tasks. An ID other than -1 means an update: the old
	 * deployment is deleted on the same connection (which also sends removal messages to its
	 * agents), its ID is reused and its status goes back to 0. The task list and targets must be
	 * non-null, and getLastModified() must be set, or a NullPointerException is thrown.
	 */
	public synchronized void addDeploy(Deployment deploy) throws NamingException, SQLException{
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();	
			
			long deployID = -1;
			// -1 is the marker for a deployment that has never been stored; any other value is the
			// key of an existing deploy_t row.
			if(deploy.getId() != -1){
				deployID = deploy.getId();
				deleteDeployment(deployID, conn);
				
				deploy.setStatus(0);
			}
			
			String sql = "INSERT INTO deploy_t (deploy_id_c, deploy_name_c, trigger_c, target_c, next_run_time_c, owner_c, last_time_c, view_c, description_c)"
					+ " VALUES(?,?,?,?,?,?,?,?,?)";
			statement = conn.prepareStatement(sql);
			if(deployID == -1){
				deployID = Dao.nextID();
			}
			statement.setLong(1, deployID);
			statement.setString(2, deploy.getName());
			statement.setString(3, ObjectXMLConvertor.getInstance().toXML(deploy.getTriggerData()));
			statement.setString(4, ObjectXMLConvertor.getInstance().toXML(deploy.getTargets()));
			TaskTriggerData triggerData = deploy.getTriggerData();
			// next_run_time_c stays null both when there is no trigger and for TaskTriggerDataNow;
			// otherwise it is the first fire time of the trigger that SchedulerUtil builds from
			// the data, computed with a null argument.
			statement.setTimestamp(5,
					triggerData == null ? null :
						(triggerData.getClass() == TaskTriggerDataNow.class ? null :
						new Timestamp(SchedulerUtil.dataToTrigger(triggerData).computeFirstFireTime(null).getTime())));
			statement.setString(6, deploy.getOwner());
			statement.setTimestamp(7, new Timestamp(deploy.getLastModified().getTime()));
			statement.setShort(8, deploy.getType());
			statement.setString(9, deploy.getDescription());
			statement.executeUpdate();
			
			List<Task> tasks = deploy.getTasks();
			// Each task gets a fresh ID and the deployment's trigger before serialization, so the
			// XML in task_command_c carries both; getTasks later replaces the trigger with the one
			// parsed from deploy_t.
			for(Task task : tasks){
				long taskID = Dao.nextID();
				task.setTaskID(taskID);
				task.setTrigger(deploy.getTriggerData());
				
				sql = "INSERT INTO task_t (task_id_c, task_name_c, deploy_id_c, task_command_c)"
					+ " VALUES(?,?,?,?)";
				statement = conn.prepareStatement(sql);
				statement.setLong(1, taskID);
				statement.setString(2, task.getTaskName());
				statement.setLong(3, deployID);
				statement.setString(4, ObjectXMLConvertor.getInstance().toXML(task));
				statement.executeUpdate();
			}
			
			List<TaskTarget> targets = deploy.getTargets();
			// Agents from all targets are gathered into one HashSet; whether an agent named by two
			// targets ends up as one entry depends on how AgentInfo defines equals and hashCode.
			Set<AgentInfo> agents = new HashSet<AgentInfo>();
			for(TaskTarget target : targets){
				agents.addAll(resolve(target));
			}
			// Every task gets one task_agent_t row per resolved agent with status 0, the pending
			// state that getTasks selects. With two tasks and three agents, six rows are written
			// and each task's command goes to the same three agent IDs.
			for(Task task : tasks){
				HashSet<String> toSend = new HashSet<String>();
				for(AgentInfo agent : agents){
					sql = "INSERT INTO task_agent_t (task_id_c, agent_id_c, status_c, create_time_c)"
						+ " VALUES(?,?,?,?)";
					statement = conn.prepareStatement(sql);
					statement.setLong(1, task.getTaskID());
					statement.setLong(2, agent.getAgentID());
					statement.setInt(3, 0);
					statement.setTimestamp(4, new Timestamp(new Date().getTime()));
					statement.executeUpdate();
					
					// Agent IDs are sent as strings because both messaging services take a set of
					// string recipients.
					toSend.add(String.valueOf(agent.getAgentID()));
				}
				CometCommand command = new CometCommand();
				command.setMethodName(task.getMethodName());
				command.setData(task);
				// A task may have a server action, a client action, both or neither; with neither,
				// its rows are stored but nothing is sent now.
				if(task.hasServerAction()){
					CommandService.INSTANCE.sendCommand(command, toSend, getCustomerID());
				}
				if(task.hasClientAction()){
					// The client path sends the whole CometCommand as XML, Base64-encoded, through
					// DesktopService.
					DesktopService.sendMessage(StringUtils.encodeBase64(ObjectXMLConvertor.getInstance().toXML(command)), toSend, null);
				}
			}
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Opens its own connection for a single deletion. A SQLException is logged and reported as
	 * "failed" rather than thrown; success returns "succeed".
	 */
	public synchronized String deleteDeployment(long deployID){
		Connection conn = null;
		try{
			conn =  getConnection();
			return deleteDeployment(deployID, conn);
		} catch (SQLException e) {
			_logger.error("", e);
			return "failed";
		} finally {
			DBUtils.close(conn, null, null); 
		}
	}
	
	/**
	 * Runs on the caller's connection and leaves it open. It first reads which agents hold each
	 * task of the deployment, sends each of those agents a removal message for that task, and only
	 * then deletes the deploy_t row, since the agent list comes from rows of this deployment. Only
	 * deploy_t is deleted by this statement.
	 */
	public synchronized String deleteDeployment(long deployID, Connection conn) throws SQLException{
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			Map<Long, HashSet<String>> taskID2AgentIDsMap = new HashMap<Long, HashSet<String>>();
			String sql = "SELECT ta.task_id_c, ta.agent_id_c FROM task_agent_t ta INNER JOIN task_t t ON ta.task_id_c=t.task_id_c INNER JOIN deploy_t d ON t.deploy_id_c=d.deploy_id_c WHERE d.deploy_id_c=? ";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, deployID);
			rs = statement.executeQuery();
			// Groups the joined rows by task ID: rows (7,1), (7,2) and (8,1) give {7: {"1","2"},
			// 8: {"1"}}.
			while (rs.next()) {
				long taskID = rs.getLong("task_id_c");
				HashSet<String> agentSet = taskID2AgentIDsMap.get(taskID);
				if(agentSet == null){
					agentSet = new HashSet<String>();
				}
				agentSet.add(String.valueOf(rs.getLong("agent_id_c")));
				taskID2AgentIDsMap.put(taskID, agentSet);
			}
			// The query statement is closed here because the variable is reused for the DELETE,
			// and the finally block closes only the statement it holds last.
			statement.close();
			
			// The removal message is a bare Task with only its ID and the to-be-removed flag set,
			// sent under the method name "executeCommandLineTasks" to the agents that hold that
			// task.
			for(Map.Entry<Long, HashSet<String>> entry : taskID2AgentIDsMap.entrySet()){
				Task task = new Task();
				task.setTaskID(entry.getKey());
				task.setTobeRemoved(true);
				CometCommand command = new CometCommand();
				command.setMethodName("executeCommandLineTasks");
				command.setData(task);
				DesktopService.sendMessage(StringUtils.encodeBase64(ObjectXMLConvertor.getInstance().toXML(command)), entry.getValue(), null);
			}
			
			sql = "DELETE FROM deploy_t WHERE deploy_id_c=?";
			statement = conn.prepareStatement(sql);
			statement.setLong(1, deployID);
			statement.executeUpdate();
			return "succeed";
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}
	
	/**
	 * A null or empty list returns null rather than "succeed". All deletions share one connection;
	 * the first SQLException stops the loop, deletions already done stay done, and "failed" is
	 * returned.
	 */
	public String deleteDeployments(List<Long> deployIDs){
		if(deployIDs == null || deployIDs.size() == 0) return null;
		
		Connection conn = null;
		try{
			conn = getConnection();
			for(long deployId : deployIDs){
				deleteDeployment(deployId, conn);
			}
			return "succeed";
		} catch(SQLException e){
			_logger.error("", e);
			return "failed";
		} finally {
			DBUtils.close(conn, null, null);
		}
	}
	
	/**
	 * Loads every deployment of the given types with no date limit, then keeps those whose
	 * computed status equals the argument; for example 5 keeps only those still processing. The
	 * filter runs in memory, after the full query.
	 */
	public List<Deployment> getDeployments(List<Short> types, int status) {
		
		List<Deployment> deployments = new ArrayList<Deployment>();
		List<Deployment> all = getDeployments(types, null);
		for(Deployment deployment : all){
			if(deployment.getStatus() == status){
				deployments.add(deployment);
			}
		}
		return deployments;
	}
	
	/**
	 * Builds one Deployment per deploy_id_c from rows that each hold one task and agent pair.
	 * Because the joins are inner, a deployment with no task_agent_t row for this customer's
	 * agents is not returned. A SQLException is logged and the deployments gathered so far are
	 * still returned. A null types list means no type filter; a null date means no date filter.
	 */
	public List<Deployment> getDeployments(List<Short> types, Date after){
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Map<Long, Deployment> id2Deployment = new HashMap<Long, Deployment>();  
		try {
			conn = getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT d.deploy_id_c, d.deploy_name_c, d.view_c, d.trigger_c, d.target_c, d.last_run_time_c, d.next_run_time_c, d.owner_c, d.last_time_c, d.description_c, ")
			.append("t.task_id_c, t.task_name_c, t.task_command_c, ta.status_c AS t_status, ta.agent_id_c FROM deploy_t d ")
			.append("INNER JOIN task_t t ON d.deploy_id_c=t.deploy_id_c ")
			.append("INNER JOIN task_agent_t ta ON t.task_id_c=ta.task_id_c ")
			.append("INNER JOIN  agent_t a ON ta.agent_id_c=a.agent_id_c WHERE a.customer_id_c=? ");
			// One placeholder per requested type, joined with OR; two types give " AND (
			// d.view_c=? OR d.view_c=? ) ".
			if(types != null){
				sql.append(" AND (");
				int len = types.size();
				for(int i=0; i< len; i++){
					sql.append(" d.view_c=? ");
					if(i < len-1)
						sql.append(" OR ");
				}
				sql.append(") ");
			}
			if(after != null){
				sql.append(" AND d.last_time_c>=?");
			}
			sql.append(" order by d.last_time_c DESC");
			statement = conn.prepareStatement(sql.toString());
			// Parameters must be bound in the same order the placeholders were appended: customer
			// ID first, then each type, then the date.
			int index = 0;
			index++;
			statement.setLong(index, getCustomerID());
			if(types != null){
				for(Short type : types){
					index++;
					statement.setShort(index, type);
				}
			}
			if(after != null){
				index++;
				statement.setTimestamp(index, new Timestamp(after.getTime()));
			}
			
			rs = statement.executeQuery();
			
			// A task occurs on one row per agent, so this set of task IDs ensures each task is
			// parsed and added to its deployment only once.
			HashSet<Long> taskIDs = new HashSet<Long>();
			while(rs.next()){
				Deployment deploy = id2Deployment.get(rs.getLong("deploy_id_c"));
				if(deploy == null){
					deploy = new Deployment();
					deploy.setId(rs.getLong("deploy_id_c"));
					deploy.setName(rs.getString("deploy_name_c"));
					deploy.setType(rs.getShort("view_c"));

					// If the trigger or targets XML cannot be parsed, the deployment is deleted
					// and the row skipped. It is never put in the map, so every later row with the
					// same ID repeats the parse and the deletion.
					try {
						deploy.setTriggerData((TaskTriggerData)ObjectXMLConvertor.getInstance().fromXML(rs.getString("trigger_c")));
						deploy.setTargets((List<TaskTarget>) ObjectXMLConvertor.getInstance().fromXML(rs.getString("target_c")));
					} catch (Throwable e) {
						deleteDeployment(deploy.getId(), conn);
						continue;
					}
					deploy.setOwner(rs.getString("owner_c"));
					deploy.setLastModified(rs.getTimestamp("last_time_c"));
					deploy.setDescription(rs.getString("description_c"));
					
					Date lastRun = rs.getTimestamp("last_run_time_c");
					Date nextRun = rs.getTimestamp("next_run_time_c");
					if(lastRun != null){
						deploy.setLastRunTime(new Date(lastRun.getTime()));
					}
					if(nextRun != null){
						deploy.setNextRunTime(new Date(nextRun.getTime()));
					}
					
					id2Deployment.put(deploy.getId(), deploy);
				}
				List<Task> tasks = deploy.getTasks();
				if(tasks == null){
					tasks = new ArrayList<Task>();
					deploy.setTasks(tasks);
				}
				List<Task4Agent> tasksStatus = deploy.getTasksStatus();
				if(tasksStatus == null){
					tasksStatus = new ArrayList<Task4Agent>();
					deploy.setTasksStatus(tasksStatus);
				}
				// If a task's XML cannot be parsed, the whole deployment is dropped from the map
				// and deleted, and this row is skipped.
				if(!taskIDs.contains(rs.getLong("task_id_c"))){
					try{
						Task task = (Task) ObjectXMLConvertor.getInstance().fromXML(rs.getString("task_command_c"));
						tasks.add(task);
						taskIDs.add(rs.getLong("task_id_c"));
					} catch(Throwable ex){
						id2Deployment.remove(deploy.getId());
						deleteDeployment(deploy.getId(), conn);
						continue;
					}
				}
				// One Task4Agent per row, so tasksStatus ends up with one entry per task and agent
				// pair, which is what getDeploymentStatus reads.
				Task4Agent bind = new Task4Agent(rs.getLong("task_id_c"), rs.getLong("agent_id_c"));
				bind.setStatus(rs.getInt("t_status"));
				tasksStatus.add(bind);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		// Collecting from the HashMap loses the query's ordering, so the list is sorted again
		// here, newest last-modified time first.
		ArrayList<Deployment> result = new ArrayList<Deployment>(id2Deployment.values());
		for (Deployment deployment : result)
			deployment.setStatus(getDeploymentStatus(deployment.getTasksStatus()));
		Collections.sort(result, new Comparator<Deployment>() {
            public int compare(Deployment o1, Deployment o2) {
                return o2.getLastModified().compareTo(o1.getLastModified());
            }
        });
		return result;
	}
	
	/**
	 * A deployment's status, from the statuses of its tasks on its agents (task_agent_t): Failed (2)
	 * if one failed, Ready (0) while none is handed out, OK (3) when all are OK, Executed (6) when all
	 * are OK or executed, else Processing (5).
	 */
	static int getDeploymentStatus(List<Task4Agent> tasksStatus) {
		// Worked cases: [3, 6] gives done and executed, so 6; [0, 1] clears both ready and done,
		// so 5; [0, 0] stays ready, so 0; an empty list also returns 0 because ready starts true.
		boolean ready = true, done = true, executed = false;
		for (Task4Agent task : tasksStatus) {
			if (task.getStatus() == 2)
				return 2;
			ready &= task.getStatus() == 0;
			done &= task.getStatus() == 3 || task.getStatus() == 6;
			executed |= task.getStatus() == 6;
		}
		return ready ? 0 : !done ? 5 : executed ? 6 : 3;
	}

	/**
	 * Markers substituted into the query text below; each branch replaces them with a sort column
	 * or with nothing, so no marker reaches the database.
	 */
	private static final String ORDER = "##ORDER##";
	private static final String FIELD = "##FIELD##";
	/**
	 * Returns one page of deployments of one type with a total. It counts distinct deployments
	 * first, then fetches the rows of the matching deployments through a subquery, paged by
	 * SQL.getPagingSQL using the config's offset and limit. totalSize is reduced by one for each
	 * deployment deleted because its XML failed to parse. The returned offset is 0 when config is
	 * null.
	 */
	public synchronized PagingLoadResult<Deployment> getDeployments(short deploymentType, PagingLoadConfig config) throws SQLException {
		int totalSize = -1;
		List<Deployment> deploys = new ArrayList<Deployment>();
		HashSet<Long> taskIDs = new HashSet<Long>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String cSql = "SELECT COUNT(DISTINCT d.deploy_id_c) FROM deploy_t d"
					+ " INNER JOIN task_t t ON d.deploy_id_c=t.deploy_id_c"
					+ " INNER JOIN task_agent_t ta ON t.task_id_c=ta.task_id_c"
					+ " INNER JOIN agent_t a ON ta.agent_id_c=a.agent_id_c"
					+ " WHERE a.customer_id_c=? and d.view_c = ?";
			statement = conn.prepareStatement(cSql);
			statement.setLong(1, getCustomerID());
			statement.setShort(2, deploymentType);
			
			rs = statement.executeQuery();
			if(rs.next())
				totalSize = rs.getInt(1);
			rs.close();
			
			// With a count of zero the row query is skipped and an empty list is returned with
			// that total.
			if(totalSize > 0){
				statement.close();
				String subSql = "SELECT DISTINCT d.deploy_id_c FROM deploy_t d"
					+ " INNER JOIN task_t t ON d.deploy_id_c=t.deploy_id_c"
					+ " INNER JOIN task_agent_t ta ON t.task_id_c=ta.task_id_c"
					+ " INNER JOIN agent_t a ON ta.agent_id_c=a.agent_id_c"
					+ " WHERE a.customer_id_c=? and d.view_c = ? ";
				// FIELD is replaced below by the sort column, or removed
				String sql = "SELECT t.task_id_c, a.agent_id_c, d.deploy_id_c, d.deploy_name_c, d.view_c, d.trigger_c, d.target_c, d.last_run_time_c, d.next_run_time_c, d.owner_c, d.last_time_c, t.task_name_c, t.task_command_c, ta.status_c AS t_status, d.description_c, ta.msg_c, a.device_name_c "
						+ " FROM deploy_t d"
						+ " INNER JOIN task_t t ON d.deploy_id_c=t.deploy_id_c"
						+ " INNER JOIN task_agent_t ta ON t.task_id_c=ta.task_id_c"
						+ " INNER JOIN  agent_t a ON ta.agent_id_c=a.agent_id_c"
						+ " INNER JOIN ("+subSql+") sub ON d.deploy_id_c=sub.deploy_id_c"
						+ " order by "+FIELD+" d.deploy_id_c";
				// The sort field picks a column placed before d.deploy_id_c in the ORDER BY. For
				// "owner" sorted descending, FIELD becomes "d.owner_c  desc ," and the query ends
				// "order by d.owner_c  desc , d.deploy_id_c". A null config or an unknown field
				// leaves just d.deploy_id_c.
				if(config != null){
					sql = SQL.getInstance().getPagingSQL(sql,  config.getOffset(), config.getLimit());
					if("deployName".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by d.deploy_name_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "d.deploy_name_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else if("lastRuntime".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by d.last_run_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "d.last_run_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else if("nextRuntime".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by d.next_run_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "d.next_run_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else if("owner".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by d.owner_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "d.owner_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else if("lastModified".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by d.last_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "d.last_time_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else if("status".equals(config.getSortField())){
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "order by ta.status_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":""));
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "ta.status_c "+(config.getSortDir()==Style.SortDir.DESC?" desc ":"")+",");
					} else{
						sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "");
						sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "");
					}
				} else{
					sql = org.apache.commons.lang.StringUtils.replace(sql, ORDER, "");
					sql = org.apache.commons.lang.StringUtils.replace(sql, FIELD, "");
				}
				System.out.println("sqlllllllllllllll");
				System.out.println(sql);
				statement = conn.prepareStatement(sql);
				// Only the two placeholders inside the subquery exist, so the customer ID and type
				// are bound once.
				statement.setLong(1, getCustomerID());
				statement.setShort(2, deploymentType);
				rs = statement.executeQuery();
				
				long id = -1;
				Deployment deploy = null;
				while(rs.next()){
					long nextID = rs.getLong("deploy_id_c");
					// A new Deployment starts whenever the deployment ID differs from the previous
					// row's; -1 marks that no row has been read yet. This grouping only merges
					// rows that arrive one after another.
					if(id == -1 || (id != -1 && id != nextID)){
						id = nextID;
						deploy = new Deployment();
						deploy.setId(id);
						deploy.setName(rs.getString("deploy_name_c"));
						deploy.setType(rs.getShort("view_c"));

							// On unparseable trigger or target XML the deployment is deleted, the
							// total is lowered, and the row is skipped before the deployment is
							// added to the list.
							try {
								deploy.setTriggerData((TaskTriggerData)ObjectXMLConvertor.getInstance().fromXML(rs.getString("trigger_c")));
								deploy.setTargets((List<TaskTarget>) ObjectXMLConvertor.getInstance().fromXML(rs.getString("target_c")));
							} catch (Throwable e) {
								deleteDeployment(deploy.getId(), conn);
								totalSize--;
								continue;
							}
						deploy.setOwner(rs.getString("owner_c"));
						deploy.setLastModified(rs.getTimestamp("last_time_c"));
						Date lastRun = rs.getTimestamp("last_run_time_c");
						Date nextRun = rs.getTimestamp("next_run_time_c");
						if(lastRun != null){
							deploy.setLastRunTime(new Date(lastRun.getTime()));
						}
						if(nextRun != null){
							deploy.setNextRunTime(new Date(nextRun.getTime()));
						}
						deploy.setDescription(rs.getString("description_c"));
						deploys.add(deploy);
					}
					
					List<Task> tasks = deploy.getTasks();
					if(tasks == null ){
						tasks = new ArrayList<Task>();
						deploy.setTasks(tasks);
					}
					List<Task4Agent> tasksStatus = deploy.getTasksStatus();
					if(tasksStatus == null){
						tasksStatus = new ArrayList<Task4Agent>();
						deploy.setTasksStatus(tasksStatus);
					}
					// taskIDs spans the whole result, so a task is parsed once even though it
					// appears on one row per agent.
					if(!taskIDs.contains(rs.getLong("task_id_c"))){
						try{
							Task task = (Task) ObjectXMLConvertor.getInstance().fromXML(rs.getString("task_command_c"));
							tasks.add(task);
							taskIDs.add(rs.getLong("task_id_c"));
						}catch(Throwable ex){
							// On unparseable task XML, the deployment already listed is removed
							// from the page, deleted and subtracted from the total.
							deploys.remove(deploy);
							deleteDeployment(deploy.getId(), conn);
							totalSize--;
							continue;
						}
					}
					// Unlike the unpaged query, this one also fills in the agent's device name and
					// its stored message for each pair.
					Task4Agent bind = new Task4Agent(rs.getLong("task_id_c"), rs.getLong("agent_id_c"));
					bind.setAgentName(rs.getString("device_name_c"));
					bind.setStatus(rs.getInt("t_status"));
					bind.setErrorMessage(rs.getString("msg_c"));
					tasksStatus.add(bind);
				}
			}
			for (Deployment deployment : deploys)
				deployment.setStatus(getDeploymentStatus(deployment.getTasksStatus()));
			return new BasePagingLoadResult<Deployment>(deploys, config == null ? 0 : config.getOffset(), totalSize);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}
	
	/**
	 * Returns the pending tasks (status 0) for one agent of this customer, each with its
	 * deployment's trigger attached, then marks that agent's pending rows as status 1 so the next
	 * call does not return them again. A SQLException is logged and the tasks collected so far are
	 * returned, in which case the status update may not have run.
	 */
	public synchronized List<Task> getTasks(long agentID){
		
		List<Task> tasks = new ArrayList<Task>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = getConnection();
			String sql = "SELECT d.trigger_c, t.task_command_c"
								+ " FROM deploy_t d"
								+ " INNER JOIN task_t t ON d.deploy_id_c=t.deploy_id_c"
								+ " INNER JOIN task_agent_t e ON t.task_id_c=e.task_id_c"
								+ " INNER JOIN agent_t a ON a.agent_id_c=e.agent_id_c"
								+ " WHERE a.customer_id_c=? AND a.agent_id_c=?"
								+ " AND e.status_c=?";
			// The result set is opened updatable so that a row whose XML fails to parse can be
			// removed in place with deleteRow.
			statement = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			statement.setLong(1, getCustomerID());
			statement.setLong(2, agentID);
			statement.setInt(3, 0);
			
			resultSet = statement.executeQuery();
			String tasktext=null;
			while(resultSet.next()){
				try{
					tasktext = resultSet.getString(2);
					Object task = ObjectXMLConvertor.getInstance().fromXML(tasktext);
					// A parsed object that is not a Task is skipped without being deleted.
					if(task != null && task instanceof Task){
						
						TaskTriggerData trigger = (TaskTriggerData) ObjectXMLConvertor.getInstance().fromXML(resultSet.getString(1));
						((Task)task).setTrigger(trigger);
						
						tasks.add((Task) task);
					}
				}catch(Exception e){
					// Any exception while parsing the task or its trigger deletes the current row
					// through the cursor and logs the raw task text.
					resultSet.deleteRow();
					_logger.warn("Deleted task:"+tasktext, e);
				}
			}
			
			statement.close();
			
			// The update covers every status 0 row of this agent, not only the tasks returned, so
			// rows skipped above as non-Task objects also move to status 1.
			sql = "UPDATE task_agent_t SET status_c=? WHERE agent_id_c=? AND status_c=?";
			statement = conn.prepareStatement(sql);
			statement.setInt(1, 1);
			statement.setLong(2, agentID);
			statement.setInt(3, 0);
			statement.executeUpdate();
		}  catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, statement, resultSet);
		}
		return tasks;
	}
	
	/**
	 * Sets both run times on the deployment that owns the given task. lastRun must be non-null; a
	 * null nextRun stores NULL in next_run_time_c, clearing it. SQL errors are logged, not thrown.
	 */
	public void updateDeployExecuteTime(Date lastRun, Date nextRun, long taskID){
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = getConnection();
			String sql = "UPDATE deploy_t d SET d.last_run_time_c=?, d.next_run_time_c=?"
						+ " WHERE d.deploy_id_c IN (SELECT t.deploy_id_c FROM task_t t WHERE t.task_id_c=?)";
			statement = conn.prepareStatement(sql);
			statement.setTimestamp(1, new Timestamp(lastRun.getTime()));
			if(nextRun != null){
				statement.setTimestamp(2, new Timestamp(nextRun.getTime()));
			} else{
				statement.setTimestamp(2, null);
			}			
			statement.setLong(3, taskID);
			statement.executeUpdate();
		}  catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Writes one task and agent pair's status and message. The IDs come from the parameters, not
	 * from task4agent. An update that matches no row changes nothing and raises no error. The
	 * stored codes are what getDeploymentStatus reads, such as 2 for failed.
	 */
	public synchronized void updateTaskStatus(Task4Agent task4agent, long taskID, long agentID) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			String sql = "UPDATE task_agent_t SET status_c=?, msg_c=? WHERE task_id_c=? AND agent_id_c=?";
			conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setInt(1, task4agent.getStatus());
			statement.setString(2, task4agent.getErrorMessage());
			statement.setLong(3, taskID);
			statement.setLong(4, agentID);
			statement.executeUpdate();
		}  catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}
	
	/**
	 * Returns one page of task and agent rows for a deployment with the total count. The total
	 * comes from wrapping the unpaged query as subquery st1 and passing it to getRecordCount, so
	 * it counts all rows, not just the page. With a null config the query is not paged and the
	 * offset is 0.
	 */
	public PagingLoadResult<Task4Agent> getTasksDetailInfo(long deploymentID, PagingLoadConfig config) throws NamingException, SQLException{
		ArrayList<Task4Agent> list = new ArrayList<Task4Agent>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("select ta.task_id_c, ta.agent_id_c, ta.status_c, t.task_name_c, a.device_name_c, ta.msg_c ").append(" from task_agent_t ta, task_t t, agent_t a ")
				.append(" where ta.task_id_c = t.task_id_c and ta.agent_id_c = a.agent_id_c and t.deploy_id_c = ?");
			conn = getConnection();
			String pagingSQL = sql.toString();
			if(config!=null){
				pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(), config.getLimit());
			}
			stmt = conn.prepareStatement(pagingSQL);
			stmt.setLong(1, deploymentID);
			rs = stmt.executeQuery();
			Task4Agent ta;
			while(rs.next()){
				ta = new Task4Agent();
				ta.setTaskID(rs.getLong(1));
				ta.setAgentID(rs.getLong(2));
				ta.setStatus(rs.getShort(3));
				ta.setTaskName(rs.getString(4));
				ta.setAgentName(rs.getString(5));
				ta.setErrorMessage(rs.getString("msg_c"));
				list.add(ta);
			}
			stmt.close();
			
			String totalSQL = "select count(*) from ( "+sql.toString()+" ) as st1";
			stmt = conn.prepareStatement(totalSQL);
			stmt.setLong(1, deploymentID);
			return new BasePagingLoadResult<Task4Agent>(list, config == null ? 0 : config.getOffset(), getRecordCount(stmt));
		} finally {
			DBUtils.close(conn, stmt, rs);
		}
	}
	
	/**
	 * Turns a target into the agents it covers for this customer. An AgentsTarget keeps only the
	 * listed agents found in agent_t for this customer and returns those same AgentInfo objects.
	 * Group and domain targets return new AgentInfo objects with only the agent ID set. Any other
	 * target type returns an empty list. SQL errors are logged and leave a partial list.
	 */
	public List<AgentInfo> resolve(TaskTarget target){
		List<AgentInfo> agents = new ArrayList<AgentInfo>();
		if(target instanceof AgentsTarget){
			List<AgentInfo> oldAgents = ((AgentsTarget) target).getComputers();
			for(AgentInfo agent : oldAgents){
				// For an AgentsTarget, each listed agent is checked with its own connection and
				// query.
				String sql = "select agent_id_c from agent_t where agent_id_c=? and customer_id_c=?"; 
				Connection conn = null;
				PreparedStatement statement = null;
				ResultSet rs = null;
				try {
					conn = getConnection();
					statement = conn.prepareStatement(sql);
					statement.setLong(1, agent.getAgentID());
					statement.setLong(2, getCustomerID());
					rs = statement.executeQuery();
					if(rs.next()){
						agents.add(agent);
					}
				} catch(SQLException e){
					_logger.error("", e);
				} finally {
					DBUtils.close(conn, statement, rs);
				}
			}
		}
		else if(target instanceof GroupTarget){
			String sql = "SELECT a.agent_id_c FROM agent_t a, group_t b, agent_group_t c WHERE a.agent_id_c=c.agent_id_c AND b.group_id_c=c.group_id_c AND b.group_name_c=? AND a.customer_id_c=?";
			Connection conn = null;
			PreparedStatement statement = null;
			ResultSet rs = null;
			try {
				conn = getConnection();
				statement = conn.prepareStatement(sql);
				GroupTarget groupTarget = (GroupTarget)target;
				statement.setString(1, groupTarget.getGroupName());
				statement.setLong(2, getCustomerID());
				rs = statement.executeQuery();
				while(rs.next()){
					AgentInfo agent = new AgentInfo();
					agent.setAgentID(rs.getLong(1));
					agents.add(agent);
				}
			} catch(SQLException e){
				_logger.error("", e);
			} finally {
				DBUtils.close(conn, statement, rs);
			}
		}
		else if(target instanceof DomainTarget){
			String sql = "SELECT agent_id_c FROM agent_t WHERE domain_c=? AND customer_id_c=?";
			Connection conn = null;
			PreparedStatement statement = null;
			ResultSet rs = null;
			try {
				conn = getConnection();
				statement = conn.prepareStatement(sql);
				DomainTarget domainTarget = (DomainTarget)target;
				statement.setString(1, domainTarget.getDomainName());
				statement.setLong(2, getCustomerID());
				rs = statement.executeQuery();
				while(rs.next()){
					AgentInfo agent = new AgentInfo();
					agent.setAgentID(rs.getLong(1));
					agents.add(agent);
				}
			} catch(SQLException e){
				_logger.error("", e);
			} finally {
				DBUtils.close(conn, statement, rs);
			}
		}
		return agents;
	}
	
	/**
	 * Returns one flag per input ID, in the same order, telling whether a task_t row with that ID
	 * exists. A non-numeric ID throws NumberFormatException, and a null array throws
	 * NullPointerException.
	 */
	public boolean[] checkTasks(String[] taskIDs) throws SQLException{
		boolean[] exists = new boolean[taskIDs.length];
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sql = "select task_id_c from task_t where task_id_c=?";
			conn = getConnection();
			stmt = conn.prepareStatement(sql);
			// One prepared statement is reused for every ID, with only the parameter rebound on
			// each pass.
			for(int i=0, n=taskIDs.length;i<n;i++){
				String taskID = taskIDs[i];
				stmt.setLong(1, Long.parseLong(taskID));
				rs = stmt.executeQuery();
				exists[i] = rs.next();
			}
			return exists;
		} finally {
			DBUtils.close(conn, stmt, rs);
		}
	}
}
