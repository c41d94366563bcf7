/*
 * Computes dashboard figures for one customer by running aggregate SQL over tickets, ticket
 * history, comments and users, and turns the rows into counts, per-day maps and chart entry
 * objects. Each query method builds its SQL in StringBuilders, concatenates the customer ID and
 * constants directly into the text, and binds only timestamps and search values as parameters. It
 * then opens a connection, reads the rows, and closes the connection, statement and result set in
 * a finally block. When a user has a time zone ID, date columns are wrapped by
 * SQL.getConvertTzField using the customer's and the user's hour offsets. Status breakdowns pair a
 * status query with an overdue query for the same grouping key and merge the two in memory. A
 * SQLException is logged, and the method returns what it had built, or null in the status
 * breakdown and sub-customer methods.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.ClientByCustomer;
import com.fentenia.data.ClientWithTicket;
import com.fentenia.data.Customer;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Period;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketByCategory;
import com.fentenia.data.TicketByCustomer;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketByPriority;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketBySubCustomer;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TimeSpentReportSetting;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;

import org.apache.commons.lang.time.DateUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * getConnection, getCustomerID and getTzInHour are called unqualified, so they are inherited. Most
 * queries are scoped to this DAO's customer, but the customer and client rankings read every
 * customer.
 */
public class DashboardDao extends Dao4Customer {

	/**
	 * All methods share this logger. Each SQLException is logged with an empty message plus the
	 * exception and then swallowed, so callers see default or partial values instead of an error.
	 */
	static Log _logger = LogFactory.getLog(DashboardDao.class);

	/**
	 * Passes the ID to Dao4Customer. The queries read the customer back through getCustomerID(),
	 * except getClientWithTicket, which uses its own argument.
	 */
	public DashboardDao(long customerID) {
		super(customerID);
	}

	/**
	 * Counts tickets per group of this customer. A ticket belongs to a group when its USER_id_C is
	 * a member of that group through fm_user_group, so a ticket whose user is in two groups counts
	 * in both. The LEFT JOINs keep groups that have no members or no tickets; those groups report
	 * 0 because COUNT skips the null ticket IDs.
	 */
	public ArrayList<TicketByGroup> getTicketByGroup(long startTime, long endTime) {
		ArrayList<TicketByGroup> l = new ArrayList<TicketByGroup>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, g.ID_C AS GID, g.NAME_C FROM fm_group g ");
			sqlBuilder.append("LEFT JOIN fm_user_group ug ON ug.GROUP_ID_C=g.ID_C ");
			sqlBuilder.append("LEFT JOIN fm_ticket t ON t.USER_id_C=ug.USER_id_C ");

			// The time filter is used only when both bounds are positive and start is before end.
			// For example, start 1000 with end 5000 applies it, while start 5000 with end 1000, or
			// either bound 0, counts tickets from all times.
			boolean duringTimePeriod = false;

			if (startTime > 0 && endTime > 0 && startTime < endTime) {
				duringTimePeriod = true;
				// The range goes into the ON clause of the ticket join rather than into WHERE. A
				// ticket outside the range therefore drops out of the join, but its group still
				// yields a row with a smaller or zero count. Both bounds are exclusive.
				sqlBuilder.append(" AND t.CREATE_DATE_C>? AND t.CREATE_DATE_C<? ");
			}

			sqlBuilder.append("WHERE g.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" GROUP BY g.NAME_C, g.ID_C");

			statement = conn.prepareStatement(sqlBuilder.toString());

			// The customer ID is concatenated rather than bound, so the two range placeholders are
			// the only parameters, at indices 1 and 2.
			if (duringTimePeriod) {
				statement.setTimestamp(1, new Timestamp(startTime));
				statement.setTimestamp(2, new Timestamp(endTime));
			}

			rst = statement.executeQuery();

			while (rst.next()) {
				TicketByGroup ticketByGroup = new TicketByGroup();
				ticketByGroup.setNumber(rst.getInt("CNT"));
				long gid = rst.getLong("GID");
				// getLong returns 0 for a SQL NULL, so a missing GID leaves this entry with no
				// Group set.
				if (gid > 0) {
					Group group = new Group();
					group.setID(gid);
					group.setName(rst.getString("NAME_C"));
					ticketByGroup.setGrup(group);
				}

				l.add(ticketByGroup);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return l;
	}

	/**
	 * Builds per-category ticket counts with two queries on one connection. The first returns one
	 * row per category of this customer. The second adds a single "UnCategorized" entry with ID -1
	 * for tickets whose CATEGORY_ID_C is 0 or below. Only tickets marked MARK_AS_NORMAL are
	 * counted in either query.
	 */
	public List<TicketByCategory> getTicketByCategory() {
		List<TicketByCategory> l = new ArrayList<TicketByCategory>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, c.id_c, c.CATEGORY_C FROM fm_category c ");
			sqlBuilder.append("LEFT JOIN fm_ticket t ON c.ID_C=t.CATEGORY_ID_C ");
			sqlBuilder.append("WHERE c.CUSTOMER_ID_C=").append(getCustomerID());
			// This test is on the LEFT-joined ticket but sits in WHERE. A category with no
			// normal-marked tickets therefore produces no row at all, rather than a row with 0.
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
			sqlBuilder.append(" GROUP BY c.id_c, c.CATEGORY_C");
			statement = conn.prepareStatement(sqlBuilder.toString());

			rst = statement.executeQuery();

			while (rst.next()) {
				int num = rst.getInt("CNT");

				TicketByCategory ticketByCategory = new TicketByCategory();
				ticketByCategory.setNumber(num);
				ticketByCategory.setCategoryId(rst.getLong("id_c"));
				ticketByCategory.setCategory(rst.getString("CATEGORY_C"));
				l.add(ticketByCategory);
			}

			// The statement variable is reassigned below, and the finally block closes only the
			// last statement assigned, so the first one is closed here.
			statement.close();
			//add uncategorized ticket number
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT FROM fm_ticket t WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.CATEGORY_ID_C<=0");
			
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
			
			statement = conn.prepareStatement(sqlBuilder.toString());
			rst = statement.executeQuery();
			if (rst.next()) {
				int total = rst.getInt("CNT");
				
				// The uncategorized entry is added only for a count above zero. For example, 0
				// such tickets add nothing, and 4 add one entry with number 4.
				if (total > 0) {
					TicketByCategory ticketByCategory = new TicketByCategory();
					ticketByCategory.setNumber(total);
					ticketByCategory.setCategory("UnCategorized");
					ticketByCategory.setCategoryId(-1);
					l.add(ticketByCategory);
				}
			}
		} catch (SQLException e) {
			// If the second query fails, the list still holds the per-category rows from the first
			// query and is returned without the uncategorized entry.
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return l;
	}

	/**
	 * Ranks users by their tickets with STATUS_C 0 under the customer passed in, not the one this
	 * DAO was built for. The INNER JOIN requires the ticket's user to belong to the same customer
	 * as the ticket, and users without such tickets do not appear. Unlike most counts in this
	 * class, it does not filter on MARK_C.
	 */
	public List<ClientWithTicket> getClientWithTicket(long customerID) {
		List<ClientWithTicket> l = new ArrayList<ClientWithTicket>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("COUNT(t.ID_C) AS CNT, u.id_c, u.NAME_C FROM fm_ticket t ");
			sqlBuilder.append("INNER JOIN user_t u ON (u.id_c=t.user_id_c AND u.CUSTOMER_ID_C=t.CUSTOMER_ID_C) WHERE u.CUSTOMER_ID_C=");
			sqlBuilder.append(customerID);
			sqlBuilder.append(" AND t.STATUS_C=0");
			sqlBuilder.append(" GROUP BY u.id_c, u.NAME_C ORDER BY CNT DESC");

			// getPagingSQL receives offset 0 and size 10 over the CNT DESC ordering, so the rows
			// kept are the users with the largest counts first.
			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), 0, 10));
			rst = statement.executeQuery();
			while (rst.next()) {
				int num = rst.getInt("CNT");

				ClientWithTicket cwt = new ClientWithTicket();
				cwt.setNumber(num);

				User u = new User();
				u.setId(rst.getLong("id_c"));
				u.setName(rst.getString("NAME_C"));
				cwt.setClient(u);
				l.add(cwt);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return l;
	}

