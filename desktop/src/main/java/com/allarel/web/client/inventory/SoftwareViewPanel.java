/*
 * Lists software entries with install and license counts in a paged grid. From this grid, users
 * can filter by name or manufacturer, edit license details, change an entry's type, open the
 * computers for an entry and export to PDF. The constructor builds the toolbar once. showContent
 * chains an RPC proxy, a BasePagingLoader and a reader that wraps each CustomerSoftwareInfo in a
 * SoftwareModel, then binds the resulting ListStore to a new grid and paging toolbar;
 * postShowContent then loads the first page. Applying a filter swaps _contentPanel, _grid and
 * _pagingToolBar for a new set backed by the search service. The edit window and refresh use these
 * fields, so they act on whichever set was built last.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ComputersBySoftwareWindow;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.LicenseForm;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.model.SoftwareModel;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.ToolBarEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SoftwareViewPanel extends InventoryContentPanel {

    /**
     * Both are replaced each time content is rebuilt; they are null until showContent or a filter
     * first runs, so refresh and license edits need one of those first.
     */
    private Grid<SoftwareModel> _grid;
    private PagingToolBar _pagingToolBar;

    /**
     * Starts as an empty placeholder so the first removeFromParent in showContent has a panel to
     * detach.
     */
    private ContentPanel _contentPanel = new ContentPanel();
    private ToolBar _toolBar = new ToolBar();
    /**
     * The filter button writes into this object, and the PDF export button holds the same object,
     * so an export reflects the last filter applied.
     */
    private SimpleSearchCondition _simpleSearchCondition = new SimpleSearchCondition(9);

    public SoftwareViewPanel() {
        // The toolbar is built only here; showContent merely attaches it, so repeated calls do not
        // duplicate its buttons.
        createToolBar();
    }

    @Override
    public void showContent() {
        setTopComponent(_toolBar);
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy = new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
            @Override
            protected void load(Object config, final AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> asyncCallback) {
                ServiceProvider.getInstance().getInventoryService().getSoftwares((PagingLoadConfig) config, new LogoutCallback<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<CustomerSoftwareInfo> o) {
                        asyncCallback.onSuccess(o);
                    }
                });
            }
        };
        // loader
        PagingLoader<PagingLoadResult<SoftwareModel>> loader = new BasePagingLoader(proxy,
                new DataReader<PagingLoadResult<SoftwareModel>>() {
                    @Override
                    public PagingLoadResult<SoftwareModel> read(Object loadConfig, Object data) {
                        List<SoftwareModel> models = new ArrayList<SoftwareModel>();
                        PagingLoadResult<CustomerSoftwareInfo> result = (PagingLoadResult<CustomerSoftwareInfo>) data;
                        List<CustomerSoftwareInfo> list = result.getData();
                        for (CustomerSoftwareInfo s : list) {
                            SoftwareModel model = new SoftwareModel(s);
                            models.add(model);
                        }
                        return new BasePagingLoadResult<SoftwareModel>(models, result.getOffset(), result.getTotalLength());
                    }
                });
        // Sorting is done on the server: header clicks trigger a new load, and the first load is
        // already sorted by name ascending.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        ListStore<SoftwareModel> store = new ListStore<SoftwareModel>(loader);

        _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        UIUtils.fixPaging(_pagingToolBar, loader);

        // Detaching the previous content panel before building a new one keeps repeated calls from
        // leaving two grids in this panel.
        _contentPanel.removeFromParent();
        _contentPanel = createContentPanel();
        _grid = createGrid(store);
        _contentPanel.add(_grid);
        _contentPanel.setBottomComponent(_pagingToolBar);
        add(_contentPanel);
        _contentPanel.layout();

        layout();
    }

    @Override
    public void postShowContent() {
        // Nothing is fetched until this starts a load at offset 0; the back link calls it right
        // after showing a new panel.
        _pagingToolBar.first();
    }

    /**
     * Appends the shared data columns to configs in display order and returns the install-count
     * link column so the caller can add it to the grid as a plugin, as createGrid does. The store
     * passed in must be the grid's own store, because link clicks look up rows in it by index.
     */
    public static HyperlinkColumnConfig createSoftwareColumns(List<ColumnConfig> configs, final ListStore<SoftwareModel> store) {
        ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().name(), 160);
        configs.add(column);

        column = new ColumnConfig("version", AppGlobal.getConstants().version(), 80);
        column.setSortable(false);
        configs.add(column);

        HyperlinkColumnConfig installedColumn = new HyperlinkColumnConfig("count", AppGlobal.getConstants().installed(), 80) {

            @Override
            public void linkClicked(GridEvent event) {
                // The clicked row index selects the model in the given store; the window gets that
                // entry's software and loads its data after being shown.
                int row = event.getRowIndex();
                final SoftwareModel data = store.getAt(row);
                ComputersBySoftwareWindow window = new ComputersBySoftwareWindow(data.getCustomerSoftwareInfo().getSoftware());
                window.show();
                window.loadData();
            }
        };
        configs.add(installedColumn);

        column = new ColumnConfig("licenseCount", AppGlobal.getConstants().purchased(), 80);
        column.setRenderer(new GridCellRenderer<SoftwareModel>() {

            @Override
            public String render(SoftwareModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<SoftwareModel> store, Grid<SoftwareModel> grid) {
                long licenseCount = model.getCustomerSoftwareInfo().getLicenseCount();
                // A negative license count is shown as "-": for example, -1 gives "-", while 0
                // gives "0".
                return licenseCount >= 0 ? String.valueOf(licenseCount) : "-";
            }
        });
        configs.add(column);

        column = new ColumnConfig("compliance", AppGlobal.getConstants().compliance(), 80);
        column.setRenderer(new ComplianceRender<SoftwareModel>());

        column.setSortable(false);
        configs.add(column);

        column = new ColumnConfig("remain", AppGlobal.getConstants().remain(), 70);

        column.setRenderer(new GridCellRenderer<SoftwareModel>() {

            @Override
            public String render(SoftwareModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<SoftwareModel> store, Grid<SoftwareModel> grid) {
                // Remaining equals licenses minus installs, floored at zero. For example, 10
                // licenses with 12 installs gives -2, which shows as 0. A negative license count,
                // shown as "-" in the purchased column, also ends up as 0 here (-1 - 3 = -4, then
                // 0).
                long count = model.getCustomerSoftwareInfo().getLicenseCount() - model.getCustomerSoftwareInfo().getCount();
                if (count < 0)
                    count = 0;
                return String.valueOf(count);
            }
        });
        column.setSortable(false);
        configs.add(column);

        column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 120);
        configs.add(column);
        return installedColumn;
    }

    /**
     * Column order is row number, edit icon, then the shared data columns; the edit action and the
     * link column are both added as plugins so their clicks reach onClick and linkClicked.
     */
    private Grid<SoftwareModel> createGrid(ListStore<SoftwareModel> store) {

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        RowNumberer rn = new RowNumberer();
        configs.add(rn);

        RowAction editAction = createEditLicenseAction();
        configs.add(editAction);

        HyperlinkColumnConfig installedColumn = createSoftwareColumns(configs, store);

        ColumnModel cm = new ColumnModel(configs);
        final Grid<SoftwareModel> grid = new Grid<SoftwareModel>(store, cm);

        grid.addPlugin(installedColumn);
        grid.addPlugin(editAction);
        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        grid.setLoadMask(true);

        // Sends the edited value as the entry's type, along with the current customer id, in a
        // one-element list. On true, the store commits pending edits and fires DataChanged to
        // redraw. On false, rejectChanges reverts the edited record and an alert is shown. The
        // edited value must be an Integer, or the cast fails.
        grid.addListener(Events.AfterEdit, new Listener<GridEvent<SoftwareModel>>() {

            @Override
            public void handleEvent(GridEvent<SoftwareModel> event) {
                final Grid<SoftwareModel> g = event.getGrid();
                SoftwareModel item = event.getModel();
                List<CustomerSoftwareInfo> softwares = new ArrayList<CustomerSoftwareInfo>();
                CustomerSoftwareInfo software = item.getCustomerSoftwareInfo();
                software.setCustomerID(ClientState.getInstance().getCurrentCustomer().getId());
                software.setType((Integer) event.getValue());
                softwares.add(software);
                ServiceProvider.getInstance().getInventoryService().updateSoftwareType(softwares, new LogoutCallback<Boolean>() {

                    @Override
                    public void doSuccess(Boolean result) {
                        if (result) {
                            g.getStore().commitChanges();
                            g.getStore().fireEvent(ListStore.DataChanged);
                        } else {
                            g.getStore().rejectChanges();
                            MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_save(), null);
                        }
                    }
                });
            }
        });

        return grid;
    }

    private RowAction createEditLicenseAction() {
        RowAction rowAction = new RowAction("./img/task/icon_edit.gif") {

            @Override
            public void onClick(GridEvent ge) {
                // The row index is resolved against the clicked grid's own store, so it matches
                // the page currently displayed.
                SoftwareModel model = (SoftwareModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                createEditLicenseWindow(model).show();
            }
        };
        rowAction.setHeaderHtml(AppGlobal.getConstants().edit());
        rowAction.setAlignment(Style.HorizontalAlignment.CENTER);
        rowAction.setWidth(50);
        return rowAction;
    }

    /**
     * The window is modal, and LicenseForm is built on the same CustomerSoftwareInfo the row
     * holds. On OK, form.updateData runs first and then that object is sent to updateLicenseInfo.
     * When the reply succeeds, the model re-reads its values, and the store and view are refreshed
     * so the row shows the new counts.
     */
    private Window createEditLicenseWindow(final SoftwareModel model) {
        final Window window = new Window();
        window.setModal(true);
        window.setHeadingHtml(AppGlobal.getConstants().edit_license_info());
        window.setWidth(480);
        final CustomerSoftwareInfo software = model.getCustomerSoftwareInfo();
        final LicenseForm form = new LicenseForm(software);
        form.setOKActioin(new SelectionListener<ButtonEvent>() {

            public void componentSelected(ButtonEvent event) {
                form.updateData();
                ServiceProvider.getInstance().getInventoryService().updateLicenseInfo(software, new LogoutCallback<Boolean>() {

                    @Override
                    public void doSuccess(Boolean result) {
                        model.updateValues();
                        // _grid is the grid currently shown; it is read when the reply arrives,
                        // not when the window opened.
                        _grid.getStore().update(model);
                        _grid.getView().refresh(false);
                    }
                });
                // Hiding happens right after the request is sent, without waiting for the server's
                // reply.
                window.hide();
            }
        });

        form.setCancelAction(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent event) {
                window.hide();
            }
        });

        window.add(form);
        return window;
    }

    private void createToolBar() {
        // back link
        Anchor backLink = new Anchor();
        backLink.setText("<< Back");
        backLink.setStyleName("hyperlink");
        backLink.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent e) {
                // Replaces this panel in its parent with a fresh, unfiltered SoftwareViewPanel and
                // loads that panel's first page. The parent must be an InventoryPanel, or the cast
                // throws.
                InventoryPanel parentPanel = (InventoryPanel) getParent();
                SoftwareViewPanel panel = new SoftwareViewPanel();
                parentPanel.show(panel);
                panel.postShowContent();
            }
        });

        final AdapterField backToolItem = new AdapterField(backLink);
        // The back link and its separator stay hidden until a filter has been applied.
        backToolItem.setVisible(false);
        _toolBar.add(backToolItem);
        final SeparatorToolItem backSeparatorToolItem = new SeparatorToolItem();
        backSeparatorToolItem.setVisible(false);
        _toolBar.add(backSeparatorToolItem);

        HorizontalPanel searchPanel = new HorizontalPanel();
        searchPanel.setSpacing(3);
        MapComboBox<Integer> typeCbx = new MapComboBox<Integer>();
        typeCbx.setWidth(100);
        // 3 = search by name, 4 = search by manufacturer
        typeCbx.addContent(SearchConditionTypes.SOFTWARE_NAME, AppGlobal.getConstants().name());
        typeCbx.addContent(SearchConditionTypes.SOFTWARE_MANUFACTURER, AppGlobal.getConstants().manufacturer());
        typeCbx.setSelectedValue(SearchConditionTypes.SOFTWARE_NAME);
        final TextField<String> searchField = new TextField<String>();
        searchPanel.add(typeCbx);
        searchPanel.add(searchField);
        _toolBar.add(new AdapterField(searchPanel));

        final Button searchItem = new Button(AppGlobal.getConstants().filter());
        searchItem.setIconStyle("icon-filter");
        searchItem.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent event) {
                // Empty or whitespace-only input only moves focus back to the field; the current
                // results stay as they are.
                if (searchField.getValue() == null || searchField.getValue().trim().length() == 0) {
                    searchField.focus();
                    return;
                }

                // Records the filter in the shared condition that the PDF export sends.
                _simpleSearchCondition.setSearchConditionType(typeCbx.getSelectedValue());
                _simpleSearchCondition.setSearchValue(searchField.getValue());
                backSeparatorToolItem.setVisible(true);
                backToolItem.setVisible(true);
                // This proxy reads the combo box and text field at every load, so later page
                // changes use whatever they hold then, while _simpleSearchCondition keeps the
                // values from this click.
                RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
                    @Override
                    protected void load(Object loadConfig, final AsyncCallback asyncCallback) {
                        ServiceProvider.getInstance().getSearchService().getSoftwaresByType((PagingLoadConfig) loadConfig, typeCbx.getSelectedValue(), searchField.getValue(), new LogoutCallback<PagingList<CustomerSoftwareInfo>>() {
                            @Override
                            public void doSuccess(PagingList<CustomerSoftwareInfo> o) {
                                asyncCallback.onSuccess(o);
                            }
                        });
                    }
                };
                // loader
                BasePagingLoader<PagingLoadResult<SoftwareModel>> loader = new BasePagingLoader<PagingLoadResult<SoftwareModel>>(proxy,
                        new PagingReader<SoftwareModel>() {

                            @Override
                            public SoftwareModel getModelByObject(Serializable obj) {
                                return new SoftwareModel((CustomerSoftwareInfo) obj);
                            }
                        });
                ListStore<SoftwareModel> store = new ListStore<SoftwareModel>(loader);
                // Same swap as in showContent, except that this loader is given no sort field and
                // the paging toolbar gets no fixPaging call.
                _contentPanel.removeFromParent();
                _contentPanel = createContentPanel();
                _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
                _pagingToolBar.bind(loader);
                UIUtils.setRefreshButtonText(_pagingToolBar);

                // The store is already bound to the loader, so starting the first-page load here
                // fills the grid built next once the reply arrives.
                _pagingToolBar.first();
                _grid = createGrid(store);
                _contentPanel.add(_grid);
                _contentPanel.setBottomComponent(_pagingToolBar);
                add(_contentPanel);
                _contentPanel.layout();
                layout();
            }
        });
        _toolBar.add(searchItem);
        _toolBar.add(new SeparatorToolItem());

        // The export button keeps this same condition object, so it sees later filter updates
        // without being rebuilt.
        _toolBar.add(createPdfExportButton(_simpleSearchCondition));

        UIUtils.attachHelp(_toolBar, "doc/help/inventory/software.html");

        // Pressing Enter fires Select on the filter button, which runs the same listener as a
        // click, including the empty-input check.
        searchField.addListener(Events.KeyPress, new KeyListener() {

            public void componentKeyPress(ComponentEvent event) {
                int code = event.getKeyCode();
                if (code == KeyCodes.KEY_ENTER) {
                    searchItem.fireEvent(Events.Select, new ButtonEvent(searchItem));
                }
            }
        });
    }

    private Button createPdfExportButton(final SimpleSearchCondition condition) {
        Button button = new Button(AppGlobal.getConstants().export_pdf());
        Button item = button;
        item.setIconStyle("icon-pdf");
        final ExportIDGenerator idGenerator = new ExportIDGenerator();
        item.addSelectionListener(new ExportListener() {

            @Override
            public void componentSelected(ButtonEvent event) {
                // Each click gets a new export ID. The search condition is stored on the server
                // under that ID, and the servlet download starts only if setExportData returns
                // true; the export type and ID are added as parameters for that download.
                final String exportDataID = idGenerator.getNextExportID();
                addParameter("exportType", "pdf");
                addParameter("exportDataID", exportDataID);
                ServiceProvider.getInstance().getMainService().setExportData(exportDataID, condition, new LogoutCallback<Boolean>() {

                    @Override
                    public void doSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            doDownload("SoftwareExportServlet.hd");
                        }
                    }
                });
            }

        });
        return item;
    }

    public void refresh() {
        // Reloads the current page through whichever paging toolbar is shown, keeping any active
        // filter and offset.
        _pagingToolBar.refresh();
    }
}
