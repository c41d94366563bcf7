/*
 * Applies a customer's group rules to one computer. All rules are loaded through a single
 * connection and each is tested by match; every matching rule triggers an AgentDao group
 * assignment on that same connection, in list order. A failed assignment is logged and the loop
 * goes on, any other exception ends the run, and the connection is handed to DBUtils.close in the
 * finally block.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.allarel.inventory.Computer;
import com.allarel.inventory.SoftwareItem;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.GroupRule;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class GroupRuleEngine implements Serializable {
	
	protected static Log _logger = LogFactory.getLog(GroupRuleEngine.class);

	public void execute(Computer computer) {
		_logger.info("executing group rule");
		long customerId = computer.getCustomerID();
		GroupRuleDao dao = new GroupRuleDao(customerId);
		Connection conn = null;
		try {
			conn = dao.getConnection();
			List<GroupRule> rules = dao.getRules(conn);
			_logger.info("group rules: "+rules);
			if(rules != null){
				for(GroupRule rule : rules){
					if(match(rule, computer)) {
						_logger.info("group rule matched.");						
						try {
							String group = rule.getGroup();
							/*
							 * assign new group
							 * */
							DaoManager.getInstance().getAgentDao(customerId).assignAgentGroup(
									group, computer.getId(), conn);
						} catch (Exception e) {
							_logger.error("", e);
						}
					}					
				}
			}			
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
	}

	// comparator 0 compares for equality, 1 checks containment
	private boolean match(GroupRule rule, Computer computer) {
		// Both comparisons ignore case: comparator 0 needs the whole value to match, while 1 only
		// needs the rule value to appear inside the field. For example, value "lab" matches the
		// name "LAB-PC01" with comparator 1 but not with comparator 0. A comparator other than 0
		// or 1, or an unknown property, reaches the final return false.
		_logger.info("matching rule: "+rule);
		switch(rule.getProperty()) {
			case 0: // computer name
				if(rule.getComparator() == 0) {
					return rule.getValue().equalsIgnoreCase(computer.getName());
				} else if(rule.getComparator() == 1) {
					return computer.getName().toLowerCase().contains(rule.getValue().toLowerCase());
				}
			break;
			case 1: // domain
				if(rule.getComparator() == 0) {
					return rule.getValue().equalsIgnoreCase(computer.getDomain());
				} else if(rule.getComparator() == 1) {
					return computer.getDomain().toLowerCase().contains(rule.getValue().toLowerCase());
				}
			break;
			case 2: // domain role
				// Domain role and machine type come from the stored agent record, not from the
				// computer object; a SQLException there is logged and the rule does not match.
				try {
					AgentInfo agent = DaoManager.getInstance().getAgentDao(
							computer.getCustomerID()).getAgent(computer.getId());
					if(rule.getComparator() == 0) {
						return rule.getValue().equalsIgnoreCase(agent.getDomainRole());
					} else if(rule.getComparator() == 1) {
						return agent.getDomainRole().toLowerCase().contains(
								rule.getValue().toLowerCase());
					}
				} catch (SQLException e) {
					_logger.error("", e);
				}
			break;
			case 3: // machine type
				try {
					AgentInfo agent = DaoManager.getInstance().getAgentDao(
							computer.getCustomerID()).getAgent(computer.getId());
					if(rule.getComparator() == 0) {
						return rule.getValue().equalsIgnoreCase(agent.getMachineType());
					} else if(rule.getComparator() == 1) {
						return agent.getMachineType().toLowerCase().contains(
								rule.getValue().toLowerCase());
					}
				} catch (SQLException e) {
					_logger.error("", e);
				}
			break;
			case 4: // operating system
				if(rule.getComparator() == 0) {
					return rule.getValue().equalsIgnoreCase(
						computer.getOperatingSystem().getName());
				} else if(rule.getComparator() == 1) {
					return computer.getOperatingSystem().getName().toLowerCase().contains(
							rule.getValue().toLowerCase());
				}
			break;
			case 5: // installed software
				try {
					// Matching is left to the software DAO: comparator 0 asks for an exact match
					// and any other comparator for a keyword search, with the keyword lowercased;
					// the rule matches if any item comes back.
					boolean equals = rule.getComparator() == 0;
					String keyword = rule.getValue().toLowerCase();
					List<SoftwareItem> softwares = DaoManager.getInstance().getSoftwareDao(
							computer.getCustomerID()).getSoftwareItems(computer.getId(), keyword, equals);
					_logger.info("software: "+softwares);
					return softwares != null && softwares.size() > 0;
				} catch (NamingException e) {
					_logger.error("", e);
				} catch (SQLException e) {
					_logger.error("", e);
				}
			break;
			default:
				break;
		}
		return false;
	}
}
