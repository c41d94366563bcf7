/*
 * Builds the root configuration screen: a global-settings panel of icon links, followed by
 * customer content. Each link is a ConfigureLink whose ClickHandler opens a modal GXT Window. The
 * customer and user windows are filled by a load call made after the window is shown. The mail
 * window is built only after two chained server calls have both returned. addCloseButton is shared
 * by these windows, so each gets the same centred button that hides it.
 */
package com.allarel.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.user.UserManagementPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;

public class RootConfigurationPanel extends ConfigurationPanel
{
	public RootConfigurationPanel()
	{
		// The global settings panel is added first, so it renders above the customer content.
		add(createGlobalSettingsContent());
		add(createCustomerContent());
	}

	private ContentPanel createGlobalSettingsContent()
	{
		ContentPanel panel = new ContentPanel();
		panel.setWidth(860);
		panel.setHeadingHtml(AppGlobal.getConstants().global_settings());

		panel.setStyleAttribute("margin", "0px 0px 20px 0px");
		// With three columns and five links added below, the links form two rows: three in the
		// first, then two in the first two cells of the second.
		TableLayout layout = new TableLayout(3);
		layout.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
		layout.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
		layout.setWidth("100%");
		layout.setCellSpacing(20);

		panel.setLayout(layout);

		TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		// The same TableData is reused for every link, so each cell gets 30% of the width and
		// centred alignment.
		td.setWidth("30%");

		panel.add(createCustomerManagementLink(), td);
		panel.add(createUserManagementLink(), td);
		panel.add(createMailSettingLink(), td);
		panel.add(createServerSiteLink(), td);
		panel.add(createSessionTimeoutLink(), td);
		return panel;
	}

	private void showCustomerManagerWindow(String title)
	{
		final Window window = new Window();
		window.setHeadingHtml(title);
		window.setLayout(new FitLayout());
		window.setSize(700, 400);
		window.setModal(true);
		// The panel is created before the window is shown, but its data is requested only after
		// window.show(), through ccp.load().
		final CreateCustomerPanel ccp = new CreateCustomerPanel();
		window.add(ccp);
		addCloseButton(window);

		window.show();
		ccp.load();
	}


	private static void addCloseButton(final Window window)
	{
		Button btn = new Button(AppGlobal.getConstants().close());
		btn.addSelectionListener(new SelectionListener<ButtonEvent>()
		{
			public void componentSelected(ButtonEvent event)
			{
				// Only hides the window that the button was attached to; the window object itself
				// is not rebuilt.
				window.hide();
			}
		});
		window.addButton(btn);
		window.setButtonAlign(Style.HorizontalAlignment.CENTER);
	}

	private Widget createMailSettingLink()
	{
		ClickHandler listener = new ClickHandler()
		{
			public void onClick(ClickEvent e)
			{
				// The two getSMTPSettings calls are nested, so the second call (flag false) starts
				// only after the first (flag true) succeeds. Both results then go together to
				// createMailServerSettingWindow. Only doSuccess is overridden here, so the window
				// opens only when both calls succeed.
				ServiceProvider.getInstance().getMainService().getSMTPSettings(true, new LogoutCallback<SMTPSettings>()
				{
					@Override
					public void doSuccess(final SMTPSettings s1)
					{
						ServiceProvider.getInstance().getMainService().getSMTPSettings(false, new LogoutCallback<SMTPSettings>()
						{
							@Override
							public void doSuccess(SMTPSettings s2)
							{
								Window window = createMailServerSettingWindow(s1, s2);
								window.show();
							}
						});
					}
				});
			}
		};

		return new ConfigureLink(AppGlobal.getConstants().email_settings(), listener,
			AbstractImagePrototype.create(CommonClientBundle.INSTANCE.email_server()).createImage());
	}

	private Widget createCustomerManagementLink()
	{
		ClickHandler listener = new ClickHandler()
		{
			public void onClick(ClickEvent e)
			{
				showCustomerManagerWindow(AppGlobal.getConstants().customer_management());
			}
		};

		return new ConfigureLink(AppGlobal.getConstants().customer_management(), listener,
			AbstractImagePrototype.create(CommonClientBundle.INSTANCE.customer_management()).createImage());
	}

	private Widget createUserManagementLink()
	{
		ClickHandler listener = new ClickHandler()
		{
			public void onClick(ClickEvent e)
			{
				// Each click builds a new modal window and UserManagementPanel. As with the
				// customer window, loadData runs after show.
				final Window window = new Window();
				window.setHeadingHtml(AppGlobal.getConstants().user_management());
				window.setLayout(new FitLayout());
				UserManagementPanel ump = new UserManagementPanel();
				window.add(ump);
				addCloseButton(window);
				window.setSize(600, 400);
				window.setModal(true);
				window.show();
				ump.loadData();
			}
		};

		return new ConfigureLink(AppGlobal.getConstants().user_management(), listener,
			AbstractImagePrototype.create(CommonClientBundle.INSTANCE.user_management()).createImage());
	}
}
