package com.allarel.web.common;

/**
 * Parameters passed between the pages and the chart and export servlets.
 */
public interface CommunicateParameters
{
	/**
	 * Marks a chart requester (parameters chartID, chartType, chartDataSourceType, mapID, width, height).
	 */
	public interface ChartParameters
	{
	}

	/**
	 * Marks an export requester or servlet (parameters exportDataID, exportType).
	 */
	public interface ExportParameters
	{
	}
}
