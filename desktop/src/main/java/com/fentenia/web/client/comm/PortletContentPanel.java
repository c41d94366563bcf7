/*
 * Base for portlet panels, which subclasses refresh through refreshContent, with a shared helper
 * that turns a ticket status-count key into a display label.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.fentenia.data.TicketByStatus;
import com.fentenia.web.client.AppGlobal;

public abstract class PortletContentPanel extends ContentPanel {
	protected static final String VIEW_LOADING = "view-loading"; 

	public abstract void refreshContent();
	
	protected String getStatusKeyLabel(TicketByStatus ticketByStatus) {
		String _key = ticketByStatus.getKey();
		String _type = ticketByStatus.getType();
		
		if (_key == null) {
			return AppGlobal.getAppConstants().unassigned();
		}
		
		if ("by_priority".equals(_type)) {
			// Priority keys must be numeric strings; a non-numeric key makes parseShort throw
			// NumberFormatException.
			short key = Short.parseShort(_key);
			return AppGlobal.getPriorityLabel(key);
		} else if ("by_type".equals(_type)) {
			if ("request".equals(_key)) {
				return AppGlobal.getAppConstants().typeRequest();
			} else if ("problem".equals(_key)) {
				return AppGlobal.getAppConstants().typeProblem();
			}
		}
		
		// Unmatched keys are shown raw, e.g. type "by_type" with key "incident" yields "incident".
		return _key;
	}
}
