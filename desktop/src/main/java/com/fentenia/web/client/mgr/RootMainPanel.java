/*
 * Main panel for the root view, which places RootMainTabs in the center region with a 1px margin.
 * After rendering, and only if both the customer and the current user are validated, it opens the
 * site configuration dialog when the initial data has no site. It also overrides
 * configureSiteCallback so that the SMTP configuration dialog opens.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.user.client.Element;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.comm.MainPanelBase;

public class RootMainPanel extends MainPanelBase {
    public RootMainPanel() {
        super();
        BorderLayoutData cData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		cData.setMargins(new Margins(1));
		add(new RootMainTabs(), cData);
    }

    public void onRender(Element element, int i) {
        super.onRender(element, i);
		// Both validations must pass, and the site must be null, for the setup prompt to appear;
		// otherwise nothing extra is shown.
		if(AppGlobal.getCustomer().validated() && AppGlobal.getCurrentUser().isValidated()) {
		    if(HelpDesk.getInitialData().site == null) {
		        showConfigSiteDialog();
            }
		}
    }

    /**
     * Chains the SMTP setup dialog from the site configuration callback.
     */
    protected void configureSiteCallback() {
        showConfigSMTPDialog();
    }
}
