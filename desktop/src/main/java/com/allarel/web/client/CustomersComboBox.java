/*
 * Provides a searchable, paged combo box of the customers available to the current user, seeded
 * with ClientState's current customer as its value. SearchComboBox calls getAllRecords for an
 * unfiltered page or getRecordsByComboBoxValue for typed text, and the reader from getPagingReader
 * wraps each Customer in a CustomerModel. updateCustomersData resyncs the box when the current
 * customer changes elsewhere.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.ui.ClientState;
import com.allarel.user.User;
import com.allarel.web.client.search.PagingReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;

public class CustomersComboBox extends SearchComboBox<Customer> {
    public CustomersComboBox(int pagingSize, boolean enableTriggerAction) {
        super(pagingSize, enableTriggerAction);
        setFieldLabel(AppGlobal.getConstants().customer());
        // A search can start after a single typed character.
        setMinChars(1);
        setDisplayField(CustomerModel.CUSTOMER_NAME_FIELD);
        Customer selectedCustomer = ClientState.getInstance().getCurrentCustomer();
        CustomerModel currentModel = new CustomerModel(selectedCustomer);
        // The current customer's model is put into the store before setValue, so the initial value
        // is one of the box's entries.
        getStore().add(currentModel);
        setValue(currentModel);

    }

    @Override
    public void getAllRecords(PagingLoadConfig config, AsyncCallback<PagingLoadResult<Customer>> asyncCallback) {
        ServiceProvider.getInstance().getMainService().getCustomersByUser(config, asyncCallback);
    }

    @Override
    public void getRecordsByComboBoxValue(String comboBoxValue, PagingLoadConfig config, AsyncCallback<PagingLoadResult<Customer>> asyncCallback) {
        ServiceProvider.getInstance().getSearchService().searchCustomersOfUserByCustomerName((User) ClientState.getInstance().getUser(), comboBoxValue, config, asyncCallback);
    }

    @Override
    public PagingReader<ModelData> getPagingReader() {
        return new PagingReader<ModelData>() {
            @Override
            public CustomerModel getModelByObject(Serializable obj) {
                return new CustomerModel((Customer) obj);
            }
        };
    }

    /**
     * The store is always cleared. Because CustomerModel equality compares ids, a new Select event
     * fires only when the current customer's id differs from the shown one. With the same id, no
     * Select fires and the old value stays.
     */
    public void updateCustomersData() {
        Customer selectedCustomer = ClientState.getInstance().getCurrentCustomer();
        CustomerModel newModel = new CustomerModel(selectedCustomer);
        CustomerModel oldModel = (CustomerModel) getValue();
        getStore().removeAll();
        if (!newModel.equals(oldModel)) {
            getStore().add(newModel);
            setValue(newModel);
            ComponentEvent event = new ComponentEvent(this);
            fireEvent(Events.Select, event);
        }

        // Fired whether or not the customer changed, followed by refresh().
        fireEvent(Events.TriggerClick, new FieldEvent(this));
        refresh();
    }
    
    /**
     * The value is cast to CustomerModel, since every model this box creates is one.
     */
    public Customer getCustomer () {
    	return ((CustomerModel) getValue()).getCustomer();
    }
}
