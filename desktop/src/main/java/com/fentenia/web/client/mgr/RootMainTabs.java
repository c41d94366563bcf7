/*
 * Builds a strip of four tabs (home, dashboard, customers, manage) and fills each tab only when it
 * is first selected. Each tab starts empty with a loading style. Its Select listener checks the
 * item count and, while it is zero, builds the panel: the home panel directly, and the other three
 * inside a GWT.runAsync split point so their code is fetched on demand. Once the listeners are
 * wired and the tabs added, selectStartUpTab picks the first tab to show from a jump check or the
 * "tab" request parameter.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.comm.MainTabsBase;
import com.vellelor.web.client.mgr.HomePanel;

public class RootMainTabs extends MainTabsBase 
{
	
	/**
	 * Each tab's title comes from the application constants; the manage tab uses the preferences
	 * title.
	 */
	TabItem tabHome = new TabItem(AppGlobal.getAppConstants().tabHome());
	TabItem tabDashboard =  new TabItem(AppGlobal.getAppConstants().tabDashboard());
	TabItem tabCustomers = new TabItem(AppGlobal.getAppConstants().tabCustomers());
	TabItem tabManage = new TabItem(AppGlobal.getAppConstants().tabPreferences());

	public RootMainTabs()
	{

		tabHome.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.home()));
		tabDashboard.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.dashboard()));
		tabCustomers.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.customers()));
		tabManage.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.preference()));

		// The loading class marks a tab that has not been filled yet; each async handler removes
		// it once its panel is added.
		tabHome.setStyleName("tab-panel tab-panel-loading");
		tabDashboard.setStyleName("tab-panel tab-panel-loading");
		tabCustomers.setStyleName("tab-panel tab-panel-loading");
		tabManage.setStyleName("tab-panel tab-panel-loading");
		
		/*
		 *  Home Tab handler
		 */
		tabHome.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				
				// An item count of zero means the panel has not been built yet, so later
				// selections reuse the existing panel instead of adding another.
				if(tabHome.getItemCount()==0)
				{
					// The anonymous subclass sends ticket requests from the home panel to
					// tabViewTickets, passing the product and client ids through unchanged.
					tabHome.add(new HomePanel(false, ClientState.getInstance().isHostedEdition(), AppGlobal.getPrefCustomer().getHomeConfig())
					{
						@Override
						protected void viewTickets(String productId, String clientId) {
							tabViewTickets(productId, clientId);
						}
					});
					tabHome.layout();
				}

			}
		});

		/*
		 *  Dashboard Tab handler
		 */
		tabDashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				
				if(tabDashboard.getItemCount()==0)
				{
					// The dashboard classes load only when needed. If the fetch fails, the shared
					// async error handler takes over and the tab stays empty, so the next
					// selection tries again.
					GWT.runAsync(new RunAsyncCallback() {
						
						public void onSuccess() {
							tabDashboard.removeStyleName("tab-panel-loading");
							TabDashboard tabDashboardPanel = new TabDashboard();
							tabDashboard.add(tabDashboardPanel);
							tabDashboard.layout();
							// Unlike the other tabs, the dashboard also refreshes its portlets
							// right after it is laid out.
							tabDashboardPanel.refresh();
							
						}
						
						public void onFailure(Throwable reason) {
							AppGlobal.handleRunAsyncException(reason);
						}
					});
					
				}
			}
		});

		/*
		 *  Customers Tab handler
		 */
		tabCustomers.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				
				if(tabCustomers.getItemCount()==0)
				{
					GWT.runAsync(new RunAsyncCallback() {
						
						public void onSuccess() {
							tabCustomers.removeStyleName("tab-panel-loading");
							TabCustomer tabCustomerPanel = new TabCustomer();
							tabCustomers.add(tabCustomerPanel);
							tabCustomers.layout();
						}
						
						public void onFailure(Throwable reason) {
							AppGlobal.handleRunAsyncException(reason);
						}
					});
					
				}
			}
		});


		/*
		 *  Manage Tab handler
		 */
		tabManage.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				
				if(tabManage.getItemCount()==0)
				{
					GWT.runAsync(new RunAsyncCallback() {
						
						public void onSuccess() {
							tabManage.removeStyleName("tab-panel-loading");
							tabManage.add(new TabManage());
							tabManage.layout();
						}
						
						public void onFailure(Throwable reason) {
							AppGlobal.handleRunAsyncException(reason);
						}
					});
				}
			}
		});


		// FitLayout stretches the single lazily added panel to fill the whole tab.
		tabHome.setLayout(new FitLayout());
		tabDashboard.setLayout(new FitLayout());
		tabCustomers.setLayout(new FitLayout());
		tabManage.setLayout(new FitLayout());

		add(tabHome);
		add(tabDashboard);
		add(tabCustomers);
		add(tabManage);

		// This runs only after all four tabs are added, since it selects one of them; selecting a
		// tab fires its Select listener, which builds that tab's panel.
		selectStartUpTab();

	}
	
	@Override
	protected void selectStartUpTab() 
	{
		
		// When checkJumpTab returns true, it has already chosen a tab, so the parameter is
		// ignored.
		if(checkJumpTab())
			return;

		// For example, a "tab" value of "customer" selects the customers tab, while an unknown
		// value or a missing parameter leaves the selection unchanged.
		String tabParam = AppGlobal.getParameter("tab");

		if (tabParam != null) 
		{
			if (tabParam.equals("dashboard")) 
			{
				this.setSelection(tabDashboard);
			} 
			else if (tabParam.equals("customer")) 
			{
				this.setSelection(tabCustomers);
			} 
			else if (tabParam.equals("manage")) 
			{
				this.setSelection(tabManage);
			}

			return;
		}

	}

}
