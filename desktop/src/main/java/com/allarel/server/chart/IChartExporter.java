/*
 * Contract for anything that writes a rendered chart to a stream.
 */
package com.allarel.server.chart;

import java.io.IOException;
import java.io.OutputStream;

public interface IChartExporter {
	
	public void export(OutputStream out) throws IOException;

}
