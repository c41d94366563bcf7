/*
 * Provides static helpers for the desktop client: access to localized constants and messages, a
 * holder for customer preferences, page navigation, builders for per-customer file URLs, and a
 * bridge to a page-level MD5 function. The only mutable shared state is the preferences object,
 * which App sets after checkCustomer and callers read through getPrefGlobal.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.MessageBox;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.fentenia.data.PrefGlobal;

public class AppGlobal {
    public static final int PAGE_LIMIT = 50;

    public static final DateTimeFormat DATE_TIME_FORMAT = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");

    public static DesktopConstants getConstants() {
        return DesktopConstants.INSTANCE;
    }

    public static DesktopMessages getMessages() {
        return DesktopMessages.INSTANCE;
    }
    /**
     * Null until setPrefCustomer runs; getPrefGlobal then creates a default instance on demand, so
     * callers never receive null.
     */
    private static PrefGlobal _prefGlobal;

    public static void setPrefCustomer(PrefGlobal prefGlobal) {
        _prefGlobal = prefGlobal;
    }

    public static PrefGlobal getPrefGlobal() {
        if (_prefGlobal == null) {
            _prefGlobal = new PrefGlobal();
        }

        return _prefGlobal;
    }

    /**
     * If the constants lookup throws, the key itself is returned, so a failing getString("foo")
     * yields "foo".
     */
    public static String getString(String key) {
        try {
            return getConstants().getString(key);
        } catch (Exception exc) {
            return key;
        }
    }

    public static String getServerURL() {
        String href = Window.Location.getHref();
        int queryIndex = href.indexOf("?");
        if (queryIndex > 0) {
            href = href.substring(0, queryIndex);
        }
        return href;
    }

    public static void redirectTo(String url) {
        Window.Location.assign(url);
    }


    public static void reload() {
        Window.Location.reload();
    }

    public static String getCustomerFileFolder(final String basePath, final long customerID) {
        StringBuffer path = new StringBuffer();
        path.append(basePath);
        if (!path.toString().endsWith("/")) {
            path.append("/");
        }
        path.append("customers").append("/").append(customerID).append("/");
        return path.toString();
    }

    public static String getUploadedScriptFileFolderPath(final String basePath, final long customerID) {
        StringBuffer path = new StringBuffer();
        path.append(AppGlobal.getCustomerFileFolder(basePath, customerID)).append("scripts").append("/");
        return path.toString();
    }

    /**
     * The base URL comes from MainPanel here, while the agent paths below use
     * GWT.getHostPageBaseURL.
     */
    public static String getDownloadScriptFileFolderPath(final long customerID) {
        return getUploadedScriptFileFolderPath(MainPanel.getHostPageBaseURL(), customerID);
    }

    private static String getAgentInstallFileFolderPath(final String basePath, final long customerID) {
        StringBuffer path = new StringBuffer();
        path.append(AppGlobal.getCustomerFileFolder(basePath, customerID)).append("agent").append("/");
        return path.toString();
    }


    private static String getAgentInstallFileDownloadFolderPath(final long customerID) {
        return getAgentInstallFileFolderPath(GWT.getHostPageBaseURL(), customerID);
    }

    /**
     * For customer 7 this yields "<host page base>customers/7/agent/agent_installer.html".
     */
    public static String getAgentInstallFileDownloadPath(final long customerID) {
        return getAgentInstallFileDownloadFolderPath(customerID) + "agent_installer.html";
    }

    /**
     * JSNI call into a calcMD5 function on the host window, which the page's scripts must define
     * before this is called.
     */
    public native static String md5(String value)/*-{
   return $wnd.calcMD5(value);
   }-*/;

    /**
     * Serves as the onFailure handler of every split point in App.
     */
    public static void showBroken() {
        MessageBox.alert("Broken", "Failed to download code. ", null);
    }

    public static String createCustomerUrlHeader() {
        String loginUrl = (Window.Location.getHref());

        int lastSlash = loginUrl.lastIndexOf('/');
        loginUrl = loginUrl.substring(0, lastSlash + 1);
        loginUrl += "c/";
        return loginUrl;
    }
}
