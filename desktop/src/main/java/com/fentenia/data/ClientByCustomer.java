package com.fentenia.data;

import java.io.Serializable;

/**
 * Number of clients (end users) of one customer.
 */
public class ClientByCustomer implements Serializable {

    private Customer _customer;
    private int _number;

    public ClientByCustomer() {
    }

    public Customer getCustomer() {
        return _customer;
    }

    public void setCustomer(Customer customer) {
        _customer = customer;
    }

    public int getNumber() {
        return _number;
    }

    public void setNumber(int number) {
        _number = number;
    }

}
