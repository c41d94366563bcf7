/*
 * Builds the filtering part of a ticket search query, scoped to this DAO's customer, from a list
 * of search conditions. adjustSearchSql walks the conditions in order. For each one it appends a
 * WHERE fragment to the caller's sqlCondition, may add join clauses to sqlBuilder, and records the
 * values to bind by parameter position. getCondition turns rule conditions into typed conditions,
 * and getSql picks the SQL operator for each one. getSqlValue, putSqlValue and appendSqlValue
 * decide whether a value is written into the SQL or bound. The returned map numbers join
 * parameters first and the WHERE parameters after them, so it fits a statement whose sqlBuilder
 * text comes before its sqlCondition text.
 */
package com.fentenia.server;

import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.Condition.Comparator;
import com.fentenia.data.Condition.NumberCondition;
import com.fentenia.data.Condition.StringCondition;
import com.fentenia.data.Group;
import com.fentenia.data.GroupCondition;
import com.fentenia.data.HistoryStatusCondition;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketTypeCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * getCustomerID() from the base class limits the creator and history subqueries to one customer.
 */
public class TicketSearcher extends Dao4Customer {
	static Log _logger = LogFactory.getLog(TicketRuler.class);

	public TicketSearcher(long customerID) {
		super(customerID);
	}

	/**
	 * Conditions that are not TicketRuleCondition pass through unchanged. A rule condition is
	 * rebuilt as a typed subclass, chosen by the runtime class of its value, so that getSql and
	 * getSqlValue can dispatch on it. When no branch matches, including a null value, the result
	 * is null.
	 */
	private Condition getCondition(Condition condition) {
		if (!(condition instanceof TicketRuleCondition)) {
			return condition;
		}
		Condition c = null;

		Object v = condition.getValue();
		if (v instanceof String) {
			c = new StringCondition();
		} else if (v instanceof Number) {
			c = new NumberCondition();
		} else if (v instanceof User) {
			c = new UserCondition();
		} else if (v instanceof TicketCategoryBase) {
			c = new CategoryCondition();
		} else if (v instanceof Organization) {
			// Organization and TicketStatus values become plain numbers (their id), so later code
			// writes the id straight into the SQL.
			c = new NumberCondition();
			c.setValue(((Organization) v).getId());
		} else if (v instanceof Group) {
			c = new GroupCondition();
		} else if (v instanceof TicketType) {
			c = new TicketTypeCondition();
		} else if (v instanceof TicketStatus) {
			c = new NumberCondition();
			c.setValue(((TicketStatus) v).getID());
		}

		// The original value is copied only when the branch did not already set one. For example,
		// an Organization with id 42 becomes a NumberCondition holding 42, not the Organization
		// object.
		if (c != null) {
			if (c.getValue() == null) {
				c.setValue(condition.getValue());
			}
			c.setComparator(condition.getComparator());
			c.setProperty(condition.getProperty());
		}

		return c;
	}

