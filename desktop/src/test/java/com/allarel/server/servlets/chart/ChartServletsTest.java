package com.allarel.server.servlets.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.alert.Alert;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.Partition;
import com.allarel.server.chart.TimeSeriesChart;
import com.allarel.task.Deployment;
import com.common.client.data.ChartStatisticInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The dashboard and inventory chart images and the legend data / image map the pages fetch after
 * them.
 */
public class ChartServletsTest {

	private static MockHttpServletRequest chartRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/desktop/chart.hd");
		request.setParameter("chartID", "chart_1");
		return request;
	}

	/** Legend entries stored for getChartStatisticInfos, as key -> value. */
	private static Map<Object, Number> legend(MockHttpServletRequest request) {
		Map<Object, Number> legend = new LinkedHashMap<Object, Number>();
		for (ChartStatisticInfo info : (List<ChartStatisticInfo>) request.getSession().getAttribute("chart_1")) {
			legend.put(info.getKey(), info.getValue());
		}
		return legend;
	}

	@Test
	public void chartViewerDrawsTheHardDiskPieOfThePartitionsInTheSession() throws Exception {
		Partition c = new Partition();
		c.setSize(100);
		c.setFreeSpace(30);
		Partition d = new Partition();
		d.setSize(40);
		d.setFreeSpace(10);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/desktop/ChartViewer.hd");
		request.getSession().setAttribute("chartData_1", new ArrayList<Partition>(Arrays.asList(c, d)));
		request.setParameter("chartType", "1");
		request.setParameter("chartDataSourceType", "hardDiskSpace");
		request.setParameter("chartDataID", "chartData_1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ChartViewerServlet().service(request, response);

		assertEquals("image/png", response.getContentType());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals(280, image.getWidth());
		assertEquals(120, image.getHeight());

		request.setParameter("chartDataID", "chartData_2");
		response = new MockHttpServletResponse();
		new ChartViewerServlet().service(request, response);
		assertEquals(404, response.getStatus());
	}

	@Test
	public void deploymentLegendIsKeyedByStatus() {
		List<Deployment> deployments = new ArrayList<Deployment>();
		for (int status : new int[] {2, 0, 2}) {
			Deployment deployment = new Deployment();
			deployment.setStatus(status);
			deployments.add(deployment);
		}
		MockHttpServletRequest request = chartRequest();
		DeploymentChartBaseServlet.createStatusChart(request, deployments);

		Map<Object, Number> expected = new LinkedHashMap<Object, Number>();
		expected.put(0, 1);
		expected.put(2, 2);
		expected.put(3, 0);
		expected.put(5, 0);
		expected.put(6, 0);
		assertEquals(expected, legend(request));
	}

	@Test
	public void agentLegendIsKeyedByTheSummaryKeys() {
		Map<Integer, Integer> statusCounts = new HashMap<Integer, Integer>();
		statusCounts.put(0, 2);
		statusCounts.put(10, 3);
		MockHttpServletRequest request = chartRequest();
		AgentChartServlet.createAgentChart(request, statusCounts);

		Map<Object, Number> legend = legend(request);
		assertEquals(3, legend.get(ChartStatisticInfo.KeyTypes.AGENT_ONLINE));
		assertEquals(0, legend.get(ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI));
		assertEquals(2, legend.get(ChartStatisticInfo.KeyTypes.AGENT_OFFLINE));
	}

	@Test
	public void deviceLegendIsKeyedByDeviceType() {
		DeviceType computer = new DeviceType(1, "Computer");
		DeviceType printer = new DeviceType(2, "Printer");
		List<Device> devices = new ArrayList<Device>();
		for (DeviceType type : new DeviceType[] {computer, computer, printer}) {
			Device device = new Device();
			device.setType(type);
			devices.add(device);
		}
		MockHttpServletRequest request = chartRequest();
		DeviceChartServlet.createDeviceChart(request, Arrays.asList(computer, printer), devices);

		Map<Object, Number> legend = legend(request);
		assertEquals(2, legend.get(computer));
		assertEquals(1, legend.get(printer));
	}

	@Test
	public void alertChartKeepsItsImageMapUnderMapID() throws Exception {
		Date[] range = AlertChartServlet.getRange(7, new Date());
		List<Alert> alerts = new ArrayList<Alert>();
		for (long offset : new long[] {1000, 2000, 26 * 3600 * 1000L}) {
			Alert alert = new Alert();
			alert.setTimestamp(new Date(range[0].getTime() + offset));
			alerts.add(alert);
		}
		TimeSeriesChart chart = AlertChartServlet.createAlertChart(range, alerts, 300, 200);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/desktop/alertChart.hd");
		request.setParameter("mapID", "map_1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		new AlertChartServlet().writeChart(request, chart, png);

		assertEquals(300, ImageIO.read(new ByteArrayInputStream(png.toByteArray())).getWidth());
		String map = (String) request.getSession().getAttribute("map_1");
		String firstDay = new java.text.SimpleDateFormat("yyyy-MM-dd").format(range[0]);
		assertTrue(map, map.startsWith("<map id=\"map_1\" name=\"map_1\">"));
		assertTrue(map, map.contains("title=\"" + firstDay + ": 2\""));
		// one area per day of the week
		assertEquals(7, map.split("<area ").length - 1);
	}
}
