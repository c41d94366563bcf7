/*
 * Builds the admin tab strip of seven tabs, each creating its content panel the first time it is
 * selected, all but Home behind a GWT code-split point. Selecting another tab also calls
 * initTabTicket(true) (the dashboard only while still empty), so the ticket panel is built and its
 * tickets loaded in the background before the Tickets tab is opened. Once the ticket panel exists,
 * later Tickets selections apply pending refresh and label-reload flags kept as component data.
 * The constructor adds every tab before choosing the start-up tab, so that choice goes through the
 * same Select listeners.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.ClientState;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Component;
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
import com.fentenia.web.client.tech.TabFAQ;
import com.fentenia.web.client.tech.TabTicket;
import com.vellelor.web.client.agent.HomePanel;

public class AdminMainTabs extends MainTabsBase {

	TabItem tabHome = new TabItem(AppGlobal.getAppConstants().tabHome());
	TabItem tabDashboard = new TabItem(AppGlobal.getAppConstants().tabDashboard());
	TabItem tabUser = new TabItem(AppGlobal.getAppConstants().tabUsers());
	TabItem tabTicket = new TabItem(AppGlobal.getAppConstants().txtTickets());
	TabItem tabFaq = new TabItem(AppGlobal.getAppConstants().tabFAQs());
	private TabItem _tabReport;
	/**
	 * True while the ticket panel's split point is being fetched, so repeated selections do not
	 * start a second runAsync; it is cleared on failure so a later selection can retry.
	 */
	private boolean _ticketLoading;
	TabItem tabPreference = new TabItem(AppGlobal.getAppConstants().tabAdmin());

	/**
	 * Keys accepted both by getTabPanel and by the "tab" start-up parameter; TAB_ADMIN's value
	 * "preference" selects tabPreference.
	 */
	public static final String TAB_TICKET = "ticket";
	public static final String TAB_DASHBOARD = "dashboard";
	public static final String TAB_REPORT = "report";
	public static final String TAB_FAQ = "faq";
	public static final String TAB_USER = "user";
	public static final String TAB_ADMIN = "preference";

	public AdminMainTabs() {
		tabHome.setLayout(new FitLayout());
		tabDashboard.setLayout(new FitLayout());
		tabUser.setLayout(new FitLayout());
		tabTicket.setLayout(new FitLayout());
		tabFaq.setLayout(new FitLayout());
		tabPreference.setLayout(new FitLayout());

		tabHome.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.home()));
		tabDashboard.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.dashboard()));
		tabUser.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.users()));
		tabTicket.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.tickets()));
		tabFaq.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.faq()));
		tabPreference.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.preference()));

		// The runAsync loaders below remove tab-panel-loading once their panel has been built and
		// added.
		tabHome.setStyleName("tab-panel tab-panel-loading");
		tabDashboard.setStyleName("tab-panel tab-panel-loading");
		tabUser.setStyleName("tab-panel tab-panel-loading");
		tabTicket.setStyleName("tab-panel tab-panel-loading");
		tabFaq.setStyleName("tab-panel tab-panel-loading");
		tabPreference.setStyleName("tab-panel tab-panel-loading");

		// Home content is built synchronously on the first selection only; its viewTickets
		// requests are forwarded to tabViewTickets. The initTabTicket call costs little once the
		// ticket panel exists, because it then returns false at once.
		tabHome.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				initTabTicket(true);
				if (tabHome.getItemCount() == 0) {
					HomePanel homePanel = new HomePanel(
							false,
							ClientState.getInstance().isHostedEdition(),
							AppGlobal.getPrefCustomer().getHomeConfig()) {
						@Override
						protected void viewTickets(String title,
								String typeFilter) {
							tabViewTickets(title, typeFilter);
						}
					};
					tabHome.add((Widget) homePanel);
					tabHome.layout();
				}
			}
		});

		tabDashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Here initTabTicket runs only on the dashboard's first selection, not on every
				// selection as in the other tabs.
				if (tabDashboard.getItemCount() == 0) {
					initTabTicket(true);
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable ex) {
							AppGlobal.handleRunAsyncException(ex);
						}

						public void onSuccess() {
							tabDashboard.removeStyleName("tab-panel-loading");
							TabDashboard tabDashboardPanel = new TabDashboard();
							tabDashboard.add(tabDashboardPanel);
							tabDashboard.layout();
							// Data is requested only after the panel has been added and laid out.
							tabDashboardPanel.refresh();
						}
					});
				}
			}
		});

		tabUser.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				initTabTicket(true);
				if (tabUser.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable ex) {
							AppGlobal.handleRunAsyncException(ex);
						}
						public void onSuccess() {
							tabUser.removeStyleName("tab-panel-loading");
							// The anonymous subclass reacts to TabUser's onComplete hook by
							// calling load() again.
							TabUser tabUserPanel = new TabUser() {
								@Override
								public void onComplete() {
									load();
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
			public void handleEvent(ComponentEvent be) {
				// initTabTicket(false) returns true while the panel is still being created, so
				// nothing else is done; the false argument also skips startLoader and
				// reloadTickets on that first creation.
				if (initTabTicket(false)) {/*no need to call reloadTicket for initial loading*/
				} else {
					UIUtils.log("TAB ticket clicked1.");
					// The "refresh" flag is set to "true" by the ticket panel's refreshRequired
					// hook; it is consumed here once (reset to "false") and tickets are reloaded
					// on this selection only.
					String refresh = (String) tabTicket.getData("refresh");
					if ("true".equals(refresh)) {
						tabTicket.setData("refresh", "false");
						((TabTicket) tabTicket.getItem(0)).loadTickets(false);
					}
					// The labels flag lives on this tab set, not on the ticket tab; only the exact
					// value "false" triggers one label reload and flips it to "true", while null
					// or any other value does nothing.
					String labels = AdminMainTabs.this.getData("labels");
					if ("false".equals(labels)) {
						AdminMainTabs.this.setData("labels", "true");
						((TabTicket) tabTicket.getItem(0)).reloadTicketLabels(true);
					}
				}
			}
		});

		tabFaq.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				initTabTicket(true);
				if (tabFaq.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable ex) {
							AppGlobal.handleRunAsyncException(ex);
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
			public void handleEvent(ComponentEvent be) {
				initTabTicket(true);
				if (tabPreference.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable ex) {
							AppGlobal.handleRunAsyncException(ex);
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
		
		_tabReport = new TabItem(AppGlobal.getAppConstants().tabReport());
		_tabReport.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.report()));
		_tabReport.setStyleName("tab-panel-loading");
		_tabReport.setLayout(new FitLayout());

		_tabReport.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent ce) {
				initTabTicket(true);
				if (_tabReport.getItemCount() == 0) {
					GWT.runAsync(new RunAsyncCallback() {
						public void onFailure(Throwable ex) {
							AppGlobal.handleRunAsyncException(ex);
						}

						public void onSuccess() {
							_tabReport.removeStyleName("tab-panel-loading");
							ReportPanel panel = new ReportPanel(true);
							_tabReport.add(panel);
							_tabReport.layout();
							panel.refresh();
						}
					});
				}
			}
		});

		add(tabHome);
		add(tabDashboard);
		add(tabTicket);
		add(_tabReport);
		add(tabFaq);
		add(tabUser);
		add(tabPreference);

		// Runs last so every tab it may select is already added.
		selectStartUpTab();
	}

	/**
	 * Instantiate and add the TabTicket panel if it has not been added yet.
	 * 
	 * @param toLoadTickets
	 *            - true, if tickets should be loaded immediately.
	 * @return true - TAB ticket has not been created yet and is being loaded;
	 *         false - TAB ticket already exists.
	 */
	private boolean initTabTicket(final boolean toLoadTickets) {
		// Only an empty ticket tab needs building; returning false tells the Tickets listener that
		// the panel already exists and its flags can be checked.
		if (tabTicket.getItemCount() == 0) {
			// A load already in flight still reports true, so the Tickets listener does not cast
			// or use a panel that has not been added yet.
			if (_ticketLoading) {
				return true;
			}
			_ticketLoading = true;
			GWT.runAsync(new RunAsyncCallback() {
				public void onFailure(Throwable ex) {
					// Clearing the flag lets the next tab selection start the split-point load
					// again.
					_ticketLoading = false;
					AppGlobal.handleRunAsyncException(ex);
				}

				public void onSuccess() {
					tabTicket.removeStyleName("tab-panel-loading");
					TabTicket tabTicketPanel = new TabTicket() {
						@Override
						protected void refreshRequired() {
							// Marks the tab so that the next Tickets selection reloads the list
							// once.
							tabTicket.setData("refresh", "true");
						}
					};
					tabTicket.add(tabTicketPanel);
					tabTicket.layout();
					// Only background creation from other tabs passes true; it starts the loader
					// and fetches tickets right away.
					if (toLoadTickets) {
						tabTicketPanel.startLoader();
						UIUtils.log("To call reloadTickets");
						tabTicketPanel.reloadTickets();
					}
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a TAB_* key to the first item inside that tab, e.g. "preference" gives tabPreference's
	 * panel; each panel is added only after its tab has been selected once, Home has no key, and
	 * any other name, including null, returns null.
	 */
	public Component getTabPanel(String tabName) {
		if (TAB_TICKET.equals(tabName)) {
			return tabTicket.getItem(0);
		} else if (TAB_DASHBOARD.equals(tabName)) {
			return tabDashboard.getItem(0);
		} else if (TAB_REPORT.equals(tabName)) {
			return _tabReport.getItem(0);			
		} else if (TAB_FAQ.equals(tabName)) {
			return tabFaq.getItem(0);
		} else if (TAB_USER.equals(tabName)) {
			return tabUser.getItem(0);
		} else if (TAB_ADMIN.equals(tabName)) {
			return tabPreference.getItem(0);
		} else
			return null;
	}

	@Override
	protected void selectStartUpTab() {
		// A true result means checkJumpTab has already handled the start-up tab, so nothing else
		// applies.
		if (checkJumpTab()) {
			return;
		}

		// set focus to the tab specified by 'tab' in startup parameter.
		String tabParam = AppGlobal.getParameter("tab");
		// A present "tab" parameter wins over the cookie and the preferences: "report" selects
		// _tabReport, while an unrecognised value selects nothing here and still returns.
		if (tabParam != null) {
			if (TAB_TICKET.equals(tabParam)) {
				setSelection(tabTicket);
			} else if (TAB_DASHBOARD.equals(tabParam)) {
				setSelection(tabDashboard);
			} else if (TAB_REPORT.equals(tabParam)) {
				setSelection(_tabReport);
			} else if (TAB_FAQ.equals(tabParam)) {
				setSelection(tabFaq);
			} else if (TAB_USER.equals(tabParam)) {
				setSelection(tabUser);
			} else if (TAB_ADMIN.equals(tabParam)) {
				setSelection(tabPreference);
			}
			return;
		}

		// Any "_Tid" cookie value, whatever its content, opens the Tickets tab.
		String tid = AppCookie.getCookie("_Tid");
		if (tid != null) {
			setSelection(tabTicket);
			return;
		}

		// The personal start-up tab uses its own "t_" codes, e.g. "t_faq" selects tabFaq; an
		// unknown code or no preference falls back to the dashboard.
		if (AppGlobal.getPrefPersonal() != null
				&& AppGlobal.getPrefPersonal().getPrefAppearance()
						.getStartupTab() != null) {
			String tab = AppGlobal.getPrefPersonal().getPrefAppearance()
					.getStartupTab().getStartUpTab();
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
				setSelection(tabDashboard);
			}
		} else {
			setSelection(tabDashboard);
		}
	}
}
