/*
 * Shows how many tickets each group has, optionally limited to a creation-date range, and opens a
 * filtered ticket search when a count is clicked. The constructor builds a bar with two date
 * fields and a go button above an empty container. The button and the public refreshContent both
 * lead to rebuildContent, which clears the container and asks the portlet service for per-group
 * counts. When the reply arrives, it adds one row per group. A non-zero count is a link that opens
 * a closable tab, which runs a search on that group and the same date range.
 */
package com.fentenia.web.client.customer;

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
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PortletContentPanel;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Portlet ticket stat by group panel
 */
public class PortletGroupPanel extends PortletContentPanel {
    /**
     * Holds only the per-group rows, so a rebuild can clear them without touching the date bar and
     * separators added around it.
     */
    private LayoutContainer content;

    public PortletGroupPanel() {
        this.setHeaderVisible(false);
        content = new LayoutContainer();
        HorizontalPanel hp = new HorizontalPanel();
        final DateField fromDateField = new DateField();
        hp.add(new Html("&nbsp;<span style=\"font-weight:bold;color:rgb(55,120,99)\">" + AppGlobal.getAppConstants().from() + ":</span>"));
        hp.add(fromDateField);
        hp.add(new Html("&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">" + AppGlobal.getAppConstants().to() + ":</span>"));
        final DateField toDateField = new DateField();
        hp.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        hp.add(toDateField);
        // An empty date field is sent as 0. For example, a filled "from" field and an empty "to"
        // field give an end time of 0, so any click on a count later adds no creation-date
        // conditions.
        IconButton btnRefresh = new IconButton("icon-btn-go", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                long startTime = fromDateField.getValue() == null ? 0 : fromDateField.getValue().getTime();
                long endTime = toDateField.getValue() == null ? 0 : toDateField.getValue().getTime();
                refreshContent(startTime, endTime);
            }
        });
        hp.add(btnRefresh);

        // Order of adds sets the visual order: spacer, date bar, divider line, then the rows
        // container last.
        add(new Html("<div style=\"height:3px;overflow:hidden\"></div>"));
        add(hp);
        add(new Html("<div style=\"height:7px;overflow:hidden;padding:3px 0px\"><div style=\"height:1px;overflow:hidden;background:rgb(225,225,225)\"></div></div>"));
        add(content);
    }

    private void refreshContent(long startTime, long endTime) {
        rebuildContent(startTime, endTime);
    }

    /**
     * Both times are final because the click handlers created inside the async callback capture
     * them. Each link therefore filters with the range that was in effect when its row was built.
     */
    private void rebuildContent(final long startTime, final long endTime) {
        // Clears the old rows at once, so the panel shows nothing while the request is pending.
        content.removeAll();
        ServiceProvider.getInstance().getPortletService().getTicketByGroup(startTime, endTime, new LogoutCallback<ArrayList<TicketByGroup>>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            // A null reply leaves the container empty. Rows are added in the order the list
            // arrives.
            public void doSuccess(ArrayList<TicketByGroup> ticketByGroups) {
                if (ticketByGroups != null) {
                    for (final TicketByGroup ticketByGroup : ticketByGroups) {
                        HorizontalPanel p = new HorizontalPanel();
                        p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
                        TableData td = new TableData();
                        td.setWidth("160px");
                        // The group name is HTML-escaped before being placed inside the markup,
                        // because the Html widget renders its text as HTML.
                        p.add(new Html("<div style=\"font-weight:bold;padding-left:35px\">" + SafeHtmlUtils.htmlEscape(String.valueOf(ticketByGroup.getGroup().getName())) + ":</div>"), td);
                        // Passing true makes the Anchor treat its text as HTML. The setHTML call
                        // below then replaces it, so the final markup for zero and non-zero counts
                        // comes from that branch.
                        final Anchor lnk = new Anchor(ticketByGroup.getNumber() == 0 ? "<span style=\"color:gray;font-weight:bold;cursor:text\">" + 0 + "</span>" : "<span style=\"color:blue;font-weight:bold\">" + ticketByGroup.getNumber() + "</span>", true);
                        if (ticketByGroup.getNumber() == 0) {
                            lnk.setHTML("<span style=\"color:gray;font-weight:bold\">0</span>");
                        } else {
                            lnk.setHTML("<span style=\"color:blue;font-weight:bold;cursor:pointer\">" + ticketByGroup.getNumber() + "</span>");
                        }
                        p.add(lnk);

                        p.setStyleAttribute("margin", " 5px 3px");
                        lnk.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                // A zero count is shown as a link but does nothing when clicked.
                                if (ticketByGroup.getNumber() == 0) {
                                    return;
                                }
                                final List<Condition> conditions = new ArrayList<Condition>();
                                // The group condition sets no comparator, so the comparison used
                                // is whatever NumberCondition defaults to.
                                Condition.NumberCondition condition = new Condition.NumberCondition();
                                condition.setProperty(Ticket.Property.GROUP);
                                condition.setValue(ticketByGroup.getGroup().getID());
                                conditions.add(condition);
                                // The date conditions are added only when both ends are set and in
                                // order. For example, 1000 and 5000 give CREATE_DATE >= 1000 and
                                // CREATE_DATE <= 5000. A value of 0 or a reversed range gives a
                                // group-only search.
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
                                final TabItem tabAdvancedSearch = new TabItem(AppGlobal.getAppConstants().txtAdvancedSearch());
                                tabAdvancedSearch.setLayout(new FitLayout());
                                tabAdvancedSearch.setClosable(true);
                                // The ticket view reports stale data through refreshRequired,
                                // which only records a flag on the tab. onComplete runs the search
                                // with the captured conditions once the view has been built.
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
                                // When the user returns to this tab, tickets reload only if a
                                // refresh was flagged while it was away. The flag is then reset,
                                // so repeated selections don't reload again.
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
                        content.add(p);
                    }
                    // The rows are added after the call to layout below has already run, so the
                    // container has to be laid out again here for them to appear.
                    content.layout();
                }
            }
        });
        content.layout();
    }

    /**
     * Rebuilds with no date range, ignoring whatever the date fields currently hold.
     */
    public void refreshContent() {
        rebuildContent(0, 0);
    }
}
