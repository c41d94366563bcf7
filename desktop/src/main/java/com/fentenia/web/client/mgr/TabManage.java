/*
 * Builds the IT manager preference tab as two panels of clickable settings icons, one personal and
 * one global, and turns each click into a modal ConfirmDialog. linkClickHandler maps each icon
 * type to a method. That method either builds its dialog at once or first fetches the current
 * values through a ServiceProvider service and opens the dialog from the async success callback.
 * Each dialog's OK action submits through its panel or a service call, and no failure callback
 * closes a dialog, so a failed request leaves it open. Dialog references are kept in fields so
 * that callbacks created before or outside a dialog can close it later.
 */
package com.fentenia.web.client.mgr;

import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.ui.AppCallback;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ChangePasswordPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RootUserPanel;
import com.fentenia.web.client.comm.SitePanel;
import com.fentenia.web.client.comm.TabPreferenceBase;
import com.fentenia.web.client.customer.PrefSitePanel;
import com.fentenia.web.client.customer.SMTPSettingsFieldSet;
import com.fentenia.web.client.customer.UserAdmissionPanel;

/**
 * IT managers preference setting panels, the parent class is TabPreferenceBase.
 */
public class TabManage extends TabPreferenceBase {

	/**
	 * Shared by the session-timeout and site dialogs; each opening replaces it, and their
	 * callbacks hide whatever this field holds at the moment they run.
	 */
	ConfirmDialog dialog;
	/**
	 * Kept in a field so the add and update reply callbacks started from doOk can hide the dialog
	 * after the server answers.
	 */
	private ConfirmDialog confirmDialogSmtpSetting;
	/**
	 * The password panel's success callback refers to this field, because that panel is built
	 * before the dialog that wraps it.
	 */
	private ConfirmDialog confirmDialogChangePassword;
	/**
	 * Read by the new-user panel's submit callback, which is built before this dialog exists.
	 */
	private ConfirmDialog confirmDialogAddUser;
	/**
	 * Read by the site panel's submit callback, which is built before this dialog exists.
	 */
	private ConfirmDialog confirmDialogWebServer;

	/**
	 * constructor, adds the personal and global settings panels.
	 */
	public TabManage() {
		addStyleName("manage-panel");
		setBorders(false);
		setScrollMode(Style.Scroll.AUTO);
		// The personal panel is added before the global one, which fixes their top-to-bottom order
		// on the tab.
		add(createPersonalSettingsPanel());
		add(createGlobalSettingsPanel());
	}


	/**
	 * create main panels for personal preference settings
	 *
	 * @return ContentPanel
	 */
	private ContentPanel createPersonalSettingsPanel() {

		ContentPanel p = new ContentPanel();
		p.setStyleName("pref-panel-item");
		// Only this panel gets a bottom margin, which keeps a gap between it and the global panel
		// below it.
		p.setStyleAttribute("margin","0px 0px 20px 0px");
		p.setWidth(860);

		// Three columns, so icons wrap into rows of three, each cell centred.
		TableLayout l = new TableLayout(3);
		l.setWidth("98%");

		l.setCellSpacing(20);
		l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
		l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);

		p.setLayout(l);
		p.setHeadingHtml(AppGlobal.getAppConstants().personalSettings());

		// change password
		addIconLink(p, TYPE_CHANGE_PASSWORD);

		TableData td = new TableData(Style.HorizontalAlignment.CENTER,
				Style.VerticalAlignment.MIDDLE);

		// Two empty cells follow the password link to fill out the three-column row.
		p.add(new Html("<div>&nbsp;</div>"), td);
		p.add(new Html("<div>&nbsp;</div>"), td);

