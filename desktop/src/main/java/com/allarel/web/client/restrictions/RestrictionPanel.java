/*
 * Shows a paged, sortable grid of deployments of one restriction kind, with an Add and Remove
 * toolbar above and a delete icon on each row. Subclasses supply the column names, the type code,
 * a test on each deployment's first task, the row model factory and the Add window. Each page load
 * asks the task service for deployments of getType(), drops rows whose first task fails
 * isInstanceof, and wraps the rest with createTaskModel before they reach the store and grid.
 * Refreshes come from the paging toolbar, which every delete and add path calls to reload the
 * current page.
 */
package com.allarel.web.client.restrictions;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RemoveDeploymentSelectionAction;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.client.task.TaskGridCellRenderCreator;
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
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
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

public abstract class RestrictionPanel extends ContentPanel implements Refreshable {

    /**
     * Page size handed to the paging toolbar, which sets it as the limit in each load config sent
     * to the server.
     */
    static final int PAGING_LIMIT = 50;
    PagingToolBar _pagingToolBar;
    Grid<BeanModel> _grid;

    /**
     * The order matters: buildUI creates _grid before createToolBar, because the Remove action
     * takes _grid. Reversing the two calls would pass it null.
     */
    public RestrictionPanel() {
        setHeaderVisible(false);
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        buildUI();
        setTopComponent(createToolBar());
        setBottomComponent(_pagingToolBar);
        layout();
    }

    private void buildUI() {
        setLayout(new FitLayout());
        createRestrictionGrid();
        add(_grid);
    }

