/*
 * Builds the technician view's tab set, in which every tab stays empty until it is first selected.
 * Home builds its panel directly; the other tabs load their panels through GWT.runAsync, then drop
 * the loading style and lay out. On later selections the ticket tab can reload tickets when its
 * own "refresh" data flag is set, and reload labels when this tab set's "labels" data is "false".
 * After all tabs are added, selectStartUpTab picks the first tab: a jump tab, then the "tab" URL
 * parameter, then the ticket cookie, then the personal startup preference, and tickets otherwise.
 */
package com.fentenia.web.client.tech;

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
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.comm.MainTabsBase;
import com.fentenia.web.client.comm.ReportPanel;
import com.vellelor.web.client.agent.HomePanel;

public class TechMainTabs extends MainTabsBase {

	/**
	 * Each tab's Select listener uses getItemCount() == 0 as its "not built yet" test, so content
	 * is created once per tab.
	 */
	TabItem tabHome;
	TabItem tabDashboard;
	TabItem tabUser;
	TabItem tabTicket;
	TabItem tabFaq;
	private TabItem _tabReport;
	TabItem tabPreference;

	public TechMainTabs() {
		tabHome = new TabItem(AppGlobal.getAppConstants().tabHome());
		tabDashboard = new TabItem(AppGlobal.getAppConstants().tabDashboard());
		tabUser = new TabItem(AppGlobal.getAppConstants().tabUsers());
		tabTicket = new TabItem(AppGlobal.getAppConstants().txtTickets());
		tabFaq = new TabItem(AppGlobal.getAppConstants().tabFAQs());
		tabPreference = new TabItem(AppGlobal.getAppConstants().tabAdmin());

		tabHome.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.home()));
		tabDashboard.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.dashboard()));
		tabUser.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.users()));
		tabTicket.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.tickets()));
		tabFaq.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.faq()));
		tabPreference.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.preference()));

		// Each runAsync success handler removes "tab-panel-loading" once its panel is added;
		// "tab-panel" stays.
		tabHome.setStyleName("tab-panel tab-panel-loading");
		tabDashboard.setStyleName("tab-panel tab-panel-loading");
		tabUser.setStyleName("tab-panel tab-panel-loading");
		tabTicket.setStyleName("tab-panel tab-panel-loading");
		tabFaq.setStyleName("tab-panel tab-panel-loading");
		tabPreference.setStyleName("tab-panel tab-panel-loading");

		tabHome.setLayout(new FitLayout());
		tabDashboard.setLayout(new FitLayout());
		tabUser.setLayout(new FitLayout());
		tabTicket.setLayout(new FitLayout());
		tabFaq.setLayout(new FitLayout());
		tabPreference.setLayout(new FitLayout());

		// Home is built synchronously, and its viewTickets calls are routed to the tab set's
		// tabViewTickets.
		tabHome.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent componentEvent) {
				if (tabHome.getItemCount() == 0) {
					tabHome.add((Widget) new HomePanel(false, ClientState.getInstance()
							.isHostedEdition(), AppGlobal.getPrefCustomer().getHomeConfig()) {

						protected void viewTickets(String type, String view) {
							TechMainTabs.this.tabViewTickets(type, view);
						}
					});
					tabHome.layout();
				}
			}
		});

		tabDashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent componentEvent) {
				if (tabDashboard.getItemCount() == 0) {
					// On failure nothing is added, so the item count stays 0 and the next
					// selection tries runAsync again.
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							tabDashboard.removeStyleName("tab-panel-loading");
							TabDashboard tabDashboardPanel = new TabDashboard();
							tabDashboard.add(tabDashboardPanel);
							tabDashboard.layout();
							// Data is refreshed only after the panel has been added and laid out.
							tabDashboardPanel.refresh();
						}
					});
				}
			}
		});

		tabUser.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent event) {
				if (tabUser.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							tabUser.removeStyleName("tab-panel-loading");
							// When the panel signals completion, it loads users through load() and
							// collapses its search panel.
							TabUser tabUserPanel = new TabUser() {
								public void onComplete() {
									load();
									collapseSearchPanel(true);
								}
							};

							tabUser.add(tabUserPanel);
							tabUser.layout();
						}
					});
				}
			}
		});

		tabTicket.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent event) {
				if (tabTicket.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							tabTicket.removeStyleName("tab-panel-loading");
							TabTicket tabTicketPanel = new TabTicket() {
								protected void refreshRequired() {
									// Stores the flag as the string "true" on the tab item; the
									// else branch below reads and clears it on the next selection.
									TechMainTabs.this.tabTicket.setData("refresh", "true");
								}

								public void onComplete() {
									loadTickets(true);
								}
							};
							tabTicket.add(tabTicketPanel);
							tabTicket.layout();
						}
					});
				} else {
					if ("true".equals(tabTicket.getData("refresh"))) {
						// The flag is cleared before reloading, so one refresh request causes one
						// reload.
						tabTicket.setData("refresh", "false");
						((TabTicket) (tabTicket.getItem(0))).loadTickets(false);
					}

					// This reads data on the tab set itself, not on the ticket tab; only the exact
					// string "false" triggers a label reload, and null does not.
					if ("false".equals(getData("labels"))) {
						setData("labels", "true");
						((TabTicket) (tabTicket.getItem(0))).reloadTicketLabels(true);
					}
				}
			}
		});

		tabFaq.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent event) {
				if (tabFaq.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							tabFaq.removeStyleName("tab-panel-loading");
							TabFAQ tabFAQPanel = new TabFAQ();
							tabFaq.add(tabFAQPanel);
							tabFaq.layout();
							tabFAQPanel.loadFAQs();
						}
					});
				}
			}
		});

		tabPreference.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent event) {
				if (tabPreference.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							tabPreference.removeStyleName("tab-panel-loading");
							TabPreference tabPreferencePanel = new TabPreference();
							tabPreference.add(tabPreferencePanel);
							tabPreference.layout();
						}
					});
				}
			}
		});

		// Report is set up apart from the other tabs and gets no loading style; its panel is
		// refreshed after layout.
		_tabReport = new TabItem(AppGlobal.getAppConstants().tabReport());
		_tabReport.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.report()));
		_tabReport.setLayout(new FitLayout());
		_tabReport.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent event) {
				if (_tabReport.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRunAsyncException(throwable);
						}

						public void onSuccess() {
							ReportPanel panel = new ReportPanel(false);
							_tabReport.add(panel);
							_tabReport.layout();
							panel.refresh();
						}
					});
				}
			}
		});

		// The add order sets the display order (Home, Dashboard, Tickets, Report, FAQ, Users,
		// Admin), which differs from the order the fields are declared.
		add(tabHome);
		add(tabDashboard);
		add(tabTicket);
		add(_tabReport);
		add(tabFaq);
		add(tabUser);
		add(tabPreference);

		// Runs last, so whichever tab it selects has already been added to the panel.
		selectStartUpTab();
	}


	/**
	 * Each source returns as soon as it applies, so a jump tab overrides the URL parameter, which
	 * overrides the cookie, which overrides the personal preference.
	 */
	protected void selectStartUpTab() {
		if (checkJumpTab()) {  // jump to a tab
			return;
		}

		String tabParam = AppGlobal.getParameter("tab");
		// if tab parameter exists, open tab based on the parameter
		if (tabParam != null) {
			if ("ticket".equals(tabParam)) {
				setSelection(tabTicket);
			} else if ("dashboard".equals(tabParam)) {
				setSelection(tabDashboard);
			} else if ("report".equals(tabParam)) {
				setSelection(_tabReport);
			} else if ("faq".equals(tabParam)) {
				setSelection(tabFaq);
			} else if ("user".equals(tabParam)) {
				setSelection(tabUser);
			} else if ("preference".equals(tabParam)) {
				setSelection(tabPreference);
			}
			// Returning here even for an unrecognized value means the cookie and preferences are
			// never consulted once a "tab" parameter is present.
			return;
		}  

		// if tid cookie exists, open ticket tab
		String tid = AppCookie.getCookie("_Tid");
		// Only the cookie's presence matters; its value is not read.
		if (tid != null) {
			setSelection(tabTicket);
			return;
		}

		// Preference codes carry a "t_" prefix and none maps to Home; a missing preference or an
		// unknown code falls back to the ticket tab.
		if (AppGlobal.getPrefPersonal() != null && AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab() != null) {
			String tab = AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().getStartUpTab();
			if ("t_dashboard".equals(tab)) {
				setSelection(tabDashboard);
			} else if ("t_user".equals(tab)) {
				setSelection(tabUser);
			} else if ("t_ticket".equals(tab)) {
				setSelection(tabTicket);
			} else if ("t_faq".equals(tab)) {
				setSelection(tabFaq);
			} else if ("t_report".equals(tab)) {
				setSelection(_tabReport);
			} else if ("t_pref".equals(tab)) {
				setSelection(tabPreference);
			} else {
				setSelection(tabTicket);
			}
		} else {
			setSelection(tabTicket);
		}
	}

}
