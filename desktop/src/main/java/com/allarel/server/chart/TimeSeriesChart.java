package com.allarel.server.chart;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The time series chart.
 * 
 */
public class TimeSeriesChart extends InventoryChart {

  /**
   * Day precision.
   */
  public static final short DAY = 1;

  /**
   * Month precision.
   */
  public static final short MONTH = 2;

  /**
   * Year precision.
   */
  public static final short YEAR = 3;

  /**
   * Second precision.
   */
  public static final short SECOND = 4;
  protected short _datePrecision = DAY;
  protected String _title;
  protected String _domainAxisLabel;
  protected String _rangeAxisLabel;
  /**
   * Series are kept in insertion order, so the order of addTimeSeriesData calls fixes each series'
   * index in the dataset and so which color key in _chartColors applies to it. Adding a name again
   * replaces its data.
   */
  protected LinkedHashMap<String, HashMap<Date, Number>> _dataCollection =
      new LinkedHashMap<String, HashMap<Date, Number>>();
  /**
   * Keys are series indexes passed to setSeriesPaint; an empty map leaves the renderer's default
   * colors.
   */
  protected HashMap<Short, Color> _chartColors = new HashMap<Short, Color>();
  protected SimpleDateFormat _rangeAxisDateFormat;
  protected boolean _showLegend = false;
  protected boolean _rotateRangeAxisLabelToVertical = false;
  /**
   * Range axis tick interval in value units; createContent passes it to NumberTickUnit, so 1 gives
   * one tick per whole unit.
   */
  protected double _tickSpan = 1;

  /** Ctr. */
  public TimeSeriesChart() {
  }

  /**
   * Ctr.
   * 
   * @param title chart title
   * @param width chart width in pixels
   * @param height chart height in pixels
   */
  public TimeSeriesChart(String title, int width, int height) {
    _title = title;
    _width = width;
    _height = height;
  }

  /**
   * setTickSpan
   * 
   * @param tickSpan new value of tickSpan
   */
  public void setTickSpan(double tickSpan) {
    this._tickSpan = tickSpan;
  }

  /**
   * getTickSpan
   * 
   * @return value of tickSpan
   */
  public double getTickSpan() {
    return this._tickSpan;
  }

  /**
   * Call this method to vertically rotate the range axis label.
   * 
   * @param value True if rotating the range axis label.
   */
  public void setRotateRangeAxisLabelToVertical(boolean value) {
    this._rotateRangeAxisLabelToVertical = value;
  }

  /**
   * Call this function to set the date precision. i.e : if set to DAY, the data will statistic data over day precision.
   * 
   * @param datePrecision precision
   */
  public void setDatePrecision(short datePrecision) {
    _datePrecision = datePrecision;
  }

  /**
   * Get current date precision.
   * 
   * @return current date precision
   */
  public short getDatePrecision() {
    return _datePrecision;
  }

  /**
   * Call this function to setup date format display on range axis.
   * 
   * @param sdf {@link java.text.SimpleDateFormat} object
   */
  public void setRangeAxisDateFormat(SimpleDateFormat sdf) {
    _rangeAxisDateFormat = sdf;
  }

  /**
   * Call this function to display series legend in the chart.
   * 
   * @param visible set to true to enable series legend display, otherwise false.
   */
  public void setLegendVisible(boolean visible) {
    _showLegend = visible;
  }

  /**
   * Set domain axis label.
   * 
   * @param domainAxisLabel domain axis label
   */
  public void setDomainAxisLabel(String domainAxisLabel) {
    _domainAxisLabel = domainAxisLabel;
  }

  /**
   * Set range axis label.
   * 
   * @param rangeAxisLabel range axis label
   */
  public void setRangeAxisLabel(String rangeAxisLabel) {
    _rangeAxisLabel = rangeAxisLabel;
  }

  /**
   * Get the domain axis label.
   * 
   * @return domain axis label
   */
  public String getDomainAxisLabel() {
    return _domainAxisLabel;
  }

  /**
   * Get the range axis label.
   * 
   * @return range axis label
   */
  public String getRangeAxisLabel() {
    return _rangeAxisLabel;
  }

  /**
   * Get the chart title.
   * 
   * @return chart title
   */
  public String getTitle() {
    return _title;
  }

  /**
   * Set the chart title.
   * 
   * @param title chart title
   */
  public void setTitle(String title) {
    _title = title;
  }

  /**
   * Set chart colors.
   * 
   * @param chartColors chart colors
   */
  public void setChartColors(HashMap<Short, Color> chartColors) {
    _chartColors = chartColors;
  }

  /**
   * Add data collection to chart. A single data collection represents one series and named by seriesName.
   * 
   * @param seriesName series name
   * @param data data collection
   */
  public void addTimeSeriesData(String seriesName, HashMap<Date, Number> data) {
    _dataCollection.put(seriesName, data);
  }

