/*
 * Holds a URL tail and lazily loads the matching Customer and its AccountOwner through DaoManager,
 * caching each non-null result. getOwner loads the customer first, so urlTail must be set before
 * either getter is called, and changing it later does not refresh cached values.
 */
package com.fentenia.server.billing;

import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.server.DaoManager;

import java.io.Serializable;

public class Order implements Serializable {
    private String urlTail;
    private Customer customer;
    private AccountOwner owner;

    public Customer getCustomer() {
        if (customer == null) {
            customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(urlTail);
        }
        return customer;
    }

    public AccountOwner getOwner() {
        if (owner == null) {
            owner = DaoManager.getInstance().getPrefDao(getCustomer().getId()).getAccountOwner();
        }
        return owner;
    }


    public String getUrlTail() {
        return urlTail;
    }

    public void setUrlTail(String urlTail) {
        this.urlTail = urlTail;
    }
}
