/*
 * Provides a form that sends a wake-up command for a machine given its MAC address and an IP
 * address. The IP field is a searchable combo: with the MAC field blank it lists all IPs,
 * otherwise only the IPs found for that MAC, and it selects the first result after each load.
 * Leaving the MAC field, or picking a MAC in the pop-up selector window, starts that lookup. The
 * wake-up button checks both fields before calling the task service, and refresh clears the form.
 */
package com.allarel.web.client.task;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.IP;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.SearchComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.ValidateUtils;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;

public class WakeOnLanPanel extends TaskContentPanel {

    /**
     * This is the page size given to the IP search combo.
     */
    private static final int PAGING_LIMIT = 50;

    private TextField<String> _macField = new TextField<String>();
    private SearchComboBox<IP> _ipField;

    /**
     * init runs in the constructor so that _ipField already exists when buildContent and refresh
     * use it.
     */
    public WakeOnLanPanel() {
        init();
        setLayout(new FormLayout());
        setHeaderVisible(false);
        setBodyStyle("padding: 10px");
    }

    private void init() {
        _ipField = new SearchComboBox<IP>(PAGING_LIMIT) {
            @Override
            public void doOnLoadSuccess() {
                // Choosing the first result means a MAC lookup leaves an IP selected without a
                // click; an empty result leaves the current value as it is.
                if (_ipField.getStore().getCount() > 0) {
                    _ipField.setValue(_ipField.getStore().getAt(0));
                }
            }

            @Override
            public void getAllRecords(PagingLoadConfig config, AsyncCallback<PagingLoadResult<IP>> asyncCallback) {
                // A null or whitespace-only MAC lists all IPs; otherwise the MAC text is passed as
                // typed, without trimming.
                if (_macField.getValue() == null || _macField.getValue().trim().length() == 0) {
                    ServiceProvider.getInstance().getSearchService().getIps(config, asyncCallback);
                } else {
                    ServiceProvider.getInstance().getSearchService().getIPsByMacAddr(_macField.getValue(), config, asyncCallback);
                }
            }

            @Override
            public void getRecordsByComboBoxValue(String comboBoxValue, PagingLoadConfig config, AsyncCallback<PagingLoadResult<IP>> asyncCallback) {
                ServiceProvider.getInstance().getSearchService().getIpsByIPAddr(comboBoxValue, config, asyncCallback);
            }

            @Override
            public PagingReader<ModelData> getPagingReader() {
                return new PagingReader<ModelData>() {
                    @Override
                    public IPModel getModelByObject(Serializable obj) {
                        return new IPModel((IP) obj);
                    }
                };
            }

        };
        _ipField.setDisplayField("ipAddr");
        _ipField.setMinChars(1);
    }

    @Override
    protected void buildContent() {

        MultiField mfield = new MultiField();
        mfield.setFieldLabel("MAC");

        _macField.setWidth(200);
        _macField.setStyleAttribute("margin", "0px 10px 0px 0px");
        // Leaving the MAC field reruns the IP lookup so the IP list follows the MAC just entered.
        _macField.addListener(Events.Blur, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                autoMatchMacAddrAndSelectIP();
            }
        });

        ContentPanel container = new ContentPanel();
        FormLayout formLayout = new FormLayout();
        formLayout.setDefaultWidth(300);
        container.setLayout(formLayout);
        container.setHeaderVisible(false);
        container.setBorders(false);
        container.setBodyBorder(false);
        mfield.add(_macField);

        container.add(mfield);
        // The "..." button opens a new selector window each time it is pressed.
        AdapterField btnField = new AdapterField(new Button("...", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                createFilterWindow().show();
            }
        }));
        btnField.setStyleAttribute("margin", "0px 0px 0px 10px");
        mfield.add(btnField);
        _ipField.setFieldLabel(AppGlobal.getConstants().ip_address());
        add(container);
        add(_ipField);

        Button btn = new Button(AppGlobal.getConstants().wake_up(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // The MAC and the selected IP are both validated before the request is sent.
                if (validate()) {
                    // The IP is taken from the selected IPModel and the MAC from the raw text. A
                    // true reply shows an info box and false shows an alert.
                    ServiceProvider.getInstance().getTaskService().wakeUpComputer(((IPModel) _ipField.getValue()).getIP(), _macField.getValue(), new LogoutCallback<Boolean>() {
                        @Override
                        public void doSuccess(Boolean aBoolean) {
                            if (aBoolean) {
                                MessageBox.info(AppGlobal.getConstants().information(), "command has been sent out.", null);
                            } else {
                                MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages().failed_to_send_command(), null);
                            }
                        }
                    });
                }
            }
        });
        btn.setWidth(80);
        add(btn);
        _macField.focus();
    }

    /**
     * The MAC is checked first and an invalid MAC returns at once, so at most one field is marked
     * invalid per attempt. A valid MAC has its mark cleared before the IP is checked.
     */
    private boolean validate() {
        if (!ValidateUtils.validateMacAddr(_macField.getValue())) {
            _macField.forceInvalid(AppGlobal.getMessages().wrong_mac_address());
            return false;
        }
        _macField.clearInvalid();
        if (_ipField.getValue() == null) {
            _ipField.forceInvalid("Please select an IP address.");
            return false;
        }

        _macField.clearInvalid();
        _ipField.clearInvalid();
        return true;
    }

    /**
     * Both the store and the raw text are emptied, so no earlier IP selection or list remains, and
     * any error marks are removed.
     */
    public void refresh() {
        _macField.setValue("");
        _ipField.getStore().removeAll();
        _ipField.setRawValue("");
        _macField.clearInvalid();
        _ipField.clearInvalid();

    }

    /**
     * Fires a TriggerClick event on the IP combo, as a click on its trigger would, then calls its
     * refresh. getAllRecords reads the MAC field at load time, so a load started here filters by
     * the current MAC.
     */
    private void autoMatchMacAddrAndSelectIP() {
        _ipField.fireEvent(Events.TriggerClick, new FieldEvent(_ipField));
        _ipField.refresh();
    }

    /**
     * postData is called on the selector panel before the window is returned and shown. OK hides
     * the window first and copies the MAC name only when an entry is selected; with no selection
     * it just closes.
     */
    private Window createFilterWindow() {
        final Window window = new Window();
        window.setModal(true);

        window.setLayout(new FitLayout());
        window.setSize(500, 500);
        window.setHeadingHtml(AppGlobal.getConstants().select_mac());
        final MacSelectorPanel msp = new MacSelectorPanel();
        window.add(msp);

        window.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                window.hide();
                if (msp.getSelectedMacInfo() != null) {
                    _macField.setValue(msp.getSelectedMacInfo().getMacName());
                    autoMatchMacAddrAndSelectIP();
                }
            }
        }));
        window.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                window.hide();
            }
        }));
        msp.postData();
        return window;
    }
}
