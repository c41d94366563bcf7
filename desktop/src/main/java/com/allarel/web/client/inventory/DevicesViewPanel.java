/*
 * Shows a paged, server-sorted grid of inventory devices, with a toolbar for adding, removing,
 * filtering, advanced search and PDF export. createToolbBar builds the toolbar once in the
 * constructor. showContent then wires an RpcProxy, a BasePagingLoader using createDataReader and a
 * PagingToolBar to a new grid inside _contentPanel. A filter search rebuilds the same chain with a
 * search-service proxy and replaces _contentPanel and _pagingToolBar, so later refreshes after an
 * add or remove reload whichever result set is shown. _pagingToolBar stays null until showContent
 * or a filter has run, so postShowContent, refresh and the add and remove callbacks depend on one
 * of them happening first.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.ClientState;
import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.GridCreator;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.allarel.web.client.search.panel.AdvanceSearchPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.Loader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.ToolBarEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DevicesViewPanel extends InventoryContentPanel {
    /**
     * Replaced together with _contentPanel whenever showContent or a filter search runs; the
     * remove button reads the selection of whichever grid is current.
     */
    private Grid<DeviceModel> _grid;
    /**
     * Bound to whichever loader was built last; the add and remove callbacks reload the page
     * through it.
     */
    private PagingToolBar _pagingToolBar;
    private ToolBar _toolBar;
    /**
     * An empty placeholder until showContent or a filter search removes it from its parent and
     * adds a fresh panel in its place.
     */
    private ContentPanel _contentPanel;
    /**
     * Filled by the filter button and sent to the main service on PDF export; before any filter it
     * holds only what the constructor gave it.
     */
    SimpleSearchCondition _simpleSearchCondition;

    public DevicesViewPanel() {
        super();
        _toolBar = new ToolBar();

        _contentPanel = new ContentPanel();

        _simpleSearchCondition =
            new SimpleSearchCondition(9);

        // The toolbar is built once here, but only showContent attaches it to this panel as the
        // top component.
        createToolbBar();
    }

    private void createToolbBar() {

        // Hidden until a filter is applied. Clicking it drops this panel's filtered state by
        // showing a brand-new DevicesViewPanel in the parent, which then loads its first page.
        Anchor backLink = new Anchor();
        backLink.setText("<< " + CommonConstants.INSTANCE.back());
        backLink.setStyleName("hyperlink");
        backLink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent e) {
                // Assumes the parent is an InventoryPanel; any other parent throws
                // ClassCastException.
                InventoryPanel parentPanel = (InventoryPanel) getParent();
                DevicesViewPanel panel = new DevicesViewPanel();
                parentPanel.show(panel);
                // postShowContent calls first() on the new panel's pager, so it relies on that
                // pager already existing after show.
                panel.postShowContent();
            }
        });

        final AdapterField backToolItem = new AdapterField(backLink);
        backToolItem.setVisible(false);
        _toolBar.add(backToolItem);

        final SeparatorToolItem backSeparatorToolItem =
            new SeparatorToolItem();
        backSeparatorToolItem.setVisible(false);
        _toolBar.add(backSeparatorToolItem);

        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                // Device types are fetched before the dialog opens so AddDevicePanel can offer
                // them; no dialog appears until that call succeeds.
                ServiceProvider.getInstance()
                               .getInventoryService()
                               .getDeviceTypes(new LogoutCallback<List<DeviceType>>() {

                    public void doSuccess(List<DeviceType> deviceTypes) {
                        final Dialog d = new Dialog();
                        d.setModal(true);
                        d.setHeadingHtml(AppGlobal.getConstants()
                                                  .add_device());
                        d.setButtons("okcancel");
                        d.setSize(450, 300);
                        d.setLayout(new FitLayout());
                        d.setScrollMode(Style.Scroll.AUTO);

                        final AddDevicePanel panel =
                            new AddDevicePanel(null, deviceTypes);
                        d.add(panel);

                        Button ok = d.getButtonById("ok");
                        ok.addSelectionListener(new SelectionListener<ButtonEvent>() {
                            public void componentSelected(ButtonEvent event) {
                                // An invalid form leaves the dialog open and sends nothing to the
                                // server.
                                if (!panel.validate()) {
                                    return;
                                }

                                Device device = panel.getDevice();
                                ServiceProvider.getInstance()
                                               .getInventoryService()
                                               .addDevice(device, new LogoutCallback<Boolean>() {
                                    public void doSuccess(Boolean aBoolean) {
                                        // The dialog closes once the server answers, whether or
                                        // not the add succeeded.
                                        d.hide();
                                        if (aBoolean) {
                                            // Reloads the current page of whichever loader the
                                            // pager is bound to, so a filtered view stays
                                            // filtered.
                                            _pagingToolBar.refresh();
                                        } else {
                                            MessageBox.alert(AppGlobal.getConstants()
                                                                      .failure(),
                                                             AppGlobal.getConstants()
                                                                      .failed_to_add(),
                                                             null);
                                        }
                                    }
                                });
                            }
                        });
                        d.setButtonAlign(Style.HorizontalAlignment.CENTER);
                        Button cancel = d.getButtonById("cancel");

                        cancel.addSelectionListener(new SelectionListener<ButtonEvent>() {
                            public void componentSelected(ButtonEvent event) {
                                d.hide();
                            }
                        });
                        d.show();
                    }
                });
            }
        });
        _toolBar.add(addItem);

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                // When the demo check returns false, the click does nothing.
                if (!ClientState.getInstance().demoCheck()) return;

                final List<DeviceModel> selectedItems =
                    _grid.getSelectionModel().getSelectedItems();

                // With nothing selected, no confirmation is shown and nothing is removed.
                if (selectedItems.size() > 0) {
                    MessageBox.confirm(AppGlobal.getConstants()
                                                .confirm(),
                                       AppGlobal.getConstants()
                                                .confirm_msg(),
                                       new Listener<MessageBoxEvent>() {
                        public void handleEvent(MessageBoxEvent event) {
                            // Any button other than YES closes the confirmation without removing
                            // anything.
                            if (event.getButtonClicked()
                                     .getItemId()
                                     .equals(Dialog.YES)) {
                                List<Long> deviceIDs = new ArrayList<Long>();

                                // IDs come from the selection captured when Remove was clicked, in
                                // selection order.
                                for (DeviceModel item :
                                     selectedItems) {
                                    deviceIDs.add(item.getDevice()
                                                      .getId());
                                }

                                removeSelectedDevices(deviceIDs);
                            }
                        }
                    });
                }
            }
        });
        _toolBar.add(removeItem);

        _toolBar.add(new SeparatorToolItem());

        final HorizontalPanel searchPanel = new HorizontalPanel();
        searchPanel.setSpacing(3);
        // Maps each search condition type to its display label, with device name preselected.
        final MapComboBox<Integer> typeCbx =
            new MapComboBox<Integer>();
        typeCbx.setWidth(100);
        typeCbx.addContent(SearchConditionTypes.DEVICE_NAME,
                           AppGlobal.getConstants()
                                    .device_name());
        typeCbx.addContent(SearchConditionTypes.DEVICE_MANUFACTURER,
                           AppGlobal.getConstants()
                                    .manufacturer());
        typeCbx.addContent(SearchConditionTypes.IP,
                           AppGlobal.getConstants()
                                    .ip_address());
        typeCbx.setSelectedValue(SearchConditionTypes.DEVICE_NAME);

        final TextField<String> searchField = new TextField<String>();
        searchPanel.add(typeCbx);
        searchPanel.add(searchField);

        _toolBar.add(new AdapterField(searchPanel));

        final Button searchItem =
            new Button(AppGlobal.getConstants().filter());
        searchItem.setIconStyle("icon-filter");
        searchItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                Object value = searchField.getValue();
                // A null, empty or whitespace-only entry only refocuses the field. Otherwise the
                // untrimmed text is stored and sent.
                if (value == null || ((String) value).trim().length() == 0) {
                    searchField.focus();
                    return;
                }

                _simpleSearchCondition.setSearchConditionType(typeCbx.getSelectedValue());
                _simpleSearchCondition.setSearchValue((Serializable) value);

                // Reveals the back link so the user can return to the unfiltered list.
                backSeparatorToolItem.setVisible(true);
                backToolItem.setVisible(true);

                RpcProxy<PagingLoadResult<Device>> proxy =
                    new RpcProxy<PagingLoadResult<Device>>() {
                    @Override
                    protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<Device>> asyncCallback) {
                        // The combo box and text field are read on every page load, so paging uses
                        // whatever they hold at that moment, not the values stored in
                        // _simpleSearchCondition.
                        ServiceProvider.getInstance()
                                       .getSearchService()
                                       .getDevicesByType((PagingLoadConfig) loadConfig,
                                                         typeCbx.getSelectedValue(),
                                                         (Serializable) searchField.getValue(),
                                                         asyncCallback);
                    }
                };

                // Unlike the one in showContent, this loader sets no remote sort field and no load
                // listener.
                BasePagingLoader<PagingLoadResult<DeviceModel>> loader =
                    new BasePagingLoader<PagingLoadResult<DeviceModel>>(proxy,
                                                                        createDataReader());

                ListStore<DeviceModel> store =
                    new ListStore<DeviceModel>(loader);

                // The old content panel, grid and pager are all dropped and replaced by the ones
                // built below.
                _contentPanel.removeFromParent();

                _contentPanel = createContentPanel();
                _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
                _pagingToolBar.bind(loader);
                UIUtils.setRefreshButtonText(_pagingToolBar);
                UIUtils.fixPaging(_pagingToolBar, loader);
                // Requests the first page before the grid exists; the grid shares the store that
                // the loader fills.
                _pagingToolBar.first();

                _grid = GridCreator.createDeviceGrid(store, _pagingToolBar);
                _contentPanel.add(_grid);
                _contentPanel.setBottomComponent(_pagingToolBar);
                add(_contentPanel);
                _contentPanel.layout();
                // The outer panel is laid out again because a child was added after its earlier
                // layout.
                DevicesViewPanel.this.layout();
            }
        });
        _toolBar.add(searchItem);

        searchField.addListener(Events.KeyPress,
                                new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent event) {
                int code = event.getKeyCode();
                if (code == KeyCodes.KEY_ENTER) {
                    // Enter fires the same Select event as clicking Filter, so both go through one
                    // code path.
                    searchItem.fireEvent(Events.Select, new ButtonEvent(searchItem));
                }
            }
        });

        Button advanceSearchItem =
            new Button(AppGlobal.getConstants().advanced_search());
        advanceSearchItem.setIconStyle("icon-search");
        advanceSearchItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Casts the parent to InventoryPanel, as the back link does.
                showAdvanceSearchContent((InventoryPanel) getParent());
            }
        });

        _toolBar.add(advanceSearchItem);

        // One generator serves the whole toolbar, so each export click draws a new ID from the
        // same sequence.
        final ExportIDGenerator idGenerator =
            new ExportIDGenerator();
        Button exportPDFItem =
            new Button(AppGlobal.getString("export_pdf"));
        exportPDFItem.setIconStyle("icon-pdf");
        exportPDFItem.addSelectionListener(new ExportListener() {
            public void componentSelected(ButtonEvent event) {
                final ExportListener listener = this;

                // The request parameters and the stored condition share this ID, which ties the
                // download to the data saved for it.
                String exportDataID = idGenerator.getNextExportID();
                addParameter("exportType", "pdf");
                addParameter("exportDataID", exportDataID);
                ServiceProvider.getInstance()
                               .getMainService()
                               .setExportData(exportDataID,
                                              _simpleSearchCondition,
                                              new LogoutCallback<Boolean>() {
                    public void doSuccess(Boolean aBoolean) {
                        // The download starts only when the server reports that the export data
                        // was stored.
                        if (aBoolean.booleanValue()) {
                            listener.doDownload("DeviceExportServlet.hd");
                        }
                    }
                });
            }
        });

        _toolBar.add(new SeparatorToolItem());
        _toolBar.add(exportPDFItem);
    }

    /**
     * Sends all IDs in one call. On true the current page reloads; on false a failure alert with
     * an empty message appears.
     */
    private void removeSelectedDevices(List<Long> deviceIDs) {
        ServiceProvider.getInstance().getInventoryService().removeDevice(deviceIDs, new LogoutCallback<Boolean>() {
            public void doSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    _pagingToolBar.refresh();
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(),
                                     "",
                                     null);
                }
            }
        });
    }

    /**
     * Keeps a reference to this panel so the search panel's back action restores this same
     * instance, with its current filter and page, instead of building a new one as the back link
     * does.
     */
    private void showAdvanceSearchContent(final InventoryPanel inventoryPanel) {
        final DevicesViewPanel currentPanel = this;
        AdvanceSearchPanel panel = new AdvanceSearchPanel(inventoryPanel){
            @Override
            public void doBack() {
                inventoryPanel.replace(currentPanel);
            }
        };
        inventoryPanel.show(panel);
        layout();
    }

    /**
     * Fetches one page of all devices for showContent's proxy. Only doSuccess is overridden, so
     * only successful results reach asyncCallback.
     */
    public void rpcLoad(PagingLoadConfig loadConfig,
                        final AsyncCallback<PagingLoadResult<Device>> asyncCallback) {
        ServiceProvider.getInstance().getInventoryService().getDevices(loadConfig,
                                                                       new LogoutCallback<PagingLoadResult<Device>>() {
            public void doSuccess(PagingLoadResult<Device> devicePagingList) {
                asyncCallback.onSuccess(devicePagingList);
            }
        });
    }

    public void showContent() {
        setTopComponent(_toolBar);

        RpcProxy<PagingLoadResult<Device>> proxy =
            new RpcProxy<PagingLoadResult<Device>>() {
            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<PagingLoadResult<Device>> asyncCallback) {
                rpcLoad((PagingLoadConfig) loadConfig, asyncCallback);
            }
        };

        // create the loader that converts devices into models
        BasePagingLoader<PagingLoadResult<DeviceModel>> loader =
            new BasePagingLoader<PagingLoadResult<DeviceModel>>(proxy,
                                                                createDataReader());
        // The server does the sorting, and the grid starts sorted by name in ascending order.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        // create the data store
        ListStore<DeviceModel> store =
            new ListStore<DeviceModel>(loader);
        _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);

        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        loader.addListener(Loader.Load,
                           new Listener<LoadEvent>() {
            public void handleEvent(LoadEvent event) {
                // Jumps back to page one when the active page no longer exists. For example, on
                // page 3 of 3, removing enough devices to leave 2 pages gives 2 < 3, so page 1
                // loads.
                if (_pagingToolBar.getTotalPages() <
                    _pagingToolBar.getActivePage()) {
                    _pagingToolBar.first();
                }
            }
        });
        // This is the same replacement a filter search does, so calling showContent again discards
        // the grid shown before.
        _contentPanel.removeFromParent();

        _contentPanel = createContentPanel();

        _grid = GridCreator.createDeviceGrid(store, _pagingToolBar);
        _contentPanel.add(_grid);
        _contentPanel.setBottomComponent(_pagingToolBar);
        add(_contentPanel);
        _contentPanel.layout();
        layout();
    }

    /**
     * Triggers the first load; showContent or a filter must already have created _pagingToolBar.
     */
    public void postShowContent() {
        _pagingToolBar.first();
    }

    /**
     * Goes back to page one, where the add and remove callbacks reload the current page instead.
     */
    public void refresh() {
        _pagingToolBar.first();
    }

    /**
     * Turns each server page of Device objects into DeviceModel rows. It keeps offset and total
     * length so the pager's counts still match, e.g. offset 50 of 120 stays offset 50 of 120. An
     * empty page yields an empty list, and data that is not a PagingLoadResult<Device> fails the
     * cast.
     */
    private DataReader<PagingLoadResult<DeviceModel>> createDataReader() {
        return new DataReader<PagingLoadResult<DeviceModel>>() {
            public PagingLoadResult<DeviceModel> read(Object loadConfig,
                                                      Object data) {
                PagingLoadResult<Device> result =
                    (PagingLoadResult<Device>) data;
                List<Device> devices = result.getData();
                List<DeviceModel> models = new ArrayList<DeviceModel>();
                for (Device device : devices) {
                    models.add(new DeviceModel(device));
                }

                return new BasePagingLoadResult<DeviceModel>(models,
                                                             result.getOffset(),
                                                             result.getTotalLength());
            }
        };
    }
}
