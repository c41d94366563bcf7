/*
 * Wraps a TicketType as a GXT bean model, with localized names for the request and problem types.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketType;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketType implements Serializable, BeanModelTag
{
	private TicketType _ticketType;

	public void setTicketType(TicketType ticketType) {
		this._ticketType = ticketType;
	}

	public TicketType getTicketType() {
		return _ticketType;
	}
	
	public long getID()
	{
		return _ticketType.getID();
	}
	
	public String getName()
	{
		// Only the ids equal to TicketType.TYPE_REQUEST and TYPE_PROBLEM are localized. Every
		// other type shows its stored name.
		if(_ticketType.getID() == TicketType.TYPE_REQUEST) {
			return AppGlobal.getAppConstants().typeRequest();
		} else if(_ticketType.getID() == TicketType.TYPE_PROBLEM) {
			return AppGlobal.getAppConstants().typeProblem();
		} else {
			return _ticketType.getName();
		}
	}
	
	public boolean getDefault()
	{
		return _ticketType.isDefault();
	}
	
	public boolean getDeleted()
	{
		return _ticketType.isDeleted();
	}
}
