/*
 * Category that adds a customer ID, left out of XML and starting at -1. Equality and ordering come
 * from the base class and use the name only, so the customer ID plays no part in them.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

public class TicketCategory extends TicketCategoryBase {

	@XStreamOmitField
	private long _customerID = -1L;
	
	public void setCustomerID(long id){
		_customerID = id;
	}
	
	public long getCustomerID(){
		return _customerID;
	}
}
