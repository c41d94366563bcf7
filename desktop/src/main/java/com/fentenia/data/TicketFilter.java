/*
 * Holds the choices that narrow a ticket list: string keys naming preset filters and filter kinds,
 * plus arrays of statuses, priorities, marks, types and assigned users, and a super flag. The
 * class only stores these values; none of its methods reads or combines them.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Ticket filter
 */
@SuppressWarnings("serial")
public class TicketFilter implements Serializable {

    /**
     * These two name the kinds of filter: a preset chosen by one of the keys below, or a label.
     */
    public static final String FILTER_TYPE_KEY = "filter";
    public static final String FILTER_TYPE_LABEL = "label";
    /**
     * The preset keys are plain strings, so callers must compare them with equals and not with ==.
     */
    public static final String FILTER_ALL = "all";
    public static final String FILTER_UNCLOSED = "unclosed";
    public static final String FILTER_ASSIGNED_TO_ME = "assigned_to_me";
    public static final String FILTER_CREATED_BY_MYSELF = "created_by_myself";
    public static final String FILTER_SOLVED = "solved";
    public static final String FILTER_CLOSED = "closed";
    public static final String FILTER_NOT_ASSIGNED = "not_assigned";
    public static final String FILTER_OPEN = "open";
    public static final String FILTER_ON_HOLD = "on_hold";
    public static final String FILTER_LAST_WEEK = "last_week";
    public static final String FILTER_LAST_MONTH = "last_month";
    public static final String FILTER_PROBLEM = "problem";
    public static final String FILTER_TASK = "task";
    public static final String FILTER_INCIDENT = "incident";
    public static final String FILTER_REQUEST = "request";
    public static final String FILTER_NON_TICKET = "non_ticket";
    public static final String FILTER_SPAM = "spam";
    public static final String FILTER_TRASH = "trash";
    /**
     * Holds the same text as FILTER_TYPE_LABEL, so the two compare equal with equals.
     */
    public static final String FILTER_LABEL = "label";

    /**
     * Each array is stored as given, not copied, and stays null until its setter is called.
     */
    private short[] _statuses;
    private short[] _priorities;
    private short[] _marks;
    private short[] _types;
    private User[] _assigns;
    private boolean _super = false;

    public void setStatues(short[] statuses) {
        _statuses = statuses;
    }

    public short[] getStatuses() {
        return _statuses;
    }

    public void setPriorities(short[] priorities) {
        _priorities = priorities;
    }

    public short[] getPriorities() {
        return _priorities;
    }

    public void setMarks(short[] marks) {
        _marks = marks;
    }

    public short[] getMarks() {
        return _marks;
    }

    public void setTypes(short[] types) {
        _types = types;
    }

    public short[] getTypes() {
        return _types;
    }

    public void setAssigns(User[] assigns) {
        _assigns = assigns;
    }

    public User[] getAssigns() {
        return _assigns;
    }

    public void setSuper(boolean isSuper) {
        _super = isSuper;
    }

    public boolean isSuper() {
        return _super;
    }
}
