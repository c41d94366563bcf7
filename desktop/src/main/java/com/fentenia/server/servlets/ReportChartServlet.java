/*
 * Renders report data as 750x300 PNG 3D bar charts, or exports the last charted data as CSV, and
 * the "action" request parameter picks which. The "chart" branch and createTimeSpendChart both
 * build one day-by-day TimeSeries per data source over the range from getPeriodFromTo. They then
 * copy those series into a category dataset whose columns are the days, so every series must cover
 * the same days. Each stores its series list in the session under "report_ds", which the "export"
 * branch reads back, so an export returns the data of the last chart drawn in that session. Any
 * exception is caught and logged rather than sent to the client.
 */
package com.fentenia.server.servlets;

import com.common.server.ServerBundle;
import com.common.server.ServerUtils;
import com.common.server.ShortDate;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Organization;
import com.fentenia.data.Period;
import com.fentenia.data.ReportSetting;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.data.TimeSpentReportSetting;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * 用于输出Report的图表
 */
@SuppressWarnings({ "unchecked", "deprecation" })
public class ReportChartServlet extends ServletBase {
	
	public void doGet(HttpServletRequest requeset, HttpServletResponse response) throws IOException {
		doPost(requeset, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getParameter("action");
		String reportID = request.getParameter("reportID");
		try {
			User user = getUser(request);
			// The setting is loaded by the numeric reportID for the caller's customer; a
			// non-numeric ID throws NumberFormatException, which ends in the catch below.
			ReportSettingBase setting = DaoManager.getInstance().getReportDao(getUser(request).getCustomerID()).getReportSetting(Long.parseLong(reportID));
			if ("chart".equals(action)) {
				// The "chart" action expects a ReportSetting; other setting types fail this cast.
				List<DataSeries> dataSeries = ((ReportSetting) setting).getDataseries();
				Period period = setting.getPeriod();
				DefaultCategoryDataset ds = new DefaultCategoryDataset();
				List<TimeSeries> seriesList = new ArrayList<TimeSeries>();
				int itemCount = 0;
				for (DataSeries data:dataSeries) {
					// Per-day values keyed by date; the lookups below use dates truncated to
					// midnight, so only keys in that form are found.
					Map<Date, Integer> map = DaoManager.getInstance().getDashboardDao(user.getCustomerID()).getTicketPeriodChartData(data, setting.getPeriod(), user);
					TimeSeries series = new TimeSeries(data.getName(), Day.class);
					int last = 0;
					Date[] dates = getPeriodFromTo(period);
					Date date = dates[0];
					Date to = dates[1];
					Date d;
					// Walks one day at a time from the period start while before the exclusive
					// end; the next day is computed from the truncated d, so every later day stays
					// at midnight even if the start had a time of day.
					for (;date.before(to); date = DateUtils.addDays(d, 1)) {
						itemCount ++;
						d = DateUtils.truncate(date, Calendar.DATE);
						if (map.get(d) == null) {
							// For ALL and UNCLOSED scopes a day without data repeats the last
							// known value; other scopes show zero. Example: 5 on day 1 and nothing
							// on day 2 gives 5, 5 for ALL but 5, 0 otherwise.
							boolean b = data.getScope() == DataSeries.Scope.ALL || data.getScope() == DataSeries.Scope.UNCLOSED;
							series.add(new Day(d), b?last:0.0);
						} else {
							last = map.get(d);
							series.add(new Day(d), last);
						}
					}
					seriesList.add(series);
				}
				// itemCount summed the days of all series; since each series walks the same range,
				// dividing by the series count gives days per series, e.g. 3 series of 7 days
				// gives 21 / 3 = 7.
				if (itemCount > 0) itemCount /= seriesList.size();
				for (int i=0;i<itemCount;i++) {
					ShortDate sd = null;
					int n = seriesList.size();
					for(int j=0;j<n;j++){
						// Row keys are positional ("key0", "key1", ...), so series with equal
						// names still get separate bars; the legend is off, so these keys are not
						// shown.
						String rowKey = "key" + j;
					 	List<TimeSeriesDataItem> items = seriesList.get(j).getItems();
					 	TimeSeriesDataItem item = items.get(i);
					 	// The column key is built once per day from the first series' item and
					 	// reused for the others, so all bars of one day share a category.
					 	if (sd == null) {
					 		sd = new ShortDate(item.getPeriod().getStart());
					 		sd.setFormat(new SimpleDateFormat(setting.getDateFormat()));
					 	}
					 	ds.addValue(item.getValue(), rowKey, sd);
					}
				}
				// Saved for a later "export" request in the same session.
				request.getSession(false).setAttribute("report_ds", seriesList);
				JFreeChart chart = ChartFactory.createBarChart3D(
                        "",
                        ServerBundle.getMessage(request, "Date"),
                        ServerBundle.getMessage(request, "Value"),
                        ds,
                        PlotOrientation.VERTICAL,
                        false,
                        true,
                        false
                	);	
				CategoryPlot plot = chart.getCategoryPlot();
				ServerUtils.setChineseFontForPlot(plot);
				plot.setBackgroundPaint(Color.WHITE);	
				CategoryAxis axis = plot.getDomainAxis();
				// Date labels are rotated 45 degrees upward so daily categories fit under the
				// bars.
				axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));
	
				
				BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();	
				Color[] colors = new Color[]{new Color(0,128,255), new Color(255, 155, 0), new Color(0, 128, 0), new Color(255, 100, 255), new Color(10, 100, 19)};
				int n = seriesList.size();
				for (int i=0;i<n;i++) {
					if (dataSeries.get(i).getColor() != null) {
						// The stored colour's first character is dropped and "0x" prefixed for
						// Color.decode, e.g. "#FF8800" becomes "0xFF8800"; series without a colour
						// take the fixed palette in turn.
						renderer.setSeriesPaint(i, Color.decode("0x" + dataSeries.get(i).getColor().substring(1)));
					} else {
						renderer.setSeriesPaint(i, colors[i % colors.length]);
					}			
				}
				plot.setRangeGridlinePaint(Color.GRAY);
				renderer.setDrawBarOutline(false);
				renderer.setItemMargin(0.0);
				// Maximum bar width as a fraction of the axis: 1/7 for four or more series, scaled
				// by n/4 for fewer, e.g. 2 series gives 1/14.
				double f = 1/7d;
				if (n < 4) {
					f = f * n / 4;
				}
				renderer.setMaximumBarWidth(f);
				plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
				plot.setNoDataMessagePaint(Color.GRAY);
				NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
				// The range axis shows only whole-number ticks.
				rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				
				OutputStream outputStream = response.getOutputStream();
				ChartUtilities.writeChartAsPNG(outputStream, chart, 750, 300);
				outputStream.flush();
				outputStream.close();
			} else if ("chart.time.spend".equals(action)) {
				JFreeChart chart = createTimeSpendChart(request, (TimeSpentReportSetting)setting, user.getCustomerID());
				OutputStream outputStream = response.getOutputStream();
				ChartUtilities.writeChartAsPNG(outputStream, chart, 750, 300);
				outputStream.flush();
				outputStream.close();
			} else if ("chart.time.spend.rate".equals(action)) {
				JFreeChart chart = createTimeSpendChart(request, (TimeSpentReportSetting)setting, user.getCustomerID(),true);
				OutputStream outputStream = response.getOutputStream();
				ChartUtilities.writeChartAsPNG(outputStream, chart, 750, 300);
				outputStream.flush();
				outputStream.close();
			}else if ("export".equals(action)) {
				StringBuilder sb = new StringBuilder();
				// Rows come from the series list saved by the last chart request of this session.
				List<TimeSeries> series = (List<TimeSeries>) request.getSession(false).getAttribute("report_ds");
				sb.append("Date");
				for (TimeSeries s:series) {
					sb.append(",").append(s.getKey());
				}
				// Dates are taken from the first series; all series span the same days, so index i
				// refers to the same day in each.
				TimeSeries s0 = series.get(0);
				int n = s0.getItemCount();
				for (int i=0;i<n;i++) {
					sb.append("\n");
					sb.append(DateFormatUtils.format(s0.getDataItem(i).getPeriod().getStart(), setting.getDateFormat()));
					for (TimeSeries s:series) {
						TimeSeriesDataItem dataItem = s.getDataItem(i);
						sb.append(",").append(dataItem.getValue());
					}
				}
				response.setContentType("application/octet-stream");
				// Runs of whitespace in the report name become underscores, and the name's UTF-8
				// bytes are reinterpreted as ISO-8859-1 so the header carries those raw bytes,
				// e.g. "Weekly Report" gives "Weekly_Report.csv".
				response.setHeader("Content-Disposition", "inline; filename=" +
						(new String(setting.getName().replaceAll("\\s+", "_").getBytes("UTF-8"), "ISO-8859-1")) + ".csv");
				PrintWriter out = response.getWriter();
				out.write(sb.toString());
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			_logger.error("",e);
		}
	}

