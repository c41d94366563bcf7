/*
 * A fieldset for a proxy's host, port, user name and password. The constructor builds the fields,
 * then fills them from a ProxyInfo when one is given. getProxyInfo builds a new ProxyInfo from the
 * current field values.
 */
package com.allarel.web.client;

import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

/**
 * 代理面板。
 *
 */
public class ProxyPanel extends FieldSet {

    private TextField<String> _proxyServerField;

    private NumberField _proxyPortField;

    private TextField<String> _proxyUserField;

    private TextField<String> _proxyPasswordField;

    public ProxyPanel(ProxyInfo proxy) {
        setLayout(new FormLayout());
        initUI();
        // With a null proxy, every field stays empty except the port, which keeps its default of
        // 80.
        if (proxy != null) {
            initData(proxy);
        }
    }

    private void initData(ProxyInfo proxy) {
        _proxyServerField.setValue(proxy.getHost());
        _proxyPortField.setValue(proxy.getPort());
        _proxyUserField.setValue(proxy.getUsername());
        _proxyPasswordField.setValue(proxy.getPassword());
    }

    private void initUI() {
        _proxyServerField = new TextField<String>();
        _proxyServerField.setAllowBlank(false);
        _proxyServerField.setFieldLabel(AppGlobal.getConstants().host());
        add(_proxyServerField);

        _proxyPortField = new NumberField();
        _proxyPortField.setAllowBlank(false);
        // Makes the field produce Integer values, which getProxyInfo narrows with intValue.
        _proxyPortField.setPropertyEditorType(Integer.class);
        _proxyPortField.setFieldLabel(AppGlobal.getConstants().port());
        _proxyPortField.setValue(80);
        add(_proxyPortField);

        _proxyUserField = new TextField<String>();
        _proxyUserField.setFieldLabel(AppGlobal.getConstants().user_name());
        // User name and password may be left blank; only host and port are required.
        add(_proxyUserField);

        _proxyPasswordField = new TextField<String>();
        _proxyPasswordField.setFieldLabel(AppGlobal.getConstants().password());
        _proxyPasswordField.setPassword(true);
        add(_proxyPasswordField);
    }

    public boolean validate() {
        // Short-circuits, so when the host fails, the port is not validated.
        return _proxyServerField.validate() && _proxyPortField.validate();
    }


    public ProxyInfo getProxyInfo() {
        ProxyInfo proxy = new ProxyInfo();
        proxy.setHost(_proxyServerField.getValue());
        // Reads the port as a Number and narrows it to int for ProxyInfo.
        proxy.setPort(_proxyPortField.getValue().intValue());
        proxy.setUsername(_proxyUserField.getValue());
        proxy.setPassword(_proxyPasswordField.getValue());
        return proxy;
    }
}
