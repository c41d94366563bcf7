/*
 * Shows a paged, server-sorted grid of alerts, with a toolbar for filtering by date range and for
 * removing alerts: the checked rows, a single row, or everything in a chosen time range. The
 * constructor creates the paging toolbar first, then the top toolbar, then calls buildUI. buildUI
 * connects an RPC proxy for the alert service, a reader that wraps each Alert in an AlertModel,
 * and a loader bound to that paging toolbar. The date filter travels as "from" and "to" properties
 * on the loader's last load config, which is reused on later loads. Each removal path asks for a
 * yes/no confirmation first, then reloads the current page after the service replies.
 */
package com.allarel.web.client.alert;

import com.common.client.ui.CommonConstants;
import com.common.client.ui.DateRangeBox;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.PeriodField;
import com.common.client.ui.UIUtils;
import com.allarel.alert.Alert;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class AlertsViewPanel extends ContentPanel implements Refreshable{

    /**
     * Rows per page; handed to the paging toolbar, which applies it as the limit of each load.
     */
    private static final int PAGING_LIMIT = 50;
    private PagingToolBar _pagingToolBar;
    private BasePagingLoader<PagingLoadResult<AlertModel>> _loader;
    private Grid<AlertModel> _alertGrid;

    /**
     * _pagingToolBar is created before createToolBar and buildUI because listeners in the top
     * toolbar and the loader binding both use it; _loader is only assigned later, in buildUI.
     */
    public AlertsViewPanel()
    {
        setHeaderVisible(false);
        setLayout(new FitLayout());
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        setTopComponent(createToolBar());
        setBottomComponent(_pagingToolBar);
        setScrollMode(Style.Scroll.AUTO);
        buildUI();
    }

    /**
     * Builds the filter combo with its date range box and apply button, plus a split button: its
     * main click removes the checked rows, and its menu removes alerts within a date range.
     */
    private ToolBar createToolBar()
    {
        ToolBar toolBar = new ToolBar();
        toolBar.add(new Text(DesktopConstants.INSTANCE.show() + ": "));
        final SimpleComboBox<String> filterCombo = new SimpleComboBox<String>();

        filterCombo.add(AppGlobal.getConstants().all());
        filterCombo.add(AppGlobal.getConstants().range());

        filterCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        filterCombo.setWidth(80);
        filterCombo.setEditable(false);
        final Button applyButton = new Button(CommonConstants.INSTANCE.apply());
        final DateRangeBox rangeBox = new DateRangeBox();

        filterCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>(){

            @Override
            public void selectionChanged(SelectionChangedEvent<SimpleComboValue<String>> simpleComboValueSelectionChangedEvent) {
                String s = simpleComboValueSelectionChangedEvent.getSelectedItem().getValue();
                // Choosing the range option only reveals the date inputs; nothing reloads until
                // apply is pressed.
                if (AppGlobal.getConstants().range().equals(s))
                {
                    rangeBox.setVisible(true);
                    applyButton.setVisible(true);
                }
                else if (AppGlobal.getConstants().all().equals(s ))
                {
                    rangeBox.setVisible(false);
                    applyButton.setVisible(false);

                    // The null checks let this listener run before buildUI has created the loader,
                    // and before any load has produced a config.
                    if (_loader != null)
                    {
                        PagingLoadConfig config = (PagingLoadConfig) _loader.getLastConfig();
                        if (config != null)
                        {
                            // Removing the keys from the reused config drops the date filter from
                            // this and every later request; the refresh then reloads the current
                            // page unfiltered.
                            config.remove("from");
                            config.remove("to");
                            _pagingToolBar.refresh();
                        }
                    }
                }
            }
        });
        applyButton.addSelectionListener(new SelectionListener<ButtonEvent>(){
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                if (rangeBox.validate())
                {
                    // Stores the range on the loader's last config; because that config is reused,
                    // paging and refreshes keep sending the same from and to values.
                    PagingLoadConfig config = (PagingLoadConfig) _loader.getLastConfig();
                    config.set("from", rangeBox.getFrom());
                    config.set("to", rangeBox.getTo());
                    _pagingToolBar.refresh();
                }
            }
        });
        toolBar.add(filterCombo);
        toolBar.add(rangeBox);
        toolBar.add(applyButton);
        // Both start hidden because the default filter chosen below is the all option.
        rangeBox.setVisible(false);
        applyButton.setVisible(false);

        filterCombo.setSimpleValue(AppGlobal.getConstants().all());

        toolBar.add(new SeparatorToolItem());
        SplitButton removeItem = new SplitButton(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        Menu menu = new Menu();
        // Opens a modal window with its own DateRangeBox, separate from the filter's one. OK
        // validates the range, asks for confirmation, then removes every alert between from and to
        // on the server.
        MenuItem removeRange = new MenuItem(AppGlobal.getConstants().remove_range(), new SelectionListener<MenuEvent>()
        {
            @Override
            public void componentSelected(MenuEvent menuEvent)
            {
                final Window w = new Window();
                w.setHeadingHtml(AppGlobal.getConstants().remove_alerts_in_time_range());
                w.setModal(true);
                final DateRangeBox rangeBox = new DateRangeBox();
                rangeBox.setSpacing(10);
                w.add(rangeBox);
                w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>()
                {
                    @Override
                    public void componentSelected(ButtonEvent buttonEvent)
                    {
                        if (rangeBox.validate())
                        {
                            Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>()
                            {
                                public void handleEvent(MessageBoxEvent be)
                                {

                                    Button btn = be.getButtonClicked();

                                    // Only the yes button proceeds; any other answer leaves the
                                    // window open for another try.
                                    if ("yes".equals(btn.getItemId()))
                                    {
                                        ServiceProvider.getInstance().getAlertService().removeAlerts(rangeBox.getFrom(), rangeBox.getTo(), new LogoutCallback<Boolean>() {
                                            @Override
                                            public void doSuccess(Boolean aBoolean) {
                                                // Any successful reply closes the window and reloads
                                                // the current page.
                                                w.hide();
                                                _pagingToolBar.refresh();
                                            }
                                        });
                                    }
                                }
                            };
                            MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
                        }
                    }
                }));

                w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>()
                {
                    @Override
                    public void componentSelected(ButtonEvent buttonEvent) {
                        w.hide();
                    }
                }));

                w.setButtonAlign(Style.HorizontalAlignment.CENTER);
                w.setSize(300,115);
                w.show();
            }
        });
        removeRange.setIconStyle("icon-delete");
        menu.add(removeRange);
        removeItem.setMenu(menu);
        toolBar.add(removeItem);

        // The main part of the split button removes the checked rows; with no grid yet, or nothing
        // checked, the click does nothing.
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>(){

            @Override
            public void componentSelected(ButtonEvent event)
            {
                if (_alertGrid == null || _alertGrid.getSelectionModel().getSelectedItems().size() == 0)
                {
                    return;
                }

                Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>()
                {
                    public void handleEvent(MessageBoxEvent be)
                    {

                        Button btn = be.getButtonClicked();

                        if ("yes".equals(btn.getItemId()))
                        {
                            // The selection is read again when yes is clicked, so it reflects the
                            // rows checked at that moment.
                            List<AlertModel> models = _alertGrid.getSelectionModel().getSelectedItems();
                            List<Alert> alertList = new ArrayList<Alert>();
                            for (AlertModel model : models)
                            {
                                alertList.add(model.getAlert());
                            }
                            removeAlertsItem(alertList);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
            }
        });

        return toolBar;
    }

    /**
     * Builds the data pipeline: proxy (service call) to reader (Alert to AlertModel) to loader to
     * store to grid, and binds the loader to the paging toolbar.
     */
    private void buildUI()
    {
        // proxy
        RpcProxy proxy = new RpcProxy<PagingLoadResult<Alert>>()
        {
            @Override
            protected void load(Object pagingLoadConfig,
                                final AsyncCallback<PagingLoadResult<Alert>> pagingLoadResultAsyncCallback)
            {

                // The load config carries offset, limit, sort and any from/to filter straight to
                // the service.
                ServiceProvider.getInstance().getAlertService().getAlerts((PagingLoadConfig)pagingLoadConfig, new LogoutCallback<PagingLoadResult<Alert>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<Alert> o) {
                       pagingLoadResultAsyncCallback.onSuccess(o);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        // The LogoutCallback's own failure handling runs first, then the loader is
                        // told, so its load ends with a failure.
                        super.onFailure(caught);
                        pagingLoadResultAsyncCallback.onFailure(caught);
                    }
                });
            }
        };

        // loader
        _loader = new BasePagingLoader<PagingLoadResult<AlertModel>>(proxy, new DataReader<PagingLoadResult<AlertModel>>()
        {
            @Override
            public PagingLoadResult<AlertModel> read(Object loadConfig, Object data)
            {
                // Keeps the server's offset and total length so the paging toolbar can count
                // pages: offset 100, total 230 and limit 50 show page 3 of 5.
                PagingLoadResult<Alert> result = (PagingLoadResult)data;
                List<Alert> alerts = result.getData();
                List<AlertModel> models = new ArrayList<AlertModel>();
                for (Alert device : alerts)
                {
                    models.add(new AlertModel(device));
                }
                return new BasePagingLoadResult<AlertModel>(models, result.getOffset(), result.getTotalLength());
            }
        });

        // Reusing the config is what carries the from/to filter and the sort across page changes
        // and refreshes.
        _loader.setReuseLoadConfig(true);
        // Sorting happens on the server, starting with the newest timestamp first; the sort field
        // matches the timestamp column's id.
        _loader.setRemoteSort(true);
        _loader.setSortField("timestamp");
        _loader.setSortDir(Style.SortDir.DESC);

        CheckBoxSelectionModel<AlertModel> cbsm = new CheckBoxSelectionModel<AlertModel>();

        ListStore<AlertModel> store = new ListStore<AlertModel>(_loader);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(cbsm.getColumn());
        ColumnConfig column = new ColumnConfig("timestamp", AppGlobal.getConstants().timestamp(), 150);
        column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(column);

        configs.add(new ColumnConfig("source", AppGlobal.getConstants().source(), 200));

        column = new ColumnConfig("comments", AppGlobal.getConstants().comments(), 260);
        // Marked unsortable, so the server is never asked to sort by comments.
        column.setSortable(false);
        configs.add(column);

        RowAction delAction = getDelRowAction();
        configs.add(delAction);

        ColumnModel cm = new ColumnModel(configs);

        _alertGrid = new Grid<AlertModel>(store, cm);

        // The checkbox model must be both the selection model and a plugin for its checkbox column
        // to work.
        _alertGrid.setSelectionModel(cbsm);
        _alertGrid.addPlugin(cbsm);
        _alertGrid.addPlugin(delAction);

        _alertGrid.setLoadMask(true);

        _alertGrid.setAutoExpandColumn("comments");
        _alertGrid.setStripeRows(true);

        // After binding, refresh() and first() on the toolbar reload through this loader.
        _pagingToolBar.bind(_loader);

        UIUtils.fixPaging(_pagingToolBar, _loader);
        // The insert index is computed anew each time. With n items, the separator goes in at n-2;
        // the PeriodField then goes in at n-1, directly after the separator and still before the
        // last two items. Its scheduled action reloads the current page.
        _pagingToolBar.insert(new SeparatorToolItem(), _pagingToolBar.getItemCount() - 2);
        _pagingToolBar.insert(new PeriodField() {
            @Override
            public void doExecuteSchedule() {
                _pagingToolBar.refresh();
            }
        }, _pagingToolBar.getItemCount() - 2);
        add(_alertGrid);
    }

    /**
     * Builds the per-row delete icon: a click takes the AlertModel of the clicked row from the
     * store, asks for confirmation, then removes just that alert.
     */
    private RowAction getDelRowAction()
    {
        return new RowAction("./img/task/delete.gif")
         {
             @Override
             public void onClick(GridEvent ge)
             {
                final AlertModel model = (AlertModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>()
                {
                    public void handleEvent(MessageBoxEvent ce)
                    {
                        Button btn = ce.getButtonClicked();

                        if ("yes".equals(btn.getItemId()))
                        {
                            final List<Alert> alerts = new ArrayList<Alert>();
                            alerts.add(model.getAlert());
                            removeAlertsItem(alerts);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);

             }
        };
    }

    /**
     * Sends only the ids to the service. A true reply reloads the current page; false shows a
     * failure message and leaves the grid as it is.
     */
    private void removeAlertsItem(List<Alert> alerts)
    {
        final List<Long> ids = new ArrayList<Long>();
        for (Alert alert : alerts)
        {
            ids.add(alert.getId());
        }
        ServiceProvider.getInstance().getAlertService().removeAlerts(ids, new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean)
            {
                if (aBoolean)
                {
                    refresh();
                }
                else
                {
                    MessageBox.alert(AppGlobal.getConstants().failure(), "Error occured. ", null);
                }
            }
        });
    }

    /**
     * Reloads the current page with the last config, keeping the filter, sort and offset.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }

    /**
     * Loads the first page, which starts the very first load of the grid.
     */
    public void loadData() {
        _pagingToolBar.first();
    }
}
