/*
 * Applies a rule to a ticket. When the ticket passes the inherited conditions, combined by the
 * inherited criteria, each of the rule's actions changes the ticket in turn. Trigger says when a
 * rule fires and maps to and from short codes. hasMoveToAction checks for a MOVE_TO action without
 * running the rule.
 */
package com.fentenia.data;

/**
 * Ticket rule
 */
public class TicketRule extends RuleBase {

    /**
     * Rule trigger
     */
    public enum Trigger {
        /**
         * CREATED_OR_UPDATED uses 99, so the codes in use are 0, 1, 2 and 99.
         */
        CREATED_OR_UPDATED((short) 99),
        CREATED((short) 0),
        UPDATED((short) 1),
        SLA((short) 2);

        private short _value = 0;

        Trigger(short value) {
            _value = value;
        }

        public short getValue() {
            return _value;
        }

        /**
         * 0, 1, 2 (SLA) and 99 map to a trigger; any other value returns null.
         */
        public static Trigger valueOf(short value) {
            switch (value) {
                case 0:
                    return CREATED;
                case 1:
                    return UPDATED;
                case 2:
                    return SLA;
                case 99:
                    return CREATED_OR_UPDATED;
            }

            return null;
        }
    }
    private TicketRuleAction[] _ticketRuleActions;

    public void setTicketRuleActions(TicketRuleAction[] tickeRuleAction) {
        _ticketRuleActions = tickeRuleAction;
    }

    public TicketRuleAction[] getTicketRuleActions() {
        return _ticketRuleActions;
    }

    /**
     * Stops at the first MOVE_TO action. Returns false when there are no actions.
     */
    public boolean hasMoveToAction() {
        if (_ticketRuleActions != null) {
            for (TicketRuleAction action : _ticketRuleActions) {
                if (action.getAction() == TicketRuleAction.Action.MOVE_TO) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null ticket is ignored. Actions run in array order, so when two of them set the same
     * property the later one wins.
     */
    public void perform(Ticket ticket) {
        if (ticket == null) {
            return;
        }

        if (meetConditions(ticket)) {
            for (TicketRuleAction ticketRuleAction : _ticketRuleActions) {
                ticketRuleAction.perform(ticket);
            }
        }
    }

    /**
     * AND needs every condition to be true and returns true for an empty list. OR needs one true
     * condition and returns false for an empty list. Any other criteria value gives false.
     */
    private boolean meetConditions(Ticket ticket) {
        Criteria criteria = getCriteria();

        switch (criteria) {
            case AND:
                for (TicketRuleCondition ticketRuleCondition : _ticketRuleConditions) {
                    if (!ticketRuleCondition.isTrue(ticket)) {
                        return false;
                    }
                }
                return true;
            case OR:
                for (TicketRuleCondition ticketRuleCondition : _ticketRuleConditions) {
                    if (ticketRuleCondition.isTrue(ticket)) {
                        return true;
                    }
                }
                return false;
        }

        return false;
    }
}
