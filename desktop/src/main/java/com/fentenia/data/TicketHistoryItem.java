/*
 * Holds one property's before and after values within a history entry. It is tied to that entry by
 * a history ID, which stays -1 until set.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Ticket history item
 */
@SuppressWarnings("serial")
public class TicketHistoryItem implements Serializable {

    private long _historyId = -1;
    /**
     * Free text kept apart from TicketHistory.Action. Nothing here checks it against that enum's
     * names.
     */
    private String _act;
    private Ticket.Property _property;
    private Serializable _oldValue;
    private Serializable _newValue;

    public void setHistoryId(long historyId) {
        _historyId = historyId;
    }

    public long getHistoryId() {
        return _historyId;
    }

    public void setAct(String act) {
        _act = act;
    }

    public String getAct() {
        return _act;
    }

    public void setProperty(Ticket.Property property) {
        _property = property;
    }

    public Ticket.Property getProperty() {
        return _property;
    }

    /**
     * The String overloads write the same fields as the Serializable ones, so either call gives
     * the same stored value.
     */
    public void setOldValue(String oldValue) {
        _oldValue = oldValue;
    }

    public void setOldValue(Serializable oldValue) {
        _oldValue = oldValue;
    }

    public Serializable getOldValue() {
        return _oldValue;
    }

    public void setNewValue(String newValue) {
        _newValue = newValue;
    }

    public void setNewValue(Serializable newValue) {
        _newValue = newValue;
    }

    public Serializable getNewValue() {
        return _newValue;
    }
}