		return p;
	}


	/**
	 * create global preference settings   panel
	 *
	 * @return ContentPanel
	 */
	private ContentPanel createGlobalSettingsPanel() {

		ContentPanel p = new ContentPanel();
		p.setStyleName("pref-panel-item");
		p.setWidth(860);

		TableLayout l = new TableLayout(3);
		l.setWidth("98%");

		l.setCellSpacing(20);
		l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
		l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);

		p.setLayout(l);
		p.setHeadingHtml(AppGlobal.getAppConstants().globalSettings());

		// user admission, site, SMTP settings
		addIconLink(p, TYPE_CUSTOMER_SETTINGS);
		addIconLink(p, TYPE_SITE);
		addIconLink(p, TYPE_SMTP);

		// manage users, web server
		addIconLink(p, TYPE_USER_MANAGEMENT);
		addIconLink(p, TYPE_WEB_SERVER);

		TableData td = new TableData(Style.HorizontalAlignment.CENTER,
				Style.VerticalAlignment.MIDDLE);
		// With three columns at 30% each, the cells share the 98% table width roughly evenly.
		td.setWidth("30%");
		p.add(createNotificationSettings(), td);

		return p;
	}


	/**
	 * Builds the notification icon. A click fetches the current global notification settings and
	 * shows them in an editable dialog whose OK saves them back.
	 */
	private Widget createNotificationSettings() {

		return new IconLink2("img/hd/notification.png", AppGlobal.getAppConstants().notification()) {
			@Override
			public void handle() {

				ServiceProvider.getInstance().getMainService().getGlobalNotification(new AppCallback<GlobalNotification>() {
					public void onSuccess(GlobalNotification globalNotification) {
						// The panel is filled from the fetched settings, and its getNotifications
						// is read back on OK.
						final NotificationSettingsPanel panel = new NotificationSettingsPanel(globalNotification);

						ConfirmDialog dialog = new ConfirmDialog(panel, true) {
							@Override
							public void doOk() {
								ServiceProvider.getInstance().getMainService().setGlobalNotification(panel.getNotifications()
										, new AppCallback<Void>() {
									public void onSuccess(Void aVoid) {
										// hide is called only when the save succeeds, so the
										// dialog stays open if the request fails.
										hide();
									}
								});
							}
						};

						dialog.setWidth(638);
						dialog.setScrollMode(Style.Scroll.AUTOY);
						dialog.setHeadingHtml(AppGlobal.getAppConstants().messageRootNotification());
						dialog.show();
						// Edit mode is switched on only after show, once the panel is inside a
						// visible dialog.
						panel.setSrcEditMode();
					}
				});

			}

		};

	}


	/**
	 * parsing the setting item that was clicked
	 *
	 * @param type the item type passed to addIconLink
	 */
	@Override
	protected void linkClickHandler(int type) {
		// Unknown types fall through to the default branch and do nothing.
		switch (type) {
			case TYPE_CHANGE_PASSWORD:
				this.changePassword();
				break;


			case TYPE_SITE:
				this.configSite();
				break;

			case TYPE_SMTP:
				this.manageSMTPSettings();
				break;
			case TYPE_USER_MANAGEMENT:
				this.manageUsers();
				break;
			case TYPE_WEB_SERVER:
				this.configWebServer(HelpDesk.getInitialData().site);
				break;
			case TYPE_SESSION_TIMEOUT:
				// The current timeout is fetched first, so the dialog opens with the server value
				// rather than a default.
				ServiceProvider.getInstance().getMainService().getSessionTimeout(new LogoutCallback<Integer>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(Integer timeout) {
						// A null timeout is passed as -1, which configSessionTimeout treats as "no
						// value": for example, null becomes -1 and the field shows 30.
						configSessionTimeout(timeout == null ? -1 : timeout);
					}
				});
				break;
			case TYPE_CUSTOMER_SETTINGS:
				// No customer is passed, and the open-register flag is read from the panel on OK.
				final UserAdmissionPanel p = new UserAdmissionPanel(null);

				final ConfirmDialog d = new ConfirmDialog(p, true) {
					@Override
					public void doOk() {
						// The flag is written into the shared customer preference object, which is
						// then sent whole to savePrefCustomer.
						AppGlobal.getPrefCustomer().getPrefCustomerSettings().setOpenRegister(p.getEnableOpenRegister());

						ServiceProvider.getInstance().getPrefService().savePrefCustomer(AppGlobal.getPrefCustomer(), 2
								, new LogoutCallback<PrefGlobal>() {
							@Override
							public void onFailure(Throwable throwable) {
								AppGlobal.handleRequestException(throwable);
							}

							@Override
							public void doSuccess(PrefGlobal prefGlobal) {
								// A null result means the save was not applied, so the user gets
								// an alert and the dialog stays open for another try.
								if (prefGlobal == null) {
									AppGlobal.alert(AppGlobal.getAppConstants().applyPreferencesFailed());
								} else {
									hide();
								}
							}
						});
					}
				};


				d.setHeadingHtml(AppGlobal.getAppConstants().customerSettings());
				d.show();
				break;

			default:
				break;
		}
	}

	/**
	 * Shows a one-field form for the session timeout in minutes. A timeout of -1 means none was
	 * returned and is shown as 30.
	 */
	private void configSessionTimeout(int timeout) {

		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setLabelWidth(120);
		form.setFieldWidth(50);

		final NumberField field = new NumberField();
		field.setFieldLabel(AppGlobal.getAppConstants().timeout() + "(" + AppGlobal.getAppConstants().minutes() + ")");
		field.setPropertyEditorType(Integer.class);
		// A minimum of 1 rejects zero and negative minutes in the field, and doOk checks the same
		// range again.
		field.setMinValue(1);
		field.setAllowBlank(false);
		field.setValue(timeout == -1 ? 30 : timeout);

		form.add(field);
		form.addText(AppGlobal.getAppConstants().settingsTakeEffectSignInAgain());

		// Assigned to the shared field so the reply callback below can hide it.
		dialog = new ConfirmDialog(form, true) {
			@Override
			public void doOk() {
				Number t = field.getValue();
				// An empty or non-positive value returns without a request and leaves the dialog
				// open.
				if (t == null || t.intValue() <= 0)
					return;
				ServiceProvider.getInstance().getMainService().setSessionTimeout(t.intValue(), new LogoutCallback<String>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						// The dialog closes only on the exact reply "succeed"; any other string
						// leaves it open.
						if ("succeed".equals(s)) {
							dialog.setVisible(false);
						}
					}
				});
			}
		};

		dialog.setHeadingHtml(AppGlobal.getAppConstants().timeoutOfSession());
		dialog.setAutoSize(false);
		dialog.setLayout(new FitLayout());
		dialog.setSize(300, 130);
		dialog.show();
	}


	/**
	 * Show the site logo settings dialog
	 */
	private void configSite() {
		// applyCallback is overridden to hide the dialog after the parent behaviour runs, so the
		// dialog closes only once applySettings has finished.
		final PrefSitePanel p = new PrefSitePanel() {

			@Override
			protected void applyCallback() {
				super.applyCallback();
				dialog.setVisible(false);
			}

		};
		dialog = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				// OK only triggers the panel's apply; closing is left to applyCallback.
				p.applySettings();
			}
		};
		dialog.setHeadingHtml(AppGlobal.getAppConstants().txtLogoTitle());
		dialog.setAutoSize(false);
		dialog.setLayout(new FitLayout());
		dialog.setSize(410, 390);
		dialog.show();
	}


	/**
	 * Load the SMTP settings and show them in the settings dialog
	 */
	private void manageSMTPSettings() {
		ServiceProvider.getInstance().getMainService().getSMTPSettings(new LogoutCallback<SMTPSettings>() {
			@Override
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			@Override
			public void doSuccess(SMTPSettings v) {
				// A null result is passed on unchanged, and showSMTPSettingWindow reads null as
				// "no settings yet".
				showSMTPSettingWindow(v);
			}
		});
	}


	/**
	 * Show the SMTP settings dialog; new settings are added when none exist, otherwise they are updated
	 *
	 * @param settings SMTPSettings
	 */
	private void showSMTPSettingWindow(final SMTPSettings settings) {
		final SMTPSettingsFieldSet set = new SMTPSettingsFieldSet(true);
		set.setBorders(false);
		// initData receives whatever was fetched, including null when no settings exist.
		set.initData(settings);

		confirmDialogSmtpSetting = new ConfirmDialog(set, true) {
			@Override
			public void doOk() {
				// The choice between add and update is fixed by the fetched settings, not by what
				// the user typed into the form.
				if (settings == null) {
					SMTPSettings v = set.getSMTPSettings();
					// A null from the field set stops the OK action without a request, leaving the
					// dialog open.
					if (v == null)
						return;
					ServiceProvider.getInstance().getMainService().addSMTPSettings(v, new LogoutCallback<SMTPSettings>() {
						@Override
						public void onFailure(Throwable caught) {
							AppGlobal.handleRequestException(caught);
						}

						@Override
						public void doSuccess(SMTPSettings s1) {
							// A null reply from addSMTPSettings counts as a failed add, and the
							// dialog stays open.
							if (s1 != null) {
								confirmDialogSmtpSetting.setVisible(false);
								AppGlobal.info(AppGlobal.getAppConstants().smtpAddSucceed());
							} else
								AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						}
					});
				} else {
					SMTPSettings v = set.getSMTPSettings();

					if (v == null)
						return;

					ServiceProvider.getInstance().getMainService().updateSMTPSettings(v, new LogoutCallback<String>() {
						@Override
						public void onFailure(Throwable caught) {
							AppGlobal.handleRequestException(caught);
						}

						@Override
						public void doSuccess(String res) {
							// Unlike the add branch, the update branch closes the dialog before
							// checking the reply, so it closes on "succeed" and on any other
							// string.
							confirmDialogSmtpSetting.setVisible(false);
							if ("succeed".equals(res))
								AppGlobal.info(AppGlobal.getAppConstants().updateSucceed());
							else
								AppGlobal.alert(AppGlobal.getAppConstants().updateSmtpFailed());
						}
					});
				}
			}
		};
		confirmDialogSmtpSetting.setHeadingHtml(AppGlobal.getAppConstants().smtpSettings());

		confirmDialogSmtpSetting.setLayout(new FitLayout());
		confirmDialogSmtpSetting.setAutoSize(false);
		confirmDialogSmtpSetting.setSize(600, 300);
		confirmDialogSmtpSetting.show();
	}


	private void changePassword() {
		final ChangePasswordPanel p = new ChangePasswordPanel() {
			@Override
			protected void changePasswordCallback(String ckValue) {
				// The cookie value returned by the password change is stored so the client keeps
				// the new credentials.
				AppCookie.setCookie(ckValue);
				confirmDialogChangePassword.setVisible(false);
				AppGlobal.info(AppGlobal.getAppConstants().changePasswordSucceed());
			}
		};
		p.setHeaderVisible(false);
		p.setBorders(false);
		p.setBodyBorder(false);
		p.setLabelWidth(120);
		p.setFieldWidth(140);
		confirmDialogChangePassword = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogChangePassword.setHeadingHtml(AppGlobal.getAppConstants().changePassword());
		confirmDialogChangePassword.setLayout(new FitLayout());
		confirmDialogChangePassword.setAutoSize(false);
		confirmDialogChangePassword.setSize(328, 182);
		confirmDialogChangePassword.show();
	}


	/**
	 * Show the root user management dialog with an add user button
	 */
	private void manageUsers() {
		final RootCustomerUserPanel p = new RootCustomerUserPanel();

		// The panel's bottom component is assumed to be a PagingToolBar; any other type would make
		// this cast throw.
		PagingToolBar toolbar = (PagingToolBar) p.getBottomComponent();
		Button btn = new Button(AppGlobal.getAppConstants().txtAddUser(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				addUser(p);
			}
		});
		btn.setIconStyle("icon-btn-add-user");

		// Both items go before the toolbar's original last two items. With 10 items the separator
		// lands at index 8, the count becomes 11, and the button lands at 11 - 2 = 9, right after
		// the separator.
		toolbar.insert(new SeparatorToolItem(), toolbar.getItemCount() - 2);
		toolbar.insert(btn, toolbar.getItemCount() - 2);

		ConfirmDialog d = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
			}
		};
		// The dialog is for browsing only, so the OK button is hidden and doOk does nothing.
		d.hideOkButton();
		d.setHeadingHtml(AppGlobal.getAppConstants().rootUserManagement());
		d.setLayout(new FitLayout());
		d.setAutoSize(false);
		d.setSize(860, 460);
		d.setMaximizable(true);
		d.show();
	}

	/**
	 * Shows a new-user form. On success it reloads the given user list through its paging toolbar
	 * and closes the form.
	 */
	private void addUser(final RootCustomerUserPanel rootCustomerUserPanel) {
		final RootUserPanel p = new RootUserPanel() {
			@Override
			public void submitCallback(User user) {
				PagingToolBar toolbar = (PagingToolBar) rootCustomerUserPanel.getBottomComponent();
				// Refreshing the list's paging toolbar reloads the page so the new user appears.
				toolbar.refresh();

				confirmDialogAddUser.setVisible(false);
			}

			@Override
			public User getUser() {
				User user = super.getUser();
				if (user != null) {
					// Every user submitted from here gets customer ID 0 before it is sent.
					user.setCustomerID(0L);
				}
				return user;
			}
		};
		confirmDialogAddUser = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogAddUser.setHeadingHtml(AppGlobal.getAppConstants().txtAddUser());
		confirmDialogAddUser.setWidth(700);
		confirmDialogAddUser.show();
	}

	/**
	 * Config web server information
	 */
	private void configWebServer(Site site) {
		// The site comes from the initial data loaded for HelpDesk, passed in by linkClickHandler.
		final SitePanel p = new SitePanel(site) {
			@Override
			protected void submitCallback() {
				confirmDialogWebServer.setVisible(false);
			}
		};
		confirmDialogWebServer = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogWebServer.setHeadingHtml(AppGlobal.getAppConstants().webServerInfo());
		confirmDialogWebServer.setLayout(new FitLayout());
		confirmDialogWebServer.setAutoSize(false);
		confirmDialogWebServer.setSize(410, 140);
		confirmDialogWebServer.show();
	}

}
