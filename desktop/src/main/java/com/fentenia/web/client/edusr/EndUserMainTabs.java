/*
 * Builds the end-user tab strip (Home, an optional Search tab, My Tickets, FAQs and a profile tab)
 * and then picks the tab that opens first. Home gets its panel synchronously on first selection.
 * Every other tab stays empty until first selected, when its panel is loaded through GWT.runAsync
 * and the loading style is dropped. The search and history panels mark their tab with a "refresh"
 * data flag through refreshRequired, and the next selection of that tab clears the flag and
 * reloads tickets. All tabs and listeners are in place before selectStartUpTab runs, so the
 * startup selection triggers the same lazy loading.
 */
package com.fentenia.web.client.edusr;

import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.comm.MainTabsBase;
import com.fentenia.web.client.comm.SearchTicketPanel;
import com.vellelor.web.client.end.HomePanel;

public class EndUserMainTabs extends MainTabsBase {

	/**
	 * Created at field initialization so the constructor can add it first, which keeps Home
	 * leftmost.
	 */
	TabItem tabHome = new TabItem(AppGlobal.getAppConstants().tabHome());
	TabItem tabSearch;
	TabItem tabHistory;
	TabItem tabFaq;
	TabItem tabProfile;
	

	public EndUserMainTabs() {
		
		add(tabHome);
		tabHome.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Only an empty tab gets a panel, so reselecting Home keeps the existing HomePanel
				// instead of stacking a second one. The viewTickets override is empty, so calls to
				// it from the panel have no effect here.
				if (tabHome.getItemCount() == 0) {
					tabHome.add((Widget) new HomePanel(false,ClientState.getInstance().isHostedEdition(),AppGlobal.getPrefCustomer().getHomeConfig()){
						@Override
						protected void viewTickets(String category, String newTitle) {
						}
					});
					tabHome.layout();
				}
			}
		});

		PrefGlobal.PrefClientPermission prefClientPermission = AppGlobal.getPrefCustomer().getPrefPermission().getPrefClientPermission();
		// Search is shown when the customer's client permission allows viewing all tickets; a
		// missing permission object counts as not allowed.
		boolean canView = prefClientPermission != null && prefClientPermission.canViewAllTickets();
		// users with any role other than 3 always get the search tab
		canView = canView || (AppGlobal.getCurrentUser().getRole() != User.ROLE_ENDUSER);
		// When this is false, tabSearch stays null, and selectStartUpTab checks for that before
		// selecting it.
		if (canView) {
			tabSearch = new TabItem(AppGlobal.getAppConstants().tabSearchTickets());
			tabSearch.setLayout(new FitLayout());
			tabSearch.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.search()));
			tabSearch.setStyleName("tab-panel tab-panel-loading");
			add(tabSearch);
			
			tabSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
				public void handleEvent(ComponentEvent be) {
					// The first selection loads the search panel in a split code fragment; later
					// selections reload tickets only when the panel has flagged the tab with
					// "refresh".
					if (tabSearch.getItemCount() == 0) {
						
						GWT.runAsync(new RunAsyncCallback(){
							public void onFailure(Throwable caught) {
								AppGlobal.handleRunAsyncException(caught);
							}	
							public void onSuccess() {
								tabSearch.removeStyleName("tab-panel-loading");
								SearchTicketPanel searchPanel = new SearchTicketPanel(){
									@Override
									protected void refreshRequired(){
										tabSearch.setData("refresh", "true");
									}
								};
								tabSearch.add((Widget) searchPanel);
								tabSearch.layout();
							}
						});		
					} else if ("true".equals(tabSearch.getData("refresh"))) {
						// The flag is cleared before reloading, so one flagged change causes one
						// reload on the next visit.
						tabSearch.setData("refresh", "false");
						((SearchTicketPanel) tabSearch.getItem(0)).loadTickets();
					}
				}			
			});
		}
			
		tabHistory = new TabItem(AppGlobal.getAppConstants().tabMyTickets());
		tabFaq= new TabItem(AppGlobal.getAppConstants().tabFAQs());
		tabProfile= new TabItem(AppGlobal.getAppConstants().txtAdmin());
		tabHome.setLayout(new FitLayout());
		tabHistory.setLayout(new FitLayout());
		tabFaq.setLayout(new FitLayout());
		tabProfile.setLayout(new FitLayout());
		tabHome.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.home()));
		tabHistory.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.history()));
		tabFaq.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.faq()));
		tabProfile.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.preference()));
		// Every tab starts with the loading style; each runAsync success handler removes it once
		// its panel is attached.
		tabHome.setStyleName("tab-panel tab-panel-loading");
		tabHistory.setStyleName("tab-panel tab-panel-loading");
		tabFaq.setStyleName("tab-panel tab-panel-loading");
		tabProfile.setStyleName("tab-panel tab-panel-loading");
	
		tabHistory.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				if (tabHistory.getItemCount() == 0) {
					
					GWT.runAsync(new RunAsyncCallback(){
						public void onFailure(Throwable caught) {
							AppGlobal.handleRunAsyncException(caught);
						}	
						public void onSuccess() {
							tabHistory.removeStyleName("tab-panel-loading");
							TabHistory tabHistoryPanel = new TabHistory(){
								@Override
								protected void refreshRequired(){
									tabHistory.setData("refresh", "true");
								}
							};
							tabHistory.add((Widget) tabHistoryPanel);
							tabHistory.layout();
							// History data is requested right after layout, so the list starts
							// filling on first open; later opens reuse the panel unless the
							// refresh flag is set.
							tabHistoryPanel.loadHistory();
						}
					});		
				} else if ("true".equals(tabHistory.getData("refresh"))) {
					tabHistory.setData("refresh", "false");
					((TabHistory) tabHistory.getItem(0)).loadTickets();
				}		
			}			
		});
		
		tabFaq.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// The FAQ and profile tabs have no refresh handling: once built, their panels are
				// only shown again on reselection.
				if (tabFaq.getItemCount() == 0) {
					
					GWT.runAsync(new RunAsyncCallback(){
						public void onFailure(Throwable caught) {
							AppGlobal.handleRunAsyncException(caught);
						}	
						public void onSuccess() {
							tabFaq.removeStyleName("tab-panel-loading");
							TabFAQ tabFAQPanel = new TabFAQ();
							tabFaq.add((Widget) tabFAQPanel);
							tabFaq.layout();
							tabFAQPanel.loadFAQs();
						}
					});						
				}			
			}			
		});
		
		tabProfile.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				if (tabProfile.getItemCount() == 0) {
					
					GWT.runAsync(new RunAsyncCallback(){
						public void onFailure(Throwable caught) {
							AppGlobal.handleRunAsyncException(caught);
						}	
						public void onSuccess() {
							tabProfile.removeStyleName("tab-panel-loading");
							tabProfile.add((Widget) new TabProfile());
							tabProfile.layout();
						}
					});						
				}			
			}			
		});		
			
		// Added after Home and the optional Search tab, so the order is Home, Search, My Tickets,
		// FAQs, profile.
		add(tabHistory);
		add(tabFaq);
		add(tabProfile);

		// Runs last so that every tab it may select is already added and has its Select listener.
		selectStartUpTab(); 		
	}
	
	
	@Override
	protected void selectStartUpTab() {
		// A jump handled by the base class takes precedence over every other source.
		if(checkJumpTab()){
			return;
		}
	
		String tabParam = AppGlobal.getParameter("tab");
		String jump=AppGlobal.getParameter("jump");
		// A "tab" URL parameter decides alone and always returns. A value matching no case, or
		// "search" when that tab was not created, leaves the selection unchanged. "jump=mine" only
		// leads to history when some "tab" parameter is present; for example, tab=x&jump=mine
		// selects history.
		if (tabParam != null) {
			if ("history".equals(tabParam) || "mine".equals(jump)) {
				setSelection(tabHistory);
			} else if ("search".equals(tabParam)) {
				if (tabSearch != null) {
					setSelection(tabSearch);
				}
			} else if ("faq".equals(tabParam)) {
				setSelection(tabFaq);
			} else if ("profile".equals(tabParam)) {
				setSelection(tabProfile);
			}
			return;
		}
		// Without a tab parameter, a _Tid cookie sends the user to history. Otherwise the personal
		// startup-tab preference decides, with history as the fallback. For example, a saved
		// "t_faq" opens FAQs, while an unrecognised key opens history.
		String tid = AppCookie.getCookie("_Tid");
		if (tid != null) {
			setSelection(tabHistory);
		} else if (AppGlobal.getPrefPersonal() != null
				&& AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab() != null) {
			String tab = AppGlobal.getPrefPersonal().getPrefAppearance()
					.getStartupTab().getStartUpTab();
			if ("t_history".equals(tab)) {
				setSelection(tabHistory);
			} else if ("t_faq".equals(tab)) {
				setSelection(tabFaq);
			} else if ("t_profile".equals(tab)) {
				setSelection(tabProfile);
			} else {
				setSelection(tabHistory);
			}
		} else {

			setSelection(tabHistory);
		}
	}
	
}
