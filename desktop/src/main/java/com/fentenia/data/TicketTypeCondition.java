/*
 * Condition whose value type is TicketType, with no members of its own.
 */
package com.fentenia.data;

public class TicketTypeCondition extends Condition<TicketType>
{
    
}