	// Duration chart without rates; the same as the four-argument form with rate false.
	private JFreeChart createTimeSpendChart(HttpServletRequest request, TimeSpentReportSetting setting, long customerID) {
		return createTimeSpendChart(request,setting,customerID,false);
	}
	// Builds one series per Organization or User in the report list, converts durations according
	// to the display unit and, when rate is set, turns a User's time into hours times that user's
	// rate.
	private JFreeChart createTimeSpendChart(HttpServletRequest request, TimeSpentReportSetting setting, long customerID,boolean rate) {
		List<Serializable> l = setting.getReportList();
		int itemCount = 0;
		List<TimeSeries> seriesList = new ArrayList<TimeSeries>();
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		for (Serializable o:l) {
			Map<Date, Integer> map = null;
			TimeSeries series = null;
			if (o instanceof Organization) {
				map = DaoManager.getInstance().getDashboardDao(customerID).getTimeSpendOrganizationData((Organization)o, setting);
				series = new TimeSeries(((Organization) o).getName(), Day.class);
			} else if (o instanceof User) {
				map = DaoManager.getInstance().getDashboardDao(customerID).getTimeSpendAgentData((User)o, setting);
				series = new TimeSeries(((User) o).getName(), Day.class);
			}
			// Entries that are neither Organization nor User add no series and no days.
			if (map == null) continue;
			Date[] dates = getPeriodFromTo(setting.getPeriod());
			Date date = dates[0];
			Date to = dates[1];
			Date d;
			for (;date.before(to);date = DateUtils.addDays(d, 1)) {
				itemCount ++;
				d = DateUtils.truncate(date, Calendar.DATE);
				if (map.get(d) == null) {
					series.add(new Day(d), 0.0);
				} else {
					double v = 0;
					if (setting.getDisplayUnit() == 0) {
						// Unit 0 packs whole minutes before the point and leftover units as
						// hundredths, e.g. 125 gives 125/60 = 2 plus 5/100, so 2.05.
						v = map.get(d)/60 + (map.get(d)%60) * 1.0 / 100.0;
						if (o instanceof User && rate) {
							User agent = DaoManager.getInstance().getUserDao(customerID).getUser(((User)o).getId());
							// With rate set, a User's value becomes hours times the rate of the
							// user re-read by ID, rounded to two decimals, e.g. 5400 with rate 20
							// gives 1.5 * 20 = 30.00.
							v = map.get(d) / 3600.0 * agent.getRate();
							DecimalFormat dcmFmt =new DecimalFormat("0.00");
							v = Double.parseDouble(dcmFmt.format(v));
						}
					}
					else if (setting.getDisplayUnit() == 1){
						// Unit 1 packs whole hours before the point and leftover whole minutes as
						// hundredths, e.g. 5430 gives 1 plus (1830/60)/100, so 1.30; any other
						// unit leaves v at 0.
						v = map.get(d)/3600 + (map.get(d)%3600)/60 * 1.0 / 100.0;
						if (o instanceof User && rate) {
							User agent = DaoManager.getInstance().getUserDao(customerID).getUser(((User)o).getId());
							v = map.get(d) / 3600.0 * agent.getRate();
							DecimalFormat dcmFmt =new DecimalFormat("0.00");
							v = Double.parseDouble(dcmFmt.format(v));
						}
					}
					series.add(new Day(d), v);
				}
			}
			seriesList.add(series);
		}
		// Same division as in the chart branch: total days over series count gives days per
		// series.
		if (itemCount > 0) itemCount /= seriesList.size();
		for (int i=0;i<itemCount;i++) {
			ShortDate sd = null;
			int n = seriesList.size();
			for(int j=0;j<n;j++){
				// Row keys are the series names, shown in the legend; entries with equal names map
				// to the same row.
				String rowKey = String.valueOf(seriesList.get(j).getKey());
			 	List<TimeSeriesDataItem> items = seriesList.get(j).getItems();
			 	TimeSeriesDataItem item = items.get(i);
			 	if (sd == null) {
			 		// Column key from the first series' day, shared by all series of that day.
			 		sd = new ShortDate(item.getPeriod().getStart());
			 	}
			 	ds.addValue(item.getValue(), rowKey, sd);
			}
		}
		String unitText = null;
		// unitText stays null for display units other than 0 and 1.
		if (setting.getDisplayUnit() == 0) unitText = ServerBundle.getMessage("Minute");
		else if (setting.getDisplayUnit() == 1) unitText = ServerBundle.getMessage("Hour");
		request.getSession(false).setAttribute("report_ds", seriesList);
		JFreeChart chart = ChartFactory.createBarChart3D(
                "",
                ServerBundle.getMessage(request, "Date"),
                ServerBundle.getMessage(request, "Value") + "(" + unitText +")",
                ds,
                PlotOrientation.VERTICAL,
                true,
                true,
                false
        	);	
		CategoryPlot plot = chart.getCategoryPlot();
		ServerUtils.setChineseFontForPlot(plot);
		plot.setBackgroundPaint(Color.WHITE);	
		CategoryAxis axis = plot.getDomainAxis();
		axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 4.0));
		BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();	
		Color[] colors = new Color[]{new Color(0,128,255), new Color(255, 155, 0), new Color(0, 128, 0), new Color(255, 100, 255), new Color(10, 100, 19)};
		int n = seriesList.size();
		for (int i=0;i<n;i++) {
			// Palette colours only, cycling every five series.
			renderer.setSeriesPaint(i, colors[i % colors.length]);
		}
		plot.setRangeGridlinePaint(Color.GRAY);
		renderer.setDrawBarOutline(false);
		renderer.setItemMargin(0.0);
		double f = 1/7d;
		if (n < 4) {
			f = f * n / 4;
		}
		renderer.setMaximumBarWidth(f);
		plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
		plot.setNoDataMessagePaint(Color.GRAY);
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return chart;
	}
	
	// Returns {from, to} with to at the midnight after the last included day, so it is exclusive.
	// For relative periods, -1 means the previous full month, -2 the current month to today, -3
	// the current week to today, and any other n the last n days including today.
	private Date[] getPeriodFromTo(Period period) {
		Date from, to;
		if (period instanceof Period.AbsolutePeriod) {
			from = ((Period.AbsolutePeriod)period).getFrom();
			to = ((Period.AbsolutePeriod)period).getTo();
		} else {
			int n = ((Period.RelativePeriod)period).getDays();
			if (n == -1) {
				// whole previous month
				Date now = new Date();
				// Example: on 15 March, from becomes 1 February and to the month's last day, 28 or
				// 29; the end is then moved to the next midnight.
				from = DateUtils.addMonths(now, -1);
				Calendar c = Calendar.getInstance();
				c.setTime(from);
				int max = c.getActualMaximum(Calendar.DATE);
				from = DateUtils.setDays(from, 1);
				to = DateUtils.setDays(from, max);
			} else if (n == -2) {
				// current month up to today
				to = new Date();
				from = DateUtils.setDays(to, 1);
			} else if (n == -3) {
				// current week up to today
				to = new Date();
				Calendar c = Calendar.getInstance();
				c.setTime(to);
				// from keeps the current time of day; the day loops truncate each date, so the
				// range still starts on that weekday.
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
				from = c.getTime();
			} else {
				to = new Date();
				// The last n days ending today, e.g. n = 7 starts six days ago.
				from = DateUtils.addDays(to, 1 - n);
			}
		}
		// The end is moved to the next midnight, so loops using before() include the last day.
		to = DateUtils.addDays(to, 1);
		to = DateUtils.truncate(to, Calendar.DATE);
		return new Date[]{from, to};
	}
	
}
