/*
 * Shows tickets by category as a server-drawn chart beside a clickable legend, in a two-column
 * table. refreshContent clears the table and adds the chart image to the first cell. Once the
 * image loads, it fetches the statistics for the same portlet key, and createLegend fills the
 * second cell with one row per category. Clicking a nonzero count opens a closable main tab that
 * searches tickets of that category and reloads them on reselection once marked stale.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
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
import java.util.List;

public class PortletCategoryPanel extends PortletContentPanel {

    private LayoutContainer content;

    public PortletCategoryPanel() {
        super();

        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTO);

        setStyleName("portlet-category-panel");

        // Two columns: the chart takes a 70% cell and the legend a 30% cell. They appear in that
        // order because the legend is added only after the chart image has loaded.
        TableLayout l = new TableLayout(2);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        l.setWidth("98%");
        l.setHeight("98%");
        content = new LayoutContainer(l);
        content.setLayoutOnChange(true);
        add(content);
    }

    /**
     * Does nothing for a null or empty list. Each row has a color swatch built from the info's RGB
     * values, the HTML-escaped label, and the count as an anchor whose text is treated as HTML.
     */
    private void createLegend(List<ChartStatisticInfo> chartStatisticInfos) {

        if (chartStatisticInfos == null || chartStatisticInfos.size() == 0) return;

        LayoutContainer c = new LayoutContainer();

        if (chartStatisticInfos.size() > 0) {
            for (final ChartStatisticInfo info : chartStatisticInfos) {
                HorizontalPanel p = new HorizontalPanel();
                p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);

                Html html = new Html();
                html.setHtml("<div style=\"margin:3px;width:10px;height:10px;overflow:hidden;border:1px solid gray;background:rgb(" + info.getColor().getR() + "," + info.getColor().getG() + "," + info.getColor().getB() + ");\">&nbsp;</div>");

                p.add((Widget) html);

                html = new Html();
                html.setHtml("<span style=\"font-size:10px\">" + SafeHtmlUtils.htmlEscape(String.valueOf(info.getLabel())) + "</span>");

                p.add((Widget) html);

                // A count of zero is drawn gray with a text cursor and its click handler returns
                // at once, so only nonzero counts open a search.
                Anchor lnk = new Anchor(
                        info.getValue().intValue() == 0 ? ("<span style=\"font-size:10px;font-weight:bold;color:gray;cursor:text\">" + info.getValue() + "</span>") : ("<span style=\"font-size:10px;color:blue;font-weight:bold;text-decoration:underline\">" + info.getValue() + "</span>"), true
                );

                lnk.setStyleName("lnk-portlet");
                lnk.addClickHandler(new ClickHandler() {

                    public void onClick(ClickEvent clickEvent) {
                        if (info.getValue().intValue() == 0) return;

                        // Each click builds a new tab, so clicking the same count twice opens two
                        // tabs.
                        final TabItem tabAdvancedSearch = new TabItem(info.getLabel());
                        tabAdvancedSearch.setLayout(new FitLayout());
                        tabAdvancedSearch.setClosable(true);

                        final TabTicket tabTicket = new TabTicketPlain() {

                            // refreshRequired only marks the tab stale; the reload waits until the
                            // Select listener below sees the flag.
                            @Override
                            public void refreshRequired() {
                                tabAdvancedSearch.setData("refresh", "true");
                            }

                            @Override
                            public void onComplete() {

                                // The west container may be absent, so its heading and icon are
                                // set only when it exists.
                                if (getWestContainer() != null) {
                                    getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
                                    getWestContainer().setIconStyle("icon-btn-search");
                                }

                                List<Condition> conditions = new ArrayList<Condition>();
                                Condition.NumberCondition condition = new Condition.NumberCondition();
                                condition.setProperty(Ticket.Property.CATEGORY);
                                // The info key must be a Number for this cast; it is widened to
                                // long before the check.
                                long cid = ((Number) info.getKey()).longValue();
                                // -1 stands for "no category" and is searched as -100
                                condition.setValue(cid == -1L ? -100L : cid);

                                conditions.add(condition);

                                TicketSearchCondition c = new TicketSearchCondition();
                                c.setConditions(conditions);

                                doSearch(c);
                            }
                        };
                        tabAdvancedSearch.add((Widget) tabTicket);
                        tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {

                            public void handleEvent(ComponentEvent componentEvent) {
                                // Reloads only when refreshRequired has set the flag, then clears
                                // it so later selections don't reload again until the next
                                // refreshRequired.
                                if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
                                    tabTicket.loadTickets(false);
                                    tabAdvancedSearch.setData("refresh", "false");
                                }
                            }
                        });

                        // The tab is added to the main tab panel and selected at once, so the new
                        // search comes to the front.
                        HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
                        HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);
                    }
                });

                p.add(lnk);

                c.add((Widget) p);
            }
        } else {
            c.add((Widget) new Html("<div style=\"color:gray\">No category</div>"));
        }

        TableData td = new TableData();
        td.setWidth("30%");
        td.setHorizontalAlign(Style.HorizontalAlignment.LEFT);
        content.add(c, td);
    }

    @Override
    public void refreshContent() {
        content.removeAll();
        // The loading style stays until the chart image's load event fires.
        content.addStyleName("view-loading");

        final Image img = new Image();
        TableData td = new TableData();
        td.setWidth("70%");
        td.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        content.add(img, td);
        img.setVisible(false);
        // The millisecond timestamp keeps each URL distinct, so the browser does not reuse a
        // cached chart.
        img.setUrl(AppGlobal.getBaseURL() + "/ChartServlet.hd?portlet=" + "ticket_by_category" + "&time=" + System.currentTimeMillis());
        img.addLoadHandler(new LoadHandler() {

            public void onLoad(LoadEvent loadEvent) {
                content.removeStyleName("view-loading");
                img.setVisible(true);
                // The legend data is requested only after the image loads, so the legend lands in
                // the second column after the chart cell.
                ServiceProvider.getInstance().getPortletService().getCharInfo("ticket_by_category", new LogoutCallback<ArrayList<ChartStatisticInfo>>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(ArrayList<ChartStatisticInfo> chartStatisticInfos) {
                        // A null list is reported with an alert instead of drawing a legend. An
                        // empty list reaches createLegend, which adds nothing.
                        if (chartStatisticInfos == null) {
                            AppGlobal.alert(AppGlobal.getAppConstants().failedToCheckStatisticInfo());
                        } else {
                            createLegend(chartStatisticInfos);
                        }
                    }
                });
            }
        });
    }
}
