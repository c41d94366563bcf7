/*
 * Holds a ticket count for one category, stored as a numeric ID and a name.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketByCategory implements Serializable{

	private int _number;
	/**
	 * Stays -1 until setCategoryId is called; the name is stored separately and is not derived
	 * from it.
	 */
	private long _cid = -1;
	private String _category;
	
	public void setNumber(int num){
		_number = num;
	}
	
	public int getNumber(){
		return _number;
	}
	
	public void setCategoryId(long cid){
		_cid = cid;
	}
	
	public long getCategoryId(){
		return _cid;
	}
	
	public void setCategory(String category){
		_category = category;
	}
	
	public String getCategory(){
		return _category;
	}
}
