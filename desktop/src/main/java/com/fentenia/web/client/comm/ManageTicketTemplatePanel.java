/*
 * Shows ticket templates in a grid and lets the user add, edit and delete them through a
 * user-service RPC. refreshTemplates is the one place that fills the grid. It clears the store,
 * fetches the templates, stores them in HelpDesk's initial data, and adds them as BeanModels
 * wrapping ModelTicketTemplate. Add and per-row edit share createTicketTemplate, which opens a
 * dialog around an AddTicketTemplatePanel. Both delete paths, per row and for the checked rows,
 * treat the reply "succeed" as success and then reload.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.TicketTemplate;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicketTemplate;

import java.util.ArrayList;
import java.util.List;

public class ManageTicketTemplatePanel extends ContentPanel {

    private Grid<BeanModel> grid;
    /**
     * Holds the dialog most recently opened by createTicketTemplate. The panel's submitCallback
     * reads this field to hide it, so each new dialog replaces the reference.
     */
    ConfirmDialog confirmDialogTemplate;

    public ManageTicketTemplatePanel() {
        super();
        this.setLayout(new FitLayout());
        this.setHeaderVisible(false);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        // The checkbox column is added first, so it is the leftmost column. The same selection
        // model is later set on the grid and registered as a plugin.
        configs.add(selectionModel.getColumn());

        ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 180);
        configs.add(configName);

        ColumnConfig configType = new ColumnConfig("type", AppGlobal.getAppConstants().labelType(), 100);
        configs.add(configType);

        ColumnConfig configTemplate = new ColumnConfig("template", AppGlobal.getAppConstants().ticketTemplate(), 300);
        configs.add(configTemplate);

        // Edit reuses the add dialog, passing the row's existing TicketTemplate so the heading
        // switches to the edit text.
        RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // The row index from the event selects the BeanModel in the store. Its bean is the
                // ModelTicketTemplate wrapper built in refreshTemplates.
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelTicketTemplate md = bm.getBean();
                createTicketTemplate(md.getTicketTemplate());
            }
        };
        configs.add(actEdit);

        RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
              // When demoCheck returns false, the click does nothing: there is no prompt and no
              // request.
              if(!ClientState.getInstance().demoCheck()){
                  return;
              }
                if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
                    return;
                }

                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelTicketTemplate md = bm.getBean();

                // Deletes only this row's template, by ID.
                ServiceProvider.getInstance().getUserService().deleteTicketTemplate(md.getTicketTemplate().getID(),
                        new LogoutCallback<String>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(String s) {
                        // The service signals success with the string "succeed". Any other reply,
                        // including null, shows an alert and leaves the grid unchanged.
                        if ("succeed".equals(s)) {
                            refreshTemplates();
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                        }
                    }
                });
            }
        };
        configs.add(actDelete);

        // The store starts empty and is filled only by refreshTemplates.
        ListStore<BeanModel> store = new ListStore<BeanModel>();
        ColumnModel cm = new ColumnModel(configs);
        grid = new Grid<BeanModel>(store, cm);
        add(grid);

        // The two row actions are added both as columns and as grid plugins.
        grid.addPlugin(actEdit);
        grid.addPlugin(actDelete);

        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);

        ToolBar toolbar = new ToolBar();
        Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                // A null template puts the dialog in add mode.
                createTicketTemplate(null);
            }
        });
        btnAdd.setIconStyle("icon-btn-add");
        toolbar.add(btnAdd);

        Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                deleteTemplates();
            }
        });
        btnDelete.setIconStyle("icon-btn-delete");
        toolbar.add(btnDelete);

        this.setTopComponent(toolbar);
        // The first load happens at construction, after the toolbar is in place.
        this.refreshTemplates();
    }

    private void refreshTemplates(){
        // The store is cleared before the request is sent, so the grid stays empty while the
        // request runs and after a failure.
        grid.getStore().removeAll();

        ServiceProvider.getInstance().getUserService().getTicketTemplates(true, new LogoutCallback<ArrayList<TicketTemplate>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<TicketTemplate> ticketTemplates) {
                // The shared initial data is overwritten on every successful reply, even a null or
                // empty one, so it matches what the server returned.
                HelpDesk.getInitialData().templates = ticketTemplates;

                // A null or empty result adds no rows.
                if (ticketTemplates != null && ticketTemplates.size() > 0) {
                    List<ModelTicketTemplate> mds = new ArrayList<ModelTicketTemplate>();

                    for (TicketTemplate template : ticketTemplates) {
                        ModelTicketTemplate md = new ModelTicketTemplate();
                        md.setTicketTemplate(template);
                        mds.add(md);
                    }

                    BeanModelReader bmr = new BeanModelReader();
                    // BeanModelReader wraps each ModelTicketTemplate in a BeanModel that the grid
                    // columns can read. No load config is needed, so null is passed.
                    ListLoadResult r = bmr.read(null, mds);
                    grid.getStore().add(r.getData());
                }
            }
        });
    }

    private void createTicketTemplate(TicketTemplate template) {
        // After a submit, the list is reloaded and the dialog in confirmDialogTemplate is hidden.
        // That is whichever dialog was created last.
        final AddTicketTemplatePanel p = new AddTicketTemplatePanel(template) {
            @Override
            protected void submitCallback(TicketTemplate template) {
                refreshTemplates();
                confirmDialogTemplate.setVisible(false);
            }
        };

        // OK only triggers the panel's submit. The dialog is hidden later, from submitCallback.
        confirmDialogTemplate = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };

        confirmDialogTemplate.setHeadingHtml(template == null ? AppGlobal.getAppConstants().addTicketTemplate() :
                AppGlobal.getAppConstants().editTicketTemplate());
        confirmDialogTemplate.setLayout(new FitLayout());
        // Keep a fixed dialog size for the inner layout
        confirmDialogTemplate.setAutoSize(false);
        // The fixed size, 800 by 610, gives the FitLayout a definite area to fill.
        confirmDialogTemplate.setSize(800, 610);

        confirmDialogTemplate.show();
    }

    private void deleteTemplates() {
        // The rows checked in the checkbox selection model.
        List<BeanModel> l = grid.getSelectionModel().getSelectedItems();

        // An empty selection returns before the confirm prompt, so no request is sent.
        if (l.size() == 0) {
            return;
        }

        if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
            return;
        }

        // The IDs of all selected templates go to the server in a single batch call.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (BeanModel bm : l) {
            ModelTicketTemplate md = bm.getBean();
            ids.add(md.getTicketTemplate().getID());
        }

        ServiceProvider.getInstance().getUserService().deleteTicketTemplates(ids, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String s) {
                // The same "succeed" convention as single delete applies: only success reloads the
                // grid.
                if ("succeed".equals(s)) {
                    refreshTemplates();
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                }
            }
        });
    }
}
