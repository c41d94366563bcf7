/*
 * Tests one rule condition against a ticket. getSource picks the ticket value named by the
 * condition's property, and isTrue compares it with the condition's value under its comparator. IS
 * and IS_NOT choose a comparison from the value's runtime type. Users and groups match by name,
 * categories by category, types and statuses by ID, numbers by equals, and CC values by membership
 * in the ticket's CC list. The text comparators work on the toString of both sides. Any case that
 * no branch handles ends as false.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * Ticket rule condition such as: ASSIGNED_TO is some user
 */
@SuppressWarnings("unchecked")
public class TicketRuleCondition extends Condition<Serializable> {

    /**
     * @param ticket the ticket that the condition will consult
     * @return true if the condition is true in the ticket
     */
    public boolean isTrue(Ticket ticket) {
        // The value is the condition's target, and the source is the ticket's current value for
        // the condition's property.
        Serializable value = getValue();
        Object source = getSource(ticket);
        switch (getComparator()) {
            case IS:
                // For CC the source is the ticket's CC list, and the value is looked for as one
                // entry in it. Other strings compare by equals, so a null source gives false.
                if (value instanceof String) {
                    if (getProperty() == Ticket.Property.CC) {
                        return isCc((List<String>) source, (value.toString()));
                    }
                    return source != null && source.equals(value);
                } else if (value instanceof Organization) {
                    if (ticket.getCreator() != null) {
                        return ticket.getCreator().inOrganization((Organization) value);
                    }
                } else if (value instanceof Group && source instanceof Group) {
                    return isGroup((Group) source, (Group) value);
                } else if (value instanceof TicketCategorySet && source instanceof TicketCategorySet) {
                    return isCategorySet((TicketCategorySet) source, (TicketCategorySet) value);
                } else if (value instanceof TicketCategoryBase && source instanceof TicketCategoryBase) {
                    return isCategory((TicketCategoryBase) source, (TicketCategoryBase) value);
                } else if (value instanceof TicketStatus && source instanceof TicketStatus) {
                    return isStatus((TicketStatus) source, (TicketStatus) value);
                } else if (value instanceof Number) {
                    return value.equals(source);
                } else if (value instanceof User && source instanceof User) {
                    return isUser((User) source, (User) value);
                } else if (value instanceof TicketType && source instanceof TicketType) {
                    return isType((TicketType) source, (TicketType) value);
                }

                // Value types not matched above, or a source of another type, end here and give
                // false.
                break;

            // IS_NOT mirrors IS with each test negated. A mismatched source type or a missing
            // creator still gives false rather than true.
            case IS_NOT:
                if (value instanceof String) {
                    if (getProperty() == Ticket.Property.CC) {
                        return !isCc((List<String>) source, (value.toString()));
                    }
                    // Unlike IS, a null source counts as not equal, and it compares source.toString()
                    // to the value.
                    return source == null || !source.toString().equals(value);
                } else if (value instanceof Organization) {
                    if (ticket.getCreator() != null) {
                        return !ticket.getCreator().inOrganization((Organization) value);
                    }
                } else if (value instanceof Group && source instanceof Group) {
                    return !isGroup((Group) source, (Group) value);
                } else if (value instanceof TicketCategorySet && source instanceof TicketCategorySet) {
                    return !isCategorySet((TicketCategorySet) source, (TicketCategorySet) value);
                } else if (value instanceof TicketCategoryBase && source instanceof TicketCategoryBase) {
                    return !isCategory((TicketCategoryBase) source, (TicketCategoryBase) value);
                } else if (value instanceof TicketStatus && source instanceof TicketStatus) {
                    return !isStatus((TicketStatus) source, (TicketStatus) value);
                } else if (value instanceof TicketType && source instanceof TicketType) {
                    return !isType((TicketType) source, (TicketType) value);
                } else if (value instanceof User && source instanceof User) {
                    return !isUser((User) source, (User) value);
                } else if (value instanceof Number) {
                    return !value.equals(source);
                }
                break;

            case STARTS_WITH:
                // Both sides are compared as toString, and the result is false when either side is
                // null. For example, source "Printer down" STARTS_WITH "Print" is true.
                return source != null && value != null && source.toString().startsWith(value.toString());

            case ENDS_WITH:
                return source != null && value != null && source.toString().endsWith(value.toString());

            // Both sides are compared by intValue, so fractions are cut off. A value of 2.9 acts
            // as 2, so a source of 2 LT 2.9 is false. A non-numeric value gives false.
            case LT:
                if (value instanceof Number) {
                    return (((Number) source).intValue() < ((Number) value).intValue());
                }
                break;

            case GT:
                if (value instanceof Number) {
                    return (((Number) source).intValue() > ((Number) value).intValue());
                }
                break;

            case CONTAINS:
                return source != null && value != null && source.toString().contains(value.toString());

            case DOES_NOT_CONTAINS:
                // Also gives false, not true, when either side is null.
                return source != null && value != null && !source.toString().contains(value.toString());
        }

        return false;
    }

