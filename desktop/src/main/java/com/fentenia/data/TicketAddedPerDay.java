/*
 * Holds a ticket count for one date.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

public class TicketAddedPerDay implements Serializable{

	private int _number;
	private Date _date;
	
	public void setNumber(int number){
		_number = number;
	}
	
	public int getNumber(){
		return _number;
	}
	
	public void setDate(Date date){
		_date = date;
	}
	
	public Date getDate(){
		return _date;
	}
}
