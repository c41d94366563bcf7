/*
 * Shows one scanned computer in a modal window whose tab panel holds summary, hardware, software,
 * patch, history and related-ticket tabs. The constructor sets the size, heading and a fit layout,
 * then builds the tab panel and fits it with no margin. Summary and hardware panels are filled
 * when they are built. The software, patch, history and ticket panels instead get a Select
 * listener that asks them to show content each time their tab is selected, and the first three of
 * these use the inventory service passed in. getTabPanel exposes the tabs to callers.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Computer;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ticket.AssetTicketPanel;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.layout.FitData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Widget;

public class DeviceDetailsWindow extends Window {

    private Computer _computer;
    /**
     * Kept for the tab Select handlers; only the software, patch and history panels receive it.
     */
    private InventoryServiceAsync _service;
    private TabPanel _tabPanel;


    /**
     * init must run first: it installs the FitLayout that the FitData used in createContentPanel
     * relies on.
     */
    public DeviceDetailsWindow(Computer computer, InventoryServiceAsync service) {
        _computer = computer;
        _service = service;
        init();
        createContentPanel();
    }

    private void createContentPanel() {
        _tabPanel = createTabPanel();
        _tabPanel.setAnimScroll(true);
        _tabPanel.setTabScroll(true);
        add(_tabPanel, new FitData(0));
    }

    public TabPanel getTabPanel() {
        return _tabPanel;
    }


    private void init() {
        setSize(700, 540);
        this.setPlain(true);
        setHeadingHtml(createHeadingTitle());
        setLayout(new FitLayout());
        setModal(true);
    }

    /**
     * Joins the escaped computer name, " - ", the last-scan label, ": " and the scan time in the
     * locale's medium date-time format. The name is escaped because the result is set as heading
     * HTML.
     */
    private String createHeadingTitle() {
        final StringBuffer sb = new StringBuffer();
        sb.append(SafeHtmlUtils.htmlEscape(String.valueOf(_computer.getName()))).append(" - ")
                .append(AppGlobal.getConstants().last_scan()).append(": ").
                append(DateTimeFormat.getMediumDateTimeFormat().format(_computer.getScanTime()));
        return sb.toString();
    }


    private TabPanel createTabPanel() {
        TabPanel panel = new TabPanel();
        panel.setBorders(false);
        panel.setSize(600, 400);
        //create each tab
        TabItem summary = new TabItem(AppGlobal.getConstants().summary());
        summary.setLayout(new FitLayout());
        summary.add(new SummaryPanel(_computer));

        TabItem hardware = new TabItem((AppGlobal.getConstants().inventory_panel_menu_hardware()));
        hardware.setLayout(new FitLayout());
        // Of the tab panels, only the hardware panel receives this window.
        hardware.add(new HardwarePanel(_computer, this));

        TabItem software = new TabItem(AppGlobal.getConstants().inventory_panel_menu_software());
        software.setLayout(new FitLayout());
        final SoftwarePanel spanel = new SoftwarePanel(_computer);
        software.add(spanel, new FitData(0));
        // Loading waits until the tab is selected, and the handler runs on every Select, not only
        // the first.
        software.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent be) {
                spanel.showContent(_service);
            }
        });
        TabItem patches = new TabItem(AppGlobal.getConstants().inventory_panel_menu_patches());
        patches.setLayout(new FitLayout());
        final PatchPanel patchPanel = new PatchPanel(_computer);
        patches.add(patchPanel, new FitData(0));

        patches.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                patchPanel.showContent(_service);
            }
        });

        TabItem history = new TabItem(AppGlobal.getConstants().history());
        history.setLayout(new FitLayout());
        final HistoryPanel historyPanel = new HistoryPanel(_computer);
        history.add(historyPanel, new FitData(0));

        history.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                historyPanel.showContent(_service);
            }
        });

        TabItem tickets = new TabItem(AppGlobal.getConstants().related_tickets());
        tickets.setLayout(new FitLayout());
        final AssetTicketPanel assetTicketPanel = new AssetTicketPanel(_computer);
        tickets.add(assetTicketPanel);
        tickets.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent componentEvent) {
                assetTicketPanel.loadTickets();
            }
        });


        // Tabs appear in the order they are added, with summary first.
        panel.add(summary);
        panel.add(hardware);
        panel.add(software);
        panel.add(patches);
        panel.add(history);
        panel.add(tickets);

        return panel;
    }

}
