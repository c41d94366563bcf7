package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.RemoteScript;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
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
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged, remotely sorted grid of uploaded scripts with upload, bulk remove and per-row delete.
 */
public class ScriptManagementPanel extends ContentPanel implements Refreshable {
    private static final int PAGING_LIMIT = 50;
    private Grid<BeanModel> _grid;
    PagingToolBar _pagingToolBar;

    public ScriptManagementPanel() {
        setLayout(new FitLayout());
        setHeaderVisible(false);
        buildUI();
        layout();
    }


    private void buildUI() {
        // The paging toolbar is created before buildGrid because buildGrid binds the loader to it.
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        buildGrid();
        setTopComponent(createToolBar());
        this.add(_grid);
        setBottomComponent(_pagingToolBar);
    }


    private ToolBar createToolBar() {


        // ---------TOP toolbar-----------------------------------
        final ToolBar toolBar = new ToolBar();

        Button addItem = new Button(AppGlobal.getConstants().upload());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // A new upload window is built on each click. Closing it refreshes the grid so
                // newly uploaded scripts appear.
                final UploadFilesWindowTemplate uploadWindow = new UploadFilesWindowTemplate(AppGlobal.getConstants().upload_script_file()) {

                    @Override
                    public void onClosed() {
                        _pagingToolBar.refresh();
                    }

                    @Override
                    public void onUploadFinish() {
                        // After an upload the button becomes a reset button and the file toolbar
                        // is disabled; commitForm uses that disabled toolbar to tell a reset click
                        // from an upload click.
                        getUploadBtn().setEnabled(true);
                        getUploadBtn().setText(AppGlobal.getConstants().reset());
                        getTopComponent().setEnabled(false);
                    }

                    @Override
                    public void doOnFailureUploadFile(String fileName) {
                    }

                    @Override
                    public void commitForm(List<String> filenames) {
                        // With the toolbar enabled, this is an upload: the server first reports
                        // which file names already exist. An empty list uploads at once; otherwise
                        // the user must confirm overwriting. With the toolbar disabled, the click
                        // resets the form for another upload.
                        if (getTopComponent().isEnabled()) {
                            ServiceProvider.getInstance().getFileUploadService().isUploadCustomScriptFileExists(filenames, new LogoutCallback<List<String>>() {
                                @Override
                                public void doSuccess(List<String> exists) {
                                    if (exists.isEmpty()) {
                                        // Inputs are locked before doUpload so the files cannot be
                                        // changed or submitted twice while the upload is running.
                                        getTopComponent().setEnabled(false);
                                        getUploadBtn().setEnabled(false);
                                        setEnabledAllUploadFileFields(false);
                                        doUpload();
                                    } else {
                                        MessageBox.confirm(AppGlobal.getConstants().confirm(), "Files " + exists + " exist already, do you want to overwrite them? ", new Listener<MessageBoxEvent>() {
                                            public void handleEvent(MessageBoxEvent ce) {
                                                Button btn = ce.getButtonClicked();
                                                if ("yes".equals(btn.getItemId())) {
                                                    getTopComponent().setEnabled(false);
                                                    getUploadBtn().setEnabled(false);
                                                    setEnabledAllUploadFileFields(false);
                                                    doUpload();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            reset();
                            getUploadBtn().setEnabled(true);
                            getTopComponent().setEnabled(true);
                            getUploadBtn().setText(AppGlobal.getConstants().upload());
                        }
                    }

                    @Override
                    public String getUploadActionURL() {
                        return GWT.getHostPageBaseURL() + "scriptUploadServlet.hd";
                    }
                };
                final ToolBar uploadWindowToolBar = new ToolBar();
                Button attachItem = new Button(AppGlobal.getConstants().more());
                attachItem.setIconStyle("icon-add");
                attachItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent event) {
                        uploadWindow.addFile();
                    }
                });
                uploadWindowToolBar.add(attachItem);
                uploadWindow.setTopComponent(uploadWindowToolBar);
                uploadWindow.show();
            }
        });
        toolBar.add(addItem);


        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // The confirmation is shown only when at least one row is checked; an empty
                // selection does nothing.
                if (_grid != null && _grid.getSelectionModel().getSelectedItems().size() > 0) {
                    Listener<MessageBoxEvent> removeListener = getRemoveListener();
                    MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
                }
            }
        });
        toolBar.add(removeItem);

