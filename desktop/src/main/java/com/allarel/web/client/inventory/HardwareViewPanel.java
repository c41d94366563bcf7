/*
 * Shows hardware components in a paged grid, with a toolbar for filtering by name or manufacturer
 * and for exporting to PDF. showContent builds a loader over the inventory service, sorted by
 * name. The filter button swaps in a loader over the search service and reveals a back link, which
 * replaces this panel with a fresh, unfiltered one. Both paths turn pages of Component into pages
 * of HardwareModel with the same reader, and rebuild _contentPanel with a new _pagingToolBar that
 * postShowContent and refresh later drive. Clicking a count cell opens a window listing the
 * computers that hold that component, and each computer name there opens its device details.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.model.ComputerByHardwareModel;
import com.allarel.web.client.inventory.model.HardwareModel;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.ToolBarEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;

import java.util.ArrayList;
import java.util.List;

public class HardwareViewPanel extends InventoryContentPanel {
    /**
     * Assigned by showContent and by each filter run, and null until one of them runs, so
     * postShowContent and refresh must not be called before showContent.
     */
    private PagingToolBar _pagingToolBar;
    /**
     * Never reused: every load detaches the current panel and builds a new one, so only one grid
     * is attached at a time.
     */
    private ContentPanel _contentPanel=new ContentPanel();
    private ToolBar _toolBar=new ToolBar();
    /**
     * One instance is shared with the PDF export button built in createToolBar. The filter handler
     * mutates this same object, so an export sends the type and value of the last filter that was
     * applied.
     */
    private SimpleSearchCondition _simpleSearchCondition=new SimpleSearchCondition(9);

    public HardwareViewPanel() {
        createToolBar();
    }

    /**
     * On each click, takes a new export ID from a generator that belongs to this button and sets
     * the pdf type and that ID as parameters. It then registers the condition with the main
     * service under that ID and downloads from the hardware export servlet only if the service
     * answers true. The condition is captured by reference, so its fields are read as they are at
     * click time, not at creation.
     */
    public static Button createPdfExportButton(final SimpleSearchCondition condition) {
        Button item=new Button(AppGlobal.getConstants().export_pdf());
        item.setIconStyle("icon-pdf");
        final ExportIDGenerator idGenerator=new ExportIDGenerator();
        item.addSelectionListener(new ExportListener() {
            @Override
            public void componentSelected(ButtonEvent event) {
                String exportDataID=idGenerator.getNextExportID();
                addParameter("exportType","pdf");
                addParameter("exportDataID",exportDataID);
                ServiceProvider.getInstance().getMainService().setExportData(exportDataID,condition,new LogoutCallback<Boolean>() {
                    @Override
                    public void doSuccess(Boolean confirmed) {
                        // A false reply skips the download silently, while a null Boolean would
                        // throw when unboxed here.
                        if(confirmed) {
                            doDownload("HardwareExportServlet.hd");
                        }
                    }
                });
            }
        });
        return item;
    }

    /**
     * Runs once per panel from the constructor. The back link and its separator are added hidden
     * and become visible only after the first filter run that passes the empty-input check.
     */
    private void createToolBar() {
        Anchor backLink=new Anchor();
        backLink.setText("<< Back");
        backLink.setStyleName("hyperlink");
        backLink.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent e) {
                // The parent must be an InventoryPanel, or this cast throws. postShowContent moves
                // the new panel to its first page, so that panel's paging toolbar must exist by
                // the time show returns.
                InventoryPanel parentPanel=(InventoryPanel)getParent();
                HardwareViewPanel panel=new HardwareViewPanel();
                parentPanel.show(panel);
                panel.postShowContent();
            }
        });
        final AdapterField backToolItem=new AdapterField(backLink);
        backToolItem.setVisible(false);
        _toolBar.add(backToolItem);
        final SeparatorToolItem backSeparatorToolItem=new SeparatorToolItem();
        backSeparatorToolItem.setVisible(false);
        _toolBar.add(backSeparatorToolItem);
        HorizontalPanel searchPanel=new HorizontalPanel();
        searchPanel.setSpacing(3);
        // The combo's values are search condition types. Name is preselected, so getSelectedValue
        // returns a type even if the user never opens the combo.
        final MapComboBox<Integer> typeCbx=new MapComboBox<Integer>();
        typeCbx.setWidth(100);
        typeCbx.addContent(SearchConditionTypes.COMPONENT_NAME,AppGlobal.getConstants().name());
        typeCbx.addContent(SearchConditionTypes.COMPONENT_MANUFACTURER,AppGlobal.getConstants().manufacturer());
        typeCbx.setSelectedValue(SearchConditionTypes.COMPONENT_NAME);
        final TextField<String> searchField=new TextField<String>();
        searchPanel.add(typeCbx);
        searchPanel.add(searchField);
        _toolBar.add(searchPanel);

        final Button searchItem=new Button(AppGlobal.getConstants().filter());
        searchItem.setIconStyle("icon-filter");
        searchItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // Null, empty or whitespace-only input, such as "   " (which trims to length 0),
                // only refocuses the field. No load runs and the shared condition keeps its
                // previous values.
                if(searchField.getValue()==null || searchField.getValue().trim().length()==0) {
                    searchField.focus();
                } else {
                    // Updating the shared condition here is what makes a later PDF export match
                    // the filtered grid.
                    _simpleSearchCondition.setSearchConditionType(typeCbx.getSelectedValue());
                    _simpleSearchCondition.setSearchValue(searchField.getValue());

                    RpcProxy<PagingLoadResult<Component>> proxy = new RpcProxy<PagingLoadResult<Component>>() {
                        @Override
                        protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Component>> asyncCallback) {
                            // The proxy reads the combo and field on every load, not the values
                            // checked at click time. If the user edits the text and then pages
                            // without pressing filter, the new text is sent.
                            ServiceProvider.getInstance().getSearchService().getHardwaresByType((PagingLoadConfig) loadConfig,
                                    typeCbx.getSelectedValue(),
                                    searchField.getValue(),
                                    new LogoutCallback<PagingLoadResult<Component>>() {
                                @Override
                                public void doSuccess(PagingLoadResult<Component> componentPagingList) {
                                    asyncCallback.onSuccess(componentPagingList);
                                }
                            });
                        }
                    };
                    BasePagingLoader<PagingLoadResult<HardwareModel>> loader = new BasePagingLoader<PagingLoadResult<HardwareModel>>(proxy, createHardwareModelReader());
                    ListStore<HardwareModel> store = new ListStore<HardwareModel>(loader);
                    // The previous grid, whether unfiltered or from an earlier filter, is detached
                    // before the new panel is added, so grids do not stack.
                    _contentPanel.removeFromParent();
                    _contentPanel=createContentPanel();
                    backSeparatorToolItem.setVisible(true);
                    backToolItem.setVisible(true);
                    // A new toolbar replaces the field's previous one, so refresh and
                    // postShowContent act on this filtered loader from now on.
                    _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
                    _pagingToolBar.bind(loader);
                    UIUtils.setRefreshButtonText(_pagingToolBar);
                    UIUtils.fixPaging(_pagingToolBar,loader);
                    // Unlike showContent, the filter path requests the first page itself, at
                    // offset 0, and sets no sort field on its loader.
                    _pagingToolBar.first();
                    _contentPanel.add(createGrid(store));
                    _contentPanel.setBottomComponent(_pagingToolBar);
                    add(_contentPanel);
                    _contentPanel.layout();
                    layout();
                }
            }
        });
        _toolBar.add(searchItem);
        _toolBar.add(new SeparatorToolItem());

        // Passing the same condition object the filter handler mutates is what ties the export to
        // the current filter.
        _toolBar.add(createPdfExportButton(_simpleSearchCondition));

        searchField.addListener(Events.KeyPress, new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent event) {
                // Enter fires the filter button's Select event, so keyboard searches go through
                // the same empty-input check as clicks.
                int code=event.getKeyCode();
                if(code== KeyCodes.KEY_ENTER) {
                    searchItem.fireEvent(Events.Select,new ButtonEvent(searchItem));
                }
            }
        });
    }

    /**
     * Installs the toolbar and builds the unfiltered view, whose loader pages through the
     * inventory service's hardware list. No request is made here: the first page is loaded only
     * when postShowContent calls first().
     */
    @Override
    public void showContent() {
        setTopComponent(_toolBar);
        RpcProxy<PagingLoadResult<Component>> proxy = new RpcProxy<PagingLoadResult<Component>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Component>> asyncCallback) {
                ServiceProvider.getInstance().getInventoryService().getHardwares((PagingLoadConfig) loadConfig,
                        new LogoutCallback<PagingLoadResult<Component>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<Component> pagingList) {
                        asyncCallback.onSuccess(pagingList);
                    }
                });
            }
        };
        BasePagingLoader<PagingLoadResult<HardwareModel>> loader = new BasePagingLoader<PagingLoadResult<HardwareModel>>(proxy, createHardwareModelReader());
        // With remote sort on, the sort field and direction travel in the PagingLoadConfig to the
        // service, so each page comes back in name order from the server.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);
        ListStore<HardwareModel> store = new ListStore<HardwareModel>(loader);
        _pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        _pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        _contentPanel.removeFromParent();
        _contentPanel=createContentPanel();
        _contentPanel.add(createGrid(store));
        _contentPanel.setBottomComponent(_pagingToolBar);
        add(_contentPanel);
        _contentPanel.layout();
        layout();
    }

    /**
     * Converts a page of Component into HardwareModel rows, keeping the server's offset and total
     * length so the paging toolbar shows the right position. For example, with a page size of 50,
     * offset 50 and total 120 display as page 2 of 3.
     */
    private DataReader<PagingLoadResult<HardwareModel>> createHardwareModelReader() {
        return new DataReader<PagingLoadResult<HardwareModel>>() {
            public PagingLoadResult<HardwareModel> read(Object loadConfig, Object data) {
                List<HardwareModel> models=new ArrayList<HardwareModel>();
                // The data is whatever the proxy passed to onSuccess, a PagingLoadResult of
                // Component, so this unchecked cast matches both proxies in this class.
                PagingLoadResult<Component> result=(PagingLoadResult<Component>)data;
                List<Component> list=result.getData();
                for (Component component : list) {
                    HardwareModel model=new HardwareModel(component);
                    models.add(model);
                }
                return new BasePagingLoadResult<HardwareModel>(models, result.getOffset(), result.getTotalLength());
            }
        };
    }

    @Override
    public void postShowContent() {
        // Requests the first page through whichever loader _pagingToolBar is bound to at the time.
        _pagingToolBar.first();
    }

    private Grid<HardwareModel> createGrid(final ListStore<HardwareModel> store) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new RowNumberer());
        ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
        configs.add(column);
        column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);
        configs.add(column);
        column = new ColumnConfig("type", AppGlobal.getConstants().type(), 150);
        configs.add(column);
        HyperlinkColumnConfig countColumn=new HyperlinkColumnConfig("count",AppGlobal.getConstants().number_of_items(),150) {
            @Override
            public void linkClicked(GridEvent event) {
                // The row index is resolved against the store's current page, so it selects the
                // model in the clicked row.
                HardwareModel model=store.getAt(event.getRowIndex());
                final Component component=model.getComponent();
                RpcProxy<PagingLoadResult<Computer>> proxy = new RpcProxy<PagingLoadResult<Computer>>() {
                    @Override
                    protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<Computer>> asyncCallback) {
                        // Computers are looked up by the component's name, so every component
                        // sharing that name contributes to the same list.
                        ServiceProvider.getInstance().getInventoryService().getComputersByHardware(component.getName(),
                                (PagingLoadConfig) loadConfig,
                                new LogoutCallback<PagingLoadResult<Computer>>() {
                            @Override
                            public void doSuccess(PagingLoadResult<Computer> computers) {
                                asyncCallback.onSuccess(computers);
                            }
                        });
                    }
                };
                // Mirrors createHardwareModelReader for computers, keeping offset and total length
                // so the window's toolbar pages correctly.
                BasePagingLoader<PagingLoadResult<ComputerByHardwareModel>> loader = new BasePagingLoader<PagingLoadResult<ComputerByHardwareModel>>(proxy, new DataReader<BasePagingLoadResult<ComputerByHardwareModel>>() {
                    @Override
                    public BasePagingLoadResult<ComputerByHardwareModel> read(Object loadConfig, Object data) {
                        PagingLoadResult<Computer> result=(PagingLoadResult<Computer>)data;
                        List<Computer> computers=result.getData();
                        List<ComputerByHardwareModel> models=new ArrayList<ComputerByHardwareModel>();
                        for (Computer c : computers) {
                            models.add(new ComputerByHardwareModel(c));
                        }
                        return new BasePagingLoadResult<ComputerByHardwareModel>(models,result.getOffset(),result.getTotalLength());
                    }
                });
                // Each click builds its own loader, toolbar and store, so windows opened from
                // different rows do not share paging state.
                PagingToolBar pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
                pagingToolBar.bind(loader);

                ListStore<ComputerByHardwareModel> computerStore=new ListStore<ComputerByHardwareModel>(loader);
                Window w=createComputersByComponentWindow(component.getName(),computerStore, pagingToolBar);
                w.show();
                // The first page is requested only after the window has been shown.
                loader.load();
            }
        };
        configs.add(countColumn);

        ColumnModel cm = new ColumnModel(configs);
        Grid<HardwareModel> grid = new Grid<HardwareModel>(store, cm);
        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        grid.addPlugin(countColumn);
        grid.setLoadMask(true);
        return grid;
    }

    /**
     * The component name is HTML-escaped before it becomes the window heading, so markup
     * characters in a name appear as plain text.
     */
    private Window createComputersByComponentWindow(String title,ListStore<ComputerByHardwareModel> store, PagingToolBar pagingToolBar) {
        Window window=new Window();
        window.setSize(700, 500);
        window.setHeadingHtml(SafeHtmlUtils.htmlEscape(title));
        window.setLayout(new FitLayout());
        window.add(createComputerByHardwareGrid(store));
        window.setBottomComponent(pagingToolBar);
        return window;
    }

    /**
     * The name column is a link that fetches the full Computer by ID from the inventory service
     * and opens a DeviceDetailsWindow for it.
     */
    private Grid<ComputerByHardwareModel> createComputerByHardwareGrid(final ListStore<ComputerByHardwareModel> store) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new RowNumberer());
        HyperlinkColumnConfig linkColumn=new HyperlinkColumnConfig("name",AppGlobal.getConstants().name(),200) {
            @Override
            public void linkClicked(GridEvent event) {
                ComputerByHardwareModel model=store.getAt(event.getRowIndex());
                ServiceProvider.getInstance().getInventoryService().getComputer(model.getComputer().getId(),
                        new LogoutCallback<Computer>() {
                    @Override
                    public void doSuccess(Computer computer) {
                        DeviceDetailsWindow w=new DeviceDetailsWindow(computer,
                                ServiceProvider.getInstance().getInventoryService());
                        w.show();
                    }
                });
            }
        };
        configs.add(linkColumn);
        ColumnConfig column = new ColumnConfig("domain", AppGlobal.getConstants().domain(), 150);
        configs.add(column);
        column = new ColumnConfig("count", AppGlobal.getConstants().installed_copies(), 150);
        configs.add(column);

        ColumnModel cm=new ColumnModel(configs);
        Grid<ComputerByHardwareModel> grid=new Grid<ComputerByHardwareModel>(store,cm);
        grid.addPlugin(linkColumn);
        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        grid.setLoadMask(true);
        return grid;
    }

    /**
     * Reloads the current page of the loader bound most recently, whether that is the unfiltered
     * or the filtered one.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }
}
