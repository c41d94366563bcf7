package com.allarel.server.servlets.chart;

import com.allarel.server.chart.InventoryChart;
import com.allarel.server.chart.PieChart;
import com.common.client.data.ChartStatisticInfo;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Answers a chart image request with a PNG of the chart the subclass builds for the customer in the
 * session (session attribute CUSTOMER_ID), or 404 when there is no chart.
 */
public abstract class ChartServletBase extends HttpServlet {

	static Log _logger = LogFactory.getLog(ChartServletBase.class);

	/**
	 * Builds the chart with its content, or returns null when there is nothing to draw.
	 */
	protected abstract InventoryChart createChart(HttpServletRequest request, long customerID) throws Exception;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object customerID = request.getSession().getAttribute("CUSTOMER_ID");
		InventoryChart chart = null;
		try {
			chart = createChart(request, customerID == null ? -1 : (Long) customerID);
		} catch (Exception e) {
			_logger.error("error", e);
		}
		if (chart == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-cache");
		OutputStream out = response.getOutputStream();
		writeChart(request, chart, out);
		out.flush();
	}

	/**
	 * Writes the chart as PNG; subclasses override it to write extra data with the image.
	 */
	protected void writeChart(HttpServletRequest request, InventoryChart chart, OutputStream out) throws IOException {
		chart.export(out);
	}

	/**
	 * Keeps the chart's legend entries in the session under the request's chartID, for
	 * MainService.getChartStatisticInfos; each entry's key is replaced by the key the page expects
	 * for that section name.
	 */
	protected static void storeStatistics(HttpServletRequest request, PieChart chart, Map<String, ? extends Comparable> keys) {
		String chartID = request.getParameter("chartID");
		if (chartID == null) {
			return;
		}
		ArrayList<ChartStatisticInfo> infos = new ArrayList<ChartStatisticInfo>();
		for (ChartStatisticInfo info : chart.getChartStatisticInfos()) {
			info.setKey(keys.get(String.valueOf(info.getKey())));
			infos.add(info);
		}
		request.getSession().setAttribute(chartID, infos);
	}

	/**
	 * A dashboard pie (no title, "name: count ( percent )" legend) with its content built.
	 */
	protected static PieChart createPieChart(LinkedHashMap<String, Number> data, HashMap<String, Color> colors, int width, int height) {
		DashboardPieChart chart = new DashboardPieChart(data, width, height);
		if (colors != null) {
			chart.setChartColors(colors);
		}
		chart.build();
		return chart;
	}

	private static class DashboardPieChart extends PieChart {
		DashboardPieChart(LinkedHashMap<String, Number> data, int width, int height) {
			super(null, data, width, height);
			setLegendLabelDisplayFormat("{0}: {1} ( {2} )");
		}

		void build() {
			createContent();
		}
	}

	/**
	 * An int request parameter, or defaultValue when it is missing or not a number.
	 */
	protected static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		try {
			return Integer.parseInt(request.getParameter(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
