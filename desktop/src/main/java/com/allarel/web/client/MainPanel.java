/*
 * Builds the main application screen as a full-window viewport, with a 40-pixel header strip of
 * buttons on top and a tab panel of feature panels filling the rest. onRender drives setup once
 * the component is rendered: it reads the current user and customer from the shared ClientState
 * singleton, fills the header, builds the tabs, sets the browser title and reselects the tab whose
 * id was saved in the tab cookie. Header buttons open menus and dialogs that call remote services
 * through ServiceProvider, and several of them end by reloading or redirecting the page. A static
 * Site, fetched asynchronously and cached, lets getHostPageBaseURL rewrite the page's base URL to
 * point at the customer's server.
 */
package com.allarel.web.client;

import com.common.client.data.Site;
import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.allarel.user.User;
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
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;
import java.util.Map;

public class MainPanel extends Viewport {

    /**
     * Holds the tabs built by createTabPanel, kept so onRender can find and select the tab saved
     * in the cookie.
     */
    protected TabPanel _tabPanel;

    /**
     * Signed-in user, read from ClientState in onRender; createSignOutLink reads its name, so it
     * must be set before createHeader runs.
     */
    protected User _currentUser;

    /**
     * Header strip placed in the north region; createHeader and refreshHeader write the logo and
     * buttons into it, so it must exist before either is called.
     */
    protected AppHeader _header;

    @Override
    protected void onRender(Element parent, int index) {

        // The superclass renders the viewport element first, so the layout and children below
        // attach to an element that exists.
        super.onRender(parent, index);

        // The border layout is set before any add call, because the BorderLayoutData passed to add
        // only places a child under this layout.
        setLayout(new BorderLayout());

        _currentUser = (User) ClientState.getInstance().getUser();

        // The north region is 40 pixels, the same height passed to AppHeader below, so the header
        // fills it exactly.
        BorderLayoutData northData = new BorderLayoutData(
                Style.LayoutRegion.NORTH, 40f);
        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        // Zero margins let the tab panel meet the header and the window edges with no gap.
        centerData.setMargins(new Margins(0, 0, 0, 0));

        _header = new AppHeader(40);
        add(_header, northData);

        // Runs after _header is added because it fills that header, and after _currentUser is set
        // because the sign-out label uses it.
        createHeader();

        _tabPanel = createTabPanel();
        // Lets the row of tab headers scroll when it is wider than the window.
        _tabPanel.setTabScroll(true);

        add(_tabPanel, centerData);

        // Lays out the regions now that both children are added.
        layout();

        // The title comes from the localized constants unless the current customer has its own
        // title, which replaces it.
        String appTitle = AppGlobal.getConstants().desktop_management();
        if (ClientState.getInstance().getCurrentCustomer().getTitle() != null) {
            appTitle = ClientState.getInstance().getCurrentCustomer().getTitle();
        }
        Window.setTitle(appTitle);

        // The cookie holds the item id last written by a tab's Select listener in createTabPanel;
        // when no tab has that id, such as a configuration tab this user lacks, the selection is
        // left as it is.
        TabItem item = _tabPanel.findItem(Cookies.getCookie("tab"), false);
        if (item != null) {
            _tabPanel.setSelection(item);
        }

        //load customer's site.
        getServerSite();
    }

    /**
     * Site of the customer's server, shared by every instance because it is static; null until a
     * getSite reply or setServerSite fills it.
     */
    private static Site _serverSite = null;

    /**
     * Returns the cached Site when present; otherwise it starts an asynchronous fetch that fills
     * the cache and returns null at once, so callers only see the site on a later call after the
     * reply has arrived.
     */
    public static Site getServerSite(){
        if (_serverSite != null) return _serverSite;

        ServiceProvider.getInstance().getMainService().getSite(new LogoutCallback<Site>() {
            @Override
            public void doSuccess(Site s) {
                _serverSite = s;
            }
        });

        return null;
    }

    /**
     * Stores a Site directly, replacing any cached one; getHostPageBaseURL uses it from then on.
     */
    public static void setServerSite(Site s){
        _serverSite =s;
    }

