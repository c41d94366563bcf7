/*
 * Shows a paged grid of customers fetched over RPC and lets an administrator create, edit and
 * remove them. The paging toolbar is bound to the grid's loader when the grid is built, and every
 * successful change calls its refresh so the current page is fetched again. The field
 * _customerGrid is assigned while the grid is built and is later read by the toolbar's remove
 * button and by removeCustomer. The nested CustomerEditPanel is the form used by both the create
 * window and the edit window. It returns either a new DesktopCustomer or the one it was given,
 * with the form's values written into it.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.CustomerConfig;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldSetEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.ToolBarEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills its whole area with the customer grid, with the add/remove toolbar above it and the paging
 * toolbar below.
 */
public class CreateCustomerPanel extends ContentPanel {
    /**
     * The same toolbar instance is bound to the loader in createCustomersGrid and is used by load
     * and by every refresh after a change, so it must not be replaced after construction.
     */
    private PagingToolBar _customerGridPagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
    /**
     * Stays null until buildUI runs in the constructor. Listeners read it only when they fire, so
     * they always see the built grid.
     */
    private Grid<CustomerModel> _customerGrid;

    public CreateCustomerPanel() {
        // Changes the label of the paging toolbar's refresh button before the toolbar is shown.
        UIUtils.setRefreshButtonText(_customerGridPagingToolBar);

        setHeaderVisible(false);
        setBodyBorder(false);
        // FitLayout lets the single grid child fill the panel.
        setLayout(new FitLayout());
        setScrollMode(Style.Scroll.AUTO);

        // The toolbar is created before the grid exists. This works because its remove listener
        // reads _customerGrid only when clicked.
        setTopComponent(createToolBar());

        // Builds the grid, which also binds the paging toolbar to the loader. Nothing is fetched
        // here; the first page is requested only when load is called.
        buildUI();
        setBottomComponent(_customerGridPagingToolBar);
    }

