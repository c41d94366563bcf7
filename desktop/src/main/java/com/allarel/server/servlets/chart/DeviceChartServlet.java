package com.allarel.server.servlets.chart;

import com.allarel.inventory.DeviceType;
import com.allarel.server.DaoManager;
import com.allarel.server.InventoryDao;
import com.allarel.server.chart.ChartFactory;
import com.allarel.server.chart.InventoryChart;
import com.allarel.server.chart.PieChart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Pie of the customer's devices by device type (ChartFactory "deviceType"). The legend keys stored
 * under chartID are the DeviceType objects the dashboard lists devices by.
 */
public class DeviceChartServlet extends ChartServletBase {

	@Override
	protected InventoryChart createChart(HttpServletRequest request, long customerID) throws Exception {
		InventoryDao dao = DaoManager.getInstance().getInventoryDao(customerID);
		return createDeviceChart(request, dao.getDeviceTypes(), dao.getDevices());
	}

	static PieChart createDeviceChart(HttpServletRequest request, List<DeviceType> types, List<?> devices) {
		PieChart chart = (PieChart) ChartFactory.createChart(null, 1, "deviceType", Arrays.asList(types, devices));
		HashMap<String, DeviceType> keys = new HashMap<String, DeviceType>();
		for (DeviceType type : types) {
			keys.put(type.getName(), type);
		}
		storeStatistics(request, chart, keys);
		return chart;
	}
}
