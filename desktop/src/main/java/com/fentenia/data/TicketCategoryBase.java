/*
 * Base category record with an ID, a name, a description and a deleted flag, mapped to XML with
 * XStream. Ordering, equality and hashing all use only the name, so categories with the same name
 * but different IDs count as equal.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

public class TicketCategoryBase implements Serializable, Comparable{

	/**
	 * A constant distinct from the -1 default of _id.
	 */
	public final static long UNCATEGORIED = -100L;
	@XStreamAlias("id")
	protected long _id = -1;
	@XStreamAlias("name")
	protected String _category;
	@XStreamAlias("description")
	protected String _description;
	/**
	 * Left out of XML, so the deleted flag does not appear in serialized output.
	 */
	@XStreamOmitField
	protected boolean _deleted = false;
	
	public void setID(long id){
		_id = id;
	}
	
	public long getID(){
		return _id;
	}
	
	public void setCategory(String category){
		_category = category;
	}
	
	public String getCategory(){
		return _category;
	}
	
	public void setDescription(String description){
		_description = description;
	}
	
	public String getDescription(){
		return _description;
	}
	
	public void setDeleted(boolean deleted){
		_deleted = deleted;
	}
	
	public boolean isDeleted(){
		return _deleted;
	}
	
	/**
	 * Returns the name, which is null until setCategory is called.
	 */
	public String toString(){
		return _category;
	}
	
	/**
	 * Requires both names to be non-null. The argument is cast to TicketCategoryBase, so any other
	 * type throws ClassCastException.
	 */
	public int compareTo(Object o){
		return _category.compareTo(((TicketCategoryBase)o).getCategory());
	}
	
	/**
	 * Hashes on the name only, to match equals.
	 */
	public int hashCode(){
		return _category == null ? 0 : _category.hashCode();
	}
	
	/**
	 * Equal categories hash alike, since hashCode also uses only the name.
	 */
	public boolean equals(Object o){
		if(o == null || !(o instanceof TicketCategoryBase))
			return false;
		
		// Runs only after the null and type checks, so the cast inside compareTo cannot fail here.
		// It still needs this object's name to be non-null.
		return compareTo(o) == 0;
	}
}
