/*
 * Holds open, on-hold and overdue ticket counts for one grouping key. The key is kept as display
 * text plus a Serializable ID, and the grouping kind is named by a type string.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketByStatus implements Serializable{

	/**
	 * Values for _type. setType accepts any string, not only these five.
	 */
	public static final String BY_TYPE = "by_type";
	public static final String BY_GROUP = "by_group";
	public static final String BY_TECHNICIAN = "by_technician";
	public static final String BY_CATEGORY = "by_category";
	public static final String BY_PRIORITY = "by_priority";
	/**
	 * The three counts start at 0 and are set independently; none is derived from the others.
	 */
	private int _numberOpen, _numberOnHold, _numberOverDue;
	/**
	 * Stays -1 until setStatus is called.
	 */
	private short _status = -1;
	private String _key;
	/**
	 * Declared as Serializable, so this can hold an ID of any serializable type, such as a Long or
	 * a String.
	 */
	private Serializable _keyID;
	/**
	 * Defaults to BY_TECHNICIAN when setType is never called.
	 */
	private String _type = BY_TECHNICIAN;
	
	public void setNumberOpen(int numberOpen){
		_numberOpen = numberOpen;
	}
	
	public int getNumberOpen(){
		return _numberOpen;
	}
	
	public void setNumberOnHold(int numberOnHold){
		_numberOnHold = numberOnHold;
	}
	
	public int getNumberOnHold(){
		return _numberOnHold;
	}
	
	public void setNumberOverDue(int numberOverDue){
		_numberOverDue = numberOverDue;
	}
	
	public int getNumberOverDue(){
		return _numberOverDue;
	}
	
	public void setStatus(short status){
		_status = status;
	}
	
	public short getStatus(){
		return _status;
	}
	
	public void setKey(String key){
		_key = key;
	}
	
	public String getKey(){
		return _key;
	}
	
	public void setKeyID(Serializable keyID){
		_keyID = keyID;
	}
	
	public Serializable getKeyID(){
		return _keyID;
	}
	
	public void setType(String type){
		_type = type;
	}
	
	public String getType(){
		return _type;
	}
}