  /**
   * Statistic all the data collection with given precision.
   * 
   * @param precision date precision
   * @return statistic result of data collection
   */
  public List<TimeSeries> getTimeSeriesDataByPrecision(short precision) {
    // Values whose dates fall in the same day, month or second are summed into one point, e.g. 3
    // at 09:15 and 2 at 17:40 on one day give a single point of 5 at DAY precision. YEAR and any
    // unknown precision match no case and give an empty list, so the chart shows its no-data
    // message.
    List<TimeSeries> dataList = new ArrayList<TimeSeries>();
    switch (precision) {
      case TimeSeriesChart.DAY:
        for (Entry<String, HashMap<Date, Number>> entry : _dataCollection.entrySet()) {
          TimeSeries timeSeries = new TimeSeries(entry.getKey());
          HashMap<Day, Number> tempMap = new HashMap<Day, Number>();
          for (Entry<Date, Number> dataEntry : entry.getValue().entrySet()) {
            Day day = new Day(dataEntry.getKey());
            // Values in the same period are summed as doubles, and a null value fails once a
            // second value lands in the same period.
            Number valueCount = dataEntry.getValue();
            if (tempMap.containsKey(day)) {
              valueCount = valueCount.doubleValue() + tempMap.get(day).doubleValue();
            }
            // Points are added only after grouping because a TimeSeries refuses a second value for
            // the same period.
            tempMap.put(day, valueCount);
          }
          for (Entry<Day, Number> tempEntry : tempMap.entrySet()) {
            timeSeries.add(tempEntry.getKey(), tempEntry.getValue());
          }
          dataList.add(timeSeries);
        }
        break;
      case TimeSeriesChart.MONTH:
        for (Entry<String, HashMap<Date, Number>> entry : _dataCollection.entrySet()) {
          // The period class must match the Month keys added below, or the series rejects them.
          TimeSeries timeSeries = new TimeSeries(entry.getKey(), Month.class);
          HashMap<Month, Number> tempMap = new HashMap<Month, Number>();
          for (Entry<Date, Number> dataEntry : entry.getValue().entrySet()) {
            Month month = new Month(dataEntry.getKey());
            Number valueCount = dataEntry.getValue();
            if (tempMap.containsKey(month)) {
              valueCount = valueCount.doubleValue() + tempMap.get(month).doubleValue();
            }
            tempMap.put(month, valueCount);
          }
          for (Entry<Month, Number> tempEntry : tempMap.entrySet()) {
            timeSeries.add(tempEntry.getKey(), tempEntry.getValue());
          }
          dataList.add(timeSeries);
        }
        break;
      case TimeSeriesChart.SECOND:
        for (Entry<String, HashMap<Date, Number>> entry : _dataCollection.entrySet()) {
          // The period class must match the Second keys added below, or the series rejects them.
          TimeSeries timeSeries = new TimeSeries(entry.getKey(), Second.class);
          HashMap<Second, Number> tempMap = new HashMap<Second, Number>();
          for (Entry<Date, Number> dataEntry : entry.getValue().entrySet()) {
            Second second = new Second(dataEntry.getKey());
            Number valueCount = dataEntry.getValue();
            if (tempMap.containsKey(second)) {
              valueCount = valueCount.doubleValue() + tempMap.get(second).doubleValue();
            }
            tempMap.put(second, valueCount);
          }
          for (Entry<Second, Number> tempEntry : tempMap.entrySet()) {
            timeSeries.add(tempEntry.getKey(), tempEntry.getValue());
          }
          dataList.add(timeSeries);
        }
        break;
    }
    return dataList;
  }

  /**
   * Convert all data collection to chart dataset.
   * 
   * @return chart dataset
   */
  protected TimeSeriesCollection getDataSet() {
    TimeSeriesCollection dataset = new TimeSeriesCollection();
    List<TimeSeries> timeSeriesList = getTimeSeriesDataByPrecision(_datePrecision);
    for (TimeSeries timeSeries : timeSeriesList) {
      dataset.addSeries(timeSeries);
    }
    return dataset;
  }

  /**
   * Create the chart.
   */
  @Override
  protected void createContent() {
    // The range label is passed where the factory takes the x-axis label and the domain label
    // where it takes the y-axis label, so each setter's text shows on the opposite axis.
    _chart = ChartFactory.createTimeSeriesChart(_title, // chart title
        this.getRangeAxisLabel(), // range axis label
        this.getDomainAxisLabel(), getDataSet(), // data
        true, // include legend
        false, // tooltips
        false // urls
        );
    _chart.setTextAntiAlias(false);
    _chart.setBorderVisible(false);
    _chart.setBackgroundImageAlpha(0F);
    // Replaces the factory's title only to enlarge its font; a null title leaves the chart without
    // one.
    if (_title != null) {
      TextTitle title = new TextTitle(_title);
      title.setFont(new Font("SansSerif", Font.BOLD, 25));
      _chart.setTitle(title);
    }
    XYPlot plot = (XYPlot) _chart.getPlot();
    plot.setNoDataMessage("No data.");
    plot.setNoDataMessagePaint(Color.RED);
    // These casts hold for the plot, renderer and axes that createTimeSeriesChart builds.
    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
    renderer.setBaseShapesVisible(true);
    // Legend entries stay hidden unless setLegendVisible(true) was called, even though the factory
    // is asked to include a legend.
    renderer.setBaseSeriesVisibleInLegend(_showLegend);
    DateAxis axis = (DateAxis) plot.getDomainAxis();
    // Despite the field name, this flag turns the date axis tick labels vertical.
    axis.setVerticalTickLabels(_rotateRangeAxisLabelToVertical);
    if (_rangeAxisDateFormat != null) {
      axis.setDateFormatOverride(_rangeAxisDateFormat);
    }
    NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();
    // A _tickSpan of 0 or less is not guarded here.
    numberAxis.setTickUnit(new NumberTickUnit(_tickSpan));
    if (!_chartColors.isEmpty()) {
      useChartColors(plot);
    }
  }

  /**
   * Call this function to setup series colors.
   * 
   * @param plot XYPlot
   */
  protected void useChartColors(XYPlot plot) {
    for (Entry<Short, Color> entry : _chartColors.entrySet()) {
      plot.getRenderer().setSeriesPaint(entry.getKey(), entry.getValue());
    }
  }
}