	/**
	 * Returns the number of the given user's tickets in this customer with STATUS_C 0 and MARK_C
	 * 0. It returns 0 when the query fails, so a failure looks the same as a user with no such
	 * tickets.
	 */
	public int getUserOpenTicketNum(long userId) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		int num = 0;

		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT FROM fm_ticket t WHERE t.USER_id_C=");
			sqlBuilder.append(userId);
			sqlBuilder.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.STATUS_C=0");
			sqlBuilder.append(" AND t.MARK_C=0");
			statement = conn.prepareStatement(sqlBuilder.toString());

			rst = statement.executeQuery();
			if (rst.next()) {
				num = rst.getInt("CNT");
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return num;
	}

	/**
	 * Produces one count per calendar day for a chart series. The DataSeries scope picks what is
	 * counted and which date column defines the day. The series conditions are added through the
	 * ticket searcher's adjustSearchSql, and the Period supplies the range. user must not be null,
	 * because its time zone ID is read directly and it is also passed to the searcher. Days with
	 * no rows are absent, and the HashMap does not keep the SQL ordering.
	 */
	public Map<Date, Integer> getTicketPeriodChartData(DataSeries dataSeries, Period period, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		Map<Date, Integer> rstMap = new HashMap<Date, Integer>();

		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			StringBuilder sqlCondition = new StringBuilder();
			// Holds the parameters that adjustSearchSql asks to bind, keyed by placeholder index.
			Map<Integer, Object> map = null;

			DataSeries.Scope scope = dataSeries.getScope();
			
			TicketSearchCondition condition = new TicketSearchCondition();
			condition.setConditions(dataSeries.getConditions());
			
			// Both zone strings stay null when the user has no time zone ID, and they are passed
			// to getConvertTzField that way. Otherwise svrTz comes from the customer's zone and
			// usrTz from the user's. Both are derived from TimeZone.getRawOffset, which excludes
			// daylight saving time.
			String usrTz = null;
			String svrTz = null;
			
			if (user.getTimezoneID() != null) {
				TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
				svrTz = getTzInHour(tz.getRawOffset());
				tz = TimeZone.getTimeZone(user.getTimezoneID());
				usrTz = getTzInHour(tz.getRawOffset());
			}

			switch (scope) {
			case ALL:
				// ALL yields a running total. t1 lists each distinct converted creation day inside
				// the range, and every ticket whose converted creation date falls before that day
				// plus one is counted against it. For example, 2 tickets on day 1 and 1 on day 3
				// give day 1 → 2 and day 3 → 3. Tickets created before the range also count,
				// because only t1 is limited to the range.
				sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t1.D AS CD FROM fm_ticket t, (");
				sqlBuilder.append("SELECT DISTINCT CAST(").append(SQL.getInstance().getConvertTzField("ticket.CREATE_DATE_C", usrTz, svrTz)).append(" AS DATE) AS D FROM fm_ticket ticket ");
				sqlBuilder.append("WHERE ticket.CUSTOMER_ID_C=").append(getCustomerID());
				sqlBuilder.append(" AND ticket.CREATE_DATE_C>=? AND ticket.CREATE_DATE_C<=?");
				sqlBuilder.append(") t1 ");
				sqlCondition.append(" WHERE CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" AS DATE)<CAST(").append(SQL.getInstance().getConvertTzField("t1.D+1", usrTz, svrTz)).append(" AS DATE) ");
				// The searcher receives both builders and the user, and returns the parameters its
				// additions need. The customer and mark filters are appended after that call.
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				sqlCondition.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY t1.D ");
				break;
			case UNCLOSED:
				// This is the same running total as ALL, except that the day list and the counted
				// tickets both exclude STATUS_CLOSED. Each day's value is the number of not-closed
				// tickets created up to that day.
				sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t1.D AS CD FROM fm_ticket t, (");
				sqlBuilder.append("SELECT DISTINCT CAST(").append(SQL.getInstance().getConvertTzField("ticket.CREATE_DATE_C", usrTz, svrTz)).append(" AS DATE) AS D FROM fm_ticket ticket ");
				sqlBuilder.append("WHERE ticket.CUSTOMER_ID_C=").append(getCustomerID());
				sqlBuilder.append(" AND ticket.STATUS_C<>").append(TicketStatus.STATUS_CLOSED);
				sqlBuilder.append(" AND ticket.CREATE_DATE_C>=? AND ticket.CREATE_DATE_C<=?");
				sqlBuilder.append(") t1 ");
				sqlCondition.append(" WHERE CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" AS DATE)<CAST(").append(SQL.getInstance().getConvertTzField("t1.D+1", usrTz, svrTz)).append(" AS DATE) ");
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				sqlCondition.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());
				sqlCondition.append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_CLOSED);
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY t1.D ");
				break;
			case CREATED:
				// CREATED counts tickets per converted creation day. The period is applied to the
				// unconverted CREATE_DATE_C, with both ends inclusive.
				sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, CAST(").append(SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", usrTz, svrTz)).append(" AS DATE) AS CD FROM fm_ticket t");
				sqlCondition.append(" WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				// The range placeholders are appended after adjustSearchSql's additions, so they
				// take the indices that follow the search parameters.
				sqlCondition.append(" AND t.CREATE_DATE_C>=? AND t.CREATE_DATE_C<=?");
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY CD ORDER BY CD DESC");
				break;
			case RESOLVED:
			case OPEN:
			case CLOSED:
			case ON_HOLD:
				// For RESOLVED, OPEN, CLOSED and ON_HOLD, SM finds, per ticket, the latest history
				// time at which the status property was set to the status getStatus returns for
				// the scope. Joining history back on that time gives the converted day MD, and
				// each ticket counts once on that day. For example, a ticket resolved on day 2,
				// reopened, and resolved again on day 5 counts only on day 5.
				sqlBuilder.append("SELECT COUNT(DISTINCT(t.ID_C)) AS CNT, FMM.MD AS CD FROM fm_ticket t INNER JOIN (");
				sqlBuilder.append("SELECT h.TICKET_ID_C, CAST(").append(SQL.getInstance().getConvertTzField("h.date_c", usrTz, svrTz)).append(" as date) as MD from fm_ticket_history h inner join(");
				sqlBuilder.append("SELECT h.TICKET_ID_C, MAX(h.DATE_C) AS MD FROM fm_ticket_history h ");
				sqlBuilder.append(" WHERE h.customer_id_c=").append(getCustomerID()).append(" and h.status_c=").append(getStatus(dataSeries.getScope()));
				sqlBuilder.append(" and h.PROPERTY_C=").append(Ticket.Property.STATUS.getID());
				sqlBuilder.append(" GROUP BY h.TICKET_ID_C");
				sqlBuilder.append(") SM on (SM.MD=h.DATE_C AND SM.TICKET_ID_C=h.TICKET_ID_C) ");
				sqlBuilder.append(" where h.STATUS_C=").append(getStatus(dataSeries.getScope()));
				sqlBuilder.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
				sqlCondition.append(" WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				// For these scopes the upper bound is exclusive and is compared against the
				// converted day MD. The creation-based scopes use inclusive bounds on the raw
				// timestamp instead.
				sqlCondition.append(" AND FMM.MD>=? AND FMM.MD<?");
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY CD ORDER BY CD DESC");
				break;
			case ASSIGNED:
				// ASSIGNED counts each ticket that has an assigned-to history row on a given day,
				// once per day. A ticket reassigned on three different days is counted on each of
				// them. The inner history query has no customer filter; the outer WHERE on
				// t.CUSTOMER_ID_C limits the result.
				sqlBuilder.append("SELECT COUNT(DISTINCT(t.ID_C)) AS CNT, FMM.MD AS CD FROM fm_ticket t INNER JOIN (");
				sqlBuilder.append("SELECT h.TICKET_ID_C, cast(").append(SQL.getInstance().getConvertTzField("h.DATE_C", usrTz, svrTz)).append(" as date) AS MD FROM fm_ticket_history h ");
				sqlBuilder.append("WHERE h.PROPERTY_C=").append(Ticket.Property.ASSIGNED_TO.getID());
				sqlBuilder.append(") FMM ON t.ID_C=FMM.TICKET_ID_C ");
				sqlCondition.append(" WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				sqlCondition.append(" AND FMM.MD>=? AND FMM.MD<=?");
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY CD ORDER BY CD DESC");
				break;
			case OVER_DUE:
				// For each ticket with a due date, OVER_DUE takes the last history entry dated on
				// or before the due day. The ticket is counted on its converted due day when that
				// entry's status is neither 2 nor 3. The period compares converted due days and is
				// inclusive at both ends.
				sqlBuilder.append("SELECT COUNT(DISTINCT t.ID_C) AS CNT, CAST(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" AS DATE) AS CD FROM fm_ticket t INNER JOIN (");
				sqlBuilder.append("SELECT DISTINCT t.ID_C, t.DUE_DATE_C, MAX(h.DATE_C) AS MD FROM fm_ticket t INNER JOIN fm_ticket_history h ON (t.ID_C=h.TICKET_ID_C) ");
				sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
				sqlBuilder.append(" AND t.DUE_DATE_C IS NOT NULL AND CAST(h.DATE_C AS DATE)<=").append("CAST(t.DUE_DATE_C  AS DATE)");
				sqlBuilder.append("GROUP BY t.ID_C, t.DUE_DATE_C");
				sqlBuilder.append(") FM ON t.ID_C=FM.ID_C INNER JOIN fm_ticket_history h ON (h.DATE_C=FM.MD AND h.TICKET_ID_C=t.ID_C) ");
				sqlCondition.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
				map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
				
				sqlCondition.append(" AND h.STATUS_C<>2 AND h.STATUS_C<>3 ");
				sqlCondition.append(" AND CAST(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" AS DATE)").append(">=? AND CAST(").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(" AS DATE)").append("<=?");
				sqlCondition.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
				sqlCondition.append(" GROUP BY CD ORDER BY CD DESC");
				break;
			}

			// The SELECT/FROM part and the condition are kept apart and joined only here, after
			// adjustSearchSql has received both of them.
			sqlBuilder.append(sqlCondition);
			statement = conn.prepareStatement(sqlBuilder.toString());

			// Parameters produced by adjustSearchSql are bound at the indices it chose. The two
			// period bounds take the next two indices, map.size()+1 and map.size()+2, except in ALL
			// and UNCLOSED, where they sit in sqlBuilder ahead of the search placeholders.
			int shift = scope == DataSeries.Scope.ALL || scope == DataSeries.Scope.UNCLOSED ? 2 : 0;
			for (Map.Entry<Integer, Object> entry : map.entrySet()) {
				statement.setObject(entry.getKey() + shift, entry.getValue());
			}
			// With two search parameters, CREATED binds them at 1 and 2 and the period at 3 and 4.
			// ALL binds the period at 1 and 2 and the search parameters at 3 and 4.
			int pos = shift > 0 ? 0 : map.size();

			// AbsolutePeriod moves the end one day (86,400,000 ms) later so the last day is fully
			// covered. A "to" of the 10th at 00:00 is bound as the 11th at 00:00.
			if (period instanceof Period.AbsolutePeriod) {
				statement.setTimestamp(pos + 1, new Timestamp(((Period.AbsolutePeriod) period).getFrom().getTime()));
				statement.setTimestamp(pos + 2, new Timestamp(((Period.AbsolutePeriod) period).getTo().getTime() + (1000l * 60 * 60 * 24)));
			} else if (period instanceof Period.RelativePeriod) {
				statement.setTimestamp(pos + 1, new Timestamp(DateUtils.addDays(new Date(), 1 - ((Period.RelativePeriod) period).getDays()).getTime()));
				statement.setTimestamp(pos + 2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}

			rst = statement.executeQuery();

			while (rst.next()) {
				int num = rst.getInt("CNT");
				// Each query groups by the day, so one row per day is expected; a repeated day
				// would replace the earlier value.
				rstMap.put(rst.getDate("CD"), num);
			}
			
			for (Map.Entry<Date, Integer> entry : rstMap.entrySet()) {
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return rstMap;
	}

	/**
	 * Maps a status scope to the TicketStatus value stored in history and returns -1 for any other
	 * scope. The chart query calls it only for the four scopes handled here.
	 */
	private long getStatus(DataSeries.Scope scope) {
		long status = -1;
		switch (scope) {
		case CLOSED:
			status = TicketStatus.STATUS_CLOSED;
			break;
		case OPEN:
			status = TicketStatus.STATUS_OPEN;
			break;
		case ON_HOLD:
			status = TicketStatus.STATUS_ON_HOLD;
			break;
		case RESOLVED:
			status = TicketStatus.STATUS_SOLVED;
			break;
		}

		return status;
	}

	/**
	 * Ranks customers across the whole table, not just this DAO's customer, by their normal-marked
	 * tickets, and takes the top ten through getPagingSQL. Customer IDs of 0 or below are skipped.
	 */
	public List<TicketByCustomer> getTicketByCustomer() {
		List<TicketByCustomer> l = new ArrayList<TicketByCustomer>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("COUNT(t.ID_C) AS CNT, c.CUSTOMER_ID_C AS CID, c.CUSTOMER_NAME_C AS CNAME FROM fm_ticket t ");
			sqlBuilder.append("RIGHT JOIN customer_t c ON t.CUSTOMER_ID_C=c.CUSTOMER_ID_C ");
			// The mark test on the RIGHT-joined ticket sits in WHERE, so a customer with no
			// normal-marked tickets gives no row.
			sqlBuilder.append("WHERE c.CUSTOMER_ID_C>0 and t.mark_c=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY CID, CNAME ORDER BY CNT DESC");

			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), 0, 10));
			rst = statement.executeQuery();

			while (rst.next()) {
				TicketByCustomer ticketByCustomer = new TicketByCustomer();
				ticketByCustomer.setNumber(rst.getInt("CNT"));
				Customer customer = new Customer();
				customer.setId(rst.getLong("CID"));
				customer.setName(rst.getString("CNAME"));
				ticketByCustomer.setCustomer(customer);
				l.add(ticketByCustomer);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return l;
	}

	/**
	 * Counts users per customer across all customers with positive IDs. The RIGHT JOIN keeps
	 * customers without users, who count 0 because COUNT(u.id_c) skips nulls. The top ten by count
	 * come from the same paging call.
	 */
	public List<ClientByCustomer> getClientByCustomer() {
		List<ClientByCustomer> l = new ArrayList<ClientByCustomer>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT ");
			sqlBuilder.append("COUNT(u.id_c) AS CNT, c.CUSTOMER_ID_C AS CID, c.CUSTOMER_NAME_C AS CNAME FROM user_t u ");
			sqlBuilder.append("RIGHT JOIN customer_t c ON c.CUSTOMER_ID_C=u.CUSTOMER_ID_C ");
			sqlBuilder.append("WHERE c.CUSTOMER_ID_C>0 ");
			sqlBuilder.append("GROUP BY CID, CNAME ORDER BY CNT DESC");

			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), 0, 10));
			rst = statement.executeQuery();

			while (rst.next()) {
				ClientByCustomer clientByCustomer = new ClientByCustomer();
				clientByCustomer.setNumber(rst.getInt("CNT"));
				Customer customer = new Customer();
				customer.setId(rst.getLong("CID"));
				customer.setName(rst.getString("CNAME"));
				clientByCustomer.setCustomer(customer);
				l.add(clientByCustomer);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return l;
	}

	/**
	 * Converts priorityTicket's map into one list entry per key, in HashMap iteration order.
	 * Priorities 0 to 3 are always present, even when their count is 0.
	 */
	public List<TicketByPriority> getTicketByPriority(Map<String, String> params) {
		Map<Short, Integer> r = priorityTicket(params);
		List<TicketByPriority> l = new ArrayList<TicketByPriority>();

		for (Map.Entry<Short, Integer> entry : r.entrySet()) {
			TicketByPriority ticketByPriority = new TicketByPriority();
			ticketByPriority.setNumber(entry.getValue());
			ticketByPriority.setPriority(entry.getKey());
			l.add(ticketByPriority);
		}

		return l;
	}

	/**
	 * Counts normal-marked tickets of this customer per PRIORITY_C, optionally within an exclusive
	 * creation-time range. The map is seeded with 0 for priorities 0 to 3, and any other priority
	 * gets its own key. "starttime" and "endtime" are parsed with Long.parseLong, so a non-numeric
	 * value throws NumberFormatException, which is not caught here.
	 */
	public Map<Short, Integer> priorityTicket(Map<String, String> params) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		Map<Short, Integer> r = new HashMap<Short, Integer>();
		r.put((short) 0, 0);
		r.put((short) 1, 0);
		r.put((short) 2, 0);
		r.put((short) 3, 0);
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.PRIORITY_C FROM fm_ticket t ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());

