/*
 * Turns a PortletConfig into a collapsible dashboard portlet of fixed height whose heading and
 * body both depend on the config's portlet name. The constructor stores the config and builds
 * everything at once. The heading lookup and the body dispatch each compare the same name against
 * string keys. A matched key leads to a builder that adds one content panel and puts a refresh
 * tool on the header, wired to that panel's refreshContent. A name that matches no key leaves the
 * heading empty and the body without content.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.custom.Portlet;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.data.PortletConfig;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.customer.PortletAddedPerDayPanel;
import com.fentenia.web.client.customer.PortletCalendarPanel;
import com.fentenia.web.client.customer.PortletCategoryPanel;
import com.fentenia.web.client.customer.PortletGroupPanel;
import com.fentenia.web.client.customer.PortletPriorityPanel;
import com.fentenia.web.client.customer.PortletStatusPanel;
import com.fentenia.web.client.customer.PortletSubCustomerPanel;
import com.fentenia.web.client.customer.PortletTimeSpendPanel;
import com.fentenia.web.client.mgr.PortletTopCustomersWithClientsPanel;
import com.fentenia.web.client.mgr.PortletTopCustomersWithTicketsPanel;
import com.fentenia.web.client.tech.PortletAssignedPerDay;

public class SimplePortlet extends Portlet {
  /**
   * Drives both heading and body; it is read during construction and later returned by
   * getPortletConfig.
   */
  private PortletConfig _portletConfig;
  
  /**
   * Height in pixels given to every portlet; the FitLayout then stretches the single body panel to
   * fill it.
   */
  private static final int _defaultHeight = 320;
  
  public SimplePortlet(PortletConfig portletConfig) {
    // Assigned before initPortlet runs, because the heading and body builders both read the
    // portlet name from it.
    _portletConfig = portletConfig;
    
    initPortlet();
  }

  private void initPortlet() {
    setCollapsible(true);
    // The heading is set as HTML, which lets getPortletHeading embed an entity such as &nbsp; in
    // the text.
    setHeadingHtml(getPortletHeading());
    setHeight(_defaultHeight);
    setLayout(new FitLayout());
    
    // The body is built last, after the layout is set, so the panel added by a builder is sized by
    // the FitLayout.
    createPortletBody();
  }
  
  /**
   * Each key is compared with equals called on the literal, so a null portlet name matches nothing
   * instead of throwing, and keys must match exactly, case included. This method is protected and
   * called from the constructor, so an override runs before any subclass field initializers.
   * Example: "calendar" reaches createPortletCalendar, which adds two header tools instead of one.
   */
  protected void createPortletBody() {
    if ("ticket_by_category".equals(_portletConfig.getPortletName())) {
      createPortletCategory();
    } else if ("ticket_by_priority".equals(_portletConfig.getPortletName())) {
      createPortletPriority();
    } else if ("ticket_by_status".equals(_portletConfig.getPortletName())) {
      createPortletStatus();
    } else if ("ticket_by_group".equals(_portletConfig.getPortletName())) {
      createPortletGroup();
    } else if ("ticket_by_technician".equals(_portletConfig.getPortletName())) {
      createPortletTechnician();
    } else if ("number_of_tickets_added_per_day".equals(_portletConfig.getPortletName())) {
      createPortletAddedPerDay();
    } else if ("my_open_tickets_list".equals(_portletConfig.getPortletName())) {
      createPortletMyOpentList();
    } else if ("number_of_tickets_assigned_per_day".equals(_portletConfig.getPortletName())) {
      createPortletAssignedPerDay();
    } else if ("top_ten_customers_with_clients".equals(_portletConfig.getPortletName())) {
      createPortletTopCustomersWithClients();
    } else if ("top_ten_customers_with_tickets".equals(_portletConfig.getPortletName())) {
      createPortletTopCustomersWithTickets();
    } else if ("calendar".equals(_portletConfig.getPortletName())) {
      createPortletCalendar();
    } else if ("time_spend".equals(_portletConfig.getPortletName())) {
    	createPortletTimeSpend();
    } else if ("sub_categories".equals(_portletConfig.getPortletName())) {
    	createPortletSubCategories();
    }
  }

  private void createPortletAssignedPerDay() {
	  final PortletAssignedPerDay p = new PortletAssignedPerDay();
	  add(p);
	  
	  // The panel variable is final so the anonymous listener can capture it; a click on the
	  // refresh tool reloads only this portlet's panel, and every builder below repeats this
	  // pattern.
	  getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
	      @Override
	      public void componentSelected(IconButtonEvent iconButtonEvent) {
	    	  p.refreshContent();
	      }
	    }));
  }

  private void createPortletMyOpentList() {
  }

  private void createPortletAddedPerDay() {
    final PortletAddedPerDayPanel p = new PortletAddedPerDayPanel();
    add(p);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
    	  p.refreshContent();
      }
    }));
  }

  private void createPortletTechnician() {
  }

  private void createPortletGroup() {
    final PortletGroupPanel p = new PortletGroupPanel();
    add(p);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        p.refreshContent();
      }
    }));
  }

  private void createPortletStatus() {
    final PortletStatusPanel portletStatus = new PortletStatusPanel();
    
    add(portletStatus);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        portletStatus.refreshContent();
      }
    }));
    
    
  }

  private void createPortletPriority() {
    final PortletPriorityPanel portletPriority = new PortletPriorityPanel();
    
    add(portletPriority);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        portletPriority.refreshContent();
      }
    }));
  }

  private void createPortletCategory() {
    final PortletCategoryPanel panel = new PortletCategoryPanel();
    add(panel);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        panel.refreshContent();
      }
    }));
  }

  private void createPortletTopCustomersWithClients() {
    final PortletTopCustomersWithClientsPanel panel = new PortletTopCustomersWithClientsPanel();
    add(panel);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        panel.refreshContent();
      }
    }));
  }

  private void createPortletTopCustomersWithTickets() {
    final PortletTopCustomersWithTicketsPanel panel = new PortletTopCustomersWithTicketsPanel();
    add(panel);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        panel.refreshContent();
      }
    }));
  }
  
  private void createPortletCalendar() {
    final PortletCalendarPanel panel = new PortletCalendarPanel();
    add(panel);
    
    getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        panel.refreshContent();
      }
    }));
    
    // This tool does not enlarge the portlet itself. Each click opens a new closable tab in the
    // application's main tab panel holding a full CalendarPanel, so repeated clicks give several
    // calendar tabs.
    getHeader().addTool(new ToolButton("x-tool-maximize", new SelectionListener<IconButtonEvent>() {
      @Override
      public void componentSelected(IconButtonEvent iconButtonEvent) {
        TabItem tabCalendar = new TabItem(AppGlobal.getAppConstants().calendar());
        tabCalendar.setLayout(new FitLayout());
        tabCalendar.setClosable(true);
        CalendarPanel cp = new CalendarPanel(true);
        tabCalendar.add(cp);
        // The tab is added and selected before loadAppointment is called, so appointments are
        // loaded into a panel that is already the active tab.
        HelpDesk.getMainPanel().getMainTabs().add(tabCalendar);
        HelpDesk.getMainPanel().getMainTabs().setSelection(tabCalendar);
        
        cp.loadAppointment(true);
      }
    }));
  }
  
  private void createPortletTimeSpend() {
	  final PortletTimeSpendPanel panel = new PortletTimeSpendPanel();
	  
	  add(panel);
	  
	  getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
	      @Override
	      public void componentSelected(IconButtonEvent iconButtonEvent) {
	        panel.refreshContent();
	      }
	    }));
  }
  
  private void createPortletSubCategories() {
        final PortletSubCustomerPanel panel = new PortletSubCustomerPanel();
        add(panel);

        getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                panel.refreshContent();
            }
        }));
    }

  /**
   * Returns the same config object that was passed to the constructor.
   */
  public PortletConfig getPortletConfig() {
    return _portletConfig;
  }
  
  /**
   * Uses the same name keys as createPortletBody. Some keys map to localized constants and others
   * to fixed English text. Both "my_open_tickets" and "my_open_tickets_list" yield the
   * my-open-tickets text. An unknown or null name returns the empty string set at the start.
   */
  private String getPortletHeading() {
    // Default kept when no key matches, so the header gets no text rather than null.
    String heading = "";
    String portletName = _portletConfig.getPortletName();
    if ("top_ten_customers_with_clients".equals(portletName)) {
        heading = "Top 10 customers by user count";
    } else if ("my_open_tickets".equals(portletName)) {
        heading = AppGlobal.getAppConstants().myOpenTickets();
      } else if ("number_of_tickets_added_per_day".equals(portletName)) {
          heading = AppGlobal.getAppConstants().numberOfTicketsAddedPerDay();
    } else if ("ticket_by_category".equals(portletName)) {
      heading = AppGlobal.getAppConstants().ticketByCategory();
    } else if ("ticket_by_priority".equals(portletName)) {
      heading = AppGlobal.getAppConstants().ticketByPriority();
    }  else if ("ticket_by_status".equals(portletName)) {
      heading = AppGlobal.getAppConstants().ticketByStatus();
    } else if ("ticket_by_group".equals(portletName)) {
      heading = AppGlobal.getAppConstants().ticketByGroup();
    }  else if ("top_ten_customers_with_tickets".equals(portletName)) {
        heading = "Top 10 customers by ticket count";
    }  else if ("top_ten_accounts_with_open_tickets".equals(portletName)) {
      heading = "Top 10 customers by user count";
    } else if ("my_open_tickets_list".equals(portletName)) {
      heading = AppGlobal.getAppConstants().myOpenTickets();
    } else if ("calendar".equals(portletName)) {
      heading = AppGlobal.getAppConstants().calendar();
    } else if ("time_spend".equals(portletName)) {
    	// The heading is set as HTML, so the entity renders as a space, e.g. "<timeSpend>&nbsp;
    	// (<topTen>)".
    	heading = AppGlobal.getAppConstants().timeSpend() + "&nbsp; (" +  AppGlobal.getAppConstants().topTen() + ")";
    } else if ("sub_categories".equals(portletName)) {
        heading = "Sub customers";
    }
    
    return heading;
  }
}
