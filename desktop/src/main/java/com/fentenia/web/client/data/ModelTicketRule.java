/*
 * Wraps a RuleBase so that GXT can show its name, description, id and enabled flag as bean
 * properties. Every getter reads the wrapped rule, so setTicketRule must be called first.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.RuleBase;

import java.io.Serializable;

public class ModelTicketRule implements BeanModelTag, Serializable
{
	private RuleBase _ticketRule;

	public void setTicketRule(RuleBase _ticketRule) {
		this._ticketRule = _ticketRule;
	}

	public RuleBase getTicketRule() {
		return _ticketRule;
	}
	
	public String getName()
	{
		return _ticketRule.getName();
	}
	
	public String getDescription()
	{
		return _ticketRule.getDescription();
	}
	
	public long getID()
	{
		return _ticketRule.getID();
	}
	
	public boolean isEnabled() {
		return _ticketRule.isEnabled();
	}
}
