package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * Ticket search condition
 */
@SuppressWarnings("serial")
public class TicketSearchCondition implements Serializable {

    private List<Condition> conditions;

    /**
     * Conditions are combined with AND unless another criteria is set.
     */
    private RuleBase.Criteria criteria = RuleBase.Criteria.AND;

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setCriteria(RuleBase.Criteria criteria) {
        this.criteria = criteria;
    }

    public RuleBase.Criteria getCriteria() {
        return criteria;
    }

    public boolean isEmpty() {
        return conditions == null || conditions.isEmpty();
    }

    /**
     * The length of a sample ticket ID, 16 digits, taken as the fixed length of an ID.
     */
    public static final int TICKET_ID_LENGTH = "1318346694054001".length();

    /**
     * Get the condition ticket ID
     *
     * @return -1 if is not the condition for Ticket ID
     */
    public long getConditionTicketId() {
        // A subject condition made only of digits, with the length of a ticket ID, is taken as a ticket ID

        if (!isEmpty()) {
            String s;

            for (Condition c : conditions) {
                if (c.getProperty() == Ticket.Property.SUBJECT) {
                    s = String.valueOf(c.getValue());
                    // Only all-digit strings of exactly 16 characters are parsed. The first
                    // matching SUBJECT condition wins, and 16 digits always fit in a long.
                    if (s.length() == TICKET_ID_LENGTH && s.matches("^\\d+$")) {
                        return Long.parseLong(s);
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        return String.valueOf(conditions);
    }


}
