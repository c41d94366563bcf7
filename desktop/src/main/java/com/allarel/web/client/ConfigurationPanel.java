/*
 * Builds the administrator's configuration screen: a scrollable container whose content panel lays
 * out icon-and-caption links in a three-column table, each opening a modal window or
 * ConfirmDialog. Most links follow the same path: the click handler fetches current values through
 * the main RPC service, the window is built inside the success callback, and OK validates the form
 * and sends the edited values back. The window closes only in the setter's doSuccess, so a failed
 * save leaves it open for another try. Two dialog fields hold the open dialogs so that panel
 * callbacks can hide them after submitting. The mail-server window and agent creation are static,
 * so they can be opened without an instance.
 */
package com.allarel.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.admin.AgentOptionsPanel;
import com.allarel.web.client.user.ChangePasswordPanel;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.User;
import com.fentenia.web.client.comm.CannedReplyPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.customer.PrefGlobalGeneralPanel;
import com.fentenia.web.client.customer.PrefPermissionPanel;
import com.fentenia.web.client.customer.SupportEmailSettingPanel;
import com.fentenia.web.client.customer.TicketRulesPanel;
import com.fentenia.web.client.tech.CategoryPanel;
import com.fentenia.web.client.tech.CustomAttributePanel;

/**
 * Creates no content in its constructor; callers take the panel from createCustomerContent and add
 * it, and subclasses can override the protected show methods to change what a link opens.
 */
public class ConfigurationPanel extends LayoutContainer {
	/**
	 * Width in pixels of the content panel that createCustomerContent builds; the three 30% link
	 * cells are sized against it.
	 */
	protected static final int PANEL_WIDTH = 860;
	/**
	 * Set each time generalCustomSettings runs and read by that panel's updateSettingsCallback to
	 * hide the dialog after a save, so each click replaces the previous dialog reference.
	 */
	private ConfirmDialog _generalSettingsDialog;

	/**
	 * Automatic scrolling keeps an 860-pixel content panel reachable in a narrower viewport; the
	 * padding spaces it from the container edge.
	 */
	public ConfigurationPanel() {
		setScrollMode(Style.Scroll.AUTO);
		setStyleAttribute("padding", "20px");
	}

