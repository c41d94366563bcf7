/*
 * Wraps a TicketTemplate for display, exposing its name, id, a preview text and a localized scope
 * label.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketTemplate;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketTemplate implements Serializable, BeanModelTag
{
	private TicketTemplate _template;
	
	

	public void setTicketTemplate(TicketTemplate template) {
		this._template = template;
	}

	public TicketTemplate getTicketTemplate() {
		return _template;
	}

	public String getName() {
		return _template.getName();
	}
	
	public long getId() {
		return _template.getID();
	}
	
	public String getTemplate() {
		// The preview is the subject of the template's ticket, and "..." when that subject is
		// null.
		return _template.getTicket().getSubject()==null?"...":_template.getTicket().getSubject();
	}
	
	public String getType()
	{
		// Scope codes are 0 for the user's own use, 1 for the group and 2 for all agents. Any
		// other code gives the localized unknown text.
		switch (_template.getType())
		{
			case 0: return AppGlobal.getAppConstants().forSelf();
			case 1: return AppGlobal.getAppConstants().forGroup();
			case 2: return AppGlobal.getAppConstants().forAllAgent();
			default: return AppGlobal.getAppConstants().unknown();				
		}	
	}
}
