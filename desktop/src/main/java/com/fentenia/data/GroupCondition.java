package com.fentenia.data;

/**
 * A condition on the group the ticket belongs to.
 */
public class GroupCondition extends Condition<Group> {
}
