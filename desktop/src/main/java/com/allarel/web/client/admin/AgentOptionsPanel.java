/*
 * Builds an admin form for editing agent options, with four field sets (tray, misc, server, proxy)
 * filled from an AgentOptions in the constructor and read back by getOptions into a new
 * AgentOptions. The server and proxy sets use a checkbox toggle, and whether each is expanded
 * stands for whether it is enabled. validate checks those two sets only while they are expanded,
 * and getOptions copies their values only in that case. Callers run validate before getOptions,
 * because getOptions reads the port as a number.
 */
package com.allarel.web.client.admin;

import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.ProxyPanel;
import com.allarel.web.common.AgentOptions;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class AgentOptionsPanel extends FormPanel {
    /**
     * Created once in build and then read by validate and getOptions; for server, proxy and tray,
     * the set's expanded state is itself one of the stored options.
     */
    private ServerFieldSet _serverFieldSet;
    private ProxyPanel _proxyFieldSet;
    private TrayFieldSet _trayFieldSet;
    private MiscFieldSet _miscFieldSet;

    public AgentOptionsPanel(AgentOptions options) {
        build(options);
    }

    private void build(AgentOptions options) {
        setHeaderVisible(false);
        // The toggle checkbox in the heading decides expansion, and getOptions reads expansion
        // back as serverEnabled, so collapsing this set turns the server settings off.
        _serverFieldSet = new ServerFieldSet(options.getServer(), options.getPort(), options.isSsl());
        _serverFieldSet.setHeadingHtml("Server");
        _serverFieldSet.setCheckboxToggle(true);
        _serverFieldSet.setExpanded(options.isServerEnabled());

        _proxyFieldSet = new ProxyPanel(options.getProxy());
        _proxyFieldSet.setHeadingHtml("Proxy");
        _proxyFieldSet.setCheckboxToggle(true);
        _proxyFieldSet.setExpanded(options.isProxyEnabled());

        // TrayFieldSet sets up its own checkbox toggle, so only the heading is set here.
        _trayFieldSet = new TrayFieldSet(options.isShowTray(), options.isShowExitMenu());
        _trayFieldSet.setHeadingHtml("Show Tray Icon");

        _miscFieldSet = new MiscFieldSet(options.getHelpdeskUrl(), options.isRequestRemoteDesktop());
        _miscFieldSet.setHeadingHtml("Misc.");

        // The add order decides the display order (tray, misc, server, proxy), which differs from
        // the order the sets are built in.
        add(_trayFieldSet);
        add(_miscFieldSet);
        add(_serverFieldSet);
        add(_proxyFieldSet);
    }

    /**
     * Stops at the first set that fails. A collapsed server or proxy set is skipped, so its empty
     * required fields do not block saving while it is disabled.
     */
    public boolean validate() {
        if (_serverFieldSet.isExpanded() && !_serverFieldSet.validate()) {
            return false;
        }
        if (_proxyFieldSet.isExpanded() && !_proxyFieldSet.validate()) {
            return false;
        }
        if (!_trayFieldSet.validate()) {
            return false;
        }
        if (!_miscFieldSet.validate()) {
            return false;
        }
        return true;
    }

    /**
     * Always returns a new object. For example, with the proxy set collapsed, proxyEnabled is
     * false and setProxy is never called, so the proxy stays unset on the result.
     */
    public AgentOptions getOptions() {
        AgentOptions options = new AgentOptions();
        options.setProxyEnabled(_proxyFieldSet.isExpanded());
        if (options.isProxyEnabled()) {
            options.setProxy(_proxyFieldSet.getProxyInfo());
        }
        options.setServerEnabled(_serverFieldSet.isExpanded());
        if (options.isServerEnabled()) {
            options.setServer(_serverFieldSet.getServer());
            // getPort unboxes the port field, so this relies on validate having confirmed that a
            // positive port is present.
            options.setPort(_serverFieldSet.getPort());
            options.setSsl(_serverFieldSet.isSsl());
        }
        options.setShowTray(_trayFieldSet.isShowTray());
        options.setShowExitMenu(_trayFieldSet.isShowExitMenu());

        options.setHelpdeskUrl(_miscFieldSet.getHelpdeskUrl());
        options.setRequestRemoteDesktop(_miscFieldSet.isRequestRemoteDesktop());
        return options;
    }

    /**
     * Host, port and https flag. Values are assigned only after all three fields are added.
     */
    private static class ServerFieldSet extends FieldSet {
        private TextField<String> _serverField;
        private NumberField _portField;
        private CheckBox _sslField;

        public ServerFieldSet(String server, int port, boolean ssl) {
            build(server, port, ssl);
        }

        private void build(String server, int port, boolean ssl) {
            FormLayout fl = new FormLayout();
            setLayout(fl);

            _serverField = new TextField();
            _serverField.setFieldLabel(DesktopConstants.INSTANCE.site_server());
            _serverField.setAllowBlank(false);
            add(_serverField);

            _portField = new NumberField();
            // Makes the field parse its text as Integer, so getValue().intValue() gives the typed
            // number; for example "8080" yields 8080.
            _portField.setPropertyEditorType(Integer.class);
            _portField.setFieldLabel(DesktopConstants.INSTANCE.site_port());
            _portField.setAllowBlank(false);
            add(_portField);

            _sslField = new CheckBox();
            _sslField.setBoxLabel("Force agents to use https connection?<br>(port must be changed to https port too)");
            _sslField.setFieldLabel("");
            // An empty label with a non-breaking-space separator keeps the checkbox aligned with
            // the labelled fields without showing a separator.
            _sslField.setLabelSeparator("&nbsp;");
            add(_sslField);

            _serverField.setValue(server);
            _portField.setValue(port);
            _sslField.setValue(ssl);
        }

        public String getServer() {
            return _serverField.getValue();
        }

        public int getPort() {
            return _portField.getValue().intValue();
        }

        public boolean isSsl() {
            return _sslField.getValue();
        }

        /**
         * Requires a non-blank server and a non-blank numeric port, and then rejects values of
         * zero or less. For example, 0 and -1 fail while 443 passes; there is no upper bound.
         */
        public boolean validate() {
            if (!_serverField.validate()) {
                return false;
            }
            if (!_portField.validate()) {
                return false;
            }
            if (_portField.getValue().intValue() <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Being expanded means the tray icon is shown; the exit-menu checkbox sits inside the set, and
     * its value is read whether or not the set is expanded.
     */
    private static class TrayFieldSet extends FieldSet {
        private CheckBox _showExitMenuField;

        public TrayFieldSet(boolean showTray, boolean showExitMenu) {
            setCheckboxToggle(true);
            setExpanded(showTray);

            FormLayout fl = new FormLayout();
            setLayout(fl);

            _showExitMenuField = new CheckBox();
            _showExitMenuField.setBoxLabel("Show 'Exit' menu item");
            _showExitMenuField.setFieldLabel("");
            _showExitMenuField.setLabelSeparator("&nbsp;");
            add(_showExitMenuField);

            _showExitMenuField.setValue(showExitMenu);
        }

        public boolean isShowTray() {
            return isExpanded();
        }

        public boolean isShowExitMenu() {
            return _showExitMenuField.getValue();
        }

        /**
         * Has no constraints to check, so it returns true.
         */
        public boolean validate() {
            return true;
        }
    }

    /**
     * The help desk URL is free text with no format check; the checkbox holds whether the user
     * must grant permission before a remote desktop session starts.
     */
    private static class MiscFieldSet extends FieldSet {
        private TextField<String> _helpdeskUrlField;
        private CheckBox _requestRemoteDesktopField;

        public MiscFieldSet(String helpdeskUrl, boolean requestRemoteDesktop) {
            FormLayout fl = new FormLayout();
            setLayout(fl);

            _requestRemoteDesktopField = new CheckBox();
            _requestRemoteDesktopField.setBoxLabel("User's permission is required to start remote desktop");
            _requestRemoteDesktopField.setFieldLabel("");
            _requestRemoteDesktopField.setLabelSeparator("&nbsp;");
            add(_requestRemoteDesktopField);

            _helpdeskUrlField = new TextField();
            _helpdeskUrlField.setFieldLabel("URL of Help desk");
            add(_helpdeskUrlField);

            _helpdeskUrlField.setValue(helpdeskUrl);
            _requestRemoteDesktopField.setValue(requestRemoteDesktop);
        }

        public String getHelpdeskUrl() {
            return _helpdeskUrlField.getValue();
        }

        public boolean isRequestRemoteDesktop() {
            return _requestRemoteDesktopField.getValue();
        }

        /**
         * Neither field has constraints, so this always passes.
         */
        public boolean validate() {
            return true;
        }
    }
}
