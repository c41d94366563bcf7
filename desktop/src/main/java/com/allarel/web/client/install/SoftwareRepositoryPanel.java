/*
 * Shows the software package repository as a paged, server-sorted grid with a checkbox per row and
 * edit and delete icons per row. A toolbar adds MSI or EXE/Command packages or removes the checked
 * rows. The constructor builds the grid, the RPC-backed loader and the paging toolbar but loads
 * nothing. showContent places them in a content panel, and postShowContent requests the first
 * page. Each add, edit or delete calls the file upload service, and its success callback reloads
 * the current page through the paging toolbar; the bulk removal does so only when the service
 * returns true. When a package's file must be uploaded, the form panel is submitted first, and its
 * Submit listener makes the service call.
 */
package com.allarel.web.client.install;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.EXEPackage;
import com.allarel.task.MSIPackage;
import com.allarel.task.SoftwarePackage;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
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
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Refreshable so that outside callers can reload the current page through refresh().
 */
public class SoftwareRepositoryPanel extends SoftwareDeploymentContentPanel implements Refreshable {

    /**
     * Rows per page; the PagingToolBar built with it uses this value as the limit of each page
     * request sent to getSoftwarePackages.
     */
    private static final int PAGING_SIZE = 50;
    /**
     * Set in createGrid, which the constructor runs, and read by the toolbar remove button and its
     * confirmation listener for the checked rows.
     */
    private Grid<BeanModel> _grid;
    /**
     * Bound to the loader, so refresh() reloads the current page and first() loads page one; every
     * success callback in this class redisplays server state through it.
     */
    private PagingToolBar _pagingToolBar;

    /**
     * Filled and added to this panel only in showContent, with the toolbar on top, the grid in the
     * middle and the paging bar at the bottom.
     */
    private ContentPanel _contentPanel = new ContentPanel();

    /**
     * Builds the grid and loader without loading any data; the first request comes from
     * postShowContent.
     */
    public SoftwareRepositoryPanel() {
        buildUI();
    }

    private void buildUI() {
        createGrid();
    }

    /**
     * Creates the objects in dependency order: the loader must exist before the paging toolbar
     * binds to it and before the store wraps it, and the store and column model must exist before
     * the grid.
     */
    private void createGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // The same checkbox model supplies the leading checkbox column, acts as the grid's
        // selection model and is added as a plugin. The toolbar removal reads the rows checked in
        // it.
        CheckBoxSelectionModel<BeanModel> cbsm = new CheckBoxSelectionModel<BeanModel>();
        configs.add(cbsm.getColumn());

