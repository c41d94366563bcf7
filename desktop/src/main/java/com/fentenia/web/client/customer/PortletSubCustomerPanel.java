/*
 * Shows a portlet listing sub-customers, each with a count of assigned tickets and a count
 * assigned to the current user. refreshContent() asks the portlet service for TicketBySubCustomer
 * rows and rebuilds the content container. Clicking a non-zero count calls showResults, which
 * switches the login session to that customer and then sends the browser to that customer's ticket
 * tab.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Customer;
import com.fentenia.data.TicketBySubCustomer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PortletContentPanel;

import java.util.ArrayList;

public class PortletSubCustomerPanel extends PortletContentPanel {
	private LayoutContainer content ;
	
	
	public PortletSubCustomerPanel (){
		 this.setHeaderVisible(false);
	    	content = new LayoutContainer();
		    this.setScrollMode(Style.Scroll.AUTO);
		    this.setStyleName("portlet-status-panel");
		    
		    content.setLayoutOnChange(true);
		    
		    content.setStyleAttribute("margin", "10px 0px");
		    
		    
		    this.add(content );
	}
	/**
	 * The header row is added before the empty check, so a null or empty result still shows the
	 * column headings.
	 */
	@Override
	public void refreshContent() {
		
		content.removeAll();
		content.addStyleName("view-loading");
		
		
		ServiceProvider.getInstance().getPortletService().getTicketBySubCategories( new LogoutCallback <ArrayList <TicketBySubCustomer>> () {

			@Override
			public void onFailure(Throwable throwable) {
				 AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(final ArrayList<TicketBySubCustomer> ticketBySubCustomers) {
				// Unlike the status portlet, the loading style is removed before any null check,
				// so an empty result does not stay in the loading state.
				content.removeStyleName("view-loading");
				HorizontalPanel hp = new HorizontalPanel();
				hp.setTableWidth("90%");
				hp.setSpacing(0);
				hp.setStyleName("portlet-status-hp");
				
				TableData td = new TableData();
				td.setWidth("40%");
				hp.add( new Html("<div class=\"t by\">"+ AppGlobal.getAppConstants().labelCustomerName()+"</div>"), td);
				
				td = new TableData();
				td.setWidth("30%");
				hp.add( new Html("<div class=\"t\">Assigned</div>"), td);
				
				td = new TableData();
				td.setWidth("30%");
				hp.add( new Html("<div class=\"t\">Assigned to me</div>"), td);
				
				
				content.add( hp);
				
				if (ticketBySubCustomers == null || ticketBySubCustomers.size() <= 0)
					return;
				
				for (final TicketBySubCustomer o : ticketBySubCustomers) {
					HorizontalPanel p = new HorizontalPanel();
	    		    p.setTableWidth("90%");
	    		    p.setStyleAttribute("margin", "1px 0px");
	    		    p.setStyleName("portlet-status-hp");
	    		    p.setSpacing(0);
	    		    td = new TableData();
	    		    td.setWidth("40%");
	    		    
	    		    // The customer name comes from the server, so it is escaped; a null name shows
	    		    // as text.
	    		    p.add(new Html("<div class=\"l\">"+ SafeHtmlUtils.htmlEscape(String.valueOf(o.getCustomerName())) +"</div>"), td);
	    		  
	    		    // Columns are 40/30/30: name, getNum() and getAssignToMe(); zero counts get
	    		    // the "dc" class and their clicks are ignored.
	    		    Anchor lnkAll  = new Anchor(o.getNum() == 0 ?"<span class=\"n dc\">0</span>" : "<span class=\"n c\">"+ o.getNum()+"</span>", true);
	    		    lnkAll.setStyleName("lnk-portlet-status");
	    		    lnkAll.addClickHandler( new ClickHandler () {
	    			
	    		    	@Override
	    		    	public void onClick(ClickEvent clickEvent) {
	    		    		if (o.getNum() == 0)			
	    		    			return;
							
	    		    		// true selects the "super" view in showResults, false the "me" view.
	    		    		showResults(o, true);
	    		    	}
		    		});
	    		  
	    		    td = new TableData();
	    		    td.setWidth("30%");
		    		  
		    		p.add(lnkAll, td);
		    		
		    		
		    		Anchor lnkAssignedToMe  = new Anchor(o.getAssignToMe() == 0 ?"<span class=\"n dc\">0</span>" : "<span class=\"n c\">"+ o.getAssignToMe()+"</span>", true);
		    		lnkAssignedToMe.setStyleName("lnk-portlet-status");
		    		lnkAssignedToMe.addClickHandler( new ClickHandler () {
		    			
						@Override
						public void onClick(ClickEvent clickEvent) {
							if (o.getAssignToMe() == 0)			
								return;
							
							showResults(o, false);
							
						}
		    		  });
	    		    td = new TableData();
	    		    td.setWidth("30%");
		    		  
		    		p.add(lnkAssignedToMe, td);
		    		
		    		content.add( p);
				}
			}
		});
	}
	
	/**
	 * The URL is built only after switchCustomer succeeds, from the customer it returns; a null
	 * customer leaves the page as it is. Example: all false gives serverURL + "?c=" + urlTail +
	 * "&tab=ticket&view=me", which is passed to AppGlobal.assign.
	 */
	private void showResults(TicketBySubCustomer o, boolean all) {
		ServiceProvider.getInstance().getLoginService().switchCustomer(o.getCustomer(), new LogoutCallback <Customer> () {

			@Override
			public void onFailure(Throwable throwable) {
				 AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(Customer customer) {
				if (customer != null) {
					// assign a new url
					String url = AppGlobal.getServerURL();
					AppGlobal.assign(url+ "?c="+ customer.getUrlTail() +"&tab=ticket&view="+ (all ? "super" : "me" ));
				}
			}
		});
	}

}
