/*
 * Shows the software items found on one device in a grid. The panel starts empty with a fit
 * layout. showContent asks the inventory service for that device's items, and each successful
 * reply replaces the panel's content with a grid built from the returned list.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Device;
import com.allarel.inventory.SoftwareItem;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.SoftwareItemModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

import java.util.ArrayList;
import java.util.List;

public class SoftwarePanel extends ContentPanel {
    /**
     * Fixed at construction; only its id is read, to choose which device's software is requested.
     */
    private Device _device;

    public SoftwarePanel(Device device) {
        _device = device;
        setHeaderVisible(false);
        setLayout(new FitLayout());
    }

    public void showContent(InventoryServiceAsync service) {
        LogoutCallback<List<SoftwareItem>> callback = new LogoutCallback<List<SoftwareItem>>() {
            @Override
            public void doSuccess(List<SoftwareItem> result) {
                // Clearing first means a repeated call replaces the old grid instead of adding a
                // second one below it, and layout() then renders the new child.
                SoftwarePanel.this.removeAll();
                SoftwarePanel.this.add(createGrid(result));
                SoftwarePanel.this.layout();
            }
        };
        service.getSoftwaresByDevice(_device.getId(), callback);
    }


    /**
     * Column ids are the property names the grid reads from each SoftwareItemModel; an empty list
     * still yields a grid with headers and no rows.
     */
    private Grid<SoftwareItemModel> createGrid(List<SoftwareItem> softwares) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        RowNumberer rn = new RowNumberer();
        configs.add(rn);

        ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
        configs.add(column);

        column = new ColumnConfig("version", AppGlobal.getConstants().version(), 150);
        configs.add(column);

        column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);
        configs.add(column);

        column = new ColumnConfig("installDate", AppGlobal.getConstants().installed_on(), 150);
        configs.add(column);

        ColumnModel cm = new ColumnModel(configs);
        ListStore<SoftwareItemModel> store = new ListStore<SoftwareItemModel>();
        for (SoftwareItem softwareItem : softwares) {
            store.add(new SoftwareItemModel(softwareItem));
        }

        Grid<SoftwareItemModel> grid = new Grid<SoftwareItemModel>(store, cm);
        // The name column takes whatever width the fixed 150-pixel columns leave over.
        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        // Passing false keeps text selection enabled, so users can copy cell values.
        grid.disableTextSelection(false);
        return grid;
    }
}
