/*
 * Shows remote-shutdown deployments in a paged, server-sorted grid and lets the user add, edit or
 * remove them. The grid's loader pulls deployment pages through the task service, keeps only those
 * whose first task is a remote shutdown, and wraps each one in a DeployModelRemoteShutdown for the
 * bean reader. Toolbar and row actions call the service and, on a "succeed" reply, refresh the
 * paging toolbar, which reloads the current page. Adding and editing share one modal three-step
 * wizard backed by an AddTaskRemoteShutdownPanel kept in a field. buildContent must run before
 * postShowContent or refresh, since it creates the grid and the toolbar.
 */
package com.allarel.web.client.task;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.PeriodField;
import com.common.client.ui.UIUtils;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRemoteShutdown;
import com.allarel.web.client.AddTaskRemoteShutdownPanel;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.TaskServiceAsync;
import com.allarel.web.client.WizardPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class TaskRemoteShutdownPanel extends TaskContentPanel {
    /**
     * Bean property names used as column ids; the column loop runs over this array's length and
     * pairs each entry with COLUMN_DISPLAY and COLUMN_WIDTH by index.
     */
    public static final String[] COLUMN_NAME = new String[] { "deployName", "operation", "lastRuntime", "nextRuntime", "frequency", "status" };
    public static final String[] COLUMN_DISPLAY = new String[] { AppGlobal.getConstants().name(), AppGlobal.getConstants().operation(), AppGlobal.getConstants().last_run_time(), AppGlobal.getConstants().next_run_time(), AppGlobal.getConstants().frequency(), AppGlobal.getConstants().status() };
    public static final int[] COLUMN_WIDTH = { 120, 100, 120, 120, 100, 100, 100 };
    /**
     * Replaced each time the wizard opens; the wizard callbacks read whichever instance is
     * current.
     */
    private AddTaskRemoteShutdownPanel _addPanel;
    private Grid<BeanModel> _taskTable;
    private PagingToolBar _pagingToolBar;
    public static final int PAGE_LIMIT = 50;
    /**
     * Wizard card ids in step order; onNext moves from index 0 to 1, then to 2.
     */
    private static String[] steps = { "operationContainer", "computerContainer", "scheduleContainer" };

    public TaskRemoteShutdownPanel(TaskServiceAsync service) {
        super(service);
    }

    public void createBody() {
        setBodyBorder(false);

        add(createBodyPanel());
    }

    private ContentPanel createBodyPanel() {
        ContentPanel bodyPanel = new ContentPanel(new FitLayout());
        bodyPanel.setHeaderVisible(false);
        bodyPanel.setStyleName("task-remoteshutdown-panel");

        ToolBar toolBar = new ToolBar();
        Button itemAdd = new Button(AppGlobal.getConstants().add());
        itemAdd.setIconStyle("icon-add");
        itemAdd.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Null means a new deployment: the window gets the add heading and the wizard
                // starts empty.
                TaskRemoteShutdownPanel.this.createAddPanel(null);
            }
        });
        Button itemRemove = new Button(AppGlobal.getConstants().remove());
        itemRemove.setIconStyle("icon-delete");
        itemRemove.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Only checked rows are removed; with none checked the button does nothing and no
                // dialog appears.
                final List<BeanModel> selected = TaskRemoteShutdownPanel.this._taskTable.getSelectionModel().getSelectedItems();
                if ((selected != null) && (selected.size() > 0)) {
                    final Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
                        public void handleEvent(MessageBoxEvent event) {
                            Button btn = event.getButtonClicked();
                            // The confirm box identifies its buttons by item id; any answer other
                            // than yes leaves the deployments untouched.
                            if ("yes".equals(btn.getItemId())) {
                                List<Long> selectedIDs = new ArrayList<Long>();
                                for (BeanModel bm : selected) {
                                    // The ids are gathered only after confirmation, from the rows
                                    // checked when the button was pressed, and are sent in a
                                    // single deleteDeployments call.
                                    selectedIDs.add(Long.valueOf(((DeployModelRemoteShutdown)bm.getBean()).getDeploymentID()));
                                }

                                TaskRemoteShutdownPanel.this._service.deleteDeployments(selectedIDs, new LogoutCallback<String>() {
                                    public void doSuccess(String s) {
                                        // Any reply other than the literal succeed is shown in a
                                        // popup with the server's text, and the grid is not
                                        // reloaded.
                                        if ("succeed".equals(s))
                                            TaskRemoteShutdownPanel.this._pagingToolBar.refresh();
                                        else {
                                            Info.display("<font size=1 color=red>Failed to remove deploys</font>", "" + s);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), l);
                }
            }
        });
        toolBar.add(itemAdd);
        toolBar.add(itemRemove);
        bodyPanel.setTopComponent(toolBar);

        // The outer panel fits its single child, so the body panel fills the whole content area.
        setLayout(new FitLayout());
        bodyPanel.add(createTaskTable(), getStyleData());
        return bodyPanel;
    }

    private ContentPanel createTaskTable() {
        ContentPanel panel = new ContentPanel(new FitLayout());
        panel.setScrollMode(Style.Scroll.AUTO);
        panel.setHeaderVisible(false);
        panel.setBodyBorder(false);

        RpcProxy<PagingLoadResult<Deployment>> proxy = new RpcProxy<PagingLoadResult<Deployment>>() {
            public void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Deployment>> callback) {
                // The short value 1 is passed through unchanged with the paging and sort config;
                // only the doSuccess path hands the page back to the loader's callback.
                TaskRemoteShutdownPanel.this._service.getDeployments((short)1, (PagingLoadConfig)loadConfig, new LogoutCallback<PagingLoadResult<Deployment>>() {
                    public void doSuccess(PagingLoadResult<Deployment> o) {
                        callback.onSuccess(o);
                    }
                });
            }
        };
        BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader(
                                                                                    proxy, new BeanModelReader() {
            public ListLoadResult<ModelData> read(Object config, Object data) {
                BasePagingLoadResult<Deployment> result = (BasePagingLoadResult<Deployment>)data;

                List<DeployModelRemoteShutdown> tmList = new ArrayList<DeployModelRemoteShutdown>();
                List<Deployment> rst = result.getData();
                for (Deployment d : rst) {
                    // Only the first task of each deployment decides whether it is listed; a
                    // deployment whose first task is of another type is skipped.
                    Task task = d.getTasks().get(0);
                    if (!(task instanceof TaskRemoteShutdown)) continue;
                    DeployModelRemoteShutdown tm = new DeployModelRemoteShutdown(d);
                    tmList.add(tm);
                }

                // The filtered list keeps the server's offset and total length, so the toolbar
                // counts pages from the server totals. For example, a page of 50 with 3
                // deployments of another type shows 47 rows while the total stays as reported.
                BasePagingLoadResult<DeployModelRemoteShutdown> pm = new BasePagingLoadResult(tmList, result.getOffset(), result.getTotalLength());

                // The base reader then wraps each DeployModelRemoteShutdown as a BeanModel, which
                // is why the row handlers cast getBean() to that type.
                return super.read(config, pm);
            }
        });
        // Sorting is done on the server: the loader sends the sort field and direction with each
        // page request, starting with deployName ascending.
        loader.setRemoteSort(true);
        loader.setSortField("deployName");
        loader.setSortDir(Style.SortDir.ASC);
        ListStore<BeanModel> store = new ListStore(loader);
        CheckBoxSelectionModel<BeanModel> selectionMode = new CheckBoxSelectionModel();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The checkbox column comes first, so column positions in configs are shifted by one
        // against COLUMN_NAME.
        configs.add(selectionMode.getColumn());

        int n = COLUMN_NAME.length;
        for (int i = 0; i < n; ++i) {
            ColumnConfig columnConfig = new ColumnConfig(COLUMN_NAME[i], COLUMN_DISPLAY[i], COLUMN_WIDTH[i]);
            // Status gets a custom renderer, operation and frequency cannot be sorted, and both
            // run-time columns use the app-wide date-time format.
            if ("status".equals(COLUMN_NAME[i])) {
                columnConfig.setRenderer(TaskGridCellRenderCreator.createDeployGridCellStatusRender());
            }
            if ((("operation".equals(COLUMN_NAME[i])) || ("frequency".equals(COLUMN_NAME[i])))) {
                columnConfig.setSortable(false);
            }
            if ((("lastRuntime".equals(COLUMN_NAME[i])) || ("nextRuntime".equals(COLUMN_NAME[i])))) {
                columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
            }
            configs.add(columnConfig);
        }
        ColumnModel columnModel = new ColumnModel(configs);

        RowAction editAction = new RowAction("./img/task/icon_edit.gif") {
            public void onClick(GridEvent be) {
                // The row is looked up in the store by the clicked row index; editing opens the
                // same wizard as Add, filled with that row's deployment.
                BeanModel bm = (BeanModel)be.getGrid().getStore().getAt(be.getRowIndex());
                if ((TaskRemoteShutdownPanel.this._service != null) && (bm != null) && (bm.getBean() != null)) {
                    DeployModelRemoteShutdown model = (DeployModelRemoteShutdown)bm.getBean();
                    TaskRemoteShutdownPanel.this.createAddPanel(model.getDeployment());
                }
            }
        };
        configs.add(editAction);

        RowAction deleteAction = new RowAction("./img/task/delete.gif") {
            public void onClick(GridEvent be) {
                final BeanModel bm = (BeanModel)be.getGrid().getStore().getAt(be.getRowIndex());
                Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        // Deletion needs a yes answer, a service and a row; the grid reloads only
                        // when the server answers succeed, and other replies show nothing.
                        if ((("yes".equals(btn.getItemId()))) && (TaskRemoteShutdownPanel.this._service != null) && (bm != null)) {
                            DeployModelRemoteShutdown model = (DeployModelRemoteShutdown)bm.getBean();
                            TaskRemoteShutdownPanel.this._service.deleteDeployment(model.getDeploymentID(), new LogoutCallback<String>() {
                                public void doSuccess(String s) {
                                    if ("succeed".equals(s))
                                        TaskRemoteShutdownPanel.this._pagingToolBar.refresh();
                                }
                            });
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), l);
            }
        };
        configs.add(deleteAction);

        // Each request asks for at most 50 deployments; binding makes the toolbar drive the
        // loader's offset and limit.
        this._pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        this._pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(this._pagingToolBar);
        UIUtils.fixPaging(this._pagingToolBar, loader);

        // Both inserts use getItemCount() - 2, so the separator, then the period field right after
        // it, land just before the toolbar's last two original items.
        this._pagingToolBar.insert(new SeparatorToolItem(), this._pagingToolBar.getItemCount() - 2);
        this._pagingToolBar.insert(new PeriodField() {
            @Override
            public void doExecuteSchedule() {
                // When the period field's schedule fires, the current page is reloaded, which
                // keeps the list current without a click.
                TaskRemoteShutdownPanel.this._pagingToolBar.refresh();
            }
        }, this._pagingToolBar.getItemCount() - 2);

        // The checkbox model serves both as the selection model and as a plugin, and the two row
        // actions are registered as plugins as well.
        this._taskTable = new Grid(store, columnModel);
        this._taskTable.setSelectionModel(selectionMode);
        // The name column takes up any spare width.
        this._taskTable.setAutoExpandColumn(COLUMN_NAME[0]);
        this._taskTable.addPlugin(selectionMode);
        this._taskTable.addPlugin(editAction);
        this._taskTable.addPlugin(deleteAction);
        this._taskTable.setLoadMask(true);
        this._taskTable.setStripeRows(true);

        panel.add(this._taskTable);
        panel.setBottomComponent(this._pagingToolBar);

        return panel;
    }

    private void createAddPanel(Deployment deploy) {
        final Window d = new Window();
        // The deployment name is HTML-escaped because the heading is set as HTML; String.valueOf
        // turns a null name into the text null.
        d.setHeadingHtml(deploy == null ? AppGlobal.getConstants().add_remote_shutdown_task() : "Edit Remote Shutdown Task -" + SafeHtmlUtils.htmlEscape(String.valueOf(deploy.getName())));
        d.setLayout(new FitLayout());
        d.setSize(580, 400);
        d.setModal(true);
        this._addPanel = new AddTaskRemoteShutdownPanel();
        // The deployment, or null for a new one, is handed over before the wizard cards are taken
        // from this panel.
        this._addPanel.setDeployment(deploy);
        WizardPanel wizardPanel = new WizardPanel() {
            public void init() {
            }

            public void onPrevious(String currentID) {
            }

            public boolean onNext(String currentID) {
                // Each step is checked before moving on: operation fields on the first card,
                // selected computers on the second, and false keeps the current card. On the last
                // card, or with an unknown id, there is no next card, so false is returned.
                int nextIdx = -1;

                if (TaskRemoteShutdownPanel.steps[0].equals(currentID)) {
                    nextIdx = 1;
                    if (!TaskRemoteShutdownPanel.this._addPanel.checkOperationFields()) return false; 
                }
                else if (TaskRemoteShutdownPanel.steps[1].equals(currentID)) {
                    nextIdx = 2;
                    if (!TaskRemoteShutdownPanel.this._addPanel.checkSelectedComputersFields()) return false; 
                }
                else {
                    return false;
                }

                showCard(TaskRemoteShutdownPanel.steps[nextIdx]);

                return true;
            }

            public boolean onFinish(String lastID) {
                // Finish runs full validation first; if it passes, the deployment is sent with
                // addDeploy and the window is hidden at once, without waiting for the server's
                // reply.
                if (TaskRemoteShutdownPanel.this._addPanel == null) return false;

                if (!TaskRemoteShutdownPanel.this._addPanel.checkFields()) return false;

                if (TaskRemoteShutdownPanel.this._service != null) {
                    Deployment deployment = TaskRemoteShutdownPanel.this._addPanel.getDeployment();

                    TaskRemoteShutdownPanel.this._service.addDeploy(deployment, new LogoutCallback<String>() {
                        public void doSuccess(String strResult) {
                            // A succeed reply reloads the current page; any other reply shows a
                            // generic error popup.
                            if ("succeed".equals(strResult)) {
                                if (TaskRemoteShutdownPanel.this._pagingToolBar != null)
                                    TaskRemoteShutdownPanel.this._pagingToolBar.refresh();
                            }
                            else {
                                Info.display("<font color=red>Error</font>", "Error occurred");
                            }
                        }
                    });
                }

                d.hide();

                return true;
            }

            public void onCancel(String currentID) {
                d.hide();
            }
        };
        // The card ids come from steps, so onNext can map the current card to the next one by
        // index.
        wizardPanel.addCard(steps[0], this._addPanel.getOptionsPanel());
        wizardPanel.addCard(steps[1], this._addPanel.getComputersPanel());
        wizardPanel.addCard(steps[2], this._addPanel.getSchedulePanel());

        // The wizard always opens on the operation card, for both add and edit.
        wizardPanel.showCard(steps[0]);

        d.add((Widget)wizardPanel);
        d.setScrollMode(Style.Scroll.NONE);
        d.show();
    }

    protected void buildContent() {
        createBody();
    }

    public void postShowContent() {
        // Jumping to the first page issues the first load request once the panel is shown.
        this._pagingToolBar.first();
    }

    public void refresh() {
        // Reloads the current page with the current sort.
        this._pagingToolBar.refresh();
    }
}
