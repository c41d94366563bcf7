package com.fentenia.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;

/**
 * A subscription order of a hosted customer as reported by the payment provider: the edition
 * bought, the number of agents, and the links to the invoice and to the subscription page.
 */
public class AccountOrder implements Serializable, BeanModelTag {

    private long _customerId = -1;
    private String _orderID;
    private String _invoiceUrl;
    private String _subscriptionID;
    private String _subscriptionURL;
    private String _edition;
    private int _agents;
    private Date _date;

    public AccountOrder() {
    }

    public long getCustomerId() {
        return _customerId;
    }

    public void setCustomerId(long customerId) {
        _customerId = customerId;
    }

    public String getOrderID() {
        return _orderID;
    }

    public void setOrderID(String orderID) {
        _orderID = orderID;
    }

    public String getInvoiceUrl() {
        return _invoiceUrl;
    }

    public void setInvoiceUrl(String invoiceUrl) {
        _invoiceUrl = invoiceUrl;
    }

    public String getSubscriptionID() {
        return _subscriptionID;
    }

    public void setSubscriptionID(String subscriptionID) {
        _subscriptionID = subscriptionID;
    }

    public String getSubscriptionURL() {
        return _subscriptionURL;
    }

    public void setSubscriptionUrl(String subscriptionURL) {
        _subscriptionURL = subscriptionURL;
    }

    public String getEdition() {
        return _edition;
    }

    public void setEdition(String edition) {
        _edition = edition;
    }

    public int getAgents() {
        return _agents;
    }

    public void setAgents(int agents) {
        _agents = agents;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }
}
