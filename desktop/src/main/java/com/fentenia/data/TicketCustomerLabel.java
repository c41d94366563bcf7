/*
 * A ticket label that also records a customer ID. The ID is -1 until set and is left out of
 * XStream output, while the inherited label fields stay in it.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * Ticket customer label
 */
@XStreamAlias("label")
@SuppressWarnings("serial")
public class TicketCustomerLabel extends TicketLabel {

    @XStreamOmitField
    private long _customerID = -1;

    public void setCustomerID(long customerID) {
        _customerID = customerID;
    }

    public long getCustomerID() {
        return _customerID;
    }
}
