/*
 * Holds one step a ticket rule applies, namely the kind of change and the value to use, and
 * performs it on a ticket. The value is stored as Serializable and perform casts it to the type
 * each action expects. The value set must therefore match the action.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ticket rule action
 */
@SuppressWarnings("serial")
public class TicketRuleAction implements Serializable {

    public enum Action {

        ASSIGN_TO,
        SET_GROUP,
        SET_PRIORITY,
        SET_CATEGORY,
        SET_STATUS,
        SET_TICKET_TYPE,
        SET_LABEL,
        MOVE_TO,
        SEND_EMAIL
    }
    private Action _action;
    private Serializable _value;

    public void setAction(Action action) {
        _action = action;
    }

    public Action getAction() {
        return _action;
    }

    public void setValue(Serializable value) {
        _value = value;
    }

    public Serializable getValue() {
        return _value;
    }

    /**
     * Perform ticket rule action
     */
    public void perform(Ticket ticket) {
        if (ticket == null) {
            return;
        }

        // Each case casts _value to its own type: User for ASSIGN_TO, Group, Short for priority
        // and MOVE_TO, TicketCategorySet, TicketStatus, TicketType or TicketLabel. A value of
        // another type throws ClassCastException.
        switch (_action) {
            case ASSIGN_TO:
                ticket.addAssignTech((User) _value);
                break;

            case SET_GROUP:
                ticket.setGroup((Group) _value);
                break;

            case SET_PRIORITY:
                ticket.setPriority((Short) _value);
                break;

            // Sets the category and the subcategory together from one set.
            case SET_CATEGORY: {
                TicketCategorySet set = (TicketCategorySet) _value;
                ticket.setCategory(set.getTicketCategory());
                ticket.setSubCategory(set.getTicketSubCategory());
                break;
            }

            case SET_STATUS:
                ticket.setStatus((TicketStatus) _value);
                break;

            case SET_TICKET_TYPE:
                ticket.setType((TicketType) _value);
                break;

            // Replaces the ticket's labels with a new list that holds only this label.
            case SET_LABEL: {
                TicketLabel label = (TicketLabel) _value;
                ArrayList<TicketLabel> labels = new ArrayList<TicketLabel>();
                labels.add(label);
                ticket.setLabels(labels);
                break;
            }

            case MOVE_TO:
                ticket.setMarkAs((Short) _value);
                break;

            // SEND_EMAIL and any other action change nothing here.
            default:
                break;
        }
    }

    /**
     * Gives text such as " action: SET_PRIORITY value: 2", with a leading space.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" action: ").append(_action);
        sb.append(" value: ").append(_value);
        return sb.toString();
    }
}
