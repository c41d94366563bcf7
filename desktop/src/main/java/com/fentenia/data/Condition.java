package com.fentenia.data;

import java.io.Serializable;

/**
 * One test on a ticket property: the property, how it is compared and the value it is compared
 * with. Ticket views, searches, report series and rules are lists of these. The subclasses fix
 * the kind of value, which picks how a search turns the condition into SQL.
 */
public class Condition<T> implements Serializable {

    /**
     * How the property is compared with the value. The CHANGED and COMMENT kinds test what an
     * update did to the ticket rather than the ticket itself.
     */
    public static enum Comparator {
        IS, IS_NOT, GE, GT, LE, LT,
        CONTAINS, DOES_NOT_CONTAINS, STARTS_WITH, ENDS_WITH,
        CHANGED, NOT_CHANGED, CHANGED_TO, NOT_CHANGED_TO, CHANGED_FROM, NOT_CHANGED_FROM,
        COMMENT_ADDED, COMMENT_DELETED,
        COMMENT_ADDED_BY, COMMENT_DELETED_BY, COMMENT_NOT_ADDED_BY, COMMENT_NOT_DELETED_BY,
        COMMENT_ADDED_AND_CONTAINS, COMMENT_ADDED_AND_DOES_NOT_CONTAIN,
        COMMENT_ADDED_AND_BEGINS_WITH, COMMENT_ADDED_AND_ENDS_WITH,
        COMMENT_DELETED_AND_CONTAINS, COMMENT_DELETED_AND_DOES_NOT_CONTAIN,
        COMMENT_DELETED_AND_BEGINS_WITH, COMMENT_DELETED_AND_ENDS_WITH
    }

    /**
     * A condition on a number: priority, status, type or an id.
     */
    public static class NumberCondition extends Condition<Number> {
        public NumberCondition() {
        }
    }

    /**
     * A condition on a text such as the subject or the description.
     */
    public static class StringCondition extends Condition<String> {
        public StringCondition() {
        }
    }

    private Ticket.Property _property;
    private Comparator _comparator;
    private T _value;

    public Condition() {
    }

    public Ticket.Property getProperty() {
        return _property;
    }

    public void setProperty(Ticket.Property property) {
        _property = property;
    }

    public Comparator getComparator() {
        return _comparator;
    }

    public void setComparator(Comparator comparator) {
        _comparator = comparator;
    }

    public T getValue() {
        return _value;
    }

    public void setValue(T value) {
        _value = value;
    }
}
