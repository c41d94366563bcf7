/*
 * Shows group rules in a paged, checkbox-selectable grid with add, edit and delete. An RpcProxy
 * fetches each page through getGroupRule, and a DataReader wraps each GroupRule in a BeanModel.
 * The loader sorts on the server, starting with name ascending, and the paging toolbar bound to it
 * pages 50 rows at a time. Add and the row edit action open a modal GroupRulePanel window, whose
 * successful commit closes the window and refreshes the toolbar. Deleting checked rows from the
 * toolbar or a single row from its action asks for confirmation and then passes the rules to
 * removeRules, which sends their ids to deleteGroupRules.
 */
package com.allarel.web.client.agent;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.GroupRule;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * As a Refreshable it exposes refresh for reloading the current page and loadData for going to the
 * first page.
 */
public class GroupRulesPanel extends ContentPanel implements Refreshable {

    /**
     * Page size used by the paging toolbar, which also sets the limit in each load request.
     */
    private static final int PAGING_LIMIT = 50;

    /**
     * Shared across the class: bound to the loader in createGroupRulesGrid, and refreshed after
     * each successful add, edit or delete.
     */
    private PagingToolBar _pagingToolBar;
    /**
     * Assigned in createGroupRulesGrid; button and row listeners read it when clicked, not when
     * they are created.
     */
    private Grid<BeanModel> _grid;

