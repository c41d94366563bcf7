package com.fentenia.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Notifications set up by the MSP manager for all customers, keyed by language.
 */
public class GlobalNotification implements Serializable {

    private Map<String, EmailNotification> _customerCreatedNotifications;

    public GlobalNotification() {
    }

    public Map<String, EmailNotification> getCustomerCreatedNotifications() {
        return _customerCreatedNotifications;
    }

    public void setCustomerCreatedNotifications(Map<String, EmailNotification> customerCreatedNotifications) {
        _customerCreatedNotifications = customerCreatedNotifications;
    }

}
