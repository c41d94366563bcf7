/*
 * Shows a preferences tab with a 160-pixel column of icon links on the west and one content panel
 * in the centre. Choosing a link through linkClickHandler moves the "icon-link-current" highlight
 * to that link. It also replaces the centre content with a newly built profile, appearance or
 * ticket-template panel. The profile view is selected during construction, so the centre starts
 * with a panel in it.
 */
package com.fentenia.web.client.edusr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.ManageTicketTemplatePanel;
import com.fentenia.web.client.comm.ProfilePanel;
import com.fentenia.web.client.comm.TabPreferenceBase;

public class TabProfile extends TabPreferenceBase {

    /**
     * Centre container that is emptied and refilled on each link choice. FitLayout makes its
     * single child fill it.
     */
    private ContentPanel contentPanel;

    private IconLink lnkProfile;
    private IconLink lnkAppearance;
    /**
     * The link currently highlighted. It is null until the first linkClickHandler call.
     */
    private IconLink lnkCurrent;
    private IconLink lnkTemplate;

    public TabProfile() {
        setLayout(new BorderLayout());
        BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 160);
        LayoutContainer linksPanel = new LayoutContainer();
        linksPanel.setStyleName("icon-links-panel");

        lnkProfile = new IconLink(TYPE_PROFILE);
        lnkProfile.setStyleName("icon-link icon-link-profile");
        linksPanel.add(lnkProfile);

        lnkAppearance = new IconLink(TYPE_APPEARANCE);
        lnkAppearance.setStyleName("icon-link icon-link-appearance");
        linksPanel.add(lnkAppearance);

        lnkTemplate = new IconLink(TYPE_TICKET_TEMPLATE);
        lnkTemplate.setStyleName("icon-link icon-link-ticket-template");
        linksPanel.add(lnkTemplate);

        add(linksPanel, westData);

        // 加入CENTER
        contentPanel = new ContentPanel(new FitLayout());
        contentPanel.setHeaderVisible(false);
        contentPanel.setBorders(false);
        contentPanel.setBodyBorder(false);
        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);

        add(contentPanel, centerData);

        // Must run after contentPanel is created, because the handler clears and fills it.
        linkClickHandler(TYPE_PROFILE);
    }

    /**
     * Each case removes the highlight from the previous link, highlights the chosen one, then
     * swaps in a newly created panel. A link value matching none of the three cases changes
     * nothing.
     */
    @Override
    protected void linkClickHandler(int link) {
        switch (link) {
        case TYPE_PROFILE:
            if (lnkCurrent != null) {
                lnkCurrent.removeStyleName("icon-link-current");
            }
            lnkCurrent = lnkProfile;
            lnkCurrent.addStyleName("icon-link-current");

            // removeAll drops the previous panel, so nothing in it carries over. The profile panel
            // is built for the current user.
            contentPanel.removeAll();
            contentPanel.add(new ProfilePanel(AppGlobal.getCurrentUser()));
            // layout() runs after the add so the new child is laid out inside the container.
            contentPanel.layout();
            break;
        case TYPE_APPEARANCE:
            if (lnkCurrent != null) {
                lnkCurrent.removeStyleName("icon-link-current");
            }
            lnkCurrent = lnkAppearance;
            lnkCurrent.addStyleName("icon-link-current");

            contentPanel.removeAll();
            contentPanel.add(new PrefAppearancePanel());
            contentPanel.layout();
            break;
        case TYPE_TICKET_TEMPLATE:
            if (lnkCurrent != null) {
                lnkCurrent.removeStyleName("icon-link-current");
            }
            lnkCurrent = lnkTemplate;
            lnkCurrent.addStyleName("icon-link-current");

            contentPanel.removeAll();
            contentPanel.add(new ManageTicketTemplatePanel());
            contentPanel.layout();
            break;
        }
    }

}
