/*
 * Shows a paged, server-sorted grid of the deployments with type code 11, with a toolbar to add or
 * remove deployments and icons on each row to edit or delete one. Adding and editing both open an
 * AlertConfigWizardWindow, whose success callback refreshes the current page; removal and deletion
 * also refresh on success. The paging toolbar is shared state: it is bound to the grid's loader,
 * and every refresh or reload goes through it. buildUI must create the toolbar before the grid,
 * and the grid before the top toolbar, because each step uses the field set by the one before.
 */
package com.allarel.web.client.alert;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.Deployment;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.GridCreator;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RemoveDeploymentSelectionAction;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.client.task.TaskGridCellRenderCreator;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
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
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class AlertConfigurationPanel extends ContentPanel implements
        Refreshable {

    private Grid<BeanModel> _grid;
    private PagingToolBar _pagingToolBar;

    public AlertConfigurationPanel() {
        setLayout(new FitLayout());
        init();
        buildUI();
        layout();
    }

    /**
     * Opens the wizard with the given heading. Passing null creates a new deployment; passing an
     * existing one edits it in place.
     */
    private void createWizard(String heading, Deployment deployment) {
        AlertConfigWizardWindow _wizard = new AlertConfigWizardWindow(heading,
                deployment) {
            public void doOnSucceeded() {
                // Inside this anonymous wizard subclass, hide() resolves to the wizard window and
                // not to this panel. The page is then reloaded to show the saved deployment.
                hide();
                _pagingToolBar.refresh();
            }

            public void doOnFailured() {
                // The null listener means the alert is only shown and acknowledged, with no
                // follow-up action.
                MessageBox.alert(AppGlobal.getConstants().attention(),
                        AppGlobal.getConstants().failed_to_save(), null);
            }

            public void doOnException(Throwable throwable) {
                // Shows the message of the remote failure as it was reported.
                MessageBox.alert(AppGlobal.getConstants().attention(),
                        throwable.getMessage(), null);
            }
        };

        _wizard.show();
    }

    private ToolBar createToolBar() {

        ToolBar toolBar = new ToolBar();

        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // A null deployment makes the wizard start from an empty Deployment.
                createWizard(AppGlobal.getConstants()
                                .task_for_configuring_agent_alert_settings(),
                        null);
            }
        });
        toolBar.add(addItem);

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");

        // Removing the checked rows works on _grid, so the grid must already exist when this
        // toolbar is built.
        removeItem.addSelectionListener(new RemoveDeploymentSelectionAction<ButtonEvent>(
                _grid) {
            public void doOnSuccess() {
                _pagingToolBar.refresh();
            }
        });
        toolBar.add(removeItem);

        return toolBar;
    }

    private void init() {
        setHeaderVisible(false);
        setBorders(false);
    }

    private void buildUI() {

        // Created first because createAlertConfigGrid binds it to the loader.
        _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        createAlertConfigGrid();

        add(_grid);
        setTopComponent(createToolBar());
        setBottomComponent(_pagingToolBar);
    }

    /**
     * The row is looked up by the clicked row index only after the user answers. Nothing happens
     * unless the clicked button's item ID is yes, or if that row no longer holds a model.
     */
    private Listener<MessageBoxEvent> getRemoveConfirmListener(final GridEvent ge) {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button buttonClicked = event.getButtonClicked();
                if ("yes".equals(buttonClicked.getItemId())) {
                    BeanModel bean = (BeanModel) ge.getGrid().getStore().getAt(
                            ge.getRowIndex());
                    if (bean != null) {
                        DeployModel model = (DeployModel) bean.getBean();

                        ServiceProvider.getInstance().getTaskService()
                                .deleteDeployment(model.getDeploymentID(),
                                        new LogoutCallback<String>() {

                                            public void doSuccess(String result) {
                                                _pagingToolBar.refresh();
                                            }
                                        });
                    }
                }
            }
        };
    }

    /**
     * Builds the paged deployment grid with check box selection and
     * edit and delete row actions.
     */
    private void createAlertConfigGrid() {

        // Columns in display order: check box, name, status, owner, last modified, then the edit
        // and delete action icons.
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        configs.add(selectionModel.getColumn());

        ColumnConfig columnConfig = new ColumnConfig("deployName",
                AppGlobal.getConstants().name(), 120);
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("status", AppGlobal.getConstants()
                .status(), 80);
        columnConfig
                .setRenderer(TaskGridCellRenderCreator
                        .createDeployGridCellStatusRender());
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("owner", AppGlobal.getConstants()
                .created_by(), 120);
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("lastModified", AppGlobal
                .getConstants().last_modified(), 160);
        columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(columnConfig);

        // Opens the wizard on the row's own Deployment object, so the wizard's changes are written
        // into that object.
        RowAction editAct = new RowAction("./img/task/icon_edit.gif") {
            public void onClick(GridEvent ge) {
                BeanModel bean = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());

                DeployModel taskModel = (DeployModel) bean.getBean();

                createWizard(AppGlobal.getConstants()
                        .modify_alert_settings(), taskModel.getDeployment());

            }
        };

        RowAction delAct = new RowAction("./img/task/delete.gif") {
            public void onClick(GridEvent ge) {
                // Deletion waits for confirmation, and the listener carries the clicked grid
                // event.
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal
                        .getConstants().confirm_msg(),
                        getRemoveConfirmListener(ge));
            }
        };

        configs.add(editAct);
        configs.add(delAct);

        // Loads each page of type 11 deployments from the task service, using the paging and sort
        // settings the loader passes in.
        RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
            protected void load(Object config,
                                final AsyncCallback<PagingLoadResult> asyncCallback) {
                ServiceProvider.getInstance().getTaskService().getDeployments(
                        (short) 11, (PagingLoadConfig) config,
                        new LogoutCallback<PagingLoadResult<Deployment>>() {

                            // Both success and failure are forwarded to the loader.
                            public void doSuccess(PagingLoadResult result) {
                                asyncCallback.onSuccess(result);
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                // super.onFailure runs the callback's own failure handling, and
                                // the error is then passed on so the loader also receives the
                                // failure.
                                super.onFailure(caught);
                                asyncCallback.onFailure(caught);
                            }
                        });
            }
        };

        final BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(
                proxy, GridCreator.getDeploymentDataReader());
        // Sorting happens on the server, and the first load asks for the most recent lastModified
        // first.
        loader.setRemoteSort(true);
        loader.setSortField("lastModified");
        loader.setSortDir(Style.SortDir.DESC);

        _pagingToolBar.bind(loader);
        UIUtils.fixPaging(_pagingToolBar, loader);

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        // The selection model and the two row actions are also registered as plugins, so they
        // receive the grid's events.
        _grid = new Grid(store, new ColumnModel(configs));
        _grid.setAutoExpandColumn("deployName");
        _grid.setSelectionModel(selectionModel);
        _grid.addPlugin(selectionModel);
        _grid.addPlugin(editAct);
        _grid.addPlugin(delAct);
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);
    }

    /**
     * Reloads the current page with the current sort.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }

    /**
     * Goes to the first page, which also triggers a load.
     */
    public void loadData() {
        _pagingToolBar.first();
    }
}
