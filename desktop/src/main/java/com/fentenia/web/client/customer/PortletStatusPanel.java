/*
 * Shows a dashboard portlet with counts of open, on-hold and overdue tickets, grouped by the type,
 * group, technician, category or priority chosen in a combo box. Choosing a combo entry, or
 * calling refreshContent(), asks the portlet service for TicketByStatus rows. The result rebuilds
 * the content container with a header row, one row per grouping key and, except for group and
 * technician, a totals row. Each count is a link: clicking a non-zero one calls showResults, which
 * turns the grouping key and status into search conditions and opens a closable ticket tab in the
 * main tab panel. The combo and the content container are shared by the constructor, the
 * asynchronous callback and the click handlers.
 */
package com.fentenia.web.client.customer;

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
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.Condition.Comparator;
import com.fentenia.data.Condition.NumberCondition;
import com.fentenia.data.Ticket.Property;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PortletContentPanel;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PortletStatusPanel extends PortletContentPanel {
    /**
     * Cleared and refilled on every refresh; the combo header above it is built once and never
     * rebuilt.
     */
    private LayoutContainer content;
    /**
     * Its simple value is one of the "by_*" keys, which is sent to the portlet service and also
     * read by showResults when a count is clicked.
     */
    private SimpleComboBox2 <String> combo;
    
    public PortletStatusPanel() {
        setHeaderVisible(false);
    	content = new LayoutContainer();
	    this.setScrollMode(Style.Scroll.AUTO);
	    this.setStyleName("portlet-status-panel");
	    
	    // Rows are added asynchronously after removeAll, so the container must lay itself out
	    // again on each change or the new rows would not show.
	    content.setLayoutOnChange(true);
	    
	    
	    combo = new SimpleComboBox2 <String>();
	    combo.setDisplayField("by");
	    ListStore<SimpleComboStore<String>> store = new ListStore();
	    combo.setStore(store);
	    
	    // Each entry pairs a localized label with the key string the server understands; the "by"
	    // argument matches the display field set on the combo above.
	    SimpleComboStore <String> storeByType =new SimpleComboStore <String> (AppGlobal.getAppConstants().labelType(), "by_type", "by");
    	store.add(storeByType );
    	
    	SimpleComboStore <String> storeByGroup =new SimpleComboStore <String> (AppGlobal.getAppConstants().labelGroups(), "by_group", "by");
    	store.add(storeByGroup );
    	
    	SimpleComboStore <String> storeByTechnician =new SimpleComboStore <String> (AppGlobal.getAppConstants().labelTechnician(), "by_technician", "by");
    	store.add(storeByTechnician );
    	
    	SimpleComboStore <String> storeByCategory =new SimpleComboStore <String> (AppGlobal.getAppConstants().txtCategory(), "by_category", "by");
    	store.add(storeByCategory);
    	
    	SimpleComboStore <String> storeByPriority =new SimpleComboStore <String> (AppGlobal.getAppConstants().labelPriority(), "by_priority", "by");
    	store.add(storeByPriority);
    	
    	combo.setEditable(false);
    	// Technician is the default, matching the fallback in refreshContent() when the combo has
    	// no value; setting the value here loads no data.
    	combo.setValue(storeByTechnician);
    	combo.addListener(Events.Select, new Listener<FieldEvent>() {

    		@Override
    		public void handleEvent(FieldEvent fieldEvent) {
    			// Entries without a key are ignored; any other selection reloads the table for
    			// that grouping.
    			if (combo.getValue().getValue() !=null )
    				refreshContent(combo.getValue().getValue());
    		}
    	});	
    	
    	HorizontalPanel p = new HorizontalPanel();
    	p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
    	p.add(new Html("<div style=\"font-weight:bold;font-size:12px;padding:1px 2px 1px 10px\">"+AppGlobal.getAppConstants().ticketsBy()+":&nbsp; </div>"));
    	p.add(combo);
    	
    	// A 3px spacer above the combo row, and below it a 1px grey divider between the combo and
    	// the table.
    	this.add(new Html("<div style=\"height:3px;overflow:hidden\"></div>"));
    	this.add(p);
    	this.add(new Html("<div style=\"height:7px;overflow:hidden;padding:3px 0px\"><div style=\"height:1px;overflow:hidden;background:rgb(225,225,225)\"></div></div>"));
	    content.setSize("100%", "80%");
	    this.add(content );  
    }
    
    /**
     * Gives the heading for the first table column. Group uses labelGroupName, not the combo's
     * labelGroups text. An unknown key returns a non-breaking space entity, because the result is
     * placed into HTML without escaping.
     */
    private String getTypeTitle(String condition) {
    	if ("by_type".equals(condition)) {
    		return AppGlobal.getAppConstants().labelType();
    	} else if ("by_category".equals(condition)) {
    		return AppGlobal.getAppConstants().txtCategory();
    	} else if ("by_group".equals(condition)) {
    		return AppGlobal.getAppConstants().labelGroupName() ;
    	} else if ("by_technician".equals(condition)) {
    		return AppGlobal.getAppConstants().labelTechnician();
    	} else if ("by_priority".equals(condition)) {
    		return AppGlobal.getAppConstants().labelPriority();	
    	}
    	
    	return "&nbsp;";
    }
    
    /**
     * The condition passed in labels the first column, but the totals check and the click handlers
     * read the combo again when they run.
     */
    private void refreshContent(final String condition) {
    	
    	// Old rows are removed and the loading style shown before the request, so stale counts
    	// never sit beside the spinner.
    	content.removeAll();
		content.addStyleName("view-loading");
    	
        
    	ServiceProvider.getInstance().getPortletService().getTicketByStatus(condition, new LogoutCallback <ArrayList <TicketByStatus>> () {

			@Override
			public void onFailure(Throwable throwable) {
				 AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(final ArrayList<TicketByStatus> ticketByStatuses) {
				// On a null result this returns before the loading style is removed, so the
				// container stays empty with that style still applied.
				if (ticketByStatuses == null)
		    		return;
				
				content.removeStyleName("view-loading");
				HorizontalPanel hp = new HorizontalPanel();
				hp.setTableWidth("90%");
				hp.setSpacing(0);
				hp.setStyleName("portlet-status-hp");
				
				// The 40/20/20/20 column widths are repeated for data and total rows so the
				// columns line up under this header.
				TableData td = new TableData();
				td.setWidth("40%");
				hp.add( new Html("<div class=\"t by\">"+ getTypeTitle(condition) +"</div>"), td);
				
				td = new TableData();
				td.setWidth("20%");
				hp.add( new Html("<div class=\"t\">"+  AppGlobal.getAppConstants().statusOpen() +"</div>"), td);
				
				td = new TableData();
				td.setWidth("20%");
				hp.add( new Html("<div class=\"t\">"+ AppGlobal.getAppConstants().statusOnhold() +"</div>"), td);
				
				td = new TableData();
				td.setWidth("20%");
				hp.add( new Html("<div class=\"t\">"+ AppGlobal.getAppConstants().statusOverDue()+"</div>"), td);
				
				
				content.add( hp);
				
				// Running sums over all rows, used only by the totals row.
				int totalOpen = 0;
				int totalOnHold = 0;
				int totalOverDue = 0;
				
				
		    	// Example: a row with 3 open, 0 on hold and 1 overdue shows "3" and "1" with class
		    	// "n c" and "0" with "n dc", and adds 3, 0 and 1 to the running sums.
		    	for (final TicketByStatus ticketByStatus : ticketByStatuses) {
		    		
		    		 HorizontalPanel p = new HorizontalPanel();
		    		  p.setTableWidth("90%");
		    		  p.setStyleAttribute("margin", "1px 0px");
		    		  p.setStyleName("portlet-status-hp");
		    		  p.setSpacing(0);
		    		  td = new TableData();
		    		  td.setWidth("40%");
		    		  
		    		  // The key label comes from server data, so it is escaped before going into
		    		  // HTML; String.valueOf turns a null label into text instead of throwing.
		    		  p.add(new Html("<div class=\"l\">"+ SafeHtmlUtils.htmlEscape(String.valueOf(getStatusKeyLabel(ticketByStatus))) +"</div>"), td);
		    		  
		    		  // The second argument makes the Anchor treat its text as HTML; a zero count
		    		  // gets the "dc" class and its click does nothing.
		    		  Anchor lnkOpen  = new Anchor(ticketByStatus.getNumberOpen() == 0 ?"<span class=\"n dc\">0</span>" : "<span class=\"n c\">"+ ticketByStatus.getNumberOpen()+"</span>", true);
		    		  lnkOpen.setStyleName("lnk-portlet-status");
		    		  if (ticketByStatus.getNumberOpen() != 0)
		    			  totalOpen += ticketByStatus.getNumberOpen();
		    		  
		    		  lnkOpen.addClickHandler( new ClickHandler () {
		    			
						@Override
						public void onClick(ClickEvent clickEvent) {
							// Zero counts still get a handler, so this guard is what keeps them
							// from opening an empty search.
							if (ticketByStatus.getNumberOpen() == 0)			
								return;
							
							// The status code 0 means open; on hold is 1 and overdue is -1, as
							// showResults reads them.
							showResults(combo.getValue().getValue(), ticketByStatus, (short)0);
							
						}
		    		  });
		    		  td = new TableData();
		    		  td.setWidth("20%");
		    		  
		    		  p.add(lnkOpen, td);
		    		  
		    		  Anchor lnkOnHold = new Anchor(ticketByStatus.getNumberOnHold() == 0 ?"<span class=\"n dc\">0</span>" : "<span class=\"n c\">"+ ticketByStatus.getNumberOnHold()+"</span>", true);
		    		  lnkOnHold.setStyleName("lnk-portlet-status");
		    		  if (ticketByStatus.getNumberOnHold() != 0)
		    			  totalOnHold += ticketByStatus.getNumberOnHold();
		    		  
		    		  lnkOnHold.addClickHandler( new ClickHandler () {
		    			
						@Override
						public void onClick(ClickEvent clickEvent) {
							if (ticketByStatus.getNumberOnHold() == 0)			
								return;
							
							showResults(combo.getValue().getValue(), ticketByStatus, (short)1);
							
						}
		    		  });
		    		  td = new TableData();
		    		  td.setWidth("20%");
		    		  p.add(lnkOnHold, td);
		    		  
		    		  // Overdue
		    		  Anchor lnkOverDue = new Anchor(ticketByStatus.getNumberOverDue() == 0 ?"<span class=\"n dc\">0</span>" : "<span class=\"n c\">"+ ticketByStatus.getNumberOverDue()+"</span>", true);
		    		  lnkOverDue.setStyleName("lnk-portlet-status");
		    		  if (ticketByStatus.getNumberOverDue() != 0)
		    			  totalOverDue += ticketByStatus.getNumberOverDue();
		    		  lnkOverDue.addClickHandler( new ClickHandler () {
		    			
						@Override
						public void onClick(ClickEvent clickEvent) {
							if (ticketByStatus.getNumberOverDue() == 0)	
								return;
							
							showResults(combo.getValue().getValue(), ticketByStatus, (short)-1);
							
						}
		    		  });
		    		  td = new TableData();
		    		  td.setWidth("20%");
		    		  
		    		  p.add(lnkOverDue, td);
		    		  
		    		  content.add( p);
				}
				
		    	// Group and technician views stop here with no totals row.
		    	if ("by_group".equals(combo.getSimpleValue())  || "by_technician".equals(combo.getSimpleValue()))
		    		return;
				
		    	// Show total 
		    	HorizontalPanel p = new HorizontalPanel();
				p.setStyleName("portlet-status-hp");
				p.setSpacing(0);
				p.setTableWidth("90%");
				p.setStyleAttribute("margin", "1px 0px");
				
				td = new TableData();
	    		td.setWidth("40%");
	    		p.add( new Html("<div class=\"ll\">"+ AppGlobal.getAppConstants().total() +"</div>"), td);
				
				td = new TableData();
	    		td.setWidth("20%");
	    		// Totals use "lc"/"ldc" instead of "c"/"dc" so they can be styled apart from the
	    		// data rows.
	    		Anchor lnkTotalOpen = new Anchor("<span class=\"n "+ (totalOpen == 0 ? "ldc" : "lc") +"\">"+ totalOpen +"</span>", true);
	    		lnkTotalOpen.setStyleName("lnk-portlet-status");
	    		p.add(lnkTotalOpen , td);
		    	
	    		// The sums are reassigned inside the loop and so cannot be captured by the
	    		// anonymous handlers; these final copies can.
	    		final int totalOpen1 = totalOpen;
	    		lnkTotalOpen.addClickHandler( new ClickHandler () {
	    			
					@Override
					public void onClick(ClickEvent clickEvent) {
						if (totalOpen1 == 0)
							return;
						
						// A null row means no grouping-key condition: the search filters on status
						// only and the tab title uses the Total label.
						showResults(combo.getValue().getValue(), null, (short)0);
						
					}
	    		  });
	    		
	    		td = new TableData();
	    		td.setWidth("20%");
	    		Anchor lnkTotalOnHold = new Anchor("<span class=\"n "+ (totalOnHold == 0 ? "ldc" : "lc") +"\">"+ totalOnHold +"</span>", true);
	    		lnkTotalOnHold.setStyleName("lnk-portlet-status");
	    		p.add(lnkTotalOnHold , td);
	    		
	    		final int totalOnHold1 = totalOnHold;
	    		lnkTotalOnHold.addClickHandler( new ClickHandler () {
	    			
					@Override
					public void onClick(ClickEvent clickEvent) {
						if (totalOnHold1 == 0) 
							return;
						
						showResults(combo.getValue().getValue(), null, (short)1);
						
					}
	    		  });
	    		
	    		td = new TableData();
	    		td.setWidth("20%");
	    		Anchor lnkTotalOverDue = new Anchor("<span class=\"n "+ (totalOverDue == 0 ? "ldc" : "lc") +"\">"+ totalOverDue +"</span>", true);
	    		lnkTotalOverDue.setStyleName("lnk-portlet-status");
	    		p.add(lnkTotalOverDue , td);
	    		
	    		final int totalOverDue1 = totalOverDue;
	    		lnkTotalOverDue.addClickHandler( new ClickHandler () {
	    			
					@Override
					public void onClick(ClickEvent clickEvent) {
						if (totalOverDue1 == 0) 
							return;
						
						showResults(combo.getValue().getValue(), null, (short)-1);
						
					}
	    		  });
				
				content.add( p);
			}

		});
    }
    
    
    /**
     * Builds a condition list from an optional grouping key and a status code, builds the tab
     * title, then opens and selects a new search tab. Example: by_priority, row label L, status 0
     * gives the title "Open/L" and the conditions PRIORITY IS key and STATUS IS 0. With status -1
     * the title is "L/Overdue", with STATUS IS_NOT 3, STATUS IS_NOT 2 and DUE_DATE LT now.
     */
    private void showResults(String type, TicketByStatus ticketByStatus, short status) {
    	List<Condition> conditions = new ArrayList<Condition> ();
    	String tabTitle = "";
    	
    	if (ticketByStatus != null) {
    		
    		tabTitle += getStatusKeyLabel(ticketByStatus);
    		
    		if ("by_type".equals(type)) {
    			NumberCondition condition = new NumberCondition();
    			condition.setProperty(Property.REQUEST_TYPE);
    			condition.setComparator(Comparator.IS);
    			// The cast expects a Long key for this grouping, and priority below expects a
    			// Short; any other runtime type throws ClassCastException.
    			condition.setValue((Long)ticketByStatus.getKeyID());
    			conditions.add(condition);
    			
    		} else if ("by_group".equals(type)) {
    			NumberCondition condition = new NumberCondition();
    			condition.setComparator(Comparator.IS);
    			condition.setProperty(Property.GROUP);
    			
    			// Going through a string accepts any numeric key type; a non-numeric key throws
    			// NumberFormatException.
    			condition.setValue(Long.parseLong(ticketByStatus.getKeyID()+""));
    			conditions.add(condition);
    			
    		} else if ("by_priority".equals(type)) {
    			NumberCondition condition = new NumberCondition();
    			condition.setComparator(Comparator.IS);
    			condition.setProperty(Property.PRIORITY);
    			condition.setValue((Short)ticketByStatus.getKeyID());
    			conditions.add(condition);
    		} else if ("by_technician".equals(type)) {
    			UserCondition condition = new UserCondition ();
    			condition.setComparator(Comparator.IS);
    			condition.setProperty(Property.ASSIGNED_TO);
    			
    			// The user value is set only when both id and name are present; otherwise the
    			// ASSIGNED_TO condition is added without a value.
    			if (ticketByStatus.getKeyID()!= null && ticketByStatus.getKey() != null) {
    				User u = new User ();
        			u.setId((Long) ticketByStatus.getKeyID());
        			u.setName(ticketByStatus.getKey());
        			condition.setValue(u);
    			}
    			conditions.add(condition);
    			
    		} else if ("by_category".equals(type)) {
    			CategoryCondition condition = new CategoryCondition ();
    			condition.setComparator(Comparator.IS);
    			condition.setProperty(Property.CATEGORY);
    			long categoryID = Long.parseLong(ticketByStatus.getKeyID() + "");
		        TicketCategory b = new TicketCategory ();
		        b.setID(categoryID);
			    condition.setValue(b);
    			conditions.add(condition);
    			
    		}
    		
    		if (ticketByStatus.getKey() == null){
    		}
    		
		} else {
			tabTitle +=AppGlobal.getAppConstants().total() ;
		}
    	
    	// Any code other than -1 becomes an exact STATUS match, but only 0 and 1 add a status
    	// prefix to the title.
    	if (status != -1) {
    		NumberCondition condition = new NumberCondition();
			condition.setComparator(Comparator.IS);
			condition.setProperty(Property.STATUS);
			condition.setValue(status);
			conditions.add(condition);
    		if (status == 0) {
        		tabTitle = AppGlobal.getAppConstants().statusOpen()+"/" + tabTitle;
        	} else if (status == 1) {
        		tabTitle = AppGlobal.getAppConstants().statusOnhold()+"/" + tabTitle;
        	}
    	} else {
    		// Overdue means neither status 3 nor status 2, and a due date earlier than now.
    		tabTitle += "/" + AppGlobal.getAppConstants().statusOverDue();
    		
    		NumberCondition condition = new NumberCondition();
			condition.setComparator(Comparator.IS_NOT);
			condition.setProperty(Property.STATUS);
			condition.setValue((short)3);
			conditions.add(condition);
    		
			condition = new NumberCondition();
			condition.setComparator(Comparator.IS_NOT);
			condition.setProperty(Property.STATUS);
			condition.setValue((short)2);
			conditions.add(condition);
			
			condition = new NumberCondition();
			condition.setProperty(Property.DUE_DATE);
			condition.setComparator(Comparator.LT);
			// "Now" is the current time passed through AppGlobal.getUserDate, compared as
			// milliseconds.
			condition.setValue(AppGlobal.getUserDate(new Date ()).getTime());
			conditions.add(condition);
    	}
		
		// Fallback title for when neither a label nor a status name was added.
		if (tabTitle.length() == 0) {
			tabTitle = "View Tickets";
		}
		
		final TabItem tabAdvancedSearch = new TabItem(tabTitle);
		tabAdvancedSearch.setLayout(new FitLayout());
		tabAdvancedSearch.setClosable(true);
		// The subclass captures the condition list: onComplete runs the search once the tab's
		// contents are ready, and refreshRequired only marks the tab for a later reload.
		TabTicket tabTicket = new TabTicketPlain (){
		    @Override
		    public void refreshRequired() {
		    	// The flag is stored as the string "true" on the tab item; the Select listener
		    	// below reads it and resets it.
		    	tabAdvancedSearch.setData("refresh", "true");
		    }
		    
		    
		    @Override
		    public void onComplete() {
		    	if (this.getWestContainer() != null) {
		    		this.getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
				    this.getWestContainer().setIconStyle("icon-btn-search");
		    	}
				
				TicketSearchCondition c = new TicketSearchCondition ();
				c.setConditions(conditions);

				this.doSearch(c);
				
		    }
		}; 
		
		tabAdvancedSearch.add(tabTicket);
		
		// The listener is attached after the tab is selected, so this first selection never
		// triggers a reload.
		HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);
		tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
			   public void handleEvent(ComponentEvent be) {
			      // Reloads only when flagged, then clears the flag so later selections of the tab
			      // do not reload again.
			      if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
				    	tabTicket.loadTickets(false);
					    tabAdvancedSearch.setData("refresh", "false");
			      }
			   }
		});
    }
    
    
    @Override
    public void refreshContent() {
    	if (combo != null && combo.getValue() != null) {
    		refreshContent(combo.getSimpleValue());
    	} else {
    		refreshContent("by_technician");
    	}
    }

}
