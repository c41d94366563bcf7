/*
 * Presents a TicketCategorySet as one GXT bean model row that names both of its categories.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketCategorySet;

import java.io.Serializable;

public class ModelCategorySet implements Serializable, BeanModelTag {
	private TicketCategorySet	_set;

	public ModelCategorySet() {

	}

	public void setTicketCategorySet(TicketCategorySet set) {
		this._set = set;
	}

	public TicketCategorySet getTicketCategorySet() {
		return this._set;
	}

	/**
	 * Puts the sub-category first and then the parent, so sub-category "Printers" under "Hardware"
	 * reads "Printers (in) Hardware". Both categories must be non-null.
	 */
	public String getCategory() {
		return this._set.getTicketSubCategory().getCategory() + " (in) " + this._set.getTicketCategory().getCategory();
	}
}