	/**
	 * Returns only the operator part of a predicate, or null for an unsupported comparator. Some
	 * results carry their own "?" placeholder (string, user-name lookups) and some expect the
	 * caller to append the value (numbers, types, groups). Callers must therefore pair this with
	 * the matching value handling.
	 */
	private String getSql(Condition condition) {
		condition = getCondition(condition);

		if (condition instanceof CategoryCondition) {
			CategoryCondition con = (CategoryCondition) condition;
			Comparator c = con.getComparator();
			switch (c) {
				case IS:
					return "in";
				case IS_NOT:
					return "not in";
				default:
					return null;
			}
		}

		if (condition instanceof TicketTypeCondition) {
			Comparator c = condition.getComparator();
			switch (c) {
			case IS:
				return "= ";
			case IS_NOT:
				return "<>";
			case GE:
				return ">=";
			case GT:
				return ">";
			case LE:
				return "<=";
			case LT:
				return "<";
			default:
				return null;
			}
		}

		// A null user gives a literal "= -1" with no placeholder, and getSqlValue also returns
		// null for it, so nothing is bound.
		if (condition instanceof UserCondition) {
			if (condition.getValue() == null)
				return " = -1 ";
			UserCondition con = (UserCondition) condition;
			User v = (User) con.getValue();
			Comparator c = con.getComparator();

			String s = " in (select id_c from user_t where name_c ";
			switch (c) {
				case IS:
					// An id of -1 means the user is identified by name, through a subquery with a
					// placeholder. Any other id is written inline. For example, id 7 with IS gives
					// "=7", while id -1 with name "bob" gives the subquery "name_c = ?" with "bob"
					// bound.
					if (v.getId() == -1)
						return s + "= ?)";
					else
						return "=" + v.getId();
				case IS_NOT:
					if (v.getId() == -1)
						return s + "<> ?)";
					else
						return "<> " + v.getId();
				case CONTAINS:
				case STARTS_WITH:
				case ENDS_WITH:
					return s + "like ?)";
				default:
					return null;
			}
		}

		if (condition instanceof GroupCondition) {
			GroupCondition con = (GroupCondition) condition;
			switch (con.getComparator()) {
				case IS:
					return "=";
				case IS_NOT:
					return "<>";
				default:
					return null;
			}
		}

		if (condition instanceof StringCondition) {
			StringCondition con = (StringCondition) condition;
			Comparator c = con.getComparator();
			switch (c) {
				case IS:
					return "= ?";
				case IS_NOT:
					return "<> ?";
				case CONTAINS:
				case STARTS_WITH:
				case ENDS_WITH:
					return "like ?";
				case DOES_NOT_CONTAINS:
					return "not like ?";
				default:
					return null;
			}
		}

		// No placeholder here: callers append the number itself after the operator.
		if (condition instanceof NumberCondition) {
			NumberCondition con = (NumberCondition) condition;
			Comparator c = con.getComparator();
			switch (c) {
			case IS:
				return "= ";
			case IS_NOT:
				return "<>";
			case GE:
				return ">=";
			case GT:
				return ">";
			case LE:
				return "<=";
			case LT:
				return "<";
			default:
				return null;
			}
		}

		return null;
	}

	/**
	 * Produces the bind value that goes with a placeholder from getSql, or null when getSql wrote
	 * no placeholder. Only user and string conditions yield a value, so numeric conditions always
	 * return null.
	 */
	private Object getSqlValue(Condition condition) {
		condition = getCondition(condition);

		if (condition instanceof UserCondition) {
			if (condition.getValue() == null)
				return null;
			User v = (User) condition.getValue();
			switch (condition.getComparator()) {
				case IS:
				case IS_NOT:
					// A user with a real id gets null here because getSql already wrote the id
					// inline. A null name would be bound as the text "null".
					return v.getId() == -1 ? String.valueOf(v.getName()) : null;
				case CONTAINS:
					return "%" + v.getName() + "%";
				case STARTS_WITH:
					return v.getName() + "%";
				case ENDS_WITH:
					return "%" + v.getName();
				default:
					return null;
			}
		}

		if (condition instanceof StringCondition) {
			String v = (String) condition.getValue();
			if (v == null)
				v = "";
			// Values are upper-cased to match comparisons such as UPPER(t.SUBJECT_C). A null value
			// becomes an empty string, so CONTAINS "abc" binds "%ABC%" and CONTAINS null binds
			// "%%".
			v = v.toUpperCase();
			switch (condition.getComparator()) {
				case IS:
				case IS_NOT:
					return v;
				case CONTAINS:
				case DOES_NOT_CONTAINS:
					return "%" + v + "%";
				case STARTS_WITH:
					return v + "%";
				case ENDS_WITH:
					return "%" + v;
				default:
					return null;
			}
		}

		return null;
	}