    public GroupRulesPanel() {
        setHeaderVisible(false);
        setLayout(new FitLayout());
        setScrollMode(Style.Scroll.AUTO);
        // Must exist before buildUI, because creating the grid binds this toolbar to the loader.
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        setTopComponent(createToolBar());
        setBottomComponent(_pagingToolBar);
        buildUI();
        layout();
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();

        // the add button
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                showGroupRuleWindow(null);
            }
        });

        // the remove button
        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");

        // Created once and reused on every click; it reads the grid selection only when Yes is
        // pressed.
        final Listener<MessageBoxEvent> removeGroupListener = getRemoveGroupListener();
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // With nothing checked, no confirmation box is shown.
                if (_grid.getSelectionModel().getSelectedItems().size() == 0) {
                    return;
                }

                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                        removeGroupListener);
            }
        });

        toolBar.add(addItem);
        toolBar.add(removeItem);
        return toolBar;
    }

    /**
     * Returns a new edit action.
     *
     * @return the edit action
     */
    private RowAction getEditAction() {
        return new RowAction("./img/task/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // The row index points into the store, which holds only the current page.
                BeanModel selectedRuleModel = _grid.getStore().getAt(ge.getRowIndex());
                GroupRule rule = selectedRuleModel.getBean();
                showGroupRuleWindow(rule);
            }
        };
    }

    private RowAction getRemoveGroupRowAction() {
        return new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                BeanModel selectedRuleModel = _grid.getStore().getAt(ge.getRowIndex());
                // Wrapped in a one-element list so that the single-row delete can share
                // removeRules with the toolbar delete.
                final List<GroupRule> selectedRule = new ArrayList<GroupRule>();
                selectedRule.add((GroupRule) selectedRuleModel.getBean());

                Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent event) {
                        Button btn = event.getButtonClicked();
                        // Only the Yes button, identified by its item id "yes", deletes; any other
                        // button just closes the box.
                        if ("yes".equals(btn.getItemId())) {
                            removeRules(selectedRule);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                        removeListener);
            }
        };
    }

    /**
     * Sends every id in one deleteGroupRules call. A true reply reloads the current page; false
     * shows a removal failure alert and leaves the grid unchanged.
     */
    private void removeRules(List<GroupRule> rules) {

        List<Long> ids = new ArrayList<Long>();
        for (GroupRule rule : rules) {
            ids.add(Long.valueOf(rule.getId()));
        }

        ServiceProvider.getInstance().getMainService().deleteGroupRules(ids,
                new LogoutCallback<Boolean>() {
                    @Override
                    public void doSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            _pagingToolBar.refresh();
                        } else {
                            MessageBox.alert(AppGlobal.getConstants().failure(),
                                    AppGlobal.getConstants().failed_to_remove(), null);
                        }
                    }
                });
    }

    private Listener<MessageBoxEvent> getRemoveGroupListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button btn = event.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    // Uses the checked rows as they are when Yes is pressed, which may differ from
                    // when the button was clicked.
                    List<BeanModel> list = _grid.getSelectionModel().getSelectedItems();
                    List<GroupRule> rules = new ArrayList<GroupRule>();
                    for (BeanModel gm : list) {
                        rules.add(gm.<GroupRule>getBean());
                    }
                    removeRules(rules);
                }
            }
        };
    }

    private void buildUI() {
        add(createGroupRulesGrid());
    }

    private Grid<BeanModel> createGroupRulesGrid() {
        // The loader passes its config, which carries offset, limit, sort field and direction, and
        // the proxy casts it to PagingLoadConfig for the service.
        RpcProxy<PagingLoadResult<GroupRule>> rpcProxy = new RpcProxy<PagingLoadResult<GroupRule>>() {
            @SuppressWarnings("unchecked")
            protected void load(Object config, final AsyncCallback<PagingLoadResult<GroupRule>> callback) {
                // Both success and failure are forwarded to the loader.
                ServiceProvider.getInstance().getMainService().getGroupRule((PagingLoadConfig) config,
                        new LogoutCallback<PagingLoadResult<GroupRule>>() {
                            @Override
                            public void doSuccess(PagingLoadResult<GroupRule> o) {
                                callback.onSuccess(o);
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                // Calling super first keeps LogoutCallback's own failure handling,
                                // and the loader callback is told as well so the load ends with an
                                // error.
                                super.onFailure(caught);
                                callback.onFailure(caught);
                            }
                        });
            }
        };

        BasePagingLoader<PagingLoadResult<ModelData>> loader = new BasePagingLoader<PagingLoadResult<ModelData>>(
                rpcProxy, new DataReader<PagingLoadResult<ModelData>>() {

            // Keeps the offset and total length from the server so the toolbar can show page
            // position. For example, a total of 120 at offset 50 with a limit of 50 is page 2 of
            // 3.
            public PagingLoadResult<ModelData> read(Object loadConfig, Object data) {
            PagingLoadResult<GroupRule> result = (PagingLoadResult<GroupRule>) data;
            List<GroupRule> rules = result.getData();
            List<ModelData> models = new ArrayList<ModelData>();
            BeanModelFactory factory = BeanModelLookup.get().getFactory(GroupRule.class);
            for (GroupRule rule : rules) {
                models.add(factory.createModel(rule));
            }
            return new BasePagingLoadResult<ModelData>(models, result.getOffset(), result.getTotalLength());
        }
         });

        // Sorting a column asks the server for a newly sorted page instead of sorting the rows
        // already loaded.
        loader.setRemoteSort(true);

        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        _pagingToolBar.bind(loader);
        UIUtils.fixPaging(_pagingToolBar, loader);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // The checkbox model is used three times: as the first column, as the grid's selection
        // model, and as a plugin so its header and row checkboxes respond.
        CheckBoxSelectionModel<BeanModel> cbsm = new CheckBoxSelectionModel<BeanModel>();
        configs.add(cbsm.getColumn());
        // Column ids match GroupRule property names, so BeanModel fills the cells and the sort
        // field sent to the server is the property name.
        configs.add(new ColumnConfig("name", AppGlobal.getConstants().name(), 150));
        configs.add(new ColumnConfig("group", "Group to", 150));

        ColumnConfig descriptionColumn = new ColumnConfig("description",
                com.fentenia.web.client.AppGlobal.getAppConstants().labelDescription(), 150);
        // Not sortable, so remote sorting only ever uses name or group.
        descriptionColumn.setSortable(false);
        configs.add(descriptionColumn);

        // Each RowAction is added both as a column and as a grid plugin below; the plugin is what
        // delivers clicks to onClick.
        RowAction editAction = getEditAction();
        configs.add(editAction);
        RowAction removeRowAction = getRemoveGroupRowAction();
        configs.add(removeRowAction);

        ColumnModel cm = new ColumnModel(configs);

        _grid = new Grid<BeanModel>(store, cm);
        _grid.setSelectionModel(cbsm);
        _grid.addPlugin(cbsm);
        _grid.addPlugin(editAction);
        _grid.addPlugin(removeRowAction);

        // The description column takes up whatever width the fixed-width columns leave.
        _grid.setAutoExpandColumn("description");
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);

        return _grid;
    }

    /**
     * A null rule opens an empty form with an add heading; otherwise the form is filled from the
     * rule and commit updates it. The window stays open until a commit succeeds or Cancel is
     * pressed.
     */
    private void showGroupRuleWindow(final GroupRule rule) {
        final Window w = new Window();
        w.setModal(true);
        w.setSize(730, 540);
        w.setLayout(new FitLayout());
        w.setScrollMode(Style.Scroll.AUTO);
        if (rule == null) {
            w.setHeadingHtml("Add Group Rule");
        } else {
            w.setHeadingHtml("Edit Group Rule");
        }

        final GroupRulePanel panel = new GroupRulePanel(rule) {
            @Override
            public void onCommitSuccess() {
                w.hide();
                _pagingToolBar.refresh();
            }

            @Override
            public void onCommitFailed() {
                // Any failed commit, including an edit, shows the failed-to-add message and leaves
                // the window open so the user can retry.
                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null);
            }
        };
        w.add((Widget) panel);
        w.setButtonAlign(Style.HorizontalAlignment.CENTER);

        Button btn = new Button(AppGlobal.getConstants().create());
        w.addButton(btn);
        btn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                // When validation fails, commit does nothing and the window stays open with the
                // invalid fields marked.
                panel.commit();
            }
        });

        Button cancelBtn = new Button(AppGlobal.getConstants().cancel());
        cancelBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                w.hide();
            }
        });

        w.addButton(cancelBtn);
        w.show();
    }

    public void refresh() {
        // Reloads the page currently shown, keeping the offset and sort.
        _pagingToolBar.refresh();
    }

    public void loadData() {
        // Moves to offset zero, which triggers a load with the current sort.
        _pagingToolBar.first();
    }

}
