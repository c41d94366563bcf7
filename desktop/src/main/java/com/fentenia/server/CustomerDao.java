package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.SQL;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Organization;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.vellelor.web.shared.Announcement;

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
import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Help-desk tenants (customer_t) and what hangs off a tenant: sub-customers, groups, organizations,
 * work time and holidays, announcements and the welcome page, mail and notification settings.
 * One instance for all customers (see DaoManager); the customer id is passed to each method.
 * Tenant-wide single values live in properties_t under "&lt;cid&gt;.&lt;name&gt;", as the priority alias does.
 */
public class CustomerDao extends Dao {
	static Log _logger = LogFactory.getLog(CustomerDao.class);

	/** Languages the client is compiled for; each gets a default notification text. */
	private static final String[] LANGUAGES = {"en", "zh", "fr", "de", "es", "ja"};

	private static final int DEFAULT_CHECK_INTERVAL = 5;

	private static final String CUSTOMER_COLUMNS = "customer_id_c, customer_name_c, create_time_c, datasource_c, url_tail_c, "
			+ "time_zone_id_c, time_offset_c, edition_c, validated_c, service_end_c, title_c, logo_c, domains_c, last_login_c, "
			+ "password_policy_c, super_c, super_customer_id_c, max_staff_c, used_storage_c, additional_storage_c, wblist_type_c";

	// ------------------------------------------------------------------ static lookups

