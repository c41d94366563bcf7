/*
 * Shows a ticket search form in a collapsible west region beside a paged ticket grid, which is
 * wrapped by a TicketWithDetailPanel in the center. Submitting the form builds a fresh first-page
 * load config that carries the condition. That config is loaded through a remote-sorting paging
 * loader shared by the grid store and the paging toolbar. Double-clicking a row opens its ticket
 * in the detail panel. Reload requests from the detail panel run only while this panel is visible;
 * otherwise the refreshRequired hook is called.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTicketPanel extends TicketGridBase {
   /**
    * Shared by the RPC proxy, the paging toolbar and the grid store; doSubmit replaces its load
    * config on every search.
    */
   private BasePagingLoader _loader;
   private TicketSearchPanel ticketSearchPanel;
   private TicketWithDetailPanel ticketWithDetailPanel;

   public SearchTicketPanel() {
      setStyleName("search-ticket-panel");
      setHeaderVisible(false);
      setLayout(new BorderLayout());
      BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 193);
      BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
      westData.setMargins(new Margins(1));
      westData.setCollapsible(true);
      centerData.setMargins(new Margins(1));
      // The anonymous subclass routes the form's submit to this panel's private doSubmit, so every
      // search goes through the same config building.
      ticketSearchPanel = new TicketSearchPanel(true) {
         @Override
         public void doSubmit(TicketSearchCondition condition) {
            SearchTicketPanel.this.doSubmit(condition);
         }
      };
      ticketSearchPanel.setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
      ticketSearchPanel.setIconStyle("icon-btn-search");
      ticketSearchPanel.setFrame(true);
      ticketSearchPanel.setBodyBorder(true);
      add(ticketSearchPanel, westData);

      List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
      RowNumberer r = new RowNumberer();
      configs.add(r);
      configs.addAll(createColumnConfigs());

      RpcProxy proxy = new RpcProxy() {
         @Override
         protected void load(Object o, AsyncCallback asyncCallback) {
            // The loader passes its current load config as o, so offset, limit, sort and any
            // condition property reach the ticket service.
            ServiceProvider.getInstance().getTicketService().getTickets((PagingLoadConfig) o,
                  AppGlobal.getAsyncCallback(asyncCallback));
         }
      };
      _loader = new BasePagingLoader(proxy, new BeanModelReader());
      _loader.setLimit(PAGE_LIMIT);
      _loader.setRemoteSort(true);
      _loader.setSortField(COLUMN_NAMES[7]);
      _loader.setSortDir(Style.SortDir.DESC);
      // With reuse on, later toolbar and sort requests reuse the last config given to
      // useLoadConfig, so a search condition stays attached while paging.
      _loader.setReuseLoadConfig(true);

      PagingToolBar pagingToolBar = new PagingToolBar(PAGE_LIMIT);
      pagingToolBar.bind(_loader);
      UIUtils.setRefreshButtonText(pagingToolBar);

      ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);
      ColumnModel model = new ColumnModel(configs);

      Grid<BeanModel> _grid = new Grid<BeanModel>(store, model);
      _grid.setLoadMask(true);
      // The numberer is both the first column and a grid plugin, so it is registered in both
      // places.
      _grid.addPlugin(r);
      _grid.setAutoExpandColumn(COLUMN_NAMES[0]);
      _grid.setAutoExpandMin(150);
      _grid.setStripeRows(true);
      // The listener reads ticketWithDetailPanel, which is assigned only further down; this works
      // because row events fire after the constructor has finished.
      _grid.addListener(Events.RowDoubleClick, new Listener<GridEvent>() {
         public void handleEvent(GridEvent gridEvent) {
            BeanModel bm = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
            ModelTicket md = (ModelTicket) bm.getBean();
            ticketWithDetailPanel.viewTicket(md.getTicket());
         }
      });

      ticketWithDetailPanel = new TicketWithDetailPanel(_grid) {
         @Override
         public void reloadTickets() {
            // Reloads immediately only when visible; when hidden, the reload is skipped and
            // refreshRequired is called instead.
            if(SearchTicketPanel.this.isVisible()) {
               super.reloadTickets();
            } else {
               SearchTicketPanel.this.refreshRequired();
            }
         }
      };
      add(ticketWithDetailPanel, centerData);
   }

   /**
    * Does nothing here; it is called when a reload was requested while the panel was hidden, and a
    * subclass may override it.
    */
   protected void refreshRequired() {
   }

   private void doSubmit(TicketSearchCondition condition) {
      // Offset 0 makes every new search start on the first page, with PAGE_LIMIT rows as set on
      // the loader.
      BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
      // Copies the loader's current sort, so a column sort chosen before the search carries over;
      // the default is COLUMN_NAMES[7] descending.
      config.setSortDir(_loader.getSortDir());
      config.setSortField(_loader.getSortField());
      // A null condition leaves no properties on the config, so the request has no "condition"
      // entry.
      if(condition != null) {
         Map<String, Object> props = new HashMap<String, Object>();
         props.put("condition", condition);
         config.setProperties(props);
      }
      // useLoadConfig must come before load, which then uses this config instead of building its
      // own.
      _loader.useLoadConfig(config);
      _loader.load();
   }

   public void loadTickets() {
      // Re-runs the search with whatever the form currently holds, which resets the grid to the
      // first page.
      doSubmit(ticketSearchPanel.getSearchCondition());
   }
}
