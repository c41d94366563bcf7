/*
 * Fills the center region of the inherited main panel with the end-user tab set, kept in the
 * inherited _mainTabs field, inside a one-pixel margin.
 */
package com.fentenia.web.client.edusr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.fentenia.web.client.comm.MainPanelBase;

public class EndUserMainPanel extends MainPanelBase {

	public EndUserMainPanel() {
			
		BorderLayoutData cData= new BorderLayoutData(Style.LayoutRegion.CENTER);
		cData.setMargins(new Margins(1));
		_mainTabs=new EndUserMainTabs();
		add(_mainTabs,cData);
	}	

}
