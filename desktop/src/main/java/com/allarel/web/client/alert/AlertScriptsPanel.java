/*
 * Shows one agent's alert scripts in a paged, server-sorted grid and lets the user add or delete
 * them. Each page is fetched through an RPC proxy, turned into BeanModel rows by a reader, and
 * loaded into the store by a paging loader that the bottom toolbar drives. Every reload, whether
 * from paging, sorting, an add or a delete, goes through that toolbar. Deletes start either from
 * the ticked checkboxes and the top Remove button or from a per-row icon; both ask for
 * confirmation first and end in the same batch delete call. Adding opens a modal window whose
 * upload must finish before the script is committed.
 */
package com.allarel.web.client.alert;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.AlertScriptModel;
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
import com.extjs.gxt.ui.client.event.FormEvent;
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
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class AlertScriptsPanel extends ContentPanel implements Refreshable {

    /**
     * Rows per page; the toolbar puts it into each load config as the limit.
     */
    private static final int PAGING_LIMIT = 50;

    /**
     * Agent whose scripts are listed and to which new scripts are added; it never changes for the
     * panel's life.
     */
    private long			 	_agentId;
    private Grid<BeanModel> 	_grid;
    /**
     * Shared by every reload path: paging, the add window and deletes all call refresh on it.
     */
    private PagingToolBar 		_pagingToolBar;

    /**
     * Builds the whole UI here; loadData then shows the first page.
     */
    public AlertScriptsPanel(long agentId) {
        _agentId = agentId;
        build();
    }

    @SuppressWarnings("unchecked")
    private void build() {
        setHeaderVisible(false);
        setLayout(new FitLayout());

        // The toolbar must exist before createGrid, which binds it to the loader it creates.
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        setBottomComponent(_pagingToolBar);

        _grid = createGrid(_pagingToolBar);
        add(_grid);
        setTopComponent(createToolBar());
        setScrollMode(Style.Scroll.AUTO);
    }

    private Grid<BeanModel> createGrid(PagingToolBar ptbPaging) {

        final RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback asyncCallback) {
                // The cast holds because a BasePagingLoader hands the proxy a PagingLoadConfig
                // carrying offset, limit and sort settings.
                ServiceProvider.getInstance().getAlertService().getAlertScripts(_agentId, (PagingLoadConfig)loadConfig,
                    new LogoutCallback<PagingLoadResult<AlertScriptModel>>() {
                        @Override
                        public void doSuccess(PagingLoadResult<AlertScriptModel> configs) {
                            asyncCallback.onSuccess(configs);
                    }

                        @Override
                        public void onFailure(Throwable caught) {
                            // Both sides hear of the error: the LogoutCallback's own failure
                            // handling runs first, then the loader is told so its load ends.
                            super.onFailure(caught);
                            asyncCallback.onFailure(caught);
                        }
                });
            }
        };

        BasePagingLoader<PagingLoadResult<ModelData>> loader = new BasePagingLoader<PagingLoadResult<ModelData>>(proxy,
                new DataReader<PagingLoadResult<ModelData>>() {

                    @SuppressWarnings("unchecked")
                    public PagingLoadResult<ModelData> read(Object loadConfig, Object rawData) {
                        PagingLoadResult<AlertScriptModel> data = (PagingLoadResult<AlertScriptModel>)rawData;
                        List<AlertScriptModel> configs = data.getData();
                        List<ModelData> models = new ArrayList<ModelData>();
                        // Wraps each AlertScriptModel in a BeanModel so grid columns can read its
                        // properties by name, such as "name" and "status".
                        BeanModelFactory factory = BeanModelLookup.get().getFactory(AlertScriptModel.class);
                        for (AlertScriptModel config : configs) {
                            models.add(factory.createModel(config));
                        }
                        // The server's offset and total length are kept, so with 50 rows per page,
                        // offset 50 and total 120 the toolbar shows page 2 of 3.
                        return new BasePagingLoadResult<ModelData>(models, data.getOffset(), data.getTotalLength());
               }
        });

        // Sorting happens on the server: the first request asks for name ascending, and because
        // the other data columns are set unsortable, name is the only header that can change the
        // order.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        ptbPaging.bind(loader);
        UIUtils.fixPaging(ptbPaging, loader);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // Supplies both the checkbox column and the selection the toolbar Remove button reads.
        // Its column is added here; it is set on the grid as selection model and plugin below.
        CheckBoxSelectionModel<BeanModel> cbsm = new CheckBoxSelectionModel<BeanModel>();

        configs.add(cbsm.getColumn());
        configs.add(new ColumnConfig("name", AppGlobal.getConstants().name(), 150));

        ColumnConfig descriptionColumn = new ColumnConfig("description", com.fentenia.web.client.AppGlobal.getAppConstants().labelDescription(), 150);
        descriptionColumn.setSortable(false);
        configs.add(descriptionColumn);

        ColumnConfig scriptColumn = new ColumnConfig("scriptFile", "Script", 150);
        scriptColumn.setSortable(false);
        configs.add(scriptColumn);

        ColumnConfig statusColumn = new ColumnConfig("status", "Status", 80);
        statusColumn.setRenderer(new GridCellRenderer() {
            public Object render(ModelData modelData, String property, ColumnData columnData, int rowIndex, int colIndex, ListStore listStore, Grid grid) {
                // Rows come from the reader above, so the wrapped bean is always an
                // AlertScriptModel.
                AlertScriptModel script = (AlertScriptModel)((BeanModel)modelData).getBean();
                short status = script.getStatus();

                // Codes 0, 1 and 2 get labels; any other value, for example 7, shows "unknown".
                switch (status) {
                    case 0:
                        return "ready";

                    case 1:
                        return "ok";

                    case 2:
                        return "unavailable";

                    default:
                        return "unknown";
                }
            }
        });
        statusColumn.setSortable(false);
        configs.add(statusColumn);

        RowAction removeRowAction = getRemoveRowAction();
        configs.add(removeRowAction);

        ColumnModel cm = new ColumnModel(configs);


        Grid<BeanModel> grid = new Grid<BeanModel>(store, cm);
        grid.addPlugin(removeRowAction);
        grid.setSelectionModel(cbsm);
        grid.addPlugin(cbsm);
        grid.setLoadMask(true);
        // Description takes whatever width the fixed 150 and 80 pixel columns leave over.
        grid.setAutoExpandColumn("description");
        // Enables tooltips inside the grid's cells.
        new QuickTip(grid);
        return grid;
    }

    private RowAction getRemoveRowAction() {
        return new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // Deletes only the clicked row, whichever checkboxes happen to be ticked.
                BeanModel model = _grid.getStore().getAt(ge.getRowIndex());
                final List<AlertScriptModel> selection = new ArrayList<AlertScriptModel>();
                selection.add(model.getBean());
                Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent messageBoxEvent) {
                        Button btn = messageBoxEvent.getButtonClicked();
                        // Only the Yes button's item id triggers the delete; any other answer
                        // closes the box without action.
                        if ("yes".equals(btn.getItemId())) {
                            removeConfigs(selection);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
            }
        };
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent be) {
                showCreateWindow();
            }
        });

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        // The listener rereads the selection when the user answers rather than reusing the list
        // checked below.
        Listener<MessageBoxEvent> removeListener = getRemoveListener();
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                List selected = _grid.getSelectionModel().getSelectedItems();
                // With nothing ticked the button does nothing and no dialog appears.
                if (selected.size() == 0) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
            }
        });

        toolBar.add(addItem);
        toolBar.add(removeItem);

        return toolBar;
    }

    private void showCreateWindow() {
        // A fresh modal window and panel are made on every Add click, so no form state carries
        // over between uses.
        final Window w = new Window();
        w.setModal(true);
        w.setSize(500, 360);
        w.setLayout(new FitLayout());
        w.setScrollMode(Style.Scroll.AUTO);
        w.setHeadingHtml("Add Script Alert");

        final AlertScriptPanel panel = new AlertScriptPanel(_agentId) {
            @Override
            public void onCommitSuccess() {
                 // Success closes the window and reloads the current page so the new script
                 // appears; failure only shows an alert and leaves the window open for another
                 // try.
                 w.hide();
                _pagingToolBar.refresh();
            }

            @Override
            public void onCommitFailed() {
                 MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null) ;
            }
        };
        w.add(panel);

        // Registered once per window, so each upload triggers exactly one commit.
        panel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                // the upload response carries the file id wrapped in <pre> tags
                String result = be.getResultHtml();
                // Strips every tag and the surrounding whitespace, so a body like "<pre>42</pre>"
                // becomes "42".
                result = result.replaceAll("<[^>]*>", "").trim();
                // The id has to be set before commit, since it only exists once the upload has
                // answered.
                panel.setFileId(result);
                panel.commit();
            }
        });

        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
        Button btn = new Button(AppGlobal.getConstants().create());
        btn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent buttonEvent) {
                // Invalid input stops here; a valid form is uploaded, and the commit runs later
                // from the Submit listener.
                if (panel.validate()) {
                    panel.submit();
                }
            }
        });
        w.addButton(btn);

        Button cancelBtn = new Button(AppGlobal.getConstants().cancel());
        cancelBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent buttonEvent) {
                w.hide();
            }
        });
        w.addButton(cancelBtn);
        w.show();
    }

    private Listener<MessageBoxEvent> getRemoveListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                Button btn = be.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    // The selection is read at the moment Yes is clicked, and each row's bean
                    // becomes one script to delete.
                    List<BeanModel> list =  _grid.getSelectionModel().getSelectedItems();
                    List<AlertScriptModel> configs = new ArrayList<AlertScriptModel>();
                    for (BeanModel gm : list) {
                        configs.add((AlertScriptModel)gm.getBean());
                    }
                    removeConfigs(configs);
                }
            }
        };
    }

    private void removeConfigs(List<AlertScriptModel> configs) {
        // Only the ids are sent, and all of them are deleted in a single call.
        List<Long> ids = new ArrayList<Long>();
        for (AlertScriptModel config : configs) {
            ids.add(config.getId());
        }
        ServiceProvider.getInstance().getAlertService().deleteAlertScripts(ids, new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                // True reloads the current page so removed rows vanish; false leaves the grid
                // unchanged and shows an alert.
                if (aBoolean) {
                     _pagingToolBar.refresh();
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_remove(), null) ;
                }
            }
        });
    }

    /**
     * Reloads the current page with the same offset and sort.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }

    /**
     * Jumps to the first page, which also serves as the initial load.
     */
    public void loadData() {
        _pagingToolBar.first();
    }
}
