/*
 * Builds a closable tab that shows server search results one page at a time, for one component
 * style whose chosen property matches a value. The constructor stores the style, property and
 * value, then getAllInfoFromServer swaps the placeholder text for a grid that is fed by a paging
 * loader. The RPC proxy, loader, store, paging toolbar and grid are chained, so a page request
 * from the toolbar goes through the search service and the reader into the grid. loadData starts
 * loading by asking the toolbar for the first page.
 */
package com.allarel.web.client.search.panel;

import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.InventoryObjectReader;
import com.allarel.web.client.search.tablemodel.SearchResultTableModel;
import com.allarel.web.client.search.tableview.GridFactory;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

public class SearchResultTabItem extends TabItem {
	private String _currentStyle;
	private String _propertyField;
	private String _propertyValue;
	private PagingToolBar _pagingToolBar;

	private void init(String title) {
		setLayout(new BorderLayout());
		setText(title);
		setClosable(true);
		setHeight(600);
		// Placeholder text that removeAll clears as soon as getAllInfoFromServer runs.
		add(new Text("load from server..."));
	}

	public SearchResultTabItem(String componentStyle, String _componentProperty, String _matchValue,String title) {
		init(title);
		_currentStyle = componentStyle;
		_propertyField = _componentProperty;
		_propertyValue = _matchValue;
		// Runs only after the three fields are set, because the heading and the proxy read
		// _currentStyle, _propertyField and _propertyValue.
		getAllInfoFromServer(_componentProperty, _matchValue);
	}

	private void getAllInfoFromServer(final String componentProperty, final String matchValue) {
		removeAll();

		RpcProxy<PagingLoadResult> rpcProxy = new RpcProxy<PagingLoadResult>() {
			@Override
			protected void load(Object loadConfig, AsyncCallback asyncCallback) {
				// _currentStyle is read on each page load, while property and value come from the
				// captured parameters; the loader hands over its paging config as loadConfig.
				ServiceProvider.getInstance().getSearchService().getAllInfoByComponentStyle((PagingLoadConfig) loadConfig, _currentStyle, componentProperty, matchValue, asyncCallback);
			}
		};

		// The reader turns each RPC result into paged row models before the store receives them.
		BasePagingLoader<PagingLoadResult<SearchResultTableModel>> loader = new BasePagingLoader<PagingLoadResult<SearchResultTableModel>>(rpcProxy, new InventoryObjectReader());

		final ListStore<SearchResultTableModel> store = new ListStore<SearchResultTableModel>(loader);

		// Page size comes from AppGlobal.PAGE_LIMIT; binding lets the toolbar buttons drive the
		// loader, which loadData relies on.
		_pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
		_pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(_pagingToolBar);

		// Heading from the localized style and property names plus the escaped value: a value
		// "A<B" shows as "A&lt;B", and a null value becomes "null" through String.valueOf.
		String displayInfo = "All " + AppGlobal.getString(_currentStyle.toLowerCase()) + " with " + AppGlobal.getString(_propertyField.toLowerCase()).toLowerCase() + " being "
				+ SafeHtmlUtils.htmlEscape(String.valueOf(_propertyValue));

		BorderLayoutData contentData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		contentData.setMargins(new Margins(5, 10, 10, 10));

		// GridFactory picks the columns for this style; the load mask covers the grid during each
		// page request.
		Grid grid = GridFactory.makeGrid(_currentStyle, store);
		grid.setLoadMask(true);

		ContentPanel contentPanel = new ContentPanel();
		contentPanel.setLayout(new FitLayout());
		contentPanel.setHeadingHtml(displayInfo);
		contentPanel.add((Widget) grid);
		contentPanel.setBottomComponent(_pagingToolBar);
		add(contentPanel, contentData);
		// Lays the tab out again because its children were just replaced.
		this.layout();
	}

	/**
	 * Depends on the toolbar built in the constructor; moving to the first page fires the RPC
	 * through the bound loader.
	 */
	public void loadData() {
		_pagingToolBar.first();
	}

}
