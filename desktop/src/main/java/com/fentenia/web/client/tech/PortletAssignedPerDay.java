/*
 * Shows a chart of tickets assigned per day as an image served by the chart servlet.
 * refreshContent clears the container and adds a fresh image; the constructor calls it once and it
 * can be called again to redraw.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.web.client.AppGlobal;

public class PortletAssignedPerDay extends ContentPanel {
	private LayoutContainer content;

	public PortletAssignedPerDay() {
		setHeaderVisible(false);

		setScrollMode(Style.Scroll.AUTO);

		content = new LayoutContainer();
		add(content);

		refreshContent();
	}

	public void refreshContent() {
		content.removeAll();

		Image img = new Image();
		// The time parameter makes every URL different, so the browser fetches a new chart each
		// time instead of reusing a cached image.
		img.setUrl(AppGlobal.getBaseURL() + "/ChartServlet.hd?portlet=" + "number_of_tickets_assigned_per_day"
				+ "&time=" + System.currentTimeMillis());

		content.add(img);

		content.layout();
	}
}
