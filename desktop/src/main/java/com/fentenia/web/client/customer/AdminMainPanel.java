/*
 * Admin desktop's main panel: places the admin tab set in the centre region of its border layout
 * with a 1-pixel margin, and on render, when the customer and the current user are both validated
 * but the initial data has no site yet, opens the site configuration dialog.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.user.client.Element;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.comm.MainPanelBase;

public class AdminMainPanel extends MainPanelBase {

	public AdminMainPanel() {
		BorderLayoutData cData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		cData.setMargins(new Margins(1));
		_mainTabs = new AdminMainTabs();
		add(_mainTabs, cData);
	}

	@Override
	public void onRender(Element parent, int index) {
		super.onRender(parent, index);
		if (AppGlobal.getCustomer().validated()) {
			if (AppGlobal.getCurrentUser().isValidated()) {
				// The dialog is shown only while no site exists, so once a site is set, later
				// renders skip it.
				if (HelpDesk.getInitialData().site == null) {
					showConfigSiteDialog();
				}
			}
		}
	}

	/**
	 * Hook run from the site-configuration flow; it goes straight on to the SMTP dialog, so
	 * first-time setup covers the site and then SMTP.
	 */
	@Override
	protected void configureSiteCallback() {
		showConfigSMTPDialog();
	}

}
