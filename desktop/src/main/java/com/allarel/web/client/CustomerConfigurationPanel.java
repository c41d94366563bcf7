/*
 * Builds a customer configuration screen out of GXT content panels filled with clickable icon
 * links. Each link is a ConfigureLink that pairs a localized label from AppGlobal's constants with
 * an image from the shared client bundle and a click handler. The constructor adds a global
 * settings panel, whose one link opens a modal user management window, followed by whatever
 * createCustomerContent returns. A protected builder also lays out eight ticket-related links,
 * whose handlers call inherited methods such as generalTicketSettings. Both panels use a
 * three-column table layout, so the links fill the grid row by row.
 */
package com.allarel.web.client;

import com.common.client.ui.CommonClientBundle;
import com.allarel.web.client.user.CustomerUserManagementPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

/**
 * Contains stuff like user management
 */
public class CustomerConfigurationPanel extends ConfigurationPanel {
    /**
     * The global settings panel is added first and has a 20px bottom margin, which spaces it from
     * the customer content added next.
     */
    public CustomerConfigurationPanel() {
        add(createGlobalSettingsContent());
        add(createCustomerContent());
    }

    /**
     * Produces a fresh panel on each call, so a caller gets new link widgets and handlers every
     * time.
     */
    protected ContentPanel createTicketSettingsContent() {
        ContentPanel p = new ContentPanel();
        p.setWidth(860);
        p.setHeadingHtml(AppGlobal.getConstants().ticket_related_settings());
        p.setStyleName("ticket-settings-panel");
        // With three columns, the eight links below fill rows of three, three and two, from left
        // to right and top to bottom.
        final TableLayout l = new TableLayout(3);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setWidth("100%");
        l.setCellSpacing(20);
        p.setLayout(l);

        // The image is built from a bundle resource and handed to the link, which shows it beside
        // the localized label.
        Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.general_setting()).createImage();
        // The anonymous handler calls an instance method on the enclosing panel, so the click acts
        // on this configuration panel rather than on the link.
        ConfigureLink lnk = new ConfigureLink(AppGlobal.getConstants().general_settings(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                generalTicketSettings();
            }
        }, img);
        // Each link gets its own centered cell at 30% width, so a full row of three cells takes
        // 90% of the table's 100% width.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image permissionImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.permission()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().permissions(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                permissionTicketSettings();
            }
        }, permissionImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image personalImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.personal()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().personal_info(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                personalSettings();
            }
        }, personalImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image attributeImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.attribute()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().custom_attributes(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                manageCustomAttributes();
            }
        }, attributeImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image categoriesImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.categories()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().categories(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                manageCategories();
            }
        }, categoriesImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");

        p.add(lnk, td);
        Image rulesImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.rules()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().ticket_rules(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                manageTicketRules();
            }
        }, rulesImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image helpdeskMailImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.helpdesk_mail()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().helpdesk_email(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                manageSupportMails();
            }
        }, helpdeskMailImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        Image cannedReplyImg = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.canned_reply()).createImage();
        lnk = new ConfigureLink(AppGlobal.getConstants().canned_reply(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                manageCannedReply();
            }
        }, cannedReplyImg);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        // The panel is returned with all eight links; attaching it is up to the caller.
        return p;
    }


    private ContentPanel createGlobalSettingsContent() {
        ContentPanel p = new ContentPanel();
        p.setWidth(860);
        p.setStyleAttribute("margin", "0px 0px 20px 0px");
        p.setHeadingHtml(AppGlobal.getConstants().global_settings());
        // Uses the same three-column grid and spacing as the ticket panel, so a cell here is as
        // wide as a cell there.
        final TableLayout l = new TableLayout(3);
        l.setWidth("100%");
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setCellSpacing(20);
        p.setLayout(l);

        // The same TableData is reused for the link and both spacers, giving all three cells
        // identical 30% width and centering.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(createUserManagementLink(), td);

        // Two non-breaking-space cells fill out the first row, so the single user management link
        // keeps its left-column position instead of stretching across the row.
        p.add(new Html("<div>&nbsp;</div>"), td);
        p.add(new Html("<div>&nbsp;</div>"), td);
        return p;
    }

    /**
     * Static because it touches only the given window; the centered button hides that window when
     * selected.
     */
    private static void addCloseButton(final Window w) {
        final Button btn = new Button(AppGlobal.getConstants().close());
        btn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                w.hide();
            }
        });

        w.addButton(btn);
        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
    }

    /**
     * Each click builds a new window and a new user management panel, so no state carries over
     * from an earlier opening.
     */
    private Widget createUserManagementLink() {
        ClickHandler listener = new ClickHandler() {
            @Override
            public void onClick(ClickEvent e) {
                final Window w = new Window();
                w.setHeadingHtml(AppGlobal.getConstants().user_management());

                // FitLayout stretches the management panel to fill the window body at the 600 by
                // 400 size set below.
                w.setLayout(new FitLayout());
                CustomerUserManagementPanel ump = new CustomerUserManagementPanel();
                w.add(ump);
                addCloseButton(w);
                w.setSize(600, 400);
                // Modal, so the rest of the page cannot be used until the window is hidden with
                // the close button.
                w.setModal(true);
                w.show();

                // Loading starts only after the window has been shown, and it fills the panel
                // created on this click.
                ump.loadData();
            }
        };

        Image img = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.user_management()).createImage();
        return new ConfigureLink(AppGlobal.getConstants().user_management(), listener, img);
    }
}
