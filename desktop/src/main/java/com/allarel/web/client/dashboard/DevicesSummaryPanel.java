/*
 * Builds a dashboard panel that shows a pie chart of devices per device type next to a legend, and
 * lets the user browse, remove and export the devices of one type. buildPieChart sets the chart
 * parameters with addParameter, puts the chart image in the left half of content, and requests the
 * legend statistics under the same chart ID once the image has loaded. createLegend fills the
 * right half, and each count of at least 1 becomes a link that opens a window with a paged grid
 * for that type. Removals in that window go through removeSelectedDevices, and closing the window
 * calls refresh, which rebuilds the chart.
 */
package com.allarel.web.client.dashboard;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DevicesSummaryPanel extends DashBoardBasePanel {

    /**
     * Holds the chart image and the legend as two half-width columns; it is emptied and refilled
     * on every chart rebuild.
     */
    private LayoutContainer content = new LayoutContainer();

    /**
     * The constructor only sets up layout and heading; the chart appears only after buildUI or
     * refresh is called.
     */
    public DevicesSummaryPanel() {
        setHeadingHtml(AppGlobal.getConstants().devices_summary());

        init();
        setLayout(new FitLayout());
        add(content);
        layout();
    }

    /**
     * ColumnLayout is what places the two ColumnData(0.5) children, image and legend, side by
     * side.
     */
    private void init() {
        content.setLayout(new ColumnLayout());
        content.setBorders(true);
    }

    private void buildPieChart() {
        // A fresh ID is generated on each build, so every refresh asks for new chart data instead
        // of reusing an earlier chart.
        final String chartID = generateChartID();

        addParameter("chartDataSourceType", "deviceType");
        addParameter("chartType", 1);
        addParameter("chartID", chartID);

        // Clearing first keeps repeated refreshes from stacking old images and legends next to the
        // new ones.
        content.removeAll();

        Image img = getChartImage("deviceChart.hd");
        // Statistics are fetched only after the image has loaded, using the same chartID, so the
        // legend belongs to the drawn chart; if the image never loads, no legend is added.
        img.addLoadHandler(new LoadHandler() {
            public void onLoad(LoadEvent event) {
                ServiceProvider.getInstance().getMainService().getChartStatisticInfos(chartID,
                        new LogoutCallback<List<ChartStatisticInfo>>() {
                            @Override
                            public void doSuccess(List<ChartStatisticInfo> chartStatisticInfos) {
                                createLegend(chartStatisticInfos);
                            }
                        });
            }
        });
        LayoutContainer c = new LayoutContainer();
        c.add(img);
        content.add(c, new ColumnData(0.5));
        content.layout();
    }

    /**
     * The key must be a DeviceType, or the cast throws. A null name falls back to the key's string
     * form, "Switch" and "Smart Phone" (any case) map to dedicated constants, and any other name
     * is looked up by its lower-case form, e.g. "Printer" as "printer".
     */
    private String getDisplayText(Comparable key) {
        DeviceType deviceType = (DeviceType) key;
        String name = deviceType.getName();
        if (name == null) {
            return "" + key;
        } else {
            if (name.equalsIgnoreCase("Switch")) {
                return DesktopConstants.INSTANCE.getPropertySwitch();
            } else if (name.equalsIgnoreCase("Smart Phone")) {
                return DesktopConstants.INSTANCE.smart_phone();
            } else {
                // A failed lookup is swallowed here so control reaches the fallback below.
                try {
                    return DesktopConstants.INSTANCE.getString(name.toLowerCase());
                } catch (Exception e) {
                }
            }
        }

        // Reached only when the string lookup threw; a notification is shown and the raw key text
        // is used as the label.
        Info.display("Error", "Error:" + key);
        return "" + key;

    }

    /**
     * Adds one row per statistic, in list order: a square in the entry's RGB colour, the
     * translated type name and the count; an empty list leaves an empty right-hand column.
     */
    private void createLegend(List<ChartStatisticInfo> chartStatisticInfos) {
        LayoutContainer c = new LayoutContainer();
        c.setStyleAttribute("padding", "10px");
        for (ChartStatisticInfo legendItem : chartStatisticInfos) {
            HorizontalPanel p = new HorizontalPanel();
            ChartStatisticInfo.Color color = legendItem.getColor();
            Html html = createLegendSqure(color.getR(), color.getG(), color.getB());
            p.add(html);
            p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
            p.add(new LabelField(getDisplayText(legendItem.getKey()) + " "));

            // Copied into a final local so the click handler below can open the window for this
            // row's type.
            final DeviceType currentDeviceType = (DeviceType) legendItem.getKey();

            final String linkText = String.valueOf(legendItem.getValue());
            // A count below 1, e.g. 0, is shown as plain text because there are no devices to
            // list; a count such as 5 becomes a clickable link.
            if (legendItem.getValue().intValue() < 1) {
                p.add(new LabelField(linkText));
            } else {
                Anchor link = new Anchor();
                link.setText(linkText);
                link.setStyleName("hyperlink");
                link.addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent e) {
                        showDevicesWindowByType(currentDeviceType);
                    }
                });
                p.add(link);
            }
            c.add(p);
        }

        content.add(c, new ColumnData(0.5));
        content.layout();
    }

    public void buildUI() {
        buildPieChart();
    }

    /**
     * Refreshing just rebuilds the chart and legend under a new chart ID.
     */
    public void refresh() {
        buildUI();
    }

    private void showDevicesWindowByType(DeviceType deviceType) {
        Window w = new Window();
        w.setLayout(new FitLayout());
        w.setSize(600, 500);
        w.setHeadingHtml(AppGlobal.getConstants().inventory_panel_menu_devices());
        w.add(createDevicesInfoPanel(deviceType));
        // Hiding the window redraws the chart, so removals made inside the window show up in the
        // counts.
        w.addWindowListener(new WindowListener() {
            @Override
            public void windowHide(WindowEvent we) {
                refresh();
            }
        });
        w.layout();
        w.show();
    }

    /**
     * Builds the window body: a top toolbar with remove and PDF export, the device grid, and a
     * bottom paging bar. The same paging bar is bound to the grid's loader and handed to
     * removeSelectedDevices, so a removal reloads the page on view.
     */
    private ContentPanel createDevicesInfoPanel(final DeviceType deviceType) {
        ContentPanel contentPanel = new ContentPanel();
        contentPanel.setHeaderVisible(false);
        contentPanel.setLayout(new FitLayout());

        PagingToolBar pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        UIUtils.setRefreshButtonText(pagingToolBar);

        final Grid<DeviceModel> grid = createDevicesGrid(deviceType, pagingToolBar);
        ToolBar toolBar = new ToolBar();
        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                // Removal goes ahead only when ClientState's demoCheck returns true; otherwise the
                // click does nothing.
                if (!ClientState.getInstance().demoCheck()) {
                    return;
                }
                // The selection is read before the confirm dialog, and with nothing selected no
                // dialog is shown.
                final List<DeviceModel> selectedItems = grid.getSelectionModel().getSelectedItems();
                if (selectedItems.size() > 0) {
                    MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                            new Listener<MessageBoxEvent>() {
                                public void handleEvent(MessageBoxEvent event) {
                                    // Only the button whose item ID is "yes" proceeds; the ID of
                                    // every selected device is collected and sent in one request.
                                    if (event.getButtonClicked().getItemId().equals("yes")) {
                                        List<Long> deviceIDs = new ArrayList<Long>();
                                        for (DeviceModel item : selectedItems) {
                                            deviceIDs.add(item.getDevice().getId());
                                        }

                                        removeSelectedDevices(deviceIDs, pagingToolBar);
                                    }
                                }
                            });
                }
            }
        });
        toolBar.add(removeItem);
        toolBar.add(new SeparatorToolItem());

        Button exportPDFItem = new Button(AppGlobal.getString("export_pdf"));
        exportPDFItem.setIconStyle("icon-pdf");
        // One generator per panel, so every export click gets a new export data ID.
        final ExportIDGenerator idGenerator = new ExportIDGenerator();
        exportPDFItem.addSelectionListener(new ExportListener() {
            public void componentSelected(ButtonEvent event) {
                // Each export builds a DEVICE_TYPE search condition for this panel's type and
                // registers the export parameters. It stores the condition on the server under the
                // new ID and starts the download only when the server answers true; a false answer
                // does nothing.
                final String exportDataID = idGenerator.getNextExportID();
                SimpleSearchCondition simpleSearchCondition = new SimpleSearchCondition();
                simpleSearchCondition.setSearchConditionType(SearchConditionTypes.DEVICE_TYPE);
                simpleSearchCondition.setSearchValue(deviceType);

                addParameter("exportType", "pdf");
                addParameter("exportDataID", exportDataID);

                ServiceProvider.getInstance().getMainService().setExportData(exportDataID, simpleSearchCondition,
                        new LogoutCallback<Boolean>() {
                            public void doFailure(Throwable throwable) {
                                MessageBox.alert(AppGlobal.getConstants().attention(), "set export data failure.", null);
                            }

                            public void doSuccess(Boolean aBoolean) {
                                if (aBoolean) {
                                    doDownload("DeviceExportServlet.hd");
                                }
                            }
                        });
            }
        });
        toolBar.add(exportPDFItem);

        contentPanel.setTopComponent(toolBar);
        contentPanel.setBottomComponent(pagingToolBar);
        contentPanel.add(grid);
        return contentPanel;
    }

    /**
     * On success the paging bar reloads the current page through its bound loader. A false result
     * shows a failure alert with an empty message, and an RPC error shows the throwable's text.
     */
    private void removeSelectedDevices(List<Long> deviceIDs, final PagingToolBar pagingToolBar) {
        ServiceProvider.getInstance().getInventoryService().removeDevice(deviceIDs, new AsyncCallback<Boolean>() {
            @Override
            public void onFailure(Throwable throwable) {
                MessageBox.alert(AppGlobal.getConstants().error(), String.valueOf(throwable), null);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    pagingToolBar.refresh();
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(), "", null);
                }
            }
        });
    }

    /**
     * Builds a paged grid of devices of one type. The proxy forwards each paging config to
     * getDeviceByType, and the reader wraps every returned Device in a DeviceModel. Columns are a
     * checkbox, name, manufacturer, type and a per-row delete action.
     */
    private Grid<DeviceModel> createDevicesGrid(final DeviceType deviceType, final PagingToolBar toolBar) {
        RpcProxy<PagingLoadResult<Device>> proxy = new RpcProxy<PagingLoadResult<Device>>() {
            protected void load(Object pagingLoadConfig, AsyncCallback<PagingLoadResult<Device>> pagingLoadResultAsyncCallback) {
                ServiceProvider.getInstance().getInventoryService().getDeviceByType(deviceType, (PagingLoadConfig) pagingLoadConfig, pagingLoadResultAsyncCallback);
            }
        };

        final BasePagingLoader<PagingLoadResult<DeviceModel>> loader = new BasePagingLoader<PagingLoadResult<DeviceModel>>(proxy, new PagingReader<DeviceModel>() {
            public DeviceModel getModelByObject(Serializable obj) {
                return new DeviceModel((Device) obj);
            }
        });
        // Binding lets the paging bar drive page changes and lets its refresh reload the same
        // loader.
        toolBar.bind(loader);

        ListStore<DeviceModel> store = new ListStore<DeviceModel>(loader);

        // The first page is requested here; results arrive asynchronously and fill the store after
        // the grid exists.
        loader.load();

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        CheckBoxSelectionModel<DeviceModel> sm = new CheckBoxSelectionModel<DeviceModel>();
        configs.add(sm.getColumn());

        configs.add(new ColumnConfig("name", AppGlobal.getConstants().name(), 200));
        configs.add(new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 200));
        configs.add(new ColumnConfig("type", AppGlobal.getConstants().type(), 200));

        RowAction removeDeviceAction = new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(final GridEvent ge) {
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                        new Listener<MessageBoxEvent>() {
                            public void handleEvent(MessageBoxEvent event) {
                                if (event.getButtonClicked().getItemId().equals("yes")) {
                                    // The row is looked up by its index in the grid's store only
                                    // after the user confirms, and is removed on its own.
                                    DeviceModel selectedModel = (DeviceModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                                    List<Long> deviceIDs = new ArrayList<Long>();
                                    deviceIDs.add(selectedModel.getDevice().getId());
                                    removeSelectedDevices(deviceIDs, toolBar);
                                }
                            }
                        });
            }
        };
        configs.add(removeDeviceAction);

        ColumnModel cm = new ColumnModel(configs);
        Grid<DeviceModel> grid = new Grid<DeviceModel>(store, cm);
        // The name column takes whatever width the fixed-width columns leave.
        grid.setAutoExpandColumn("name");
        grid.setSelectionModel(sm);
        // The checkbox selection model must be installed both as the selection model and as a
        // plugin for its header and row checkboxes to work.
        grid.addPlugin(sm);
        grid.addPlugin(removeDeviceAction);
        grid.setStripeRows(true);
        grid.setLoadMask(true);
        return grid;
    }

}
