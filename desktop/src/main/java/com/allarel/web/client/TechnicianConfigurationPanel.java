/*
 * Builds the technician's configuration page. The constructor adds only a general settings panel
 * holding a change-password link. createTicketSettingsContent builds a separate panel of five
 * ticket-related links. Both panels are 860 pixels wide and use a three-column table layout with
 * centered cells and 20-pixel spacing. The click handlers call methods that aren't defined here,
 * so the dialogs they open come from the ConfigurationPanel hierarchy.
 */
package com.allarel.web.client;

import com.common.client.ui.CommonClientBundle;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbstractImagePrototype;

public class TechnicianConfigurationPanel extends ConfigurationPanel{
    public TechnicianConfigurationPanel(){
        add(createTechnicianContent());
    }

    /**
     * The constructor here doesn't call this method. With three columns, the first three links
     * fill the top row and the last two go in a second row.
     */
    protected ContentPanel createTicketSettingsContent() {
        ContentPanel p = new ContentPanel();
        p.setWidth(860);
        p.setHeadingHtml(AppGlobal.getConstants().ticket_related_settings());
        p.setStyleName("ticket-settings-panel");

        TableLayout l = new TableLayout(3);
        l.setWidth("100%");
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setCellSpacing(20);
        p.setLayout(l);

        
        // Each ConfigureLink takes a label, a click handler and an icon image built from
        // CommonClientBundle; personalSettings and the other handler targets are inherited.
        ConfigureLink lnk = new ConfigureLink(AppGlobal.getConstants().personal_info(),
                        new ClickHandler(){
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        personalSettings();
                    }
                }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.personal()).createImage());
        // Each link gets its own TableData, centered and 30% wide, so a full row of three cells
        // takes 90% of the table width.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);
        
        lnk = new ConfigureLink(AppGlobal.getConstants().custom_attributes(),
                    		new ClickHandler(){
                        @Override
                        public void onClick(ClickEvent clickEvent) {
                            manageCustomAttributes();
                        }

                    }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.attribute()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().categories(),
                        new ClickHandler(){
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        manageCategories();
                    }

                }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.categories()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        // Same pattern as the links above: a ticket rules label, a handler calling
        // manageTicketRules, and the rules icon.
        lnk = new ConfigureLink(AppGlobal.getConstants().ticket_rules(),
		            	new ClickHandler() {
		      		    public void onClick(ClickEvent event) {
		      		        	manageTicketRules();
		      		    }
		      		}, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.rules()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);

        lnk = new ConfigureLink(AppGlobal.getConstants().canned_reply(),
                            new ClickHandler(){
                        @Override
                        public void onClick(ClickEvent clickEvent) {
                            manageCannedReply();
                        }

                    }, AbstractImagePrototype.create(CommonClientBundle.INSTANCE.canned_reply()).createImage());
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(lnk, td);
        return p;
    }

    /**
     * This is the panel the constructor adds; its 20-pixel bottom margin keeps it apart from the
     * content below it.
     */
    private ContentPanel createTechnicianContent()
    {
        ContentPanel p = new ContentPanel();
        p.setWidth(860);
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
        // createChangePasswordLink isn't defined in this class and comes from the parent.
        p.add(createChangePasswordLink(), td);
        
        // empty cells fill the rest of the row
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        // Each placeholder holds a non-breaking space so the cell has content. Each also takes the
        // same 30% width as the link cell, which keeps the password link in the left column.
        p.add(new Html("<div>&nbsp;</div>"), td);
        td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");
        p.add(new Html("<div>&nbsp;</div>"), td);

        return p;
    }
}
