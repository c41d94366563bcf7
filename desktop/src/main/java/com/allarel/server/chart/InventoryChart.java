/*
 * Base class for charts that build a JFreeChart in createContent and export it as a PNG at the
 * stored width and height in pixels.
 */
package com.allarel.server.chart;

import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public abstract class InventoryChart implements IChartExporter {
	protected JFreeChart _chart;
	protected int _height;
	protected int _width;
	
	public JFreeChart getChart() {
		return _chart;
	}
	
	public int getHeight() {
		return _height;
	}
	
	public int getWidth() {
		return _width;
	}

	public void setHeight(int height) {
		_height = height;
	}

	public void setWidth(int width) {
		_width = width;
	}
	
	public void setSize(int width, int height) {
		this._width = width;
		this._height = height;
	}

	protected abstract void createContent();
	
	@Override
	public void export(OutputStream out) throws IOException {
		// Writes whatever _chart holds at call time, so createContent must run before this.
		ChartUtilities.writeChartAsPNG(out,_chart,_width,_height);
	}
	
}
