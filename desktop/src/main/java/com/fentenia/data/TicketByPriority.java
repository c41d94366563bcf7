/*
 * Pairs a ticket count with a priority value stored as a short.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketByPriority implements Serializable {

	private int _number;
	private short _priority;
	
	public void setNumber(int num){
		_number = num;
	}
	
	public int getNumber(){
		return _number;
	}
	
	public void setPriority(short priority){
		_priority = priority;
	}
	
	public short getPriority(){
		return _priority;
	}
}
