package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ticket rules test each ticket through TicketRuleCondition, whose property, comparator and value
 * come from Condition.
 */
public class ConditionTest
{
    private static TicketRuleCondition rule(Ticket.Property property, Condition.Comparator comparator, java.io.Serializable value)
    {
        TicketRuleCondition condition = new TicketRuleCondition();
        condition.setProperty(property);
        condition.setComparator(comparator);
        condition.setValue(value);
        return condition;
    }

    @Test
    public void subjectContainsMatchesOnlyTicketsHoldingTheText()
    {
        TicketRuleCondition condition = rule(Ticket.Property.SUBJECT, Condition.Comparator.CONTAINS, "printer");
        Ticket ticket = new Ticket();
        ticket.setSubject("The printer is jammed");
        assertTrue(condition.isTrue(ticket));
        ticket.setSubject("Password reset");
        assertFalse(condition.isTrue(ticket));
    }

    @Test
    public void groupIsMatchesByGroupName()
    {
        Group rule = new Group();
        rule.setName("network");
        TicketRuleCondition condition = rule(Ticket.Property.GROUP, Condition.Comparator.IS, rule);

        Group sameName = new Group();
        sameName.setID(7);
        sameName.setName("network");
        Ticket ticket = new Ticket();
        ticket.setGroup(sameName);
        assertTrue(condition.isTrue(ticket));

        Group other = new Group();
        other.setName("desktop");
        ticket.setGroup(other);
        assertFalse(condition.isTrue(ticket));
        assertTrue(rule(Ticket.Property.GROUP, Condition.Comparator.IS_NOT, rule).isTrue(ticket));
    }

    @Test
    public void priorityIsMatchesTheSameNumber()
    {
        TicketRuleCondition condition = rule(Ticket.Property.PRIORITY, Condition.Comparator.IS, Short.valueOf((short) 2));
        Ticket ticket = new Ticket();
        ticket.setPriority((short) 2);
        assertTrue(condition.isTrue(ticket));
        ticket.setPriority((short) 1);
        assertFalse(condition.isTrue(ticket));
    }

    @Test
    public void creatorConditionsHoldOrFailOnATicketWithoutCreator()
    {
        Ticket ticket = new Ticket();
        assertTrue(rule(Ticket.Property.CREATOR, Condition.Comparator.IS_NOT, "bob").isTrue(ticket));
        assertFalse(rule(Ticket.Property.CREATOR, Condition.Comparator.IS, "bob").isTrue(ticket));
    }

    @Test
    public void assignedToMatchesAnyOfTheTicketsAssigneesByName()
    {
        User alice = new User();
        alice.setId(11);
        alice.setName("alice");
        User bob = new User();
        bob.setId(12);
        bob.setName("bob");
        // the value as the rule editor stores it: the user picked from the list
        User picked = new User();
        picked.setId(12);
        picked.setName("bob");
        User carol = new User();
        carol.setName("carol");
        Ticket ticket = new Ticket();
        ticket.addAssignTech(alice);
        ticket.addAssignTech(bob);
        assertTrue(rule(Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS, picked).isTrue(ticket));
        assertFalse(rule(Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS_NOT, picked).isTrue(ticket));
        assertFalse(rule(Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS, carol).isTrue(ticket));
        assertTrue(rule(Ticket.Property.ASSIGNED_TO, Condition.Comparator.IS_NOT, carol).isTrue(ticket));
    }

    @Test
    public void storedSlaAndCreatedOrUpdatedTriggersAreReadBack()
    {
        assertEquals(TicketRule.Trigger.SLA, TicketRule.Trigger.valueOf((short) 2));
        assertEquals(TicketRule.Trigger.CREATED_OR_UPDATED, TicketRule.Trigger.valueOf((short) 99));
    }
}
