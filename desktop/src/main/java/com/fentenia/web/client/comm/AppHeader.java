/*
 * Builds the application's top header bar, which has a logo cell and a horizontal row of buttons.
 * Which buttons appear depends on the user's role, the edition and the customer flags read from
 * AppGlobal and ClientState. Menus are filled either straight from cached initial data in HelpDesk
 * (ticket views, SLA views, account order) or when an RPC reply arrives (sub-customers, the about
 * box). refresh() tears down and rebuilds everything, and the button fields are set only when a
 * build creates those buttons; the public refresh*Menu methods then repopulate their menus in
 * place. Menu actions open tabs in the main tab panel, show dialogs, or send the browser to a new
 * URL for a customer switch, language change or logout.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.RuleBase;
import com.fentenia.data.TicketView;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.BillingInfoPanel;
import com.fentenia.web.client.customer.ChangePlanPanel;
import com.fentenia.web.client.customer.SLARulesPanel;
import com.fentenia.web.client.customer.TabPreference;
import com.fentenia.web.client.data.ModelTicketRule;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppHeader extends LayoutContainer {
	/**
	 * Height in pixels, used for the container and as the height attribute of every logo image.
	 */
	private final static int APP_HEADER_HEIGHT = 36;
	/**
	 * Cell holding the logo; refreshLogo() replaces only its contents, so the logo can change
	 * without rebuilding the header.
	 */
	private LayoutContainer _logo;
	/**
	 * Set by createPanel() only for users who get the calendar and ticket-view buttons; while
	 * null, refreshTicketViewsMenu() returns without doing anything.
	 */
	private Button _btnTicketView;
	/**
	 * Set only when SLA is enabled and the user is an admin or technician, inside the same branch
	 * as the ticket-view button; refreshSlaViewsMenu() returns early while it is null.
	 */
	private Button _btnSlaView;
	
	/**
	 * Builds the full content at once through refresh(), so AppGlobal's customer and preference
	 * data must already be loaded when the header is constructed, because createPanel()
	 * dereferences them without null checks.
	 */
	public AppHeader() {
		setLayout(new FitLayout());
		setStyleName("app-header");
		setHeight(APP_HEADER_HEIGHT);
		setLayoutOnChange(true);
		refresh();
	}

	public void refresh() {
		// Clears the previous children first so repeated calls replace the logo cell and panel
		// instead of stacking new copies beside them.
		removeAll();
		String backgroundColor = getBackgroundColor();
		// A null color leaves whatever background attribute an earlier refresh set; it is not
		// cleared.
		if(backgroundColor != null) {
			setStyleAttribute("backgroundColor", backgroundColor);
		}
		createPanel();
		layout();
	}
	
	public void refreshLogo() {
		// Builds a clickable image pointing at the server URL from ./data/ plus the logo name; the
		// current time is appended as a query parameter so the browser fetches the new file rather
		// than a cached copy. A null, empty or blank logo leaves the cell empty.
		_logo.removeAll();
		if(AppGlobal.getCustomer().getLogo() != null
				&& AppGlobal.getCustomer().getLogo().trim().length() > 0) {
			_logo.add(new Html(new StringBuilder().append("<a href=\"")
					.append(AppGlobal.getServerURL()).append("\">")
					.append("<img src=\"./data/").append(AppGlobal.getCustomer().getLogo()).append("?time=")
					.append(System.currentTimeMillis())
					.append("\" height=\"").append(APP_HEADER_HEIGHT).append("\">")
					.append("</a>").toString()));
		}
	}
	
	private Html createLogo(String logo) {
		// A null logo selects the bundled default image; otherwise "data" is prefixed with no
		// separator added, so "/a.png" becomes "data/a.png".
		if(logo == null) {
			logo = "img/hd/logo.png";
		}
		else {
			logo = "data" + logo;
		}
		StringBuilder html = new StringBuilder();
		// On IE6 the src is a clear placeholder and the real image goes through the filter below;
		// other browsers get the logo as src directly.
		html.append(" &nbsp;&nbsp;<img src=\"")
		.append(GXT.isIE6 ? "img/clear.gif" : logo)
		.append("\" height='").append(APP_HEADER_HEIGHT).append("'");
		if(GXT.isIE6) {
			// IE6 cannot render transparent PNGs directly, so the image is drawn through a filter
			html.append("style=\"filter: progid:DXImageTransform.Microsoft.AlphaImageLoader(src='")
			.append(logo)
			.append("?t=").append(System.currentTimeMillis())
			.append("', sizingMethod='scale'); \"");
		}
		html.append(">");
		return new Html(html.toString());
	}
	
	private String getBackgroundColor() {
		// May return null, which callers treat as "no custom color".
		return AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderBackgroundColor();
	}
	
	private String getFontColor() {
		return AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderFontColor();
	}
	
	private void createPanel() {
		// Builds children in a fixed order: logo cell, then the button row, whose buttons follow
		// in order as customer switcher, calendar, ticket views, SLA views, account, help and
		// logout, each included only when its condition holds.
		_logo = new LayoutContainer();
		_logo.setLayoutOnChange(true);
		_logo.setHeight("36px");
		TableData tdLogo = new TableData(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);
		tdLogo.setWidth("160px");
		_logo.add(createLogo(AppGlobal.getCustomer().getLogo()));
		add(_logo, tdLogo);		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setVerticalAlign(VerticalAlignment.MIDDLE);
		hp.setLayoutOnChange(true);
		hp.setStyleName("app-header-panel");
		hp.setSpacing(0);
		add(hp);
		
		String fontColor = getFontColor();
		
		// The customer switcher is shown to admins, technicians and root when the current customer
		// is a super customer or has any super-customer ID other than -1.
		if((AppGlobal.isAdmin() || AppGlobal.isTechnician() || AppGlobal.isRoot())
				&& (AppGlobal.getCustomer().isSuper()
				|| AppGlobal.getCustomer().getSuperCustomerID() != -1)) {
			Button btnCustomer = new Button(getColoredText(AppGlobal.getCustomer().getName(), fontColor));
			btnCustomer.setStyleName("app-header-btn");
			btnCustomer.setIconStyle("icon-btn-switch");
			TableData tdCustomer = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
			hp.add(btnCustomer, tdCustomer);
			Menu menuCustomer = new Menu();
			menuCustomer.setStyleAttribute("background", "white");
			btnCustomer.setMenu(menuCustomer);
			// Asks for the sub-customers of the super customer, which is the current customer
			// itself if it is super, otherwise its parent. The menu starts empty and fills only
			// when the reply arrives.
			ServiceProvider.getInstance().getMainService().getSubCustomers(
					AppGlobal.getCustomer().isSuper() ? AppGlobal.getCustomer().getId() : AppGlobal.getCustomer().getSuperCustomerID()
					, new LogoutCallback<ArrayList<Customer>>() {
						@Override
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRequestException(throwable);
						}
			
						@Override
						public void doSuccess(ArrayList<Customer> customers) {
							if(customers != null && customers.size() > 0) {
								for(Customer customer : customers) {
									// Names are HTML-escaped because the menu item text is
									// rendered as markup; a null name becomes an empty label.
									MenuItem mi = new MenuItem(SafeHtmlUtils.htmlEscape(customer.getName() == null ? "" : customer.getName()), new SelectionListener<MenuEvent>() {
										public void componentSelected(MenuEvent menuEvent) {
											MenuItem el = (MenuItem) menuEvent.getItem();
											// The customer is read back from the item's data, set
											// just below, rather than from the loop variable.
											Customer c = (Customer) el.getData("customer");
											switchCustomer(c);
										}
									});
									mi.setData("customer", customer);
									menuCustomer.add(mi);
								}
							}
						}
					});
			
			addSeparator(hp, null, fontColor);
		}
		
		// Calendar and ticket-view buttons go to non-end users in the standard edition, and to
		// non-end users other than root in the MSP edition.
		if((AppGlobal.getEdition().isMsp() && !AppGlobal.isRoot() && !AppGlobal.getCurrentUser().isEndUser() )
				|| (AppGlobal.getEdition().isStandard() && !AppGlobal.getCurrentUser().isEndUser() )){
			Button btnCalendar = new Button(getColoredText(AppGlobal.getAppConstants().calendar(), fontColor));
			btnCalendar.setStyleName("app-header-btn");
			btnCalendar.setIconStyle("icon-btn-calendar");
			TableData td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
			hp.add(btnCalendar, td);
			addSeparator(hp, td, fontColor);
			
			btnCalendar.addSelectionListener(new SelectionListener<ButtonEvent>() {
				public void componentSelected(ButtonEvent buttonEvent) {
					TabItem tabCalendar = new TabItem(AppGlobal.getAppConstants().calendar());
					tabCalendar.setLayout(new FitLayout());
					tabCalendar.setClosable(true);
					// The panel is added to its tab and the tab selected before appointments are
					// loaded, so loading happens once the panel is placed in the main tabs.
					CalendarPanel cp = new CalendarPanel(true);
					tabCalendar.add(cp);
					HelpDesk.getMainPanel().getMainTabs().add(tabCalendar);
					HelpDesk.getMainPanel().getMainTabs().setSelection(tabCalendar);
					cp.loadAppointment(true);
				}
			});
	
			// Assigned to the field before refreshTicketViewsMenu() is called, since that method
			// reads the field and skips all work while it is null.
			_btnTicketView = new Button(getColoredText(AppGlobal.getAppConstants().ticketView(), fontColor));
			Menu menuTicketView = new Menu();
			_btnTicketView.setMenu(menuTicketView);
			_btnTicketView.setStyleName("app-header-btn");
			_btnTicketView.setIconStyle("icon-btn-ticket-view");
			td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
			hp.add(_btnTicketView, td);
			addSeparator(hp, td, fontColor);
			refreshTicketViewsMenu();
			
			if(ClientState.getInstance().slaEnabled() && (AppGlobal.isAdmin() || AppGlobal.isTechnician())) {
				// No icon is set here, unlike the other header buttons; the menu is filled from
				// cached SLA data by refreshSlaViewsMenu().
				_btnSlaView = new Button(getColoredText(AppGlobal.getAppConstants().slaViews(), fontColor));
				Menu menuSlaView = new Menu();
				_btnSlaView.setMenu(menuSlaView);
				_btnSlaView.setStyleName("app-header-btn");
				td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
				hp.add(_btnSlaView, td);
				addSeparator(hp, td, fontColor);
				refreshSlaViewsMenu();
			}
		}		
		
		// The account button appears only in the hosted edition and only for admins.
		if(ClientState.getInstance().isHostedEdition() && AppGlobal.isAdmin()) {
			addAccountButton(fontColor, hp);

		}

		
		// If the locale parameter is absent or matches no available locale, the button keeps the
		// text "Language".
		String textLanguage = AppGlobal.getParameter("locale");
		final Button btnLanguage = new Button(getColoredText("Language", fontColor));
		btnLanguage.setStyleName("app-header-btn");
		TableData tdLanguage = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		Menu menuLanguage = new Menu();
		btnLanguage.setMenu(menuLanguage);
		// the current locale becomes the button text, every other locale a menu item
		for(final String localeName : LocaleInfo.getAvailableLocaleNames()) {
			if(localeName.equals(textLanguage)) {
				btnLanguage.setText(LocaleInfo.getLocaleNativeDisplayName(localeName));
			}
			else if("default".equals(localeName)) {
				MenuItem item = new MenuItem(AppGlobal.getAppConstants().txtDefault(), new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						changeUserLanguage("en_US");
					}
				});
				menuLanguage.add(item);
			}
			else {
				MenuItem item = new MenuItem(LocaleInfo.getLocaleNativeDisplayName(localeName), new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						changeUserLanguage(localeName);
					}
				});
				menuLanguage.add(item);
			}
		}

		Button btnHelp = new Button(getColoredText(AppGlobal.getAppConstants().help(), fontColor));
		btnHelp.setStyleName("app-header-btn");
		TableData tdHelp = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		hp.add(btnHelp, tdHelp);
		Menu menuHelp = new Menu();
		btnHelp.setMenu(menuHelp);

			MenuItem menuItemDocs = new MenuItem(AppGlobal.getAppConstants().userGuide(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					Window.open("http://www.vendor.example/docs.php", "_blank", "location=yes,resizable=yes,scrollbars=yes");
				}
			});
			menuHelp.add(menuItemDocs);
			
			MenuItem menuItemContactUs = new MenuItem(AppGlobal.getAppConstants().contactUs(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					Window.open("mailto:support@vendor.example", "", "");
				}
			});
			menuHelp.add(menuItemContactUs);

			// The license item is offered to root in the MSP edition and to admins in the standard
			// edition.
			boolean apply = (AppGlobal.getEdition().isMsp() && AppGlobal.isRoot())
					|| (AppGlobal.getEdition().isStandard() && AppGlobal.isAdmin()); 
		if(apply) {
			MenuItem menuItemApplyLicense = new MenuItem(AppGlobal.getAppConstants().applyLicenseFile(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					showApplyLicenseDialog(false);
				}
			});
			menuHelp.add(menuItemApplyLicense);
		}

		menuHelp.add(new SeparatorMenuItem());
		MenuItem menuItemAbout = new MenuItem(AppGlobal.getAppConstants().aboutHelpdesk(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				showAboutDialog();
			}
		});
		menuHelp.add(menuItemAbout);
		
		// Without a current user no logout button or preceding separator is added. In the MSP
		// edition the label also names the root customer or the current customer, joined with
		// &nbsp; since the text is rendered as HTML.
		if(AppGlobal.getCurrentUser() != null) {
			String userName = AppGlobal.getCurrentUser().getName();
			if(AppGlobal.getEdition().isMsp()) {
				if(AppGlobal.isRoot()) {
					userName = userName + "&nbsp;-&nbsp;" + AppGlobal.getAppConstants().rootCustomer();
				}
				else {
					userName = userName + "&nbsp;-&nbsp;" + AppGlobal.getCustomer().getName();
				}
			}
			Button navLogOut = new Button(getColoredText(AppGlobal.getAppConstants().navLogout() + " [" + userName +"]", fontColor));
			navLogOut.setStyleName("app-header-btn");
			navLogOut.addSelectionListener(new SelectionListener<ButtonEvent>() {
				public void componentSelected(ButtonEvent buttonEvent) {
					logout();
				}
			});
			addSeparator(hp, null, fontColor);
			TableData tdLogOut = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
			hp.add(navLogOut, tdLogOut);
		}
	}
	
	/**
	 * Removes the cookie before the server call, so the local cookie is gone even if the request
	 * fails. On a "succeed" reply it navigates to the SSO remote logout URL when SSO is enabled
	 * and that URL is set, otherwise to the current page with its page name replaced; any other
	 * reply only shows an alert.
	 */
	public static void logout() {
		AppCookie.removeCookie();
		ServiceProvider.getInstance().getLoginService().logout(
			new LogoutCallback<String>() {
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
	
				public void doSuccess(String s) {
					if("succeed".equals(s)) {
						final boolean remoteLogout = AppGlobal.getPrefCustomer().getSsoSetting() != null
						&& AppGlobal.getPrefCustomer().getSsoSetting().isEnabled()
						&& AppGlobal.getPrefCustomer().getSsoSetting().getRemoteLogoutUrl() != null;
						if(remoteLogout){
							AppGlobal.assign(AppGlobal.getPrefCustomer().getSsoSetting().getRemoteLogoutUrl());
						}
						else {
							String url = Window.Location.getHref();
							// If the current URL does not contain "helpdesk.html", replace leaves
							// it unchanged and the same page is loaded again.
							Window.Location.assign(url.replace("helpdesk.html", "vellelor.html"));
						}
					}
					else {
						AppGlobal.alert("Failed");
					}
				}
			});
	}
	
	private void switchCustomer(Customer c) {
		// The server switches the session's customer first; only a non-null reply navigates, to
		// the server URL with the new customer's URL tail as the c parameter. A null reply leaves
		// the page as it is.
		ServiceProvider.getInstance().getLoginService().switchCustomer(c,
				new LogoutCallback<Customer>() {
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}
		
					public void doSuccess(Customer customer) {
						if(customer != null) {
							String url = AppGlobal.getServerURL();
							AppGlobal.assign(url + "?c=" + customer.getUrlTail());
						}
					}
				});
	}
	
	private void changeUserLanguage(final String localeName) {
		// The page reloads in the chosen language on failure as well as success, so the display
		// switches even when the saved preference was not updated.
		ServiceProvider.getInstance().getUserService().changeLanguage(localeName,
				new LogoutCallback<String>() {
					public void onFailure(Throwable throwable) {
						reloadWithLanguage(localeName);
					}
		
					public void doSuccess(String s) {
						reloadWithLanguage(localeName);
					}
				});
	}
	
	private void reloadWithLanguage(final String localeName) {
		String url = Window.Location.getHref();
		// drop any existing locale parameter before appending the new one
		url = url.replaceAll("[&,\\?]locale=[^&]*", "")
				.replaceAll("\\.html&", "\\.html?");
		// A null locale only strips the parameter, leaving the server or browser default to apply.
		if(localeName != null) {
			if(url.indexOf("?") > 0) {
				url = url + "&locale=" + localeName;
			}
			else {
				url = url + "?locale=" + localeName;
			}
		}
		AppGlobal.assign(url);
	}

	/**
	 * Looks up the current customer's order when clicked; if found, its subscription URL opens in
	 * a maximized GXT window, otherwise an error box is shown.
	 */
	private MenuItem createCancelSubscriptionItem() {
		return new MenuItem("Cancel subscription", new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				ServiceProvider.getInstance().getPrefService().getAccountOrder(AppGlobal.getCustomer().getId(), new LogoutCallback<AccountOrder>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}
					@Override
					public void doSuccess(AccountOrder order) {
						if(order != null) {
							String url =  order.getSubscriptionURL();
							com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
							w.setHeadingHtml("Cancel Subscription");
							w.setUrl(url);
							w.show();
							w.maximize();
						}
						else {
							MessageBox.alert(AppGlobal.getAppConstants().error(), "Subscription not found. ", null);
						}
					}
				});
			}
		});	
	}

	/**
	 * Holds the most recently opened add-staff dialog so the async success handler can hide it
	 * once the subscription update returns.
	 */
	private ConfirmDialog _addStaffDialog = null;
	/**
	 * The dialog's OK asks for a browser confirmation and then sends the agent count chosen in
	 * ChangePlanPanel, with null as the first argument where the upgrade path sends a plan path.
	 * On success the new order replaces the cached one in HelpDesk's initial data and the account
	 * menu is rebuilt from it.
	 */
	private MenuItem createAddStaffItem(final AccountOrder order) {
		return new MenuItem("Add staff", new SelectionListener<MenuEvent>() {
			@SuppressWarnings("unchecked")
			public void componentSelected(MenuEvent menuEvent) {
				final ChangePlanPanel panel = new ChangePlanPanel(order);
				final ConfirmDialog dialog = new ConfirmDialog(panel, true) {
					@Override
					public void doOk() {
						if(AppGlobal.confirm("Your credit card will be charged for the new services. Are you sure to continue?")) {
							ServiceProvider.getInstance().getPrefService().updateSubscription(
									null, panel.getAgents(), new LogoutCallback<AccountOrder>() {
									@Override
									public void onFailure(Throwable throwable) {
										AppGlobal.handleRequestException(throwable);
									}
									@Override
									public void doSuccess(AccountOrder order) {
										_addStaffDialog.hide();
										if(order != null) {
											AppGlobal.alert("Your plan has been changed successfully.");
											HelpDesk.getInitialData().accountOrder = order;
											rebuildAccountMenu();
										}
										else {
											AppGlobal.alert("Failed to change.");
										}
									}
								});
						}
					}
				};
				_addStaffDialog = dialog;
				dialog.setWidth(450);
				dialog.setHeadingHtml("Add Staff");
				dialog.show();
			}
		});	
	}

	/**
	 * Kept so the success handler can hide the upgrade item once the upgrade has gone through.
	 */
	private MenuItem _upgradeMenuItem = null;
	private MenuItem createUpgradeItem(final AccountOrder order) {
		_upgradeMenuItem = new MenuItem("Upgrade all to enterprise edition", new SelectionListener<MenuEvent>() {
			// Case-insensitive check of the edition name; "Pro Annual" yields "annual", so the
			// request path becomes "/entannual", and any name without "annual" gives
			// "/entmonthly".
			private String getPeriod(final AccountOrder order) {
				if(order.getEdition().toLowerCase().contains("annual")) {
					return "annual";
				}
				return "monthly";
			}
			public void componentSelected(MenuEvent menuEvent) {
				if(AppGlobal.confirm("Your credit card will be charged for the new services. Are you sure to continue?")) { 
					ServiceProvider.getInstance().getPrefService().updateSubscription(
							"/ent" + getPeriod(order), order.getAgents(), new LogoutCallback<AccountOrder>() {
							@Override
							public void onFailure(Throwable throwable) {
								AppGlobal.handleRequestException(throwable);
							}
							@Override
							public void doSuccess(AccountOrder order) {
								if(order != null) {
									_upgradeMenuItem.hide();
									AppGlobal.alert("Upgraded successfully.");
									HelpDesk.getInitialData().accountOrder = order;
									rebuildAccountMenu();
								}
								else {
									AppGlobal.alert("Failed to upgrade.");
								}
							}
						});
				}
			}
		});	
		return _upgradeMenuItem;
	}

	private MenuItem createViewBillingInfoItem() {
		// Read-only dialog: OK is hidden and Cancel becomes Close, and the panel loads its data
		// only after the dialog is shown.
		return new MenuItem("View billing info", new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				BillingInfoPanel panel = new BillingInfoPanel(AppGlobal.getCustomer());
				ConfirmDialog dialog = new ConfirmDialog(panel, true) {
					@Override
					public void doOk() {
					}
				};
				dialog.setHeadingHtml("Billing Info");
				dialog.setLayout(new FitLayout());
				dialog.hideOkButton();
				dialog.changeCancelToClose();
				dialog.setSize(680, 500);
				dialog.setScrollMode(Scroll.AUTOY);
				dialog.show();
				panel.load();
			}
		});	
	}

	private void rebuildAccountMenu() {
		// Requires _accountButton to be set, which addAccountButton() does before calling this.
		// The menu is rebuilt from the order cached in HelpDesk's initial data, so changes made
		// elsewhere appear only after this runs again.
		Menu accountMenu = _accountButton.getMenu();
		accountMenu.removeAll();
		AccountOrder order = HelpDesk.getInitialData().accountOrder;
		if(order != null) {
			// Any edition name containing "ent" after lowercasing counts as enterprise, which
			// suppresses the upgrade item.
			boolean isEnterpriseEdition = order.getEdition().toLowerCase().contains("ent");
			boolean toAddStaff = true;
			// Example: order edition "Pro Monthly", customer edition 1 and 8 agents gives upgrade
			// and cancel items but no add-staff item; with 5 agents add-staff is included as well.
			if(!isEnterpriseEdition && AppGlobal.getCustomer().getEdition() == 1) {
				accountMenu.add(createUpgradeItem(order));
				if(order.getAgents() == 8) {
					toAddStaff = false;
				}
			}
			if(toAddStaff) {
				accountMenu.add(createAddStaffItem(order));
			}

			accountMenu.add(createCancelSubscriptionItem());
		}
		else {
			// Without an order the only action is subscribing, which opens the order page for this
			// customer's URL tail in a maximized window.
			MenuItem subscribeItem = new MenuItem("Subscribe New Service", new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					String url = "order.jsp?c=" + AppGlobal.getCustomer().getUrlTail();
					com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window();
					w.setHeadingHtml("Order New Service");
					w.setUrl(url);
					w.show();
					w.maximize();
				}
			});
			accountMenu.add(subscribeItem);
		}
		
		// The billing-info item is added in every case, after a separator.
		accountMenu.add(new SeparatorMenuItem());
		accountMenu.add(createViewBillingInfoItem());
	}

	private Button _accountButton;
	private void addAccountButton(String fontColor, HorizontalPanel hp) {
		final Button accountButton = new Button(getColoredText("Account", fontColor));
		// Stored before rebuildAccountMenu() runs, because that method reads the menu through this
		// field.
		_accountButton = accountButton;
		Menu accountMenu = new Menu();
		accountButton.setMenu(accountMenu);
		accountButton.setStyleName("app-header-btn");
		TableData tdOrder = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		hp.add(accountButton, tdOrder);
		addSeparator(hp, tdOrder, fontColor);
		rebuildAccountMenu();
	}
	
	/**
	 * tableData may be null; the customer and logout separators pass null and take the panel's
	 * default cell settings.
	 */
	private void addSeparator(HorizontalPanel hp, TableData tableData, String color) {
		Html html = new Html("|");
		html.setStyleName("app-header-text");
		if(color != null) {
			html.setStyleAttribute("color", color);
		}
		hp.add(html, tableData);
	}

	private String getColoredText(String txt, String color) {
		// A null color returns the text unchanged. The span works because header buttons render
		// their text as HTML.
		if(color != null) {
			txt = "<span style=\"color:" + color + "\">" + txt + "</span>";
		}
		return txt;
	}
	
	private void showAboutDialog() {
		// The dialog is shown at once with a loading style class; when the edition info arrives
		// the class is swapped and the table is added. A missing "licensed" property makes
		// Boolean.valueOf return false, so it reads as unlicensed.
		final LayoutContainer c = new LayoutContainer();
		c.setLayoutOnChange(true);
		c.setStyleName("about-panel about-panel-loading");
		ServiceProvider.getInstance().getLoginService().getEditionInfo(new LogoutCallback<Map<String, String>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(Map<String, String> properties) {
				c.setStyleName("about-panel");
				StringBuilder html = new StringBuilder();
				html.append("<table cellspacing=4>");
				html.append("<tr><td valign=\"top\" >Product:</td><td valign=\"top\" >iHelpDesk</td><td valign=\"top\"  rowspan=6 valign=top><img src='./img/hd/helpdesk.gif'></td></tr>");
				html.append("<tr><td valign=\"top\" >Version:</td><td valign=\"top\" >")
					.append(properties.get("helpdesk.version")).append("</td></tr>");
				html.append("<tr><td valign=\"top\" >Build:</td><td valign=\"top\" >")
					.append(properties.get("helpdesk.build")).append("</td></tr>");
				boolean licensed = Boolean.valueOf(properties.get("licensed"));
				if(AppGlobal.getEdition().isMsp()) {
					if(licensed) {
						html.append("<tr><td valign=\"top\" >Edition:</td><td valign=\"top\" >MSP Licensed Edition</td></tr>");
					}
					else {
						html.append("<tr><td valign=\"top\" >Edition:</td><td valign=\"top\" >MSP Trial Edition</td></tr>");
						// The expiry row is shown only for the MSP trial; standard editions show
						// no expiry.
						html.append("<tr><td valign=\"top\" >Expire:</td><td valign=\"top\" >")
						.append(properties.get("expire")).append("</td></tr>");
					}
				}
				else {
					if(licensed) {
						html.append("<tr><td valign=\"top\" >Edition:</td><td valign=\"top\" >Licensed Standard Edition</td></tr>");
					}
					else {
						html.append("<tr><td valign=\"top\" >Edition:</td><td valign=\"top\" >Free Edition</td></tr>");
					}
				}

				html.append("</table>");
				c.add(new Html(html.toString()));
			}
			
		});
		final ConfirmDialog d = new ConfirmDialog(c, true){
			@Override
			public void doOk() {
			
			}
		};
		d.setHeadingHtml(AppGlobal.getAppConstants().aboutHelpdesk());
		// Clears the dialog's default buttons so the single centered OK button added below is the
		// only one.
		d.setButtons("");
		d.setLayout(new FitLayout());
		d.setAutoSize(false);
		d.setSize(450, 350);
		d.setButtonAlign(HorizontalAlignment.CENTER);
		d.addButton(new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				d.hide();
			}
		}));
		d.setResizable(false);
		d.show();
	}
	
	private ConfirmDialog confirmDialogApplyLicense;
	/**
	 * Builds a multipart POST form to MainServlet with _utp=upload_license and a file field named
	 * licenseFile. When the form fires its Submit event, uploadLicenseCallback() asks the server
	 * for the upload result. With force true the dialog cannot be closed, cancelled or dragged, so
	 * the user must upload a license to leave it.
	 */
	public void showApplyLicenseDialog(boolean force) {
		final FormPanel frmPanel = new FormPanel();
		frmPanel.setBorders(false);
		frmPanel.setBodyBorder(false);
		frmPanel.setHeaderVisible(false);
		frmPanel.setAction(new StringBuilder().append(AppGlobal.getBaseURL()).append("MainServlet.hd?")
				.append("_utp").append("=").append("upload_license").toString());
		frmPanel.setEncoding(FormPanel.Encoding.MULTIPART);
		frmPanel.setMethod(FormPanel.Method.POST);
		frmPanel.addListener(Events.Submit,  new Listener<FormEvent>() {
			public void handleEvent(FormEvent be) {
				uploadLicenseCallback();
			}
		});

		final FileUploadField uploadField = new FileUploadField();
		uploadField.setFieldLabel(AppGlobal.getAppConstants().licenseFile());
		uploadField.setName("licenseFile");
		frmPanel.add(uploadField);

		confirmDialogApplyLicense = new ConfirmDialog(frmPanel, true) {
			@Override
			public void doOk() {
				String file = uploadField.getValue();
				// Submits only when the field has a value and then disables OK so the file cannot
				// be sent twice; a failed upload re-enables it in uploadLicenseCallback().
				if(file != null) {
					frmPanel.submit();
					getOkButton().setEnabled(false);
				}
			}
		};
		
		confirmDialogApplyLicense.setButtonAlign(HorizontalAlignment.RIGHT);
		confirmDialogApplyLicense.getOkButton().setText(AppGlobal.getAppConstants().upload());
		confirmDialogApplyLicense.getCancelButton().setText(AppGlobal.getAppConstants().close());
		confirmDialogApplyLicense.setHeadingHtml(AppGlobal.getAppConstants().applyLicense());
		if(force) {
			confirmDialogApplyLicense.setClosable(false);
			confirmDialogApplyLicense.hideCancelButton();
			confirmDialogApplyLicense.setDraggable(false);
		}
		confirmDialogApplyLicense.setWidth(330);
		confirmDialogApplyLicense.setResizable(false);
		confirmDialogApplyLicense.show();
	}

	private void uploadLicenseCallback() {
		// A non-empty result reloads the whole application so the new license takes effect. A null
		// result re-enables the upload button and shows an alert. An empty list matches neither
		// branch, so the button stays disabled.
		ServiceProvider.getInstance().getMainService().submitAttachCallback(new LogoutCallback<ArrayList<Attach>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(ArrayList<Attach> attaches) {
				if(attaches != null && attaches.size() > 0) {
					if(confirmDialogApplyLicense != null) {
						AppGlobal.reload();
					}
				}
				else if(attaches == null){
					confirmDialogApplyLicense.getOkButton().setEnabled(true);
					AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
				}
			}
		});
	}

	/**
	 * The target URL is computed once when the button is built: the current address with
	 * helpdesk.html replaced by index.html, opened in a new window.
	 */
	protected Button createDesktopLink() {
		String fontColor = getFontColor();
		String txt = "iDesktop";
		if(fontColor != null) {
			txt = "<span style=\"color:" + fontColor + "\">" + txt + "</span>";
		}
		Button desktopLink = new Button(txt);
		desktopLink.setStyleName("app-header-btn");
		String url = Window.Location.getHref();
		url = url.replaceAll("helpdesk\\.html", "index.html");
		final String href = url;
		desktopLink.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				Window.open(href, "_blank", "");
			}
		});
		return desktopLink;
	}
	
	public void refreshTicketViewsMenu() {
		// Returns early until createPanel() has created the ticket-view button. The menu is
		// rebuilt from the views cached in HelpDesk's initial data.
		if(_btnTicketView == null) {
			return;
		}
		_btnTicketView.getMenu().removeAll();
		List<TicketView> tviews = HelpDesk.getInitialData().views;
		// Example: views A (owned by another user, global) and B (owned by the current user)
		// produce "A - global", a separator, "B", a separator, then the manage item.
		if(tviews != null
				&& tviews.size() > 0) {
			// views of other users first, then the current user's own views
			List<TicketView> oViews = new ArrayList<TicketView>();
			List<TicketView> mViews = new ArrayList<TicketView>();
			for(TicketView view : tviews) {
				// Ownership is decided by equals between the current user and the view's user; any
				// view that is not equal lands in the other-users group.
				if(AppGlobal.getCurrentUser().equals(view.getUser())) {
					mViews.add(view);
				}
				else {
					oViews.add(view);
				}
			}
			
			if(oViews.size() > 0) {
				for(TicketView view : oViews) {
					String itemLabel = SafeHtmlUtils.htmlEscape(view.getName() == null ? "" : view.getName());
					if(view.getType() == TicketView.TYPE_GLOBAL) {
						// The scope suffix is appended after escaping, so its grey markup is
						// rendered while the view name itself stays literal text.
						itemLabel += "<span style=\"color:rgb(195,195,195)\"> - " + AppGlobal.getAppConstants().global() + "</span>";
					}
					else if(view.getType() == TicketView.TYPE_GROUP) {
						itemLabel += "<span style=\"color:rgb(195,195,195)\"> - " + AppGlobal.getAppConstants().group() + "</span>";
					}
					MenuItem item = new MenuItem(itemLabel, new SelectionListener<MenuEvent>() {
						public void componentSelected(MenuEvent menuEvent) {
							// The view is read back from the item's data set just below, under the
							// "ticketView" key.
							TicketView v = (TicketView) menuEvent.getItem().getData("ticketView");
							openTicketView(v);
						}
					});
					item.setData("ticketView", view);
					_btnTicketView.getMenu().add(item);
				}
				_btnTicketView.getMenu().add(new SeparatorMenuItem());
			}
			
			if(mViews.size() > 0) {
				for(TicketView view : mViews) {
					String itemLabel = SafeHtmlUtils.htmlEscape(view.getName() == null ? "" : view.getName());
					if(view.getType() == TicketView.TYPE_GLOBAL) {
						itemLabel += "<span style=\"color:rgb(195,195,195)\"> - " + AppGlobal.getAppConstants().global() + "</span>";
					}
					else if(view.getType() == TicketView.TYPE_GROUP) {
						itemLabel += "<span style=\"color:rgb(195,195,195)\"> - " + AppGlobal.getAppConstants().group() + "</span>";
					}
					MenuItem item = new MenuItem(itemLabel, new SelectionListener<MenuEvent>() {
						public void componentSelected(MenuEvent menuEvent) {
							TicketView v = (TicketView) menuEvent.getItem().getData("ticketView");
							openTicketView(v);
						}
					});
					item.setData("ticketView", view);
					_btnTicketView.getMenu().add(item);
				}
				_btnTicketView.getMenu().add(new SeparatorMenuItem());
			}
		}

		// The manage item appears whenever the list is non-null, even if it is empty; a null list
		// leaves the menu with no items at all.
		if(tviews != null) {
			MenuItem itemManage = new MenuItem(AppGlobal.getAppConstants().manageTicketViews(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					manageTicketViews();
				}
			});
			_btnTicketView.getMenu().add(itemManage);
		}
	}
	
	public void refreshSlaViewsMenu() {
		// Returns early until createPanel() has created the SLA button. Each rule becomes an item
		// that opens a ticket tab, and a final item opens the rule manager.
		if(_btnSlaView == null) {
			return;
		}
		_btnSlaView.getMenu().removeAll();
		PagingLoadResult<ModelTicketRule> results = HelpDesk.getInitialData().slaViews;
			List<ModelTicketRule> ticketViews = results.getData();
			for(ModelTicketRule r : ticketViews) {
				// The rule is captured as final because the proxy below calls back into it on
				// every page load of the ticket grid, long after this loop has finished.
				final RuleBase rule = r.getTicketRule();
				String itemLabel = SafeHtmlUtils.htmlEscape(rule.getName() == null ? "" : rule.getName());
				MenuItem item = new MenuItem(itemLabel, new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket ticketsPanel = new TabTicketPlain(){
							@Override
							protected void onComplete() {
								// The first load is triggered once the panel reports completion,
								// so the grid exists before tickets are requested.
								loadTickets(false);
							}
							@Override
							protected RpcProxy getProxy() {
								return new RpcProxy() {
									@SuppressWarnings({"unchecked", "rawtypes"})
									@Override
									protected void load(Object o, AsyncCallback asyncCallback) {
										// The loader's untyped config is cast to PagingLoadConfig
										// and the results are filtered by this rule's ID;
										// AppGlobal.getAsyncCallback wraps the grid's callback.
										ServiceProvider.getInstance().getTicketService().getSLATickets((PagingLoadConfig)o, rule.getID(), AppGlobal.getAsyncCallback(asyncCallback));
									}
								};
							}
						};

						// The tab title is prefixed with "SLA - " and uses the escaped rule name,
						// with null names shown as empty.
						TabItem tabItem = new TabItem("SLA - " + SafeHtmlUtils.htmlEscape(rule.getName() == null ? "" : rule.getName()));
						tabItem.setLayout(new FitLayout());
						tabItem.setClosable(true);
						tabItem.add(ticketsPanel);
						HelpDesk.getMainPanel().getMainTabs().add(tabItem);
						HelpDesk.getMainPanel().getMainTabs().setSelection(tabItem);
					}
				});
				// The rule is stored under the same "ticketView" key the ticket-view items use,
				// though this item's listener works from the captured rule.
				item.setData("ticketView", rule);
				_btnSlaView.getMenu().add(item);
			}

			MenuItem itemManage = new MenuItem(AppGlobal.getAppConstants().manageSlaViews(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					LayoutContainer p = null;
					int w = 650;
					int h = 460;
					// The dialog is created first because SLARulesPanel takes the dialog as a
					// constructor argument; the panel is then set as its widget.
					final ConfirmDialog dialog = new ConfirmDialog(true) {
						@Override
						public void doOk() {
						}
					};
					boolean maximize = false;
					p = new SLARulesPanel(dialog);
					dialog.setWidget(p);
					dialog.hideOkButton();
					dialog.setAutoSize(false);
					dialog.setSize(w, h);
					dialog.setMaximizable(maximize);
					dialog.setLayout(new FitLayout());
					dialog.setHeadingHtml(TabPreference.getTextByType(19));
					dialog.show();
				}
			});
			_btnSlaView.getMenu().add(itemManage);
	}
	
	private void manageTicketViews() {
		// Opens the ticket-view manager in a fixed-size dialog with no OK button, so it is
		// dismissed only through Cancel or the close button.
		ManageTicketViewPanel panel = new ManageTicketViewPanel();
		ConfirmDialog dialog = new ConfirmDialog(panel, true) {
			@Override
			public void doOk() {
			}
		};
		dialog.hideOkButton();
		dialog.setAutoSize(false);
		dialog.setSize(680, 560);
		dialog.setLayout(new FitLayout());
		dialog.setHeadingHtml(AppGlobal.getAppConstants().ticketView());
		dialog.show();
	}
	
	/**
	 * Opens a closable tab showing only the view's chosen columns, sorted and filtered the way the
	 * view specifies. A refresh request while the tab is hidden is recorded and carried out the
	 * next time the tab is selected.
	 */
	private void openTicketView(final TicketView view) {
		final TabItem tabView = new TabItem(SafeHtmlUtils.htmlEscape(view.getName() == null ? "" : view.getName()));
		tabView.setIconStyle("icon-btn-ticket-view");
		tabView.setLayout(new FitLayout());
		tabView.setClosable(true);
		final TabTicket tabTicket = new TabTicketPlain() {
			@Override
			protected List<ColumnConfig> getColumnConfigs() {
				// only the columns chosen for this view
				List<ColumnConfig> l = createColumnConfigs();
				List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
				for(ColumnConfig config : l) {
					if(view.getColumns().contains(config.getId())) {
						configs.add(config);
					}
				}
				return configs;
			}
			@Override
			protected void createLoader() {
				// The parent creates _loader first; the sort settings are applied afterwards so
				// they are in place before any load.
				super.createLoader();
				TicketView.Order order = view.getOrder();
				// Any order other than DESCENDING, including null, gives ascending sorting.
				_loader.setSortDir(order == TicketView.Order.DESCENDING
						? Style.SortDir.DESC : Style.SortDir.ASC);
				_loader.setSortField(view.getOrderField());
			}
			@Override
			public void refreshRequired() {
				// Only flags the tab; the reload is deferred to the Select listener below, so no
				// load happens while the tab is hidden.
				tabView.setData("refresh", "true");
			}
			@Override
			public void onComplete() {
				if(getWestContainer() != null) {
					getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
					getWestContainer().setIconStyle("icon-btn-search");
				}
				// The search panel is relabelled and the view's saved condition runs as the first
				// search, which performs the initial load.
				doSearch(view.getCondition());
			}
		};
		tabView.add(tabTicket);
		HelpDesk.getMainPanel().getMainTabs().add(tabView);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabView);
		
		// reload the tickets when the tab is selected again after a refresh was requested
		tabView.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Reloads once and resets the flag, so selecting the tab again without a new
				// refresh request does not reload.
				if("true".equals(tabView.getData("refresh"))) {
					tabTicket.loadTickets(false);
					tabView.setData("refresh", "false");
				}
			}
		});
	}
}
