/*
 * Shows a server-rendered chart of tickets added per day inside a portlet. Each refreshContent
 * call clears the container, marks it as loading and adds a hidden image pointing at the chart
 * servlet. The image's load handler then removes the loading style and reveals the image.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PortletContentPanel;

public class PortletAddedPerDayPanel extends PortletContentPanel {

    private LayoutContainer content;

    public PortletAddedPerDayPanel() {
        super();

        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTO);

        setStyleName("portlet-added-perday-panel");

        setLayout(new FitLayout());

        content = new LayoutContainer();
        content.setLayoutOnChange(true);
        add(content);
    }

    @Override
    public void refreshContent() {
        content.removeAll();
        content.addStyleName("view-loading");

        final Image img = new Image();
        img.setVisible(false);
        // The current time in milliseconds makes each request URL unique, so a refresh fetches a
        // new image instead of a cached one.
        img.setUrl(AppGlobal.getBaseURL() + "/ChartServlet.hd?portlet=" + "number_of_tickets_added_per_day" + "&time=" + System.currentTimeMillis());
        img.addLoadHandler(new LoadHandler() {

            public void onLoad(LoadEvent loadEvent) {
                content.removeStyleName("view-loading");
                img.setVisible(true);
            }
        });
        content.add(img);
    }
}
