/*
 * Puts a TechMainTabs set in the center region of the base panel's border layout, with a one-pixel
 * margin.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.fentenia.web.client.comm.MainPanelBase;

public class TechMainPanel extends MainPanelBase {
	public TechMainPanel() {

		BorderLayoutData cData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		cData.setMargins(new Margins(1));

		_mainTabs = new TechMainTabs();
		add(_mainTabs, cData);
	}
}
