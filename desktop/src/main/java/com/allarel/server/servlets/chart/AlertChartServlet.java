package com.allarel.server.servlets.chart;

import com.allarel.alert.Alert;
import com.allarel.server.DaoManager;
import com.allarel.server.chart.InventoryChart;
import com.allarel.server.chart.TimeSeriesChart;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardXYToolTipGenerator;

/**
 * Line of the customer's alerts per day over the last 7, 30 or 90 days (chartDataSourceType
 * alertInLastWeek, alertInLastMonth, alertInLastThreeMonth). The HTML image map of the points is
 * kept in the session under mapID for MainService.fetchSessionContentByID.
 */
public class AlertChartServlet extends ChartServletBase {

	static int getDays(String chartDataSourceType) {
		if ("alertInLastMonth".equals(chartDataSourceType)) {
			return 30;
		}
		if ("alertInLastThreeMonth".equals(chartDataSourceType)) {
			return 90;
		}
		return 7;
	}

	@Override
	protected InventoryChart createChart(HttpServletRequest request, long customerID) throws Exception {
		Date[] range = getRange(getDays(request.getParameter("chartDataSourceType")), new Date());
		List<Alert> alerts = DaoManager.getInstance().getAlertDao(customerID).getAlertsBetween(range[0], range[1]);
		return createAlertChart(range, alerts, getIntParameter(request, "width", 300), getIntParameter(request, "height", 200));
	}

	/**
	 * From the start of the first day to the end of today.
	 */
	static Date[] getRange(int days, Date now) {
		Calendar day = Calendar.getInstance();
		day.setTime(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, 1);
		Date end = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return new Date[] {day.getTime(), end};
	}

	static TimeSeriesChart createAlertChart(Date[] range, List<Alert> alerts, int width, int height) {
		// One point per day, days without alerts at zero.
		HashMap<Date, Number> data = new HashMap<Date, Number>();
		Calendar day = Calendar.getInstance();
		day.setTime(range[0]);
		while (day.getTime().before(range[1])) {
			data.put(day.getTime(), 0);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		int max = 0;
		for (Alert alert : alerts) {
			day.setTime(alert.getTimestamp());
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			Number count = data.get(day.getTime());
			int value = count == null ? 1 : count.intValue() + 1;
			data.put(day.getTime(), value);
			max = Math.max(max, value);
		}
		AlertTimeSeriesChart chart = new AlertTimeSeriesChart(width, height);
		chart.addTimeSeriesData("Alerts", data);
		chart.setRangeAxisDateFormat(new SimpleDateFormat("MM-dd"));
		chart.setTickSpan(Math.max(1, (max + 4) / 5));
		chart.build();
		return chart;
	}

	@Override
	protected void writeChart(HttpServletRequest request, InventoryChart chart, OutputStream out) throws IOException {
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		ChartUtilities.writeChartAsPNG(out, chart.getChart(), chart.getWidth(), chart.getHeight(), info);
		String mapID = request.getParameter("mapID");
		if (mapID != null) {
			request.getSession().setAttribute(mapID, ChartUtilities.getImageMap(mapID, info));
		}
	}

	private static class AlertTimeSeriesChart extends TimeSeriesChart {
		AlertTimeSeriesChart(int width, int height) {
			super(null, width, height);
		}

		void build() {
			createContent();
			// Each point gets an area with "date: count" as its title in the image map.
			_chart.getXYPlot().getRenderer().setBaseToolTipGenerator(new StandardXYToolTipGenerator("{1}: {2}",
					new SimpleDateFormat("yyyy-MM-dd"), NumberFormat.getIntegerInstance()));
		}
	}
}