    /**
     * Builds the grid's data path from proxy to loader to store. Each page request from the paging
     * toolbar goes to getAllCustomers with the paging config, and every returned item is wrapped
     * in a CustomerModel. Also defines the columns: checkbox, linked name, creation time, login
     * URL, edit icon and remove icon.
     */
    private Grid<CustomerModel> createCustomersGrid() {
        RpcProxy<PagingList> proxy = new RpcProxy<PagingList>() {
            @Override
            protected void load(Object config,
                                AsyncCallback<PagingList> asyncCallback) {
                // The loader passes its paging config (offset and limit) as a plain Object, so it
                // is cast back before the service call.
                ServiceProvider.getInstance().getMainService().getAllCustomers((PagingLoadConfig) config,
                        new LogoutCallback<PagingList>() {
                    @Override
                    public void doSuccess(PagingList o) {
                        // Only the success path is forwarded to the loader here; failures are left
                        // to LogoutCallback.
                        asyncCallback.onSuccess(o);
                    }
                });
            }
        };
        // The reader converts each Serializable in the result list into a CustomerModel through
        // getModelByObject.
        BasePagingLoader<PagingLoadResult<CustomerModel>> loader = new BasePagingLoader(proxy,
                new PagingReader<CustomerModel>() {
                    @Override
                    public CustomerModel getModelByObject(Serializable obj) {
                        return new CustomerModel((Customer) obj);
                    }
                });
        ListStore<CustomerModel> store = new ListStore(loader);

        // The same checkbox model supplies the first column, acts as the grid's selection model
        // and is registered as a plugin. GXT needs all three for the header checkbox and row
        // checkboxes to work.
        CheckBoxSelectionModel<CustomerModel> cbsm = new CheckBoxSelectionModel();

        List<ColumnConfig> configs = new ArrayList<>();
        configs.add(cbsm.getColumn());
        // Clicking a name opens a modal details window for that row's customer. The row index from
        // the event is looked up in the grid's store, so it refers to the page that is currently
        // loaded.
        HyperlinkColumnConfig nameColumn = new HyperlinkColumnConfig("name", AppGlobal.getConstants().customer_name(), 150) {
            @Override
            public void linkClicked(GridEvent event) {
                CustomerModel cm = (CustomerModel) event.getGrid().getStore().getAt(event.getRowIndex());
                DesktopCustomer customer = (DesktopCustomer) cm.getCustomer();
                Window w = new Window();
                w.setWidth(520);
                w.setAutoHeight(true);
                w.setModal(true);
                w.setHeadingHtml(AppGlobal.getConstants().customer_details());
                w.setLayout(new FitLayout());
                CustomerConfig config = customer.getConfig();
                // A customer without a CustomerConfig gets a null proxy passed to
                // CustomerDetailsPanel.
                ProxyInfo proxy = null;
                if (config != null) {
                    proxy = config.getProxy();
                }
                w.add(new CustomerDetailsPanel(customer, proxy));
                w.show();
            }
        };
        configs.add(nameColumn);
        ColumnConfig timeColumn = new ColumnConfig("time", AppGlobal.getConstants().create_time(), 150);
        // Values in the time column are formatted with the application's shared date-time pattern.
        timeColumn.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(timeColumn);
        ColumnConfig configLogin = new ColumnConfig("login", AppGlobal.getConstants().customer_login_url(), 350);
        configLogin.setRenderer(new GridCellRenderer<CustomerModel>() {
            @Override
            public Object render(CustomerModel model, String property,
                                 ColumnData config, int rowIndex, int colIndex,
                                 ListStore<CustomerModel> customerModelListStore,
                                 Grid<CustomerModel> customerModelGrid) {
                Customer customer = model.getCustomer();
                // The full login URL is the shared URL header followed by the customer's tail. For
                // example, a tail of "shop42" is appended directly to the header string. The same
                // text is used for both the link target and the link text.
                String loginUrl = AppGlobal.createCustomerUrlHeader() + customer.getUrlTail();
                return "<a href=\"" + loginUrl + "\">" + loginUrl + "</a></div>";
            }
        });
        configs.add(configLogin);

        RowAction editAction = getEditAction();
        configs.add(editAction);

        RowAction removeAction = getRemoveAction();
        configs.add(removeAction);

        ColumnModel cm = new ColumnModel(configs);
        // Binding lets the toolbar's first, refresh and page buttons drive this loader.
        _customerGridPagingToolBar.bind(loader);

        _customerGrid = new Grid(store, cm);
        _customerGrid.setSelectionModel(cbsm);
        // The name column and both row actions are columns and are also registered as grid
        // plugins, the same way as the checkbox model.
        _customerGrid.addPlugin(cbsm);
        _customerGrid.addPlugin(nameColumn);
        _customerGrid.addPlugin(editAction);
        _customerGrid.addPlugin(removeAction);

        // The name column stretches to take up whatever width the fixed-width columns leave.
        _customerGrid.setAutoExpandColumn("name");
        // Masks the grid while a page request is in progress.
        _customerGrid.setLoadMask(true);

        return _customerGrid;

    }

    private void buildUI() {
        add(createCustomersGrid());
    }