	/**
	 * Pre-increments, so the first stored key is 1, matching JDBC's 1-based parameter positions.
	 * When no value exists the index is returned unchanged and nothing is stored.
	 */
	private int putSqlValue(Condition condition, Map<Integer, Object> map, int index) {
		Object value = getSqlValue(condition);
		if (value != null)
			map.put(++index, value);
		return index;
	}

	/**
	 * Numbers are written directly into the SQL and use no parameter slot. Anything else becomes
	 * "?" with the value stored at the next index. For example, priority 3 appends "3" and leaves
	 * the map as it was.
	 */
	private int appendSqlValue(StringBuilder sql, Object value, Map<Integer, Object> map, int index) {
		if (value instanceof Number) {
			sql.append(value);
		} else {
			sql.append("?");
			map.put(++index, value);
		}
		return index;
	}

	/**
	 * Fills sqlBuilder with join clauses and sqlCondition with " and (...)". It returns an empty
	 * map without touching either builder when there are no conditions.
	 */
	Map<Integer, Object> adjustSearchSql(TicketSearchCondition ticketSerachCondition, StringBuilder sqlBuilder, StringBuilder sqlCondition, User operator) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		// index counts WHERE placeholders, joinIndex counts placeholders inside joins written to
		// sqlBuilder, and joinNo makes join aliases unique.
		int index = 0;
		Map<Integer, Object> joinMap = new HashMap<Integer, Object>();
		int joinIndex = 0;
		int joinNo = 0;
		if (ticketSerachCondition == null || ticketSerachCondition.getConditions() == null || ticketSerachCondition.getConditions().size() == 0) {
			return map;
		}

