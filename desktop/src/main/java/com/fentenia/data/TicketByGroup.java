/*
 * Pairs a ticket count with a Group; the setter is named setGrup.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketByGroup implements Serializable{

	private int _number;
	private Group _group;
	
	public void setNumber(int number){
		_number = number;
	}
	
	public int getNumber(){
		return _number;
	}
	
	public void setGrup(Group group){
		_group = group;
	}
	
	public Group getGroup(){
		return _group;
	}
}
