/*
 * Shows a read-only summary of one customer, with its name, data source and login URL in a basic
 * field set and its proxy settings in a second field set. Everything is built in the constructor.
 * The data source label is filled only when an asynchronous getDataSources call succeeds, and the
 * value shown comes from the customer rather than from the returned list. A null proxy yields a
 * single line of text instead of labelled fields.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.List;

public class CustomerDetailsPanel extends FormPanel {
    public CustomerDetailsPanel(Customer customer, ProxyInfo proxy) {
        setHeaderVisible(false);
        setBodyBorder(false);
        // The form is fixed at 450px wide and grows in height with its two field sets.
        setWidth(450);
        setLabelWidth(150);
        setAutoHeight(true);

        FieldSet basicSet = new FieldSet();
        basicSet.setLayout(createFormLayout());
        basicSet.setHeadingHtml(AppGlobal.getConstants().basic_info());

        final LabelField customerNameField = new LabelField();
        customerNameField.setFieldLabel(AppGlobal.getConstants().customer_name());
        customerNameField.setValue(customer.getName());
        basicSet.add(customerNameField);

        final LabelField dataSourceField = new LabelField();
        dataSourceField.setFieldLabel(AppGlobal.getConstants().data_source());
        // The returned list is not used, so until the call succeeds the data source label stays
        // empty.
        ServiceProvider.getInstance().getMainService().getDataSources(new LogoutCallback<List<String>>() {
            @Override
            public void doSuccess(List<String> strings) {
                dataSourceField.setValue(customer.getDataSource());
            }
        });
        basicSet.add(dataSourceField);

        basicSet.add(createURLField(customer));
        add(basicSet);

        FieldSet proxySet = new FieldSet();
        proxySet.setHeadingHtml(AppGlobal.getConstants().proxy());
        // With no proxy, the set holds only the no-proxy text and no form layout is applied, so no
        // labelled fields appear.
        if (proxy == null) {
            proxySet.addText(AppGlobal.getConstants().no_proxy());
        } else {
            proxySet.setLayout(createFormLayout());

            LabelField proxyServerField = new LabelField();
            proxyServerField.setFieldLabel(AppGlobal.getConstants().host());
            proxySet.add(proxyServerField);

            LabelField proxyPortField = new LabelField();
            proxyPortField.setFieldLabel(AppGlobal.getConstants().port());
            // The value 80 is replaced below by the proxy's own port once all three fields have
            // been added.
            proxyPortField.setValue(80);
            proxySet.add(proxyPortField);

            LabelField proxyUserField = new LabelField();
            proxyUserField.setFieldLabel(AppGlobal.getConstants().user_name());
            proxySet.add(proxyUserField);

            proxyServerField.setValue(proxy.getHost());
            proxyPortField.setValue(proxy.getPort());
            proxyUserField.setValue(proxy.getUsername());
        }

        add(proxySet);
    }

    private LabelField createURLField(Customer customer) {
        LabelField urlField = new LabelField();
        urlField.setFieldLabel(AppGlobal.getConstants().customer_login_url());
        // The login URL is the shared customer URL header followed by this customer's URL tail,
        // and it is used as both the link target and the link text.
        String loginUrl = AppGlobal.createCustomerUrlHeader() + customer.getUrlTail();
        urlField.setValue("<a href=\"" + loginUrl + "\">" + loginUrl + "</a></div>");
        return urlField;
    }

    /**
     * Returns a new layout on each call because every field set needs its own. Labels here are
     * 130px, which takes the place of the 150px label width set on the form itself.
     */
    private FormLayout createFormLayout() {
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(130);
        layout.setDefaultWidth(330);
        return layout;
    }
}
