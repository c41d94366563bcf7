/*
 * Turns raw inventory data into pie charts that are ready to export. createChart picks the chart
 * kind from a numeric type, and createPieChart picks a builder from a source-type string. Each
 * builder checks the outer type of the data, builds an ordered key-to-count map and configures a
 * PieChart. createChart then calls createContent on any non-null result. An unsupported chart
 * type, an unsupported source type or data of the wrong outer type yields null.
 */
package com.allarel.server.chart;

import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.Partition;
import com.allarel.task.Deployment;
import com.allarel.web.common.AgentInfo;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ChartFactory {
	
	public static InventoryChart createChart(String title, int chartType, String chartDataSourceType, Object data) {
		InventoryChart chart = null;
		
		// Only type 1 produces a chart; type 2 and every other value leave chart null.
		switch (chartType) {
			// pie chart
			case 1:
				chart = createPieChart(title, chartDataSourceType, data);
				break;
			// bar chart
			case 2:
				chart = null;
				break;
			default:
				break;
		}
		
		// Building the content here lets callers export the returned chart directly.
		if(chart != null) {
			chart.createContent();
		}
		return chart;
	}
	
	private static InventoryChart createPieChart(String title, String chartDataSourceType, Object data) {
		if("partition".equals(chartDataSourceType)) {
			return createPartitionPieChart(title, data);
		}
		if("hardDiskSpace".equals(chartDataSourceType)) {
			return createHardDiskSpacePieChart(title, data);
		}
		if("agentType".equals(chartDataSourceType)) {
			return createCustomerAgentsInfoPieChart(title, data);
		}
		if("deviceType".equals(chartDataSourceType)) {
			return createDevicesInfoPieChart(title, data);
		}
		if("deploymentType".equals(chartDataSourceType)) {
			return createDeploymentInfoPieChart(title, data);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static InventoryChart createDeploymentInfoPieChart(String title, Object data) {
		if(data instanceof List) {
			// Expects a two-element list: index 0 holds the deployment type codes to show and
			// index 1 holds the deployments to count.
			List<List> dataList = (List<List>) data;
			return createDeploymentTypesChart(dataList.get(0), dataList.get(1), title);
		}else {
			return null;
		}
	}
	
	private static InventoryChart createDeploymentTypesChart(List<Short> types, List<Deployment> dataList, String title) {
		// Seeding each requested type with Integer 0 fixes the slice order to the order of the
		// types, keeps types with no deployments as zero slices, and makes the Integer cast below
		// valid.
		LinkedHashMap<String, Number> pieData = new LinkedHashMap<String, Number>();
		for(Short deploymentType : types) {
			pieData.put(getDeploymentTypeNameByType(deploymentType), 0);
		}
		
		for(Deployment deployment : dataList) {
			String deploymentTypeName = getDeploymentTypeNameByType(deployment.getType());
			// Skips deployments whose type was not requested. For example, types [0, 2] and
			// deployments of types 2, 2 and 5 give Task 0 and Install 2, and the type-5 deployment
			// is ignored.
			if(pieData.containsKey(deploymentTypeName)) {
				Integer oldData = (Integer)pieData.get(deploymentTypeName);
				pieData.put(deploymentTypeName, oldData + 1);
			}
		}
		
		PieChart chart = new PieChart(title, 420, 300);
		chart.setData(pieData);
		chart.setLegendLabelDisplayFormat("{0}: {1} ( {2} )");
		
		return chart;
	}
	
	/**
	 * Codes without a case, such as 7, map to "Unknown", so several such codes share one slice.
	 */
	private static String getDeploymentTypeNameByType(short type) {
		switch(type) {
			case 0:return "Task";
			case 1:return "Shutdown";
			case 2:return "Install";
			case 3:return "Agent Setting";
			case 4:return "Program Restriction";
			case 5:return "CMD Line Restriction";
			case 6:return "Registry Restriction";
			case 8:return "CD ROM Restriction";
			case 9:return "Floppy Restriction";
			case 10:return "System Tool";
			default:return "Unknown";
		}
	}
	
	@SuppressWarnings("unchecked")
	private static InventoryChart createDevicesInfoPieChart(String title, Object data) {
		if(data instanceof List) {
			// Uses the same layout as the deployment chart: index 0 holds the device types and
			// index 1 the devices.
			List<List> dataList = (List<List>) data;
			return createDeviceTypesChart(dataList.get(0), dataList.get(1), title);
		}else {
			return null;
		}
	}
	
	private static InventoryChart createDeviceTypesChart(List<DeviceType> deviceTypes, List<Device> dataList, String title) {
		LinkedHashMap<String, Number> pieData = new LinkedHashMap<String, Number>();
		for(DeviceType deviceType : deviceTypes) {
			pieData.put(deviceType.getName(), 0);
		}
		
		for(Device device : dataList) {
			// Matches devices to slices by type name, so device types that share a name collapse
			// into one slice.
			if(pieData.containsKey(device.getType().getName())) {
				Integer oldData = (Integer)pieData.get(device.getType().getName());
				pieData.put(device.getType().getName(), oldData + 1);
			}
		}
		
		PieChart chart = new PieChart(title, 360, 180);
		chart.setData(pieData);
		chart.setLegendLabelDisplayFormat("{0}: {1} ( {2} )");
		
		return chart;
	}
	
	@SuppressWarnings("unchecked")
	private static InventoryChart createCustomerAgentsInfoPieChart(String title, Object data) {
		if(data instanceof List) {
			List dataList = (List) data;
			String key1 = "Online";
			String key2 = "Offline";
			long value1 = 0;
			long value2 = 0;
			// Each agent goes into exactly one of the two counts, so the two slices sum to the
			// list size.
			for(AgentInfo agentInfo : (List<AgentInfo>)dataList) {
				if(agentInfo.isOnLine()) {
					value1++;
				}else {
					value2++;
				}
			}
			
			LinkedHashMap<String, Number> pieData = new LinkedHashMap<String, Number>();
			pieData.put(key1, value1);
			pieData.put(key2, value2);
			
			PieChart chart = new PieChart(title, 330, 180);
			chart.setData(pieData);
			chart.setLegendLabelDisplayFormat("{0}: {1} ( {2} )");
			
			// The colour keys must equal the pie data keys, because PieChart paints each section
			// by its key.
			HashMap<String, Color> chartColors = new HashMap<String, Color>();
			chartColors.put(key1, new Color(1,0,254));
			chartColors.put(key2, new Color(255,0,255));
			chart.setChartColors(chartColors);
			
			return chart;
		}else {
			return null;
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private static InventoryChart createHardDiskSpacePieChart(String title, Object data) {
		if(data instanceof List) {
			List dataList = (List) data;
			String key1 = "Used";
			String key2 = "Free";
			long value1 = 0;
			long value2 = 0;
			// Sums over all partitions: a partition of size 100 with 40 free and one of size 50
			// with 50 free give Used 60 and Free 90.
			for(Partition partition : (List<Partition>)dataList) {
				value1 += (partition.getSize() - partition.getFreeSpace());
				value2 += (partition.getFreeSpace());
			}
			
			LinkedHashMap<String, Number> pieData = new LinkedHashMap<String, Number>();
			pieData.put(key1, value1);
			pieData.put(key2, value2);
			
			// No legend format is set, so this chart uses PieChart's default format with its GB
			// suffix.
			PieChart chart = new PieChart(title, 280, 120);
			chart.setData(pieData);
			
			HashMap<String, Color> chartColors = new HashMap<String, Color>();
			chartColors.put(key1, Color.BLUE);
			chartColors.put(key2, Color.GREEN);
			chart.setChartColors(chartColors);
			
			return chart;
		}else {
			return null;
		}
	}

	/**
	 * Expects a single Partition rather than a list; used space is the size minus the free space.
	 */
	private static InventoryChart createPartitionPieChart(String title, Object data) {
		if(data instanceof Partition) {
			Partition partition = (Partition) data;

			PieChart chart = new PieChart(title, 280, 120);
			String key1 = "Used";
			String key2 = "Free";
			long value1 = partition.getSize() - partition.getFreeSpace();
			long value2 = partition.getFreeSpace();
			
			LinkedHashMap<String, Number> pieData = new LinkedHashMap<String, Number>();
			pieData.put(key1, value1);
			pieData.put(key2, value2);
			chart.setData(pieData);
			
			HashMap<String, Color> chartColors = new HashMap<String, Color>();
			chartColors.put(key1, Color.BLUE);
			chartColors.put(key2, Color.GREEN);
			
			chart.setChartColors(chartColors);
			
			return chart;
		}else {
			return null;
		}
	}

}
