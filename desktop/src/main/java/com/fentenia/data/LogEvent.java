package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One line of the event log.
 */
public class LogEvent implements Serializable {

    private Date _date;
    private User _user;
    private String _action;
    private String _description;
    private String _summary;

    public LogEvent() {
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public User getUser() {
        return _user;
    }

    public void setUser(User user) {
        _user = user;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getSummary() {
        return _summary;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

}
