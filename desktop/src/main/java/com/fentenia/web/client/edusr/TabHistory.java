/*
 * Builds a ticket-history tab with three parts: a collapsible search panel on the west, a
 * filter-and-add toolbar on top, and a paged, server-sorted ticket grid wrapped in a detail panel
 * in the centre. A search submit, a filter menu choice or a click on the filter button each put a
 * fresh BasePagingLoadConfig into the shared _loader and call load(). The RpcProxy then hands that
 * config to the ticket service's advancedSearch. Double-clicking a row, or a numeric "_Tid" cookie
 * present at construction, opens that ticket in the detail panel. The add button opens a dialog
 * whose successful submit reloads the grid.
 */
package com.fentenia.web.client.edusr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.TicketGridBase;
import com.fentenia.web.client.comm.TicketPanel;
import com.fentenia.web.client.comm.TicketSearchPanel;
import com.fentenia.web.client.comm.TicketWithDetailPanel;
import com.fentenia.web.client.data.ModelTicket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabHistory extends TicketGridBase {

    /**
     * The single loader behind the grid's store. Each reload path swaps its load config here, and
     * because the loader reuses its load config, a plain load() repeats the most recent filter or
     * search.
     */
    private BasePagingLoader _loader;

    /**
     * Centre panel that wraps the grid. It shows tickets and performs the visibility-aware reload
     * used after a new ticket is saved.
     */
    private TicketWithDetailPanel ticketWithDetailPanel;
    /**
     * Replaced on every createNewTicket call. The TicketPanel callbacks read this field, so they
     * always hide the dialog that was opened last.
     */
    private ConfirmDialog confirmDialogNewTicket;

    public TabHistory() {
        setStyleName("history-panel");
        setHeaderVisible(false);
        setLayout(new BorderLayout());

        // The west column starts 193 pixels wide and can be collapsed. Both regions get a 1-pixel
        // margin.
        BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 193);
        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        westData.setMargins(new Margins(1));
        westData.setCollapsible(true);
        centerData.setMargins(new Margins(1));

        // 加载检索面板
        TicketSearchPanel ticketSearchPanel = new TicketSearchPanel() {

            @Override
            public void doSubmit(TicketSearchCondition condition) {
                // Forwards the search form's condition to the outer doSubmit, which restarts
                // paging at offset 0.
                TabHistory.this.doSubmit(condition);
            }

        };
        ticketSearchPanel.setHeadingHtml(AppGlobal.getAppConstants().txtSearchMyTickets());
        ticketSearchPanel.setIconStyle("icon-btn-search");
        ticketSearchPanel.setFrame(true);
        ticketSearchPanel.setBodyBorder(true);
        add(ticketSearchPanel, westData);

        // 加载TOOLBAR
        ToolBar toolbar = createToolBar();
        setTopComponent(toolbar);

        // The row numberer is added here as the first column and again below as a grid plugin.
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        RowNumberer rowNumberer = new RowNumberer();
        configs.add(rowNumberer);

        List<ColumnConfig> columnConfigs = createColumnConfigs();
        for (int i = 0, len = columnConfigs.size(); i < len; i++) {
            ColumnConfig columnConfig = columnConfigs.get(i);
            configs.add(columnConfig);
        }

        // data access
        RpcProxy proxy = new RpcProxy() {

            @SuppressWarnings("unchecked")
            @Override
            protected void load(Object config, AsyncCallback asyncCallback) {
                BasePagingLoadConfig loadConfig = (BasePagingLoadConfig) config;
                ServiceProvider.getInstance().getTicketService().advancedSearch(loadConfig, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        // loader
        _loader = new BasePagingLoader(proxy, new BeanModelReader());
        // Default paging is PAGE_LIMIT rows per page, sorted on the server by COLUMN_NAMES[7] in
        // descending order. Reuse keeps whatever config useLoadConfig installs for later page and
        // refresh requests.
        _loader.setLimit(PAGE_LIMIT);
        _loader.setRemoteSort(true);
        _loader.setSortField(COLUMN_NAMES[7]);
        _loader.setSortDir(Style.SortDir.DESC);
        _loader.setReuseLoadConfig(true);

        ColumnModel columnModel = new ColumnModel(configs);
        ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);
        final Grid<BeanModel> _ticketGrid = new Grid<BeanModel>(store, columnModel);
        _ticketGrid.setLoadMask(true);
        _ticketGrid.addPlugin(rowNumberer);
        // Column COLUMN_NAMES[0] takes the remaining width and never shrinks below 150 pixels.
        _ticketGrid.setAutoExpandColumn(COLUMN_NAMES[0]);
        _ticketGrid.setAutoExpandMin(150);
        _ticketGrid.setStripeRows(true);
        ticketWithDetailPanel = new TicketWithDetailPanel(_ticketGrid) {

            @Override
            public void reloadTickets() {
                // While this tab is hidden the grid is not reloaded. refreshRequired is called
                // instead, so a subclass can record that a refresh is pending.
                if (TabHistory.this.isVisible()) {
                    super.reloadTickets();
                } else {
                    TabHistory.this.refreshRequired();
                }
            };

        };
        _ticketGrid.addListener(Events.RowDoubleClick, new Listener<GridEvent>() {

            @Override
            public void handleEvent(GridEvent gridEvent) {
                // Maps the clicked row index back to its BeanModel in the store, then unwraps the
                // ModelTicket bean to get the ticket to show.
                BeanModel bm = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
                ModelTicket md = bm.getBean();
                ticketWithDetailPanel.viewTicket(md.getTicket());
            }
        });
        add(ticketWithDetailPanel, centerData);

        // If a "_Tid" cookie holds a number, that ticket is opened at once. For example, "42"
        // shows ticket 42 and the cookie is then removed, so the ticket is not reopened on a later
        // construction.
        String tid = AppCookie.getCookie("_Tid");
        if (tid != null) {
            try {
                long ticketID = Long.parseLong(tid);
                ticketWithDetailPanel.viewTicket(ticketID);
                AppCookie.removeCookie("_Tid");
            } catch (NumberFormatException nfe) {
                AppGlobal.getAppConstants().getTicketFailed();
            }
        }
    }

    /**
     * Hook called when a reload is requested while this tab is hidden. It is empty here, so the
     * request has no effect unless a subclass overrides it.
     */
    protected void refreshRequired() {
    }

    /**
     * Reloads with the loader's current config, so the last chosen filter or search stays in
     * effect.
     */
    public void loadTickets() {
        _loader.load();
    }

    /**
     * The split button's main part re-runs the filter last picked from its menu. Each menu item
     * reloads with its own filter key, then copies its label, key and icon onto the button.
     */
    private ToolBar createToolBar() {
        ToolBar toolbar = new ToolBar();

        // 按状态或时间过滤
        final SplitButton btnFilter = new SplitButton(AppGlobal.getAppConstants()
                .noFilter(), new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent event) {
                // Before any menu item is chosen there is no "filter" data, so this falls back to
                // "all". getFilterCondition maps "all" to null, which gives a reload with no
                // conditions.
                String filter = event.getButton().getData("filter");
                if (filter == null) {
                    filter = "all";
                }
                reloadTickets(filter);
            }
        });
        btnFilter.setIconStyle("icon-btn-all");

        Menu menu = new Menu();
        MenuItem itemAll = new MenuItem(AppGlobal.getAppConstants().noFilter(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent menuEvent) {
                        reloadTickets("all");
                        btnFilter.setHtml(((MenuItem) menuEvent.getItem()).getHtml());
                        btnFilter.setData("filter", "all");
                        btnFilter.setIconStyle("icon-item-all");
                    }
                });
        itemAll.setIconStyle("icon-item-all");
        menu.add(itemAll);

        menu.add(new SeparatorMenuItem());

        MenuItem itemSolved = new MenuItem(AppGlobal.getAppConstants().statusSolved(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("solved");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "solved");
                        btnFilter.setIconStyle("icon-item-solved");
                    }
                });
        itemSolved.setIconStyle("icon-item-solved");
        menu.add(itemSolved);

        MenuItem itemClosed = new MenuItem(AppGlobal.getAppConstants().txtClosed(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("closed");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "closed");
                        btnFilter.setIconStyle("icon-item-closed");
                    }
                });
        itemClosed.setIconStyle("icon-item-closed");
        menu.add(itemClosed);

        MenuItem itemOpen = new MenuItem(AppGlobal.getAppConstants().statusOpen(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("open");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "open");
                        btnFilter.setIconStyle("icon-item-open");
                    }
                });
        itemOpen.setIconStyle("icon-item-open");
        menu.add(itemOpen);

        MenuItem itemOnHold = new MenuItem(AppGlobal.getAppConstants().txtOnHold(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("on_hold");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "on_hold");
                        btnFilter.setIconStyle("icon-item-on-hold");
                    }
                });
        itemOnHold.setIconStyle("icon-item-on-hold");
        menu.add(itemOnHold);

        MenuItem itemLastWeek = new MenuItem(AppGlobal.getAppConstants().txtLastWeek(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("last_week");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "last_week");
                        btnFilter.setIconStyle("icon-item-last-week");
                    }
                });
        itemLastWeek.setIconStyle("icon-item-last-week");
        // This separator divides the status filters above from the creation-date filters below.
        menu.add(new SeparatorMenuItem());
        menu.add(itemLastWeek);

        MenuItem itemLastMonth = new MenuItem(AppGlobal.getAppConstants().txtLastMonth(),
                new SelectionListener<MenuEvent>() {

                    @Override
                    public void componentSelected(MenuEvent event) {
                        reloadTickets("last_month");
                        btnFilter.setHtml(((MenuItem) event.getItem()).getHtml());
                        btnFilter.setData("filter", "last_month");
                        btnFilter.setIconStyle("icon-item-last-month");
                    }
                });
        itemLastMonth.setIconStyle("icon-item-last-month");
        menu.add(itemLastMonth);

        btnFilter.setMenu(menu);

        // 添加TICKET按钮
        Button btnAddNewTicket = new Button(AppGlobal.getAppConstants().addTicket(),
                new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent buttonEvent) {
                        createNewTicket();
                    }
                });
        btnAddNewTicket.setIconStyle("icon-btn-add");

        toolbar.add(btnFilter);
        toolbar.add(new SeparatorToolItem());
        toolbar.add(btnAddNewTicket);
        return toolbar;
    }

    /**
     * Builds a first-page config (offset 0, PAGE_LIMIT rows) holding a TicketSearchCondition with
     * at most one condition from getFilterCondition. "all", or any key it does not recognise,
     * yields an empty condition list.
     */
    public void reloadTickets(String filterType) {
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
        java.util.List<Condition> conditions = new java.util.ArrayList<Condition>();
        Condition filterCondition = getFilterCondition(filterType);
        if (filterCondition != null) {
            conditions.add(filterCondition);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setConditions(conditions);
        params.put("condition", condition);
        config.setProperties(params);
        // The config is new, so installing it also replaces any criteria left by an earlier
        // search-panel submit.
        _loader.useLoadConfig(config);

        _loader.load();
    }

    /**
     * Turns a filter key into one Condition. Status keys give a STATUS match against a fixed
     * short: IS for most keys, IS_NOT for "unclosed". Date keys give CREATE_DATE greater than a
     * millisecond cutoff. Unrecognised keys, including "all" and null, return null.
     */
    private Condition getFilterCondition(String filter) {
        if ("solved".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 2);
            return condition;
        } else if ("closed".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 3);
            return condition;
        } else if ("unclosed".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS_NOT);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 3);
            return condition;
        } else if ("open".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 0);
            return condition;
        } else if ("on_hold".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 1);
            return condition;
        } else if ("solved".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue((short) 2);
            return condition;
        } else if ("last_week".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setProperty(Ticket.Property.CREATE_DATE);
            condition.setComparator(Condition.Comparator.GT);
            DateWrapper dr = new DateWrapper(new Date());
            dr = dr.addDays(-7);
            // The cutoff is now minus 7 days, in epoch milliseconds, so only tickets created after
            // that instant match. "last_month" below works the same way with 30 days.
            condition.setValue(dr.getTime());
            return condition;
        } else if ("last_month".equals(filter)) {
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setProperty(Ticket.Property.CREATE_DATE);
            condition.setComparator(Condition.Comparator.GT);
            DateWrapper dr = new DateWrapper(new Date());
            dr = dr.addDays(-30);
            condition.setValue(dr.getTime());
            return condition;
        }
        return null;
    }

    /**
     * Starts the search at the first page. A null condition leaves the config without properties,
     * so no "condition" property is sent.
     */
    private void doSubmit(TicketSearchCondition condition) {
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
        if (condition != null) {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("condition", condition);
            config.setProperties(props);
        }
        _loader.useLoadConfig(config);
        _loader.load();
    }

    /**
     * Same as loadTickets: it repeats the current load config.
     */
    public void loadHistory() {
        _loader.load();
    }

    /**
     * Builds a new ticket form and dialog on every call. The OK button submits the form, and a
     * successful submit reloads the grid through the detail panel before hiding the dialog.
     */
    private void createNewTicket() {
        TicketPanel ticketPanel = new TicketPanel() {

            @Override
            protected void submitCallback(Ticket ticket) {
                // Goes through the overridden reloadTickets, so a hidden tab calls refreshRequired
                // instead of loading.
                ticketWithDetailPanel.reloadTickets();
                confirmDialogNewTicket.setVisible(false);
            }

            @Override
            protected void onClosingWaitingDialog() {
                // Closing the waiting dialog also hides the add-ticket dialog.
                confirmDialogNewTicket.setVisible(false);
            }

        };
        ticketPanel.setDescEditorHeight(200);
        confirmDialogNewTicket = new ConfirmDialog(ticketPanel, true) {

            @Override
            public void doOk() {
                ticketPanel.doSubmit();
            }

        };
        // The header's apply-template tool is handed the dialog's OK button.
        confirmDialogNewTicket.getHeader().addTool(ticketPanel.createApplyTemplateTool(confirmDialogNewTicket.getOkButton()));

        confirmDialogNewTicket.setHeadingHtml(AppGlobal.getAppConstants().addTicket());
        confirmDialogNewTicket.setLayout(new FitLayout());
        // Auto-sizing is off so the fixed 800 x 510 size holds, while FitLayout makes the form
        // fill it.
        confirmDialogNewTicket.setAutoSize(false);
        confirmDialogNewTicket.setWidth(800);
        confirmDialogNewTicket.setHeight(510);
        confirmDialogNewTicket.show();
    }

}
