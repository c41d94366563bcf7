/*
 * Builds string IDs for chart maps, chart data and charts by joining a fixed prefix, the current
 * time in milliseconds and a counter per kind; each method is synchronized, so each call advances
 * its counter by exactly one.
 */
package com.allarel.web.client.chart;

public class ChartIDGenerator
{
    private int _mapCount;
    private int _chartDataCount;
    private int _chartCount;

    private static final String _mapPrefix = "chart_map_";
    private static final String _chartPrefix = "chart_";

    public synchronized String getNextChartMapID()
    {
        return _mapPrefix + System.currentTimeMillis() + "_" + _mapCount++;
    }

    public synchronized String getNextChartDataID()
    {
        return _chartPrefix + System.currentTimeMillis() + "_" + _chartDataCount++;
    }

    public synchronized String getChartID()
    {
        return _chartPrefix + System.currentTimeMillis() + "_" + _chartCount++;
    }
}
