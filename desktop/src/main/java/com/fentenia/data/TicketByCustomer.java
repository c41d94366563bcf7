/*
 * Pairs a ticket count with a Customer object.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketByCustomer implements Serializable{

	private int _number;
	private Customer _customer;
	
	public void setNumber(int number){
		_number = number;
	}
	
	public int getNumber(){
		return _number;
	}
	
	public void setCustomer(Customer customer){
		this._customer = customer;
	}
	
	public Customer getCustomer(){
		return _customer;
	}
}
