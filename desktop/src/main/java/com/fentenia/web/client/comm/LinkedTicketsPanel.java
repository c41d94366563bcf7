/*
 * Shows the tickets linked to one ticket as a paged, headerless grid of subject links, ten per
 * page. refreshContent puts the ticket ID on the loader's config and loads the first page. The
 * paging toolbar then fetches further pages through the same loader, whose RPC proxy calls the
 * ticket service. Clicking a subject calls the protected viewLinkedTicket hook, which does nothing
 * here.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkedTicketsPanel extends ContentPanel {
	private BasePagingLoader loader;
	/**
	 * Page size, used both by the paging toolbar and by the first-page config in refreshContent.
	 */
	private static final int PAGE_LIMIT = 10;
	private Grid<BeanModel> grid;
	public LinkedTicketsPanel() {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		setStyleName("linked-tickets-panel");
		
		RpcProxy proxy = new RpcProxy(){
			@SuppressWarnings("unchecked")
			protected void load(Object o, AsyncCallback asyncCallback){
				// The loader passes its paging config as the Object argument. It is cast back, and
				// the loader's callback is wrapped by AppGlobal.getAsyncCallback before the
				// service call.
				ServiceProvider.getInstance().getTicketService().getLinkedTickets((BasePagingLoadConfig) o, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};
		loader = new BasePagingLoader(proxy, new BeanModelReader());
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		PagingToolBar pagingToolBar = new PagingToolBar(PAGE_LIMIT);
		// Binding makes the toolbar's page buttons and refresh drive this loader.
		pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(pagingToolBar);
		
		List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
		RowNumberer rowNumberer = new RowNumberer();
		columns.add(rowNumberer);
		
		ColumnConfig columnSubject = new ColumnConfig("subject", "Subject", 300);
		columnSubject.setRenderer(new GridCellRenderer<BeanModel>() {
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid){
				final ModelTicket md = (ModelTicket) model.getBean();
				String subject = md.getSubject();
				// A null subject shows as empty text; any other subject passes through
				// SimpleHtmlSanitizer before it becomes the link text.
				Anchor lnk = new Anchor(SimpleHtmlSanitizer.sanitizeHtml(subject == null ? "" : subject));
				lnk.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent clickEvent){
						viewLinkedTicket(md.getTicket());
					}
				});
				return lnk;
			}
		});
		columns.add(columnSubject);
		
		ColumnModel cm = new ColumnModel(columns);
		grid = new Grid<BeanModel>(store, cm);
		grid.setHideHeaders(true);
		grid.setAutoExpandColumn("subject");
		grid.setAutoExpandMin(300);
		grid.addPlugin(rowNumberer);
		add(grid);
		setBottomComponent(pagingToolBar);
	}
	
	protected void viewLinkedTicket(Ticket ticket) {}
	
	/**
	 * Lets callers force the grid view to lay itself out again.
	 */
	public void layoutGrid() {
		grid.getView().layout();
	}
	
	public void refreshContent(Ticket ticket) {
		// A null ticket leaves the current page untouched.
		if (ticket == null) return;
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		Map<String, Object> props = new HashMap<String, Object>();
		// The ID is sent as a string, so ticket 42 becomes "42".
		props.put("ticketID", ticket.getID() + "");
		config.setProperties(props);
		// useLoadConfig makes the loader keep this config, so later page loads from the toolbar
		// change only its offset and limit and still carry ticketID.
		loader.useLoadConfig(config);
		loader.load();
	}
}
