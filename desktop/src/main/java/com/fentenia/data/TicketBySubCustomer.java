package com.fentenia.data;

import java.io.Serializable;

/**
 * Ticket counts of one sub customer: all its tickets and those assigned to the current user.
 */
public class TicketBySubCustomer implements Serializable {

    private Customer _customer;
    private int _num;
    private int _assignToMe;

    public TicketBySubCustomer() {
    }

    public Customer getCustomer() {
        return _customer;
    }

    public void setCustomer(Customer customer) {
        _customer = customer;
    }

    public int getNum() {
        return _num;
    }

    public void setNum(int num) {
        _num = num;
    }

    public int getAssignToMe() {
        return _assignToMe;
    }

    public void setAssignToMe(int assignToMe) {
        _assignToMe = assignToMe;
    }

    /**
     * @return the customer's name, or null when no customer is set
     */
    public String getCustomerName() {
        return _customer == null ? null : _customer.getName();
    }
}
