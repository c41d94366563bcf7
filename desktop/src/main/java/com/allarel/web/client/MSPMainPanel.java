/*
 * Builds the managed-service variant of the main screen by overriding MainPanel's hooks: the
 * header bar, the tab panel, the help menu, the helpdesk link and the About dialog. The header
 * calls the other builders in a fixed order, so their order here is the left-to-right order on
 * screen. Most header labels are wrapped in a span coloured with the customer's header font
 * colour. Selecting any tab stores its item id in the "tab" cookie. Root users also get a customer
 * switch dialog. It calls MainService, then updates ClientState, refreshes rendered tabs and
 * finally reloads the customer's preferences.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.data.User;
import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.alert.AlertsTabPanel;
import com.allarel.web.client.dashboard.DashBoardPanel;
import com.allarel.web.client.install.SoftwareDeploymentPanel;
import com.allarel.web.client.inventory.InventoryPanel;
import com.allarel.web.client.restrictions.RestrictionsTabPanel;
import com.allarel.web.client.task.TaskPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefGlobal;

import java.util.List;
import java.util.Map;

public class MSPMainPanel extends MainPanel {

    @Override
    protected Button createHelpToolMenu() {
        // Unlike the other header buttons, a null header font colour still gets a span, with white
        // as the fallback colour.
        String text = AppGlobal.getConstants().help();
        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            // Only the colour is escaped, because it goes inside the style attribute; the label
            // itself comes from the localized constants and is inserted as given.
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        } else {
            text = "<span style=\"color:white\">" + text + "</span>";
        }
        final Button helpTool = new Button(text);
        helpTool.setStyleName("app-header-btn");
        Menu helpMenu = new Menu();
        MenuItem manualItem = new MenuItem();
        manualItem.setHtml(AppGlobal.getConstants().quick_start_guide());
        manualItem.setIconStyle("manualIcon");

        manualItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                // Opens the quick start guide in a new browser window with an address bar, status
                // bar, scrollbars and resizing turned on.
                Window.open("http://publisher.example/docs/desktop/index.html", "_blank", "location=1,status=1,scrollbars=1,resizable=1");
            }
        });

        helpMenu.add(manualItem);

        MenuItem feedbackItem = new MenuItem();
        feedbackItem.setHtml(AppGlobal.getConstants().contact_us());
        feedbackItem.setIconStyle("feedbackIcon");
        feedbackItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent ce) {
                // A mailto target hands off to the user's mail client instead of loading a page.
                Window.open("mailto:support@vendor.example", "_blank", null);
            }
        });
        helpMenu.add(feedbackItem);

        // Only root users can apply a license file, so the item is not added to the menu at all
        // for anyone else.
        if (ClientState.getInstance().isRoot()) {
            MenuItem applyLicenseItem = new MenuItem();
            applyLicenseItem.setHtml(AppGlobal.getConstants().apply_license_file());
            applyLicenseItem.addSelectionListener(new SelectionListener<MenuEvent>() {
                @Override
                public void componentSelected(MenuEvent ce) {
                    // Handled by the inherited dialog; the true argument is passed through
                    // unchanged.
                    showApplyLicenseDialog(true);
                }
            });
            helpMenu.add(applyLicenseItem);
        }

        MenuItem aboutItem = new MenuItem();
        aboutItem.setHtml(AppGlobal.getConstants().about());
        aboutItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                // Edition info is fetched fresh on every click, and the dialog opens only once the
                // response arrives. A slow reply therefore delays the dialog, and repeated clicks
                // each open their own window.
                ServiceProvider.getInstance().getLoginService().getEditionInfo(null, new LogoutCallback<Map<String, String>>() {

                    @Override
                    public void doSuccess(Map<String, String> properties) {
                        showAboutDialog(properties);
                    }
                });
            }
        });
        aboutItem.setIconStyle("aboutIcon");
        helpMenu.add(aboutItem);

        helpTool.setMenu(helpMenu);
        return helpTool;
    }

    /**
     * Tabs appear in the order they are added. Each tab holds exactly one panel in a FitLayout,
     * and the customer-switch refresh in createHeader relies on that by reading item 0 of every
     * tab.
     */
    @Override
    protected TabPanel createTabPanel() {
        TabPanel panel = new TabPanel();
        TabItem home = new TabItem();
        // Item ids are what the Select listeners write to the "tab" cookie, so changing one
        // changes the stored value for that tab.
        home.setItemId("home");
        home.setText(AppGlobal.getConstants().dashboard());
        home.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.dashboard()));
        home.setLayout(new FitLayout());
        DashBoardPanel dashBoardPanel = new DashBoardPanel();
        home.add(dashBoardPanel);
        panel.add(home);
        home.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                Cookies.setCookie("tab", home.getItemId());
            }
        });
        
        TabItem agentsTab = new TabItem();
        agentsTab.setItemId("agents");
        agentsTab.setText(AppGlobal.getConstants().agents());
        agentsTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.agents()));
        agentsTab.setLayout(new FitLayout());
        AgentsPanel agentsPanel = new AgentsPanel();
        agentsTab.add(agentsPanel);
        agentsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                Cookies.setCookie("tab", agentsTab.getItemId());
            }
        });
        panel.add(agentsTab);
        
        TabItem alertsTab = new TabItem();
        alertsTab.setItemId("alerts");
        alertsTab.setText(AppGlobal.getConstants().alerts());
        alertsTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.alerts()));
        alertsTab.setLayout(new FitLayout());
        AlertsTabPanel alertsTabPanel = new AlertsTabPanel();
        alertsTab.add(alertsTabPanel);
        alertsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                Cookies.setCookie("tab", alertsTab.getItemId());
            }
        });
        panel.add(alertsTab);

        TabItem inventoryTab = new TabItem();
        inventoryTab.setItemId("inventory");
        inventoryTab.setText(AppGlobal.getConstants().inventory());
        inventoryTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.inventory()));
        inventoryTab.setLayout(new FitLayout());
        InventoryPanel inventoryPanel = new InventoryPanel();
        inventoryTab.add(inventoryPanel);
        inventoryTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                Cookies.setCookie("tab", inventoryTab.getItemId());
            }
        });
        panel.add(inventoryTab);

        TabItem softwareDeploymentTab = new TabItem();
        softwareDeploymentTab.setItemId("software_deploy");
        softwareDeploymentTab.setText(AppGlobal.getConstants().software_deployment());
        softwareDeploymentTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.install()));
        softwareDeploymentTab.setLayout(new FitLayout());
        SoftwareDeploymentPanel softwareDeploymentPanel = new SoftwareDeploymentPanel();
        softwareDeploymentTab.add(softwareDeploymentPanel);
        softwareDeploymentTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                Cookies.setCookie("tab", softwareDeploymentTab.getItemId());
            }
        });
        panel.add(softwareDeploymentTab);

        TabItem restrictionsTab = new TabItem();
        restrictionsTab.setItemId("access_control");
        restrictionsTab.setText(AppGlobal.getConstants().access_control());
        // This tab uses a CSS icon class, whereas the other tabs use images from
        // CommonClientBundle.
        restrictionsTab.setIconStyle("icon-restriction");
        restrictionsTab.setLayout(new FitLayout());
        RestrictionsTabPanel restrictionsTabPanel = new RestrictionsTabPanel();
        restrictionsTab.add(restrictionsTabPanel);
        panel.add(restrictionsTab);
        // This listener is attached after the tab is added to the panel, but it is still in place
        // before the panel is shown.
        restrictionsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                Cookies.setCookie("tab", restrictionsTab.getItemId());
            }
        });

        TabItem taskTab = new TabItem(AppGlobal.getConstants().tasks_and_tools());
        taskTab.setItemId("tasks");
        taskTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.tasks()));
        taskTab.setLayout(new FitLayout());
        TaskPanel taskPanel = new TaskPanel();
        taskTab.add(taskPanel);
        taskTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                Cookies.setCookie("tab", taskTab.getItemId());
            }
        });
        panel.add(taskTab);

        // This check is separate from the admin/technician chain below. The configuration tabs
        // from both checks use the item id "admin", so they store the same cookie value.
        if (ClientState.getInstance().isRoot()) {
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new RootConfigurationPanel());
            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);
        }

        if (ClientState.getInstance().isAdmin()) {
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new CustomerConfigurationPanel());
            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent be) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);
        } else if (ClientState.getInstance().getUser().getRole() == User.ROLE_TECHNICIAN) {
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new TechnicianConfigurationPanel());
            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);
        }
        return panel;
    }

    @Override
    protected void createHeader() {
        // Logo used when the current customer has no logo of its own.
        String logoUrl = "./img/logo.png";
        if (ClientState.getInstance().getCurrentCustomer().getLogo() != null) {
            logoUrl = "./data/" + ClientState.getInstance().getCurrentCustomer().getLogo()
                    + "?time=" + System.currentTimeMillis();
        }
        _header.setLogo(logoUrl);

        _header.addButton(createHelpdeskLink());
        _header.addButton(createLanguageMenu());

        _header.addSeparator("white");

        _header.addButton(createAgentDownloadLink());

        _header.addSeparator("white");

        if (ClientState.getInstance().isRoot()) {
            final Button customerButton = new Button();
            // String.valueOf turns a null customer name into the text "null" instead of throwing,
            // and the result is then HTML-escaped because it goes into button HTML.
            String text = AppGlobal.getConstants().current_customer() + ": "
                    + SafeHtmlUtils.htmlEscape(String.valueOf(ClientState.getInstance().getCurrentCustomer().getName()));
            String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
            if (fontColor != null) {
                text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
            }
            customerButton.setHtml(text);
            customerButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent buttonEvent) {
                    final com.extjs.gxt.ui.client.widget.Window w =
                            new com.extjs.gxt.ui.client.widget.Window();
                    // This heading is a literal and is not taken from the localized constants.
                    w.setHeadingHtml("Switch Customer");
                    w.setLayout(new FitLayout());
                    w.setModal(true);
                    final CustomerSelector customerSelector = new CustomerSelector();
                    w.add(customerSelector);
                    w.setButtonAlign(Style.HorizontalAlignment.CENTER);
                    w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
                        public void componentSelected(ButtonEvent buttonEvent) {
                            // The selector is read when OK is pressed. The selected customer is
                            // captured as final so the nested callbacks can store it in
                            // ClientState after the server accepts the switch.
                            final Customer customer = customerSelector.getCustomer();
                            ServiceProvider.getInstance().getMainService().switchCurrentCustomer(
                                    customer.getId(), new LogoutCallback<Boolean>() {

                                        @Override
                                        public void doSuccess(Boolean aBoolean) {
                                            // Client state is updated only after the server
                                            // confirms the switch. The returned Boolean is not
                                            // inspected, so any successful reply counts as a
                                            // switch.
                                            ClientState.getInstance().setCurrentCustomer(customer);
                                            List<TabItem> tabs = _tabPanel.getItems();
                                            for (TabItem tab : tabs) {
                                                // Tabs that have never been rendered are skipped
                                                // here, so only panels already on screen are
                                                // refreshed for the new customer.
                                                Component c = tab.getItem(0);
                                                if (c instanceof Refreshable && c.isRendered()) {
                                                    ((Refreshable)c).refresh();
                                                }
                                            }
                                            // Preferences are reloaded only after the switch has
                                            // succeeded and the rendered tabs have been refreshed.
                                            ServiceProvider.getInstance().getLoginService().checkCustomer(
                                                    customer.getId(), new AsyncCallback<PrefGlobal>() {

                                                        public void onFailure(Throwable throwable) {
                                                            // If the preferences cannot be loaded, the whole
                                                            // application is reloaded rather than left
                                                            // half-switched.
                                                            AppGlobal.reload();
                                                        }

                                                        public void onSuccess(PrefGlobal prefGlobal) {
                                                            AppGlobal.setPrefCustomer(prefGlobal);
                                                            // The button text is rebuilt from the selected
                                                            // customer's name. This text carries no colour span.
                                                            customerButton.setHtml(AppGlobal.getConstants().current_customer()
                                                                                   + ": " + SafeHtmlUtils.htmlEscape(String.valueOf(customer.getName())));

                                                            String customerTitle = ClientState.getInstance()
                                                                            .getCurrentCustomer().getTitle();
                                                            // A title made only of whitespace counts as missing.
                                                            // For example, "  " trims to length 0, so the
                                                            // generic localized title is used instead.
                                                            if (customerTitle != null && customerTitle.trim().length() > 0) {
                                                                Window.setTitle(customerTitle);
                                                            } else {
                                                                Window.setTitle(AppGlobal.getConstants().desktop_management());
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                            // The dialog closes as soon as the switch request is sent, without
                            // waiting for the server's reply.
                            w.hide();
                        }
                    }));
                    w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
                        public void componentSelected(ButtonEvent buttonEvent) {
                            w.hide();
                        }
                    }));
                    w.setSize(700, 400);
                    w.show();
                    // The selector's data is loaded after the window is shown, so the window
                    // appears first and is filled in when the data arrives.
                    customerSelector.load();
                }
            });
            customerButton.setStyleName("app-header-btn");
            _header.addButton(customerButton);
        } else {
            // Non-root users see the current customer as a label with a different style and no
            // click handler, so they cannot switch customers.
            Button customerButton = new Button();

            String text = AppGlobal.getConstants().current_customer() + ": "
                    + SafeHtmlUtils.htmlEscape(String.valueOf(ClientState.getInstance().getCurrentCustomer().getName()));
            String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
            if (fontColor != null) {
                text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
            }
            customerButton.setHtml(text);
            customerButton.setStyleName("app-header-btn2");
            _header.addButton(customerButton);
        }
        _header.addSeparator("white");
        _header.addButton(createHelpToolMenu());
        _header.addSeparator("white");
        // Sign-out comes last, after the help menu, with white separators between the groups.
        _header.addButton(createSignOutLink());
    }

    @Override
    protected Button createHelpdeskLink() {
        Button helpdeskLink = new Button();

        // This label is a literal rather than a localized constant, and it gets no fallback colour
        // when no header font colour is set.
        String text = "Helpdesk";
        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        }

        helpdeskLink.setHtml(text);
        helpdeskLink.setStyleName("app-header-btn");
        helpdeskLink.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                String url = Window.Location.getHref();
                // The helpdesk page is assumed to sit beside the current page. A location such as
                // "/app/index.html#tab" becomes "/app/helpdesk.html#tab". The dot is escaped so it
                // matches only a literal dot, and a location without "index.html" opens unchanged.
                url = url.replaceAll("index\\.html", "helpdesk.html");
                Window.open(url, "_blank", "");
            }
        });

        return helpdeskLink;
    }

    @Override
    protected void showAboutDialog(Map<String, String> properties) {
        final com.extjs.gxt.ui.client.widget.Window w =
                new com.extjs.gxt.ui.client.widget.Window();
        w.setHeadingHtml(AppGlobal.getConstants().about_idesktop());
        w.setModal(true);

        // The dialog body is a two-cell table: the nested property table on the left and an image
        // on the right.
        StringBuilder sb = new StringBuilder();
        sb.append("<div style='padding:10px'>");
        sb.append("<table border=\"0\"><tr><td>");

        sb.append("<table border=\"0\" cellspacing=\"8\" cellpadding=\"8\">");

        String text;
        sb.append("<tr><th>Product</th><td>:</td><td>iDesktop</td></tr>");
        sb.append("<tr><th>Vendor</th><td>:</td>"
                + "<td><a href='http://www.vendor.example' target='_blank'>Example Vendor</a>" + "</td></tr>");
        // Property values are appended as they are. A missing key appends the text "null", because
        // StringBuilder.append renders a null String that way.
        sb.append("<tr><th>Version</th><td>:</td><td>").append(properties.get("desktop.version")).append("</td></tr>");
        sb.append("<tr><th>Build</th><td>:</td><td>").append(properties.get("desktop.build")).append("</td></tr>");

        // Boolean.parseBoolean returns true only for "true" in any letter case. A missing or other
        // value, such as null or "yes", shows the trial edition and its expiry row.
        boolean isLicensed = Boolean.parseBoolean(properties.get("licensed"));
        if (isLicensed) {
            text = AppGlobal.getConstants().licensed_msp_edition();
            sb.append("<tr><th NOWRAP>Edition</th><td>:</td><td>").append(text).append("</td></tr>");
        } else {
            text = AppGlobal.getConstants().msp_trial_edition();
            sb.append("<tr><th NOWRAP>Edition</th><td>:</td><td>").append(text).append("</td></tr>");
            sb.append("<tr><th NOWRAP>Expire</th><td>:</td><td>").append(properties.get("expire")).append("</td></tr>");
        }

        String count = properties.get("agentCount");
        if (count != null) {
            sb.append("<tr><th NOWRAP>Max Agent Number</th><td>:</td><td>").append(count).append("</td></tr>");
        }

        String users = properties.get("users");
        // The staff limit is shown only for licensed editions, even when the property is present.
        // The agent limit above depends only on the property being present.
        if (users != null && isLicensed) {
            sb.append("<tr><th NOWRAP>Max Staff Number</th><td>:</td><td>").append(users).append("</td></tr>");
        }

        sb.append("</table>");
        sb.append("</td><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td align=\"right\" valign=\"top\"><img src=\"img/computer.gif\">" + "</td></tr></table></div>");
        w.add(new Html(sb.toString()));

        w.setWidth(400);
        w.setAutoHeight(true);
        // Making the window visible is what shows it. The window is not kept anywhere, so each
        // call builds a new one.
        w.setVisible(true);
    }
}