        // Column ids are the SoftwarePackage property names exposed through BeanModel; because the
        // loader sorts remotely, clicking a sortable header sends that id as the sort field to the
        // server.
        ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().package_name(), 100);
        configs.add(column);

        column = new ColumnConfig("version", AppGlobal.getConstants().version(), 100);
        // Version and description are not sortable, so no sort request names them.
        column.setSortable(false);
        configs.add(column);

        column = new ColumnConfig("type", AppGlobal.getConstants().type(), 100);        
        configs.add(column);
        
        column = new ColumnConfig("description", AppGlobal.getConstants().description(), 200);
        column.setSortable(false);
        configs.add(column);

        column = new ColumnConfig("creator", AppGlobal.getConstants().created_by(), 100);
        configs.add(column);

        ColumnConfig timeColumn = new ColumnConfig("time", AppGlobal.getConstants().create_time(), 120);
        // Renders the time property with the application's shared date-time format.
        timeColumn.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(timeColumn);

        // Each RowAction is added here as a column and again below as a grid plugin; its onClick
        // receives the GridEvent of the clicked row.
        RowAction editAction = createEditRowAction();
        configs.add(editAction);

        RowAction delAction = createDelRowAction();
        configs.add(delAction);

        ColumnModel cm = new ColumnModel(configs);
        // Forwards each paging config (offset, limit, sort field and direction) to
        // getSoftwarePackages. The cast is needed because RpcProxy passes the config as Object.
        RpcProxy<PagingLoadResult<SoftwarePackage>> proxy =
                new RpcProxy<PagingLoadResult<SoftwarePackage>>() {
                    @Override
                    protected void load(Object pagingLoadConfig, AsyncCallback<PagingLoadResult<SoftwarePackage>> pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance().getFileUploadService().getSoftwarePackages((PagingLoadConfig) pagingLoadConfig, pagingLoadResultAsyncCallback);
                    }

                };

        BeanModelReader reader = new BeanModelReader();
        // Looks up a model factory for each bean's own class, so one page can hold both MSIPackage
        // and EXEPackage beans, which the edit action tells apart with instanceof.
        reader.setFactoryForEachBean(true);
        BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader(proxy, reader);
        // Sorting is done by the server; until the user clicks a header, requests sort by name
        // ascending.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        _pagingToolBar = new PagingToolBar(PAGING_SIZE);
        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        UIUtils.fixPaging(_pagingToolBar,loader);

        // The store is fed by the loader, so each completed load replaces the grid rows with the
        // returned page.
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        _grid = new Grid<BeanModel>(store, cm);
        _grid.setSelectionModel(cbsm);
        _grid.addPlugin(cbsm);
        _grid.addPlugin(editAction);
        _grid.addPlugin(delAction);
        // The description column takes whatever width the other columns leave.
        _grid.setAutoExpandColumn("description");
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);
    }


    /**
     * Opens the edit window matching the row's package subclass; a bean that is neither MSIPackage
     * nor EXEPackage gets no window.
     */
    private RowAction createEditRowAction() {
        return new RowAction("./img/task/icon_edit.gif") {
            public void onClick(GridEvent ge) {
                // The event's row index picks the BeanModel from the store, and getBean unwraps
                // the SoftwarePackage it holds.
                BeanModel model = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                SoftwarePackage pack = (SoftwarePackage) model.getBean();
                if (pack instanceof MSIPackage) {
                    showMSIEditWindow((MSIPackage) pack);
                } else if (pack instanceof EXEPackage) {
                    showEXEEditWindow((EXEPackage) pack);
                }
            }
        };
    }

    /**
     * Builds a modal edit window for an MSI package with two save paths. OK either submits the
     * form, and the Submit listener then calls modifySoftwarePackage once the upload finishes, or
     * calls modifySoftwarePackage directly. Both paths set the original package id on the package
     * read back from the form before sending it.
     */
    private void showMSIEditWindow(MSIPackage pack) {
        final Window w = new Window();
        w.setHeadingHtml(AppGlobal.getConstants().edit_msi_package());        
        w.setModal(true);
        w.setSize(500, 560);
        w.setLayout(new FitLayout());

        final MSIPackagePanel panel = new MSIPackagePanel(pack);
        w.add(panel);
        // Runs when the form submission completes. The OK handler triggers that submission only
        // for a Repository-sourced package whose file field changed, and this listener then saves
        // the metadata.
        panel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                SoftwarePackage newPack = panel.getPackage();
                newPack.setId(pack.getId());
                ServiceProvider.getInstance().getFileUploadService().modifySoftwarePackage(newPack, new LogoutCallback<Boolean>() {
                    public void doSuccess(Boolean aBoolean) {
                        // The window closes and the page reloads only in the success callback.
                        w.hide();
                        _pagingToolBar.refresh();
                    }
                });
            }
        });
        w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                if (panel.validate()) {
                    SoftwarePackage newPack = panel.getPackage();
                    newPack.setId(pack.getId());
                    // Example: a Repository package whose file field was left untouched skips the
                    // upload and goes straight to modifySoftwarePackage. Choosing a new file sends
                    // the form first. A package from any other source never uploads.
                    if (newPack.getFileSource() == SoftwarePackage.FileSource.Repository && panel.isFileDirty()) {
                        panel.submit();
                    } else {
                        ServiceProvider.getInstance().getFileUploadService().modifySoftwarePackage(newPack, new LogoutCallback<Boolean>() {
                            public void doSuccess(Boolean aBoolean) {
                                w.hide();
                                _pagingToolBar.refresh();
                            }
                        });
                    }
                }
            }
        }));
        w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                w.hide();
            }
        }));
        w.show();

    }


    /**
     * Follows the same flow as the MSI edit window for an EXE package. Here the upload decision
     * uses panel.shouldUpload(), and the package read back is typed as EXEPackage.
     */
    private void showEXEEditWindow(EXEPackage pack) {
        final Window w = new Window();
        w.setHeadingHtml("Edit EXE/Command Package");
        w.setModal(true);
        w.setSize(500, 500);
        w.setLayout(new FitLayout());

        final EXEPackagePanel panel = new EXEPackagePanel(pack);
        w.add(panel);
        panel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                SoftwarePackage newPack = panel.getPackage();
                newPack.setId(pack.getId());
                ServiceProvider.getInstance().getFileUploadService().modifySoftwarePackage(newPack, new LogoutCallback<Boolean>() {
                    public void doSuccess(Boolean aBoolean) {
                        w.hide();
                        _pagingToolBar.refresh();
                    }
                });
            }
        });
        w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                if (panel.validate()) {
                    EXEPackage newPack = panel.getPackage();
                    newPack.setId(pack.getId());
                    if (newPack.getFileSource() == SoftwarePackage.FileSource.Repository && panel.shouldUpload()) {
                        panel.submit();
                    } else {
                        ServiceProvider.getInstance().getFileUploadService().modifySoftwarePackage(newPack, new LogoutCallback<Boolean>() {
                            public void doSuccess(Boolean aBoolean) {
                                w.hide();
                                _pagingToolBar.refresh();
                            }
                        });
                    }
                }
            }
        }));
        w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                w.hide();
            }
        }));
        w.show();

    }

    /**
     * Deletes the clicked row's package after a yes/no confirmation. The BeanModel is read when
     * the icon is clicked and captured for the dialog listener.
     */
    private RowAction createDelRowAction() {
        return new RowAction("./img/task/delete.gif") {
            public void onClick(GridEvent ge) {
                final BeanModel model = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                Listener<MessageBoxEvent> removeInstallProgramListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        // MessageBox.confirm gives its buttons the item ids yes and no; only yes
                        // deletes.
                        if ("yes".equals(btn.getItemId())) {
                            removeSoftwareRepositoryItem(model);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(),
                        removeInstallProgramListener);

            }
        };
    }

    /**
     * Wraps the single id in a list and sends it to removeSoftwarePackages, the same call the bulk
     * removal uses. Unlike the bulk removal, it reloads the page whatever Boolean comes back.
     */
    private void removeSoftwareRepositoryItem(final BeanModel model) {
        List<Long> packageIDs = new ArrayList<Long>();
        packageIDs.add(((SoftwarePackage) model.getBean()).getId());
        ServiceProvider.getInstance().getFileUploadService().removeSoftwarePackages(packageIDs, new LogoutCallback<Boolean>() {
            public void doSuccess(Boolean aBoolean) {
                _pagingToolBar.refresh();
            }
        });

    }

    /**
     * Builds the Add button with an MSI and an EXE/Command menu entry, plus the Remove button.
     * Each call returns a new toolbar.
     */
    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button uploadItem = new Button(AppGlobal.getConstants().add());
        uploadItem.setIconStyle("icon-add");
        Menu menu = new Menu();
        menu.add(new MenuItem("MSI", new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                final Window w = new Window();
                w.setHeadingHtml(AppGlobal.getConstants().add_msi_package());                
                w.setModal(true);
                w.setSize(680, 560);
                w.setLayout(new FitLayout());

                // Passing null gives an empty form for a new package, unlike the edit windows,
                // which pass the existing package.
                final MSIPackagePanel panel = new MSIPackagePanel(null);
                w.add(panel);
                panel.addListener(Events.Submit, new Listener<FormEvent>() {
                    public void handleEvent(FormEvent be) {
                        // the upload response carries the id of the new package
                        String id = XMLParser.parse(be.getResultHtml()).getDocumentElement().getFirstChild().getNodeValue();
                        SoftwarePackage pack = panel.getPackage();
                        // The upload response's root element must have a first child whose value
                        // parses as a long. Otherwise Long.parseLong throws NumberFormatException
                        // and addSoftwarePackage is not called.
                        pack.setId(Long.parseLong(id));
                        ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
                            public void doSuccess(Boolean aBoolean) {
                                w.hide();
                                _pagingToolBar.refresh();
                            }
                        });
                    }
                });
                // Declared separately so its own listener can disable it. After the first valid
                // click it stays disabled, so the same package is not sent twice while the request
                // runs.
                final Button okButton = new Button(AppGlobal.getConstants().ok());
                okButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        if (panel.validate()) {
                            okButton.setEnabled(false);
                            SoftwarePackage pack = panel.getPackage();
                            // Unlike editing, every new Repository-sourced package goes through
                            // the form upload. Other sources call addSoftwarePackage directly,
                            // without the id step.
                            if (pack.getFileSource() == SoftwarePackage.FileSource.Repository) {
                                panel.submit();
                            } else {
                                ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
                                    public void doSuccess(Boolean aBoolean) {
                                        w.hide();
                                        _pagingToolBar.refresh();
                                    }
                                });
                            }
                        }
                    }
                });
                w.addButton(okButton);
                w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        w.hide();
                    }
                }));
                w.show();
            }


        }));
        // Mirrors the MSI add window with an EXEPackagePanel and a shorter window, including the
        // id taken from the upload response and the disabled OK button.
        menu.add(new MenuItem("EXE/Command", new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                final Window w = new Window();
                w.setHeadingHtml("Add EXE/Command Package");                
                w.setModal(true);
                w.setSize(680, 500);
                w.setLayout(new FitLayout());

                final EXEPackagePanel panel = new EXEPackagePanel(null);
                w.add(panel);
                panel.addListener(Events.Submit, new Listener<FormEvent>() {
                    public void handleEvent(FormEvent be) {
                        // the upload response carries the id of the new package
                        String id = XMLParser.parse(be.getResultHtml()).getDocumentElement().getFirstChild().getNodeValue();
                        SoftwarePackage pack = panel.getPackage();
                        pack.setId(Long.parseLong(id));
                        ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
                            public void doSuccess(Boolean aBoolean) {
                                w.hide();
                                _pagingToolBar.refresh();
                            }
                        });
                    }
                });
                final Button okButton = new Button(AppGlobal.getConstants().ok());
                okButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        if (panel.validate()) {
                            okButton.setEnabled(false);
                            SoftwarePackage pack = panel.getPackage();
                            if (pack.getFileSource() == SoftwarePackage.FileSource.Repository) {
                                panel.submit();
                            } else {
                                ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
                                    public void doSuccess(Boolean aBoolean) {
                                        w.hide();
                                        _pagingToolBar.refresh();
                                    }
                                });

                            }
                        }
                    }
                });
                w.addButton(okButton);
                w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        w.hide();
                    }
                }));
                w.show();
            }

        }));
        uploadItem.setMenu(menu);

        toolBar.add(uploadItem);
        Button item = new Button(AppGlobal.getConstants().remove());
        item.setIconStyle("icon-delete");

        item.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Returns without a dialog when nothing is checked, so an empty id list is never
                // sent.
                if (_grid == null || _grid.getSelectionModel().getSelectedItems().size() == 0) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(),
                        getRemoveInstallUninstallProgramFileListener());
            }
        });
        toolBar.add(item);
        return toolBar;
    }

    /**
     * Builds the listener for the bulk removal confirmation. It reads the checked rows when yes is
     * clicked, not when the dialog opened, and removes them in one call. For example, three
     * checked packages give a three-element id list.
     */
    private Listener<MessageBoxEvent> getRemoveInstallUninstallProgramFileListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button btn = event.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    final List<BeanModel> selected = _grid.getSelectionModel().getSelectedItems();
                    List<Long> idList = new ArrayList<Long>();
                    for (BeanModel bm : selected) {
                        idList.add(((SoftwarePackage) bm.getBean()).getId());
                    }
                    ServiceProvider.getInstance().getFileUploadService().removeSoftwarePackages(idList, new LogoutCallback<Boolean>() {
                        public void doSuccess(Boolean aBoolean) {
                            // Reloads the page only when the service reports true; otherwise the
                            // grid keeps its current rows.
                            if (aBoolean) {
                                _pagingToolBar.refresh();
                            }
                        }
                    });

                }
            }
        };
    }

    /**
     * Attaches the components built in the constructor. The top toolbar is created here, while the
     * bottom one is the paging toolbar already bound to the loader.
     */
    @Override
    public void showContent() {
        _contentPanel.setLayout(new FitLayout());
        _contentPanel.setTopComponent(createToolBar());
        _contentPanel.setHeaderVisible(false);
        _contentPanel.setBottomComponent(_pagingToolBar);
        _contentPanel.setScrollMode(Style.Scroll.AUTO);
        _contentPanel.add(_grid);
        add(_contentPanel);
    }


    /**
     * Reloads the current page with the last paging and sort settings.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }

    /**
     * Loads page one at offset zero, which also discards any page the user had moved to.
     */
    public void postShowContent() {
        _pagingToolBar.first();                
    }
}
