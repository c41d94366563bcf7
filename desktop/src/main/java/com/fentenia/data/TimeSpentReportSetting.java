/*
 * Report settings for time spent, adding to the shared report settings. They say whether to break
 * the report down by organization or by agent, which items to include, whether only closed tickets
 * count, and whether to show minutes or hours. The defaults are by organization, closed-only off,
 * and minutes.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

public class TimeSpentReportSetting extends ReportSettingBase {
	public static final int REPORT_BY_ORGANIZATION = 0;
	public static final int REPORT_BY_AGENT = 1;

	public static final int DISPLAY_UNIT_MINUTE = 0;
	public static final int DISPLAY_UNIT_HOUR = 1;
	
	private int reportBy = REPORT_BY_ORGANIZATION;
	private List<Serializable> reportList;
	private boolean closedTicketOnly = false;
	private int displayUnit = DISPLAY_UNIT_MINUTE;
	
	public void setReportBy(int reportBy){
		this.reportBy = reportBy;
	}
	
	public int getReportBy(){
		return this.reportBy; 
	}
	
	public void setCloseTicketOnly(boolean closedTicketOnly){
		this.closedTicketOnly = closedTicketOnly;
	}
	
	public boolean getClosedTicketOnly(){
		return this.closedTicketOnly;
	}
	
	public void setReportList(List<Serializable> reportList){
		this.reportList = reportList;
	}
	
	public List<Serializable> getReportList(){
		return this.reportList;
	}
	
	public void setDisplayUnit(int displayUnit){
		this.displayUnit = displayUnit;
	}
	
	public int getDisplayUnit(){
		return this.displayUnit;
	}
	
}
