package com.fentenia.data;

/**
 * A condition on when a ticket reached a status: the value is a number of days and the status is
 * the status id looked for in the ticket history.
 */
public class HistoryStatusCondition extends Condition<Long> {

    private long _status = -1;

    public HistoryStatusCondition() {
    }

    public long getStatus() {
        return _status;
    }

    public void setStatus(long status) {
        _status = status;
    }
}