    /**
     * Returns GWT's base URL unchanged while no site with a non-empty server name is cached.
     */
    public static String getHostPageBaseURL() {
        String url = GWT.getHostPageBaseURL();

        if (_serverSite == null || _serverSite.getServer() == null ||
                _serverSite.getServer().length() == 0) return url;

        int pos1 = url.indexOf("://");
        pos1 += 3;
        int pos2 = url.indexOf("/", pos1);

        String port = "";

        // Port 80 is left out of the URL; any other port is added after a colon.
        if (_serverSite.getPort() != 80) port = ":" + String.valueOf(_serverSite.getPort());

        // Keeps the scheme and path from the page URL and replaces only the host and port part
        // between them.
        return url.substring(0, pos1) + _serverSite.getServer() + port + url.substring(pos2);
    }

    /**
     * Asks the server whether an agent installer exists for the current customer, then shows
     * either a download dialog or a prompt to create one. It is static so the header button
     * listener can call it directly.
     */
    private static void downloadAgent() {
        ServiceProvider.getInstance().getMainService().isInstallerCreated(ClientState.getInstance().getCurrentCustomer().getId(), new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    Dialog dialog = new Dialog();
                    dialog.setBodyBorder(false);
                    dialog.setButtons("close");
                    dialog.setButtonAlign(Style.HorizontalAlignment.CENTER);
                    dialog.setHeadingHtml("Download Agent");
                    // The dialog body loads the installer download path for the same customer id
                    // that was sent to isInstallerCreated.
                    dialog.setUrl(AppGlobal.getAgentInstallFileDownloadPath(ClientState
                            .getInstance().getCurrentCustomer().getId()));
                    dialog.setHideOnButtonClick(true);
                    dialog.setModal(true);
                    dialog.setSize(600, 320);
                    dialog.setMaximizable(true);
                    dialog.show();
                } else {
                    final com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
                    w.setModal(true);
                    w.setHeadingHtml(AppGlobal.getConstants().recreate_agent());
                    w.setLayout(new FitLayout());
                    w.setSize(250, 150);
                    FormPanel form = new FormPanel();
                    form.setHeaderVisible(false);

                    // The true argument makes Anchor treat the text as HTML, so the span markup
                    // renders instead of showing as text.
                    Anchor link = new Anchor("<span class=\"c\">"
                            + "Create Agent Installer" + "</span>", true);
                    link.setStyleName("lnk-configure");

                    form.add(new Text("Agent installer has not been created yet."));
                    form.add(new Html("&nbsp;"));
                    form.add(link);

                    ClickHandler listener = new ClickHandler() {
                        public void onClick(ClickEvent e) {
                            // Hides the prompt first, then hands over to ConfigurationPanel to
                            // start installer creation.
                            w.hide();
                            ConfigurationPanel.showCreateAgent();
                        }
                    };
                    link.addClickHandler(listener);

                    w.setButtonAlign(Style.HorizontalAlignment.CENTER);
                    w.add(form);
                    w.show();
                }
            }
        });
    }

    /**
     * Sets the logo again, applying the same rule as createHeader: the customer's logo under
     * ./data/ when one is set, the bundled logo otherwise.
     */
    protected void refreshHeader() {
        String logoUrl = "./img/logo.png";
        // The t parameter carries the current time, so each call gives a new URL and the browser
        // fetches the image again instead of using a cached copy.
        if (ClientState.getInstance().getCurrentCustomer().getLogo() != null)
            logoUrl = "./data/" + ClientState.getInstance().getCurrentCustomer().getLogo() + "?t=" + System.currentTimeMillis();
        _header.setLogo(logoUrl);
    }

    /**
     * Builds the header button whose click runs downloadAgent.
     */
    protected Button createAgentDownloadLink() {
        Button downloadLink = new Button();
        String text = AppGlobal.getConstants().download_agent();

        // When a header font colour is configured, it wraps the label; the colour is HTML-escaped
        // because setHtml renders the string as markup.
        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        }

        downloadLink.setHtml(text);
        downloadLink.setStyleName("app-header-btn");
        downloadLink.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                MainPanel.downloadAgent();
            }
        });
        return downloadLink;
    }

    /**
     * Sets the logo, then adds the header buttons in this order. The helpdesk button and its
     * separator appear only when ClientState reports binding.
     */
    protected void createHeader() {

        // Uses the customer's uploaded logo with a time parameter that avoids a cached copy, or
        // the bundled image when the customer has no logo.
        String logoUrl = "./img/logo.png";
        if (ClientState.getInstance().getCurrentCustomer().getLogo() != null)
            logoUrl = "./data/" + ClientState.getInstance().getCurrentCustomer().getLogo() + "?t=" + System.currentTimeMillis();
        _header.setLogo(logoUrl);

        if (ClientState.getInstance().binding()) {
            _header.addButton(createHelpdeskLink());
            _header.addSeparator("white");
        }
        _header.addButton(createLanguageMenu());
        _header.addButton(createAgentDownloadLink());
        _header.addSeparator("white");
        _header.addButton(createHelpToolMenu());
        _header.addSeparator("white");
        _header.addButton(createSignOutLink());
    }


    /**
     * Builds a drop-down of the available locales. The current locale is read from the locale URL
     * parameter, not from GWT's active locale.
     */
    protected Button createLanguageMenu() {
        String textLanguage = Window.Location.getParameter("locale");

        String text = AppGlobal.getConstants().language();
        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        }

        final Button btnLanguage = new Button(text);
        btnLanguage.setStyleName("app-header-btn");
        final Menu menuLanguage = new Menu();

        btnLanguage.setMenu(menuLanguage);

        final String[] localeArray = LocaleInfo.getAvailableLocaleNames();
        // Each locale becomes a menu item except the one named in the URL, which labels the button
        // instead. With no locale parameter, every locale is listed and the button keeps the
        // generic label.
        for (final String localeName: localeArray) {
            if (localeName.equals(textLanguage)) { //current locale
                btnLanguage.setText(LocaleInfo.getLocaleNativeDisplayName(localeName));
                continue;
            }
            // The locale named default is listed under the localized default-language label and,
            // when chosen, requests en_US rather than default.
            if ("default".equals(localeName)) {
                MenuItem item = new MenuItem(AppGlobal.getConstants().defaultLanguage(), new SelectionListener<MenuEvent>() {
                    public void componentSelected(MenuEvent menuEvent) {
                        changeUserLanguage("en_US");
                    }
                });
                menuLanguage.add(item);
                continue;
            }
            // localeName is final, so each listener keeps the locale of its own item.
            MenuItem item = new MenuItem(LocaleInfo.getLocaleNativeDisplayName(localeName), new SelectionListener<MenuEvent>() {
                @Override
                public void componentSelected(MenuEvent menuEvent) {
                    changeUserLanguage(localeName);
                }
            });
            menuLanguage.add(item);
        }

        return btnLanguage;
    }

    /**
     * Asks the server to record the chosen language, then reloads the page in it. The reload also
     * runs on failure, so the page switches language even when saving the preference fails.
     */
    protected void changeUserLanguage(final String localeName) {
        ServiceProvider.getInstance().getMainService().changeLanguage(localeName, new AsyncCallback<String>() {
            public void onFailure(Throwable throwable) {
                reloadWithLanguage(localeName);
            }

            public void onSuccess(String s) {
                reloadWithLanguage(localeName);
            }
        });
    }

    private void reloadWithLanguage(String localeName) {

        String url = Window.Location.getHref();
        // Removes any locale parameter, then turns .html& back into .html? in case the removed
        // parameter began the query. For example, main.html?locale=fr&x=1 becomes main.html&x=1,
        // then main.html?x=1, and finally main.html?x=1&locale=de.
        url = url.replaceAll("[&,\\?]locale=[^&]*", "").replaceAll("\\.html&", "\\.html?");
        // A null localeName only strips the parameter and adds none.
        if (localeName != null) {
            // A ? at an index above 0 means a query string remains after cleanup, so & joins the
            // new parameter; otherwise ? starts one.
            if (url.indexOf("?") > 0) {
                url = url + "&locale=" + localeName;
            } else {
                url = url + "?locale=" + localeName;
            }
        }
        AppGlobal.redirectTo(url);
    }

    /**
     * The label ends with the user's name in brackets, escaped because setHtml renders the text as
     * markup and a name may contain HTML characters.
     */
    protected Button createSignOutLink() {
        Button signOutLink = new Button();

        String userName = _currentUser.getName();
        String text = AppGlobal.getConstants().sign_out() + " ["
                + (userName == null ? null : SafeHtmlUtils.htmlEscape(userName)) + "]";

        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        }

        signOutLink.setHtml(text);
        signOutLink.setStyleName("app-header-btn");
        signOutLink.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                App.logout();
            }
        });

        return signOutLink;
    }

    /**
     * Opens helpdesk.html next to the host page in a new window. It uses GWT's base URL directly,
     * not getHostPageBaseURL, so the cached site does not change this address.
     */
    protected Button createHelpdeskLink() {
        Button helpdeskLink = new Button();

        String text = "Helpdesk";

        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        }

        helpdeskLink.setHtml(text);
        helpdeskLink.setStyleName("app-header-btn");
        helpdeskLink.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                Window.open(GWT.getHostPageBaseURL() + "helpdesk.html", "_blank", "");
            }
        });

        return helpdeskLink;
    }

    /**
     * Builds the help menu. Unlike the other header buttons, it falls back to white text when no
     * font colour is configured.
     */
    protected Button createHelpToolMenu() {

        String text = AppGlobal.getConstants().help();
        String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
        if (fontColor != null) {
            text = "<span style=\"color:" + SafeHtmlUtils.htmlEscape(fontColor) + "\">" + text + "</span>";
        } else {
            text = "<span style=\"color:white\">" + text + "</span>";
        }

        final Button helpTool = new BorderlessMenu(text);

        Menu helpMenu = new Menu();

        MenuItem manualItem = new MenuItem();
        manualItem.setText(AppGlobal.getConstants().quick_start_guide());
        manualItem.setIconStyle("manualIcon");
        manualItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                // Opens the quick start guide in a new window with the location bar, status bar,
                // scrollbars and resizing enabled.
                Window.open("http://docs.vendor.example/docs/desktop/index.html", "_blank", "location=1,status=1,scrollbars=1,resizable=1");
            }
        });
        helpMenu.add(manualItem);

        MenuItem feedbackItem = new MenuItem();
        feedbackItem.setText(AppGlobal.getConstants().contact_us());
        feedbackItem.setIconStyle("feedbackIcon");
        feedbackItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                Window.open("mailto:support@vendor.example", "_blank", null);
            }
        });
        helpMenu.add(feedbackItem);

        // The license upload item is offered only to admin or root users, and it opens the
        // closable form of the dialog.
        if (ClientState.getInstance().isAdmin() || ClientState.getInstance().isRoot()) {
            MenuItem applyLicenseItem = new MenuItem();
            applyLicenseItem.setText(AppGlobal.getConstants().apply_license_file());
            applyLicenseItem.addSelectionListener(new SelectionListener<MenuEvent>() {
                public void componentSelected(MenuEvent menuEvent) {
                    showApplyLicenseDialog(true);
                }
            });
            helpMenu.add(applyLicenseItem);
        }

        MenuItem aboutItem = new MenuItem();
        aboutItem.setText(AppGlobal.getConstants().about());
        aboutItem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {

                // Fetches the edition properties first and builds the About window only when they
                // arrive.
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
     * Shows an upload window for a license file. closable decides whether the window can be closed
     * and how success is reported: true gives a message box that reloads when dismissed, false
     * gives a window with no close control whose only button reloads.
     */
    public void showApplyLicenseDialog(final boolean closable)
    {
        UploadFilesWindowTemplate window = new UploadFilesWindowTemplate(AppGlobal.getConstants().apply_license_file())
        {
            @Override
            public void commitForm(List<String> fileNameList)
            {
                // The chosen file names are not used here; the upload is done by doUpload.
                doUpload();
            }

            @Override
            public String getUploadActionURL()
            {
                return GWT.getHostPageBaseURL() + "licenseUploadServlet.hd";
            }

            @Override
            public void onUploadFinish()
            {
                // After the upload the server validates the license. The reply true means success,
                // and any other reply is appended to the failure message.
                ServiceProvider.getInstance().getMainService().validateLicense(new LogoutCallback<String>(){
                    @Override
                    public void doSuccess(String msg)
                    {
                        boolean licensed = "true".equals(msg);
                        if (!licensed)
                        {
                            MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().failed_to_apply_license() + msg, null);
                            // On failure, reset is called and the method returns before hide, so
                            // the window stays open for another file.
                            reset();
                            return;
                        }

                        // The upload window is hidden only on success, before the reload notice
                        // appears.
                        hide();
                        if(closable)
                        {
                            MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getMessages().license_applied_and_refreshing_required(),
                                    new Listener<MessageBoxEvent>() {
                                        public void handleEvent(MessageBoxEvent be) {
                                            // Reloads the page once the info box is dismissed.
                                            AppGlobal.reload();
                                        }
                                    });
                        }
                        else {
                            com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
                            w.setModal(true);
                            // With no close control, the OK button's reload is the only way out of
                            // this modal window.
                            w.setClosable(false);
                            w.setHeadingHtml(AppGlobal.getConstants().information());
                            w.addText(AppGlobal.getMessages().license_applied_and_refreshing_required());
                            w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
                                @Override
                                public void componentSelected(ButtonEvent buttonEvent) {
                                    AppGlobal.reload();
                                }
                            }));
                            w.setSize(300, 50);
                            w.show();
                        }
                    }
                });
            }

            @Override
            public Image getCancelImage()
            {
                return null;
            }
        };

        window.setClosable(closable);
        window.show();
    }

    /**
     * Builds the About window from one HTML string. desktop.version and desktop.build are shown as
     * given, licensed picks the edition label, and agentCount and users each add a row only when
     * present.
     */
    protected void showAboutDialog(Map<String, String> properties) {

        com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
        w.setHeadingHtml(AppGlobal.getConstants().about_idesktop());
        w.setModal(true);

        //data
        StringBuilder sb = new StringBuilder();

        sb.append("<div style='padding:10px'>");
        sb.append("<table border=\"0\"><tr><td>");
        sb.append("<table border=\"0\" cellspacing=\"8\" cellpadding=\"8\">");

        // product
        sb.append("<tr><th>Product</th><td>:</td><td>")
                .append("iDesktop").append("</td></tr>");

        sb.append("<tr><th>Vendor</th><td>:</td>")
                .append("<td><a href='http://www.vendor.example' target='_blank'>Example Vendor</a></td></tr>");

        // Version information

        sb.append("<tr><th>Version</th><td>:</td><td>")
                .append(properties.get("desktop.version")).append("</td></tr>");
        sb.append("<tr><th>Build</th><td>:</td><td>")
                .append(properties.get("desktop.build")).append("</td></tr>");

        // Boolean.parseBoolean returns false for null or any text other than true, ignoring case,
        // so a missing licensed key shows the free edition.
        boolean isLicensed = Boolean.parseBoolean(properties.get("licensed"));
        if (isLicensed) {
            String text = AppGlobal.getConstants().licensed_standard_edition();
            sb.append("<tr><th NOWRAP>Edition</th><td>:</td><td>").append(text).append("</td></tr>");
        } else {
            String text = AppGlobal.getConstants().free_edition();
            sb.append("<tr><th NOWRAP>Edition</th><td>:</td><td>").append(text).append("</td></tr>");
        }

        Object count = properties.get("agentCount");
        if (count != null) {
            sb.append("<tr><th NOWRAP>Max Agent Number</th><td>:</td><td>").append(count)
                    .append("</td></tr>");
        }

        String users = properties.get("users");
        if (users != null) {
            sb.append("<tr><th NOWRAP>Max Staff Number</th><td>:</td><td>").append(users)
                    .append("</td></tr>");
        }

        sb.append("</table>");
        // Spacer cell that separates the details table from the image on the right.
        sb.append("</td><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        sb.append(
                "<td align=\"right\" valign=\"top\"><img src=\"img/computer.gif\"></td></tr>")
                .append("</table>").append("</div>");

        Html html = new Html(sb.toString());
        w.add(html);
        // Width is fixed at 400 pixels and the height follows the content.
        w.setWidth(400);
        w.setAutoHeight(true);
        w.setVisible(true);
    }

    /**
     * Opens a modal window titled with the given text that holds a CreateCustomerPanel; load is
     * called after the panel is added to the window.
     */
    protected void showCustomerManagerWindow(String title) {
        com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
        w.setHeadingHtml(title);
        w.setLayout(new FitLayout());
        CreateCustomerPanel ccp = new CreateCustomerPanel();
        w.add(ccp);
        ccp.load();
        w.setSize(700, 400);
        w.setModal(true);
        w.show();
    }

    /**
     * Builds the tabs in display order. Each tab has an item id and a Select listener that writes
     * that id to the tab cookie, which onRender reads to reopen the same tab on the next load, so
     * the ids here and the cookie lookup must stay in step.
     */
    protected TabPanel createTabPanel() {
        TabPanel panel = new TabPanel();

        TabItem home = new TabItem();
        home.setItemId("home");
        home.setText(AppGlobal.getConstants().dashboard());
        home.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.dashboard()));
        home.setLayout(new FitLayout());
        DashBoardPanel dashBoardPanel = new DashBoardPanel();
        home.add(dashBoardPanel);
        panel.add(home);
        // The listeners use the tab variables directly, which Java allows because those variables
        // are never reassigned.
        home.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", home.getItemId());
            }
        });

        // Agent tab
        TabItem agentsTab = new TabItem();
        agentsTab.setItemId("agents");
        agentsTab.setText(AppGlobal.getConstants().agents());
        agentsTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.agents()));
        agentsTab.setLayout(new FitLayout());
        AgentsPanel agentsPanel = new AgentsPanel();
        agentsTab.add(agentsPanel);
        agentsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", agentsTab.getItemId());
            }
        });
        panel.add(agentsTab);

        // alerts tab
        TabItem alertsTab = new TabItem();
        alertsTab.setItemId("alerts");
        alertsTab.setText(AppGlobal.getConstants().alerts());
        alertsTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.alerts()));
        alertsTab.setLayout(new FitLayout());
        AlertsTabPanel alertsTabPanel = new AlertsTabPanel();
        alertsTab.add(alertsTabPanel);
        alertsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", alertsTab.getItemId());
            }
        });
        panel.add(alertsTab);

        //inventory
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

        //software deployment
        TabItem softwareDeploymentTab = new TabItem();
        softwareDeploymentTab.setItemId("software_deploy");
        softwareDeploymentTab.setText(AppGlobal.getConstants().software_deployment());
        softwareDeploymentTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.install()));
        softwareDeploymentTab.setLayout(new FitLayout());

        SoftwareDeploymentPanel softwareDeploymentPanel = new SoftwareDeploymentPanel();
        softwareDeploymentTab.add(softwareDeploymentPanel);
        softwareDeploymentTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", softwareDeploymentTab.getItemId());
            }
        });
        panel.add(softwareDeploymentTab);

        //access control - restrictions.
        TabItem restrictionsTab = new TabItem();
        restrictionsTab.setItemId("access_control");
        restrictionsTab.setText(AppGlobal.getConstants().access_control());
        // Uses a CSS icon style instead of a bundled image, unlike the other tabs.
        restrictionsTab.setIconStyle("icon-restriction");
        restrictionsTab.setLayout(new FitLayout());

        RestrictionsTabPanel restrictionsTabPanel = new RestrictionsTabPanel();
        restrictionsTab.add(restrictionsTabPanel);
        panel.add(restrictionsTab);
        restrictionsTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", restrictionsTab.getItemId());
            }
        });

        // task panel
        TabItem taskTab = new TabItem(AppGlobal.getConstants().tasks_and_tools());
        // The title of this tab is passed to the constructor instead of being set with setText.
        taskTab.setItemId("tasks");
        taskTab.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.tasks()));
        taskTab.setLayout(new FitLayout());
        TaskPanel taskPanel = new TaskPanel();
        taskTab.add(taskPanel);
        taskTab.addListener(Events.Select, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent event) {
                Cookies.setCookie("tab", taskTab.getItemId());
            }
        });
        panel.add(taskTab);

        //Root Administration
        if (ClientState.getInstance().isRoot()) {
            // Root users get a configuration tab holding the root configuration panel.
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new NonMSPRootConfigurationPanel());

            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent event) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);
        }

        //Admin Administration
        if (ClientState.getInstance().isAdmin()) {

            // Admins get the customer configuration panel. Every configuration tab uses the item
            // id admin, so a saved cookie reopens whichever one the user has.
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new CustomerConfigurationPanel());

            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent event) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);

        } else if (ClientState.getInstance().getUser().getRole() == User.ROLE_TECHNICIAN) {

            // Reached only when the user is not an admin; a user with the technician role gets the
            // technician configuration panel.
            TabItem configuration = new TabItem();
            configuration.setItemId("admin");
            configuration.setText(AppGlobal.getConstants().configuration());
            configuration.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.configuration()));
            configuration.setLayout(new FitLayout());
            configuration.add(new TechnicianConfigurationPanel());

            configuration.addListener(Events.Select, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent event) {
                    Cookies.setCookie("tab", configuration.getItemId());
                }
            });
            panel.add(configuration);

        }
        return panel;
    }
}
