/*
 * Shows ticket counts grouped by type, category or priority, in open, on-hold and overdue columns
 * with a totals row, and opens a filtered ticket search when a non-zero count is clicked. Choosing
 * an entry in the combo calls refreshContent, which clears the content container, asks the portlet
 * service for TicketByStatus rows and rebuilds the table in the async callback. Each count's click
 * handler calls showResults, which turns the row key and column into search conditions, adds a
 * condition on the current user's name, and opens a closable search tab that runs the search when
 * its TabTicketPlain completes. The combo and content fields are shared by the constructor, the
 * service callback and every click handler, and handlers read the combo's value at click time.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PortletContentPanel;

import java.util.ArrayList;
import java.util.List;

public class PortletStatusPanel extends PortletContentPanel {

    /**
     * Holds the header, data and totals rows; refreshContent empties it before each request and
     * refills it in the service callback.
     */
    private LayoutContainer content;
	/**
	 * Its selected entry's getValue() is the grouping key (by_type, by_category or by_priority)
	 * sent to the service and to showResults.
	 */
	private SimpleComboBox2<String> combo;
    
    public PortletStatusPanel(){
        super();
        setHeaderVisible(false);
        setStyleName("portlet-status-panel");
        content = new LayoutContainer();
        content.setStyleName("portlet-status-panel-c");
        // Rows are added after the async response arrives, so the container must re-layout
        // whenever its children change or the new rows would not be laid out.
        content.setLayoutOnChange(true);
        setScrollMode(Style.Scroll.AUTO);

        //create combo box
        combo = new SimpleComboBox2<String>();
        // Matches the property name given as the third argument to each SimpleComboStore entry
        // below, so the combo shows the localized label.
        combo.setDisplayField("statusby");

        // Each entry pairs a localized label with a key; these keys are the strings that
        // getTypeTitle and showResults compare against.
        ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
        combo.setStore(store);

        //type
        SimpleComboStore<String> storeByType = new SimpleComboStore<String>(AppGlobal.getAppConstants().labelType(), "by_type", "statusby");
        store.add(storeByType);

        //category
        SimpleComboStore<String> storeByCategory = new SimpleComboStore<String>(AppGlobal.getAppConstants().labelCategory(), "by_category", "statusby");
        store.add(storeByCategory);

        //priority
        SimpleComboStore<String> storeByPriority = new SimpleComboStore<String>(AppGlobal.getAppConstants().labelPriority(), "by_priority", "statusby");
        store.add(storeByPriority);

        // Not editable, so the value is always one of the three entries and never free text.
        combo.setEditable(false);
        // Category is preselected, but the constructor does not fetch; the content stays empty
        // until refreshContent runs.
        combo.setValue(storeByCategory);
        combo.addListener(Events.Select, new Listener<FieldEvent>(){
            public void handleEvent(FieldEvent fieldEvent) {
                // Only a selection with a non-null key triggers a reload.
                if(combo.getValue().getValue() != null){
                    refreshContent(combo.getValue().getValue());    
                }
            }
        });

        // Header strip: bold caption plus combo, then a small spacer, a one-pixel grey divider,
        // and finally the results container.
        HorizontalPanel p = new HorizontalPanel();
        p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p.add(new Html("<div style=\"font-weight:bold;font-size:12px;padding:1px 2px 1px 10px\">" + AppGlobal.getAppConstants().ticketsBy() + ":&nbsp; </div>"));
        p.add(combo);
        add(new Html("<div style=\"height:3px;overflow:hidden\"></div>"));
        add(p);
        add(new Html("<div style=\"height:7px;overflow:hidden;padding:3px 0px\"><div style=\"height:1px;overflow:hidden;background:rgb(225,225,225)\"></div></div>"));
        add(content);
    }

	/**
	 * Gives the header text for the first column; any key other than the three known ones, such as
	 * by_technician, yields a non-breaking space entity so the header cell is not blank.
	 */
	private String getTypeTitle(String condition){
        if("by_type".equals(condition)){
            return AppGlobal.getAppConstants().labelType();
        }else if("by_category".equals(condition)){
            return AppGlobal.getAppConstants().txtCategory();
        }else if("by_priority".equals(condition)){
            return AppGlobal.getAppConstants().labelPriority();
        }
        return "&nbsp;";
    }

    /**
     *
     * @param type    one of by_type / by_category / by_priority
     * @param ticketByStatus
     * @param status   short 0 = open, short 1 = onhold, short -1 = overdue
     */
    private void showResults(final String type, final TicketByStatus ticketByStatus, final short status){
        // Final because the onComplete override below captures it and reads it later, after the
        // tab is built.
        final List<Condition> conditions = new ArrayList<Condition>();
        // A null row comes from the totals row, so no grouping condition is added and only the
        // status and assignee filters apply.
        if(ticketByStatus != null){
            if("by_type".equals(type)){
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setProperty(Ticket.Property.REQUEST_TYPE);
                condition.setComparator(Condition.Comparator.IS);
                // The cast expects a Long key for types; a key of another boxed type throws
                // ClassCastException here.
                condition.setValue((Long)ticketByStatus.getKeyID());
                conditions.add(condition);
            }else if("by_priority".equals(type)){
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS);
                condition.setProperty(Ticket.Property.PRIORITY);
                // Priority keys are expected as Short, unlike the Long keys used for types.
                condition.setValue((Short) ticketByStatus.getKeyID());
                conditions.add(condition);
            }else if("by_category".equals(type)){
                Condition.NumberCondition condition = new Condition.NumberCondition();
                condition.setComparator(Condition.Comparator.IS);
                condition.setProperty(Ticket.Property.CATEGORY);
                // Going through a string accepts any key whose text is a long integer, for example
                // an Integer 12 becomes "12" and then 12L; non-numeric text throws
                // NumberFormatException.
                condition.setValue(Long.parseLong("" + ticketByStatus.getKeyID()));
                conditions.add(condition);
            }
            if(ticketByStatus.getKey() == null){
            }
        }
        // Status -1 means overdue, which is not a stored status: instead of a STATUS condition it
        // adds DUE_DATE less than the current time in milliseconds. For example, clicking overdue
        // on a priority row with key 2 yields PRIORITY IS 2, DUE_DATE LT now, ASSIGNED_TO IS the
        // user name.
        if(status != -1){
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setComparator(Condition.Comparator.IS);
            condition.setProperty(Ticket.Property.STATUS);
            condition.setValue(status);
            conditions.add(condition);
        }else{
            Condition.NumberCondition condition = new Condition.NumberCondition();
            condition.setProperty(Ticket.Property.DUE_DATE);
            condition.setComparator(Condition.Comparator.LT);
            condition.setValue(System.currentTimeMillis());
            conditions.add(condition);
        }
        //technician
        Condition.StringCondition condition = new Condition.StringCondition();
        condition.setProperty(Ticket.Property.ASSIGNED_TO);
        condition.setComparator(Condition.Comparator.IS);
        condition.setValue(AppGlobal.getCurrentUser().getName());
        conditions.add(condition);
        //create new tab
        final TabItem tabAdvancedSearch = new TabItem(AppGlobal.getAppConstants().txtAdvancedSearch());
        tabAdvancedSearch.setLayout(new FitLayout());
        tabAdvancedSearch.setClosable(true);
        // refreshRequired only flags the tab; the reload is deferred to the tab's Select listener
        // below.
        final TabTicket tabTicket = new TabTicketPlain(){
            public void refreshRequired(){
                tabAdvancedSearch.setData("refresh", "true");
            }
            // The search runs only once the ticket view has finished building, using the
            // conditions captured from the click.
            public void onComplete(){
                // The west container may be absent, so its heading and icon are set only when it
                // exists.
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
        // Adding and then selecting the tab brings the search to the front immediately.
        HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
        HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);
        // When the tab is reselected after refreshRequired, tickets reload once and the flag is
        // reset to "false", so later selections skip the reload until the next flag.
        tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>(){
            public void handleEvent(ComponentEvent be) {
                if("true".equals(tabAdvancedSearch.getData("refresh"))){
                    tabTicket.loadTickets(false);
                    tabAdvancedSearch.setData("refresh", "false");
                }
            }
        });
    }

    /**
     * Fetches the grouped counts for the key, then rebuilds the table: a header row, one row per
     * TicketByStatus, and a totals row.
     */
    private void refreshContent(final String condition) {
    	// Old rows are removed before the request so stale counts are not shown while the loading
    	// style is on.
    	content.removeAll();
        content.addStyleName("view-loading");
    	ServiceProvider.getInstance().getPortletService().getTicketByStatus(condition, new LogoutCallback<ArrayList<TicketByStatus>>() {
            public void onFailure(Throwable throwable) {
                // Errors are passed to AppGlobal.handleRequestException; the container keeps no
                // rows.
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(ArrayList<TicketByStatus> ticketByStatuses) {
                // A null list leaves the container empty.
                if(ticketByStatuses != null){
                    content.removeStyleName("view-loading");
                    //1. layout as table
                    HorizontalPanel hp = new HorizontalPanel();
                    hp.setTableWidth("90%");
                    hp.setSpacing(0);
                    hp.setStyleName("portlet-status-hp");
                    TableData td = new TableData();
                    td.setWidth("40%");
                    hp.add(new Html("<div class=\"t\">" + getTypeTitle(condition) + "</div>"), td);

                    td = new TableData();
                    td.setWidth("20%");
                    hp.add(new Html("<div class=\"t\">" + AppGlobal.getAppConstants().statusOpen() + "</div>"), td);

                    td = new TableData();
                    td.setWidth("20%");
                    hp.add(new Html("<div class=\"t\">" + AppGlobal.getAppConstants().statusOnhold() + "</div>"), td);

                    td = new TableData();
                    td.setWidth("20%");
                    hp.add(new Html("<div class=\"t\">" + AppGlobal.getAppConstants().statusOverDue() + "</div>"), td);
                    content.add(hp);

                    // Running sums for the totals row, added to as each data row is built.
                    int totalOpen = 0;
                    int totalOnHold = 0;
                    int totalOverDue = 0;
                    for(final TicketByStatus ticketByStatus : ticketByStatuses){
                        HorizontalPanel p = new HorizontalPanel();
                        p.setTableWidth("90%");
                        p.setStyleAttribute("margin", "1px 0px");
                        p.setStyleName("portlet-status-hp");
                        td = new TableData();
                        td.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
                        td.setWidth("40%");
                        p.add(new Html("<div class=\"l\">" + getStatusKeyLabel(ticketByStatus) + "</div>"), td);
                        // Anchor(String, true) treats the text as HTML; zero gets the "dc" class
                        // and non-zero counts the "c" class.
                        Anchor lnkOpen = new Anchor(ticketByStatus.getNumberOpen() == 0 ? "<span class=\"n dc\">0</span>" : "<span class=\"n c\">" + ticketByStatus.getNumberOpen() + "</span>", true);
                        lnkOpen.setStyleName("lnk-portlet-status");
                        if(ticketByStatus.getNumberOpen() != 0){
                            totalOpen += ticketByStatus.getNumberOpen();
                        }
                        lnkOpen.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                // Clicking a zero count does nothing, so no empty search tab is
                                // opened.
                                if(ticketByStatus.getNumberOpen() == 0){
                                    return;
                                }
                                // Status 0 selects open tickets; the grouping key is read from the
                                // combo when clicked, not from the key this table was built for.
                                showResults(combo.getValue().getValue(), ticketByStatus, (short) 0);
                            }
                        });
                        td = new TableData();
                        td.setWidth("20%");
                        p.add(lnkOpen, td);

                        Anchor lnkOnHold = new Anchor(ticketByStatus.getNumberOnHold() == 0 ? "<span class=\"n dc\">0</span>" : "<span class=\"n c\">" + ticketByStatus.getNumberOnHold() + "</span>", true);
                        lnkOnHold.setStyleName("lnk-portlet-status");
                        if(ticketByStatus.getNumberOnHold() != 0){
                            totalOnHold += ticketByStatus.getNumberOnHold();
                        }
                        lnkOnHold.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                if(ticketByStatus.getNumberOnHold() == 0){
                                    return;
                                }
                                // Status 1 selects on-hold tickets for this row's key.
                                showResults(combo.getValue().getValue(), ticketByStatus, (short) 1);
                            }
                        });

                        td = new TableData();
                        td.setWidth("20%");
                        p.add(lnkOnHold, td);

                        Anchor lnkOverDue = new Anchor(ticketByStatus.getNumberOverDue() == 0 ? "<span class=\"n dc\">0</span>" : "<span class=\"n c\">" + ticketByStatus.getNumberOverDue() + "</span>", true);
                        lnkOverDue.setStyleName("lnk-portlet-status");
                        if(ticketByStatus.getNumberOverDue() != 0){
                            totalOverDue += ticketByStatus.getNumberOverDue();
                        }
                        lnkOverDue.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                if(ticketByStatus.getNumberOverDue() == 0){
                                    return;
                                }
                                // Status -1 selects overdue tickets, handled in showResults as a
                                // due-date check rather than a status.
                                showResults(combo.getValue().getValue(), ticketByStatus, (short) -1);
                            }
                        });
                        td = new TableData();
                        td.setWidth("20%");
                        p.add(lnkOverDue, td);
                        content.add(p);
                    }

                    //totals row
                    HorizontalPanel p = new HorizontalPanel();
                    p.setTableWidth("90%");
                    p.setStyleName("portlet-status-hp");
                    p.setSpacing(0);
                    td = new TableData();
                    td.setWidth("40%");
                    p.add(new Html("<div class=\"ll\">" + AppGlobal.getAppConstants().total() + "</div>"), td);

                    td = new TableData();
                    td.setWidth("20%");
                    // Totals use the "ldc" and "lc" classes instead of the per-row "dc" and "c".
                    final Anchor lnkTotalOpen = new Anchor(totalOpen == 0 ? "<span class=\"n ldc\">0</span>" : "<span class=\"n lc\">" + totalOpen + "</span>", true);
                    lnkTotalOpen.setStyleName("lnk-portlet-status");
                    p.add(lnkTotalOpen, td);
                    // The running sum is still being modified, so a final copy is needed for the
                    // anonymous click handler to capture it.
                    final int totalOpen1 = totalOpen;
                    lnkTotalOpen.addClickHandler(new ClickHandler() {
                        public void onClick(ClickEvent clickEvent) {
                            if(totalOpen1 == 0){
                                return;
                            }
                            showResults(combo.getValue().getValue(), null, (short) 0);
                        }
                    });

                    td = new TableData();
                    td.setWidth("20%");
                    final Anchor lnkTotalOnHold = new Anchor(totalOnHold == 0 ? "<span class=\"n ldc\">0</span>" : "<span class=\"n lc\">" + totalOnHold + "</span>", true);
                    lnkTotalOnHold.setStyleName("lnk-portlet-status");
                    p.add(lnkTotalOnHold, td);
                    // Final copy of the on-hold sum for the handler below.
                    final int totalOnHold1 = totalOnHold;
                    lnkTotalOnHold.addClickHandler(new ClickHandler() {
                        public void onClick(ClickEvent clickEvent) {
                            if(totalOnHold1 ==0 ){
                                return;
                            }
                            showResults(combo.getValue().getValue(), null, (short) 1);
                        }
                    });

                    td = new TableData();
                    td.setWidth("20%");
                    final Anchor lnkTotalOverDue = new Anchor(totalOverDue == 0 ? "<span class=\"n ldc\">0</span>" : "<span class=\"n lc\">" + totalOverDue + "</span>", true);
                    lnkTotalOverDue.setStyleName("lnk-portlet-status");
                    p.add(lnkTotalOverDue, td);
                    // Final copy of the overdue sum for the handler below.
                    final int totalOverDue1 = totalOverDue;
                    lnkTotalOverDue.addClickHandler(new ClickHandler() {
                        public void onClick(ClickEvent clickEvent) {
                            if(totalOverDue1 == 0){
                                return;
                            }
                            showResults(combo.getValue().getValue(), null, (short) -1);
                        }
                    });
                    // The totals row is always added last, even when the list is empty, in which
                    // case every total shows 0.
                    content.add(p);
                }
            }
        });
    }

	/**
	 * Reloads using combo.getSimpleValue() when the combo has a value; otherwise it requests
	 * by_technician, whose header cell from getTypeTitle is a non-breaking space.
	 */
	@Override
    public void refreshContent(){
        if(combo != null && combo.getValue() != null){
            refreshContent(combo.getSimpleValue());
        }else{
            refreshContent("by_technician");
        }
    }
}
