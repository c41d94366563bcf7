/*
 * Wraps a TicketView, exposing its id, name, sort field, grouping field and scope to GXT.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketView;

import java.io.Serializable;

public class ModelTicketView implements Serializable, BeanModelTag
{
	private TicketView _view;
	
	public void setTicketView(TicketView view) {
		this._view = view;
	}

	public TicketView getTicketView() {
		return _view;
	}

	public long getId() {
		return _view.getId();
	}
	
	public String getName() {
		return _view.getName();
	}
	
	public String getOrderBy() {
		return _view.getOrderField();
	}
	
	public String getGroupBy() {
		return _view.getGroupField();
	}
	
	/**
	 * Returns fixed English labels rather than localized constants. Codes 0, 1 and 2 give Self,
	 * Group and Global, and anything else gives Unknown.
	 */
	public String getType()
	{
		switch (_view.getType()) {
		case 0: return "Self";
		case 1: return "Group";
		case 2: return "Global";
		default:
			return "Unknown";
		}
		
	}
}
