/*
 * An attachment that also records the ID of its ticket.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("attachment")
public class TicketAttach extends Attach{
	
	/**
	 * Left out of XML; stays -1 until setTicketId is called.
	 */
	@XStreamOmitField
	private long _ticketId = -1;

	public void setTicketId(long ticketId) {
		this._ticketId = ticketId;
	}

	public long getTicketId() {
		return _ticketId;
	}
}
