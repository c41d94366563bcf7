/*
 * Wraps a calendar panel as a portlet that fills its space and scrolls; refreshing the portlet
 * asks the calendar to load its appointments again, passing true.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.comm.CalendarPanel;
import com.fentenia.web.client.comm.PortletContentPanel;

public class PortletCalendarPanel extends PortletContentPanel {

    private CalendarPanel _calendar;

    public PortletCalendarPanel(){
        super();
        setHeaderVisible(false);
        setLayout(new FitLayout());
        setScrollMode(Style.Scroll.AUTO);

        _calendar = new CalendarPanel();
        add(_calendar);
    }

    @Override
    public void refreshContent(){
        _calendar.loadAppointment(true);
    }

}