	/**
	 * The Site is fetched on every click, not when the link is built, so the window always shows
	 * the server values as they are at that moment.
	 */
	protected Widget createServerSiteLink() {
		ClickHandler listener = new ClickHandler() {
			public void onClick(ClickEvent e) {
				ServiceProvider.getInstance().getMainService().getSite(new LogoutCallback<Site>() {
					public void doSuccess(Site s) {
						Window w = ServerSitePanel.createWindow(s);
						w.show();
					}
				});
			}
		};
		Image icon = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.web_server()).createImage();
		return new ConfigureLink(AppGlobal.getConstants().web_server_info(), listener, icon);
	}

	/**
	 * Reads the current timeout on click and builds a one-field form in the success callback; OK
	 * sends the new value and closes the window only when the save succeeds.
	 */
	protected Widget createSessionTimeoutLink() {
		ClickHandler listener = new ClickHandler() {
			public void onClick(ClickEvent e) {
				ServiceProvider.getInstance().getMainService().getSessionTimeout(new LogoutCallback<Integer>() {
					public void doSuccess(Integer timeout) {
						FormPanel form = new FormPanel();
						form.setHeaderVisible(false);
						form.setLabelWidth(120);
						form.setFieldWidth(50);
						final NumberField field = new NumberField();
						field.setFieldLabel(DesktopConstants.INSTANCE.label_timeout());
						field.setPropertyEditorType(Integer.class);
						// A minimum of 1 with blank disallowed makes validate() reject an empty
						// field, 0 or a negative value before any RPC is made.
						field.setMinValue(1);
						field.setAllowBlank(false);
						// A value of -1 from the server is shown as 30, so the field never starts
						// below its own minimum; any other value, for example 45, is shown
						// unchanged.
						field.setValue(timeout == -1 ? 30 : timeout);
						form.add(field);
						form.addText(AppGlobal.getMessages().take_effect_after_user_relogin());

						final Window w = new Window();
						w.setModal(true);
						w.setHeadingHtml(AppGlobal.getConstants().timeout_of_session());
						w.setLayout(new FitLayout());
						w.setSize(300, 130);
						w.add(form);
						w.setButtonAlign(Style.HorizontalAlignment.CENTER);
						w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
							public void componentSelected(ButtonEvent buttonEvent) {
								// The NumberField value is a Number; the Integer property editor
								// and validate() ensure that intValue() gets a non-null value
								// within the allowed range.
								if (field.validate()) {
									ServiceProvider.getInstance().getMainService().setSessionTimeout(field.getValue().intValue(), new LogoutCallback<Void>() {
										public void doSuccess(Void aVoid) {
											w.hide();
										}
									});
								}
							}
						}));
						w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
							public void componentSelected(ButtonEvent buttonEvent) {
								w.hide();
							}
						}));
						w.show();
					}
				});
			}
		};
		Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.session_timeout()).createImage();
		return new ConfigureLink(AppGlobal.getConstants().session_timeout(), listener, img);
	}

	/**
	 * Static builder for the SMTP window: the panel is filled with both current settings, and the
	 * window is returned unshown so the caller decides when to display it.
	 */
	public static Window createMailServerSettingWindow(final SMTPSettings primarySettings, final SMTPSettings secondarySettings) {
		final Window w = new Window();
		w.setHeadingHtml(AppGlobal.getConstants().smtp_server_configuration());
		w.setLayout(new FitLayout());
		w.setWidth(500);
		w.setAutoHeight(true);
		final SMTPConfigPanel panel = new SMTPConfigPanel();
		panel.setAutoHeight(true);
		panel.setPrimarySMTPServerSetting(primarySettings);
		panel.setSecondarySMTPServerSetting(secondarySettings);
		w.add(panel);
		w.setModal(true);
		w.setButtonAlign(Style.HorizontalAlignment.CENTER);

		Button okBtn = new Button(AppGlobal.getConstants().ok());
		okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				// Field validation runs first; if it fails the window stays open and no RPC is
				// made.
				if (!panel.validateFields()) {
					return;
				}
				SMTPSettings ns1 = panel.getPrimaryServerSMTPSettings();
				SMTPSettings ns2 = panel.getSecondarySMTPSettings();
				// When the panel yields neither a primary nor a secondary setting, nothing is sent
				// and the window stays open with no message.
				if (ns1 == null && ns2 == null)
					return;
				ServiceProvider.getInstance().getMainService().setSMTPSettings(ns1, ns2, new LogoutCallback<Boolean>() {
					public void doSuccess(Boolean saved) {

						// The server reports success as a Boolean: true closes the window, and
						// false keeps it open behind an error box so the user can correct the
						// values.
						if (saved)
							w.hide();
						else {
							MessageBox.info(AppGlobal.getConstants().error(), AppGlobal.getConstants().failed_to_save(), null);
						}
					}
				});
			}
		});

		Button cancelBtn = new Button(AppGlobal.getConstants().cancel());
		cancelBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				w.hide();
			}
		});
		// The test mail uses the values currently in the panel, not the saved ones, so a server
		// can be tried before OK is pressed.
		Button testBtn = new Button(AppGlobal.getConstants().send_test_mail());
		testBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				MessageBox box = MessageBox.prompt(AppGlobal.getConstants().receiver(), AppGlobal.getMessages().please_input_the_email_address_to_receive_test_mail());

				box.addCallback(new Listener<MessageBoxEvent>() {
					public void handleEvent(MessageBoxEvent be) {
						// Only the prompt's OK button is acted on; cancelling or closing the
						// prompt sends nothing.
						if ("ok".equals(be.getButtonClicked().getItemId())) {
							final String receiver = be.getValue();
							// The primary server is always tested, with subject "test" and the
							// receiver as the single recipient.
							SMTPSettings s = panel.getPrimaryServerSMTPSettings();
							ServiceProvider.getInstance().getMainService().sendMail(s, new String[] { receiver }, "test", AppGlobal.getMessages().test_mail_content(),
									new LogoutCallback<Boolean>() {
										public void doSuccess(Boolean aBoolean) {
											if (aBoolean) {
												MessageBox.info(AppGlobal.getConstants().success(),
														AppGlobal.getMessages().test_mail_sent_successfully_by_primary_smtp_server(),
														null);
											} else {
												MessageBox.alert(
														AppGlobal.getConstants().failure(),
														AppGlobal.getMessages().failed_to_send_test_mail_by_primary_smtp(),
														null);
											}
										}
									});
							// The secondary test is sent only when its checkbox is on, and it is
							// issued right away without waiting for the primary result, so the two
							// result boxes can appear in either order.
							if (panel.isSecondarySMTPServerChecked()) {
								s = panel.getSecondarySMTPSettings();
								ServiceProvider.getInstance().getMainService().sendMail(s, new String[] { receiver }, "test", AppGlobal.getMessages().test_mail_content(),
										new LogoutCallback<Boolean>() {
											public void doSuccess(Boolean aBoolean) {
												if (aBoolean) {
													MessageBox.info(AppGlobal.getConstants().success(),
															AppGlobal.getMessages().test_mail_sent_successfully_by_secondary_smtp_server(),
															null);
												} else {
													MessageBox.alert(
															AppGlobal.getConstants().failure(),
															AppGlobal.getMessages().failed_to_send_test_mail_by_secondary_smtp(),
															null);
												}
											}
										});
							}
						}
					}
				});
			}
		});

		w.addButton(okBtn);
		w.addButton(cancelBtn);
		w.addButton(testBtn);
		return w;
	}

	/**
	 * Shows a wait box before the createAgent call and closes it in doSuccess before reporting the
	 * outcome, so the user cannot act while the agent is being created.
	 */
	private static void doCreateAgent(Site site, ProxyInfo proxy) {
		final MessageBox waitBox = MessageBox.wait(AppGlobal.getConstants().wait_for_creating_agent(), "", AppGlobal.getConstants().processing());
		ServiceProvider.getInstance().getMainService().createAgent(site, proxy, new LogoutCallback<Boolean>() {
			public void doSuccess(Boolean aBoolean) {
				waitBox.close();
				if (aBoolean) {
					MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getConstants().created_successfully(), null);
				} else {
					MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getConstants().failed_to_create(), null);
				}
			}
		});

	}

	/**
	 * Overridable hook behind the recreate-agent link; by default it opens the same window as the
	 * static showCreateAgent.
	 */
	protected void showRecreateAgentWindow() {
		showCreateAgent();
	}

	/**
	 * Chains two fetches, the Site and then the ProxyInfo, and builds the window only inside the
	 * second callback, so both panels start with current server values.
	 */
	public static void showCreateAgent() {
		ServiceProvider.getInstance().getMainService().getSite(new LogoutCallback<Site>() {
			public void doSuccess(final Site s) {
				ServiceProvider.getInstance().getMainService().getProxyInfo(new LogoutCallback<ProxyInfo>() {
					public void doSuccess(ProxyInfo proxyInfo) {
						final Window w = new Window();
						w.setModal(true);
						w.setHeadingHtml(AppGlobal.getConstants().recreate_agent());
						w.setLayout(new FitLayout());
						w.setSize(550, 350);

						FormPanel form = new FormPanel();
						form.setHeaderVisible(false);

						final ServerSitePanel sitePanel = new ServerSitePanel(s, true);
						sitePanel.setHeadingHtml(AppGlobal.getConstants().server());
						form.add(sitePanel);

						final ProxyPanel proxyPanel = new ProxyPanel(proxyInfo);
						proxyPanel.setHeadingHtml(AppGlobal.getConstants().proxy());
						// The checkbox toggle lets the user turn the proxy on or off; the panel
						// starts collapsed when the server has no proxy, and its expanded state
						// decides whether proxy details are sent.
						proxyPanel.setCheckboxToggle(true);
						if (proxyInfo == null) {
							proxyPanel.collapse();
						}
						form.add(proxyPanel);
						w.add(form);

						w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
							public void componentSelected(ButtonEvent buttonEvent) {
								// Proxy fields are validated only when the proxy section is
								// expanded, so a collapsed, half-filled section does not block the
								// OK button.
								if (proxyPanel.isExpanded() && !proxyPanel.validate())
									return;
								Site s = sitePanel.getSite();
								w.hide();
								// A collapsed proxy section sends null, which creates the agent
								// without a proxy.
								ProxyInfo proxy = proxyPanel.isExpanded() ? proxyPanel.getProxyInfo() : null;
								doCreateAgent(s, proxy);
								w.hide();
							}
						}));
						w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
							public void componentSelected(ButtonEvent buttonEvent) {
								w.hide();
							}
						}));
						w.setButtonAlign(Style.HorizontalAlignment.CENTER);
						w.show();
					}
				});
			}
		});
	}

	/**
	 * Routes the click through showRecreateAgentWindow rather than calling showCreateAgent
	 * directly, so a subclass override also changes what this link opens.
	 */
	protected Widget createRecreateAgentLink(String text) {
		ClickHandler listener = new ClickHandler() {
			public void onClick(ClickEvent e) {
				showRecreateAgentWindow();
			}
		};
		Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.create_agent()).createImage();
		return new ConfigureLink(text, listener, img);
	}

	/**
	 * Fetches the current AgentOptions, shows them in an AgentOptionsPanel with a help link on the
	 * header, and on OK sends form.getOptions() back, closing only when the save succeeds.
	 */
	protected void showAgentSettingsWindow() {
		ServiceProvider.getInstance().getMainService().getAgentOptions(new LogoutCallback<AgentOptions>() {
			public void doSuccess(AgentOptions options) {
				final Window w = new Window();
				w.setModal(true);
				w.setHeadingHtml("Agent Settings");
				UIUtils.attachHelp(w.getHeader(), "doc/help/admin/agent_settings.html");
				w.setWidth(550);

				final AgentOptionsPanel form = new AgentOptionsPanel(options);
				w.add(form);

				w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent buttonEvent) {
						// An invalid form keeps the window open and sends nothing.
						if (!form.validate())
							return;

						ServiceProvider.getInstance().getMainService().setAgentOptions(form.getOptions(), new LogoutCallback<Void>() {
							@Override
							public void doSuccess(Void ignored) {
								w.hide();
							}
						});
					}
				}));
				w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent buttonEvent) {
						w.hide();
					}
				}));
				w.setButtonAlign(Style.HorizontalAlignment.CENTER);
				w.show();

			}
		});
	}

	protected Widget createAgentSettingsLink(String text) {
		ClickHandler listener = new ClickHandler() {
			public void onClick(ClickEvent e) {
				showAgentSettingsWindow();
			}
		};
		Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.agent_settings()).createImage();
		return new ConfigureLink(text, listener, img);

	}

	/**
	 * A clickable tile that stacks an image above a caption link, with the same handler on both so
	 * a click on either opens the same window.
	 */
	protected static class ConfigureLink extends VerticalPanel {
		/**
		 * This variant builds its Image from a URL string; the other takes an Image already made
		 * from the client bundle.
		 */
		public ConfigureLink(String text, ClickHandler listener, String icon) {
			super();
			setTableWidth("100%");
			setStyleName("icon-link-configure");
			setHorizontalAlign(Style.HorizontalAlignment.CENTER);
			Image image = new Image(icon);
			image.setStyleName("img-hover");
			// The caption is wrapped in a span with class "c", and the true flag makes the Anchor
			// render it as HTML.
			Anchor link = new Anchor("<span class=\"c\">" + text + "</span>", true);
			link.setStyleName("lnk-configure");

			add(image);
			add(link);
			image.addClickHandler(listener);
			link.addClickHandler(listener);

		}

		public ConfigureLink(String text, ClickHandler listener, Image icon) {
			super();
			setTableWidth("100%");
			setStyleName("icon-link-configure");
			setHorizontalAlign(Style.HorizontalAlignment.CENTER);
			icon.setStyleName("img-hover");
			Anchor link = new Anchor("<span class=\"c\">" + text + "</span>", true);
			link.setStyleName("lnk-configure");

			add(icon);
			add(link);
			icon.addClickHandler(listener);
			link.addClickHandler(listener);

		}
	}

	/**
	 * Each click builds a new password window; the username sent to the server comes from the
	 * "user" cookie, not from ClientState.
	 */
	protected Widget createChangePasswordLink() {
		ClickHandler listener = new ClickHandler() {
			public void onClick(ClickEvent e) {
				final Window w = new Window();
				w.setHeadingHtml(AppGlobal.getConstants().change_password());
				w.setModal(true);
				w.setSize(400, 180);
				w.setLayout(new FitLayout());
				final ChangePasswordPanel panel = new ChangePasswordPanel();
				w.add(panel);
				w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent event) {
						// When the demo check fails, the handler returns before validation, so no
						// password change is attempted.
						if (!ClientState.getInstance().demoCheck())
							return;
						if (panel.validate()) {
							ServiceProvider.getInstance().getMainService().changePassword(Cookies.getCookie("user"), panel.getOldPassword(), panel.getNewPassword(),
									new LogoutCallback<Boolean>() {
										public void doSuccess(Boolean aBoolean) {

											// Success shows a confirmation and closes the window;
											// failure shows an alert and keeps the window open so
											// the old password can be re-entered.
											if (aBoolean) {
												MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getConstants().updated_successfully(), null);
												w.hide();
											} else {
												MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_update(), null);

											}
										}
									});
						}
					}
				}));
				w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent event) {
						w.hide();
					}
				}));
				w.setButtonAlign(Style.HorizontalAlignment.CENTER);
				w.show();
			}
		};
		Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.change_password()).createImage();
		return new ConfigureLink(AppGlobal.getConstants().change_password(), listener, img);
	}

	/**
	 * Lays out four links in a three-column table with 20-pixel cell spacing; the first three fill
	 * row one and the change-password link wraps alone onto row two. Each cell takes 30% of the
	 * 860-pixel panel width.
	 */
	protected ContentPanel createCustomerContent() {
		ContentPanel p = new ContentPanel();
		p.setStyleName("configure-panel");
		p.setWidth(PANEL_WIDTH);
		p.setHeadingHtml(AppGlobal.getConstants().general_settings());
		p.setStyleAttribute("margin", "0px 0px 20px 0px");
		TableLayout l = new TableLayout(3);
		l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
		l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
		l.setWidth("100%");
		l.setCellSpacing(20);
		p.setLayout(l);

		TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		td.setWidth("30%");
		p.add(createRecreateAgentLink(AppGlobal.getConstants().recreate_agent()), td);

		TableData td1 = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		td1.setWidth("30%");
		p.add(createAgentSettingsLink("Agent Settings"), td1);

		Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.logo_title()).createImage();
		// This link uses an inline handler rather than a create method, and it opens the general
		// custom settings dialog.
		ConfigureLink lnk = new ConfigureLink(DesktopConstants.INSTANCE.logo_title(), new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				generalCustomSettings();
			}
		}, img);
		TableData td2 = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		td2.setWidth("30%");
		p.add(lnk, td2);

		TableData td3 = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		td3.setWidth("30%");
		p.add(createChangePasswordLink(), td3);

		return p;
	}

	/**
	 * The panel's callback reads _generalSettingsDialog, which is assigned only in the next
	 * statement; this works because updateSettingsCallback runs after doOk submits, which can
	 * happen only once the dialog exists and is shown.
	 */
	private void generalCustomSettings() {
		CustomerGeneralSettingsPanel p = new CustomerGeneralSettingsPanel() {
			@Override
			protected void updateSettingsCallback() {
				// The superclass callback runs before the dialog is hidden, so its own post-save
				// work is kept.
				super.updateSettingsCallback();
				_generalSettingsDialog.setVisible(false);
			}
		};
		_generalSettingsDialog = new ConfirmDialog(p, true) {
			public void doOk() {
				p.doSubmit();
			}
		};
		_generalSettingsDialog.setAutoWidth(false);
		_generalSettingsDialog.setWidth(560);
		_generalSettingsDialog.setHeadingHtml(AppGlobal.getConstants().general_settings());
		_generalSettingsDialog.show();
	}

	/**
	 * OK applies the settings and hides the dialog at once, without waiting for any result from
	 * applySettings.
	 */
	protected void generalTicketSettings() {
		final PrefGlobalGeneralPanel p = new PrefGlobalGeneralPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
				p.applySettings();
				setVisible(false);
			}
		};
		d.setTitle("Ticket - General Settings");
		d.setAutoSize(false);
		d.setSize(660, 520);
		d.setLayout(new FitLayout());
		d.setHeadingHtml(AppGlobal.getConstants().general_settings());
		d.show();

	}

	/**
	 * Same pattern as generalTicketSettings: the panel applies its settings on OK and the dialog
	 * hides immediately in a fixed 410 by 320 size.
	 */
	protected void permissionTicketSettings() {
		final PrefPermissionPanel p = new PrefPermissionPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
				p.applySettings();
				setVisible(false);
			}
		};

		d.setTitle("Ticket - Permissions");
		d.setAutoSize(false);
		d.setSize(410, 320);
		d.setLayout(new FitLayout());
		d.setHeadingHtml(AppGlobal.getConstants().permissions());
		d.show();
	}

	/**
	 * Set by personalSettings once the user has loaded, and read by the panel's updateCallback to
	 * hide the dialog after a successful update.
	 */
	private ConfirmDialog confirmDialogPersonInformation;

	/**
	 * Loads the signed-in user by name through the fentenia ServiceProvider's user service, then
	 * opens an editable panel in a dialog; this call uses a plain AsyncCallback, so failure is
	 * handled here by reloading the application.
	 */
	protected void personalSettings() {

		com.fentenia.web.client.ServiceProvider.getInstance().getUserService().getUser(ClientState.getInstance().getUser().getName(), new AsyncCallback<User>() {
			public void onFailure(Throwable throwable) {
				AppGlobal.reload();
			}

			public void onSuccess(User user) {
				PersonalSettingsPanel p = new PersonalSettingsPanel(user) {
					// Overridden so that a completed update closes the dialog; the updated user
					// passed in is not used here.
					protected void updateCallback(User user) {
						confirmDialogPersonInformation.setVisible(false);
					}
				};

				confirmDialogPersonInformation = new ConfirmDialog(p, true) {
					public void doOk() {
						// The demo check runs before submit, so the panel is never submitted when
						// the check fails.
						if (!ClientState.getInstance().demoCheck())
							return;
						p.doSubmit();
					}
				};
				confirmDialogPersonInformation.setAutoWidth(false);
				confirmDialogPersonInformation.setWidth(500);
				confirmDialogPersonInformation.setHeadingHtml(AppGlobal.getConstants().personal_information());
				confirmDialogPersonInformation.show();
			}
		});
	}
	
	/**
	 * Edit-in-place dialog: the OK button is hidden and Cancel is renamed Close, so the user can
	 * only close it, and any changes are made inside CustomAttributePanel itself.
	 */
	protected void manageCustomAttributes() {

		CustomAttributePanel p = new CustomAttributePanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
				setVisible(false);
			}
		};
		d.setHeadingHtml(AppGlobal.getConstants().manage_custom_attributes());
		d.setLayout(new FitLayout());
		d.setAutoSize(false);
		d.setSize(610, 430);
		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getConstants().close());
		d.show();
	}
	
	/**
	 * Same close-only pattern as manageCustomAttributes, wrapping a new CategoryPanel in a fixed
	 * 580 by 530 dialog.
	 */
	protected void manageCategories() {
		ConfirmDialog d = new ConfirmDialog(new CategoryPanel(), true) { //category panel
			public void doOk() {
				setVisible(false);
			}
		};
		d.setHeadingHtml(AppGlobal.getConstants().manage_categories());
		d.setSize(580, 530);
		d.setAutoSize(false);	
		d.setLayout(new FitLayout());
		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getConstants().close());
		d.show();
	}
	
	/**
	 * doOk is empty because the OK button is hidden; the rules panel handles its own changes and
	 * Close only dismisses the dialog.
	 */
	protected void manageTicketRules() {
		final TicketRulesPanel p = new TicketRulesPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
			}
		};
		d.setHeadingHtml(AppGlobal.getConstants().manage_ticket_rules());
		d.setAutoSize(false);
		d.setSize(580, 530);
		d.setLayout(new FitLayout());
		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getConstants().close());
		d.show();
	}
	
	/**
	 * Close-only dialog around SupportEmailSettingPanel; with the OK button hidden, the empty doOk
	 * is never reached from the dialog's buttons.
	 */
	protected void manageSupportMails() {
		final SupportEmailSettingPanel p = new SupportEmailSettingPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
			}
		};
		d.setHeadingHtml(AppGlobal.getConstants().manage_emails());
		d.setAutoSize(false);
		d.setSize(528, 560);
		d.setLayout(new FitLayout());
		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getConstants().close());
		d.show();
	}
	
	/**
	 * Same close-only dialog as manageSupportMails, at the same 528 by 560 size, around
	 * CannedReplyPanel.
	 */
	protected void manageCannedReply() {
		final CannedReplyPanel p = new CannedReplyPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			public void doOk() {
			}
		};
		d.setHeadingHtml(AppGlobal.getConstants().manage_canned_replies());
		d.setAutoSize(false);
		d.setSize(528, 560);
		d.setLayout(new FitLayout());
		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getConstants().close());
		d.show();
	}
}