	/**
	 * The customer named by the request parameters "c" (URL tail), "cid" (id or URL tail) or "d"
	 * (domain); without any of them the default customer 0.
	 */
	public static Customer getCustomer(HttpServletRequest request) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String key : new String[] {"c", "cid", "d"}) {
			String value = request.getParameter(key);
			if (value != null && value.trim().length() > 0)
				params.put(key, value.trim());
		}
		return getCustomer(params);
	}

	public static Customer getCustomer(Map<String, String> params) {
		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		String c = params == null ? null : params.get("c");
		String cid = params == null ? null : params.get("cid");
		String d = params == null ? null : params.get("d");
		if (c != null && c.length() > 0)
			return dao.getCustomerByURL(c);
		if (cid != null && cid.length() > 0) {
			if (cid.matches("-?\\d+"))
				return dao.getCustomer(Long.parseLong(cid));
			return dao.getCustomerByURL(cid);
		}
		if (d != null && d.length() > 0)
			return dao.getCustomerByDomain(d);
		return dao.getCustomer(0L);
	}

	/**
	 * Reads the wall-clock time of date (server time zone) as a time in tz and returns that
	 * instant. A null date or time zone is returned unchanged.
	 */
	public static Date changeTimeZone(Date date, TimeZone tz) {
		if (date == null || tz == null)
			return date;
		long t = date.getTime();
		long diff = TimeZone.getDefault().getOffset(t) - tz.getOffset(t);
		return new Date(t + diff);
	}

	/**
	 * Same day; a repeating holiday matches the same month and day of any year.
	 */
	public static boolean inHoliday(Holiday holiday, Date date) {
		return inHoliday(holiday, date, TimeZone.getDefault());
	}

	static boolean inHoliday(Holiday holiday, Date date, TimeZone tz) {
		if (holiday == null || holiday.getDate() == null || date == null)
			return false;
		Calendar h = Calendar.getInstance(tz);
		h.setTime(holiday.getDate());
		Calendar d = Calendar.getInstance(tz);
		d.setTime(date);
		if (h.get(Calendar.MONTH) != d.get(Calendar.MONTH) || h.get(Calendar.DAY_OF_MONTH) != d.get(Calendar.DAY_OF_MONTH))
			return false;
		return holiday.isRepeat() || h.get(Calendar.YEAR) == d.get(Calendar.YEAR);
	}

	public static boolean inWorkTime(WorkTime workTime, Date date) {
		return inWorkTime(workTime, date, TimeZone.getDefault());
	}

	static boolean inWorkTime(WorkTime workTime, Date date, TimeZone tz) {
		if (workTime == null || date == null)
			return false;
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(date);
		WorkTime.WorkDayTime day = workTime.getWorkDayTime(cal.get(Calendar.DAY_OF_WEEK));
		if (day == null)
			return false;
		if (day.allDayLong())
			return true;
		return day.inPeriod(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	/**
	 * Working minutes between start and end: each day's work periods (WorkTime, in tz) clipped to
	 * [start, end], holidays skipped. 0 when end is not after start.
	 */
	static long workMinutes(WorkTime workTime, List<Holiday> holidays, TimeZone tz, Date start, Date end) {
		if (workTime == null || start == null || end == null || !end.after(start))
			return 0;
		Calendar day = Calendar.getInstance(tz);
		day.setTime(start);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Calendar s = Calendar.getInstance(tz);
		s.setTime(start);
		Calendar e = Calendar.getInstance(tz);
		e.setTime(end);

		long total = 0;
		while (!day.getTime().after(end)) {
			Date dayDate = day.getTime();
			boolean holiday = false;
			if (holidays != null) {
				for (Holiday h : holidays) {
					if (inHoliday(h, dayDate, tz)) {
						holiday = true;
						break;
					}
				}
			}
			WorkTime.WorkDayTime wdt = workTime.getWorkDayTime(day.get(Calendar.DAY_OF_WEEK));
			if (!holiday && wdt != null) {
				boolean first = sameDay(day, s);
				boolean last = sameDay(day, e);
				int to = last ? minutesUpTo(wdt, e.get(Calendar.HOUR_OF_DAY), e.get(Calendar.MINUTE)) : wdt.getTotalMinutes();
				int from = first ? minutesUpTo(wdt, s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.MINUTE)) : 0;
				total += Math.max(0, to - from);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return total;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Work minutes of the day before hour:minute (WorkDayTime reads a 0:00 cutoff as "none"). */
	private static int minutesUpTo(WorkTime.WorkDayTime wdt, int hour, int minute) {
		if (hour == 0 && minute == 0)
			return 0;
		return wdt.getTotalMinutes(hour, minute);
	}

	// ------------------------------------------------------------------ customers

	private Customer readCustomer(ResultSet rs) throws SQLException {
		Customer customer = new Customer();
		customer.setId(rs.getLong("customer_id_c"));
		customer.setName(rs.getString("customer_name_c"));
		customer.setCreateTime(rs.getTimestamp("create_time_c"));
		customer.setDataSource(rs.getString("datasource_c"));
		customer.setUrlTail(rs.getString("url_tail_c"));
		String tzId = rs.getString("time_zone_id_c");
		if (tzId != null || rs.getInt("time_offset_c") != 0) {
			TimeZoneData tz = new TimeZoneData();
			tz.setId(tzId);
			tz.setOffset(rs.getInt("time_offset_c"));
			customer.setTimeZoneData(tz);
		}
		customer.setEdition(rs.getShort("edition_c"));
		customer.setStatus(rs.getShort("validated_c"));
		customer.setDeadLine(rs.getTimestamp("service_end_c"));
		customer.setTitle(rs.getString("title_c"));
		customer.setLogo(rs.getString("logo_c"));
		String domains = rs.getString("domains_c");
		if (domains != null)
			customer.setUnFormattedDomains(domains);
		customer.setLastLogin(rs.getTimestamp("last_login_c"));
		customer.setPasswordPolicy(rs.getShort("password_policy_c"));
		customer.setSuper(rs.getInt("super_c") == 1);
		long superId = rs.getLong("super_customer_id_c");
		if (rs.wasNull())
			superId = -1;
		customer.setSuperCustomerID(superId);
		customer.setSub(superId != -1);
		customer.setMaxStaffCount(rs.getShort("max_staff_c"));
		customer.setUsedStorage(rs.getLong("used_storage_c"));
		customer.setAdditionalStorage(rs.getInt("additional_storage_c"));
		customer.setWBListType(rs.getInt("wblist_type_c"));
		return customer;
	}

	private Customer queryOne(String where, Object value) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("SELECT " + CUSTOMER_COLUMNS + " FROM customer_t WHERE " + where);
			statement.setObject(1, value);
			rs = statement.executeQuery();
			if (rs.next())
				return readCustomer(rs);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}

	public Customer getCustomer(long customerID) {
		return queryOne("customer_id_c=?", customerID);
	}

	public Customer getCustomer(Long customerID) {
		return customerID == null ? null : getCustomer(customerID.longValue());
	}

	/** By name. */
	public Customer getCustomer(String name) {
		return queryOne("customer_name_c=?", name);
	}

	public Customer getCustomerByURL(String urlTail) {
		if (urlTail == null)
			return null;
		return queryOne("url_tail_c=?", urlTail);
	}

	/** The customer whose domain list holds host. */
	public Customer getCustomerByDomain(String host) {
		if (host == null || host.trim().length() == 0)
			return null;
		return queryOne("domains_c LIKE ?", "%," + host.trim().toLowerCase() + ",%");
	}

	/** The super customer of a sub-customer; null when it has none. */
	public Customer getSuperCustomer(long customerID) {
		Customer c = getCustomer(customerID);
		if (c == null || c.getSuperCustomerID() == -1)
			return null;
		return getCustomer(c.getSuperCustomerID());
	}

	/**
	 * Tenants other than the default customer 0, filtered by the condition (name part, created
	 * between start and end date) and paged by params "start"/"limit" unless all is true. Returns
	 * the total count before paging.
	 */
	public int getCustomers(Map<String, String> params, List<Customer> customers, CustomerSearchCondition condition, boolean all) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			StringBuilder where = new StringBuilder(" FROM customer_t WHERE customer_id_c<>0");
			List<Object> values = new ArrayList<Object>();
			if (condition != null) {
				if (condition.getName() != null && condition.getName().trim().length() > 0) {
					where.append(" AND customer_name_c LIKE ?");
					values.add("%" + condition.getName().trim() + "%");
				}
				if (condition.getStartDate() != null) {
					where.append(" AND create_time_c>=?");
					values.add(new Timestamp(condition.getStartDate().getTime()));
				}
				if (condition.getEndDate() != null) {
					where.append(" AND create_time_c<=?");
					values.add(new Timestamp(condition.getEndDate().getTime()));
				}
			}
			String sql = "SELECT " + CUSTOMER_COLUMNS
					+ ", (SELECT COUNT(*) FROM user_t u WHERE u.customer_id_c=customer_t.customer_id_c) AS num_users"
					+ ", (SELECT COUNT(*) FROM fm_ticket t WHERE t.customer_id_c=customer_t.customer_id_c) AS num_tickets"
					+ where + " ORDER BY " + sortColumn(params);

			statement = conn.prepareStatement(SQL.getInstance().count("SELECT customer_id_c" + where));
			for (int i = 0; i < values.size(); i++)
				statement.setObject(i + 1, values.get(i));
			int total = getRecordCount(statement);
			DBUtils.close(null, statement, null);

			if (!all && params != null && params.get("start") != null && params.get("limit") != null)
				sql = SQL.getInstance().getPagingSQL(sql, Integer.parseInt(params.get("start")), Integer.parseInt(params.get("limit")));
			statement = conn.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
				statement.setObject(i + 1, values.get(i));
			rs = statement.executeQuery();
			while (rs.next()) {
				Customer c = readCustomer(rs);
				c.setNumUsers(rs.getInt("num_users"));
				c.setNumTickets(rs.getInt("num_tickets"));
				customers.add(c);
			}
			return total;
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return 0;
	}

	private static String sortColumn(Map<String, String> params) {
		String field = params == null ? null : params.get("sortField");
		String column = "customer_name_c";
		if ("createTime".equals(field))
			column = "create_time_c";
		else if ("edition".equals(field))
			column = "edition_c";
		else if ("urlTail".equals(field))
			column = "url_tail_c";
		String dir = params == null ? null : params.get("sortDir");
		return column + ("DESC".equals(dir) ? " DESC" : " ASC");
	}

	/**
	 * New tenant with a fresh id, default categories and notification rules. A taken name or URL
	 * tail throws ClientException; other failures leave the id at -1.
	 */
	public Customer addCustomer(Customer customer) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			com.common.server.CustomerDao common = com.common.server.CustomerDao.getInstance();
			if (common.existCustomer(customer.getName(), conn))
				throw new ClientException(ClientException.TYPE_EXISTS);
			if (customer.getUrlTail() != null && common.existUrl(customer.getUrlTail(), conn))
				throw new ClientException(ClientException.TYPE_USED);

			long id = nextID();
			statement = conn.prepareStatement("INSERT INTO customer_t (customer_id_c, customer_name_c, create_time_c, datasource_c, url_tail_c, "
					+ "time_zone_id_c, time_offset_c, edition_c, validated_c, service_end_c, domains_c, password_policy_c, super_c, "
					+ "super_customer_id_c, max_staff_c, used_storage_c, additional_storage_c) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			statement.setLong(1, id);
			statement.setString(2, customer.getName());
			statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			statement.setString(4, customer.getDataSource() == null ? DBUtils.LOCAL_DS_NAME : customer.getDataSource());
			statement.setString(5, customer.getUrlTail());
			TimeZoneData tz = customer.getTimeZoneData();
			statement.setString(6, tz == null ? null : tz.getId());
			statement.setInt(7, tz == null ? 0 : tz.getOffset());
			statement.setShort(8, customer.getEdition());
			statement.setShort(9, customer.getStatus());
			statement.setTimestamp(10, customer.getDeadLine() == null ? null : new Timestamp(customer.getDeadLine().getTime()));
			statement.setString(11, formatDomains(customer));
			statement.setShort(12, customer.getPasswordPolicy());
			statement.setInt(13, customer.isSuper() ? 1 : 0);
			if (customer.getSuperCustomerID() == -1)
				statement.setNull(14, java.sql.Types.BIGINT);
			else
				statement.setLong(14, customer.getSuperCustomerID());
			statement.setShort(15, customer.getMaxStaffCount());
			statement.setLong(16, 0);
			statement.setInt(17, customer.getAdditionalStorage());
			statement.executeUpdate();
			customer.setId(id);
			customer.setCreateTime(new Date());
		} catch (NamingException e) {
			_logger.error("", e);
			customer.setId(-1);
			return customer;
		} catch (SQLException e) {
			_logger.error("", e);
			customer.setId(-1);
			return customer;
		} finally {
			DBUtils.close(conn, statement, null);
		}

		initCategories(customer.getId());
		initNotificationRule(customer.getId());
		return customer;
	}

	private static String formatDomains(Customer customer) {
		String domains = customer.getUnFormattedDomains();
		return domains.length() == 0 ? null : "," + domains + ",";
	}

	/** Name, URL tail, edition, deadline, seats, storage, domains and data source. */
	public Customer updateCustomer(Customer customer) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			com.common.server.CustomerDao common = com.common.server.CustomerDao.getInstance();
			if (common.existCustomerNameNotTheID(customer.getName(), customer.getId(), conn))
				throw new ClientException(ClientException.TYPE_EXISTS);
			if (customer.getUrlTail() != null && common.existUrlNotTheCustomerID(customer.getUrlTail(), customer.getId(), conn))
				throw new ClientException(ClientException.TYPE_USED);
			statement = conn.prepareStatement("UPDATE customer_t SET customer_name_c=?, url_tail_c=?, edition_c=?, service_end_c=?, "
					+ "max_staff_c=?, additional_storage_c=?, domains_c=?, datasource_c=? WHERE customer_id_c=?");
			statement.setString(1, customer.getName());
			statement.setString(2, customer.getUrlTail());
			statement.setShort(3, customer.getEdition());
			statement.setTimestamp(4, customer.getDeadLine() == null ? null : new Timestamp(customer.getDeadLine().getTime()));
			statement.setShort(5, customer.getMaxStaffCount());
			statement.setInt(6, customer.getAdditionalStorage());
			statement.setString(7, formatDomains(customer));
			statement.setString(8, customer.getDataSource() == null ? DBUtils.LOCAL_DS_NAME : customer.getDataSource());
			statement.setLong(9, customer.getId());
			if (statement.executeUpdate() != 1)
				return null;
			return getCustomer(customer.getId());
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}

	/**
	 * Removes the tenant with its tickets, files, users, groups, organizations, holidays,
	 * announcements, rules, categories and its per-tenant properties. Sub-customers are released,
	 * not deleted.
	 */
	public boolean deleteCustomer(Customer customer) {
		if (customer == null || customer.getId() == 0)
			return false;
		long cid = customer.getId();
		DaoManager.getInstance().getTicketDao(cid).getTicketWriter().deleteCustomerTickets(cid);
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection(cid);
			for (String table : new String[] {"fm_user_group", "fm_group", "fm_organization", "fm_holiday", "fm_announcement",
					"fm_ticket_rule", "fm_category", "user_t"}) {
				statement = conn.prepareStatement("DELETE FROM " + table + " WHERE customer_id_c=?");
				statement.setLong(1, cid);
				statement.executeUpdate();
				DBUtils.close(null, statement, null);
				statement = null;
			}
		} catch (SQLException e) {
			_logger.error("", e);
			return false;
		} finally {
			DBUtils.close(conn, statement, null);
		}
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("UPDATE customer_t SET super_customer_id_c=NULL WHERE super_customer_id_c=?");
			statement.setLong(1, cid);
			statement.executeUpdate();
			DBUtils.close(null, statement, null);
			statement = conn.prepareStatement("DELETE FROM properties_t WHERE name_c LIKE ?");
			statement.setString(1, cid + ".%");
			statement.executeUpdate();
			DBUtils.close(null, statement, null);
			statement = conn.prepareStatement("DELETE FROM customer_t WHERE customer_id_c=?");
			statement.setLong(1, cid);
			return statement.executeUpdate() == 1;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	private boolean update(String sql, Object... values) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			return statement.executeUpdate() > 0;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/** Settings an administrator edits for the own tenant: name, title, domains, white/black list type, priority alias. */
	public boolean updateCustomerSettings(Customer customer) {
		if (customer.getPriorityAlias() != null) {
			try {
				setProperty(customer.getId() + ".priority.alias", customer.getPriorityAlias());
			} catch (Exception e) {
				_logger.error("", e);
				return false;
			}
		}
		return update("UPDATE customer_t SET customer_name_c=?, title_c=?, domains_c=?, wblist_type_c=? WHERE customer_id_c=?",
				customer.getName(), customer.getTitle(), formatDomains(customer), customer.getWBListType(), customer.getId());
	}

	/** Logo and title; the same columns the desktop product's DAO writes. */
	public boolean updateCustomerSiteData(Customer customer) {
		return com.allarel.server.DaoManager.getInstance().getCustomerDao()
				.updateCustomerSiteData(customer.getId(), customer.getLogo(), customer.getTitle());
	}

	public boolean updateTimezone(long customerID, TimeZoneData timeZoneData) {
		return update("UPDATE customer_t SET time_zone_id_c=?, time_offset_c=? WHERE customer_id_c=?",
				timeZoneData == null ? null : timeZoneData.getId(), timeZoneData == null ? 0 : timeZoneData.getOffset(), customerID);
	}

	public boolean updatePasswordPolicy(long customerID, short level) {
		return update("UPDATE customer_t SET password_policy_c=? WHERE customer_id_c=?", level, customerID);
	}

	public boolean updateCustomerEdition(long customerID, short edition) {
		return update("UPDATE customer_t SET edition_c=? WHERE customer_id_c=?", edition, customerID);
	}

	/** Stores the bytes the tenant's ticket files take on disk. */
	public void updateCustomerDiskUsage(long customerID) {
		update("UPDATE customer_t SET used_storage_c=? WHERE customer_id_c=?", TicketFile.getCustomerSize(customerID), customerID);
	}

	/** The tenant's time zone; the server's when none is stored. */
	public TimeZone getCustomerTimeZone(long customerID) {
		Customer c = getCustomer(customerID);
		if (c != null && c.getTimeZoneData() != null) {
			if (c.getTimeZoneData().getId() != null)
				return TimeZone.getTimeZone(c.getTimeZoneData().getId());
			int offset = c.getTimeZoneData().getOffset();
			return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
		}
		return TimeZone.getDefault();
	}

	public ArrayList<Customer> getSubCustomers(long customerID) {
		ArrayList<Customer> subs = new ArrayList<Customer>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("SELECT " + CUSTOMER_COLUMNS + " FROM customer_t WHERE super_customer_id_c=? ORDER BY customer_name_c");
			statement.setLong(1, customerID);
			rs = statement.executeQuery();
			while (rs.next())
				subs.add(readCustomer(rs));
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return subs;
	}

	/**
	 * Makes customer the super customer of exactly the given customers. A customer cannot be its
	 * own sub-customer, a super customer cannot become a sub-customer, and a customer that already
	 * belongs to another super customer is refused; any of these returns false and changes nothing.
	 */
	public boolean setSubCustomers(Customer customer, ArrayList<Customer> subs) {
		Customer superCustomer = getCustomer(customer.getId());
		if (superCustomer == null || superCustomer.isSub())
			return false;
		List<Customer> current = new ArrayList<Customer>();
		for (Customer s : subs) {
			Customer stored = getCustomer(s.getId());
			if (!checkSubCustomer(superCustomer, stored))
				return false;
			current.add(stored);
		}
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			conn.setAutoCommit(false);
			statement = conn.prepareStatement("UPDATE customer_t SET super_customer_id_c=NULL WHERE super_customer_id_c=?");
			statement.setLong(1, superCustomer.getId());
			statement.executeUpdate();
			DBUtils.close(null, statement, null);
			statement = conn.prepareStatement("UPDATE customer_t SET super_customer_id_c=? WHERE customer_id_c=?");
			for (Customer s : current) {
				statement.setLong(1, superCustomer.getId());
				statement.setLong(2, s.getId());
				statement.executeUpdate();
			}
			DBUtils.close(null, statement, null);
			statement = conn.prepareStatement("UPDATE customer_t SET super_c=? WHERE customer_id_c=?");
			statement.setInt(1, current.isEmpty() ? 0 : 1);
			statement.setLong(2, superCustomer.getId());
			statement.executeUpdate();
			conn.commit();
			return true;
		} catch (Exception e) {
			_logger.error("", e);
			DBUtils.rollback(conn);
		} finally {
			if (conn != null) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					_logger.error("", e);
				}
			}
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/** Whether sub may be put under superCustomer (see setSubCustomers). */
	static boolean checkSubCustomer(Customer superCustomer, Customer sub) {
		if (sub == null || superCustomer == null)
			return false;
		if (sub.getId() == superCustomer.getId() || sub.getId() == 0)
			return false;
		if (sub.isSuper())
			return false;
		return sub.getSuperCustomerID() == -1 || sub.getSuperCustomerID() == superCustomer.getId();
	}

	/** Number of tenants per edition (0 free, 1 professional, 2 enterprise, 3 trial), each present. */
	public Map<Short, Integer> editionCustomer() {
		Map<Short, Integer> map = new HashMap<Short, Integer>();
		for (short e = 0; e <= 3; e++)
			map.put(e, 0);
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("SELECT edition_c, COUNT(*) FROM customer_t WHERE customer_id_c<>? GROUP BY edition_c");
			statement.setLong(1, 0);
			rs = statement.executeQuery();
			while (rs.next())
				map.put(rs.getShort(1), rs.getInt(2));
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return map;
	}

	private int count(String sql) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement(sql);
			return Math.max(0, getRecordCount(statement));
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return 0;
	}

	public int getTotalTicket() {
		return count("SELECT COUNT(*) FROM fm_ticket");
	}

	public int getTotalUser() {
		return count("SELECT COUNT(*) FROM user_t");
	}

	// ------------------------------------------------------------------ start-up seeding

	/** Creates the default customer 0 when it is missing. */
	public void checkDefaultCustomer() {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection();
			if (com.common.server.CustomerDao.getInstance().existCustomer(0, conn))
				return;
			statement = conn.prepareStatement("INSERT INTO customer_t (customer_id_c, customer_name_c, create_time_c, datasource_c, url_tail_c, "
					+ "edition_c, validated_c, password_policy_c, super_c, max_staff_c, used_storage_c, additional_storage_c) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			statement.setLong(1, 0);
			statement.setString(2, "default");
			statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			statement.setString(4, DBUtils.LOCAL_DS_NAME);
			statement.setString(5, "default");
			statement.setShort(6, com.common.client.data.Customer.EDITION_FREE);
			statement.setShort(7, com.common.client.data.Customer.STATUS_NORMAL);
			statement.setShort(8, com.common.client.data.Customer.PASSWORD_POLICY_LOW);
			statement.setInt(9, 0);
			statement.setShort(10, (short) 0);
			statement.setLong(11, 0);
			statement.setInt(12, 0);
			statement.executeUpdate();
			_logger.info("Default customer created.");
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
	}

	/** The mail sent to a newly created tenant, in every client language, kept in properties_t. */
	public void initGlobalNotification() throws NamingException, SQLException {
		if (getProperty("global_notification") != null)
			return;
		Map<String, EmailNotification> map = new HashMap<String, EmailNotification>();
		for (String lang : LANGUAGES)
			map.put(lang, notification("Your help desk $site is ready",
					"<p>Dear $name,</p><p>your help desk has been created. Sign in at <a href=\"$url\">$url</a>.</p>", null));
		GlobalNotification notification = new GlobalNotification();
		notification.setCustomerCreatedNotifications(map);
		setProperty("global_notification", ObjectXMLConvertor.getInstance().toXML(notification));
	}

	/** The default categories, once per customer. */
	public void initCategories(long customerID) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			statement = conn.prepareStatement("SELECT COUNT(*) FROM fm_category WHERE customer_id_c=?");
			statement.setLong(1, customerID);
			if (getRecordCount(statement) > 0)
				return;
			com.common.server.CustomerDao.getInstance().initCategories(conn, customerID);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * The reserved notification rules: mail the requester when a ticket is received and the
	 * assignee when a ticket is created (both on); the other seven are stored switched off.
	 */
	public void initNotificationRule(long customerID) {
		NotificationRules rules = new NotificationRules();
		rules.setCustomerID(customerID);
		rules.setReceived4EndUser(notificationRule(customerID, TicketRule.Trigger.CREATED, true, User.REQUESTER,
				"[Ticket:$ticket_id] $subject", "<p>Dear $requester_full_name,</p><p>we have received your request \"$subject\" and will answer soon.</p>"));
		rules.setCreated4Tech(notificationRule(customerID, TicketRule.Trigger.CREATED, true, User.ASSIGNEE,
				"[Ticket:$ticket_id] New ticket: $subject", "<p>$requester_full_name created a ticket:</p>$description"));
		rules.setReplied4EndUser(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.REQUESTER,
				"[Ticket:$ticket_id] $subject", "<p>Your ticket has a new reply:</p>$last_comment"));
		rules.setResolved4EndUser(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.REQUESTER,
				"[Ticket:$ticket_id] Resolved: $subject", "<p>Your ticket \"$subject\" has been resolved.</p>"));
		rules.setClosed4EndUser(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.REQUESTER,
				"[Ticket:$ticket_id] Closed: $subject", "<p>Your ticket \"$subject\" has been closed.</p>"));
		rules.setAssigned4Tech(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.ASSIGNEE,
				"[Ticket:$ticket_id] Assigned to you: $subject", "<p>The ticket \"$subject\" has been assigned to you.</p>"));
		rules.setReplied4Tech(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.ASSIGNEE,
				"[Ticket:$ticket_id] New reply: $subject", "$last_comment"));
		rules.setReopened4Tech(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.ASSIGNEE,
				"[Ticket:$ticket_id] Reopened: $subject", "<p>The ticket \"$subject\" has been reopened.</p>"));
		rules.setClosed4Tech(notificationRule(customerID, TicketRule.Trigger.UPDATED, false, User.ASSIGNEE,
				"[Ticket:$ticket_id] Closed: $subject", "<p>The ticket \"$subject\" has been closed.</p>"));
		DaoManager.getInstance().getTicketDao(customerID).storeNotificationRules(rules);
	}

	private static TicketRule notificationRule(long customerID, TicketRule.Trigger trigger, boolean enabled, User to,
			String subject, String content) {
		TicketRule rule = new TicketRule();
		rule.setCustomerID(customerID);
		rule.setType(RuleBase.TYPE_NOTIFICATION);
		rule.setTrigger(trigger);
		rule.setEnabled(enabled);
		rule.setTicketRuleConditions(new TicketRuleCondition[0]);
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SEND_EMAIL);
		action.setValue(notification(subject, content, to));
		rule.setTicketRuleActions(new TicketRuleAction[] {action});
		return rule;
	}

	private static EmailNotification notification(String subject, String content, User to) {
		EmailNotification n = new EmailNotification();
		n.setSubject(subject);
		n.setContent(content);
		n.setTo(to);
		return n;
	}

	// ------------------------------------------------------------------ mail and notifications

	/** The server-wide SMTP (fm_smtp_t id 0), shared with the desktop product. */
	public SMTPSettings getPrimarySMTP() {
		try {
			return com.allarel.server.DaoManager.getInstance().getCustomerDao().getSMTPSettings(true);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		return null;
	}

	/** Stores the server-wide SMTP (fm_smtp_t id 0). */
	public boolean updateSMTP(SMTPSettings settings) {
		if (settings == null)
			return false;
		String password = encryptPassword(settings.getPassword());
		if (update("UPDATE fm_smtp_t SET server_c=?, port_c=?, from_c=?, username_c=?, password_c=?, secure_c=? WHERE id_c=?",
				settings.getHost(), settings.getPort(), settings.getFrom(), settings.getUsername(), password, settings.isSecure() ? 1 : 0, 0L))
			return true;
		return update("INSERT INTO fm_smtp_t (id_c, customer_id_c, server_c, port_c, username_c, password_c, from_c, secure_c) VALUES(?,?,?,?,?,?,?,?)",
				0L, 0L, settings.getHost(), settings.getPort(), settings.getUsername(), password, settings.getFrom(), settings.isSecure() ? 1 : 0);
	}

	/** Minutes between mail checks of the tenant's mailboxes. */
	public int getCheckInterval(long customerID) throws NamingException, SQLException {
		String s = getProperty(customerID + ".mail.check.interval");
		if (s == null)
			return DEFAULT_CHECK_INTERVAL;
		try {
			int interval = Integer.parseInt(s.trim());
			return interval > 0 ? interval : DEFAULT_CHECK_INTERVAL;
		} catch (NumberFormatException e) {
			return DEFAULT_CHECK_INTERVAL;
		}
	}

	public void setCheckInterval(int interval, long customerID) throws NamingException, SQLException {
		setProperty(customerID + ".mail.check.interval", String.valueOf(interval));
	}

	public int getSessionTimeout() throws NamingException, SQLException {
		return com.allarel.server.DaoManager.getInstance().getCustomerDao().getSessionTimeout();
	}

	public void setSessionTimeout(int minutes) throws NamingException, SQLException {
		com.allarel.server.DaoManager.getInstance().getCustomerDao().setSessionTimeout(minutes);
	}

	private static final String[] GENERAL_KINDS = {"reset.password", "register", "add.email"};

	/**
	 * Mail templates by language: kind 0 reset password ($url, $date), 1 account registered
	 * ($user, $name, $password, $url, $site), 2 e-mail address added ($user, $url). Languages the
	 * tenant has not stored get the default text.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, EmailNotification> getGeneralNotifications(long customerID, int kind) {
		Map<String, EmailNotification> map = defaultGeneralNotifications(kind);
		try {
			String xml = getProperty(customerID + ".notification." + GENERAL_KINDS[kind]);
			if (xml != null) {
				Map<String, EmailNotification> stored = (Map<String, EmailNotification>) ObjectXMLConvertor.getInstance().fromXML(xml);
				if (stored != null)
					map.putAll(stored);
			}
		} catch (Exception e) {
			_logger.error("", e);
		}
		return map;
	}

	static Map<String, EmailNotification> defaultGeneralNotifications(int kind) {
		String subject;
		String content;
		switch (kind) {
		case 0:
			subject = "Reset your password";
			content = "<p>A new password was requested on $date.</p><p>Open <a href=\"$url\">$url</a> to choose a new password.</p>";
			break;
		case 1:
			subject = "Please verify your account";
			content = "<p>Dear $user,</p><p>please open <a href=\"$url\">$url</a> to verify your account.</p>";
			break;
		default:
			subject = "Please verify your e-mail address";
			content = "<p>Dear $user,</p><p>please open <a href=\"$url\">$url</a> to verify this e-mail address.</p>";
			break;
		}
		Map<String, EmailNotification> map = new LinkedHashMap<String, EmailNotification>();
		for (String lang : LANGUAGES)
			map.put(lang, notification(subject, content, null));
		return map;
	}

	/** Stores the three general templates of the rules' customer (the ticket rules are stored by TicketRuler). */
	public void updateGeneralNotificationRule(NotificationRules rules) {
		List<Map<String, EmailNotification>> maps = new ArrayList<Map<String, EmailNotification>>();
		maps.add(rules.getResetPasswordNotifications());
		maps.add(rules.getAccountRegisterNotifications());
		maps.add(rules.getUserAddEmailNotifications());
		for (int kind = 0; kind < GENERAL_KINDS.length; kind++) {
			Map<String, EmailNotification> map = maps.get(kind);
			if (map == null)
				continue;
			try {
				setProperty(rules.getCustomerID() + ".notification." + GENERAL_KINDS[kind],
						ObjectXMLConvertor.getInstance().toXML(new HashMap<String, EmailNotification>(map)));
			} catch (Exception e) {
				_logger.error("", e);
			}
		}
	}

	// ------------------------------------------------------------------ work time and holidays

	/** Monday to Friday 9:00-18:00 until the tenant stores its own. */
	public WorkTime getWorkTime(long customerID) {
		WorkTime workTime = new WorkTime();
		try {
			String s = getProperty(customerID + ".work.time");
			if (s != null) {
				workTime.setWorkTime(s);
				return workTime;
			}
		} catch (Exception e) {
			_logger.error("", e);
		}
		workTime.resetWorkTime();
		return workTime;
	}

	public WorkTime saveWorkTime(long customerID, WorkTime workTime) {
		try {
			setProperty(customerID + ".work.time", workTime.toString());
			return workTime;
		} catch (Exception e) {
			_logger.error("", e);
		}
		return null;
	}

	public List<Holiday> getHolidays(long customerID) {
		List<Holiday> holidays = new ArrayList<Holiday>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			statement = conn.prepareStatement("SELECT id_c, date_c, description_c, repeat_c FROM fm_holiday WHERE customer_id_c=? ORDER BY date_c");
			statement.setLong(1, customerID);
			rs = statement.executeQuery();
			while (rs.next()) {
				Holiday h = new Holiday();
				h.setID(rs.getLong("id_c"));
				h.setDate(rs.getTimestamp("date_c"));
				h.setDescription(rs.getString("description_c"));
				h.setRepeat(rs.getInt("repeat_c") == 1);
				holidays.add(h);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return holidays;
	}

	/** A second holiday on the same day throws ClientException. */
	public Holiday addHoliday(long customerID, Holiday holiday) {
		for (Holiday h : getHolidays(customerID)) {
			if (inHoliday(h, holiday.getDate()) && h.getID() != holiday.getID())
				throw new ClientException(ClientException.TYPE_EXISTS);
		}
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection(customerID);
			if (holiday.getID() <= 0) {
				holiday.setID(nextID());
				statement = conn.prepareStatement("INSERT INTO fm_holiday (id_c, customer_id_c, date_c, description_c, repeat_c) VALUES(?,?,?,?,?)");
				statement.setLong(1, holiday.getID());
				statement.setLong(2, customerID);
				statement.setTimestamp(3, new Timestamp(holiday.getDate().getTime()));
				statement.setString(4, holiday.getDescription());
				statement.setInt(5, holiday.isRepeat() ? 1 : 0);
			} else {
				statement = conn.prepareStatement("UPDATE fm_holiday SET date_c=?, description_c=?, repeat_c=? WHERE id_c=? AND customer_id_c=?");
				statement.setTimestamp(1, new Timestamp(holiday.getDate().getTime()));
				statement.setString(2, holiday.getDescription());
				statement.setInt(3, holiday.isRepeat() ? 1 : 0);
				statement.setLong(4, holiday.getID());
				statement.setLong(5, customerID);
			}
			statement.executeUpdate();
			return holiday;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}

	public boolean removeHolidays(long customerID, ArrayList<Holiday> holidays) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection(customerID);
			statement = conn.prepareStatement("DELETE FROM fm_holiday WHERE id_c=? AND customer_id_c=?");
			for (Holiday h : holidays) {
				statement.setLong(1, h.getID());
				statement.setLong(2, customerID);
				statement.executeUpdate();
			}
			return true;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	/** Working minutes of the tenant (its work time, holidays and time zone) between two instants. */
	public long getTotalWorkMinutes(long customerID, Date start, Date end) {
		return workMinutes(getWorkTime(customerID), getHolidays(customerID), getCustomerTimeZone(customerID), start, end);
	}

	// ------------------------------------------------------------------ groups

	private Group readGroup(ResultSet rs) throws SQLException {
		Group g = new Group();
		g.setID(rs.getLong("id_c"));
		g.setName(rs.getString("name_c"));
		g.setCustomerID(rs.getLong("customer_id_c"));
		return g;
	}

	public ArrayList<Group> getGroups(long customerID) {
		ArrayList<Group> groups = new ArrayList<Group>();
		getGroups(customerID, null, groups);
		return groups;
	}

	/** Groups of the tenant by name, paged by params "start"/"limit" when given; returns the total. */
	public int getGroups(long customerID, Map<String, String> params, List<Group> groups) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			String sql = "SELECT id_c, name_c, customer_id_c FROM fm_group WHERE customer_id_c=? ORDER BY name_c"
					+ ("DESC".equals(params == null ? null : params.get("sortDir")) ? " DESC" : "");
			statement = conn.prepareStatement(SQL.getInstance().count(sql));
			statement.setLong(1, customerID);
			int total = getRecordCount(statement);
			DBUtils.close(null, statement, null);
			if (params != null && params.get("start") != null && params.get("limit") != null)
				sql = SQL.getInstance().getPagingSQL(sql, Integer.parseInt(params.get("start")), Integer.parseInt(params.get("limit")));
			statement = conn.prepareStatement(sql);
			statement.setLong(1, customerID);
			rs = statement.executeQuery();
			while (rs.next())
				groups.add(readGroup(rs));
			return total;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return 0;
	}

	public Group getGroup(long groupID) {
		Connection conn = null;
		try {
			conn = DBUtils.getConnection();
			return getGroup(groupID, conn);
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}

	/** The caller owns the connection. */
	public Group getGroup(long groupID, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement("SELECT id_c, name_c, customer_id_c FROM fm_group WHERE id_c=?");
			statement.setLong(1, groupID);
			rs = statement.executeQuery();
			return rs.next() ? readGroup(rs) : null;
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}

	/** Inserts a group without an id (or an id not stored yet), else renames it. */
	public Group addGroup(Group group) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection(group.getCustomerID());
			Group existing = group.getID() > 0 ? getGroup(group.getID(), conn) : null;
			if (existing == null) {
				if (group.getID() <= 0)
					group.setID(nextID());
				statement = conn.prepareStatement("INSERT INTO fm_group (id_c, customer_id_c, name_c) VALUES(?,?,?)");
				statement.setLong(1, group.getID());
				statement.setLong(2, group.getCustomerID());
				statement.setString(3, group.getName());
			} else {
				statement = conn.prepareStatement("UPDATE fm_group SET name_c=? WHERE id_c=?");
				statement.setString(1, group.getName());
				statement.setLong(2, group.getID());
			}
			statement.executeUpdate();
			return group;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}

	/** Deletes the groups and their memberships. */
	public boolean deleteGroups(List<Long> groupIDs) {
		Connection conn = null;
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("DELETE FROM fm_user_group WHERE group_id_c=?");
			statement2 = conn.prepareStatement("DELETE FROM fm_group WHERE id_c=?");
			for (Long id : groupIDs) {
				statement.setLong(1, id);
				statement.executeUpdate();
				statement2.setLong(1, id);
				statement2.executeUpdate();
			}
			return true;
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement2, null);
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	// ------------------------------------------------------------------ organizations

	private static final String ORG_COLUMNS = "o.id_c, o.customer_id_c, o.name_c, o.description_c, o.group_id_c, o.domains_c, o.shared_c";

	private Organization readOrganization(ResultSet rs, Connection conn) throws SQLException {
		Organization o = new Organization();
		o.setId(rs.getLong("id_c"));
		o.setCustomerId(rs.getLong("customer_id_c"));
		o.setName(rs.getString("name_c"));
		o.setDescription(rs.getString("description_c"));
		o.setDomain(rs.getString("domains_c"));
		o.setShared(rs.getInt("shared_c") == 1);
		long groupId = rs.getLong("group_id_c");
		if (groupId > 0)
			o.setGroup(getGroup(groupId, conn));
		return o;
	}

	private List<Organization> queryOrganizations(long customerID, String sql, Object... values) {
		List<Organization> list = new ArrayList<Organization>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			statement = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			rs = statement.executeQuery();
			while (rs.next())
				list.add(readOrganization(rs, conn));
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return list;
	}

	public List<Organization> getOrganizations(long customerID) {
		return queryOrganizations(customerID, "SELECT " + ORG_COLUMNS + " FROM fm_organization o WHERE o.customer_id_c=? ORDER BY o.name_c", customerID);
	}

	/** The tenant's organizations whose mail domains include domain (case-insensitive). */
	public List<Organization> getOrganizations(long customerID, String domain) {
		List<Organization> result = new ArrayList<Organization>();
		if (domain == null)
			return result;
		for (Organization o : getOrganizations(customerID)) {
			if (o.getDomains() == null)
				continue;
			for (com.fentenia.data.Domain d : o.getDomains()) {
				if (domain.trim().equalsIgnoreCase(d.getDomain())) {
					result.add(o);
					break;
				}
			}
		}
		return result;
	}

	public Organization getOrganization(long id) {
		List<Organization> list = queryOrganizations(0, "SELECT " + ORG_COLUMNS + " FROM fm_organization o WHERE o.id_c=?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Id of the tenant's organization with that name, -1 when there is none. */
	public long getOrganizationId(long customerID, String name, Connection conn) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement("SELECT id_c FROM fm_organization WHERE customer_id_c=? AND name_c=?");
			statement.setLong(1, customerID);
			statement.setString(2, name);
			rs = statement.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		} finally {
			DBUtils.close(null, statement, rs);
		}
	}

	public List<Organization> getUserOrganizations(long userID, Connection conn) throws SQLException {
		List<Organization> list = new ArrayList<Organization>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement("SELECT " + ORG_COLUMNS
					+ " FROM fm_organization o JOIN fm_user_organization uo ON uo.organization_id_c=o.id_c WHERE uo.user_id_c=? ORDER BY o.name_c");
			statement.setLong(1, userID);
			rs = statement.executeQuery();
			while (rs.next())
				list.add(readOrganization(rs, conn));
		} finally {
			DBUtils.close(null, statement, rs);
		}
		return list;
	}

	/** A second organization of the same name in the tenant throws ClientException. */
	public Organization addOrganization(Organization organization) {
		Connection conn = null;
		try {
			conn = DBUtils.getConnection(organization.getCustomerId());
			return addOrganization(organization, conn);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, null, null);
		}
		return null;
	}

	public Organization addOrganization(Organization organization, Connection conn) throws SQLException {
		if (getOrganizationId(organization.getCustomerId(), organization.getName(), conn) != -1)
			throw new ClientException(ClientException.TYPE_EXISTS);
		PreparedStatement statement = null;
		try {
			organization.setId(nextID());
			statement = conn.prepareStatement("INSERT INTO fm_organization (id_c, customer_id_c, name_c, description_c, group_id_c, domains_c, shared_c) VALUES(?,?,?,?,?,?,?)");
			statement.setLong(1, organization.getId());
			statement.setLong(2, organization.getCustomerId());
			statement.setString(3, organization.getName());
			statement.setString(4, organization.getDescription());
			statement.setLong(5, organization.getGroup() == null ? 0 : organization.getGroup().getID());
			statement.setString(6, organization.getDomain());
			statement.setInt(7, organization.shared() ? 1 : 0);
			statement.executeUpdate();
			return organization;
		} finally {
			DBUtils.close(null, statement, null);
		}
	}

	public Organization updateOrganization(Organization organization) {
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = DBUtils.getConnection(organization.getCustomerId());
			long other = getOrganizationId(organization.getCustomerId(), organization.getName(), conn);
			if (other != -1 && other != organization.getId())
				throw new ClientException(ClientException.TYPE_EXISTS);
			statement = conn.prepareStatement("UPDATE fm_organization SET name_c=?, description_c=?, group_id_c=?, domains_c=?, shared_c=? WHERE id_c=?");
			statement.setString(1, organization.getName());
			statement.setString(2, organization.getDescription());
			statement.setLong(3, organization.getGroup() == null ? 0 : organization.getGroup().getID());
			statement.setString(4, organization.getDomain());
			statement.setInt(5, organization.shared() ? 1 : 0);
			statement.setLong(6, organization.getId());
			return statement.executeUpdate() == 1 ? organization : null;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, null);
		}
		return null;
	}

	/** Deletes the organizations and their memberships. */
	public boolean deleteOrganizations(List<Organization> organizations) {
		Connection conn = null;
		PreparedStatement statement = null;
		PreparedStatement statement2 = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("DELETE FROM fm_user_organization WHERE organization_id_c=?");
			statement2 = conn.prepareStatement("DELETE FROM fm_organization WHERE id_c=?");
			for (Organization o : organizations) {
				statement.setLong(1, o.getId());
				statement.executeUpdate();
				statement2.setLong(1, o.getId());
				statement2.executeUpdate();
			}
			return true;
		} catch (Exception e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(null, statement2, null);
			DBUtils.close(conn, statement, null);
		}
		return false;
	}

	// ------------------------------------------------------------------ announcements

	private static final String ANN_COLUMNS = "id_c, title_c, content_c, from_c, to_c, type_c, visible_c";

	private Announcement readAnnouncement(ResultSet rs) throws SQLException {
		Announcement a = new Announcement();
		a.setId(rs.getLong("id_c"));
		a.setTitle(rs.getString("title_c"));
		a.setContent(rs.getString("content_c"));
		a.setFrom(rs.getTimestamp("from_c"));
		a.setTo(rs.getTimestamp("to_c"));
		a.setType(rs.getInt("type_c"));
		a.setVisitToEndUser(rs.getInt("visible_c") == 1);
		return a;
	}

	/**
	 * The tenant's announcements, newest first, paged by config. Technicians and administrators
	 * see all; end users and visitors (user null) only those visible to end users whose from/to
	 * window includes now. Returns the total.
	 */
	public int getAnnouncements(long customerID, SimplePagingConfig config, List<Announcement> announcements, User user) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			StringBuilder sql = new StringBuilder("SELECT " + ANN_COLUMNS + " FROM fm_announcement WHERE customer_id_c=? AND type_c=?");
			boolean endUser = user == null || user.getRole() == User.ROLE_ENDUSER;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (endUser)
				sql.append(" AND visible_c=1 AND (from_c IS NULL OR from_c<=?) AND (to_c IS NULL OR to_c>=?)");
			sql.append(" ORDER BY create_date_c DESC");

			statement = conn.prepareStatement(SQL.getInstance().count(sql.toString()));
			bindAnnouncementQuery(statement, customerID, endUser, now);
			int total = getRecordCount(statement);
			DBUtils.close(null, statement, null);

			String paged = config == null ? sql.toString() : SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(), config.getLimit());
			statement = conn.prepareStatement(paged);
			bindAnnouncementQuery(statement, customerID, endUser, now);
			rs = statement.executeQuery();
			while (rs.next())
				announcements.add(readAnnouncement(rs));
			return total;
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return 0;
	}

	private static void bindAnnouncementQuery(PreparedStatement statement, long customerID, boolean endUser, Timestamp now) throws SQLException {
		statement.setLong(1, customerID);
		statement.setInt(2, Announcement.TYPE_ANNOUNCEMENT);
		if (endUser) {
			statement.setTimestamp(3, now);
			statement.setTimestamp(4, now);
		}
	}

	public Announcement getAnnouncement(long id) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			statement = conn.prepareStatement("SELECT " + ANN_COLUMNS + " FROM fm_announcement WHERE id_c=?");
			statement.setLong(1, id);
			rs = statement.executeQuery();
			if (rs.next())
				return readAnnouncement(rs);
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}

	public Announcement getAnnouncement(Announcement announcement) {
		return announcement == null ? null : getAnnouncement(announcement.getId());
	}

	/** A welcome page is kept once per tenant: adding a second one replaces the first. */
	public Announcement addAnnouncement(long customerID, Announcement announcement) {
		if (announcement.isWelcome()) {
			Announcement welcome = getWelcome(customerID, true);
			if (welcome != null && welcome.getId() > 0) {
				announcement.setId(welcome.getId());
				return updateAnnouncement(announcement);
			}
		}
		announcement.setId(nextID());
		if (!update("INSERT INTO fm_announcement (id_c, customer_id_c, title_c, content_c, from_c, to_c, type_c, visible_c, create_date_c) VALUES(?,?,?,?,?,?,?,?,?)",
				announcement.getId(), customerID, announcement.getTitle(), announcement.getContent(), timestamp(announcement.getFrom()),
				timestamp(announcement.getTo()), announcement.getType(), announcement.visibleToEndUser() ? 1 : 0, new Timestamp(System.currentTimeMillis())))
			return null;
		return announcement;
	}

	private static Timestamp timestamp(Date d) {
		return d == null ? null : new Timestamp(d.getTime());
	}

	public Announcement updateAnnouncement(Announcement announcement) {
		if (!update("UPDATE fm_announcement SET title_c=?, content_c=?, from_c=?, to_c=?, type_c=?, visible_c=? WHERE id_c=?",
				announcement.getTitle(), announcement.getContent(), timestamp(announcement.getFrom()), timestamp(announcement.getTo()),
				announcement.getType(), announcement.visibleToEndUser() ? 1 : 0, announcement.getId()))
			return null;
		return announcement;
	}

	public boolean deleteAnnouncement(Announcement announcement) {
		return update("DELETE FROM fm_announcement WHERE id_c=?", announcement.getId());
	}

	public boolean deleteAnnouncements(ArrayList<Announcement> announcements) {
		boolean ok = true;
		for (Announcement a : announcements)
			ok &= deleteAnnouncement(a);
		return ok;
	}

	/**
	 * The tenant's welcome page, null when none is stored. For editing (all true) it is returned
	 * whether or not it is shown to end users; otherwise only when visible.
	 */
	public Announcement getWelcome(long customerID, boolean all) {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection(customerID);
			statement = conn.prepareStatement("SELECT " + ANN_COLUMNS + " FROM fm_announcement WHERE customer_id_c=? AND type_c=?"
					+ (all ? "" : " AND visible_c=1"));
			statement.setLong(1, customerID);
			statement.setInt(2, Announcement.TYPE_WELCOME);
			rs = statement.executeQuery();
			if (rs.next())
				return readAnnouncement(rs);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return null;
	}
}
