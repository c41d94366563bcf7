package com.allarel.server.servlets.chart;

import com.allarel.server.DaoManager;
import com.allarel.server.chart.InventoryChart;
import com.allarel.server.chart.PieChart;
import com.allarel.task.Deployment;

import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Pie of the customer's deployments of getDeployTypes() by deployment status. The legend keys
 * stored under chartID are the Integer statuses the dashboard passes back to
 * TaskService.getDeployments(types, status).
 */
public abstract class DeploymentChartBaseServlet extends ChartServletBase {

	public abstract List<Short> getDeployTypes();

	/**
	 * Section name of a status; the statuses the dashboard names always get a section, others
	 * only when a deployment has them.
	 */
	static String getStatusName(int status) {
		switch (status) {
			case 0: return "Ready";
			case 1: return "In Progress";
			case 2: return "Failed";
			case 3: return "OK";
			case 5: return "Processing";
			case 6: return "Executed";
			default: return "Status " + status;
		}
	}

	@Override
	protected InventoryChart createChart(HttpServletRequest request, long customerID) throws Exception {
		List<Deployment> deployments = DaoManager.getInstance().getTaskDao(customerID).getDeployments(getDeployTypes(), null);
		return createStatusChart(request, deployments);
	}

	static PieChart createStatusChart(HttpServletRequest request, List<Deployment> deployments) {
		LinkedHashMap<String, Number> data = new LinkedHashMap<String, Number>();
		LinkedHashMap<String, Integer> keys = new LinkedHashMap<String, Integer>();
		for (int status : new int[] {0, 2, 3, 5, 6}) {
			data.put(getStatusName(status), 0);
			keys.put(getStatusName(status), status);
		}
		for (Deployment deployment : deployments) {
			String name = getStatusName(deployment.getStatus());
			Number count = data.get(name);
			data.put(name, count == null ? 1 : count.intValue() + 1);
			keys.put(name, deployment.getStatus());
		}
		PieChart chart = createPieChart(data, null, 420, 300);
		storeStatistics(request, chart, keys);
		return chart;
	}
}
