/*
 * Shows a customer's billing history: a header giving the order period from the customer's
 * creation time to its deadline, and below it a paged grid of AccountOrder rows fetched through
 * the preference service. A BeanModelReader wraps each AccountOrder bean as a BeanModel, so plain
 * columns bind to bean property names and the two link columns unwrap the bean themselves. The
 * grid stays empty until load() is called, which asks the paging toolbar for the first page.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingInfoPanel extends VerticalPanel {

	/**
	 * Kept as a field so that load() can drive the bound loader after construction.
	 */
	private PagingToolBar pagingToolBar;
	
	public BillingInfoPanel(Customer cust) {
		setSpacing(10);
		// The start defaults to " - " when there is no customer or no create time; the "to" part
		// and the ordering note are appended only when a deadline exists, e.g. a create time with
		// no deadline yields just "Orders from <date> ".
		String from = " - ";
		String to = null;
		if (cust != null) {
			Date f = cust.getCreateTime();
			if (f != null)
				from = AppGlobal.formatDate(f, AppGlobal.DateFormat.YMD);
			Date t = cust.getDeadLine();
			if (t != null)
				to = AppGlobal.formatDate(t, AppGlobal.DateFormat.YMD);
		}
		String text = "<div>Orders from <span style='color: blue; font-weight: bold;'>" + from + "</span> ";
		if (to != null) {
			text += "to <span style='color: blue; font-weight: bold;'>" + to + "</span></div> (Latest order is shown first)";
		}
		Html html = new Html(text);
		add(html);
		ContentPanel gridPanel = createOrderGridPanel();
		add(gridPanel);
	}

	private ContentPanel createOrderGridPanel() {
		List<ColumnConfig> columnConfigs = new ArrayList<ColumnConfig>();

		// Column ids must match AccountOrder property names as exposed by BeanModel ("date",
		// "orderID", "edition", "agents"); the date is shown in YMD format.
		ColumnConfig dateColumn = new ColumnConfig("date", "Date", 80);
		dateColumn.setDateTimeFormat(AppGlobal.getDateTimeFormat(AppGlobal.DateFormat.YMD));
		columnConfigs.add(dateColumn);

		ColumnConfig orderIDColumn = new ColumnConfig("orderID", "Order ID", 120);
		columnConfigs.add(orderIDColumn);

		ColumnConfig invoiceColumn = new ColumnConfig("invoiceUrl", "Invoice", 130);
		// The renderer reads the URL from the wrapped bean and uses it as both the link target and
		// the link text; target _blank opens it in a new window.
		invoiceColumn.setRenderer(new GridCellRenderer() {
			public Object render(ModelData model, String property,
					ColumnData config, int rowIndex, int colIndex,
					ListStore store, Grid grid) {
				BeanModel bm = (BeanModel) model;
				AccountOrder order = (AccountOrder) bm.getBean();
				String url = order.getInvoiceUrl();
				return "<a href='"+ url + "' target='_blank'>" + url + 
					"</a>";
			}
		});
		columnConfigs.add(invoiceColumn);

		ColumnConfig subscriptionURLColumn = new ColumnConfig("subscriptionURL", "Subscription URL", 130);
		subscriptionURLColumn.setRenderer(new GridCellRenderer() {
			public Object render(ModelData model, String property,
					ColumnData config, int rowIndex, int colIndex,
					ListStore store, Grid grid) {
				BeanModel bm = (BeanModel) model;
				AccountOrder order = (AccountOrder) bm.getBean();
				String url = order.getSubscriptionURL();
				return "<a href='"+ url + "' target='_blank'>" + url + 
					"</a>";
			}
		});
		columnConfigs.add(subscriptionURLColumn);

		ColumnConfig editionColumn = new ColumnConfig("edition", "Edition", 100);
		columnConfigs.add(editionColumn);

		ColumnConfig agentsColumn = new ColumnConfig("agents", "Agents", 50);
		columnConfigs.add(agentsColumn);

		ColumnModel columns = new ColumnModel(columnConfigs);

		// For each page request the loader passes its BasePagingLoadConfig (offset and limit) to
		// getAccountOrders, and the callback hands back a BasePagingLoadResult that the reader
		// turns into BeanModel rows.
		RpcProxy<BasePagingLoadResult<AccountOrder>> proxy = new RpcProxy<BasePagingLoadResult<AccountOrder>>() {
			protected void load(Object loadConfig,
					AsyncCallback<BasePagingLoadResult<AccountOrder>> asyncCallback) {
				ServiceProvider.getInstance().getPrefService().getAccountOrders((BasePagingLoadConfig) loadConfig, asyncCallback);
			}
		};

		BasePagingLoader<BasePagingLoadResult<AccountOrder>> loader = new BasePagingLoader(
				proxy, new BeanModelReader());
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		Grid<BeanModel> grid = new Grid<BeanModel>(store, columns);
		grid.setStripeRows(true);
		grid.setLoadMask(true);
		grid.getView().setEmptyText("No Order.");

		// Page size is 20, so 45 orders span three pages of 20, 20 and 5; binding lets the toolbar
		// issue the page requests and show the current position.
		pagingToolBar = new PagingToolBar(20);
		pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(pagingToolBar);

		// Fixed height with a fit layout, so the grid fills the panel and the paging toolbar sits
		// at its bottom.
		ContentPanel panel = new ContentPanel();
		panel.setHeaderVisible(false);
		panel.setHeight(370);
		panel.setLayout(new FitLayout());
		panel.add(grid);
		panel.setBottomComponent(pagingToolBar);

		return panel;
	}
	
	/**
	 * Requests the page at offset 0; call it whenever the list should be fetched again from the
	 * start.
	 */
	public void load() {
		pagingToolBar.first();
	}
}