			long st = 0;
			long et = 0;
			if (params != null && params.get("starttime") != null && params.get("endtime") != null) {
				st = Long.parseLong(params.get("starttime"));
				et = Long.parseLong(params.get("endtime"));
				// Both values must be non-zero for the range to be added. For example, starttime 0
				// counts all tickets even when an endtime is given.
				if (st != 0 && et != 0) {
					sqlBuilder.append(" AND t.CREATE_DATE_C>? AND t.CREATE_DATE_C<?");
				}
			}

			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL);
			sqlBuilder.append(" GROUP BY t.PRIORITY_C ORDER BY t.PRIORITY_C");
			statement = conn.prepareStatement(sqlBuilder.toString());
			// Binding is skipped when either parsed value is 0, in which case no placeholders were
			// appended above.
			if (st != 0 && et != 0) {
				statement.setTimestamp(1, new Timestamp(st));
				statement.setTimestamp(2, new Timestamp(et));
			}

			rst = statement.executeQuery();
			while (rst.next()) {
				r.put(rst.getShort("PRIORITY_C"), rst.getInt("CNT"));
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return r;
	}

	/**
	 * Counts normal-marked tickets of this customer per status_c, seeded with 0 for statuses 0 to
	 * 3. With today set, only tickets whose converted creation date equals the converted current
	 * date are counted. A non-null user restricts the count to that user's user_id_c, and a null
	 * user counts everyone's tickets.
	 */
	public Map<Short, Integer> statusTicket(boolean today, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Map<Short, Integer> r = new HashMap<Short, Integer>();
		r.put((short) 0, 0);
		r.put((short) 1, 0);
		r.put((short) 2, 0);
		r.put((short) 3, 0);
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();

			sqlBuilder.append("select count(id_c) as cnt, status_c from fm_ticket where customer_id_c=").append(getCustomerID()).append(" and mark_c=").append(Ticket.MARK_AS_NORMAL);
			if (today) {
				String usrTz = null;
				String svrTz = null;
				
				// The null check allows today to be combined with a null user, in which case both
				// zones stay null.
				if ((user != null) && (user.getTimezoneID() != null)) {
					TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
					svrTz = getTzInHour(tz.getRawOffset());
					tz = TimeZone.getTimeZone(user.getTimezoneID());
					usrTz = getTzInHour(tz.getRawOffset());
				}
				
				// The creation time and current_timestamp both pass through getConvertTzField with
				// the same zones before they are cast to dates and compared.
				sqlBuilder.append(" and cast(").append(SQL.getInstance().getConvertTzField("create_date_c", usrTz, svrTz)).append(" as date)=cast(")
				.append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(" as date)");
			}

			if (user != null) {
				sqlBuilder.append(" and user_id_c=").append(user.getId());
			}

			sqlBuilder.append(" group by status_c");
			statement = conn.prepareStatement(sqlBuilder.toString());
			rs = statement.executeQuery();
			while (rs.next()) {
				r.put(rs.getShort("status_c"), rs.getInt("cnt"));
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return r;
	}

	/**
	 * Same as statusTicket with today set, so only tickets created on the current date are
	 * counted.
	 */
	public Map<Short, Integer> todayTicket(User user) {
		return statusTicket(true, user);
	}

	/**
	 * Counts normal-marked tickets of this customer that are neither solved nor closed and have a
	 * due date. With today set, it counts tickets due on the current date; otherwise, tickets due
	 * before it. End users count only their own tickets, and technicians are filtered by their
	 * permissions through the ticket reader. Other roles, or a null user, count every such ticket.
	 */
	public int overdueTicket(boolean today, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		int r = 0;

		String usrTz = null;
		String svrTz = null;
		
		if ((user != null) && (user.getTimezoneID() != null)) {
			TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
			svrTz = getTzInHour(tz.getRawOffset());
			tz = TimeZone.getTimeZone(user.getTimezoneID());
			usrTz = getTzInHour(tz.getRawOffset());
		}
		
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select count(id_c) as cnt from fm_ticket t ");

			StringBuilder sqlCondition = new StringBuilder();
			sqlCondition.append("where t.customer_id_c=").append(getCustomerID()).append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL);
			sqlCondition.append(" and t.status_c<>").append(TicketStatus.STATUS_SOLVED).append(" and t.status_c<>").append(TicketStatus.STATUS_CLOSED);

			// The comparison uses converted due and current dates. The today branch tests
			// equality, and the other branch counts due dates strictly before today, so a ticket
			// due today is not in the non-today count.
			if (today) {
				sqlCondition.append(" and t.due_date_c is not null and cast(").append(SQL.getInstance().getConvertTzField("t.due_date_c", usrTz, svrTz)).append(" as date)=cast(").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(" as date)");
			} else {
				sqlCondition.append(" and t.due_date_c is not null and cast(").append(SQL.getInstance().getConvertTzField("t.due_date_c", usrTz, svrTz)).append(" as date)<cast(").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(" as date)");
			}
			
			if (user != null) {
				if (user.isEndUser()) {
					sqlCondition.append(" and t.user_id_c=").append(user.getId());
				} else if (user.getRole() == User.ROLE_TECHNICIAN) {
					PrefTechnician.PrefPermission permission = DaoManager.getInstance().getPrefDao(getCustomerID()).getPrefPermission(user);
					
					// filter the tickets according to the user's permission
					DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketReader().applyPermissionSQL(sqlCondition, permission, user);
				}
			}

			sqlBuilder.append(sqlCondition);

			statement = conn.prepareStatement(sqlBuilder.toString());
			rs = statement.executeQuery();
			if (rs.next()) {
				r = rs.getInt("cnt");
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}

		return r;
	}

	/**
	 * Accepts the grouping keys "by_type", "by_group", "by_technician", "by_priority" and
	 * "by_category". Any other key, or a SQLException, returns null. Both queries run on one
	 * connection, and the private overload reads both result sets before the finally block closes
	 * them. user must not be null, because prepareOverDueSql reads its time zone ID.
	 */
	public ArrayList<TicketByStatus> getTicketByStatus(String condition, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		ResultSet rstOverDue = null;
		try {
			conn = getConnection();

			StringBuilder sqlBuilder = prepareStatusSql(condition);
			if (sqlBuilder == null) {
				return null;
			}

			// Both builders accept the same five keys, so this check matters only if the two
			// builders are changed independently.
			StringBuilder sqlOverDueBuilder = prepareOverDueSql(condition, user);
			if (sqlOverDueBuilder == null) {
				return null;
			}

			statement = conn.prepareStatement(sqlBuilder.toString());
			rst = statement.executeQuery();

			statement = conn.prepareStatement(sqlOverDueBuilder.toString());
			rstOverDue = statement.executeQuery();

			return getTicketByStatus(rst, rstOverDue, condition);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
			// The connection was already passed to the first close call, so this call closes only
			// the overdue result set.
			DBUtils.close(null, null, rstOverDue);
		}

		return null;
	}

	/**
	 * Merges the two result sets into one TicketByStatus per key. Each status row sets the open or
	 * on-hold count according to STATUS_C, while solved and closed rows are read but set nothing.
	 * Overdue rows set the overdue count only on keys already created from status rows, so an
	 * overdue key with no status row is dropped. The setters replace values, so a second status
	 * row for the same key and status overwrites the first.
	 */
	private ArrayList<TicketByStatus> getTicketByStatus(ResultSet rst, ResultSet rstOverDue, String condition) throws SQLException {
		ArrayList<TicketByStatus> l = new ArrayList<TicketByStatus>();

		if ("by_type".equals(condition)) {
			Map<Long, TicketByStatus> t2o = new HashMap<Long, TicketByStatus>();

			while (rst.next()) {
				// Keyed by TYPE_C. Both queries use an inner join on fm_ticket_type, so tickets
				// whose type has no row there are left out.
				TicketByStatus ticketByStatus = t2o.get(rst.getLong("TYPE_C"));

				if (ticketByStatus == null) {
					ticketByStatus = new TicketByStatus();
					ticketByStatus.setKey(rst.getString("NAME_C"));
					ticketByStatus.setKeyID(rst.getLong("TYPE_C"));
					t2o.put(rst.getLong("TYPE_C"), ticketByStatus);
				}

				ticketByStatus.setType("by_type");

				short status = rst.getShort("STATUS_C");
				switch (status) {
				case TicketStatus.STATUS_OPEN:
					ticketByStatus.setNumberOpen(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_ON_HOLD:
					ticketByStatus.setNumberOnHold(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_SOLVED:
				case TicketStatus.STATUS_CLOSED:
				}
			}

			while (rstOverDue.next()) {
				TicketByStatus ticketByStatus = t2o.get(rstOverDue.getLong("TYPE_C"));
				if (ticketByStatus != null) {
					ticketByStatus.setNumberOverDue(rstOverDue.getInt("CNT"));
				}
			}

			l.addAll(t2o.values());
		} else if ("by_group".equals(condition)) {
			int unAssignedOpen = 0;
			int unAssignedOnHold = 0;
			int unAssignedOverDue = 0;

			Map<String, TicketByStatus> g2o = new HashMap<String, TicketByStatus>();

			while (rst.next()) {
				String groupName = rst.getString("NAME_C");

				// A null group name means no group row matched the ticket, and that row feeds the
				// unassigned totals. Status 0 adds to open and status 1 to on hold; other statuses
				// are ignored.
				if (groupName == null) {
					short status = rst.getShort("STATUS_C");
					if (status == 0) {
						unAssignedOpen += rst.getInt("CNT");
					} else if (status == 1) {
						unAssignedOnHold += rst.getInt("CNT");
					}
					continue;
				}

				// Entries are keyed by group name, so two groups with the same name merge into one
				// entry that keeps the first ID seen.
				TicketByStatus ticketByStatus = g2o.get(groupName);

				if (ticketByStatus == null) {
					ticketByStatus = new TicketByStatus();
					ticketByStatus.setKey(groupName);

					if (groupName != null) {
						ticketByStatus.setKeyID(rst.getLong("ID_C"));
					}

					g2o.put(groupName, ticketByStatus);
				}

				ticketByStatus.setType("by_group");

				short status = rst.getShort("STATUS_C");
				switch (status) {
				case TicketStatus.STATUS_OPEN:
					ticketByStatus.setNumberOpen(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_ON_HOLD:
					ticketByStatus.setNumberOnHold(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_SOLVED:
				case TicketStatus.STATUS_CLOSED:
				}
			}

			while (rstOverDue.next()) {
				String groupName = rstOverDue.getString("NAME_C");

				if (groupName == null) {
					unAssignedOverDue += rstOverDue.getInt("CNT");
					continue;
				}

				TicketByStatus ticketByStatus = g2o.get(groupName);
				if (ticketByStatus != null) {
					ticketByStatus.setNumberOverDue(rstOverDue.getInt("CNT"));
				}
			}

			l.addAll(g2o.values());

			// add unAssigned info
			TicketByStatus ticketByStatus = new TicketByStatus();
			ticketByStatus.setType("by_group");
			ticketByStatus.setNumberOpen(unAssignedOpen);
			ticketByStatus.setNumberOnHold(unAssignedOnHold);
			ticketByStatus.setNumberOverDue(unAssignedOverDue);
			// groupid == -1 means unassigned
			ticketByStatus.setKeyID(-1);
			// The unassigned entry is added even when all three totals are 0, and it never
			// receives a key name.
			l.add(ticketByStatus);
		} else if ("by_technician".equals(condition)) {
			int unAssignedOpen = 0;
			int unAssignedOnHold = 0;
			int unAssignedOverDue = 0;

			Map<String, TicketByStatus> u2o = new HashMap<String, TicketByStatus>();

			while (rst.next()) {
				// In the status query, name_c is the assignee's name and assign_to_c is the
				// assignee's user ID. A ticket with no assignee gives a null name and goes to the
				// unassigned totals. A ticket with two assignees appears under both.
				String assignedTech = rst.getString("name_c");
				if (assignedTech == null) {
					short status = rst.getShort("STATUS_C");
					if (status == 0) {
						unAssignedOpen += rst.getInt("CNT");
					} else if (status == 1) {
						unAssignedOnHold += rst.getInt("CNT");
					}
					continue;
				}
				TicketByStatus ticketByStatus = u2o.get(assignedTech);
				if (ticketByStatus == null) {
					ticketByStatus = new TicketByStatus();
					ticketByStatus.setKey(assignedTech);
					ticketByStatus.setKeyID(rst.getLong("assign_to_c"));
					
					u2o.put(assignedTech, ticketByStatus);
				}

				ticketByStatus.setType("by_technician");

				short status = rst.getShort("STATUS_C");
				switch (status) {
				case TicketStatus.STATUS_OPEN:
					ticketByStatus.setNumberOpen(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_ON_HOLD:
					ticketByStatus.setNumberOnHold(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_SOLVED:
				case TicketStatus.STATUS_CLOSED:
				}
			}

			while (rstOverDue.next()) {
				// The overdue query aliases the assignee's name, not the ID, as assign_to_c, so
				// this lookup matches the name keys used in u2o.
				String assignedTech = rstOverDue.getString("assign_to_c");
				if (assignedTech == null) {
					unAssignedOverDue += rstOverDue.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus = u2o.get(assignedTech);
				if (ticketByStatus != null) {
					ticketByStatus.setNumberOverDue(rstOverDue.getInt("CNT"));
				}
			}

			l.addAll(u2o.values());

			// add unAssigned info
			TicketByStatus ticketByStatus = new TicketByStatus();
			// Unlike the group and category cases, the unassigned technician entry is given no key
			// ID.
			ticketByStatus.setType("by_technician");
			ticketByStatus.setNumberOpen(unAssignedOpen);
			ticketByStatus.setNumberOnHold(unAssignedOnHold);
			ticketByStatus.setNumberOverDue(unAssignedOverDue);

			l.add(ticketByStatus);
		} else if ("by_priority".equals(condition)) {
			// Keyed by PRIORITY_C, with the key string and key ID both carrying the priority. For
			// example, priority 2 gives key "2" and key ID 2. No unassigned entry is added in this
			// case.
			Map<Short, TicketByStatus> p2o = new HashMap<Short, TicketByStatus>();

			while (rst.next()) {
				TicketByStatus ticketByStatus = p2o.get(rst.getShort("PRIORITY_C"));

				if (ticketByStatus == null) {
					ticketByStatus = new TicketByStatus();
					ticketByStatus.setKey(rst.getShort("PRIORITY_C") + "");
					ticketByStatus.setKeyID(rst.getShort("PRIORITY_C"));

					p2o.put(rst.getShort("PRIORITY_C"), ticketByStatus);
				}

				ticketByStatus.setType("by_priority");

				switch (rst.getShort("STATUS_C")) {
				case TicketStatus.STATUS_OPEN:
					ticketByStatus.setNumberOpen(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_ON_HOLD:
					ticketByStatus.setNumberOnHold(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_SOLVED:
				case TicketStatus.STATUS_CLOSED:
				}
			}

			while (rstOverDue.next()) {
				TicketByStatus ticketByStatus = p2o.get(rstOverDue.getShort("PRIORITY_C"));
				if (ticketByStatus != null) {
					ticketByStatus.setNumberOverDue(rstOverDue.getInt("CNT"));
				}
			}

			l.addAll(p2o.values());
		} else if ("by_category".equals(condition)) {
			int unAssignedOpen = 0;
			int unAssignedOnHold = 0;
			int unAssignedOverDue = 0;

			Map<String, TicketByStatus> c2o = new HashMap<String, TicketByStatus>();

			while (rst.next()) {
				// CATEGORY_C is null when no fm_category row matches the ticket's CATEGORY_ID_C,
				// and such rows feed the uncategorized totals.
				String categoryName = rst.getString("CATEGORY_C");

				if (categoryName == null) {
					short status = rst.getShort("STATUS_C");
					if (status == 0) {
						unAssignedOpen += rst.getInt("CNT");
					} else if (status == 1) {
						unAssignedOnHold += rst.getInt("CNT");
					}
					continue;
				}

				TicketByStatus ticketByStatus = c2o.get(categoryName);

				if (ticketByStatus == null) {
					ticketByStatus = new TicketByStatus();
					ticketByStatus.setKey(categoryName);
					ticketByStatus.setKeyID(rst.getLong("CATEGORY_ID_C"));
					c2o.put(categoryName, ticketByStatus);
				}

				ticketByStatus.setType("by_category");

				short status = rst.getShort("STATUS_C");
				switch (status) {
				case TicketStatus.STATUS_OPEN:
					ticketByStatus.setNumberOpen(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_ON_HOLD:
					ticketByStatus.setNumberOnHold(rst.getInt("CNT"));
					break;
				case TicketStatus.STATUS_SOLVED:
				case TicketStatus.STATUS_CLOSED:
				}
			}

			while (rstOverDue.next()) {
				String categoryName = rstOverDue.getString("CATEGORY_C");

				if (categoryName == null) {
					unAssignedOverDue += rstOverDue.getInt("CNT");
					continue;
				}
				TicketByStatus ticketByStatus = c2o.get(categoryName);
				if (ticketByStatus != null) {
					ticketByStatus.setNumberOverDue(rstOverDue.getInt("CNT"));
				}
			}

			l.addAll(c2o.values());

			// add uncategorized info
			TicketByStatus ticketByStatus = new TicketByStatus();
			ticketByStatus.setType("by_category");
			ticketByStatus.setNumberOpen(unAssignedOpen);
			ticketByStatus.setNumberOnHold(unAssignedOnHold);
			ticketByStatus.setNumberOverDue(unAssignedOverDue);
			// categoryid == -100 means uncategorized
			ticketByStatus.setKeyID(-100);
			l.add(ticketByStatus);
		}

		return l;
	}

	/**
	 * Builds, for each grouping key, a count of past-due normal-marked tickets of this customer.
	 * Past due means a due date is set, the converted current time is later than the converted due
	 * date, and the status is neither closed nor solved. The selected column names match what the
	 * merge reads for that key, and any other key returns null. Unlike overdueTicket, this
	 * compares full timestamps, so a ticket due earlier today already counts.
	 */
	private StringBuilder prepareOverDueSql(String condition, User user) {
		String usrTz = null;
		String svrTz = null;
		
		if (user.getTimezoneID() != null) {
			TimeZone tz = DaoManager.getInstance().getCustomerDao().getCustomerTimeZone(getCustomerID());
			svrTz = getTzInHour(tz.getRawOffset());
			tz = TimeZone.getTimeZone(user.getTimezoneID());
			usrTz = getTzInHour(tz.getRawOffset());
		}
		
		StringBuilder sqlBuilder = new StringBuilder();
		
		if ("by_type".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.TYPE_C, tp.NAME_C FROM fm_ticket t ");
			sqlBuilder.append("INNER JOIN fm_ticket_type tp ON tp.ID_C=t.TYPE_C ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(") ");
			sqlBuilder.append("AND t.STATUS_C<> ").append(TicketStatus.STATUS_CLOSED).append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_SOLVED);
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.TYPE_C, tp.NAME_C");
		} else if ("by_group".equals(condition)) {
			// Grouping uses the ticket's own GROUP_ID_C. Tickets without a matching group give a
			// null NAME_C, which the merge counts as unassigned.
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, g.ID_C, g.NAME_C FROM fm_ticket t ");
			sqlBuilder.append("LEFT JOIN user_t u ON (u.id_c=t.user_id_c AND t.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sqlBuilder.append("LEFT JOIN fm_group g ON g.ID_C=t.GROUP_ID_C ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(") ");
			sqlBuilder.append("AND t.STATUS_C<> ").append(TicketStatus.STATUS_CLOSED).append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_SOLVED);
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY g.ID_C, g.NAME_C");
		} else if ("by_technician".equals(condition)) {
			// Grouped by assignee name only, so assignees with the same name share one count.
			// Tickets with no assignee give a null name.
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, u.name_c as assign_to_c FROM fm_ticket t ");
			sqlBuilder.append("left join fm_ticket_assignee tas on tas.ticket_id_c=t.id_c ");
			sqlBuilder.append("LEFT JOIN user_t u ON tas.user_id_c=u.id_c ");
			sqlBuilder.append("WHERE  t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(") ");
			
			sqlBuilder.append("AND t.STATUS_C<> ").append(TicketStatus.STATUS_CLOSED).append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_SOLVED);
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			
			sqlBuilder.append("GROUP BY u.name_c");
		} else if ("by_priority".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.PRIORITY_C FROM fm_ticket t ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());

			sqlBuilder.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(") ");
			sqlBuilder.append("AND t.STATUS_C<> ").append(TicketStatus.STATUS_CLOSED).append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_SOLVED);
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.PRIORITY_C");
		} else if ("by_category".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.CATEGORY_ID_C, c.CATEGORY_C FROM fm_ticket t ");
			sqlBuilder.append("LEFT JOIN fm_category c ON c.ID_C=t.CATEGORY_ID_C ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND (t.DUE_DATE_C IS NOT NULL AND ").append(SQL.getInstance().getConvertTzField("current_timestamp", usrTz, svrTz)).append(">").append(SQL.getInstance().getConvertTzField("t.DUE_DATE_C", usrTz, svrTz)).append(") ");
			sqlBuilder.append("AND t.STATUS_C<> ").append(TicketStatus.STATUS_CLOSED).append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_SOLVED);

			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.CATEGORY_ID_C, c.CATEGORY_C");
		} else {
			return null;
		}
		
		return sqlBuilder;
	}

	/**
	 * Builds the per-status counterpart of prepareOverDueSql for the same five keys over
	 * normal-marked tickets of this customer, grouping by STATUS_C plus the key columns. Any other
	 * key returns null. Status is not filtered, so solved and closed rows are returned and then
	 * ignored by the merge.
	 */
	private StringBuilder prepareStatusSql(String condition) {
		StringBuilder sqlBuilder = new StringBuilder();
		if ("by_type".equals(condition)) {
			// tp.ID_C is selected along with t.TYPE_C, but the merge reads only TYPE_C, NAME_C,
			// STATUS_C and CNT.
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.TYPE_C, tp.ID_C, tp.NAME_C FROM fm_ticket t ");
			sqlBuilder.append("INNER JOIN fm_ticket_type tp ON tp.ID_C=t.TYPE_C ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.STATUS_C, t.TYPE_C, tp.NAME_C, tp.ID_C");
		} else if ("by_group".equals(condition)) {
			sqlBuilder.append("select count(t.id_c) as cnt, t.status_c, g.id_c, g.name_c from fm_ticket t ");
			// Groups are taken from the ticket's own group_id_c here, as in the overdue query.
			sqlBuilder.append("left join fm_group g on g.id_c=t.group_id_c ");
			sqlBuilder.append("where t.customer_id_c=").append(getCustomerID());
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.STATUS_C, g.ID_C, g.NAME_C");
		} else if ("by_technician".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, u.name_c, u.id_c as assign_to_c FROM fm_ticket t ");
			sqlBuilder.append("left join fm_ticket_assignee tas on tas.ticket_id_c=t.id_c ");
			// Unlike the overdue query, this join also requires the assignee to belong to the
			// ticket's customer. An assignee from elsewhere leaves the name and ID null, and the
			// row counts as unassigned.
			sqlBuilder.append("LEFT JOIN user_t u ON (tas.user_id_c=u.id_c AND t.CUSTOMER_ID_C=u.CUSTOMER_ID_C) ");
			sqlBuilder.append("WHERE  t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.STATUS_C, u.name_c, assign_to_c");
		} else if ("by_category".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.CATEGORY_ID_C, c.CATEGORY_C FROM fm_ticket t ");
			sqlBuilder.append("LEFT JOIN fm_category c ON c.ID_C=t.CATEGORY_ID_C ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.STATUS_C, t.CATEGORY_ID_C, c.CATEGORY_C");
		} else if ("by_priority".equals(condition)) {
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, t.STATUS_C, t.PRIORITY_C FROM fm_ticket t ");
			sqlBuilder.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
			sqlBuilder.append(" AND t.MARK_C=").append(Ticket.MARK_AS_NORMAL).append(" ");
			sqlBuilder.append("GROUP BY t.STATUS_C, t.PRIORITY_C");
		} else {
			return null;
		}
		
		return sqlBuilder;
	}

	/**
	 * Counts tickets per day of their assigned-to history entries, limited to tickets created
	 * after a point that is days back from now. A ticket with several such history rows counts
	 * once per row. The history date is cast to a date without time zone conversion.
	 */
	public Map<Date, Integer> getTicketsAssignedPerDay(User user, int days) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		Map<Date, Integer> map = new HashMap<Date, Integer>();
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT, CAST(h.DATE_C AS DATE) AS CD FROM fm_ticket t");
			sqlBuilder.append(" INNER JOIN fm_ticket_history h ON (h.TICKET_ID_C=t.ID_C AND h.PROPERTY_C=").append(Ticket.Property.ASSIGNED_TO.getID()).append(")");
			// Technicians and admins see every ticket whose user belongs to user.getCustomerID(),
			// which is the user's customer rather than this DAO's. End users see only their own
			// tickets in this customer.
			switch (user.getRole()) {
			case User.ROLE_TECHNICIAN:
			case User.ROLE_ADMIN:
				sqlBuilder.append(" INNER JOIN user_t u ON (u.id_c=t.user_id_c AND u.CUSTOMER_ID_C=t.CUSTOMER_ID_C) WHERE u.CUSTOMER_ID_C=");
				sqlBuilder.append(user.getCustomerID());
				break;
			case User.ROLE_ENDUSER:
				sqlBuilder.append(" WHERE t.USER_id_C=");
				sqlBuilder.append(user.getId());
				sqlBuilder.append(" AND t.CUSTOMER_ID_C=").append(getCustomerID());				
				break;
			}
			// CD is the date alone, so all assignments on one day share one row.
			sqlBuilder.append(" AND t.CREATE_DATE_C>? GROUP BY CD ORDER BY CD DESC");
			statement = conn.prepareStatement(sqlBuilder.toString());
			// Keeps the current clock time and reduces the day of month by days, relying on
			// Calendar to normalise out-of-range days. On the 3rd with days 7, the day becomes -4
			// and rolls back to the 27th of a 31-day previous month.
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, day - days);
			// This bound applies to the ticket's creation time, not to the assignment date used
			// for grouping.
			statement.setTimestamp(1, new Timestamp(c.getTime().getTime()));
			rst = statement.executeQuery();

			while (rst.next()) {
				int num = rst.getInt("CNT");
				map.put(rst.getDate("CD"), num);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rst);
		}

		return map;
	}

	/**
	 * Sums comment time_spend_c for the top ten entries by total. With by 0, totals are grouped by
	 * the organization of each ticket's user; with by 1, by the user who wrote the comment.
	 * Optional bounds select comments after start and up to end, and closed limits the sum to
	 * comments on closed tickets. The LinkedHashMap keeps the rows in descending-total order.
	 */
	public Map<Object, Integer> getTimeSpent(long start, long end, int by, boolean closed) {
		Map<Object, Integer> m = new LinkedHashMap<Object, Integer>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			StringBuilder sqlCondition = new StringBuilder();
			if (by == 0) {
				sqlBuilder.append("select o.id_c, o.name_c, sum(c.time_spend_c) as ts from fm_comment c ");
				sqlBuilder.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				sqlBuilder.append("inner join user_t u on u.id_c=t.user_id_c ");
				sqlBuilder.append("left join fm_user_organization uo on uo.user_id_c=u.id_c ");
				sqlBuilder.append("left join fm_organization o on o.id_c=uo.organization_id_c ");
			} else if (by == 1) {
				sqlBuilder.append("select u.id_c, u.name_c, sum(c.time_spend_c) as ts from fm_comment c ");
				// The RIGHT JOIN keeps users without comments. With no date bound and no closed
				// filter, those users return a NULL sum, which getInt reads as 0.
				sqlBuilder.append("right join user_t u on u.id_c=c.user_id_c ");
			}
			sqlCondition.append("where u.customer_id_c=").append(getCustomerID()).append(" ");

			// A zero start or end removes that side of the range, and both zero means all dates.
			// The range is (start, end].
			if (start != 0 && end != 0) {
				sqlCondition.append(" and c.comment_date_c<=? and c.comment_date_c>? ");
			} else if (start != 0) {
				sqlCondition.append(" and c.comment_date_c>? ");
			} else if (end != 0) {
				sqlCondition.append(" and c.comment_date_c<=? ");
			}

			if (closed) {
				if (by == 1) {
					// When grouping by user, the ticket table is joined only when the closed
					// filter needs it; the organization branch has already joined it above.
					sqlBuilder.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				}
				sqlCondition.append("and t.status_c=").append(TicketStatus.STATUS_CLOSED).append(" ");
			}

			if (by == 0) {
				sqlCondition.append(" group by o.id_c, o.name_c ");
			} else if (by == 1) {
				// When grouping by user, users whose role_c is 3 are left out.
				sqlCondition.append(" and u.role_c<>").append(3).append(" ");
				sqlCondition.append(" group by u.id_c, u.name_c ");
			}

			sqlCondition.append(" order by ts desc");

			// Because rows are ordered by ts desc before getPagingSQL(…, 0, 10), the rows kept are
			// the largest totals.
			statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.append(sqlCondition).toString(), 0, 10));
			// Binding follows placeholder order, and the SQL lists the end bound first. With both
			// bounds set, end goes to index 1 and start to index 2.
			if (start != 0 && end != 0) {
				statement.setTimestamp(1, new Timestamp(end));
				statement.setTimestamp(2, new Timestamp(start));
			} else if (start != 0) {
				statement.setTimestamp(1, new Timestamp(start));
			} else if (end != 0) {
				statement.setTimestamp(1, new Timestamp(end));
			}

			rs = statement.executeQuery();
			while (rs.next()) {
				if (by == 0) {
					Organization organization = new Organization();

					// A user without an organization gives a NULL id and name. getLong reads the
					// id as 0, and the null name skips the setters, so that time is stored under
					// an Organization with no id or name set.
					if (rs.getLong("id_c") >= 0 && rs.getString("name_c") != null) {
						organization.setId(rs.getLong("id_c"));
						organization.setName(rs.getString("name_c"));
					}

					m.put(organization, rs.getInt("ts"));
				} else if (by == 1) {
					User user = new User();
					user.setId(rs.getLong("id_c"));
					user.setName(rs.getString("name_c"));

					m.put(user, rs.getInt("ts"));
				}
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}

		return m;
	}

	/**
	 * Returns the per-day sum of comment time on tickets whose user belongs to the given
	 * organization, within the setting's period. When the setting asks for closed tickets only,
	 * just closed tickets count. The inner joins drop comments on tickets whose user has no
	 * organization link. Days without comments are absent from the map.
	 */
	public Map<Date, Integer> getTimeSpendOrganizationData(Organization item, TimeSpentReportSetting setting) {
		Map<Date, Integer> map = new HashMap<Date, Integer>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			StringBuilder sqlCondition = new StringBuilder();

			sqlBuilder.append("select cast(c.comment_date_c as date) as dt, sum(c.time_spend_c) as ts from fm_comment c ");
			sqlBuilder.append("inner join fm_ticket t on t.id_c=c.ticket_id_c ");
			sqlBuilder.append("inner join user_t u on u.id_c=t.user_id_c ");
			sqlBuilder.append("inner join fm_user_organization uo on uo.user_id_c=u.id_c ");
			sqlBuilder.append("inner join fm_organization o on o.id_c=uo.organization_id_c ");
			sqlCondition.append(" where o.id_c=").append(item.getId());

			if (setting.getClosedTicketOnly()) {
				sqlCondition.append(" and t.status_c=").append(TicketStatus.STATUS_CLOSED);
			}

			// The period is exclusive at the start and inclusive at the end, and it is bound as in
			// the chart data. An AbsolutePeriod's end is moved one day later, and a RelativePeriod
			// of N days starts N − 1 days before now.
			sqlCondition.append(" and c.comment_date_c>? and c.comment_date_c<=? ");
			sqlCondition.append(" group by dt");

			statement = conn.prepareStatement(sqlBuilder.append(sqlCondition).toString());

			// Specify timestamp range
			Period period = setting.getPeriod();
			if (period instanceof Period.AbsolutePeriod) {
				statement.setTimestamp(1, new Timestamp(((Period.AbsolutePeriod) period).getFrom().getTime()));
				statement.setTimestamp(2, new Timestamp(((Period.AbsolutePeriod) period).getTo().getTime() + (1000l * 60 * 60 * 24)));
			} else if (period instanceof Period.RelativePeriod) {
				statement.setTimestamp(1, new Timestamp(DateUtils.addDays(new Date(), 1 - ((Period.RelativePeriod) period).getDays()).getTime()));
				statement.setTimestamp(2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}

			rs = statement.executeQuery();

			while (rs.next()) {
				// dt is the comment date cast to a date with no time zone conversion.
				map.put(rs.getDate("dt"), rs.getInt("ts"));
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}

		return map;
	}

	/**
	 * Returns the per-day sum of time the given user recorded in comments within the setting's
	 * period. It then adds each sub-customer's per-day sums, computed by that sub-customer's own
	 * DashboardDao with the same setting. Because that call is this same method, deeper
	 * sub-customers are folded in as well, and each recursion opens its own connection while this
	 * one is still open.
	 */
	public Map<Date, Integer> getTimeSpendAgentData(User item, TimeSpentReportSetting setting) {
		Map<Date, Integer> map = new HashMap<Date, Integer>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			conn = getConnection();

			StringBuilder sqlBuilder = new StringBuilder();
			StringBuilder sqlCondition = new StringBuilder();

			sqlBuilder.append("select cast(c.comment_date_c as date) as dt, sum(c.time_spend_c) as ts from fm_comment c ");
			// Rows are selected by the comment's author alone; no customer condition is applied.
			sqlCondition.append(" where c.user_id_c=").append(item.getId());

			if (setting.getClosedTicketOnly()) {
				// The ticket join goes into sqlBuilder and the status test into sqlCondition, so
				// the join text comes before WHERE once the two builders are joined.
				sqlBuilder.append(" inner join fm_ticket t on t.id_c=c.ticket_id_c ");
				sqlCondition.append(" and t.status_c=").append(TicketStatus.STATUS_CLOSED);
			}

			sqlCondition.append(" and c.comment_date_c>? and c.comment_date_c<=? ");
			sqlCondition.append(" group by dt");

			statement = conn.prepareStatement(sqlBuilder.append(sqlCondition).toString());

			// Specify timestamp range
			Period period = setting.getPeriod();
			if (period instanceof Period.AbsolutePeriod) {
				statement.setTimestamp(1, new Timestamp(((Period.AbsolutePeriod) period).getFrom().getTime()));
				statement.setTimestamp(2, new Timestamp(((Period.AbsolutePeriod) period).getTo().getTime() + (1000l * 60 * 60 * 24)));
			} else if (period instanceof Period.RelativePeriod) {
				statement.setTimestamp(1, new Timestamp(DateUtils.addDays(new Date(), 1 - ((Period.RelativePeriod) period).getDays()).getTime()));
				statement.setTimestamp(2, new Timestamp(Calendar.getInstance().getTime().getTime()));
			}

			rs = statement.executeQuery();

			while (rs.next()) {
				map.put(rs.getDate("dt"), rs.getInt("ts"));
			}
			
			// Include sub-customer's data
			List<Customer> subCustomers = DaoManager.getInstance().getCustomerDao().getSubCustomers(getCustomerID());
			// A sub-customer call that hits a SQLException logs it there and still returns its
			// map, so this merge continues with whatever that map holds.
			if (subCustomers != null && subCustomers.size() > 0) {
				for (Customer sub : subCustomers) {
					User u = DaoManager.getInstance().getUserDao(sub.getId()).getUser(Math.abs(sub.getId() - item.getId()));
					if (u != null) {
						// Sub-customer results are merged by date, and a day present in both maps
						// gets the sum. For example, 30 here and 45 there give 75. Sub-customer
						// entries of 0 or less are skipped.
						Map<Date, Integer> subMap = DaoManager.getInstance().getDashboardDao(sub.getId()).getTimeSpendAgentData(u, setting);
						
						if (subMap != null && subMap.size() > 0) {
							for (Map.Entry<Date, Integer> entry : subMap.entrySet()) {
								if (entry.getValue() <= 0) {
									continue;
								}
								if (map.get(entry.getKey()) != null) {
									map.put(entry.getKey(), (map.get(entry.getKey()) + entry.getValue()));
								} else {
									map.put(entry.getKey(), entry.getValue());
								}
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}

		return map;
	}

	/**
	 * For each sub-customer of this customer, reports how many of its tickets have super_c = 1. It
	 * also reports how many assignee rows exist for a user ID computed from the sub-customer and
	 * the given user. Returns an empty list when there are no sub-customers, and null when the
	 * connection cannot be obtained or a query fails.
	 */
	public ArrayList<TicketBySubCustomer> getTicketBySubCategories(User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			// The connection comes from DBUtils.getConnection rather than the inherited
			// getConnection. That call can throw NamingException, which is caught below.
			conn = DBUtils.getConnection();
			ArrayList<TicketBySubCustomer> l = new ArrayList<TicketBySubCustomer>();
			
			ArrayList<Customer> subs = DaoManager.getInstance().getCustomerDao().getSubCustomers(getCustomerID());
			if (subs != null && subs.size() > 0) {
				for (Customer sub : subs) {
					// Unlike the concatenated IDs elsewhere in the class, the customer ID is bound
					// as a parameter here.
					statement = conn.prepareStatement("select count(id_c) as cnt from fm_ticket where customer_id_c=? and super_c=1");
					statement.setLong(1, sub.getId());
					rs = statement.executeQuery();
					// A COUNT without GROUP BY always returns one row, so each sub-customer is
					// added even when it has 0 such tickets.
					if (rs.next()) {
						TicketBySubCustomer o = new TicketBySubCustomer();
						o.setCustomer(sub);
						o.setNum(rs.getInt("cnt"));
						
						statement = conn.prepareStatement("select count(ticket_id_c) as cnt from fm_ticket_assignee where user_id_c=?");
						statement.setLong(1, Math.abs(sub.getId() - user.getId()));
						rs = statement.executeQuery();
						if (rs.next()) {
							o.setAssignToMe(rs.getInt("cnt"));
						}
						
						l.add(o);
					}
				}
			}
			
			return l;
		} catch (NamingException e) {
			_logger.error("", e);
			return null;
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}
}
