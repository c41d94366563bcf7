/*
 * Base for the first card of a restriction wizard: it sets heading and spacing, and subclasses
 * implement checkFields to gate the Next step.
 */
package com.allarel.web.client.restrictions;

import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.ContentPanel;

public abstract class AddRestrictionPanel extends ContentPanel {

	public AddRestrictionPanel() {
		setHeadingHtml(AppGlobal.getConstants().configure_action());
		setStyleAttribute("margin", "3px 5px");
		setBodyStyle("padding:10px");
		setBodyBorder(false);
	}

	public abstract boolean checkFields();
}
