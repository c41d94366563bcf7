package com.allarel.server.servlets.chart;

import com.allarel.server.chart.ChartFactory;
import com.allarel.server.chart.InventoryChart;

import javax.servlet.http.HttpServletRequest;

/**
 * Draws the chart ChartFactory makes of chartType and chartDataSourceType over the data the page
 * stored in the session with MainService.setChartData under chartDataID (partitions for
 * "hardDiskSpace", one partition for "partition").
 */
public class ChartViewerServlet extends ChartServletBase {

	@Override
	protected InventoryChart createChart(HttpServletRequest request, long customerID) {
		String chartDataID = request.getParameter("chartDataID");
		Object data = chartDataID == null ? null : request.getSession().getAttribute(chartDataID);
		int chartType = getIntParameter(request, "chartType", 1);
		return data == null ? null : ChartFactory.createChart(null, chartType, request.getParameter("chartDataSourceType"), data);
	}
}
