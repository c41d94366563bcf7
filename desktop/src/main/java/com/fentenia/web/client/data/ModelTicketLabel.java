/*
 * Wraps a TicketLabel as a GXT bean model, exposing its name and whether it is a customer-level
 * label.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;

import java.io.Serializable;

public class ModelTicketLabel implements Serializable, BeanModelTag
{
	private TicketLabel _label;

	public void setTicketLabel(TicketLabel label)
	{
		_label = label;
	}

	public TicketLabel getTicketLabel()
	{
		return _label;
	}
	
	public String getName()
	{
		return _label.getName();
	}
	
	public boolean getGlobal()
	{
		// True only when the wrapped label is a TicketCustomerLabel subtype.
		return _label instanceof TicketCustomerLabel;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null) return false;
		if(!(obj instanceof ModelTicketLabel)) return false;
		// Two wrappers are equal when their wrapped labels are equal by TicketLabel.equals.
		return ((ModelTicketLabel) obj).getTicketLabel().equals(_label);
	}


}
