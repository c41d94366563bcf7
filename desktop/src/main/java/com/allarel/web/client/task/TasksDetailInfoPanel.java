/*
 * Shows a paged grid of per-agent task results for one deployment, identified by the id passed to
 * the constructor. An RPC proxy fetches each page from the task service. A reader turns each
 * Task4Agent into a TaskDetailsInfoModel for the grid's store, and a paging toolbar bound to the
 * same loader drives the loads. Nothing is fetched until loadData is called. A row expander shows
 * each row's html_message below the row.
 */
package com.allarel.web.client.task;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.Task4Agent;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.core.XTemplate;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowExpander;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class TasksDetailInfoPanel extends ContentPanel {
    private PagingToolBar _pagingToolBar;

    private Long _deployID;

    public TasksDetailInfoPanel(long deployId) {
        _deployID = deployId;
        setLayout(new FitLayout());
        setHeaderVisible(false);
        init();
        buildUI();
        layout();
    }

    private void init() {
    }

    private void buildGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // The expander renders each model's html_message property when a row is opened.
        XTemplate tpl = XTemplate.create("<p><b>Message:</b></p><p>{html_message}</p>");
        RowExpander expander = new RowExpander();
        expander.setTemplate(tpl);
        configs.add(expander);
        configs.add(new ColumnConfig("taskName", AppGlobal.getConstants().task_name(), 100));

        configs.add(new ColumnConfig("agent", AppGlobal.getConstants().agent_name(), 120));
        ColumnConfig statusColumn = new ColumnConfig("taskStatus", AppGlobal.getConstants().status(), 80);
        statusColumn.setRenderer(TaskGridCellRenderCreator.createTaskGridCellStatusRender());
        configs.add(statusColumn);
        ColumnConfig messageColumn = new ColumnConfig("message", "Message", 300);
        configs.add(messageColumn);

        ColumnModel cm = new ColumnModel(configs);
        // The proxy passes the stored deploy ID and the loader's config, cast to PagingLoadConfig,
        // to getTasksDetailInfo. Only the success path is forwarded to the loader's callback here;
        // other outcomes are left to LogoutCallback.
        RpcProxy<PagingLoadResult<Task4Agent>> proxy = new RpcProxy<PagingLoadResult<Task4Agent>>(){
            @Override
            protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<Task4Agent>> pagingLoadResultAsyncCallback) {
                ServiceProvider.getInstance().getTaskService().getTasksDetailInfo(_deployID, (PagingLoadConfig) loadConfig, new LogoutCallback<PagingLoadResult<Task4Agent>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<Task4Agent> pagingLoadResult) {
                        pagingLoadResultAsyncCallback.onSuccess(pagingLoadResult);
                    }
                });
            }
        };

        // The reader keeps the page's offset and total length and only converts the items. For
        // example, a page with offset 50 and total 57 holding 7 agents becomes 7 models with
        // offset 50 and total 57, so the toolbar's page counts stay correct.
        BasePagingLoader<PagingLoadResult<TaskDetailsInfoModel>> loader = new BasePagingLoader(proxy, new DataReader<PagingLoadResult<TaskDetailsInfoModel>>() {
            public PagingLoadResult<TaskDetailsInfoModel> read(Object loadConfig, Object data) {
                BasePagingLoadResult<Task4Agent> result = (BasePagingLoadResult<Task4Agent>) data;
                List<Task4Agent> list = result.getData();
                List<TaskDetailsInfoModel> models = new ArrayList<TaskDetailsInfoModel>();
                for (Task4Agent status : list) {
                    TaskDetailsInfoModel model = new TaskDetailsInfoModel(status);
                    models.add(model);
                }
                return new BasePagingLoadResult<TaskDetailsInfoModel>(models, result.getOffset(), result.getTotalLength());
            }
        });

        // Binding the toolbar to the loader makes it set the page size AppGlobal.PAGE_LIMIT and
        // trigger the loads.
        _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        ListStore<TaskDetailsInfoModel> store = new ListStore<TaskDetailsInfoModel>(loader);
        Grid<TaskDetailsInfoModel> grid = new Grid<TaskDetailsInfoModel>(store, cm);
        grid.addPlugin(expander);
        grid.setStripeRows(true);
        // The message column stretches to fill the width left over by the fixed columns.
        grid.setAutoExpandColumn("message");
        grid.setLoadMask(true);
        add(grid);
    }

    /**
     * buildGrid has to run first because it creates the toolbar used below.
     */
    private void buildUI() {
        buildGrid();
        setBottomComponent(_pagingToolBar);
    }

    /**
     * Moving the toolbar to its first page starts a load from offset 0; this also serves as a
     * refresh.
     */
    public void loadData() {
        _pagingToolBar.first();
    }
}
