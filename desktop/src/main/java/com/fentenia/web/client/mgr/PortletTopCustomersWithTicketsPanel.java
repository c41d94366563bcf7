/*
 * Portlet body that shows a chart image rendered by the server. Each refreshContent call clears
 * the container and applies the "view-loading" style. It then adds a hidden image, and when that
 * image loads its handler clears the style and shows it.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PortletContentPanel;

public class PortletTopCustomersWithTicketsPanel extends PortletContentPanel {

    private LayoutContainer _content;
    public PortletTopCustomersWithTicketsPanel() {
        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTO);

        _content = new LayoutContainer();
        _content.setSize("100%", "100%");
        add(_content);
    }

    public void refreshContent() {
        // Clearing the container first means that only the newest chart is ever present.
        _content.removeAll();

        _content.addStyleName("view-loading");

        final Image img = new Image();
        // The millisecond timestamp on the URL prevents the browser from serving an earlier chart
        // from its cache.
        img.setUrl(AppGlobal.getBaseURL() + "/ChartServlet.hd?portlet=" +
                "top_ten_customers_with_tickets" + "&time=" + System.currentTimeMillis());
        // Revealed only by the load handler, so nothing half-drawn appears under the loading
        // style.
        img.setVisible(false);
        img.addLoadHandler(new LoadHandler() {
            public void onLoad(LoadEvent loadEvent) {
                _content.removeStyleName("view-loading");
                img.setVisible(true);
            }
        });
        _content.add(img);
        _content.layout();
    }
}
