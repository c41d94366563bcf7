/*
 * Builds a 3D bar chart with JFreeChart from caller-supplied row keys, column keys and values, and
 * styles it for PNG export through the base class. Callers set the data, axis labels, orientation
 * and optional series colours first. createContent then reads all of them in one pass: it turns
 * the raw data into a category dataset, creates the chart, swaps in its own renderer and applies
 * the colours last. Setters called after createContent do not change a chart that is already
 * built.
 */
package com.allarel.server.chart;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;

public class BarChart extends InventoryChart {
	
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HORIZONTAL = 2;
	
	protected String _title;
	
	/**
	 * data list keys are row keys.
	 */
	protected Serializable _rowKeys;
	
	/**
	 * data list keys are column keys.
	 */
	protected Serializable _columnKeys;
	
	/**
	 * data's types are double[] or Double[][].
	 */
	protected Serializable _values;
	
	/**
	 * Maps a series index, which is the row position in the dataset, to its bar colour;
	 * useChartColors applies it only when the map is non-empty.
	 */
	protected HashMap<Short, Color> _chartColors = new HashMap<Short, Color>();
	
	protected String _domainAxisLabel;
	
	protected String _rangeAxisLabel;
	
	/**
	 * Holds one of the ORIENTATION_ constants; the default of 1 draws vertical bars.
	 */
	protected int _orientation = 1;
	
	public void setDomainAxisLabel(String domainAxisLabel) {
		_domainAxisLabel = domainAxisLabel;
	}

	public void setRangeAxisLabel(String rangeAxisLabel) {
		_rangeAxisLabel = rangeAxisLabel;
	}
	
	public void setOrientation(int orientation) {
		_orientation = orientation;
	}

	public void setChartColors(HashMap<Short, Color> chartColors) {
		_chartColors = chartColors;
	}

	public void setChartData(Serializable rowKeys, Serializable columnKeys,
			Serializable values) {
		_rowKeys = rowKeys;
		_columnKeys = columnKeys;
		_values = values;
	}

	public BarChart(String title, int width, int height) {
		_title = title;
		_width = width;
		_height = height;
	}
	
	/**
	 * Accepts two data shapes. A single String row key with double[] values pairs value i with
	 * column key i: row "Disk", columns {"C","D"} and values {10, 20} give cells (Disk,C)=10 and
	 * (Disk,D)=20. A String[] of row keys expects Double[][] values with one inner array per row.
	 * Any other combination returns null.
	 */
	protected CategoryDataset getDataSetByData() {
		if(_rowKeys instanceof String && _values instanceof double[]) {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			double[] values = (double[])_values;
			String[] columnKeys = (String[])_columnKeys;
			for(int i = 0; i < values.length; i++) {
				dataset.addValue(values[i], (String)_rowKeys, columnKeys[i]);
			}
			return dataset;
		}
		if(_rowKeys instanceof String[]) {
			Double[][] values = (Double[][])_values;
			double[][] doubleValues = new double[values.length][];
			for(int i = 0; i < values.length; i++) {
				doubleValues[i] = new double[values[i].length];
				for(int j = 0; j < values[i].length; j++) {
					// Unboxing here throws NullPointerException on a null element.
					doubleValues[i][j] = values[i][j];
				}
			}
			
			return DatasetUtilities.createCategoryDataset((String[])_rowKeys, (String[])_columnKeys, doubleValues);
		}
		return null;
	}
	
	/**
	 * Takes series indices from the map's Short keys and paints the plot's current renderer, so it
	 * must run after setRenderer or the colours would go to the replaced renderer.
	 */
	protected void useChartColors(CategoryPlot plot) {
		Set<Map.Entry<Short, Color>> entrySet = _chartColors.entrySet();
		for(Map.Entry<Short, Color> entry : entrySet) {
			plot.getRenderer().setSeriesPaint(entry.getKey(), entry.getValue());
		}
	}

	@Override
	protected void createContent() {
		// The three flags after the orientation turn the legend on and leave tooltips and URLs
		// off.
		_chart = org.jfree.chart.ChartFactory.createBarChart3D(_title, 
				_domainAxisLabel, 
				_rangeAxisLabel, 
				getDataSetByData(), 
				getPoltOrientation(), 
				true, 
				false, 
				false);
		
		_chart.setTextAntiAlias(false);
		_chart.setBorderVisible(false);
		_chart.setBackgroundImageAlpha(0.0f);

		// Replaces the default title with bold 25-point SansSerif text; a null title keeps what
		// the factory made.
		if(_title != null) {
			TextTitle title = new TextTitle(_title);
			Font font = new Font("SansSerif", Font.BOLD, 25);
			title.setFont(font);
			_chart.setTitle(title);
		}
		
		CategoryPlot plot = _chart.getCategoryPlot();
		plot.setNoDataMessage("No data.");
		plot.setNoDataMessagePaint(Color.RED);
		
		ValueAxis rangeAxis = plot.getRangeAxis();
		rangeAxis.setUpperMargin(0.15);
		rangeAxis.setLowerMargin(0.15);
		plot.setRangeAxis(rangeAxis);
		
		// A fresh renderer replaces the factory's, so the styles set here and the series colours
		// applied later all go onto this instance.
		BarRenderer3D renderer = new BarRenderer3D();
		renderer.setBaseOutlinePaint(Color.BLACK);
		renderer.setItemMargin(0.1);
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setBaseItemLabelsVisible(true);
        // Turns every series on by default; a series is hidden only where something sets it
        // invisible.
        renderer.setBaseSeriesVisible(true);
        
        plot.setRenderer(renderer);
        
		plot.setBackgroundPaint(Color.WHITE);
		plot.setForegroundAlpha(0.65f);
		plot.setRangeGridlinePaint(Color.gray);
        plot.setRangeGridlinesVisible(true);
        
        plot.setDomainAxisLocation(getDomainAxisLocation());
        plot.setRangeAxisLocation(getRangeAxisLocation());
        
        if(!_chartColors.isEmpty()){
        	useChartColors(plot);
        }
	}
	
	private AxisLocation getDomainAxisLocation() {
		return AxisLocation.BOTTOM_OR_LEFT;
	}
	
	private AxisLocation getRangeAxisLocation() {
		return AxisLocation.BOTTOM_OR_LEFT;
	}

	/**
	 * Maps 1 to vertical and 2 to horizontal; any other stored value returns null.
	 */
	private PlotOrientation getPoltOrientation() {
		switch (_orientation) {
		case ORIENTATION_VERTICAL:
			return PlotOrientation.VERTICAL;
		case ORIENTATION_HORIZONTAL:
			return PlotOrientation.HORIZONTAL;
		default:
			return null;
		}
	}

}