    /**
     * Returns false for a null or empty list. Otherwise returns true when an entry equals cc
     * exactly, case included.
     */
    private boolean isCc(List<String> ccs, String cc) {
        if (ccs == null || ccs.size() == 0) {
            return false;
        }

        for (String c : ccs) {
            if (c.equals(cc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Users match by name with String equals, so case matters.
     */
    private boolean isUser(User user1, User user2) {
        return user1 != null && user2 != null
                && user1.getName().equals(user2.getName());
    }

    /**
     * Types, like statuses below, match by ID alone.
     */
    private boolean isType(TicketType type1, TicketType type2) {
        return type1 != null && type2 != null
                && type1.getID() == type2.getID();
    }

    private boolean isStatus(TicketStatus status1, TicketStatus status2) {
        return status1 != null && status2 != null
                && status1.getID() == status2.getID();
    }

    /**
     * A set matches only when both its category pair and its subcategory pair match. A null
     * subcategory on either side makes the result false, because isCategory needs both sides
     * non-null.
     */
    private boolean isCategorySet(TicketCategorySet set1, TicketCategorySet set2) {
        if (set1 == null || set2 == null) {
            return false;
        }

        return (isCategory(set1.getTicketCategory(), set2.getTicketCategory()))
                && (isCategory(set1.getTicketSubCategory(), set2.getTicketSubCategory()));
    }

    /**
     * Compares the getCategory result of each side with equals. Returns false if either category
     * object is null.
     */
    private boolean isCategory(TicketCategoryBase category1, TicketCategoryBase category2) {
        return category1 != null && category2 != null
                && category1.getCategory().equals(category2.getCategory());
    }

    /**
     * Groups match by name with String equals.
     */
    private boolean isGroup(Group group1, Group group) {
        return group1 != null
                && (group1.getName().equals(group.getName()));
    }

    /**
     * ASSIGNED_TO returns one of the assigned users: the one the condition names when the ticket
     * has it, else any of them, or null when there is none. CREATOR returns the name String, or
     * null when there is no creator.
     */
    private Object getSource(Ticket ticket) {
        switch (getProperty()) {
            case CREATOR:
                return ticket.getCreator() == null ? null : ticket.getCreator().getName();
            case ASSIGNED_TO:
                User assignee = null;
                if (ticket.getAssignTechs() != null) {
                    for (User tech : ticket.getAssignTechs()) {
                        // The first tech is kept as a fallback, and a later tech replaces it only
                        // when its name matches the condition's user. With techs A and B and value
                        // B, the result is B. With value C, the result is A.
                        if (assignee == null || (getValue() instanceof User && isUser(tech, (User) getValue()))) {
                            assignee = tech;
                        }
                    }
                }
                return assignee;
            case CATEGORY:
                return ticket.getCategory();
            // Returns the list itself. IS and IS_NOT test it with isCc, while the text comparators
            // use the list's toString.
            case CC:
                return ticket.getCcs();
            case GROUP:
                return ticket.getGroup();
            case DESCRIPTION:
                return ticket.getDescription();
            case PRIORITY:
                return ticket.getPriority();
            case REQUEST_TYPE:
                return ticket.getType();
            // Builds a new set from the ticket's category and subcategory so isCategorySet can
            // compare them as a pair.
            case SUB_CATEGORY:
                TicketCategorySet set = new TicketCategorySet();
                set.setTicketCategory(ticket.getCategory());
                set.setTicketSubCategory(ticket.getSubCategory());
                return set;
            case SUBJECT:
                return ticket.getSubject();
            case STATUS:
                return ticket.getStatus();
            case FROM:
                return ticket.getFrom();
            case TO:
                return ticket.getMailBox();
        }

        // Properties with no case above give a null source.
        return null;
    }
}
