/*
 * Base panel for a report view that scrolls its content and carries a bar of action links on top.
 * The CSV export link is always present, and the Edit link appears only when the panel is
 * editable. Subclasses add the content and override showReportSettingDialog. Both links read
 * _setting when clicked, so a subclass that replaces it makes them act on the newer setting.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.web.client.AppGlobal;

public class ReportDetailPanelBase extends ContentPanel {

    protected boolean _editable;
    protected ReportSettingBase _setting;

    public ReportDetailPanelBase(ReportSettingBase setting, boolean editable){
        _setting = setting;
        // Both fields must be set before createTopComponent runs, because it reads _editable and
        // the links use _setting.
        _editable = editable;

        this.setHeaderVisible(false);
        this.setScrollMode(Style.Scroll.AUTO);
		this.setTopComponent(createTopComponent());
    }

    private Component createTopComponent(){
        HorizontalPanel actionPanel = new HorizontalPanel();
        actionPanel.setSpacing(10);

        Anchor csvLink = new Anchor("<span class=\"c\" style=\"padding:0px 5px\">" + AppGlobal.getAppConstants().txtExport() + " CSV</span>",
                true);
        csvLink.setStyleName("lnk-action");
        csvLink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                reportChartData();
            }
        });
        actionPanel.add(csvLink);

        if(_editable) {
            createEditLink(actionPanel);
        }

        return  actionPanel;
    }

    /**
     * Protected so a subclass can change how the Edit link is built.
     */
    protected void createEditLink(HorizontalPanel actionPanel){
        Anchor editLink = new Anchor("<span class=\"c\" style=\"padding:0px 5px\">" +
            AppGlobal.getAppConstants().txtEdit() + "</span>",
            true);
        editLink.setStyleName("lnk-action");
        editLink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                showReportSettingDialog(_setting);
            }
        });
        actionPanel.add(editLink);
    }

    protected void showReportSettingDialog(ReportSettingBase setting){
        // sub classes provide details
    }

    protected void reportChartData() {
        // Opens the chart servlet with action=export and the current report id in a new browser
        // window.
        Window.open(GWT.getHostPageBaseURL() + "ReportChartServlet.hd?reportID=" + _setting.getId() + "&action=export", "", "");
    }
}
