/*
 * Wraps a TicketStatus as a GXT bean model, and shows the four built-in status ids with localized
 * names.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketStatus;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketStatus implements Serializable, BeanModelTag
{
	private TicketStatus _ticketStatus;

	public void setTicketStatus(TicketStatus _ticketStatus) {
		this._ticketStatus = _ticketStatus;
	}

	public TicketStatus getTicketStatus() {
		return _ticketStatus;
	}
	
	public long getID()
	{
		return _ticketStatus.getID();
	}
	
	/**
	 * Ids 0 to 3 map to the open, on-hold, solved and closed labels, so id 1 gives statusOnhold().
	 * Any other id falls back to the status's stored name.
	 */
	public String getStatus()
	{
		long id = getID();
		if(id == 0) {
			return AppGlobal.getAppConstants().statusOpen();
		} else if(id == 1) {
			return AppGlobal.getAppConstants().statusOnhold();
		} else if(id == 2) {
			return AppGlobal.getAppConstants().statusSolved();
		} else if(id == 3) {
			return AppGlobal.getAppConstants().statusClosed();
		} else {
			return _ticketStatus.getName();
		}
	}
}
