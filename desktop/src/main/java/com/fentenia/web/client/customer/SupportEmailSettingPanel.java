/*
 * Stacks an incoming and an outgoing email settings panel vertically with spacing 10, scrolling
 * vertically on overflow.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.VerticalPanel;

public class SupportEmailSettingPanel extends VerticalPanel {

	public SupportEmailSettingPanel() {

		setSpacing(10);
		setScrollMode(Style.Scroll.AUTOY);

		add(new EmailIncomingSettingsPanel());

		add(new EmailOutgoingSettingsPanel());
	}

}
