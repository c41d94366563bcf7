/*
 * Shows one report as a chart image from the report servlet, followed by a grid of its data.
 * initUI adds the hidden chart, and the grid is only built once the image has loaded; then the
 * data loader is started, the chart is shown and the loading style is removed. Edit opens a modal
 * window holding a ReportSettingPanel. After a successful save the panel swaps in the saved
 * setting and rebuilds its whole content by calling initUI again.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.DataSeries;
import com.fentenia.data.ReportSetting;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsPanel extends ReportDetailPanelBase {

    /**
     * Assigned in createTable and started in the chart's load handler, so it stays null until the
     * image has loaded.
     */
    private BasePagingLoader _loader;
    private Grid _grid;

    public ReportDetailsPanel(ReportSetting setting, boolean editable){
        super(setting, editable);
        initUI();
    }

    private void initUI(){
        final VerticalPanel vPanel = new VerticalPanel();
        vPanel.setLayoutOnChange(true);
        vPanel.setSpacing(10);
        // This style is removed only in the chart's load handler.
        this.addStyleName("view-loading");

        // the table is built only once the chart image has loaded
        final Image chart = createChart((ReportSetting)_setting);
        chart.setVisible(false);
        chart.addLoadHandler(new LoadHandler(){
            public void onLoad(LoadEvent loadEvent) {
                _grid = createTable((ReportSetting)_setting);
                vPanel.add((Widget) _grid);
                // Must follow createTable, which assigns _loader.
                _loader.load();
                chart.setVisible(true);
                ReportDetailsPanel.this.removeStyleName("view-loading");
            }
        });
        vPanel.add(chart);

        this.add(vPanel);
    }

    private Image createChart(ReportSetting setting){
        String url = GWT.getHostPageBaseURL() +
                "ReportChartServlet.hd?reportID=" + setting.getId() + "&action=chart&else=" + System.currentTimeMillis();
        return new Image(url);
    }

    private Grid createTable(final ReportSetting setting){
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        ColumnConfig dateColumn = new ColumnConfig("date", AppGlobal.getAppConstants().date(), 100);
        // Dates in this column use the pattern stored in the report setting.
        dateColumn.setDateTimeFormat(DateTimeFormat.getFormat(setting.getDateFormat()));
        columns.add(dateColumn);

        List<DataSeries> dataSeries = setting.getDataseries();
        for (DataSeries data : dataSeries) {
            // A total width of 300 is split evenly by integer division: 3 series get 100 each, 7
            // get 42 each. With no series the loop never runs, so the division is never reached.
            ColumnConfig dataColumn = new ColumnConfig(data.getName(), data.getName(), 300 / dataSeries.size());
            columns.add(dataColumn);
        }
        ColumnModel columnModel = new ColumnModel(columns);

        RpcProxy<BasePagingLoadResult<BaseModel>> proxy = new RpcProxy<BasePagingLoadResult<BaseModel>>() {
            @Override
            protected void load(Object loadConfig, AsyncCallback<BasePagingLoadResult<BaseModel>> asyncCallback) {
                // loadConfig is ignored; every load fetches the data for the whole setting through
                // a callback wrapped by AppGlobal.
                ServiceProvider.getInstance().getReportService().getReportData(setting, AppGlobal.<BasePagingLoadResult<BaseModel>>getAsyncCallback(asyncCallback));
            }
        };
        _loader = new BasePagingLoader(proxy);
        ListStore<BaseModel> store = new ListStore<BaseModel>(_loader);

        Grid<BaseModel> grid = new Grid<BaseModel>(store, columnModel);
        grid.setAutoExpandColumn("date");
        grid.setBorders(true);
        grid.setHeight(250);

        return grid;
    }

    @Override
    protected void showReportSettingDialog(ReportSettingBase report){
        final Window w = new Window();
        // The name is escaped because the heading is set as HTML, and String.valueOf turns a null
        // name into the text "null". A null report gets the new-report heading.
        w.setHeadingHtml(report != null ?
                SafeHtmlUtils.htmlEscape(String.valueOf(report.getName())) + " - " + AppGlobal.getAppConstants().reportSetting() :
                AppGlobal.getAppConstants().newReport());
        w.setLayout(new FitLayout());

        final ReportSettingPanel panel = new ReportSettingPanel(report);
        w.add((Widget) panel);

        w.addButton(new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                // Nothing is sent unless the panel validates.
                if(panel.validate()) {
                    final ReportSetting setting = panel.getReportSetting();
                    ServiceProvider.getInstance().getReportService().saveReportSetting(setting, new LogoutCallback<Void>() {
                        public void onFailure(Throwable throwable) {
                            // On failure the error text is shown and the window stays open.
                            MessageBox.alert(AppGlobal.getAppConstants().error(), String.valueOf(throwable), null);
                        }

                        public void doSuccess(Void nothing) {
                            // The saved setting replaces _setting, so the rebuilt chart, the grid
                            // and both links use it.
                            _setting = setting;
                            w.hide();
                            // The old content is removed, rebuilt from the new setting and laid
                            // out again.
                            ReportDetailsPanel.this.removeAll();
                            ReportDetailsPanel.this.initUI();
                            ReportDetailsPanel.this.layout();
                        }
                    });
                }
            }
        }));
        w.addButton(new Button(AppGlobal.getAppConstants().cancel(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                w.hide();
            }
        }));
        w.setSize(610, 500);
        w.setModal(true);
        w.show();
    }
}
