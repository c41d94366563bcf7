package com.common.client.ui;

import com.common.client.data.Customer;
import com.common.client.data.HostedEdition;
import com.common.client.data.User;

import java.util.HashMap;
import java.util.Map;

public class ClientState {
	/**
	 * Single shared instance for the whole client session; the constructor is private.
	 */
	private final static ClientState _instance = new ClientState();

	private User _user;
	private Customer _currentCustomer;
	private HashMap<String, Object> _properties = new HashMap<String, Object>();
	private CustomerSettings _customerSettings;

	private ClientState() {
	}

	public static ClientState getInstance() {
		return _instance;
	}

	public User getUser() {
		return _user;
	}

	public void setUser(User user) {
		_user = user;
	}

	public Customer getCurrentCustomer() {
		return _currentCustomer;
	}

	public void setCurrentCustomer(Customer currentCustomer) {
		this._currentCustomer = currentCustomer;
	}

	public boolean isRoot() {
		// Throws if no user has been set yet, as does isAdmin.
		return getUser().getRole() == User.ROLE_ROOT;
	}

	public boolean isAdmin() {
		return getUser().getRole() == User.ROLE_ADMIN;
	}

	public void setCustomerSettings(CustomerSettings customerSettings) {
		_customerSettings = customerSettings;
	}

	public CustomerSettings getCustomerSettings() {
		return _customerSettings;
	}

	public void setProperty(String key, Object value) {
		_properties.put(key, value);
	}

	public Object getProperty(String key) {
		return _properties.get(key);
	}

	public boolean isMSPEdition() {
		// String.valueOf turns a missing key into "null", which parses as false, so an absent flag
		// reads as false.
		return Boolean.valueOf(String.valueOf(_properties.get("msp")));
	}

	/**
	 * Values from props replace existing entries with the same key.
	 */
	public void appendProperties(Map<String, String> props) {
		_properties.putAll(props);
	}

	public boolean isLicensed() {
		return Boolean.valueOf(String.valueOf(_properties.get("licensed")));
	}
	
	public boolean isFullyFunctional() {
	    return Boolean.valueOf(String.valueOf(_properties.get("licensed"))) || isMSPEdition();
	}
	
	public boolean demoCheck() {
		return true;
	}

	public boolean binding() {
		return Boolean.valueOf(String.valueOf(_properties.get("binding")));
	}

	public boolean isHostedEdition() {
		// Unlike the other flags this casts to String, so a non-String value under "hosted" throws
		// ClassCastException.
		return _properties != null && Boolean.valueOf((String) _properties.get("hosted"));
	}

	/**
	 * Number of domains allowed for customer
	 * @return
	 */
	public int getMaxDomainMapping() {
		// Needs a current customer to be set; otherwise this throws.
		return HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).getMaxDomainMapping();
	}
	
	/**
	 * Check whether SSL is enabled for a customer.
	 * If not hosted edition, return true
	 * @return
	 */
	public boolean sslEnabled() {
		// Short-circuits: when not hosted, the customer and edition are never looked up, so a
		// missing customer only matters for hosted editions.
		return !getInstance().isHostedEdition()
                || HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).supportSSL();
	}

	/**
	 * Check whether time tracking is enabled for a customer.
	 * If not hosted edition, return true
	 * @return
	 */
	public boolean timeTrackingEnabled() {
		return !getInstance().isHostedEdition()
                || HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).supportTimeTracking();
	}

	/**
	 * Check whether import/export data is enabled for a customer.
	 * If not hosted edition, return true
	 * @return
	 */
    public boolean importExportEnabled() {
        return !getInstance().isHostedEdition()
                || HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).supportDataImportExport();
    }

	/**
	 * Check whether SLA is enabled for a customer.
	 * If not hosted edition, return true
	 * @return
	 */
    public boolean slaEnabled() {
        return !getInstance().isHostedEdition()
                || HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).supportSLA();
    }
    
    /**
     * Check whether import user is enabled for a customer.
     * If not hosted edition, return true
     * @return
     */
    public boolean userImportEnabled() {
        return !getInstance().isHostedEdition()
                || HostedEdition.getEdition(getInstance().getCurrentCustomer().getEdition()).supportUserImport();
    }
}