		List<Condition> conditions = ticketSerachCondition.getConditions();
		StringBuilder sqlSubCondition = new StringBuilder();
		String criteria = "";
		// The connector is put in front of every fragment, including the first, and the leading
		// copy is cut off after the loop. Any other criteria value leaves the connector empty.
		switch (ticketSerachCondition.getCriteria()) {
		case AND:
			criteria = " AND ";
			break;
		case OR:
			criteria = " OR ";
			break;
		default:
			;
		}
		// These stay set across loop iterations. Once one date or status condition computes them,
		// later conditions reuse them. They stay null when the operator has no timezone id.
		String svrTz = null;
		String usrTz = null;
		for (Condition condition : conditions) {
			switch (condition.getProperty()) {
			case SUBJECT: {
				// Also matches the ticket id when the value is all digits. For example, "123"
				// gives "(UPPER(t.SUBJECT_C) = ? OR t.id_c=123)" with "123" bound.
				sqlSubCondition.append(criteria).append(" (UPPER(t.SUBJECT_C) ").append(getSql(condition));
				index = putSqlValue(condition, map, index);
				String sID = String.valueOf(condition.getValue());
				if (sID.matches("^\\d+$")) {
					sqlSubCondition.append(" OR t.id_c=").append(sID);
				}
				sqlSubCondition.append(") ");
			}
				break;
			case CREATOR: {
				// A plain string creator is wrapped as a UserCondition whose user carries only the
				// name. getSql's id check then decides between the name subquery and the inline
				// id.
				if (condition.getValue() instanceof String) {
					UserCondition userCondition = new UserCondition();
					User user = new User();
					user.setName((String) condition.getValue());
					userCondition.setValue(user);
					userCondition.setComparator(condition.getComparator());

					condition = userCondition;
				}
				sqlSubCondition.append(criteria).append(" (t.USER_id_C ").append(getSql(condition)).append(" AND t.CUSTOMER_ID_C=").append(getCustomerID()).append(") ");
				index = putSqlValue(condition, map, index);
			}
				break;
			case GROUP: {
				// The value is either a Group or a Long. An id of zero or less adds no fragment,
				// so the condition is silently dropped.
				long gID = -1;
				if (condition.getValue() instanceof Group) {
					gID = ((Group) condition.getValue()).getID();
				} else { // Long
					gID = (Long) condition.getValue();
				}
				if (gID > 0) {
					sqlSubCondition.append(criteria).append(" t.group_id_c").append(getSql(condition)).append(gID).append(" ");
				}
			}
				break;
			case ORGANIZATION: {
				long id = -1;
				if (condition.getValue() instanceof Organization) {
					id = ((Organization) condition.getValue()).getId();
				} else { // Long
					id = (Long) condition.getValue();
				}
				// Matches tickets whose creator belongs to the organization, with the id written
				// inline.
				if (id > 0)
					sqlSubCondition.append(criteria).append(" t.user_id_c in (select user_id_c from fm_user_organization where organization_id_c").append(getSql(condition)).append(id)
							.append(") ");
			}
				break;
			case CATEGORY:
				// -100 selects tickets with no category (id at most 0) and ignores the comparator.
				// Every comparator other than IS_NOT is treated as equality.
				if (condition.getValue() instanceof Number) {
					long cID = (Long) condition.getValue();
					if (cID == -100)
						sqlSubCondition.append(criteria).append("t.CATEGORY_ID_C<=0 ");
					else
						sqlSubCondition.append(criteria).append("t.CATEGORY_ID_C").append(condition.getComparator() == Comparator.IS_NOT ? "<>" : "=").append(condition.getValue()).append(" ");
				} else if (condition.getValue() instanceof TicketCategoryBase) {
					long cID = ((TicketCategoryBase) condition.getValue()).getID();
					if (cID == -100)
						sqlSubCondition.append(criteria).append(" t.CATEGORY_ID_C<=0 ");
					else {
						String comparator = condition.getComparator() == Comparator.IS_NOT ? "<>" : "=";
						sqlSubCondition.append(criteria).append(" t.CATEGORY_ID_C").append(comparator).append(cID).append(" ");
					}
				}
				break;
			case SUB_CATEGORY: {
				TicketCategoryBase tc = null;
				// A category set contributes only its sub category. The comparator maps to "<>"
				// for IS_NOT and "=" otherwise.
				if (condition.getValue() instanceof TicketCategorySet) {
					tc = ((TicketCategorySet) condition.getValue()).getTicketSubCategory();
				} else {
					tc = ((TicketCategoryBase) condition.getValue());
				}
				String comparator = condition.getComparator() == Comparator.IS_NOT ? "<>" : "=";
				sqlSubCondition.append(criteria).append(" t.SUB_CATEGORY_ID_C").append(comparator).append(tc.getID()).append(" ");

			}
				break;
			case PRIORITY:
				sqlSubCondition.append(criteria).append(" t.PRIORITY_C ").append(getSql(condition)).append(" ");
				index = appendSqlValue(sqlSubCondition, condition.getValue(), map, index);
				break;
			case STATUS:
				// Joins in tickets whose latest history entry setting this status falls on the
				// given day. The innermost query takes, per ticket, the newest date with that
				// status. hh keeps those rows, and the outer query limits them to this customer
				// and to the day range. The date is converted from server to user timezone when
				// both are known.
				if (condition instanceof HistoryStatusCondition) {
					if (operator != null && operator.getTimezoneID() != null) {
						TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
						svrTz = getTzInHour(tz.getRawOffset());
						tz = TimeZone.getTimeZone(operator.getTimezoneID());
						usrTz = getTzInHour(tz.getRawOffset());
					}
					sqlBuilder.append(" INNER JOIN (");
					sqlBuilder.append("SELECT DISTINCT(t.ID_C) FROM fm_ticket t INNER JOIN (");
					sqlBuilder.append("SELECT hh.TICKET_ID_C, hh.DATE_C, hh.STATUS_C FROM fm_ticket_history hh INNER JOIN (");
					sqlBuilder.append("SELECT h.TICKET_ID_C, MAX(h.DATE_C) AS MD FROM fm_ticket_history h ");
					sqlBuilder.append("WHERE h.PROPERTY_C=").append(Ticket.Property.STATUS.getID()).append(" and h.status_c=").append(((HistoryStatusCondition) condition).getStatus());
					sqlBuilder.append(" GROUP BY h.TICKET_ID_C");
					sqlBuilder.append(") FM ON (hh.DATE_C=FM.MD AND FM.TICKET_ID_C=hh.TICKET_ID_C ) ");
					sqlBuilder.append(" WHERE hh.STATUS_C=").append(((HistoryStatusCondition) condition).getStatus());
					sqlBuilder.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
					sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
					sqlBuilder.append(" AND CAST(" + SQL.getInstance().getConvertTzField("FMM.DATE_C", usrTz, svrTz) + " AS DATE) < cast(? as date) ");
					sqlBuilder.append(" AND CAST(" + SQL.getInstance().getConvertTzField("FMM.DATE_C", usrTz, svrTz) + " AS DATE) >= cast(? as date) ");
					sqlBuilder.append(") tmp ON t.ID_C=tmp.ID_C ");

					// Two join placeholders are bound in SQL order: first midnight of the next day
					// (the "<" bound), then midnight of the given day (the ">=" bound). The
					// Calendar uses the JVM default timezone.
					long v = ((HistoryStatusCondition) condition).getValue();
					Date d = new Date(v);
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					// Calendar is lenient by default, so adding one to the last day of the year
					// rolls over into the next year.
					c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					joinMap.put(++joinIndex, new Timestamp(c.getTime().getTime()));
					c.setTime(d);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					joinMap.put(++joinIndex, new Timestamp(c.getTime().getTime()));

				} else {
					// Non-history status values are written inline. A TicketStatus rule value
					// arrives here as its id through getCondition.
					sqlSubCondition.append(criteria).append(" t.STATUS_C ").append(getSql(condition)).append(" ").append(getCondition(condition).getValue());
				}
				break;
			case REQUEST_TYPE:
				// Values that are neither a Number nor a TicketType add no fragment.
				if (condition.getValue() instanceof Number) {
					sqlSubCondition.append(criteria).append(" t.TYPE_C ").append(getSql(condition)).append(" ").append(condition.getValue());
				} else if (condition.getValue() instanceof TicketType) {
					sqlSubCondition.append(criteria).append(" t.TYPE_C ").append(getSql(condition)).append(" ").append(((TicketType) condition.getValue()).getID());
				}
				break;

			case ASSIGNED_TO: {
				// A null value finds unassigned tickets. Otherwise each assignee condition gets
				// its own join alias (tas1, tas2, ...), so several assignee conditions can each
				// match a different assignee row.
				if (condition.getValue() == null) {
					sqlSubCondition.append(criteria).append(" t.assignees_c is null ");
				} else {
					String tas = "tas" + (++joinNo);
					sqlBuilder.append(" inner join fm_ticket_assignee ").append(tas).append(" on t.id_c=").append(tas).append(".ticket_id_c ");
					sqlSubCondition.append(criteria).append(" ").append(tas).append(".user_id_c ").append(getSql(condition));
					index = putSqlValue(condition, map, index);
				}
			}
				break;
			case CREATE_DATE: {
				if (operator != null) {
					if (operator.getTimezoneID() != null) {
						TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
						svrTz = getTzInHour(tz.getRawOffset());
						tz = TimeZone.getTimeZone(operator.getTimezoneID());
						usrTz = getTzInHour(tz.getRawOffset());
					}
				}
				// History-style create dates match a whole day as a half-open range, [midnight,
				// next midnight), in the user's timezone. Binding order follows the placeholders:
				// next midnight first, then that day's midnight.
				if (condition instanceof HistoryStatusCondition) {
					sqlSubCondition.append(criteria).append(" (").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" < ?  AND ").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" >= ?) ");
					long v = ((HistoryStatusCondition) condition).getValue();
					Date d = new Date(v);
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					map.put(++index, new Timestamp(c.getTime().getTime()));
					c.setTime(d);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					map.put(++index, new Timestamp(c.getTime().getTime()));

				} else {
					// IS means "created today" in the user's timezone and ignores the value. Other
					// comparators compare against the value read as epoch milliseconds.
					if (condition.getComparator() == Comparator.IS) {
						sqlSubCondition.append(criteria).append(" cast(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" as date)=cast(")
								.append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(" as date) ");
					} else {
						sqlSubCondition.append(criteria).append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(getSql(condition)).append(" ? ");
						map.put(++index, new Timestamp((Long) condition.getValue()));
					}
				}
			}
				break;
			case DUE_DATE: {
				if (operator != null) {
					if (operator.getTimezoneID() != null) {
						TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
						svrTz = getTzInHour(tz.getRawOffset());
						tz = TimeZone.getTimeZone(operator.getTimezoneID());
						usrTz = getTzInHour(tz.getRawOffset());
					}
				}
				// The lower bound compares dates only, after the bound value itself is converted
				// through the same timezone shift as the column.
				if (condition instanceof HistoryStatusCondition) {
					sqlSubCondition.append(criteria).append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" < ? AND CAST(")
							.append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" as date) >= ")
							.append("cast(").append(SQL.getInstance().getConvertTzField("?", usrTz, svrTz)).append(" as date) ");
					long v = ((HistoryStatusCondition) condition).getValue();
					Date d = new Date(v);
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					map.put(++index, new Timestamp(c.getTime().getTime()));
					c.setTime(d);
					c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					map.put(++index, new Timestamp(c.getTime().getTime()));
				} else {
					// Compares only the date part of the converted due date against the bound
					// timestamp.
					sqlSubCondition.append(criteria).append(" cast(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" as date) ").append(getSql(condition))
							.append(" cast(").append("?").append(" as date) ");
					map.put(++index, new Timestamp((Long) condition.getValue()));
				}
			}
				break;
			case MARK: {
				// Mark values go inline when numeric and are bound otherwise.
				sqlSubCondition.append(criteria).append(" t.MARK_C ").append(getSql(condition)).append(" ");
				index = appendSqlValue(sqlSubCondition, condition.getValue(), map, index);
			}
				break;
			case LABEL: {
				// Each label condition joins its own alias (tl1, tl2, ...). joinNo is shared with
				// the assignee joins, so the aliases never collide.
				String tl = "tl" + (++joinNo);
				sqlBuilder.append(" INNER JOIN fm_ticket_label ").append(tl).append(" ON t.ID_C=").append(tl).append(".TICKET_ID_C ");
				sqlSubCondition.append(criteria).append(" ").append(tl).append(".LABEL_ID_C").append(getSql(condition));
				index = appendSqlValue(sqlSubCondition, condition.getValue(), map, index);
				sqlSubCondition.append(" ");
			}
				break;
			default:
			}
		}

		// Cuts off the leading connector. For example, " AND  t.PRIORITY_C = 3" becomes "
		// t.PRIORITY_C = 3". If nothing longer than the connector was written, no clause is added.
		String sub = sqlSubCondition.toString();
		if (sub != null && sub.length() > criteria.length()) {
			sub = sub.substring(criteria.length());
			sqlCondition.append(" and (").append(sub).append(") ");
		}
		// Join parameters come first in the statement, so the WHERE parameters are shifted past
		// them. With one history status condition (joinIndex 2), a subject parameter at 1 moves to
		// 3.
		if (joinIndex > 0) {
			for (Map.Entry<Integer, Object> e : map.entrySet())
				joinMap.put(e.getKey() + joinIndex, e.getValue());
			map = joinMap;
		}
		return map;
	}
}
