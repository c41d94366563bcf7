/*
 * Bootstraps the desktop client as its GWT entry point, reading the "c" and "cid" URL parameters,
 * loading initial data, probing for an existing session and then choosing which view to mount on
 * the root panel. Control moves only through chained asynchronous callbacks: checkInitData seeds
 * ClientState and calls checkLogin, which leads to the login view, a server-side customer switch
 * or the root-user path, and getCustomerPreferences finally mounts MainPanel or MSPMainPanel. The
 * two static fields expose the loaded data and the mounted panel, and they stay null until those
 * callbacks succeed. When there is no customer or no initialized site, a creation window is shown
 * and the page is reloaded afterwards.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.data.Site;
import com.common.client.ui.AppCallback;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.allarel.user.User;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.fentenia.data.PrefGlobal;

public class App implements EntryPoint {
    /**
     * Assigned only in the success callback of checkInitData, so getInitialData returns null
     * before the init call has answered.
     */
    private static InitialData _initialData;
    /**
     * Assigned only when getCustomerPreferences mounts a panel with loginned true, and it stays
     * null while the login view is shown.
     */
    private static MainPanel _mainPanel;

    public static InitialData getInitialData() {
        return _initialData;
    }

    public void onModuleLoad() {

        // Passed unchanged to getInitData as urlTail, and it is null when the parameter is absent.
        String urlTail = Window.Location.getParameter("c");
        // The customer ID stays 0 when "cid" is missing or blank, so "?cid=42" yields 42.
        long cid = 0l;
        String strCid = Window.Location.getParameter("cid");
        if (strCid != null && strCid.trim().length() > 0) {
            try {
                cid = Long.parseLong(strCid);
            } catch (NumberFormatException e) {
                // For a value such as "abc", the user is alerted and sent to the URL without its
                // query; redirectTo only requests navigation, so checkInitData below still runs
                // with cid 0.
                Window.alert(AppGlobal.getMessages().invalid_request_url());
                AppGlobal.redirectTo(AppGlobal.getServerURL());
            }

        }

        checkInitData(urlTail, cid);
    }


    /**
     * Failure only shows an error box, so nothing is mounted. On success ClientState is filled
     * before checkLogin runs, because the later branches read isMSPEdition, isLicensed and the
     * "expired" property from it.
     */
    private void checkInitData(String urlTail, long customerID) {
        ServiceProvider.getInstance().getLoginService().getInitData(urlTail, customerID, new AsyncCallback<InitialData>() {
            public void onFailure(Throwable throwable) {
                MessageBox.alert(AppGlobal.getConstants().error(), throwable.getMessage(), null);
            }

            public void onSuccess(InitialData initialData) {
                _initialData = initialData;
                ClientState.getInstance().appendProperties(initialData.editionInfo);
                ClientState.getInstance().setCurrentCustomer(initialData.customer);
                ClientState.getInstance().setCustomerSettings(initialData.customerSettings);
                // Login is checked against the customer ID returned by the server, not the raw
                // "cid" value, and initialData.customer must be non-null here.
                checkLogin(initialData.customer.getId());
            }

        });
    }

    private void checkLogin(long customerID) {
        // Passing null asks the service about the current session, and no credentials are
        // submitted.
        ServiceProvider.getInstance().getLoginService().login(null, new AsyncCallback<User>() {

            public void onFailure(Throwable throwable) {
                // Two failure messages are treated as "no valid session": the server session is
                // logged out with its result ignored, and the flow continues as if no user were
                // found. Any other failure only shows an error.
                if ("user_mismatch".equals(throwable.getMessage()) || "session_timeout".equals(throwable.getMessage())) {
                    ServiceProvider.getInstance().getLoginService().logout(new AppCallback<Object>() { public void onSuccess(Object o) {} });
                    onSuccess(null);
                } else {
                    MessageBox.alert(AppGlobal.getConstants().error(), throwable.getMessage(), null);
                }
            }

            public void onSuccess(User user) {
                if (user != null) {
                    // The session timeout, the "user" cookie and the ClientState user are set
                    // before the customer check, so even a mismatching user is recorded before
                    // logout.
                    LogoutCallback.setTimeout(user.getSessionTimeout());
                    com.google.gwt.user.client.Cookies.setCookie("user", user.getName());
                    ClientState.getInstance().setUser(user);
                    // A user who belongs to another customer than the page's customer is sent back
                    // to the login view through logout.
                    if (user.getCustomerID() != customerID) {
                        App.logout();
                        return;
                    }
                    // Role 0 is the root user, role 1 is handled as root outside the MSP edition.
                    if (0 != user.getRole() && (ClientState.getInstance().isMSPEdition() || user.getRole() != 1)) {
                        //Switch current customer id to URL customer id.
                        ServiceProvider.getInstance().getMainService().switchCurrentCustomer(customerID, new AppCallback<Boolean>() {

                            // On failure the switch is only reported, and no panel is mounted.
                            @Override
                            public void doFailure(Throwable e) {
                                MessageBox.alert(AppGlobal.getConstants().failure(), e.getMessage(), null);
                            }

                            public void onSuccess(Boolean aBoolean) {
                                getCustomerPreferences(customerID, true);
                            }
                        });
                    } else {
                        // Root users get no switch to customerID here; prepareForRootUser picks
                        // the customer itself.
                        prepareForRootUser();
                    }
                } else if (customerID > 0l) {
                    //Customer user
                    getCustomerPreferences(customerID, false);
                } else {
                    // Reached with no session and a customer ID that is not positive, so only the
                    // login view is shown.
                    withoutUser(customerID);
                }
            }
        });
    }

    /**
     * In the MSP edition it switches to the first customer listed for the user, or offers to
     * create one when the list is empty. Otherwise it loads the site, shows the default-customer
     * window when the site is not initialized, or else switches to the customer stored by
     * checkInitData. Every switch that succeeds ends in getCustomerPreferences with loginned true.
     */
    private void prepareForRootUser() {

        if (ClientState.getInstance().isMSPEdition()) {
            //Switch to the first customer of the user.
            ServiceProvider.getInstance().getMainService().getCustomersByUser(null, new AppCallback<PagingLoadResult<Customer>>() {
                public void onSuccess(final PagingLoadResult<Customer> customerPagingList) {
                    if (customerPagingList.getData().isEmpty()) {
                        forwardToCreateCustomer();
                    } else {
                        // The first entry in the order the service returns is chosen.
                        final Customer c = customerPagingList.getData().get(0);
                        ServiceProvider.getInstance().getMainService().switchCurrentCustomer(c.getId(), new AppCallback<Boolean>() {
                            @Override
                            public void doFailure(Throwable e) {
                                MessageBox.alert(AppGlobal.getConstants().failure(), e.getMessage(), null);
                            }

                            public void onSuccess(Boolean aBoolean) {

                                // ClientState is updated only after the server accepted the
                                // switch, so client and server name the same customer.
                                ClientState.getInstance().setCurrentCustomer(c);
                                getCustomerPreferences(c.getId(), true);
                            }
                        });

                    }

                }
            });
        } else {
            ServiceProvider.getInstance().getMainService().getSite(new AppCallback<Site>() {
                public void onSuccess(Site site) {
                    if (!site.isInitialized()) {
                        // runAsync marks a code-split point, and onFailure runs when that fragment
                        // cannot be downloaded.
                        GWT.runAsync(new RunAsyncCallback() {
                            public void onFailure(Throwable throwable) {
                                AppGlobal.showBroken();
                            }

                            public void onSuccess() {
                                showStandardCreateDefaultCustomerWindow(site);
                            }
                        });
                    } else {
                        // Uses the customer that checkInitData put into ClientState.
                        ServiceProvider.getInstance().getMainService().switchCurrentCustomer(ClientState.getInstance().getCurrentCustomer().getId(), new AppCallback<Boolean>() {

                            @Override
                            public void doFailure(Throwable e) {
                                MessageBox.alert(AppGlobal.getConstants().failure(), e.getMessage(), null);
                            }

                            public void onSuccess(Boolean aBoolean) {
                                getCustomerPreferences(ClientState.getInstance().getCurrentCustomer().getId(), true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fetches the customer's preferences and stores them, then mounts the edition's main panel
     * when loginned is true, or the login view otherwise. If the fetch fails, the user is alerted
     * and redirected to the page URL without its query.
     */
    private void getCustomerPreferences(final long cid, final boolean loginned) {

        ServiceProvider.getInstance().getLoginService().checkCustomer(cid, new AsyncCallback<PrefGlobal>() {
            public void onFailure(Throwable throwable) {
                Window.alert("No customer data retrieved.");
                AppGlobal.redirectTo(AppGlobal.getServerURL());
            }

            public void onSuccess(PrefGlobal prefGlobal) {
                // A null result keeps whatever AppGlobal already holds, which getPrefGlobal turns
                // into a default instance.
                if (prefGlobal != null) {
                    AppGlobal.setPrefCustomer(prefGlobal);
                    //For Helpdesk GUI
                    com.fentenia.web.client.AppGlobal.setPrefCustomer(prefGlobal);
                }
                if (loginned) {
                    if (ClientState.getInstance().isMSPEdition()) {
                        GWT.runAsync(new RunAsyncCallback() {
                            public void onFailure(Throwable throwable) {
                                AppGlobal.showBroken();
                            }

                            public void onSuccess() {
                                _mainPanel = new MSPMainPanel();
                                // _mainPanel is assigned before it is added, so getMainPanel
                                // already returns it while the panel attaches.
                                RootPanel.get().add(_mainPanel);
                                // The license dialog opens only when the client is unlicensed and
                                // the "expired" property from the edition info is exactly "true".
                                if (!ClientState.getInstance().isLicensed() && "true".equals(ClientState.getInstance().getProperty("expired"))) {
                                    _mainPanel.showApplyLicenseDialog(false);
                                }
                            }
                        });
                    } else {
                        GWT.runAsync(new RunAsyncCallback() {
                            public void onFailure(Throwable throwable) {
                                AppGlobal.showBroken();
                            }

                            public void onSuccess() {
                                _mainPanel = new MainPanel();
                                RootPanel.get().add(_mainPanel);
                            }
                        });

                    }
                } else {
                    withoutUser(cid);
                }
            }
        });

    }

    public static MainPanel getMainPanel() {
        return _mainPanel;
    }

    /**
     * Mounts the login view inside a split point, and it is used both when no session exists and
     * for customer access without login.
     */
    private void withoutUser(long cid) {
        GWT.runAsync(new RunAsyncCallback() {
            public void onFailure(Throwable throwable) {
                AppGlobal.showBroken();
            }


            public void onSuccess() {
                Window.Location.getParameter("act");
                if (ClientState.getInstance().isMSPEdition()) {
                }

                RootPanel.get().add(LoginPanel.createLoginView());
            }


        });
    }

    /**
     * Shows a create-customer window that cannot be closed. After a customer is created, the
     * customer list is fetched again, the mail server settings window is shown, and the page
     * reloads when that window is hidden.
     */
    private void forwardToCreateCustomer() {
        GWT.runAsync(new RunAsyncCallback() {
            public void onFailure(Throwable throwable) {
                AppGlobal.showBroken();
            }

            public void onSuccess() {
                com.extjs.gxt.ui.client.widget.Window w = new CreateCustomerWindow(AppGlobal.getConstants().create_customer()) {
                    @Override
                    public boolean validateServerSiteInfoField(String server, Integer port) {
                        // A server that is null or only whitespace, such as " ", or a missing port
                        // is rejected with a warning.
                        if (server == null || server.trim().length() == 0 || port == null) {
                            MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().wrong_server_info(), null);
                            return false;
                        }
                        return true;
                    }

                    public boolean validateCustomerInfoField(String customerName, String username, String password) {
                        // Only null values are rejected here, whereas the server check above also
                        // rejects blank text.
                        if (customerName == null || username == null || password == null) {
                            MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().customer_name_user_name_and_password_are_required(), null);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onCreateSuccess() {

                        ServiceProvider.getInstance().getMainService().getCustomersByUser(null, new AppCallback<PagingLoadResult<Customer>>() {
                            @Override
                            protected void doFailure(Throwable throwable) {
                                MessageBox.alert(AppGlobal.getConstants().failed_to_update(), throwable.getMessage(), null);
                            }

                            // The returned list is not read; success only gates hiding this window
                            // and opening the mail settings.
                            public void onSuccess(PagingLoadResult<Customer> customers) {
                                hide();
                                final com.extjs.gxt.ui.client.widget.Window w = ConfigurationPanel.createMailServerSettingWindow(null, null);
                                w.addWindowListener(new WindowListener() {
                                    @Override
                                    public void windowHide(WindowEvent we) {
                                        // Reloading restarts the whole bootstrap from
                                        // onModuleLoad, which now finds the new customer.
                                        AppGlobal.reload();
                                    }
                                });
                                w.show();
                            }

                        });
                    }

                    @Override
                    public void onCreateFailure() {
                        MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_create(), null);
                    }
                };
                // The close control is turned off, so the window ends only through the creation
                // flow.
                w.setClosable(false);
                w.show();
            }
        });
    }

    /**
     * Standard-edition counterpart of forwardToCreateCustomer, used for an uninitialized site:
     * after creation the mail server settings window opens, and hiding it reloads the page.
     */
    private void showStandardCreateDefaultCustomerWindow(final Site site) {

        com.extjs.gxt.ui.client.widget.Window w = new StandardCreateDefaultCustomerWindow(site, "Server info for creating agent installer") {
            @Override
            public void onCreateSuccess() {
                final com.extjs.gxt.ui.client.widget.Window w = ConfigurationPanel.createMailServerSettingWindow(null, null);
                w.addWindowListener(new WindowListener() {
                    @Override
                    public void windowHide(WindowEvent we) {
                        //Restart application once the mail server settings are closed.
                        AppGlobal.reload();
                    }
                });
                w.show();
                // The mail settings window is already shown before this window hides.
                hide();
            }

            @Override
            public void onCreateFailure() {
                MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_create(), null);
            }
        };
        w.setClosable(false);
        w.show();
    }

    /**
     * Static so any client code can end a session. It replaces the page content with the login
     * view, tells the server to log out with its result ignored, and removes the "tab" cookie,
     * while the "user" cookie is left in place.
     */
    public static void logout() {
        RootPanel.get().clear();
        RootPanel.get().add(LoginPanel.createLoginView());
        ServiceProvider.getInstance().getLoginService().logout(new AppCallback<Object>() { public void onSuccess(Object o) {} });
        Cookies.removeCookie("tab");
    }

}
