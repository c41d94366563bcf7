package com.fentenia.data;

/**
 * A condition on the ticket category.
 */
public class CategoryCondition extends Condition<TicketCategoryBase> {
}
