/*
 * Opens a closable ticket-list tab from a pair of string keys, a ticket type and a view, which
 * usually come from the page's "jump" and "view" parameters. tabViewTickets turns the keys into a
 * list of number conditions and a title such as "view/type". It builds a TabTicketPlain whose
 * onComplete runs a search with that list. The "mine" type swaps in its own RPC proxy. A per-tab
 * "refresh" flag, set through refreshRequired and checked when the tab is selected, postpones
 * reloads until the user returns to the tab. Subclasses decide the startup tab and can call
 * checkJumpTab for parameter-driven navigation.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MainTabsBase extends TabPanel {
    protected static final String LOADING_STYLE_NAME = "tab-panel-loading";
    protected static final String STYLE_NAME = "tab-panel";

    /**
     * Reimplements this method to determine which tab is selected
     */
    abstract protected void selectStartUpTab();

    /**
     * Checks jump parameter in url
     *
     * @return true if processed any jump
     */
    protected boolean checkJumpTab() {
        // Both parameters must be present. If either is absent, tabViewTickets returns false and
        // no tab is opened.
        final String jump = AppGlobal.getParameter("jump");
        final String view = AppGlobal.getParameter("view");
        return this.tabViewTickets(jump, view);
    }

    /**
     * Opens tab view tickets
     *
     * @return true if a tab was opened
     */
    protected boolean tabViewTickets(final String type, String view) {
        // The anonymous ticket view below captures this list and reads it only in onComplete, so
        // every condition must be added before the tab is built.
        final List<com.fentenia.data.Condition> conditions = new ArrayList<com.fentenia.data.Condition>();

        // A null type or view opens nothing. Any other non-null pair opens a tab, even if neither
        // key is recognised.
        if (type != null && view != null) {
            // The title starts with the type part, and each recognised view then prefixes its own
            // label and a slash.
            String tabTitle = "";

            // "all" and "mine" add no condition here, only a title. "mine" narrows the results
            // through the proxy in getProxy instead. An unrecognised type leaves the type part
            // empty.
            if ("all".equals(type))
                tabTitle += AppGlobal.getAppConstants().allTickets();
            else if ("mine".equals(type))
                tabTitle += AppGlobal.getAppConstants().tabMyTickets();
            else if ("today".equals(type)) {
                // "today" matches tickets whose CREATE_DATE IS the current time, taken as millis
                // after AppGlobal.getUserDate converts it.
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setProperty(Ticket.Property.CREATE_DATE);
                condition.setComparator(Condition.Comparator.IS);
                condition.setValue(AppGlobal.getUserDate(new java.util.Date()).getTime());
                conditions.add(condition);
                tabTitle += AppGlobal.getAppConstants().today();
            }

            // Example: type "mine" with view "open" gives the title statusOpen + "/" +
            // tabMyTickets and one STATUS IS 0 condition. An unrecognised view adds nothing and
            // keeps the type-only title.
            if ("open".equals(view)) {
                // The views "open" through "closed" map to status values 0 to 3. The views "low"
                // through "urgent" map to priority values 0 to 3.
                conditions.add(this.createStatusCondition((short) 0));
                tabTitle = AppGlobal.getAppConstants().statusOpen() + "/" + tabTitle;
            } else if ("pending".equals(view)) {
                conditions.add(this.createStatusCondition((short) 1));
                tabTitle = AppGlobal.getAppConstants().statusOnhold() + "/" + tabTitle;
            } else if ("solved".equals(view)) {
                conditions.add(this.createStatusCondition((short) 2));
                tabTitle = AppGlobal.getAppConstants().statusSolved() + "/" + tabTitle;
            } else if ("closed".equals(view)) {
                conditions.add(this.createStatusCondition((short) 3));
                tabTitle = AppGlobal.getAppConstants().statusClosed() + "/" + tabTitle;
            } else if ("low".equals(view)) {
                conditions.add(this.createPriorityCondition((short) 0));
                tabTitle = AppGlobal.getAppConstants().priorityLow() + "/" + tabTitle;
            } else if ("normal".equals(view)) {
                conditions.add(this.createPriorityCondition((short) 1));
                tabTitle = AppGlobal.getAppConstants().priorityNormal() + "/" + tabTitle;
            } else if ("high".equals(view)) {
                conditions.add(this.createPriorityCondition((short) 2));
                tabTitle = AppGlobal.getAppConstants().priorityHigh() + "/" + tabTitle;
            } else if ("urgent".equals(view)) {
                conditions.add(this.createPriorityCondition((short) 3));
                tabTitle = AppGlobal.getAppConstants().priorityUrgent() + "/" + tabTitle;
            } else if ("overdue".equals(view)) {
                // "overdue" adds three conditions: STATUS IS_NOT 3, STATUS IS_NOT 2, and DUE_DATE
                // LT the user-adjusted current time. They join any condition the type already
                // added, such as the "today" one.
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS_NOT);
                condition.setProperty(Ticket.Property.STATUS);
                condition.setValue((short) 3);
                conditions.add(condition);

                condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS_NOT);
                condition.setProperty(Ticket.Property.STATUS);
                condition.setValue((short) 2);
                conditions.add(condition);

                condition = new Condition.NumberCondition();
                condition.setProperty(Ticket.Property.DUE_DATE);
                condition.setComparator(Condition.Comparator.LT);
                condition.setValue(AppGlobal.getUserDate(new Date()).getTime());
                conditions.add(condition);
                tabTitle =AppGlobal.getAppConstants().statusOverDue() + "/" + tabTitle;
            } else if ("due".equals(view)) {// Due today
                // "due" excludes the same two status values as "overdue" but compares DUE_DATE
                // with IS instead of LT.
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS_NOT);
                condition.setProperty(Ticket.Property.STATUS);
                condition.setValue((short) 3);
                conditions.add(condition);

                condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS_NOT);
                condition.setProperty(Ticket.Property.STATUS);
                condition.setValue((short) 2);
                conditions.add(condition);

                condition = new Condition.NumberCondition();
                condition.setProperty(Ticket.Property.DUE_DATE);
                condition.setComparator(Condition.Comparator.IS);
                condition.setValue(AppGlobal.getUserDate(new Date()).getTime());
                conditions.add(condition);
                tabTitle =AppGlobal.getAppConstants().dueToday() + "/" + tabTitle;

            }

            // Add new tab
            final TabItem tabAdvancedSearch = new TabItem(tabTitle);
            // FitLayout makes the single ticket widget fill the whole tab.
            tabAdvancedSearch.setLayout(new FitLayout());
            tabAdvancedSearch.setClosable(true);


            // The anonymous subclass ties the ticket view to this tab. Through closures it reads
            // type, conditions and tabAdvancedSearch.
            final TabTicketPlain tabTicket = new TabTicketPlain() {
                @Override
                public void refreshRequired() {
                    // Only a flag is set here. The reload itself waits for the next Select event
                    // on this tab.
                    tabAdvancedSearch.setData("refresh", "true");
                }

                @Override
                public RpcProxy getProxy() {
                    // Only the "mine" type replaces the proxy. It passes the paging config
                    // straight to getTickets, wrapped in AppGlobal's callback. All other types
                    // keep the superclass proxy.
                    if ("mine".equals(type)) {
                        return new RpcProxy() {
                            @Override
                            @SuppressWarnings("unchecked")
                            protected void load(Object o, final AsyncCallback asyncCallback) {
                                BasePagingLoadConfig c = (BasePagingLoadConfig) o;
                                ServiceProvider.getInstance().getTicketService().getTickets(c,
                                        AppGlobal.getAsyncCallback(asyncCallback));
                            }
                        };

                    } else {
                        return super.getProxy();
                    }
                }

                @Override
                public void onComplete() {
                    // The west container may be null, so its heading and icon are set only when it
                    // exists.
                    if (this.getWestContainer() != null) {
                        this.getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
                        this.getWestContainer().setIconStyle("icon-btn-search");
                    }
                        // The search uses the captured list. For "all" or "mine" combined with an
                        // unrecognised view, that list is empty.
                        TicketSearchCondition condition=new TicketSearchCondition();
                    condition.setConditions(conditions);
                    doSearch(condition);
                 }

            };
            // The cast is needed because TabItem.add takes a Widget. It throws at runtime if the
            // ticket view is not a Widget.
            tabAdvancedSearch.add((Widget) tabTicket);
            this.add(tabAdvancedSearch);
            // The new tab is selected right away, so the user lands on it.
            this.setSelection(tabAdvancedSearch);

            tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
                @Override
                public void handleEvent(ComponentEvent be) {
                    // A missing flag (null) or "false" skips the reload.
                    if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
                        tabTicket.loadTickets(false);
                        // Resetting the flag means each refreshRequired call causes at most one
                        // reload.
                        tabAdvancedSearch.setData("refresh", "false");
                    }
                }
            });

            // true only means a tab was added, not that the type or view was recognised.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a STATUS IS value condition. It is used for the four status views.
     */
    private Condition.NumberCondition createStatusCondition(short value) {
        Condition.NumberCondition condition = new Condition.NumberCondition();
        condition.setComparator(Condition.Comparator.IS);
        condition.setProperty(Ticket.Property.STATUS);
        condition.setValue(value);

        return condition;
    }

    /**
     * Builds a PRIORITY IS value condition, the counterpart of createStatusCondition for the four
     * priority views.
     */
    private Condition.NumberCondition createPriorityCondition(short value) {
        Condition.NumberCondition condition = new Condition.NumberCondition();
        condition.setProperty(Ticket.Property.PRIORITY);
        condition.setComparator(Condition.Comparator.IS);
        condition.setValue(value);

        return condition;
    }
}
