/*
 * Builds a drag-and-drop portal from the user's saved portlet layout, or from a role-based default
 * set when no layout is available. On every drop, the handler reads back each SimplePortlet's
 * current column and row. It writes them into that portlet's own PortletConfig and stores the
 * collected list in the personal dashboard preferences, which are then saved to the server. The
 * configs held by the portlets are therefore the same objects that get persisted. refreshPortlets
 * asks each portlet's content panel to reload.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.PortalEvent;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.fentenia.data.PortletConfig;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class DashboardPanel extends Portal {

    private List<PortletConfig> _portlets;

    public DashboardPanel(int columns) {
        super(columns);
        // If the user has no dashboard preferences, _portlets stays null and createContent falls
        // back to the defaults.
        PrefPersonal.PrefDashboard prefDashboard = AppGlobal.getPrefPersonal().getPrefDashboard();
        if (prefDashboard != null)
            _portlets = prefDashboard.getPortletConfigs();
        createContent();
    }

    public DashboardPanel(int columns, List<PortletConfig> portlets) {
        super(columns);

        _portlets = portlets;
        createContent();
    }

    private void createContent() {

        addListener(Events.Drop, new Listener<PortalEvent>() {

            @Override
            public void handleEvent(PortalEvent event) {

                SimplePortlet portlet = (SimplePortlet)event.getPortlet();
                int col = getPortletColumn(portlet);
                int row = getPortletIndex(portlet);

                PortletConfig config = portlet.getPortletConfig();
                // Dropping a portlet back where it was leaves the stored layout unchanged and
                // sends no save.
                if (config.getColIndex() == col && config.getRowIndex() == row)
                    return;

                // Walks the columns in order and each column's portlets top to bottom. For
                // example, A and B in column 0 and C in column 1 give A(0,0), B(0,1), C(1,0).
                List<LayoutContainer> items = getItems();
                List<PortletConfig> configs = new ArrayList<PortletConfig>();
                for (LayoutContainer item : items) {
                    List<Component> l = item.getItems();
                    for (Component c : l) {
                        if (c instanceof SimplePortlet) {
                            portlet = (SimplePortlet) c;
                            col = getPortletColumn(portlet);
                            row = getPortletIndex(portlet);
                            portlet.getPortletConfig().setColIndex(col);
                            portlet.getPortletConfig().setRowIndex(row);
                            configs.add(portlet.getPortletConfig());
                        }
                    }
                }

                // Creates the dashboard preferences on first save, so a user who started with the
                // defaults now gets a stored layout.
                if (AppGlobal.getPrefPersonal().getPrefDashboard() == null)
                    AppGlobal.getPrefPersonal().setPrefDashboard(new PrefPersonal.PrefDashboard());
                AppGlobal.getPrefPersonal().getPrefDashboard().setPortletConfigs(configs);
                // Success needs no action because the local preferences were already updated;
                // failures go to the shared request error handler.
                ServiceProvider.getInstance().getPrefService().savePrefPersonal(AppGlobal.getPrefPersonal(), 2, new LogoutCallback<PrefPersonal>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        AppGlobal.handleRequestException(caught);
                    }

                    @Override
                    public void doSuccess(PrefPersonal result) {

                    }
                });
            }
        });
        // A null or empty list is treated the same way: the role-based defaults are shown and
        // nothing is saved until the first drop.
        if (_portlets == null || _portlets.size() == 0)
            createDefaultContent();
        else {
            for (PortletConfig config : _portlets) {
                SimplePortlet portlet = new SimplePortlet(config);
                // Any name containing "top_ten" gets the taller height, matching the two top-ten
                // defaults built in createSimplePortlet.
                if (config.getPortletName().indexOf("top_ten") != -1)
                    portlet.setHeight(400);
                // Portal.insert takes the row before the column, the reverse of the config
                // getters' usual pairing.
                insert(portlet, config.getRowIndex(), config.getColIndex());
            }

        }

    }

    private void createDefaultContent() {
        // ROLE_ROOT gets the admin set, while ROLE_ADMIN and ROLE_TECHNICIAN share the customer
        // set. Any other role leaves the portal empty.
        switch(AppGlobal.getCurrentUser().getRole()) {
            case User.ROLE_ROOT:
                createDefaultContentForAdmin();
                break;
            case User.ROLE_ADMIN:
            case User.ROLE_TECHNICIAN:
                createDefaultContentForCustomer();
                break;
        }
    }

    private void createDefaultContentForAdmin() {
        addSimplePortlet(createSimplePortlet("top_ten_customers_with_clients", 0, 0, true));
        addSimplePortlet(createSimplePortlet("top_ten_customers_with_tickets", 1, 0, true));
    }

    private void addSimplePortlet(SimplePortlet portlet) {
        int colIndex = portlet.getPortletConfig().getColIndex();
        int rowIndex = portlet.getPortletConfig().getRowIndex();
        insert(portlet, rowIndex, colIndex);
    }

    /**
     * Fills a two-column grid over rows 0 to 2. The sub_categories portlet at column 1, row 2
     * appears only for super customers, otherwise that cell stays empty.
     */
    private void createDefaultContentForCustomer() {

        addSimplePortlet(createSimplePortlet("ticket_by_category", 0, 0, true));
        addSimplePortlet(createSimplePortlet("ticket_by_priority", 1, 0, true));
        addSimplePortlet(createSimplePortlet("number_of_tickets_added_per_day", 0, 1, true));
        addSimplePortlet(createSimplePortlet("ticket_by_status", 1, 1, true));
        addSimplePortlet(createSimplePortlet("time_spend", 0, 2, true));
        if (AppGlobal.getCustomer().isSuper())
            addSimplePortlet(createSimplePortlet("sub_categories", 1, 2, true));
    }

    private void createDefaultContentForTechnician() {
        addSimplePortlet(createSimplePortlet("ticket_by_status", 0, 0, true));
    }



    /**
     * Arguments are column then row, and the new config is active and not minimized.
     */
    private SimplePortlet createSimplePortlet(String name, int colIndex, int rowIndex, boolean active) {
        PortletConfig config = new PortletConfig();
        config.setActive(active);
        config.setColIndex(colIndex);
        config.setRowIndex(rowIndex);
        config.setPortletName(name);
        config.setMinimized(false);
        SimplePortlet simplePortlet = new SimplePortlet(config);
        if ("top_ten_customers_with_clients".equals(name)
                || "top_ten_customers_with_tickets".equals(name))
            simplePortlet.setHeight(400);

        return simplePortlet;
    }

    public void refreshPortlets() {
        List<LayoutContainer> items = getItems();
        for (LayoutContainer item : items) {
            List<Component> l = item.getItems();
            for (Component c : l) {
                if (c instanceof SimplePortlet) {
                    // Only the portlet's first child is checked; it is refreshed only if it is a
                    // PortletContentPanel.
                    Component p = ((SimplePortlet)c).getItem(0);
                    if (p instanceof PortletContentPanel)
                        ((PortletContentPanel)p).refreshContent();
                }
            }
        }
    }
}
