/*
 * Builds the GXT grids for the desktop client: two paged grids of deployments and one grid of
 * devices. Each deployment grid has the same pipeline: an RpcProxy asks the task service for a
 * page of Deployment objects, getDeploymentDataReader wraps each one as a DeployModel BeanModel,
 * and a BasePagingLoader drives the store and is bound to the caller's PagingToolBar. Edit and
 * delete icons are RowAction columns that are also registered as grid plugins, next to a checkbox
 * selection column. After a successful edit, delete or device change, the callbacks refresh that
 * same PagingToolBar so the current page reloads from the server.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.task.Deployment;
import com.allarel.task.Task4Agent;
import com.allarel.web.client.install.InstallSoftwareWizardPanel;
import com.allarel.web.client.inventory.AddDevicePanel;
import com.allarel.web.client.inventory.DeviceDetailsWindow;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.client.task.TaskGridCellRenderCreator;
import com.allarel.web.client.task.TaskWizardWindow;
import com.allarel.web.client.ticket.AssetTicketPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static factory and helper methods and holds no instance state, so every grid and
 * callback it builds is independent apart from the PagingToolBar the caller passes in.
 */
public class GridCreator {
    /**
     * Only the button whose item id is "yes" starts a deletion. Any other answer, such as "no" or
     * closing the box, does nothing. The grid is not edited locally; the row disappears only when
     * the toolbar refresh reloads the page.
     */
    private static Listener<MessageBoxEvent> getRemoveConfirmListener(final GridEvent ge, final PagingToolBar pagingToolBar) {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button b = event.getButtonClicked();
                // The constant is on the left, so a button with a null item id just fails the
                // test.
                if ("yes".equals(b.getItemId())) {
                    // The row is looked up from the event's grid and row index when the user
                    // answers, not when the icon is clicked. A null model at that index skips the
                    // call.
                    BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                    if (bm != null) {
                        DeployModel m = (DeployModel) bm.getBean();
                        // Deletes on the server by deployment ID. The refresh runs only on success
                        // and only when a toolbar was supplied.
                        ServiceProvider.getInstance().getTaskService().deleteDeployment(m.getDeploymentID(), new LogoutCallback<String>() {
                            public void doSuccess(String s) {
                                if (pagingToolBar != null) {
                                    pagingToolBar.refresh();
                                }
                            }
                        });
                    }}
            }
        };
    }

    /**
     * Appends the four deployment columns in the order name, status, owner, last modified.
     * createDeployGrid uses this method. createInstallGrid builds the same four columns inline but
     * swaps in its own clickable status renderer.
     */
    private static void fillTaskColumnConfigs(List<ColumnConfig> configs) {
        ColumnConfig columnConfig = new ColumnConfig("deployName", AppGlobal.getConstants().name(), 120);
        configs.add(columnConfig);
        columnConfig = new ColumnConfig("status", AppGlobal.getConstants().status(), 80);
        // Status is drawn by a renderer rather than shown as a plain field, so remote sorting on
        // it is turned off.
        columnConfig.setSortable(false);
        columnConfig.setRenderer(TaskGridCellRenderCreator.createDeployGridCellStatusRender());
        configs.add(columnConfig);
        columnConfig = new ColumnConfig("owner", AppGlobal.getConstants().created_by(), 180);
        configs.add(columnConfig);
        columnConfig = new ColumnConfig("lastModified", AppGlobal.getConstants().last_modified(), 160);
        // lastModified is shown in the app-wide date-time format. It is also the loader's initial
        // remote sort field.
        columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(columnConfig);
    }

    /**
     * The delete icon action is shared by both deployment grids. A click only opens a confirmation
     * box, and the deletion itself happens in getRemoveConfirmListener.
     */
    private static RowAction getRemoveTaskRowAction(final PagingToolBar pagingToolBar) {
        RowAction removeTaskAction = new RowAction("./img/task/delete.gif") {
            public void onClick(GridEvent ge) {
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), getRemoveConfirmListener(ge, pagingToolBar));
            }
        };
        return removeTaskAction;
    }


    /**
     * The pagingToolBar must be non-null, because it is bound to the loader directly below. The
     * edit and delete callbacks also null-check it before they refresh.
     */
    public static Grid<BeanModel> createInstallGrid(final PagingToolBar pagingToolBar) {
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The checkbox column is added first so it is the leftmost column. The same selection
        // model must also be set on the grid and added as a plugin further down.
        configs.add(selectionModel.getColumn());
        ColumnConfig columnConfig = new ColumnConfig("deployName", AppGlobal.getConstants().name(), 120);
        configs.add(columnConfig);
        ColumnConfig statusColumn = new ColumnConfig("status", AppGlobal.getConstants().status(), 80);
        statusColumn.setSortable(false);
        // Returns a GWT HTML widget rather than a string so the cell can carry a click listener.
        statusColumn.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel beanModel, String s, ColumnData columnData, int i, int i1, ListStore<BeanModel> beanModelListStore, Grid<BeanModel> grid) {
                final DeployModel tm = (DeployModel) beanModel.getBean();
                // The numeric status chooses the icon and the color, while the text comes
                // separately from the model. A null text becomes empty so that escaping and
                // appending get a string.
                int status = tm.getDeployment().getStatus();
                String statusText = tm.getStatus();
                if (null == statusText) {
                    statusText = "";
                }
                // Two non-breaking spaces separate the status icon from the text. For example, for
                // a given status the cell shows the icon, a gap, then the escaped status text
                // inside a colored span.
                String img = TaskGridCellRenderCreator.getStatusImgUrl(status) + "&nbsp;&nbsp;";
                StringBuilder sb = new StringBuilder();
                sb.append("<span class=\"task-status\" style=\"cursor:pointer; color:");
                sb.append(TaskGridCellRenderCreator.getStatusStyle(status)).append("\" ");
                sb.append(">");
                // Only the status text is HTML-escaped. The icon markup and the color value are
                // inserted exactly as TaskGridCellRenderCreator returns them.
                sb.append(img).append(SafeHtmlUtils.htmlEscape(statusText));
                sb.append("</span>");

                HTML html = new HTML(sb.toString());
                // Each click builds a new modal 400x300 window with one label per Task4Agent: the
                // agent name is the label and its error message is the value. An empty task list
                // gives an empty window.
                html.addClickListener(new ClickListener() {
                    public void onClick(Widget widget) {
                        LayoutContainer c = new LayoutContainer();
                        c.setStyleAttribute("padding", "10");
                        FormLayout layout = new FormLayout();
                        layout.setLabelWidth(150);
                        c.setLayout(layout);
                        c.setScrollMode(Style.Scroll.AUTO);
                        List<Task4Agent> status = tm.getDeployment().getTasksStatus();
                        for (Task4Agent s : status) {
                            LabelField field = new LabelField();
                            field.setLabelSeparator(": ");
                            field.setFieldLabel(s.getAgentName());
                            field.setValue(s.getErrorMessage());
                            c.add(field);
                        }

                        Window w = new Window();
                        String deployName = tm.getDeployName();
                        // The heading is the deployment_status text, then " - ", then the escaped
                        // deploy name. A null name is concatenated as the literal text "null".
                        w.setHeadingHtml(AppGlobal.getConstants().deployment_status() + " - " + (deployName == null ? null : SafeHtmlUtils.htmlEscape(deployName)));
                        w.add(c);
                        w.setSize(400, 300);
                        w.setModal(true);
                        w.show();
                    }
                });
                return html;
            }
        });
        configs.add(statusColumn);
        columnConfig = new ColumnConfig("owner", AppGlobal.getConstants().created_by(), 180);
        configs.add(columnConfig);
        columnConfig = new ColumnConfig("lastModified", AppGlobal.getConstants().last_modified(), 160);
        columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(columnConfig);

        // Reads the DeployModel behind the clicked row and opens the install/uninstall wizard for
        // it. doEditInstallTask ignores a null model.
        RowAction editAct = new RowAction("./img/task/icon_edit.gif") {
            public void onClick(GridEvent ge) {
                DeployModel taskModel = (DeployModel) ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                doEditInstallTask(taskModel, pagingToolBar);
            }
        };
        configs.add(editAct);

        RowAction delAct = getRemoveTaskRowAction(pagingToolBar);
        configs.add(delAct);

        // Passes GXT's load config straight to the task service with the short code 2
        // (createDeployGrid passes 0). It hands back the raw PagingLoadResult of Deployment
        // objects, and the loader's reader converts them into BeanModels.
        RpcProxy<PagingLoadResult<BeanModel>> proxy = new RpcProxy<PagingLoadResult<BeanModel>>() {
            @Override
            protected void load(Object o, final AsyncCallback asyncCallback) {
                com.allarel.web.client.ServiceProvider.getInstance().getTaskService().getDeployments((short) 2, (PagingLoadConfig) o,
                        new LogoutCallback<PagingLoadResult<Deployment>>() {
                            @Override
                            public void doSuccess(PagingLoadResult<Deployment> deploymentPagingLoadResult) {
                                asyncCallback.onSuccess(deploymentPagingLoadResult);
                            }
                        });
            }
        };
        // The reader turns each Deployment into a DeployModel BeanModel, so the column ids resolve
        // against DeployModel's properties.
        BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, getDeploymentDataReader());
        //to enable remote sorting
        loader.setRemoteSort(true);
        // The first load is sorted by lastModified in descending order, newest first. Later header
        // clicks re-sort on the server because remote sort is on.
        loader.setSortField("lastModified");
        loader.setSortDir(Style.SortDir.DESC);
        // Binding makes the toolbar's page buttons and refresh issue loads through this loader.
        // UIUtils.fixPaging is then applied to the same pair.
        pagingToolBar.bind(loader);
        UIUtils.fixPaging(pagingToolBar, loader);
        // The store is filled only through the loader. This method sets up loading but never
        // starts a load itself.
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        // The name column takes up any spare grid width.
        grid.setAutoExpandColumn("deployName");
        grid.setSelectionModel(selectionModel);
        // The checkbox model and both row actions are columns and are also registered as plugins
        // so they can attach to the grid once it renders. GXT's CheckBoxSelectionModel needs this
        // for its checkboxes to respond.
        grid.addPlugin(selectionModel);
        grid.addPlugin(editAct);
        grid.addPlugin(delAct);
        grid.setLoadMask(true);
        grid.setStripeRows(true);
        // Turns on quick tooltips for elements inside the grid.
        new QuickTip(grid);
        return grid;
    }

    /**
     * Shared by both deployment grids and public for other callers. Every object in a result must
     * be a Deployment, or the cast fails. The DeployModel wrapper is turned into a BeanModel by
     * the BeanModelLookup factory for DeployModel, whose bean properties back the column ids.
     */
    public static DataReader getDeploymentDataReader() {
        DataReader reader = new PagingReader<BeanModel>() {
            @Override
            public BeanModel getModelByObject(Serializable obj) {
                DeployModel m = new DeployModel((Deployment) obj);
                return BeanModelLookup.get().getFactory(DeployModel.class).createModel(m);
            }
        };
        return reader;
    }

    /**
     * Uses the same loader, sorting and plugin setup as createInstallGrid, but with the shared
     * column set and the shared status renderer. Its edit icon opens TaskWizardWindow, and it
     * requests deployments with the short code 0. The pagingToolBar must be non-null for the bind
     * call.
     */
    public static Grid<BeanModel> createDeployGrid(final PagingToolBar pagingToolBar) {
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(selectionModel.getColumn());

        fillTaskColumnConfigs(configs);

        RowAction editAct = new RowAction("./img/task/icon_edit.gif") {
            public void onClick(GridEvent ge) {
                DeployModel taskModel = (DeployModel) ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                // Opens the general deployment wizard rather than the install wizard used by
                // createInstallGrid.
                doEditTask(taskModel, pagingToolBar);
            }
        };
        configs.add(editAct);

        RowAction delAct = getRemoveTaskRowAction(pagingToolBar);
        configs.add(delAct);

        // The raw PagingLoadResult type lets the PagingLoadResult of Deployment objects pass to
        // the loader without conversion.
        RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
            @Override
            protected void load(Object o, final AsyncCallback<PagingLoadResult> asyncCallback) {
                ServiceProvider.getInstance().getTaskService().getDeployments((short) 0, (PagingLoadConfig) o,
                        new LogoutCallback<PagingLoadResult<Deployment>>() {
                            @Override
                            public void doSuccess(PagingLoadResult<Deployment> deploymentPagingLoadResult) {
                                asyncCallback.onSuccess(deploymentPagingLoadResult);
                            }
                        });
            }
        };
        // From here on the setup matches createInstallGrid step for step, so any change to
        // sorting, paging or plugins belongs in both methods.
        BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, getDeploymentDataReader());
        //to enable remote sorting
        loader.setRemoteSort(true);
        loader.setSortField("lastModified");
        loader.setSortDir(Style.SortDir.DESC);
        pagingToolBar.bind(loader);
        UIUtils.fixPaging(pagingToolBar, loader);
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        grid.setAutoExpandColumn("deployName");
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        grid.addPlugin(editAct);
        grid.addPlugin(delAct);
        grid.setLoadMask(true);
        grid.setStripeRows(true);
        new QuickTip(grid);
        return grid;
    }

    /**
     * A null model returns without opening anything. The 800x500 modal window hosts an
     * InstallSoftwareWizardPanel loaded with the row's Deployment, with null as its first
     * argument. On success the window hides and the list refreshes. On failure only an alert is
     * shown and the window stays open. Cancel just hides it.
     */
    private static void doEditInstallTask(DeployModel taskModel, final PagingToolBar pagingToolBar) {
        if (null == taskModel) {
            return;
        }
        final Window w = new Window();
        w.setSize(800, 500);
        w.setLayout(new FitLayout());
        w.setStyleName("task-wizard");
        w.setModal(true);
        w.setHeadingHtml("Task for Installing/Uninstalling Software");
        w.add(new InstallSoftwareWizardPanel(null, taskModel.getDeployment()) {
            @Override
            public void doOnSucceeded() {
                w.hide();
                if (null != pagingToolBar) {
                    pagingToolBar.refresh();
                }
            }

            @Override
            public void doOnFailured() {
                MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_update(), null);
            }

            public void onCancel(final String currentID) {
                w.hide();
            }
        });
        w.show();
    }

    /**
     * A null model returns without opening anything. Otherwise a TaskWizardWindow opens on the
     * row's Deployment. Success shows an info box and refreshes the toolbar if one is present, and
     * failure shows an alert.
     */
    private static void doEditTask(DeployModel taskModel, final PagingToolBar pagingToolBar) {
        if (null == taskModel) {
            return;
        }
        TaskWizardWindow window = new TaskWizardWindow(AppGlobal.getConstants().modify_deployment_wizard(), taskModel.getDeployment()) {
            @Override
            public void doOnSucceeded() {
                MessageBox.info(AppGlobal.getConstants().success(), AppGlobal.getConstants().modified_successfully(), null);
                if (null != pagingToolBar) {
                    pagingToolBar.refresh();
                }
            }

            @Override
            public void doOnFailured() {
                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_update(), null);
            }
        };
        window.show();
    }

    /**
     * Unlike the deployment grids, the caller supplies the store, so this method creates no proxy
     * or loader and binds nothing. Loading and paging are the caller's job, and the toolbar is
     * used only to refresh after a change. The name column is a hyperlink: manual devices open an
     * editable dialog and other devices open a read-only computer details window.
     */
    public static Grid<DeviceModel> createDeviceGrid(final ListStore<DeviceModel> store,
                                                     final PagingToolBar pagingToolBar) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        CheckBoxSelectionModel<DeviceModel> sm = new CheckBoxSelectionModel<DeviceModel>();
        configs.add(sm.getColumn());

        HyperlinkColumnConfig namecolumn = new HyperlinkColumnConfig("name", AppGlobal.getConstants().name(), 200) {
            public void linkClicked(GridEvent event) {
                int row = event.getRowIndex();
                // Resolves the clicked row through the store passed in, using the event's row
                // index.
                final DeviceModel data = store.getAt(row);
                final Device device = data.getDevice();

                // Manual devices are edited in a dialog. Device types are fetched first because
                // AddDevicePanel needs them, so the dialog is built only after that call succeeds.
                if (device.isManual()) {
                    ServiceProvider.getInstance().getInventoryService().getDeviceTypes(new LogoutCallback<List<DeviceType>>() {
                        public void doSuccess(List<DeviceType> deviceTypes) {
                            final Dialog d = new Dialog();
                            d.setModal(true);
                            d.setHeadingHtml(AppGlobal.getConstants().device());
                            // "okcancel" makes GXT create buttons with the ids "ok" and "cancel",
                            // which getButtonById fetches below to attach listeners.
                            d.setButtons("okcancel");
                            d.setSize(660, 500);
                            d.setLayout(new FitLayout());
                            d.setScrollMode(Style.Scroll.AUTO);

                            final AddDevicePanel panel = new AddDevicePanel(device, deviceTypes);
                            TabPanel tabPanel = new TabPanel();
                            TabItem tabDevice = new TabItem(AppGlobal.getConstants().general());
                            tabDevice.setLayout(new FitLayout());
                            tabDevice.add(panel);

                            tabPanel.add(tabDevice);

                            TabItem tabTickets = new TabItem(AppGlobal.getConstants().tickets());
                            tabTickets.setLayout(new FitLayout());
                            final AssetTicketPanel assetTicketPanel = new AssetTicketPanel(device);
                            tabTickets.add(assetTicketPanel);

                            tabPanel.add(tabTickets);

                            // Tickets load lazily, each time the tickets tab is selected, so
                            // reselecting the tab reloads them.
                            tabTickets.addListener(Events.Select, new Listener<ComponentEvent>() {
                                public void handleEvent(ComponentEvent componentEvent) {
                                    assetTicketPanel.loadTickets();
                                }
                            });

                            d.add(tabPanel);
                            d.setButtonAlign(Style.HorizontalAlignment.CENTER);
                            Button ok = d.getButtonById("ok");
                            ok.addSelectionListener(new SelectionListener<ButtonEvent>() {
                                public void componentSelected(ButtonEvent event) {
                                    // If validation fails, the dialog stays open and no server
                                    // call is made.
                                    if (!panel.validate()) {
                                        return;
                                    }
                                    // Saves the device the panel rebuilds from its fields, not the
                                    // original row object.
                                    Device device = panel.getDevice();
                                    ServiceProvider.getInstance().getInventoryService().modifyDevice(device, new LogoutCallback<Boolean>() {
                                        public void doSuccess(Boolean aBoolean) {
                                            // The dialog closes whatever the result. True
                                            // refreshes the list, and false shows the failure
                                            // alert.
                                            d.hide();
                                            if (aBoolean) {
                                                if (null != pagingToolBar) {
                                                    pagingToolBar.refresh();
                                                }
                                            } else {
                                                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null);
                                            }
                                        }
                                    });
                                }
                            });
                            Button cancel = d.getButtonById("cancel");
                            cancel.addSelectionListener(new SelectionListener<ButtonEvent>() {
                                public void componentSelected(ButtonEvent event) {
                                    d.hide();
                                }
                            });
                            d.show();
                        }
                    });
                } else {
                    // Devices that are not manual are loaded as a full Computer by id and shown in
                    // a DeviceDetailsWindow, which is also given the inventory service.
                    ServiceProvider.getInstance().getInventoryService().getComputer(device.getId(), new LogoutCallback<Computer>() {
                        public void doSuccess(Computer computer) {
                            DeviceDetailsWindow w = new DeviceDetailsWindow(computer, ServiceProvider.getInstance().getInventoryService());
                            w.show();
                        }
                    });
                }
            }
        };
        configs.add(namecolumn);

        ColumnConfig column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);
        configs.add(column);

        column = new ColumnConfig("type", AppGlobal.getConstants().device_type(), 100);
        configs.add(column);

        column = new ColumnConfig("ip", AppGlobal.getConstants().ip_address(), 100);
        // IP address sorting is turned off; the other data columns keep the default.
        column.setSortable(false);
        configs.add(column);

        column = new ColumnConfig("last_scan", AppGlobal.getConstants().last_scan(), 120);
        column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(column);

        // When ClientState's demoCheck returns false, the click ends before any confirmation
        // appears.
        RowAction removeDeviceAction = new RowAction("./img/task/delete.gif") {
            public void onClick(final GridEvent ge) {
                if (!ClientState.getInstance().demoCheck()) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(), new Listener<MessageBoxEvent>() {
                            public void handleEvent(MessageBoxEvent event) {
                                if (event.getButtonClicked().getItemId().equals("yes")) {
                                    // The row is resolved when the user answers. Its single device
                                    // id is wrapped in a list because removeSelectedDevices takes
                                    // a list.
                                    DeviceModel selectedModel = (DeviceModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                                    List<Long> deviceIDs = new ArrayList<Long>();
                                    deviceIDs.add(selectedModel.getDevice().getId());
                                    removeSelectedDevices(deviceIDs, pagingToolBar);
                                }
                            }
                        });
            }
        };
        configs.add(removeDeviceAction);
        // The order of the entries in configs is the column order on screen: checkbox, name,
        // manufacturer, type, IP, last scan, then the delete icon.
        ColumnModel cm = new ColumnModel(configs);

        Grid<DeviceModel> grid = new Grid<DeviceModel>(store, cm);
        grid.setSelectionModel(sm);
        grid.addPlugin(sm);
        // The hyperlink column and the delete action must be plugins to receive clicks, in the
        // same way as the row actions in the deployment grids.
        grid.addPlugin(namecolumn);
        grid.addPlugin(removeDeviceAction);

        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        grid.setLoadMask(true);
        return grid;
    }

    /**
     * Sends all ids in one removal call. True refreshes the list if a toolbar was given, and false
     * shows an alert with the failure title and an empty message.
     */
    private static void removeSelectedDevices(final List<Long> deviceIDs,
                                       final PagingToolBar pagingToolBar) {

        ServiceProvider.getInstance().getInventoryService().removeDevice(deviceIDs, new LogoutCallback<Boolean>() {
            public void doSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    if (null != pagingToolBar) {
                        pagingToolBar.refresh();
                    }
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(), "", null);
                }
            }
        });
    }


}