    void createRestrictionGrid() {
        String[] columnNames = getColumnNames();
        String[] columnDisplayNames = getColumnDisplayNames();
        // Widths are indexed by column position, so a subclass may return at most five column
        // names, and it must return at least as many display names as names.
        int[] COLUMN_WIDTH = {100, 100, 100, 180, 160};

        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The column order is the checkbox column first, then the data columns, then the delete
        // action column added below.
        configs.add(selectionModel.getColumn());
        List<String> unsortableColumns = getUnsortableColumns();
        for (int i = 0; i < columnNames.length; i++) {
            ColumnConfig columnConfig = new ColumnConfig(columnNames[i], columnDisplayNames[i], COLUMN_WIDTH[i]);
            // Only these two column names get special handling: "status" uses the shared deploy
            // status renderer and "lastModified" is shown as a date and time.
            if ("status".equals(columnNames[i])) {
                columnConfig.setRenderer(TaskGridCellRenderCreator.createDeployGridCellStatusRender());
            } else if ("lastModified".equals(columnNames[i])) {
                columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
            }
            // Sorting is remote, so a sortable column sends its name to the server as the sort
            // field. Listed columns have their headers made unsortable.
            if (unsortableColumns.contains(columnNames[i])) {
                columnConfig.setSortable(false);
            }
            configs.add(columnConfig);
        }

        // Row delete asks for confirmation and acts only when the clicked button's item id is
        // "yes". It then reads the row's bean by index, deletes by deployment id, and reloads the
        // current page on success.
        final RowAction delAct = new RowAction("./img/task/delete.gif") {
            public void onClick(final GridEvent ge) {
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                            if (bm != null) {
                                DeployModel m = (DeployModel) bm.getBean();
                                ServiceProvider.getInstance().getTaskService().deleteDeployment(m.getDeploymentID(), new LogoutCallback<String>() {
                                    public void doSuccess(String s) {
                                        if (_pagingToolBar != null) {
                                            _pagingToolBar.refresh();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        };
        // The same RowAction is added here as a column and registered as a grid plugin further
        // down.
        configs.add(delAct);

        // proxy
        RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
            @Override
            protected void load(Object config, final AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getTaskService().getDeployments(getType(), (PagingLoadConfig) config,
                        new LogoutCallback<PagingLoadResult<Deployment>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<Deployment> o) {
                        asyncCallback.onSuccess(o);
                    }
                });
            }
        };

        // The reader keeps only deployments whose first task passes isInstanceof. get(0) expects
        // each deployment to carry at least one task.
        BasePagingLoader<PagingLoadResult<BeanModel>> loader =
                new BasePagingLoader(proxy, new BeanModelReader() {
            @Override
            public ListLoadResult<ModelData> read(Object config, Object data) {
                BasePagingLoadResult<Deployment> result =
                        (BasePagingLoadResult<Deployment>) data;
                List tmList = new ArrayList<DeployModel>();
                List<Deployment> rst = result.getData();
                for (Deployment d : rst) {
                    Task task = d.getTasks().get(0);
                    if (!isInstanceof(task)) {
                        continue;
                    }
                    tmList.add(createTaskModel(d));
                }

                // The server's offset and total length are kept, not the filtered count. If the
                // server returns 50 rows and 3 fail the type test, the grid shows 47 rows while
                // the toolbar's total stays as the server reported.
                BasePagingLoadResult pm = new BasePagingLoadResult(tmList, result.getOffset(), result.getTotalLength());
                return super.read(config, pm);
            }
        });

        // The sort field and direction are set before binding, so the first load is already
        // ordered by the subclass defaults, lastModified descending unless overridden.
        loader.setRemoteSort(true);
        loader.setSortField(getDefaultSortField());
        loader.setSortDir(getDefaultSortDir());
        _pagingToolBar.bind(loader);
        UIUtils.fixPaging(_pagingToolBar, loader);
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        _grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        // The first data column stretches to fill spare width.
        _grid.setAutoExpandColumn(columnNames[0]);
        // The checkbox model is both set as the selection model and added as a plugin, so its
        // header and row checkboxes receive events.
        _grid.setSelectionModel(selectionModel);
        _grid.addPlugin(selectionModel);
        _grid.addPlugin(delAct);
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);
    }

    abstract List<String> getUnsortableColumns();

    String getDefaultSortField() {
        return "lastModified";
    }

    Style.SortDir getDefaultSortDir() {
        return Style.SortDir.DESC;
    }

    abstract String[] getColumnNames();

    abstract String[] getColumnDisplayNames();

    /**
     * Tested against the first task of each deployment to decide whether that row belongs in this
     * grid.
     */
    abstract boolean isInstanceof(Object obj);

    abstract DeployModel createTaskModel(Deployment d);

    /**
     * Type code sent with each page request. Subclasses return the same number from their Add
     * window's getDeploymentType.
     */
    abstract short getType();

    /**
     * Add builds a new window on every click through getRestrictionWindow. Remove works on the
     * grid's checked rows and reloads the current page once the action reports success.
     */
    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                getRestrictionWindow().show();
            }
        });
        toolBar.add(addItem);

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new RemoveDeploymentSelectionAction<ButtonEvent>(_grid) {
            @Override
            public void doOnSuccess() {
                _pagingToolBar.refresh();
            }
        });
        toolBar.add(removeItem);
        return toolBar;
    }

    abstract Window getRestrictionWindow();

    /**
     * refresh reloads the current page with the current sort, while loadData jumps back to the
     * first page.
     */
    @Override
    public void refresh() {
        _pagingToolBar.refresh();
    }

    public void loadData() {
        _pagingToolBar.first();
    }

    /**
     * With allowBlank false, validate() on the returned field fails while it is empty.
     */
    static TextField<String> createField(String label, boolean allowBlank) {
        TextField<String> field = new TextField<String>();
        field.setFieldLabel(label);
        field.setAllowBlank(allowBlank);
        return field;
    }

    /**
     * The first radio is preselected and the second cleared, so the group's value starts as
     * radio1.
     */
    static void setHorizontalRadioGroup(RadioGroup group,
            String groupLabel,
            Radio radio1,
            String label1,
            Radio radio2,
            String label2) {

        radio1.setValue(true);
        radio1.setBoxLabel(label1);
        radio2.setValue(false);
        radio2.setBoxLabel(label2);
        group.setFieldLabel(groupLabel);
        group.setOrientation(Style.Orientation.HORIZONTAL);
        group.setSpacing(50);
        group.setStyleAttribute("overflow", "hidden");
        group.add(radio1);
        group.add(radio2);
    }

    /**
     * Behaves like the horizontal version but stacks the radios, with tighter spacing and a
     * caller-given fixed height.
     */
    static void setVerticalRadioGroup(RadioGroup group,
            String groupLabel,
            Radio radio1,
            String label1,
            Radio radio2,
            String label2,
            int height) {

        radio1.setValue(true);
        radio1.setBoxLabel(label1);
        radio2.setValue(false);
        radio2.setBoxLabel(label2);
        group.setFieldLabel(groupLabel);
        group.setOrientation(Style.Orientation.VERTICAL);
        group.setSpacing(15);
        group.setHeight(height);
        group.setStyleAttribute("overflow", "hidden");
        group.add(radio1);
        group.add(radio2);
    }
}
