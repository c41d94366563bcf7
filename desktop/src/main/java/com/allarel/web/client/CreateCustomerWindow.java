/*
 * Shows a modal form that registers a new customer, prefilled with the server host and port parsed
 * from the page's own base URL. The constructor runs init, which creates every field and the
 * submit button, and then buildUI, which places them. Submitting, by button or by Enter in the
 * name field, validates the fields and then makes two chained service calls: setSite with the
 * server and port, then addCustomer with the name, data source and URL tail, but only if setSite
 * returned true. The outcome is reported through the abstract hooks that subclasses supply.
 */
package com.allarel.web.client;

import com.common.client.data.Site;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.search.listener.ClickListener;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;

import java.util.List;

public abstract class CreateCustomerWindow extends Window {

    private TextField<String> _serverField;
    private NumberField _portField;
    private TextField<String> _customerNameField;
    private SimpleComboBox<String> dataSourceCombo;
    private TextField<String> _urlTailField;
    private Button _submitBtn;

    public CreateCustomerWindow(String heading) {
        setSize(550, 230);
        setModal(true);
        setHeadingHtml(heading);
        setBodyStyle("padding:10px");
        setLayout(new FitLayout());

        // init must run before buildUI, because buildUI adds the fields and button that init
        // creates; reversed, it would add nulls.
        init();
        buildUI();
    }

    /**
     * Subclass hook that checks the server and port; validateFields calls it first, so a false
     * result also skips the name and URL checks.
     */
    public abstract boolean validateServerSiteInfoField(String server, Integer port);

    public abstract void onCreateSuccess();

    public abstract void onCreateFailure();

