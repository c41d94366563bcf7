/*
 * Fills the tab with a two-column dashboard, each column half the width; refresh simply asks the
 * dashboard to refresh its portlets.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.comm.DashboardPanel;
import com.fentenia.web.client.comm.TabDashboardBase;

public class TabDashboard extends TabDashboardBase {

	public TabDashboard() {
		setLayout(new FitLayout());
		_dashboard = new DashboardPanel(2);

		_dashboard.setColumnWidth(0, .50);
		_dashboard.setColumnWidth(1, .50);
		add(_dashboard);
	}

	@Override
	public void refresh() {
		_dashboard.refreshPortlets();
	}
}
