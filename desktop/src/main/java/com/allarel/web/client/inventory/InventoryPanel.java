/*
 * Builds the inventory screen: a collapsible, split 200-pixel menu in the west region and one
 * content panel at a time in the center region. Choosing a menu entry fires a Select event. Its
 * listener loads code asynchronously, maps the entry's stored id to a new content panel and swaps
 * that panel into the center through show, then calls postShowContent on it. On first render, when
 * nothing is shown yet, the first entry is selected and its event fired by hand, so the devices
 * view opens by default. refresh is forwarded to whichever content panel is current.
 */
package com.allarel.web.client.inventory;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.allarel.web.client.Refreshable;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Element;

public class InventoryPanel extends LayoutContainer implements Refreshable {

    public static final String DEVICES = "inventory_panel_menu_devices";
    public static final String HARDWARE = "inventory_panel_menu_hardware";
    public static final String SOFTWARE = "inventory_panel_menu_software";
    public static final String PATCHES = "inventory_panel_menu_patches";
    public static final String SCHEDULE = "inventory_panel_menu_scan";

    private ListView<ListViewModel> _menus;
    private InventoryContentPanel _content;
    /**
     * Shared layout data for every panel placed in the center. Margins(0, 5, 5, 0) sets top 0,
     * right 5, bottom 5, left 0, so the gap beside the menu comes only from the west panel's own
     * 5-pixel margin.
     */
    private BorderLayoutData _centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);

    public InventoryPanel() {
        setLayout(new BorderLayout());

        BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 200);
        westData.setSplit(true);
        westData.setCollapsible(true);
        westData.setMargins(new Margins(5));

        _centerData.setMargins(new Margins(0, 5, 5, 0));

        add(createMenuPanel(), westData);
    }

    private ContentPanel createMenuPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(AppGlobal.getString("inventory_panel_menu_title"));
        _menus = createMenuList();
        panel.add(_menus);
        return panel;
    }

    /**
     * Maps a menu id to a fresh panel; any id matching none of the first four, SCHEDULE included,
     * falls through to the scheduler view. A new panel is built on every selection, so choosing an
     * entry again discards the previous instance. postShowContent runs only after show has added,
     * filled and laid out the panel.
     */
    private void show(String id) {
        InventoryContentPanel panel;
        if (DEVICES.equals(id)) {
            panel = new DevicesViewPanel();
        } else if (HARDWARE.equals(id)) {
            panel = new HardwareViewPanel();
        } else if (SOFTWARE.equals(id)) {
            panel = new SoftwareViewPanel();
        } else if (PATCHES.equals(id)) {
            panel = new PatchesViewPanel();
        } else {
            panel = new SchedulerViewPanel();
        }
        show(panel);
        panel.postShowContent();
    }

    /**
     * Replaces the current center panel; passing null just clears the center. Unlike replace, this
     * calls showContent on the new panel before laying out.
     */
    public void show(InventoryContentPanel panel) {
        if (_content != null) {
            remove(_content);
        }

        _content = panel;
        if (_content != null) {
            add(_content, _centerData);
            _content.showContent();
        }

        layout();
    }

    /**
     * Swaps the center panel without calling showContent, for a panel that is already filled; add
     * is called unconditionally, so the panel must be non-null.
     */
    public void replace(InventoryContentPanel panel) {
        if (_content != null) {
            remove(_content);
        }
        _content = panel;
        add(_content, _centerData);
        layout();
    }

    private ListView<ListViewModel> createMenuList() {
        Listener<ListViewEvent> dataListListener = new com.extjs.gxt.ui.client.event.Listener<ListViewEvent>() {
            public void handleEvent(final ListViewEvent event) {
                // The menu handling runs inside GWT.runAsync, so the view panels can sit in a
                // separately loaded code fragment; if loading fails, the app's broken state is
                // shown and the center stays as it was.
                GWT.runAsync(new RunAsyncCallback() {
                    public void onFailure(Throwable throwable) {
                        AppGlobal.showBroken();
                    }

                    public void onSuccess() {
                        ListView list = event.getListView();

                        // The row comes from the event's index rather than the current selection,
                        // which lets onRender fire a synthetic event carrying index 0.
                        ListViewModel selectModel = (ListViewModel) list.getStore().getAt(event.getIndex());
                        InventoryPanel.this.show(selectModel.getValue());
                    }
                });
            }
        };

        ListView<ListViewModel> list = new ListView();
        list.setBorders(false);
        ListStore<ListViewModel> store = new ListStore();
        // Each entry pairs a localized label with the id constant that show(String) dispatches on;
        // insertion order is menu order, so index 0 is devices.
        store.add(new ListViewModel(AppGlobal.getString("inventory_panel_menu_devices"), DEVICES));
        store.add(new ListViewModel(AppGlobal.getString("inventory_panel_menu_hardware"), HARDWARE));
        store.add(new ListViewModel(AppGlobal.getString("inventory_panel_menu_software"), SOFTWARE));
        store.add(new ListViewModel(AppGlobal.getString("inventory_panel_menu_patches"), PATCHES));
        store.add(new ListViewModel(AppGlobal.getConstants().scan(), SCHEDULE));

        list.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
        list.setStore(store);
        list.addListener(Events.Select, dataListListener);
        return list;
    }

    /**
     * Requires a content panel to be shown already; until the first asynchronous selection
     * completes, _content is still null.
     */
    public void refresh() {
        _content.refresh();
    }

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        // select(0, false) only highlights the first row; the Select event is fired explicitly so
        // the listener loads the panel. This is skipped when a panel was already placed, for
        // example through show before rendering.
        if (_content == null) {
            _menus.getSelectionModel().select(0, false);
            ListViewEvent<ListViewModel> e = new ListViewEvent<ListViewModel>(_menus);
            e.setIndex(0);
            _menus.fireEvent(Events.Select, e);
        }
    }
}