    /**
     * Takes the text between the scheme and the first following slash as host[:port]. For example,
     * an authority of srv:8443 gives server srv and port 8443, and an authority of srv alone gives
     * server srv with no port. It relies on the base URL holding a slash after the authority.
     */
    private void init() {
        String hostPage = GWT.getHostPageBaseURL();
        String proto = "http://";
        int begin;
        if (hostPage.startsWith("https://")) {
            begin = "https://".length();
        } else {
            begin = proto.length();
        }
        int end = hostPage.indexOf("/", begin);
        String authority = hostPage.substring(begin, end);
        String[] parts = authority.split(":");
        String server = parts[0];
        String port = null;
        if (parts.length > 1) {
            port = parts[1];
        }

        _serverField = new TextField();
        _serverField.setFieldLabel(AppGlobal.getConstants().server());
        _serverField.setAllowBlank(false);
        _serverField.setValue(server);

        _portField = new NumberField();
        _portField.setPropertyEditorType(Integer.class);
        _portField.setFieldLabel(AppGlobal.getConstants().port());
        _portField.setAllowBlank(false);
        // The port defaults to 80 when the URL has none or its port text does not parse, whatever
        // the scheme.
        int p = 80;
        if (port != null) {
            try {
                p = Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
            }
        }
        _portField.setValue(p);

        // The URL tail accepts only one or more lowercase letters and digits. getValue is only
        // read after super.validate has passed, and that call rejects a blank value because
        // allowBlank is false.
        _urlTailField = new TextField<String>() {
            @Override
            public boolean validate() {
                if (!super.validate()) {
                    return false;
                }

                if (!getValue().matches("[a-z0-9]+")) {
                    markInvalid(AppGlobal.getMessages().invalid_request_url());
                    return false;
                }
                return true;
            }
        };
        _urlTailField.setWidth(100);
        _urlTailField.setAllowBlank(false);

        _customerNameField = new TextField();
        _customerNameField.setFieldLabel(AppGlobal.getConstants().customer_name());
        _customerNameField.setAllowBlank(false);
        // As the user types the name, it is copied into the URL tail only while it already fits
        // the tail pattern. Typing "acme1" copies it, but "Acme 1" does not, so the tail keeps its
        // last valid copy.
        _customerNameField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyUp(ComponentEvent evt) {
                String v = _customerNameField.getValue();
                if (_urlTailField != null && v != null && v.matches("[a-z0-9]+"))
                    _urlTailField.setValue(v);
            }
        });

        dataSourceCombo = new SimpleComboBox<String>();
        dataSourceCombo.setFieldLabel(AppGlobal.getConstants().data_source());
        // The data sources load asynchronously, and once they arrive the first one is preselected.
        // Until then the combo is empty.
        ServiceProvider.getInstance().getMainService().getDataSources(new LogoutCallback<List<String>>() {
            @Override
            public void doSuccess(List<String> strings) {
                dataSourceCombo.add(strings);
                dataSourceCombo.setValue(dataSourceCombo.getStore().getAt(0));
            }
        });

        _submitBtn = new Button(AppGlobal.getConstants().create());
        _submitBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                doSubmit();
            }
        });

        // This is a second listener on the name field: key press handles Enter, while the listener
        // above handles key up.
        _customerNameField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent event) {
                int code = event.getKeyCode();
                if (code == KeyCodes.KEY_ENTER) {
                    doSubmit();
                }
            }
        });
    }

    /**
     * Uses && in this order so that a failing check stops the later ones, and their fields are
     * then not marked invalid.
     */
    private boolean validateFields() {
        return validateServerSiteInfoField(_serverField.getValue(), (Integer) _portField.getValue())
                && _customerNameField.validate()
                && _urlTailField.validate();
    }

    private Site getServerSiteInfo() {
        Site site = new Site();
        site.setServer(UIUtils.getNonNullTrimmedValue(_serverField));
        // This relies on validateFields having rejected a blank port. A null value would
        // throw here.
        site.setPort(_portField.getValue().intValue());
        return site;
    }

    /**
     * Nothing happens when validation fails. Otherwise a wait box is shown and the button is
     * disabled until one of the callbacks below ends the flow.
     */
    private void doSubmit() {
        if (validateFields()) {
            final MessageBox waitBox = MessageBox.wait(AppGlobal.getConstants().please_wait(), "",
                    AppGlobal.getMessages().processing());

            _submitBtn.setEnabled(false);

            // Every path that ends the flow, whether an error, a false result or success, closes
            // the wait box and re-enables the button. Only the path where both setSite and
            // addCustomer succeed reaches onCreateSuccess.
            ServiceProvider.getInstance().getMainService().setSite(getServerSiteInfo(), new LogoutCallback<Boolean>() {
                @Override
                protected void doFailure(Throwable throwable) {
                    waitBox.close();
                    _submitBtn.setEnabled(true);
                    MessageBox.alert(AppGlobal.getConstants().attention(),
                            AppGlobal.getConstants().failed_to_update(), null);
                }

                @Override
                public void doSuccess(Boolean aBoolean) {
                    if (aBoolean) {
                        ServiceProvider.getInstance().getMainService().addCustomer(
                                getCustomerInfo(),
                                new LogoutCallback<Boolean>() {
                                    @Override
                                    protected void doFailure(Throwable throwable) {
                                        waitBox.close();
                                        _submitBtn.setEnabled(true);
                                        // The server signals a duplicate customer with the
                                        // exception message "exist", which gets its own warning;
                                        // any other error shows a generic one.
                                        if ("exist".equals(throwable.getMessage())) {
                                            MessageBox.alert(AppGlobal.getConstants().warning(),
                                                    AppGlobal.getMessages().customer_exists(), null);
                                        } else {
                                            MessageBox.alert(AppGlobal.getConstants().warning(), "Error occurs. ", null);
                                        }
                                    }

                                    @Override
                                    public void doSuccess(Boolean aBoolean) {
                                        waitBox.close();
                                        _submitBtn.setEnabled(true);
                                        // A false reply from addCustomer is passed to
                                        // onCreateFailure, not shown as an alert.
                                        if (aBoolean) {
                                            onCreateSuccess();
                                        } else {
                                            onCreateFailure();
                                        }
                                    }
                                }
                        );
                    } else {
                        waitBox.close();
                        _submitBtn.setEnabled(true);
                        MessageBox.alert(AppGlobal.getConstants().attention(),
                                AppGlobal.getConstants().failed_to_update(), null);
                    }
                }
            });
        }
    }

    private FieldSet createServerCfgFieldSet() {
        FieldSet fieldSet = new FieldSet();
        fieldSet.setBorders(false);

        FormLayout layout = new FormLayout();
        layout.setDefaultWidth(350);
        layout.setLabelWidth(130);
        fieldSet.setLayout(layout);
        fieldSet.setStyleAttribute("padding", "10px");
        fieldSet.setAutoHeight(true);

        fieldSet.add(_serverField);
        fieldSet.add(_portField);
        fieldSet.add(_customerNameField);
        fieldSet.add(dataSourceCombo);
        // The URL row pairs a fixed header label with the tail field in a horizontal panel. It is
        // wrapped in an AdapterField so the form layout can give it a label like the other fields.
        HorizontalPanel urlPanel = new HorizontalPanel();
        urlPanel.setTableWidth("100%");

        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("250px");
        urlPanel.add(new Label(AppGlobal.createCustomerUrlHeader()), td);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("100px");
        urlPanel.add(_urlTailField, td);
        AdapterField urlField = new AdapterField(urlPanel);
        urlField.setFieldLabel(AppGlobal.getConstants().customer_login_url());
        fieldSet.add(urlField);
        return fieldSet;
    }

    /**
     * Name and tail are trimmed, and the data source is whatever the combo holds at submit time.
     */
    private DesktopCustomer getCustomerInfo() {
        DesktopCustomer customer = new DesktopCustomer();
        customer.setName(UIUtils.getNonNullTrimmedValue(_customerNameField));
        customer.setDataSource(dataSourceCombo.getSimpleValue());
        customer.setUrlTail(UIUtils.getNonNullTrimmedValue(_urlTailField));
        return customer;
    }

    private void buildUI() {
        add(createServerCfgFieldSet());
        setButtonAlign(Style.HorizontalAlignment.CENTER);
        addButton(_submitBtn);
    }
}
