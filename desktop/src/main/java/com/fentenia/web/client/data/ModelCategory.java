/*
 * Wraps a TicketCategoryBase so a GXT bean model can show its category name and description.
 * setTicketCategory has to be called before either getter reads the wrapped object.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketCategoryBase;

import java.io.Serializable;

public class ModelCategory implements Serializable, BeanModelTag {
	private TicketCategoryBase	_category;

	public ModelCategory() {

	}

	public void setTicketCategory(TicketCategoryBase category) {
		this._category = category;
	}

	public TicketCategoryBase getTicketCategory() {
		return this._category;
	}

	public String getCategory() {
		return this._category.getCategory();
	}

	public String getDescription() {
		return this._category.getDescription();
	}
}
