/*
 * Shows a ticket's change history as a scrollable list of rows under a bold
 * Date/Operator/Action/More header. refreshContent asks the ticket service for the history
 * asynchronously, and on a non-null answer rebuildHistory replaces every child with the header and
 * one row per entry. Each row from createHistoryItem has a Show/Hide link that toggles a hidden
 * block listing the entry's detail items. The Operator and Action texts pass through sanitize
 * before they are placed as HTML.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicketHistory;
import com.fentenia.web.client.data.ModelTicketHistoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TicketHistoryPanel extends LayoutContainer {
    /**
     * Layout-on-change re-runs layout after each add or remove, and vertical auto scrolling lets a
     * long history scroll inside the panel instead of growing it.
     */
    public TicketHistoryPanel() {
        super();
        setLayoutOnChange(true);
        setStyleName("ticket-history-panel");
        setScrollMode(Style.Scroll.AUTOY);
    }

    public void refreshContent(Ticket ticket) {
        // A null ticket only clears the panel and makes no service call.
        if (ticket == null) {
            removeAll();
            return;
        }

        // Children are replaced only when the callback runs, so until then the previous ticket's
        // rows stay visible.
        ServiceProvider.getInstance().getTicketService().getTicketHistory(ticket,
                new LogoutCallback<ArrayList<TicketHistory>>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(ArrayList<TicketHistory> ticketHistories) {
                        // A null list is shown as a failed-load alert and the old rows are kept.
                        // An empty list instead reaches rebuildHistory and clears the panel.
                        if (ticketHistories != null) {
                            rebuildHistory(ticketHistories);
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().getTicketHistoryFailed());
                        }
                    }
                });
    }

    private void rebuildHistory(List<TicketHistory> ticketHistories) {
        removeAll();
        // The header is added only when there is at least one entry, so an empty list leaves the
        // panel blank.
        if (ticketHistories != null && ticketHistories.size() > 0) {
            add(createHeader());
            int n = ticketHistories.size();
            for (int i = 0; i < n; i++) {
                add(createHistoryItem(ticketHistories.get(i)));
            }
        }
        layout();
    }

    /**
     * Each of the four header cells is 200px wide, matching the four cells in createHistoryItem so
     * the labels line up with the row values.
     */
    private LayoutContainer createHeader() {
        LayoutContainer c = new LayoutContainer();
        c.setStyleName("history-item");
        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("90%");
        TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html("Date"), td);
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html("Operator"), td);
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html("Action"), td);
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html("More"), td);
        c.add((Widget) hp);
        c.setStyleAttribute("borderBottom", "1px solid rgb(225,225,225)");
        hp.setStyleAttribute("fontWeight", "bold");
        return c;
    }

    /**
     * Builds one row: the formatted date, operator, action and a Show link. The detail block and
     * click handler are attached only when the entry has history items, so otherwise the link does
     * nothing.
     */
    private LayoutContainer createHistoryItem(TicketHistory history) {
        final LayoutContainer c = new LayoutContainer();
        c.setStyleName("history-item");
        ModelTicketHistory md = new ModelTicketHistory();
        md.setTicketHistory(history);

        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("90%");
        hp.setSpacing(2);

        // The date is rendered in the YMD_HM pattern from AppGlobal.formatDate.
        Html d = new Html(AppGlobal.formatDate(history.getDate(), AppGlobal.DateFormat.YMD_HM));
        TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(d, td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html(sanitize(md.getWho())), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        hp.add(new Html(sanitize(md.getAction())), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("200px");
        final Anchor lnkDetail = new Anchor("Show");
        hp.add(lnkDetail, td);
        c.add((Widget) hp);

        List<TicketHistoryItem> historyItems = history.getHistoryItems();
        if (historyItems != null && historyItems.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // All detail items go into this one container, which holds a single Html widget built
            // from the joined markup.
            final LayoutContainer dc = new LayoutContainer();
            int idx = 0;
            for (Iterator<TicketHistoryItem> it = historyItems.iterator(); it.hasNext();) {
                TicketHistoryItem historyItem = it.next();
                ModelTicketHistoryItem mdi = new ModelTicketHistoryItem();
                mdi.setHistoryItem(historyItem);
                // The post-increment alternates the class names: items 0, 2 and 4 get
                // history-row-d, and items 1 and 3 get history-row-s.
                String clsName = (idx++ % 2 == 0) ? "history-row-d" : "history-row-s";
                builder.append("<div class=\"").append(clsName).append("\">")
                        .append(mdi.getHistory()).append("</div>");
            }
            dc.add((Widget) new Html(builder.toString()));
            c.add((Widget) dc);

            // The block starts collapsed, and only the click handler below shows it.
            dc.setVisible(false);

            lnkDetail.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent clickEvent) {
                    // Visibility is flipped first and then read back, so the link text and style
                    // follow the new state: going from hidden to shown sets "Hide" and adds
                    // expanded, and the reverse sets "Show" and removes it.
                    dc.setVisible(!dc.isVisible());
                    if (dc.isVisible()) {
                        lnkDetail.setText("Hide");
                        c.addStyleName("expanded");
                    } else {
                        c.removeStyleName("expanded");
                        lnkDetail.setText("Show");
                    }
                }
            });
        }
        return c;
    }

    /**
     * Null passes through unchanged. Otherwise SimpleHtmlSanitizer keeps its small set of simple
     * tags and escapes any other markup.
     */
    private static String sanitize(String html) {
        return html == null ? null : SimpleHtmlSanitizer.sanitizeHtml(html).asString();
    }
}
