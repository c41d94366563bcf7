package com.fentenia.server.servlets;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.ServerBundle;
import com.common.server.ServerUtils;
import com.fentenia.data.ClientByCustomer;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Organization;
import com.fentenia.data.Period;
import com.fentenia.data.TicketByCategory;
import com.fentenia.data.TicketByCustomer;
import com.fentenia.data.TicketByPriority;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.DashboardDao;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * PNG charts of the dashboard portlets: ChartServlet.hd?portlet=&lt;name&gt;. The pie portlets
 * (ticket_by_category, ticket_by_priority) also leave their legend (key, label, count, colour per
 * slice) in the session under the portlet name, where PortletService.getCharInfo picks it up.
 */
public class ChartServlet extends ServletBase {
	private static final long serialVersionUID = 1L;

	private static final int DAYS = 7;

	private static final Color[] COLORS = {
		new Color(0, 128, 255), new Color(255, 155, 0), new Color(0, 128, 0), new Color(255, 100, 255),
		new Color(10, 100, 19), new Color(204, 0, 0), new Color(102, 51, 153), new Color(0, 153, 153),
		new Color(153, 102, 51), new Color(128, 128, 128)
	};

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		User user = getUser(request);
		if (user == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		long customerID = getCustomerID(request);
		if (customerID == -1)
			customerID = user.getCustomerID();
		DashboardDao dao = DaoManager.getInstance().getDashboardDao(customerID);
		String portlet = request.getParameter("portlet");

		JFreeChart chart;
		int width = 500;
		int height = 260;
		if ("ticket_by_category".equals(portlet)) {
			chart = ticketByCategory(request, dao);
			width = 300;
			height = 220;
		} else if ("ticket_by_priority".equals(portlet)) {
			chart = ticketByPriority(request, dao);
			width = 300;
			height = 220;
		} else if ("number_of_tickets_added_per_day".equals(portlet)) {
			chart = perDay(request, ticketsAddedPerDay(dao, user));
		} else if ("number_of_tickets_assigned_per_day".equals(portlet)) {
			chart = perDay(request, dao.getTicketsAssignedPerDay(user, DAYS));
		} else if ("time_spend".equals(portlet)) {
			chart = timeSpent(request, dao);
		} else if ("top_ten_customers_with_tickets".equals(portlet)) {
			Map<String, Number> values = new java.util.LinkedHashMap<String, Number>();
			for (TicketByCustomer t : topTen(dao.getTicketByCustomer()))
				values.put(t.getCustomer() == null ? "" : t.getCustomer().getName(), t.getNumber());
			chart = bars(request, values);
		} else if ("top_ten_customers_with_clients".equals(portlet)) {
			Map<String, Number> values = new java.util.LinkedHashMap<String, Number>();
			for (ClientByCustomer c : topTen(dao.getClientByCustomer()))
				values.put(c.getCustomer() == null ? "" : c.getCustomer().getName(), c.getNumber());
			chart = bars(request, values);
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		response.setContentType("image/png");
		OutputStream out = response.getOutputStream();
		ChartUtilities.writeChartAsPNG(out, chart, width, height);
		out.flush();
		out.close();
	}

	private static <T> List<T> topTen(List<T> list) {
		return list.size() > 10 ? list.subList(0, 10) : list;
	}

	private static Color color(int i) {
		return COLORS[i % COLORS.length];
	}

	private static ChartStatisticInfo info(Comparable<?> key, String label, Number value, Color c) {
		ChartStatisticInfo info = new ChartStatisticInfo();
		info.setKey(key);
		info.setLabel(label);
		info.setValue(value);
		info.setColor(c.getRed(), c.getGreen(), c.getBlue());
		return info;
	}

	private static void keep(HttpServletRequest request, String portlet, ArrayList<ChartStatisticInfo> infos) {
		HttpSession session = request.getSession(false);
		if (session != null)
			session.setAttribute(portlet, infos);
	}

	private JFreeChart pie(HttpServletRequest request, DefaultPieDataset dataset, Map<Comparable<?>, Color> paints) {
		JFreeChart chart = ChartFactory.createPieChart3D("", dataset, false, false, false);
		ServerUtils.configurePieChart(chart, request);
		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		for (Map.Entry<Comparable<?>, Color> e : paints.entrySet())
			plot.setSectionPaint(e.getKey(), e.getValue());
		return chart;
	}

	private JFreeChart ticketByCategory(HttpServletRequest request, DashboardDao dao) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		Map<Comparable<?>, Color> paints = new HashMap<Comparable<?>, Color>();
		ArrayList<ChartStatisticInfo> infos = new ArrayList<ChartStatisticInfo>();
		int i = 0;
		for (TicketByCategory t : dao.getTicketByCategory()) {
			Color c = color(i++);
			infos.add(info(t.getCategoryId(), t.getCategory(), t.getNumber(), c));
			if (t.getNumber() > 0) {
				dataset.setValue(t.getCategory(), t.getNumber());
				paints.put(t.getCategory(), c);
			}
		}
		keep(request, "ticket_by_category", infos);
		return pie(request, dataset, paints);
	}

