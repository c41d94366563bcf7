/*
 * Shows a time-spent report as a server-rendered chart image followed by a data grid, and offers a
 * switch to a rate chart with its own grid when getReportBy() returns 1. reportType records which
 * view is on screen, 0 for time spent and 1 for rate, and decides what reportChartData exports.
 * Each switch clears the container and adds a hidden image, then shows the image and appends the
 * grid only once the image loads. Saving the settings dialog replaces _setting and returns to the
 * time-spent view.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Organization;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.data.TimeSpentReportSetting;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimeSpendReportDetailPanel extends ReportDetailPanelBase {

	private LayoutContainer container;
	/**
	 * Holds 0 while the time-spent view is shown and 1 for the rate view; refresh and refreshRate
	 * set it.
	 */
	private int reportType = 0;
	/**
	 * Kept as a field so the settings panel's submit callback can hide the dialog that contains
	 * it.
	 */
	private ConfirmDialog detailDialog;
	
	public TimeSpendReportDetailPanel(TimeSpentReportSetting setting,
			boolean editable) {
		super(setting, editable);
		setLayout(new FitLayout());
		setLayoutOnChange(true);
		
		container = new LayoutContainer();
		container.addStyleName("view-loading");
		container.setLayoutOnChange(true);
		container.setStyleAttribute("padding", "10px");
		add(container);
		// Shows the time-spent view straight away, so the panel starts with reportType 0.
		refresh();
	}
	
	@Override
	protected void createEditLink(HorizontalPanel actionPanel) {
		// The link label names the view it switches to. It reads the rate-chart text while time
		// spent is shown and the time-spent text while the rate chart is shown, flipping on each
		// click.
		if (((TimeSpentReportSetting)_setting).getReportBy() == 1) {
			final Anchor rateLink = new Anchor("<span class=\"c\" style=\"padding:0px 5px\">" + AppGlobal.getAppConstants().txtRateChart() + "</span>", true);
			rateLink.setStyleName("lnk-action");
			rateLink.addClickHandler(new ClickHandler(){
				@Override
				public void onClick(ClickEvent clickEvent) {
					if (reportType == 0) {
						refreshRate();
						rateLink.setHTML("<span class=\"c\" style=\"padding:0px 5px\">" + AppGlobal.getAppConstants().timeSpend() + "</span>");
					} else {
						rateLink.setHTML("<span class=\"c\" style=\"padding:0px 5px\">" + AppGlobal.getAppConstants().txtRateChart() + "</span>");
						refresh();
					}
				}
				
			});
			
			actionPanel.add(rateLink);
		}
		
		super.createEditLink(actionPanel);
	}

	private void refreshRate() {
		reportType = 1;
		container.removeAll();
		// The current time in milliseconds makes every request URL differ, so the browser fetches
		// a fresh chart instead of reusing a cached image.
		final Image img = new Image(AppGlobal.getBaseURL() + "ReportChartServlet.hd?reportID=" + _setting.getId() + "&action=chart.time.spend.rate&else=" + System.currentTimeMillis());
		img.setVisible(false);
		// The grid is added only after the image has loaded, so it appears below a visible chart.
		// If the image never loads, no grid is added.
		img.addLoadHandler(new LoadHandler() {
			@Override
			public void onLoad(LoadEvent loadEvent) {
				img.setVisible(true);
				container.add((Widget) getRateDataPanel());
			}
		});
		
		container.add(img);
	}
	
	private void refresh() {
		reportType = 0;
		container.removeAll();
		final Image img = new Image(AppGlobal.getBaseURL() + "ReportChartServlet.hd?reportID=" + _setting.getId() + "&action=chart.time.spend&else=" + System.currentTimeMillis());
		img.setVisible(false);
		img.addLoadHandler(new LoadHandler() {
			@Override
			public void onLoad(LoadEvent loadEvent) {
				img.setVisible(true);
				container.add((Widget) getDataPanel());
			}
		});
		
		container.add(img);
	}

	/**
	 * Builds a date column formatted yyyy-MM-dd, plus one column per Organization or User in the
	 * report list, keyed and titled by name. The 300 pixels are split by the list size, so four
	 * entries give 75 each. Entries of other types add no column but still count toward the size.
	 * An empty list runs no division and yields only the date column.
	 */
	private Grid getDataPanel() {
		java.util.List<ColumnConfig> columns = new ArrayList();
		 ColumnConfig dateColumn = new ColumnConfig("date", AppGlobal.getAppConstants().date(), 100);
		 dateColumn.setDateTimeFormat(DateTimeFormat.getFormat("yyyy-MM-dd"));
		 columns.add(dateColumn);
		 java.util.List<Serializable> list = ((TimeSpentReportSetting)_setting).getReportList();
		 
		 for (Serializable data : list) {
			 ColumnConfig dataColumn = null;
			 if (data instanceof Organization) {
				 dataColumn = new ColumnConfig(((Organization)data).getName(), ((Organization)data).getName(), 300 / list.size());
			 } else if (data instanceof User) {
				 dataColumn = new ColumnConfig(((User)data).getName(), ((User)data).getName(), 300 / list.size());
			 }
			 
			 if (dataColumn != null) {
				 columns.add(dataColumn);
			 }
		 }
		
		 ColumnModel columnModel = new ColumnModel(columns);
		 
		 // The proxy ignores the load config and asks the report service for the data of the
		 // current _setting, so paging parameters are not passed on.
		 RpcProxy<BasePagingLoadResult<BaseModel>> proxy = new RpcProxy<BasePagingLoadResult<BaseModel>>() {
				@Override
				protected void load(Object o, AsyncCallback<BasePagingLoadResult<BaseModel>> asyncCallback) {
					ServiceProvider.getInstance().getReportService().getReportData(_setting, AppGlobal.getAsyncCallback(asyncCallback));
				}
		    	
		    };
		    
		    BasePagingLoader loader = new BasePagingLoader(proxy);
		    ListStore<BaseModel> store = new ListStore<BaseModel>(loader);
		    
		    Grid<BaseModel> grid = new Grid<BaseModel>(store, columnModel);
		    
		    grid.setAutoExpandColumn("date");
		    grid.setBorders(true);
		    grid.setHeight(250);
		    // Loading starts here, before the grid is attached to the container.
		    loader.load();
		    
		    return grid;
	}
	
	/**
	 * Builds the same columns and requests the same report data as getDataPanel; only the chart
	 * above it differs.
	 */
	private Grid getRateDataPanel() {
		java.util.List<ColumnConfig> columns = new ArrayList();
		 ColumnConfig dateColumn = new ColumnConfig("date", AppGlobal.getAppConstants().date(), 100);
		 dateColumn.setDateTimeFormat(DateTimeFormat.getFormat("yyyy-MM-dd"));
		 columns.add(dateColumn);
		 java.util.List<Serializable> list = ((TimeSpentReportSetting)_setting).getReportList();
		 
		 for (Serializable data : list) {
			 ColumnConfig dataColumn = null;
			 if (data instanceof Organization) {
				 dataColumn = new ColumnConfig(((Organization)data).getName(), ((Organization)data).getName(), 300 / list.size());
			 } else if (data instanceof User) {
				 dataColumn = new ColumnConfig(((User)data).getName(), ((User)data).getName(), 300 / list.size());
			 }
			 
			 if (dataColumn != null) {
				 columns.add(dataColumn);
			 }
		 }
		
		 ColumnModel columnModel = new ColumnModel(columns);
		 
		 RpcProxy<BasePagingLoadResult<BaseModel>> proxy = new RpcProxy<BasePagingLoadResult<BaseModel>>() {
				@Override
				protected void load(Object o, AsyncCallback<BasePagingLoadResult<BaseModel>> asyncCallback) {
					ServiceProvider.getInstance().getReportService().getReportData(_setting, AppGlobal.getAsyncCallback(asyncCallback));
				}
		    	
		    };
		    
		    BasePagingLoader loader = new BasePagingLoader(proxy);
		    ListStore<BaseModel> store = new ListStore<BaseModel>(loader);
		    
		    Grid<BaseModel> grid = new Grid<BaseModel>(store, columnModel);
		    
		    grid.setAutoExpandColumn("date");
		    grid.setBorders(true);
		    grid.setHeight(250);
		    loader.load();
		    
		    return grid;
	}
	
	@Override
	protected void reportChartData() {
		// The export follows the visible view: time spent uses the base-class export, and the rate
		// view opens the export servlet URL in a new window.
		if (reportType == 0) {
			super.reportChartData();
		} else if (reportType == 1) {
			reportRateChatData();
		}
	}
	
	private void reportRateChatData() {
		Window.open(GWT.getHostPageBaseURL() + "ReportChartServlet.hd?reportID=" + _setting.getId() + "&action=export", "", "");
	}
	
	@Override
	protected void showReportSettingDialog(ReportSettingBase setting) {
		// On submit the panel hides the dialog, swaps in the new settings and redraws the
		// time-spent view, which also sets reportType back to 0.
		final TimeSpendReportPanel panel = new TimeSpendReportPanel(setting) {
			@Override
			protected void submitCallback(TimeSpentReportSetting setting) {
				detailDialog.hide();
				TimeSpendReportDetailPanel.this._setting = setting;
				TimeSpendReportDetailPanel.this.refresh();
			}
		};
		
		detailDialog = new ConfirmDialog(panel, true){
			@Override
			public void doOk() {
				panel.doSubmit();
			}
		};
		
		// The setting name is HTML-escaped before it goes into the heading; with no setting the
		// new-report heading is used.
		detailDialog.setHeadingHtml(setting != null ? 
				SafeHtmlUtils.htmlEscape(String.valueOf(setting.getName())) + " - " + AppGlobal.getAppConstants().reportSetting()
				: AppGlobal.getAppConstants().newReport());
		detailDialog.show();
	}
}
