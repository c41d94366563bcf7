/*
 * A form for a general report setting. The base class handles the common fields, and this class
 * adds a vertical list of data series panels that ends with an "add data series" link. The link
 * panel always stays last, so new series are inserted just before it, and the DataItemPanel
 * children are read back in order to build the setting. A null setting starts with one empty
 * series; otherwise the setting's existing series are loaded.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.DataSeries;
import com.fentenia.data.ReportSetting;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

public class ReportSettingPanel extends ReportSettingPanelBase {
    
	private VerticalPanel    _seriesContainer;
	private HorizontalPanel  _addDataSeriesPanel;
	
    public ReportSettingPanel(ReportSettingBase setting) {
       super(setting);

       // initUI must run first, because both initData and addDataSeries insert into
       // _seriesContainer.
       initUI();
       if ( setting != null ) {
           // The cast requires a ReportSetting whenever a setting is given.
           initData((ReportSetting)setting);
       } else {
           addDataSeries();
       }
    }

    private void initUI() {
        ContentPanel dataSeriesPanel = new ContentPanel();
        dataSeriesPanel.setHeadingHtml(AppGlobal.getAppConstants().dataSeries());
        dataSeriesPanel.setAutoHeight(true);

        _seriesContainer = new VerticalPanel();
        // Layout is redone on each change, so inserted or removed series panels show up without a
        // manual layout call.
        _seriesContainer.setLayoutOnChange(true);
        _seriesContainer.setSpacing(5);
        
        _addDataSeriesPanel = new HorizontalPanel();
        _addDataSeriesPanel.add(new Image("img/add.gif"));
        Anchor addDataSeriesLink = new Anchor(AppGlobal.getAppConstants().addDataSeries());
        addDataSeriesLink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                addDataSeries();
            }
        });
        
        _addDataSeriesPanel.add(addDataSeriesLink);
        _seriesContainer.add(_addDataSeriesPanel);
        
        dataSeriesPanel.add(_seriesContainer);

        add(dataSeriesPanel);
    }

    private void addDataSeries() {
    	// Inserting at the link's index pushes the link down; with two series and the link at
    	// index 2, the new panel takes index 2 and the link moves to 3.
    	_seriesContainer.insert(new DataItemPanel(null), _seriesContainer.indexOf(_addDataSeriesPanel));
    }

    private void initData(ReportSetting setting) {
        super.initData(setting);
        List<DataSeries> series = setting.getDataseries();
        if (series != null) {
            for (DataSeries data : series) {
                // getItemCount()-1 is the link's position, since the link is the last item while
                // loading; each series lands just before it, keeping the original order.
                _seriesContainer.insert(new DataItemPanel(data), _seriesContainer.getItemCount()-1);
            }
        }
    }

    public boolean validate() {
        // Data series are checked only if the base fields pass, so at most one failing group
        // reports its problem.
        return checkFields() && validateDataSeries();
    }

    public ReportSetting getReportSetting() {
        // A new object is built on each call; initReportSetting copies the common fields,
        // including the id.
        ReportSetting setting = new ReportSetting();
        initReportSetting(setting);

        List<DataSeries> series = getDataSeries();
        setting.setDataseries(series);

        return setting;
    } 

    private List<DataSeries> getDataSeries() {
        List<Component> items = _seriesContainer.getItems();
        List<DataSeries> series = new ArrayList<DataSeries>();
        if (items != null) {
            for (Component c : items) {
                // The instanceof check skips the link panel, so only real series are collected.
                if (c instanceof DataItemPanel) {
                    DataSeries data = ((DataItemPanel)c).getDataSeries();
                    series.add(data);
                }
            }
        }
        
        return series;
    }

    private boolean validateDataSeries() {
        List<Component> items = _seriesContainer.getItems();
        if (items != null) {
            // the "add data series" link panel is always one of the items
            if (items.size() <= 1) {
                // With no series, a warning is shown and validation fails.
                MessageBox.alert(AppGlobal.getAppConstants().warning(), AppGlobal.getAppConstants().warningDataSeriesRequirement(), null);
                return false;
            }
            
        	for (Component c : items) {
                if (c instanceof DataItemPanel) {
                    // Checking stops at the first invalid series, and later series are not
                    // validated.
                    boolean valid = ((DataItemPanel)c).validate();
                    if (!valid) {
                        return false;
                    }
                }
            }
        }
        
        // A null items list counts as valid.
        return true;
    }
}
