/*
 * Shows a server-drawn chart of ticket counts by priority beside a legend whose counts open
 * filtered ticket searches. The constructor builds a date-range bar and a two-column table
 * container. rebuildContent clears the table and loads the chart image from a servlet. Only after
 * the image has loaded does it fetch the per-priority statistics, which createLegend turns into a
 * second column of colour swatch, label and count link. Clicking a non-zero count opens a closable
 * tab searching that priority within the same date range.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PortletContentPanel;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Portlet for ticket statistics
 */
public class PortletPriorityPanel extends PortletContentPanel {
    private LayoutContainer content;
    /**
     * The date fields are kept as fields so the public refreshContent can read their current
     * values.
     */
    private DateField startDateField;
    private DateField endDateField;

    public PortletPriorityPanel() {
        this.setHeaderVisible(false);
        this.setScrollMode(Style.Scroll.AUTO);
        this.setStyleName("portlet-priority-panel");

        HorizontalPanel hp = new HorizontalPanel();
        startDateField = new DateField();
        hp.add(new Html("&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">" + AppGlobal.getAppConstants().from() + ":&nbsp; </span>"));
        hp.add(startDateField);
        hp.add(new Html("&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">" + AppGlobal.getAppConstants().to() + ":&nbsp; </span>"));
        endDateField = new DateField();
        hp.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        hp.add(endDateField);
        IconButton btnRefresh = new IconButton("icon-btn-go", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                Date fromDate = startDateField.getValue();
                Date toDate = endDateField.getValue();
                // An incomplete range is ignored silently. A range whose start is not before its
                // end shows an alert and does no rebuild. A valid pair is passed on in
                // milliseconds.
                if (fromDate == null || toDate == null)
                    return;
                if (fromDate.compareTo(toDate) >= 0) {
                    AppGlobal.alert(AppGlobal.getAppConstants().fromDateEailier());
                    return;
                }
                long startTime = fromDate.getTime();
                long endTime = toDate.getTime();
                rebuildContent(startTime, endTime);
            }
        });
        hp.add(btnRefresh);

        add(new Html("<div style=\"height:3px;overflow:hidden\"></div>"));
        add(hp);
        add(new Html("<div style=\"height:7px;overflow:hidden;padding:3px 0px\"><div style=\"height:1px;overflow:hidden;background:rgb(225,225,225)\"></div></div>"));

        // Two columns: the chart image goes in the first cell and the legend in the second.
        // Because layoutOnChange is set, each add relays out the container without an explicit
        // layout call.
        TableLayout l = new TableLayout(2);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setWidth("98%");
        l.setHeight("80%");
        content = new LayoutContainer(l);
        content.setLayoutOnChange(true);
        add(content);
    }

    private void rebuildContent(final long startTime, final long endTime) {
        content.removeAll();
        // The loading style stays on until the image's load event removes it.
        content.addStyleName("view-loading");
        final Image img = new Image();
        img.setVisible(false);
        // The current time is added as a parameter so each request URL is distinct, which stops
        // the browser from reusing a cached chart image.
        String url = AppGlobal.getBaseURL() + "/ChartServlet.hd?portlet=" + "ticket_by_priority" + "&time=" + System.currentTimeMillis();
        // Range parameters are sent only for a strictly increasing range. For example, 0 and 0
        // from refreshContent produce a URL without starttime or endtime.
        if (startTime < endTime) {
            url += "&starttime=" + startTime + "&endtime=" + endTime;
        }
        img.setUrl(url);
        // The statistics request is chained to the image load, so the legend is always built after
        // the image cell exists. If the image never loads, no legend appears and the loading style
        // stays. The request itself carries only the portlet key, not the times.
        img.addLoadHandler(new LoadHandler() {
            public void onLoad(LoadEvent loadEvent) {
                content.removeStyleName("view-loading");
                img.setVisible(true);
                ServiceProvider.getInstance().getPortletService().getCharInfo("ticket_by_priority", new LogoutCallback<ArrayList<ChartStatisticInfo>>() {
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    public void doSuccess(ArrayList<ChartStatisticInfo> chartStatisticInfos) {
                        if (chartStatisticInfos == null) {
                            AppGlobal.alert(AppGlobal.getAppConstants().failedToGetStatisticInfo());
                        } else {
                            createLegend(chartStatisticInfos, startTime, endTime);
                        }
                    }
                });

            }
        });
        TableData td = new TableData();
        td.setWidth("52%");
        td.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
        content.add(img, td);
    }

    /**
     * Uses the date fields only when both are filled. Otherwise both times are 0, so the chart is
     * requested without a range. Unlike the button, this does not check that the start is earlier.
     */
    public void refreshContent() {
        Date fromDate = startDateField.getValue();
        Date toDate = endDateField.getValue();
        long startTime = 0;
        long endTime = 0;
        if (fromDate != null && toDate != null) {
            startTime = fromDate.getTime();
            endTime = toDate.getTime();
        }
        rebuildContent(startTime, endTime);
    }

    /**
     * An empty or null list adds nothing, leaving the table with only the image cell. Each entry's
     * key is cast to Short, so a key of another type makes the cast throw.
     */
    private void createLegend(List<ChartStatisticInfo> chartStatisticInfos, final long startTime, final long endTime) {
        if (chartStatisticInfos == null || chartStatisticInfos.size() == 0) {
            return;
        }

        LayoutContainer c = new LayoutContainer();
        for (ChartStatisticInfo info1 : chartStatisticInfos) {
            final ChartStatisticInfo info = info1;
            HorizontalPanel p = new HorizontalPanel();
            p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
            Html html = new Html();
            // The swatch colour comes from the entry's RGB components, so it should match that
            // entry's colour on the chart.
            html.setHtml("<div style=\"margin:5px;width:10px;height:10px;overflow:hidden;border:1px solid gray;background:rgb(" + info.getColor().getR() + "," + info.getColor().getG() + "," + info.getColor().getB() + ");\">&nbsp;</div>");
            p.add(html);
            p.add(new Html(getPriority((Short) info.getKey())));
            // The Anchor text is HTML. A zero count is rendered grey with a text cursor, and a
            // non-zero count in blue and underlined.
            final Anchor lnk = new Anchor(info.getValue().intValue() == 0 ? "<span style=\"font-size:10px;font-weight:bold;color:gray;cursor:text\">" + info.getValue() + "</span>" : "<span style=\"font-size:10px;color:blue;font-weight:bold;text-decoration:underline\">" + info.getValue() + "</span>", true);
            lnk.setStyleName("lnk-portlet");
            lnk.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent clickEvent) {
                    // A zero count does nothing on click, in line with its non-link styling.
                    if (info.getValue().intValue() == 0) {
                        return;
                    }
                    final List<Condition> conditions = new ArrayList<Condition>();
                    Condition.NumberCondition condition = new Condition.NumberCondition();
                    condition.setProperty(Ticket.Property.PRIORITY);
                    condition.setComparator(Condition.Comparator.IS);
                    condition.setValue((Short) info.getKey());
                    conditions.add(condition);
                    // Date conditions are added only when both times are positive and increasing.
                    // For example, 2000 and 9000 give CREATE_DATE >= 2000 and CREATE_DATE <= 9000.
                    // Otherwise the search filters by priority alone.
                    if (startTime > 0 && endTime > 0 && startTime < endTime) {
                        Condition.NumberCondition condition1 = new Condition.NumberCondition();
                        condition1.setProperty(Ticket.Property.CREATE_DATE);
                        condition1.setComparator(Condition.Comparator.GE);
                        condition1.setValue(startTime);
                        conditions.add(condition1);
                        Condition.NumberCondition condition2 = new Condition.NumberCondition();
                        condition2.setProperty(Ticket.Property.CREATE_DATE);
                        condition2.setComparator(Condition.Comparator.LE);
                        condition2.setValue(endTime);
                        conditions.add(condition2);
                    }
                    // The tab is titled with the priority's label rather than a generic search
                    // title, so several priority tabs can be told apart.
                    final TabItem tabAdvancedSearch = new TabItem(getPriority((Short) info.getKey()));
                    tabAdvancedSearch.setLayout(new FitLayout());
                    tabAdvancedSearch.setClosable(true);
                    // refreshRequired only flags the tab as stale. onComplete runs the search with
                    // the captured conditions once the ticket view is ready.
                    final TabTicket tabTicket = new TabTicketPlain() {
                        public void refreshRequired() {
                            tabAdvancedSearch.setData("refresh", "true");
                        }

                        public void onComplete() {
                            if (getWestContainer() != null) {
                                getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
                                getWestContainer().setIconStyle("icon-btn-search");
                            }
                            TicketSearchCondition c = new TicketSearchCondition();
                            c.setConditions(conditions);
                            doSearch(c);
                        }
                    };

                    tabAdvancedSearch.add(tabTicket);
                    HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
                    HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);
                    // Reloads tickets on reselection only if the tab was flagged stale, then
                    // clears the flag.
                    tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
                        public void handleEvent(ComponentEvent be) {
                            if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
                                tabTicket.loadTickets(false);
                                tabAdvancedSearch.setData("refresh", "false");
                            }
                        }
                    });
                }
            });
            p.add(lnk);
            c.add(p);
        }
        TableData td = new TableData();
        td.setWidth("45%");
        td.setHorizontalAlign(Style.HorizontalAlignment.LEFT);
        content.add(c, td);
    }

    /**
     * Priority labels come from the application-wide lookup, so the legend and the tab titles use
     * the same text.
     */
    private String getPriority(Short priority) {
        return AppGlobal.getPriorityLabel(priority);
    }
}
