/*
 * Configuration page for a non-MSP root user, built on ConfigurationPanel. The constructor stacks
 * a global settings panel above the customer content, and each panel lays out icon links in a
 * three-column table. Each link's ClickHandler either opens a window directly or first fetches
 * data through the main service and opens the window from the callback. Windows are built anew on
 * every click, so nothing is kept between openings. A ticket settings panel builder is also
 * provided, and each of its links delegates to a handler method of the class hierarchy.
 */
package com.allarel.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.user.CustomerUserManagementPanel;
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

public class NonMSPRootConfigurationPanel extends ConfigurationPanel
{
    /**
     * The order of the two adds fixes the on-screen order: global settings first, then customer
     * content.
     */
    public NonMSPRootConfigurationPanel()
    {
        this.add(createGlobalSettingsContent());
        this.add(createCustomerContent());
    }

    /**
     * Builds eight links in one panel; every handler just forwards the click to a matching method,
     * so changing a link's behaviour means changing that method, not this layout code.
     */
    protected ContentPanel createTicketSettingsContent()
    {
        ContentPanel p = new ContentPanel();
        p.setWidth(860);
        p.setHeadingHtml(AppGlobal.getConstants().ticket_related_settings());

        p.setStyleName("configure-panel");

        // Three cells per row means the eight links wrap into rows of three, three and two.
        TableLayout l = new TableLayout(3);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setTableStyle("configure-panel-tb");
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setWidth("100%");
        l.setCellSpacing(20);
        p.setLayout(l);

        ConfigureLink lnk = new ConfigureLink(AppGlobal.getConstants().general_settings(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                generalTicketSettings();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.general_setting()).createImage());
        // Every link is added with its own fresh TableData at 30% width; three such cells per row
        // take 90% of the table, and the cell spacing takes part of the rest.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().permissions(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                permissionTicketSettings();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.permission()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().personal_info(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                personalSettings();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.personal()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().custom_attributes(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                manageCustomAttributes();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.attribute()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);


        lnk = new ConfigureLink(AppGlobal.getConstants().categories(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                manageCategories();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.categories()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);


        lnk = new ConfigureLink(AppGlobal.getConstants().ticket_rules(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                manageTicketRules();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.rules()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().helpdesk_email(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                manageSupportMails();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.helpdesk_mail()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().canned_reply(), new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent clickEvent)
            {
                manageCannedReply();
            }
        }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.canned_reply()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        return p;
    }

    /**
     * Four links in a three-column table give one full row of three and a second row holding only
     * the session timeout link.
     */
    private ContentPanel createGlobalSettingsContent()
    {
        ContentPanel p = new ContentPanel();
        p.setStyleName("configure-panel");
        p.setWidth(860);
        p.setHeadingHtml(AppGlobal.getConstants().global_settings());
        // The 20px bottom margin keeps this panel apart from the customer content added after it
        // in the constructor.
        p.setStyleAttribute("margin", "0px 0px 20px 0px");

        TableLayout l = new TableLayout(3);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setWidth("100%");
        l.setCellSpacing(20);
        p.setLayout(l);

        // The fully qualified name refers to the same TableData class that is imported; it is only
        // spelled out in full.
        TableData td = new com.extjs.gxt.ui.client.widget.layout.TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(createUserManagementLink(), td);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(createMailSettingLink(), td);

        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(createServerSiteLink(), td);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(createSessionTimeoutLink(), td);
        return p;
    }

    /**
     * Shared by the windows this class builds; the button only hides the window, and the centre
     * alignment applies to the whole button bar.
     */
    private static void addCloseButton(final Window w)
    {
        Button btn = new Button(AppGlobal.getConstants().close());
        btn.addSelectionListener(new SelectionListener<ButtonEvent>()
        {
            @Override
            public void componentSelected(ButtonEvent event)
            {
                w.hide();
            }
        });
        w.addButton(btn);
        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
    }

    /**
     * Opens the mail server window only after two chained service calls have both reached
     * doSuccess: the first asks for the settings with the flag set to true, and the second,
     * started from inside the first callback, asks with false. The first result is kept as a final
     * variable so the inner callback can pass both to createMailServerSettingWindow. If either
     * call never reaches doSuccess, no window appears.
     */
    private Widget createMailSettingLink()
    {
        ClickHandler listener = new ClickHandler()
        {
            public void onClick(ClickEvent e)
            {
                ServiceProvider.getInstance().getMainService().getSMTPSettings(true, new LogoutCallback<SMTPSettings>()
                {
                    @Override
                    public void doSuccess(final SMTPSettings first)
                    {
                        ServiceProvider.getInstance().getMainService().getSMTPSettings(false, new LogoutCallback<SMTPSettings>()
                        {
                            @Override
                            public void doSuccess(SMTPSettings second)
                            {
                                Window w = ConfigurationPanel.createMailServerSettingWindow(first, second);
                                w.show();
                            }
                        });
                    }
                });
            }
        };
        return new ConfigurationPanel.ConfigureLink(AppGlobal.getConstants().email_settings(), listener, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.email_server()).createImage());
    }

    /**
     * Each click builds a new modal 600x400 window holding a new CustomerUserManagementPanel, so
     * no state is carried over from an earlier opening.
     */
    private Widget createUserManagementLink()
    {
        ClickHandler listener = new ClickHandler()
        {
            public void onClick(ClickEvent e)
            {
                Window w = new Window();
                w.setHeadingHtml(AppGlobal.getConstants().user_management());
                w.setLayout(new FitLayout());
                CustomerUserManagementPanel ump = new CustomerUserManagementPanel();
                w.add(ump);
                addCloseButton(w);
                w.setSize(600, 400);
                w.setModal(true);
                w.show();

                // Loading starts only after show, so the user list is fetched again on every
                // opening of the window.
                ump.loadData();
            }
        };
        return new ConfigureLink(AppGlobal.getConstants().user_management(), listener, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.user_management()).createImage());
    }
}