        return toolBar;
    }

    private Listener<MessageBoxEvent> getRemoveListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button btn = event.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    removeSelectedScripts();
                }
            }
        };
    }

    private void removeSelectedScripts() {
        List<BeanModel> models = _grid.getSelectionModel().getSelectedItems();
        List<RemoteScript> list = new ArrayList<RemoteScript>();
        for (BeanModel model : models) {
            list.add(model.<RemoteScript>getBean());
        }

        ServiceProvider.getInstance().getFileUploadService().removeCustomScripts(list, new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                // On success the whole page is reloaded, not just the removed rows, so paging and
                // counts stay consistent.
                if (!aBoolean) {
                    MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_remove(), null);
                } else {
                    _pagingToolBar.refresh();
                }
            }
        });
    }

    private void buildGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        CheckBoxSelectionModel<BeanModel> cbsm = new CheckBoxSelectionModel<BeanModel>();
        configs.add(cbsm.getColumn());

        configs.add(new ColumnConfig("filename", AppGlobal.getConstants().file_name(), 200));
        configs.add(new ColumnConfig("uploader", AppGlobal.getConstants().uploaded_by(), 150));
        ColumnConfig time = new ColumnConfig("time", AppGlobal.getConstants().upload_time(), 150);
        time.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(time);


        RowAction delAction = createDelRowAction();

        configs.add(delAction);


        ColumnModel cm = new ColumnModel(configs);
        // data proxy
        RpcProxy<PagingLoadResult<RemoteScript>> proxy = new RpcProxy<PagingLoadResult<RemoteScript>>() {
            @Override
            protected void load(Object pagingLoadConfig,
                                AsyncCallback<PagingLoadResult<RemoteScript>> pagingLoadResultAsyncCallback) {
                ServiceProvider.getInstance().getFileUploadService().getRemoteScripts((PagingLoadConfig) pagingLoadConfig,
                        pagingLoadResultAsyncCallback);
            }
        };

        // Sorting is done on the server and starts by file name ascending; the reader wraps each
        // RemoteScript in a BeanModel for the grid.
        BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader(
                proxy, new BeanModelReader());

        loader.setRemoteSort(true);
        loader.setSortField("filename");
        loader.setSortDir(Style.SortDir.ASC);

        _pagingToolBar.bind(loader);

        UIUtils.fixPaging(_pagingToolBar, loader);

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        _grid = new Grid<BeanModel>(store, cm);
        // The checkbox model is used both as the selection model and as a plugin; the plugin
        // registration is what makes the header and row checkboxes react to clicks.
        _grid.setSelectionModel(cbsm);
        _grid.addPlugin(cbsm);
        _grid.addPlugin(delAction);
        _grid.setAutoExpandColumn("filename");
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);

    }


    /**
     * Loading always starts from the first page, whereas refresh reloads the current page.
     */
    public void loadData() {
        _pagingToolBar.first();
    }

    public void refresh() {
        _pagingToolBar.refresh();
    }

    private RowAction createDelRowAction() {
        RowAction action = new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // The row model is captured when the icon is clicked, so the confirmation acts on
                // that row even if the selection changes before the user answers.
                final BeanModel model = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                Listener<MessageBoxEvent> removeInstallProgramListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            removeSoftwareRepositoryItem(model);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeInstallProgramListener);
            }
        };
        return action;
    }

    private void removeSoftwareRepositoryItem(final BeanModel model) {
        List<RemoteScript> scripts = new ArrayList<RemoteScript>();
        scripts.add(model.<RemoteScript>getBean());

        ServiceProvider.getInstance().getFileUploadService().removeCustomScripts(scripts, new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                // Only the single row is removed from the store; the page is not reloaded, so the
                // total count shown may lag until the next refresh.
                if (aBoolean) {
                    _grid.getStore().remove(model);
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_remove(), null);
                }
            }
        });
    }
}
