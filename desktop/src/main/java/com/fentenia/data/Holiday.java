package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A day off in the work calendar; a repeating holiday falls on the same day every year.
 */
public class Holiday implements Serializable {

    private long _id = -1;
    private Date _date;
    private String _description;
    private boolean _repeat;

    public Holiday() {
    }

    public long getID() {
        return _id;
    }

    public void setID(long id) {
        _id = id;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public boolean isRepeat() {
        return _repeat;
    }

    public void setRepeat(boolean repeat) {
        _repeat = repeat;
    }

}
