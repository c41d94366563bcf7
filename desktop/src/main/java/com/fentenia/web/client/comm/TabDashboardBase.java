/*
 * Base for dashboard tabs: a content panel with no header and a fit layout, whose top bar holds
 * one refresh-all button that calls the subclass's refresh.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.AppGlobal;

public abstract class TabDashboardBase extends ContentPanel {
  /**
   * Left for subclasses to assign and use; nothing here sets it.
   */
  protected DashboardPanel _dashboard;
  
  public TabDashboardBase() {
    
    setHeaderVisible(false);
    setLayout(new FitLayout());
    setStyleName("dashboard-panel");
    Button refreshAll = new Button(AppGlobal.getAppConstants().refreshAll(), new SelectionListener<ButtonEvent>() {
      public void componentSelected(ButtonEvent ce) {
        refresh();
      }
    });
    refreshAll.setIconStyle("icon-btn-refresh");
    HorizontalPanel panel = new HorizontalPanel();
    panel.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
    panel.add(refreshAll);
    panel.setHeight(25);
   
    setTopComponent(panel);
  }
  
  /**
   * Called by the refresh-all button; each subclass decides what gets reloaded.
   */
  public abstract void refresh();
}
