/*
 * Common state of a rule: ids, name, description, an enabled flag, and AND/OR Criteria for
 * combining its TicketRuleCondition array. It also holds a TicketRule.Trigger, a priority and a
 * short type code. Subclasses set the type code and trigger; SLARule, for example, does so in its
 * constructor. Rules compare equal by ID alone.
 */
package com.fentenia.data;

import java.io.Serializable;

public class RuleBase implements Serializable
{
	/**
	 * Values stored in _type; setType accepts any short, not only these.
	 */
	public static final short TYPE_NORMAL = 1;
	public static final short TYPE_NOTIFICATION = 2;
	public static final short TYPE_SLA = 3;
	public static final short TYPE_EMAIL_PARSER = 4;

	/**
	 * How the conditions are combined; new rules use AND.
	 */
	public static enum Criteria
	{
		AND, OR
	}

	/**
	 * Both ids stay -1 until set.
	 */
	private long _id = -1;
	private long _customerID = -1;
	private String _name;
	private String _description;
	private boolean _enabled;
	private Criteria _criteria = Criteria.AND;
	private TicketRule.Trigger _trigger;
	/**
	 * Protected so subclasses can read or fill the conditions directly; null until set.
	 */
	protected TicketRuleCondition[] _ticketRuleConditions;
	/**
	 * Defaults to 0. The enabled flag defaults to false, so a new rule stays disabled until
	 * setEnabled(true).
	 */
	private short _priority;
	private short _type = TYPE_NORMAL; //Always NORMAL by default

	public void setID(long ruleID)
	{
		_id = ruleID;
	}

	public long getID()
	{
		return _id;
	}

	public void setCustomerID(long customerID)
	{
		_customerID = customerID;
	}

	public long getCustomerID()
	{
		return _customerID;
	}

	public short getType()
	{
		return _type;
	}

	public void setType(short type)
	{
		_type = type;
	}

	public void setName(String ruleName)
	{
		_name = ruleName;
	}

	public String getName()
	{
		return _name;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public String getDescription()
	{
		return _description;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	public void setCriteria(Criteria criteria)
	{
		_criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return _criteria;
	}

	public TicketRule.Trigger getTrigger()
	{
		return _trigger;
	}

	public void setTrigger(TicketRule.Trigger trigger)
	{
		_trigger = trigger;
	}

	public void setTicketRuleConditions(
			TicketRuleCondition[] ticketRuleCondition)
	{
		_ticketRuleConditions = ticketRuleCondition;
	}

	public TicketRuleCondition[] getTicketRuleConditions()
	{
		return _ticketRuleConditions;
	}

	public short getPriority()
	{
		return _priority;
	}

	public void setPriority(short priority)
	{
		_priority = priority;
	}

	/**
	 * Matches any RuleBase, subclasses included, that has the same ID; instanceof yields false for
	 * null. Two new rules both at ID -1 compare equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof RuleBase) && (((RuleBase) o).getID() == getID());
	}
}
