/*
 * Dashboard tab content: a two-column portlet dashboard with each column taking half the width,
 * refreshed through its portlets.
 */
package com.fentenia.web.client.mgr;

import com.fentenia.web.client.comm.DashboardPanel;
import com.fentenia.web.client.comm.TabDashboardBase;

public class TabDashboard extends TabDashboardBase
{
	public TabDashboard()
	{
		super();
		_dashboard = new DashboardPanel(2);
		_dashboard.setColumnWidth(0, .5);
		_dashboard.setColumnWidth(1, .5);
		add(_dashboard);
	}
	
	@Override
	public void refresh()
	{
		_dashboard.refreshPortlets();
	}

}
