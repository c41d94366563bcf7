package com.allarel.server.servlets.chart;

import com.allarel.server.DaoManager;
import com.allarel.server.chart.InventoryChart;
import com.allarel.server.chart.PieChart;
import com.allarel.web.common.AgentInfo;
import com.common.client.data.ChartStatisticInfo;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Pie of the customer's agents by status (agent_t.status_c 0 offline, 1 service only, 10 agent
 * running). The legend keys stored under chartID are the ChartStatisticInfo.KeyTypes the
 * dashboard passes back to MainService.getAgentInfosBySummaryKey.
 */
public class AgentChartServlet extends ChartServletBase {

	@Override
	protected InventoryChart createChart(HttpServletRequest request, long customerID) throws Exception {
		return createAgentChart(request, DaoManager.getInstance().getAgentDao(customerID).getAgentStatus());
	}

	static PieChart createAgentChart(HttpServletRequest request, Map<Integer, Integer> statusCounts) {
		LinkedHashMap<String, Number> data = new LinkedHashMap<String, Number>();
		data.put("Online", count(statusCounts, AgentInfo.ONLINE_FULL));
		data.put("Connected", count(statusCounts, AgentInfo.ONLINE_NO_UI));
		data.put("Offline", count(statusCounts, AgentInfo.OFFLINE_STATUS));

		HashMap<String, Short> keys = new HashMap<String, Short>();
		keys.put("Online", ChartStatisticInfo.KeyTypes.AGENT_ONLINE);
		keys.put("Connected", ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI);
		keys.put("Offline", ChartStatisticInfo.KeyTypes.AGENT_OFFLINE);

		HashMap<String, Color> colors = new HashMap<String, Color>();
		colors.put("Online", new Color(1, 0, 254));
		colors.put("Connected", new Color(0, 160, 0));
		colors.put("Offline", new Color(255, 0, 255));

		PieChart chart = createPieChart(data, colors, 330, 180);
		storeStatistics(request, chart, keys);
		return chart;
	}

	private static int count(Map<Integer, Integer> statusCounts, int status) {
		Integer count = statusCounts.get(status);
		return count == null ? 0 : count;
	}
}
