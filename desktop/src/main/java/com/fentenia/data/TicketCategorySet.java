/*
 * Pairs a category with a sub-category; either one may be null.
 */
package com.fentenia.data;

import java.io.Serializable;

public class TicketCategorySet implements Serializable {

	private TicketCategory _category;
	private TicketSubCategory _subCategory;
	
	public void setTicketCategory(TicketCategory ticketCategory){
		_category = ticketCategory;
	}
	
	public void setTicketSubCategory(TicketSubCategory ticketSubCategory){
		_subCategory = ticketSubCategory;
	}
	
	public TicketCategory getTicketCategory(){
		return _category;
	}
	
	public TicketSubCategory getTicketSubCategory(){
		return _subCategory;
	}
	
	/**
	 * Shows only the sub-category's getCategory value, or null when no sub-category is set. The
	 * category itself never appears.
	 */
	public String toString(){
		return _subCategory == null ? null : _subCategory.getCategory();
	}
}
