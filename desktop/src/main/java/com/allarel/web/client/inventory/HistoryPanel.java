/*
 * Shows a device's change history as a vertical list of collapsible panels: one per
 * ComputerChanges that is not empty, each headed by its timestamp. showContent first adds a
 * loading label, then asks the service for the history of this device's ID, and on success
 * replaces the label with the panels. Each panel starts collapsed and builds its hardware and
 * software grids only on its first expand, which a flag tracks.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Component;
import com.allarel.inventory.ComputerChanges;
import com.allarel.inventory.Device;
import com.allarel.inventory.SoftwareItem;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.ChangedHardwareModel;
import com.allarel.web.client.inventory.model.ChangedSoftwareModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.List;

public class HistoryPanel extends VerticalPanel {
    /**
     * Only its ID is used, to select whose history the service returns.
     */
    private Device _device;

    public HistoryPanel(Device device) {
        _device=device;
        setSpacing(10);
        setScrollMode(Style.Scroll.AUTO);
    }

    /**
     * The service is passed in, not held, so the caller picks which InventoryServiceAsync answers.
     */
    public void showContent(InventoryServiceAsync service) {
        add(new Label(AppGlobal.getConstants().loading()));
        LogoutCallback<List<ComputerChanges>> callback=new LogoutCallback<List<ComputerChanges>>() {
            @Override
            public void doSuccess(List<ComputerChanges> computerChanges) {
                // removeAll drops the loading label, and anything else added earlier, before the
                // panels are added. layout then renders the new children.
                removeAll();
                createPanels(computerChanges);
                layout();
            }
        };
        service.getChangesHistory(_device.getId(), callback);
    }

    private void createPanels(List<ComputerChanges> computerChanges) {
        for (ComputerChanges changes : computerChanges) {
            // Entries for which isEmpty returns true get no panel, so the list can end up with
            // fewer panels than entries, or none at all.
            if(!changes.isEmpty()) {
                HistoryItemPanel panel=new HistoryItemPanel(changes);
                add(panel);
            }
        }
    }

    private static class HistoryItemPanel extends ContentPanel {
        /**
         * Set once the grids have been built. Later expands see true and skip rebuilding, so
         * collapsing and reopening does not add duplicate grids.
         */
        private boolean _expanded=false;

        public HistoryItemPanel(final ComputerChanges changes) {
            // The heading is the change's timestamp in the locale's medium date-time format.
            setHeadingHtml(DateTimeFormat.getMediumDateTimeFormat().format(changes.getTimestamp()));
            setCollapsible(true);
            setAnimCollapse(false);
            setTitleCollapse(true);
            setWidth(600);
            setAutoHeight(true);
            setLayout(new FitLayout());
            final VerticalPanel innerContent=new VerticalPanel();
            innerContent.setAutoHeight(true);
            innerContent.setSpacing(10);
            add(innerContent);
            addListener(Events.Expand, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent event) {
                    // Each of the four lists adds a section only when it is not empty, and the
                    // section title carries its size. For example, three added components give
                    // hardware_added(3).
                    if(!_expanded) {
                        List<Component> addedHardwares=changes.getAddedHardware();
                        if(!addedHardwares.isEmpty()) {
                            innerContent.add(createChangedHardwaresPanel(addedHardwares, AppGlobal.getMessages().hardware_added(addedHardwares.size())));
                        }
                        List<Component> removedHardwares=changes.getRemovedHardware();
                        if(!removedHardwares.isEmpty()) {
                            innerContent.add(createChangedHardwaresPanel(removedHardwares, AppGlobal.getMessages().hardware_removed(removedHardwares.size())));
                        }
                        List<SoftwareItem> addedSoftwares=changes.getAddedSoftware();
                        if(!addedSoftwares.isEmpty()) {
                            innerContent.add(createChangedSoftwaresPanel(addedSoftwares, AppGlobal.getMessages().software_added(addedSoftwares.size())));
                        }
                        List<SoftwareItem> removedSoftwares=changes.getRemovedSoftware();
                        if(!removedSoftwares.isEmpty()) {
                            innerContent.add(createChangedSoftwaresPanel(removedSoftwares, AppGlobal.getMessages().software_removed(removedSoftwares.size())));
                        }
                        // layout is needed after adding children to an already expanded panel, or
                        // the new grids are not sized and rendered.
                        layout();
                        _expanded =true;
                    }
                }
            });
            // Collapsing after the listener is registered makes the panel start closed, so no grid
            // is built until the user first expands it.
            collapse();
        }

        /**
         * Builds a fixed 550×200 collapsible panel whose grid is backed by a local store filled
         * once from the list, with no loader or paging.
         */
        private ContentPanel createChangedHardwaresPanel(List<Component> components,String title) {
            ContentPanel panel=new ContentPanel();
            panel.setHeadingHtml(title);
            panel.setCollapsible(true);
            panel.setAnimCollapse(false);
            panel.setTitleCollapse(true);
            panel.setSize(550, 200);
            panel.setLayout(new FitLayout());
            List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
            configs.add(new RowNumberer());
            ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
            configs.add(column);
            column = new ColumnConfig("type", AppGlobal.getConstants().type(), 150);
            configs.add(column);
            column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);
            configs.add(column);
            ColumnModel cm = new ColumnModel(configs);

            ListStore<ChangedHardwareModel> store = new ListStore<ChangedHardwareModel>();
            for (Component component : components) {
                store.add(new ChangedHardwareModel(component));
            }

            Grid<ChangedHardwareModel> grid = new Grid<ChangedHardwareModel>(store, cm);
            grid.setAutoExpandColumn("name");
            grid.setStripeRows(true);
            panel.add(grid);
            return panel;
        }

        private ContentPanel createChangedSoftwaresPanel(List<SoftwareItem> softwares,String title) {
            ContentPanel panel=new ContentPanel();
            panel.setHeadingHtml(title);
            panel.setCollapsible(true);
            panel.setAnimCollapse(false);
            panel.setTitleCollapse(true);
            panel.setLayout(new FitLayout());
            panel.setSize(550,200);
            List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
            configs.add(new RowNumberer());
            ColumnConfig column = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
            configs.add(column);
            column = new ColumnConfig("version", AppGlobal.getConstants().version(), 150);
            configs.add(column);
            column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);
            configs.add(column);
            ColumnModel cm=new ColumnModel(configs);

            ListStore<ChangedSoftwareModel> store=new ListStore<ChangedSoftwareModel>();
            for (SoftwareItem item : softwares) {
                // Each row is built from the software the item refers to, not from the
                // SoftwareItem itself.
                store.add(new ChangedSoftwareModel(item.getSoftware()));
            }

            Grid<ChangedSoftwareModel> grid=new Grid<ChangedSoftwareModel>(store,cm);
            grid.setAutoExpandColumn("name");
            grid.setStripeRows(true);
            panel.add(grid);
            return panel;
        }
    }
}
