/*
 * Shows a three-item menu in the west region and swaps a matching panel into the center region
 * when an item is picked: the alerts list, the default settings, or the configuration tasks.
 * Selection is handled in a GWT.runAsync callback that maps the item's id to a panel and replaces
 * whatever content was shown. On first render the first item is selected and its Select event
 * fired by hand, so the alerts list loads without a click. refresh is passed on only to content
 * that is itself Refreshable.
 */
package com.allarel.web.client.alert;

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

public class AlertsTabPanel extends LayoutContainer implements Refreshable {
    private static final String MENU_ALERTS_ID = "alerts";
    private static final String MENU_DEFAULT_CONFIG = "defaultConfig";
    /**
     * These ids are stored as the menu items' values and compared in show(String) to choose a
     * panel.
     */
    private static final String MENU_ALERTS_CONFIG = "alertConfig";
    
    private ListView<ListViewModel> _menus;
    private LayoutContainer _content;
    /**
     * Reused for every panel placed in the center, so the margins set in the constructor apply to
     * each one.
     */
    private BorderLayoutData _mainData = new BorderLayoutData(Style.LayoutRegion.CENTER);

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        // The content check stops a later render from selecting the first item again and replacing
        // the view the user picked.
        if (_content == null) {
            // Selecting through the model alone does not reach the Select listener, so the event
            // is built and fired by hand with index 0.
            _menus.getSelectionModel().select(0, false);
            ListViewEvent e = new ListViewEvent(_menus);
            e.setIndex(0);
            _menus.fireEvent(Events.Select, e);
        }
    }

    @Override
    public void refresh() {
        if (_content instanceof Refreshable) {
            ((Refreshable) _content).refresh();
        }
    }

    /**
     * Only the menu is added here; the center region is filled later by the first selection.
     */
    public AlertsTabPanel() {
        BorderLayout borderLayout = new BorderLayout();
        setLayout(borderLayout);

        BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 200);
        _mainData.setMargins(new Margins(0, 5, 5, 0));
        westData.setSplit(true);
        westData.setCollapsible(true);
        westData.setMargins(new Margins(5));
        add(createMenuPanel(), westData);
    }

    private com.extjs.gxt.ui.client.widget.ContentPanel createMenuPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(AppGlobal.getConstants().menu());

        _menus = createMenuList();

        panel.add(_menus);

        return panel;
    }

    private ListView<ListViewModel> createMenuList() {
        ListView<ListViewModel> navigationList = new ListView<ListViewModel>();
        navigationList.setBorders(false);
        navigationList.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
        
        Listener<ListViewEvent> dataListListener = new Listener<ListViewEvent>() {
            public void handleEvent(final ListViewEvent event) {
                // Panel creation runs inside a split point, so its code loads on first use; a load
                // failure calls showBroken and no panel changes.
                GWT.runAsync(new RunAsyncCallback() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.showBroken();
                    }

                    @Override
                    public void onSuccess() {
                        ListView list = event.getListView();
                        // The item is read from the store at the event's index, which is why the
                        // hand-fired event on first render sets index 0.
                        ListViewModel selectModel = (ListViewModel)list.getStore().getAt(event.getIndex());
                        show(selectModel.getValue());
                    }
                });
            }
        };
        
        ListStore<ListViewModel> store = new ListStore<ListViewModel>();
        store.add(new ListViewModel(AppGlobal.getConstants().alerts(), MENU_ALERTS_ID));
        store.add(new ListViewModel(AppGlobal.getConstants().defaultAlertSettings(), MENU_DEFAULT_CONFIG));
        store.add(new ListViewModel(AppGlobal.getConstants().alerts_configuration_tasks(), MENU_ALERTS_CONFIG));
        
        navigationList.setStore(store);
        navigationList.addListener(Events.Select, dataListListener);
        return navigationList;
    }
    
    /**
     * Each pick builds a new panel; the alerts and configuration panels are added first and load
     * their data afterwards, the default-settings panel gets no load call, and an unknown id
     * changes nothing.
     */
    private void show(String id) {
        if (MENU_ALERTS_ID.equals(id)) {
            AlertsViewPanel panel = new AlertsViewPanel();
            show(panel);
            panel.loadData();
        } else if (MENU_DEFAULT_CONFIG.equals(id)) {
            DefaultAlertSettingsPanel container = new DefaultAlertSettingsPanel();
            show(container);
        } else if (MENU_ALERTS_CONFIG.equals(id)) {
            AlertConfigurationPanel panel = new AlertConfigurationPanel();
            show(panel);
            panel.loadData();
        }
    }
    
    /**
     * The old content is removed before the new one is added, so the center holds at most one
     * panel; layout() then sizes the new panel in the border layout.
     */
    private void show(com.extjs.gxt.ui.client.widget.ContentPanel panel) {
        if (_content != null) {
            remove(_content);
        }

        _content = panel;

        if (_content != null) {
            add(_content, _mainData);
        }
        layout();
    }
}