	private JFreeChart ticketByPriority(HttpServletRequest request, DashboardDao dao) {
		Map<String, String> params = new HashMap<String, String>();
		if (request.getParameter("starttime") != null && request.getParameter("endtime") != null) {
			params.put("starttime", request.getParameter("starttime"));
			params.put("endtime", request.getParameter("endtime"));
		}
		DefaultPieDataset dataset = new DefaultPieDataset();
		Map<Comparable<?>, Color> paints = new HashMap<Comparable<?>, Color>();
		ArrayList<ChartStatisticInfo> infos = new ArrayList<ChartStatisticInfo>();
		for (TicketByPriority t : dao.getTicketByPriority(params)) {
			Color c = color(t.getPriority());
			infos.add(info(t.getPriority(), String.valueOf(t.getPriority()), t.getNumber(), c));
			if (t.getNumber() > 0) {
				dataset.setValue(Short.valueOf(t.getPriority()), t.getNumber());
				paints.put(Short.valueOf(t.getPriority()), c);
			}
		}
		keep(request, "ticket_by_priority", infos);
		return pie(request, dataset, paints);
	}

	private Map<Date, Integer> ticketsAddedPerDay(DashboardDao dao, User user) {
		DataSeries series = new DataSeries();
		series.setScope(DataSeries.Scope.CREATED);
		Period.RelativePeriod period = new Period.RelativePeriod();
		period.setDays(DAYS);
		return dao.getTicketPeriodChartData(series, period, user);
	}

	/** One bar per day of the last DAYS days, today last; days without tickets show 0. */
	private JFreeChart perDay(HttpServletRequest request, Map<Date, Integer> counts) {
		Map<String, Number> values = new java.util.LinkedHashMap<String, Number>();
		SimpleDateFormat format = new SimpleDateFormat("MM-dd");
		Date today = DateUtils.truncate(new Date(), Calendar.DATE);
		Map<Date, Integer> byDay = new HashMap<Date, Integer>();
		for (Map.Entry<Date, Integer> e : counts.entrySet())
			byDay.put(DateUtils.truncate(new Date(e.getKey().getTime()), Calendar.DATE), e.getValue());
		for (int i = DAYS - 1; i >= 0; i--) {
			Date d = DateUtils.addDays(today, -i);
			Integer n = byDay.get(d);
			values.put(format.format(d), n == null ? 0 : n);
		}
		JFreeChart chart = bars(request, values, ServerBundle.getMessage(request, "Date"), ServerBundle.getMessage(request, "Value"));
		chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		return chart;
	}

	/** Time spent per organization (by=0, default) or per technician (by=1), in minutes or hours (unit=1). */
	private JFreeChart timeSpent(HttpServletRequest request, DashboardDao dao) {
		int by = parseInt(request.getParameter("by"), 0);
		boolean hours = parseInt(request.getParameter("unit"), 0) == 1;
		long start = parseLong(request.getParameter("starttime"));
		long end = parseLong(request.getParameter("endtime"));
		boolean closed = "true".equals(request.getParameter("closed"));
		Map<String, Number> values = new java.util.LinkedHashMap<String, Number>();
		for (Map.Entry<Object, Integer> e : dao.getTimeSpent(start, end, by, closed).entrySet()) {
			String name;
			if (e.getKey() instanceof Organization)
				name = ((Organization) e.getKey()).getName();
			else
				name = ((User) e.getKey()).getName();
			if (name == null)
				name = "-";
			int minutes = e.getValue() == null ? 0 : e.getValue();
			values.put(name, hours ? ServerUtils.round(minutes / 60d, 1, java.math.BigDecimal.ROUND_HALF_UP) : minutes);
		}
		return bars(request, values, "", ServerBundle.getMessage(request, hours ? "Hour" : "Minute"));
	}

	private JFreeChart bars(HttpServletRequest request, Map<String, Number> values) {
		return bars(request, values, "", ServerBundle.getMessage(request, "Value"));
	}

	/** A 3D bar chart, one coloured bar per entry, styled by ServerUtils.configureBarChart. */
	private JFreeChart bars(HttpServletRequest request, Map<String, Number> values, String domainLabel, String rangeLabel) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (Map.Entry<String, Number> e : values.entrySet())
			dataset.addValue(e.getValue(), "", e.getKey());
		JFreeChart chart = ChartFactory.createBarChart3D("", domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, false, false, false);
		Paint[] paints = new Paint[Math.max(1, values.size())];
		for (int i = 0; i < paints.length; i++)
			paints[i] = color(i);
		ServerUtils.configureBarChart(chart, paints, request, values.size());
		return chart;
	}

	private static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
