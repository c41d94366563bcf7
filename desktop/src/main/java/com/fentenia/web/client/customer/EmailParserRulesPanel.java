/*
 * Shows a paged grid of email-parser rules, with a toolbar and per-row icons to create, edit and
 * delete them. The constructor wires an RpcProxy that asks the ticket service for rules of the
 * email-parser type, a paging loader that turns the replies into bean models, and a grid over that
 * loader's store. The paging toolbar is bound to the same loader, so its refresh reloads the
 * current page after each successful change. Editing fetches a fresh copy of the rule before
 * opening the same dialog used for creation, and deletes go through a confirmation and count only
 * the reply "succeed" as success.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.RuleBase;
import com.fentenia.data.TicketRule;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.data.ModelTicketRule;

import java.util.ArrayList;
import java.util.List;

public class EmailParserRulesPanel extends ContentPanel {

	private Grid<BeanModel> _gridRules;
    private PagingToolBar _pagingToolBar;

    /**
     * Used both as the toolbar's page size and as the loader's limit, so the toolbar's page count
     * matches the number of rows each request returns.
     */
    private static final int PAGE_LIMIT = 20;
    
    public EmailParserRulesPanel() {
        setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);
        setLayout(new FitLayout());

        // The loader passes its paging config (offset and limit) as the untyped argument, which is
        // why it is cast to BasePagingLoadConfig before reaching the service.
        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                // scope code 4 selects the email parser rules
                ServiceProvider.getInstance().getTicketService().getTicketRules((BasePagingLoadConfig) o, RuleBase.TYPE_EMAIL_PARSER,
                        AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        // BeanModelReader wraps each returned bean in a BeanModel, and the row actions and bulk
        // delete later call getBean() and cast it to ModelTicketRule, so the service reply must
        // hold ModelTicketRule beans or those casts fail.
        final BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        _pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        // The toolbar is bound before the first load so it sees that load and shows the first
        // page's position and totals.
        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        loader.setLimit(PAGE_LIMIT);
        loader.load();

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The same selection model is the first column, the grid's selection model and a grid
        // plugin, and removeTicketRules reads its checked rows.
        CheckBoxSelectionModel<BeanModel> sm = new CheckBoxSelectionModel<BeanModel>();
        configs.add(sm.getColumn());

        ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 160);
        configs.add(configName);

        ColumnConfig configDescription = new ColumnConfig("description", AppGlobal.getAppConstants().labelDescription(), 300);
        configs.add(configDescription);

        CheckColumnConfig enabledColumn = new CheckColumnConfig("enabled", AppGlobal.getAppConstants().enabled(), 55);
        configs.add(enabledColumn);

        // The icon column resolves the clicked row's model from the store by row index. A null
        // model, meaning no row at that index, is ignored.
        RowAction actEdit = new RowAction("./img/hd/icon_edit.gif"){
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                if (bm != null){
                	ModelTicketRule md = (ModelTicketRule)bm.getBean();
                	// Passes the rule held in the list. editTicketRule then loads it again by ID
                	// so the dialog edits the server's current copy.
                	editTicketRule((TicketRule)md.getTicketRule());
                }
            }
        };
        configs.add(actEdit);

        RowAction actDelete = new RowAction("./img/hd/icon_delete.gif"){
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                if (bm != null){
                	ModelTicketRule md = (ModelTicketRule)bm.getBean();
                	deleteTicketRule((TicketRule)md.getTicketRule());
                }
            }
        };
        configs.add(actDelete);

        ColumnModel cm = new ColumnModel(configs);

        _gridRules = new Grid<BeanModel>(store, cm);
        _gridRules.setSelectionModel(sm);
        _gridRules.addPlugin(sm);
        // Both row actions are added as columns above and as plugins here.
        _gridRules.addPlugin(actEdit);
        _gridRules.addPlugin(actDelete);

        // The description column takes whatever width the fixed columns leave.
        _gridRules.setAutoExpandColumn("description");
        _gridRules.setLoadMask(true);

        add(_gridRules);
        setBottomComponent(_pagingToolBar);

        ToolBar toolbar = new ToolBar();
        Button iconBtnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                // Null selects create mode: the dialog gets the creation heading and the rule
                // panel starts empty.
                createNewTicketRule(null);
            }
        });
        iconBtnAdd.setIconStyle("icon-btn-add");
        toolbar.add(iconBtnAdd);

        toolbar.add(new SeparatorToolItem());
        Button iconBtnRemove = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                removeTicketRules();
            }
        });
        iconBtnRemove.setIconStyle("icon-btn-remove");


        toolbar.add(iconBtnRemove);
        setTopComponent(toolbar);
    }

    /**
     * Bulk delete of the checked rows. It returns without a request when nothing is checked or the
     * user declines the confirmation, then sends every ID in one call. For example, three checked
     * rows give an ID array of length 3.
     */
    private void removeTicketRules() {
        List<BeanModel> items = _gridRules.getSelectionModel().getSelectedItems();
        if (items == null || items.size() == 0) {
            return;
        }

        if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
            return;
        }

        long[] ids = new long[items.size()];
        for (int i = 0, n = items.size(); i < n; ++i) {
            ModelTicketRule md = (ModelTicketRule) items.get(i).getBean();
            ids[i] = md.getID();
        }

        ServiceProvider.getInstance().getTicketService().deleteTicketRules(ids, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String s) {
                // Comparing from the literal side means a null reply is treated as a failed delete
                // rather than throwing.
                if ("succeed".equals(s)) {
                    _pagingToolBar.refresh();
                }
                else {
                    AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                }
            }
        });
    }

    /**
     * A null rule is ignored. Otherwise the rule is loaded by ID. A failed call or a null reply
     * shows the same alert, and a failed call is also passed to the shared request handler. A
     * non-null reply is cast to TicketRule and opened in edit mode.
     */
    private void editTicketRule(TicketRule ticketRule) {
        if (ticketRule == null) {
            return;
        }

        ServiceProvider.getInstance().getTicketService().getTicketRule(ticketRule.getID(), new LogoutCallback<RuleBase>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(RuleBase ticketRule) {
                if (ticketRule == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
                }
                else {
                    createNewTicketRule((TicketRule)ticketRule);
                }
            }
        });

    }

    /**
     * Holds the most recently opened rule dialog so the panel's submit callback can hide it. Each
     * call to createNewTicketRule replaces it.
     */
    private ConfirmDialog confirmDialogNewTicketRule;
    /**
     * Opens the rule editor in a dialog: a null rule means create, any other rule means edit. The
     * dialog's OK runs the panel's doSubmit, and the panel's submitCallback refreshes the grid
     * page and hides the dialog.
     */
    private void createNewTicketRule(TicketRule ticketRule) {
    	final AddEmailParserRulePanel p = new AddEmailParserRulePanel(ticketRule) {
            @Override
            public void submitCallback(TicketRule ticketRule) {
                // Reloads the current page so a new or edited rule shows if it falls on that page.
                _pagingToolBar.refresh();
                confirmDialogNewTicketRule.setVisible(false);
            }
        };

    	// The field is assigned before show(), so by the time the panel's callback runs it points
    	// at this dialog.
    	confirmDialogNewTicketRule = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };

        if (ticketRule == null) {
        	confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().createEmailParser());
        }
        else {
        	confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().editEmailParser());
        }

        // Auto-size is off and the size is fixed at 850 by 600, with FitLayout so the rule panel
        // fills the dialog.
        confirmDialogNewTicketRule.setAutoSize(false);
        confirmDialogNewTicketRule.setLayout(new FitLayout());
        confirmDialogNewTicketRule.setWidth(850);
        confirmDialogNewTicketRule.setHeight(600);
        confirmDialogNewTicketRule.show();
    }


    /**
     * Deletes one rule from its row icon. A null rule or an ID of zero or below is skipped without
     * asking, so only rules with a positive ID reach the server.
     */
    private void deleteTicketRule(TicketRule ticketRule) {
        if (ticketRule == null || ticketRule.getID() <= 0) {
            return;
        }

        if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
            return;
        }

        ServiceProvider.getInstance().getTicketService().deleteTicketRule(ticketRule.getID(),
                new LogoutCallback<String>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(String s) {
                        if ("succeed".equals(s)) {
                            _pagingToolBar.refresh();
                        }
                        else {
                            AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                        }
                    }
                });
    }

}
