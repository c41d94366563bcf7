/*
 * Records one change event on a ticket: the action, who did it, when, and the ticket status at
 * that point. It also keeps a list of per-property items that hold old and new values. An action
 * arrives either as the enum or as its stored name, and setAction(String) maps the name back to
 * the enum. getHistoryItem searches the item list for the entry that covers a given property.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Ticket history
 */
@SuppressWarnings("serial")
public class TicketHistory implements Serializable {

    /**
     * Each constant carries the short name used when the action is stored as text. ADD_COMMENT
     * uses "comment" rather than its own constant name.
     */
    public enum Action {

        CREATE("create"),
        UPDATE("update"),
        ADD_COMMENT("comment"),
        DEL_COMMENT("del_comment"),
        UPDATE_COMMENT("update_comment"),
        SYSTEM("system"),
        RULE("rule");
        private String _name;

        Action(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }
    private long _id = -1;
    private long _ticketId = -1;
    private Ticket.Property _property;
    private short _status;
    private User _operator;
    private Date _date;
    private Action _action;
    private List<TicketHistoryItem> _historyItems;

    public void setId(long id) {
        _id = id;
    }

    public long getId() {
        return _id;
    }

    public void setTicketId(long ticketId) {
        _ticketId = ticketId;
    }

    public long getTicketId() {
        return _ticketId;
    }

    /**
     * Compares act with each constant's name in turn. For example, setAction("comment") gives
     * ADD_COMMENT. An unknown name or null matches nothing and leaves the earlier action in place,
     * so setAction("delete") changes nothing.
     */
    public void setAction(String act) {
        if (Action.CREATE.getName().equals(act)) {
            _action = Action.CREATE;
        } else if (Action.UPDATE.getName().equals(act)) {
            _action = Action.UPDATE;
        } else if (Action.ADD_COMMENT.getName().equals(act)) {
            _action = Action.ADD_COMMENT;
        } else if (Action.DEL_COMMENT.getName().equals(act)) {
            _action = Action.DEL_COMMENT;
        } else if (Action.UPDATE_COMMENT.getName().equals(act)) {
            _action = Action.UPDATE_COMMENT;
        } else if (Action.SYSTEM.getName().equals(act)) {
            _action = Action.SYSTEM;
        } else if (Action.RULE.getName().equals(act)) {
            _action = Action.RULE;
        }
    }

    public void setAction(Action action) {
        _action = action;
    }

    public Action getAction() {
        return _action;
    }

    public void setOperator(User operator) {
        _operator = operator;
    }

    public User getOperator() {
        return _operator;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    public void setStatus(short status) {
        _status = status;
    }

    /**
     * Narrows the long to short by cast, which keeps only the low 16 bits, so 65537 is stored as
     * 1.
     */
    public void setStatus(long status) {
        _status = (short) status;
    }

    public short getStatus() {
        return _status;
    }

    /**
     * Stores the list as given, so later changes the caller makes to it show here.
     */
    public void setHistoryItems(List<TicketHistoryItem> historyItems) {
        _historyItems = historyItems;
    }

    public void setProperty(Ticket.Property property) {
        _property = property;
    }

    public Ticket.Property getProperty() {
        return _property;
    }

    public List<TicketHistoryItem> getHistoryItems() {
        return _historyItems;
    }

    /**
     * Returns the first item whose property is the same enum constant, compared with ==. Returns
     * null when no item matches or the list is null.
     */
    public TicketHistoryItem getHistoryItem(Ticket.Property property) {
        TicketHistoryItem item;

        if (_historyItems != null) {
            for (Iterator<TicketHistoryItem> iter = _historyItems.iterator(); iter.hasNext();) {
                item = iter.next();
                if (item.getProperty() == property) {
                    return item;
                }
            }
        }

        return null;
    }
}
