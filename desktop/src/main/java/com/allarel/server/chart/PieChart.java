/*
 * Builds a 3D pie chart from an ordered key-to-number map, with optional per-key colours and a
 * configurable legend format, and exports it through the base class. The constructors and setters
 * only store data and settings, and createContent reads them once to build and style the chart.
 * After that, getChartStatisticInfos reads the built chart's legend to report each slice's key,
 * value and colour.
 */
package com.allarel.server.chart;

import com.common.client.data.ChartStatisticInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.LegendItem;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public class PieChart extends InventoryChart {
	
	/**
	 * StandardPieSectionLabelGenerator fills {0} with the section key, {1} with its value and {2}
	 * with its percentage of the total.
	 */
	protected final static String DEFAULT_LEGEND_LABEL_DISPLAY_FORMAT = "{0}: {1} GB ( {2} )";
	
	/**
	 * Insertion order decides the order of slices and legend entries.
	 */
	protected LinkedHashMap<String, Number> _data = new LinkedHashMap<String, Number>();
	
	protected HashMap<String, Color> _chartColors = new HashMap<String, Color>();
	
	/**
	 * When this is null, createContent falls back to the default format.
	 */
	protected String _legendLabelDisplayFormat = null;
	
	protected String _title;
	
	public PieChart(String title, int width, int height) {
		_title = title;
		_width = width;
		_height = height;
	}
	
	/**
	 * Leaves width and height at 0 until they are set through the base class setters.
	 */
	public PieChart(String title, LinkedHashMap<String, Number> data) {
		_title = title;
		_data = data;
	}
	
	public PieChart(String title, LinkedHashMap<String, Number> data, int width, int height) {
		this(title, data);
		_height = height;
		_width = width;
	}
	
	public void setData(LinkedHashMap<String, Number> data) {
		_data = data;
	}
	
	public void setChartColors(HashMap<String, Color> chartColors) {
		_chartColors = chartColors;
	}

	@Override
	protected void createContent() {
		_chart = org.jfree.chart.ChartFactory.createPieChart3D(_title, 
				getDataSetByData(), 
				true, 
				false, 
				false);
		
		_chart.setTextAntiAlias(false);
		_chart.setBorderVisible(false);
		_chart.setBackgroundImageAlpha(0.0f);
		
		if(_title != null) {
			TextTitle title = new TextTitle(_title);
			Font font = new Font("SansSerif", Font.BOLD, 25);
			title.setFont(font);
			_chart.setTitle(title);
		}
		
		PiePlot3D plot = (PiePlot3D) _chart.getPlot();
		plot.setNoDataMessage("No data.");
		plot.setNoDataMessagePaint(Color.RED);
		// Slices carry no labels of their own; keys, values and percentages appear only in the
		// legend.
		plot.setLabelGenerator(null);
		_chart.getLegend().setVerticalAlignment(VerticalAlignment.CENTER);
		_chart.getLegend().setHorizontalAlignment(HorizontalAlignment.RIGHT);
		_chart.getLegend().setPosition(RectangleEdge.RIGHT);
		_chart.getLegend().setFrame(new LineBorder(Color.WHITE, new BasicStroke(0f), new RectangleInsets()));
		String displayFormat = _legendLabelDisplayFormat == null ? DEFAULT_LEGEND_LABEL_DISPLAY_FORMAT : _legendLabelDisplayFormat;
		plot.setLegendLabelGenerator(new StandardPieSectionLabelGenerator(displayFormat));
		plot.setStartAngle(180);
		plot.setLegendItemShape(Plot.DEFAULT_LEGEND_ITEM_BOX);
		Font font = new Font("SansSerif",Font.PLAIN,14);
        plot.setLabelLinksVisible(false);
		_chart.getLegend().setItemFont(font);
		
		plot.setLabelFont(font);
		plot.setOutlineVisible(false);
		plot.setBackgroundAlpha(0f);
		plot.setForegroundAlpha(0.65f);
		// Lets the pie stretch to the plot's shape instead of staying a circle, and triggers a
		// redraw.
		plot.setCircular(false,true);
		
		// Runs after the plot is built; a colour key that matches no data key has no slice to
		// paint.
		if(!_chartColors.isEmpty()){
			useChartColors(plot);
		}
	}
	
	/**
	 * Copies entries in map order; an empty map gives an empty dataset, which shows the red "No
	 * data." message.
	 */
	protected PieDataset getDataSetByData() {
		DefaultPieDataset returnDataSet = new DefaultPieDataset();
		Set<Map.Entry<String, Number>> entrySet = _data.entrySet();
		for(Map.Entry<String, Number> entry : entrySet) {
			returnDataSet.setValue(entry.getKey(), entry.getValue());
		}
		return returnDataSet;
	}
	
	protected void useChartColors(PiePlot3D plot) {
		Set<Map.Entry<String, Color>> entrySet = _chartColors.entrySet();
		for(Map.Entry<String, Color> entry : entrySet) {
			plot.setSectionPaint(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Defines how the pie chart section legend's label is displayed.
	 * 
	 * @param displayFormat
	 * 
	 * @see {@link org.jfree.chart.labels.StandardPieSectionLabelGenerator}
	 */
	public void setLegendLabelDisplayFormat(String displayFormat) {
		_legendLabelDisplayFormat = displayFormat;
	}
	
	/**
	 * Needs createContent to have run, since it reads legend items from _chart. Each legend item
	 * stands for one slice and yields its key, the dataset value for that key, and the RGB parts
	 * of its fill paint, which must be a Color for the cast to succeed.
	 */
	public List<ChartStatisticInfo> getChartStatisticInfos() {
		List<ChartStatisticInfo> infoList = new ArrayList<ChartStatisticInfo>();
		Iterator iterator = _chart.getPlot().getLegendItems().iterator();
		while(iterator.hasNext()) {
			LegendItem item = (LegendItem) iterator.next();
			Comparable key = item.getSeriesKey();
			PieDataset pd = (PieDataset)item.getDataset();
			ChartStatisticInfo csi = new ChartStatisticInfo();
			csi.setKey(key);
			csi.setValue(pd.getValue(key));
			Color color = (Color) item.getFillPaint();
			csi.setColor(color.getRed(), color.getGreen(), color.getBlue());
			infoList.add(csi);
		}
		return infoList;
	}

}