    /**
     * Opens a modal window with an empty CustomerEditPanel. When the form validates, Create sends
     * the new customer to addCustomer. On success the window closes and the current page is
     * refreshed; otherwise a message is shown and the window stays open.
     */
    private void showCreateCustomerWindow() {
        Window w = new Window();
        w.setWidth(520);
        w.setAutoHeight(true);
        w.setModal(true);
        w.setHeadingHtml(AppGlobal.getConstants().create_customer());
        w.setLayout(new FitLayout());
        final CustomerEditPanel fp = new CustomerEditPanel();

        w.add(fp);

        final Button submitBtn = new Button(AppGlobal.getConstants().create());

        submitBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                if (fp.validate()) {
                    final MessageBox waitBox = MessageBox.wait(AppGlobal.getConstants().please_wait(),
                            "", AppGlobal.getMessages().processing());
                    // Disables Create while the request is in progress so the same customer cannot
                    // be sent twice. Every callback path below enables it again.
                    submitBtn.setEnabled(false);
                    final DesktopCustomer customer = fp.getCustomer();
                    // New customers always start with the normal status, whatever the form holds.
                    customer.setStatus(Customer.STATUS_NORMAL);
                    ServiceProvider.getInstance().getMainService().addCustomer(customer, new LogoutCallback<Boolean>() {
                        @Override
                        protected void doFailure(Throwable e) {
                            // The server reports a duplicate customer or a duplicate URL through
                            // the exception message. Any other failure message only closes the
                            // wait box and enables the button again, with no alert.
                            if ("exist".equals(e.getMessage())) {
                                MessageBox.alert(AppGlobal.getConstants().warning(),
                                        AppGlobal.getMessages().customer_exists(),
                                        null);

                            }
                            if ("url_exists".equals(e.getMessage())) {
                                MessageBox.alert(AppGlobal.getConstants().warning(),
                                        AppGlobal.getMessages().url_exists(),
                                        null);
                            }
                            // The wait box is closed on every failure so the modal progress dialog
                            // cannot block the page.
                            waitBox.close();
                            submitBtn.setEnabled(true);
                        }

                        @Override
                        public void doSuccess(Boolean aBoolean) {
                            waitBox.close();
                            // A false result means the server rejected the add without throwing.
                            // The window stays open so the input can be corrected.
                            if (aBoolean) {
                                w.hide();
                                _customerGridPagingToolBar.refresh();
                            } else {
                                MessageBox.alert(AppGlobal.getConstants().error(),
                                        AppGlobal.getConstants().failed_to_add(),
                                        null);
                            }
                            submitBtn.setEnabled(true);
                        }
                    });
                }
            }
        });

        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
        w.addButton(submitBtn);
        w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                w.hide();
            }
        }));
        w.show();
    }

    /**
     * Builds the Add and Remove buttons. Add opens the create window. Remove asks for confirmation
     * before deleting the grid's checked rows.
     */
    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                showCreateCustomerWindow();
            }
        });
        toolBar.add(addItem);
        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        // One confirm listener is created here and reused for every click. It reads the selection
        // only when Yes is pressed.
        final Listener<MessageBoxEvent> removeCustomerListener = getRemoveCustomersListener();
        removeItem.addListener(Events.Select, new Listener<ButtonEvent>() {
            @Override
            public void handleEvent(ButtonEvent event) {
                // With no checked rows the button does nothing and no confirmation is shown.
                if (_customerGrid.getSelectionModel().getSelectedItems().size() == 0) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(),
                        removeCustomerListener);
            }
        });
        toolBar.add(removeItem);
        // Attaches the customer-management help page to this toolbar.
        UIUtils.attachHelp(toolBar, "doc/help/admin/customer_mgmt.html");
        return toolBar;
    }

    /**
     * Fetches the first page (offset 0). The grid stays empty until this is called.
     */
    public void load() {
        _customerGridPagingToolBar.first();
    }

    /**
     * Builds the confirm handler for bulk removal. On Yes it takes the checked CustomerModels,
     * extracts their Customer objects and passes the list to removeCustomer. Any other button
     * leaves everything unchanged.
     */
    private Listener<MessageBoxEvent> getRemoveCustomersListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                Button btn = be.getButtonClicked();
                // GXT's confirm box gives its Yes button the item id "yes"; that id is what
                // identifies the choice.
                if ("yes".equals(btn.getItemId())) {
                    List<CustomerModel> customerModels = _customerGrid.getSelectionModel().getSelectedItems();
                    List<Customer> customerList = new ArrayList<>();
                    for (CustomerModel customerModel : customerModels) {
                        customerList.add(customerModel.getCustomer());
                    }
                    removeCustomer(customerList);
                }
            }
        };
    }

    /**
     * The count check compares against the rows in the loaded page only. For example, with 3 rows
     * shown, removing 3 is refused and removing 2 goes ahead. After a successful removal the page
     * is refreshed. If the session's current customer was among those removed, the first customer
     * from getCustomersByUser becomes the new current customer.
     */
    private void removeCustomer(final List<Customer> customerList) {
        // at least one customer must remain
        if (customerList.size() >= _customerGrid.getStore().getCount()) {
            MessageBox.alert(AppGlobal.getConstants().attention(),
                    AppGlobal.getMessages().at_least_one_customer_required(),
                    null);
            return;
        }
        ServiceProvider.getInstance().getMainService().removeCustomers(customerList,
                new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    _customerGridPagingToolBar.refresh();
                    if (customerList.contains(ClientState.getInstance().getCurrentCustomer())) {
                        // Offset 0 and limit 1 ask only for the first customer visible to the
                        // user, which is all the replacement needs.
                        PagingLoadConfig config = new BasePagingLoadConfig();
                        config.setOffset(0);
                        config.setLimit(1);
                        ServiceProvider.getInstance().getMainService().getCustomersByUser(config,
                                new LogoutCallback<PagingLoadResult<Customer>>() {
                                    @Override
                                    public void doSuccess(PagingLoadResult<Customer> customerPagingList) {
                                        ClientState.getInstance().setCurrentCustomer(customerPagingList.getData().get(0));
                                    }
                                });
                    }
                } else {
                    // A false result leaves the grid unchanged and only reports the failure.
                    MessageBox.alert(AppGlobal.getConstants().error(),
                            AppGlobal.getConstants().failed_to_remove(),
                            null);
                }
            }
        });
    }

    /**
     * Per-row delete icon. It wraps that row's customer in a one-element list and, after a Yes
     * confirmation, sends it through removeCustomer, so the last-row rule applies here too.
     */
    public RowAction getRemoveAction() {
        final RowAction removeAction = new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                CustomerModel bm = (CustomerModel) ge.getGrid().getStore()
                        .getAt(ge.getRowIndex());
                final List<Customer> list = new ArrayList<>();
                list.add(bm.getCustomer());
                final Listener<MessageBoxEvent> removeCustomerListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent be) {
                        Button btn = be.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            removeCustomer(list);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(),
                        removeCustomerListener);
            }
        };
        return removeAction;
    }

    /**
     * Per-row edit icon. It opens CustomerEditPanel filled with that row's customer and sends the
     * edited object to modifyCustomer. Unlike the create window, no wait box is shown; only the OK
     * button is disabled while the request runs.
     */
    public RowAction getEditAction() {
        final RowAction editAction = new RowAction("./img/task/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                CustomerModel bm = (CustomerModel) ge.getGrid().getStore()
                        .getAt(ge.getRowIndex());
                // The edit form needs the DesktopCustomer type because getCustomer writes the
                // edited name and URL tail back into this same object.
                final DesktopCustomer c = (DesktopCustomer) bm.getCustomer();
                Window w = new Window();
                w.setWidth(520);
                w.setAutoHeight(true);
                w.setModal(true);
                w.setHeadingHtml("Edit Customer");
                w.setLayout(new FitLayout());
                final CustomerEditPanel fp = new CustomerEditPanel(c);

                w.add(fp);

                final Button submitBtn = new Button(AppGlobal.getConstants().ok());

                submitBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent event) {
                        if (fp.validate()) {
                            submitBtn.setEnabled(false);
                            final DesktopCustomer customer = fp.getCustomer();
                            ServiceProvider.getInstance().getMainService().modifyCustomer(customer, new LogoutCallback<Boolean>() {
                                @Override
                                protected void doFailure(Throwable e) {
                                    // Same mapping of the server's duplicate-name and
                                    // duplicate-URL messages as in the create flow.
                                    if ("exist".equals(e.getMessage())) {
                                        MessageBox.alert(AppGlobal.getConstants().warning(),
                                                AppGlobal.getMessages().customer_exists(),
                                                null);

                                    }
                                    if ("url_exists".equals(e.getMessage())) {
                                        MessageBox.alert(AppGlobal.getConstants().warning(),
                                                AppGlobal.getMessages().url_exists(),
                                                null);
                                    }
                                    submitBtn.setEnabled(true);
                                }

                                @Override
                                public void doSuccess(Boolean aBoolean) {
                                    // The window closes and the page is refreshed only on true. On
                                    // false the window stays open with the edited values.
                                    if (aBoolean) {
                                        w.hide();
                                        _customerGridPagingToolBar.refresh();
                                    } else {
                                        MessageBox.alert(AppGlobal.getConstants().error(),
                                                "Failed to modify.",
                                                null);
                                    }

                                    submitBtn.setEnabled(true);
                                }
                            });
                        }
                    }
                });

                w.setButtonAlign(Style.HorizontalAlignment.CENTER);
                w.addButton(submitBtn);
                w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent event) {
                        w.hide();
                    }
                }));
                w.show();
            }
        };
        return editAction;
    }

    /**
     * Form used for both creating and editing a customer. In create mode it shows name, data
     * source, URL tail and an optional proxy fieldset. In edit mode it hides the data source and
     * proxy and fills the name and URL tail from the given customer.
     */
    private static class CustomerEditPanel extends FormPanel {
        private TextField<String> customerNameField;
        private SimpleComboBox<String> dataSourceCombo;
        private TextField<String> urlTailField;
        private TextField<String> proxyServerField;
        private NumberField proxyPortField;
        private TextField<String> proxyUserField;
        private TextField<String> proxyPasswordField;
        private FieldSet proxySet;

        /**
         * Null in create mode. When set, getCustomer updates this object instead of building a new
         * one.
         */
        private DesktopCustomer customer;

        /**
         * The no-argument form is create mode.
         */
        public CustomerEditPanel() {
            this(null);
        }

        public CustomerEditPanel(DesktopCustomer customer) {
            setHeaderVisible(false);
            setBodyBorder(false);
            setWidth(450);
            setFieldWidth(300);
            setLabelWidth(150);
            setAutoHeight(true);

            FieldSet basicSet = new FieldSet();
            basicSet.setLayout(createFormLayout());
            basicSet.setHeadingHtml(AppGlobal.getConstants().basic_info());
            // the URL tail may only contain lowercase letters and digits
            urlTailField = new TextField<String>() {
                // Runs the base checks first, including the non-blank rule, and then requires the
                // whole value to match the pattern. For example, "shop42" passes, while "Shop42"
                // and "shop-42" are marked invalid with the invalid-URL message.
                @Override
                public boolean validate() {
                    if (!super.validate()) {
                        return false;
                    }
                    String val = UIUtils.getNonNullTrimmedValue(this);
                    if (!val.matches("[a-z0-9]+")) {
                        markInvalid(AppGlobal.getMessages().invalid_request_url());
                        return false;
                    }
                    return true;
                }
            };
            customerNameField = new TextField();
            customerNameField.setFieldLabel(AppGlobal.getConstants().customer_name());
            customerNameField.setAllowBlank(false);
            // On each key release, the name is copied into the URL tail only when the whole name
            // is already a valid tail. For example, "acme1" is copied and "Acme 1" is not.
            // urlTailField is created above, so it is never null here.
            customerNameField.addKeyListener(new KeyListener() {
                @Override
                public void componentKeyUp(ComponentEvent evt) {
                    String v = customerNameField.getValue();
                    if (urlTailField != null && v != null && v.matches("[a-z0-9]+")) {
                        urlTailField.setValue(v);
                    }
                }
            });
            basicSet.add(customerNameField);

            dataSourceCombo = new SimpleComboBox();
            dataSourceCombo.setFieldLabel(AppGlobal.getConstants().data_source());
            dataSourceCombo.setEditable(false);
            // Data sources load asynchronously; when the list arrives, the first entry becomes the
            // selection. Until then the combo has no value.
            ServiceProvider.getInstance().getMainService().getDataSources(new LogoutCallback<List<String>>() {
                @Override
                public void doSuccess(List<String> strings) {
                    dataSourceCombo.add(strings);
                    dataSourceCombo.setValue(dataSourceCombo.getStore().getAt(0));
                }
            });
            basicSet.add(dataSourceCombo);
            urlTailField.setWidth(100);
            urlTailField.setAllowBlank(false);

            HorizontalPanel urlPanel = new HorizontalPanel();
            urlPanel.setTableWidth("100%");
            TableData td = new TableData(Style.HorizontalAlignment.CENTER,
                    Style.VerticalAlignment.MIDDLE);
            td.setWidth("230px");
            // Puts the fixed URL header beside the tail field, so the form shows the full login
            // URL being built.
            urlPanel.add(new Label(AppGlobal.createCustomerUrlHeader()), td);
            td = new TableData(Style.HorizontalAlignment.CENTER,
                    Style.VerticalAlignment.MIDDLE);
            td.setWidth("100px");
            urlPanel.add(urlTailField, td);
            AdapterField urlField = new AdapterField(urlPanel);
            urlField.setFieldLabel(AppGlobal.getConstants().customer_login_url());

            basicSet.add(urlField);
            add(basicSet);

            proxySet = new FieldSet();
            proxySet.setLayout(createFormLayout());
            // The checkbox in the fieldset heading expands or collapses the proxy fields, and
            // whether the fieldset is expanded decides if proxy data is validated and saved.
            proxySet.setCheckboxToggle(true);

            // After a collapse the parent container is laid out again, so the auto-height window
            // shrinks to fit the smaller form.
            proxySet.addListener(Events.Collapse, new Listener<FieldSetEvent>() {
                @Override
                public void handleEvent(FieldSetEvent event) {
                    ((LayoutContainer) CustomerEditPanel.this.getParent()).layout();
                }
            });

            proxySet.setHeadingHtml(AppGlobal.getConstants().proxy());
            proxyServerField = new TextField();
            proxyServerField.setAllowBlank(false);
            proxyServerField.setFieldLabel(AppGlobal.getConstants().host());
            proxySet.add(proxyServerField);

            proxyPortField = new NumberField();
            proxyPortField.setAllowBlank(false);
            // The Integer editor makes getValue return an Integer; getCustomer reads it with
            // intValue. The field starts at 80.
            proxyPortField.setPropertyEditorType(Integer.class);
            proxyPortField.setFieldLabel(AppGlobal.getConstants().port());
            proxyPortField.setValue(80);
            proxySet.add(proxyPortField);

            proxyUserField = new TextField();
            proxyUserField.setFieldLabel(AppGlobal.getConstants().user_name());
            proxySet.add(proxyUserField);
            proxyPasswordField = new TextField();
            proxyPasswordField.setFieldLabel(AppGlobal.getConstants().password());
            proxyPasswordField.setPassword(true);
            proxySet.add(proxyPasswordField);
            // Starts collapsed, so by default a new customer has no proxy and the proxy fields are
            // not validated.
            proxySet.setExpanded(false);

            add(proxySet);

            // In edit mode the proxy fieldset is hidden while still collapsed, so validate and
            // getCustomer never touch the proxy fields.
            if (customer != null) {
                dataSourceCombo.setVisible(false);
                proxySet.setVisible(false);
                this.customer = customer;
                initData(customer);
            }
        }

        /**
         * The two fieldsets use 130-pixel labels and 330-pixel fields.
         */
        private FormLayout createFormLayout() {
            FormLayout layout = new FormLayout();
            layout.setLabelWidth(130);
            layout.setDefaultWidth(330);
            return layout;
        }

        private void initData(Customer customer) {
            customerNameField.setValue(customer.getName());
            urlTailField.setValue(customer.getUrlTail());
        }

        /**
         * The name is always checked. Host and port are checked only while the proxy fieldset is
         * expanded, and both are checked so each can show its own error. Because of the
         * short-circuit, the URL tail is validated only if every earlier check passed.
         */
        private boolean validate() {
            boolean valid = customerNameField.validate();
            if (proxySet.isExpanded()) {
                boolean proxyServerValid = proxyServerField.validate();
                boolean proxyPortValid = proxyPortField.validate();
                valid = valid && proxyServerValid && proxyPortValid;
            }
            valid = valid && urlTailField.validate();
            return valid;
        }

        /**
         * In edit mode it writes the name and the URL tail from the form into the stored customer
         * and returns that same object. In create mode it builds a new customer that always has a
         * CustomerConfig. A ProxyInfo is attached only while the proxy fieldset is expanded, and
         * the data source is whatever the combo holds at that moment.
         */
        public DesktopCustomer getCustomer() {
            if (customer != null) {
                customer.setName(customerNameField.getValue());
                String val = UIUtils.getNonNullTrimmedValue(urlTailField);
                customer.setUrlTail(val);
                return customer;
            }
            DesktopCustomer customer = new DesktopCustomer();
            customer.setName(customerNameField.getValue());

            CustomerConfig config = new CustomerConfig();
            customer.setConfig(config);
            if (proxySet.isExpanded()) {
                ProxyInfo proxy = new ProxyInfo();
                proxy.setHost(UIUtils.getNonNullTrimmedValue(proxyServerField));
                // The port is read as an int; validate has already required it to be non-blank
                // when the fieldset is expanded.
                proxy.setPort(proxyPortField.getValue().intValue());
                proxy.setUsername(UIUtils.getNonNullTrimmedValue(proxyUserField));
                proxy.setPassword(UIUtils.getNonNullTrimmedValue(proxyPasswordField));
                config.setProxy(proxy);
            }

            customer.setDataSource(dataSourceCombo.getSimpleValue());

            customer.setUrlTail(UIUtils.getNonNullTrimmedValue(urlTailField));

            return customer;
        }
    }
}
