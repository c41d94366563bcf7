package com.fentenia.data;

import java.io.Serializable;

/**
 * Progress of an upload into a temporary attachment: bytes received so far out of the total.
 */
public class AttachProgress implements Serializable {

    private long _total;
    private long _completed;

    public AttachProgress() {
    }

    public long getTotal() {
        return _total;
    }

    public void setTotal(long total) {
        _total = total;
    }

    public long getCompleted() {
        return _completed;
    }

    public void setCompleted(long completed) {
        _completed = completed;
    }

}
