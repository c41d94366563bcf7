/*
 * Lists the patches installed on one device in a grid. showContent asks the inventory service for
 * the device's patch items and, when they arrive, replaces the panel's children with a freshly
 * built grid, so calling it again reloads the list. The grid wraps each PatchItem in a GXT bean
 * model. Its hotfix column shows a link only when the item's patch has a KB id, and clicking that
 * link opens the matching support article in a new browser window. The hotfix, description and
 * service pack values are HTML-encoded before display.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Device;
import com.allarel.inventory.PatchItem;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

public class PatchPanel extends ContentPanel {

    private Device _device;

    public PatchPanel(Device device) {
        _device = device;

        setHeaderVisible(false);
        setLayout(new FitLayout());
    }

    /**
     * Asynchronous: the panel keeps its current children until doSuccess runs, and removeAll runs
     * first there so repeated loads never stack grids.
     */
    public void showContent(InventoryServiceAsync service) {
        LogoutCallback<List<PatchItem>> callback = new LogoutCallback<List<PatchItem>>() {
            public void doSuccess(List<PatchItem> result) {
                removeAll();
                add(createGrid(result));
                layout();
            }
        };
        service.getPatchItems(_device.getId(), callback);
    }

    private Grid<BeanModel> createGrid(List<PatchItem> patchItems) {
        List<ColumnConfig> configs = new ArrayList();
        configs.add(new RowNumberer());

        // This column is also added to the grid as a plugin below, and linkClicked finds its row
        // through the click event's row index.
        HyperlinkColumnConfig<BeanModel> hotfixIDColumn = new HyperlinkColumnConfig<BeanModel>("hotfixID", "HotfixID", 70) {
            protected void init() {
                setRenderer(new GridCellRenderer<BeanModel>() {
                    public String render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> store, Grid<BeanModel> grid) {
                        PatchItem item = model.getBean();
                        String kbid = item.getPatch().getKBID();
                        // Without a KB id there is nothing to open, so the hotfix id is shown as
                        // encoded plain text instead of an anchor.
                        if (kbid == null) return Format.htmlEncode(model.get(getId()));

                        return "<a class='" + _linkID + "' href='javascript:void(0)'> " + Format.htmlEncode(model.get(getId())) + "</a>";
                    }
                });
            }

            public void linkClicked(GridEvent event) {
                Grid grid = event.getGrid();
                BeanModel model = (BeanModel) grid.getStore().getAt(event.getRowIndex());
                PatchItem item = model.getBean();
                // The KB id is checked again here, so a click on a row whose patch has no KB id
                // opens nothing.
                String kbid = item.getPatch().getKBID();
                if (kbid != null) {
                    String url = "http://support.microsoft.com/?kbid=" + kbid;
                    Window.open(url, "_blank", null);
                }
            }
        };
        configs.add(hotfixIDColumn);

        // Encodes the cell value so any markup in patch data is displayed as text rather than
        // interpreted by the browser.
        GridCellRenderer<BeanModel> escapeRenderer = new GridCellRenderer<BeanModel>() {
            public String render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> store, Grid<BeanModel> grid) {
                return Format.htmlEncode(model.get(property));
            }
        };

        ColumnConfig column = new ColumnConfig("description", AppGlobal.getConstants().description(), 150);
        column.setRenderer(escapeRenderer);
        configs.add(column);

        column = new ColumnConfig("details", AppGlobal.getConstants().details(), 150);
        configs.add(column);

        column = new ColumnConfig("servicePack", AppGlobal.getConstants().service_pack_in_effect(), 140);
        column.setRenderer(escapeRenderer);
        configs.add(column);

        column = new ColumnConfig("installDate", AppGlobal.getConstants().installed_on(), 80);
        configs.add(column);

        ColumnModel cm = new ColumnModel(configs);

        final ListStore<BeanModel> store = new ListStore<BeanModel>();

        // The bean model factory wraps each PatchItem so the grid can read bean properties by the
        // column ids hotfixID, description, details, servicePack and installDate; GXT needs
        // PatchItem to be enabled for bean models for getFactory to work.
        List<BeanModel> models = BeanModelLookup.get().getFactory(PatchItem.class).createModel(patchItems);
        store.add(models);

        final Grid<BeanModel> grid = new Grid<BeanModel>(store, cm);
        grid.addPlugin(hotfixIDColumn);
        // The hotfix column takes whatever width the fixed-width columns leave over.
        grid.setAutoExpandColumn("hotfixID");
        grid.setStripeRows(true);

        grid.addListener(Events.RowDoubleClick, new com.extjs.gxt.ui.client.event.Listener<GridEvent>() {
            public void handleEvent(GridEvent event) {
                int row = event.getRowIndex();

                BeanModel data = store.getAt(row);
            }
        });

        return grid;
    }
}
