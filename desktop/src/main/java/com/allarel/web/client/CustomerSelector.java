/*
 * Shows a paged, single-selection grid of all customers and exposes the selected one. The RpcProxy
 * fetches a page from the main service, and the PagingReader wraps each returned Customer in a
 * CustomerModel. The paging toolbar is bound to the same loader and drives reloads, starting at
 * the first page when load() is called. Clicking a name opens a modal details window; the login
 * column renders a link built from the customer's URL tail.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.CustomerConfig;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomerSelector extends ContentPanel {

    /**
     * Created at field initialization so the constructor can set its refresh text before
     * createCustomersGrid binds it to the loader.
     */
    private PagingToolBar _customerGridPagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
    private Grid<CustomerModel> _customerGrid;

    public CustomerSelector () {
        UIUtils.setRefreshButtonText(_customerGridPagingToolBar);
        setHeaderVisible(false);
        setBodyBorder(false);
        setLayout(new FitLayout());

        setScrollMode(Style.Scroll.AUTO);
        buildUI();
        setBottomComponent(_customerGridPagingToolBar);
    }

    private Grid<CustomerModel> createCustomersGrid() {
        RpcProxy<PagingList> proxy = new RpcProxy<PagingList>() {
            protected void load(Object config, final AsyncCallback<PagingList> asyncCallback) {
                // Success and failure are both forwarded to the loader after LogoutCallback's own handling.
                ServiceProvider.getInstance().getMainService().getAllCustomers((PagingLoadConfig) config, new LogoutCallback<PagingList>() {
                    @Override
                    public void doSuccess (PagingList pagingList) {
					    asyncCallback.onSuccess(pagingList);
                    }

                    @Override
                    public void onFailure (Throwable caught) {
                        super.onFailure(caught);
                        // Forwarding the failure lets the loader report the load as failed instead
                        // of leaving the page request pending.
                        asyncCallback.onFailure(caught);
                    }
                });
            }
        };

        // The reader casts every returned item to Customer, so the service must return Customer
        // objects in each page.
        BasePagingLoader loader = new BasePagingLoader<PagingLoadResult<CustomerModel>>(proxy, new PagingReader<CustomerModel>() {
            @Override
            public CustomerModel getModelByObject(Serializable obj) {
                return new CustomerModel((Customer) obj);
            }
        });

        ListStore<CustomerModel> store = new ListStore<CustomerModel>(loader);
        final CheckBoxSelectionModel<CustomerModel> cbsm = new CheckBoxSelectionModel<CustomerModel>();
        // A checkbox column with SINGLE mode still allows at most one selected customer, which
        // getCustomer relies on.
        cbsm.setSelectionMode(Style.SelectionMode.SINGLE);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(cbsm.getColumn());
        HyperlinkColumnConfig nameColumn = new HyperlinkColumnConfig(CustomerModel.CUSTOMER_NAME_FIELD, AppGlobal.getConstants().customer_name(), 150) {
            @Override
            public void linkClicked(GridEvent event) {
                // The row index refers to the store of the currently loaded page, so it picks the
                // clicked customer on that page.
                final CustomerModel cm = (CustomerModel) event.getGrid().getStore().getAt(event.getRowIndex());
                // The cast requires loaded customers to be DesktopCustomer instances; their config
                // may be null, in which case the details panel gets a null proxy.
                DesktopCustomer customer = (DesktopCustomer) cm.getCustomer();
                Window w = new Window();
                w.setWidth(520);
                w.setAutoHeight(true);
                w.setModal(true);
                w.setHeadingHtml(AppGlobal.getConstants().customer_details());
                w.setLayout(new FitLayout());
                CustomerConfig config = customer.getConfig();
                ProxyInfo proxy = null;
                if (config != null)
                    proxy = config.getProxy();
                w.add((Widget) new CustomerDetailsPanel(customer, proxy));
                w.show();

            }
        };

        configs.add(nameColumn);

        ColumnConfig timeColumn = new ColumnConfig("time", AppGlobal.getConstants().create_time(), 150);
        timeColumn.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(timeColumn);

        ColumnConfig configLogin = new ColumnConfig("login", AppGlobal.getConstants().customer_login_url(), 350);
        configLogin.setRenderer(new GridCellRenderer<CustomerModel>() {
            public Object render(CustomerModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<CustomerModel> customerModelListStore, Grid<CustomerModel> customerModelGrid) {
                Customer customer = model.getCustomer();
                // The link is rebuilt from the URL header and the customer's URL tail, not taken
                // from the "login" property set in CustomerModel.
                String loginUrl = AppGlobal.createCustomerUrlHeader() + customer.getUrlTail();
                return "<a href=\"" + loginUrl + "\">" + loginUrl + "</a></div>";
            }
        });
         
        configs.add(configLogin);

        ColumnModel cm = new ColumnModel(configs);
        // Binding makes the toolbar's paging and refresh buttons drive the same loader the store
        // uses.
        _customerGridPagingToolBar.bind(loader);

        _customerGrid = new Grid<CustomerModel>(store, cm);
        _customerGrid.setSelectionModel(cbsm);
        // Both the selection model and the name column are registered as plugins so they receive
        // grid events; without the second, linkClicked would not be called.
        _customerGrid.addPlugin(cbsm);
        _customerGrid.addPlugin(nameColumn);
        _customerGrid.setAutoExpandColumn(CustomerModel.CUSTOMER_NAME_FIELD);
        _customerGrid.setLoadMask(true);
        return _customerGrid;
    }


    private void buildUI() {
        add(createCustomersGrid());
    }

    public void load() {
        // Loads the first page with the toolbar's page limit; calling it again reloads from the
        // start.
        _customerGridPagingToolBar.first();
    }
    
    /**
     * Returns null when nothing is selected; otherwise the single selected row's customer.
     */
    public Customer getCustomer () {
        if (_customerGrid.getSelectionModel().getSelectedItems().size() == 0)
            return null;
        CustomerModel customerModel = _customerGrid.getSelectionModel().getSelectedItem();
        return customerModel.getCustomer();
    }
}
