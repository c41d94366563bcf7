/*
 * Shows a dashboard portlet with a chart of agents grouped by status and a legend beside it.
 * buildUI and refresh call buildChartPanel, which puts chart parameters into the inherited map,
 * clears the content and loads the chart image from a servlet. Once the image has loaded, the same
 * chart ID is sent to the service to fetch the per-status statistics, and createLegend adds them
 * as a second half-width column. Each legend count of one or more is a link that opens a window
 * with a paged grid of that status's agents, loaded through an RPC proxy.
 */
package com.allarel.web.client.dashboard;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.AgentInfoModel;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AgentSummaryPanel extends DashBoardBasePanel
{
    /**
     * Holds the chart and the legend side by side in a column layout; it is emptied at each
     * rebuild.
     */
    private LayoutContainer content = new LayoutContainer();
    /**
     * Page size shared by the agent window's toolbar and its first load.
     */
    private static final int PAGING_LIMIT = 50;

    public AgentSummaryPanel()
    {
        setHeadingHtml(AppGlobal.getConstants().agents_summary());
        setCollapsible(true);
        setLayout(new FitLayout());

        init();
        add(content);
        layout();
    }

    private void init()
    {
        content.setBorders(true);
        ColumnLayout contentLayout = new ColumnLayout();
        content.setLayout(contentLayout);
    }

    private void buildChartPanel()
    {
        // A fresh ID for each build; it goes into the image URL and is sent again with the
        // statistics request after the image loads.
        final String chartID = generateChartID();
        // These entries stay in the inherited parameter map and overwrite the same keys from an
        // earlier build, so getChartImage below puts them in its URL.
        addParameter("chartDataSourceType", "agentType");
        addParameter("chartType", 1);
        addParameter("chartID", chartID);

        // Clears the previous chart and legend, so repeated refreshes do not stack extra columns.
        content.removeAll();

        Image chartImage = getChartImage("agentChart.hd");
        // Statistics are fetched only after the image has loaded, that is, after the servlet
        // request carrying this chartID has completed.
        chartImage.addLoadHandler(new LoadHandler()
        {
            public void onLoad(LoadEvent e)
            {
                ServiceProvider.getInstance().getMainService().getChartStatisticInfos(chartID, new LogoutCallback<List<ChartStatisticInfo>>()
                {
                    @Override
                    public void doSuccess(List<ChartStatisticInfo> chartStatisticInfos)
                    {
                        createLegend(chartStatisticInfos);
                    }
                });
            }
        });
        LayoutContainer c = new LayoutContainer();
        c.add(chartImage);
        // The chart takes half the width, and the legend added later takes the other half.
        content.add(c, new ColumnData(.5));
        content.layout();
    }

    /**
     * Keys must be Short values because of the cast; a Short other than the three known statuses
     * falls back to its number as text, so 7 gives "7".
     */
    private String getDisplayText(Comparable key)
    {
        Short keyValue = (Short) key;
        if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE.equals(keyValue))
        {
            return AppGlobal.getConstants().online();
        }
        else if (ChartStatisticInfo.KeyTypes.AGENT_OFFLINE.equals(keyValue))
        {
            return AppGlobal.getConstants().offline();
        }
        else if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI.equals(keyValue))
        {
            return AppGlobal.getConstants().online_no_user();
        }
        return String.valueOf(key);
    }

    /**
     * Builds one row per statistic, in list order: a colored square, the status label and the
     * count.
     */
    private void createLegend(List<ChartStatisticInfo> chartStatisticInfos)
    {
        LayoutContainer c = new LayoutContainer();
        c.setStyleAttribute("padding", "10px");
        HorizontalPanel p;
        for (final ChartStatisticInfo legendItem : chartStatisticInfos)
        {
            p = new HorizontalPanel();
            ChartStatisticInfo.Color color = legendItem.getColor();
            Html html = createLegendSqure(color.getR(), color.getG(), color.getB());
            p.add(html);
            p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
            p.add(new LabelField(getDisplayText(legendItem.getKey()) + " "));
            String linkText = String.valueOf(legendItem.getValue());
            // Counts below one are plain text because there are no agents to list; a value of 0
            // shows the label "0", while 12 becomes a link that opens the agent window for that
            // key.
            if (legendItem.getValue().intValue() < 1)
            {
                p.add(new LabelField(linkText));
            }
            else
            {
                Anchor link = new Anchor();
                link.setText(linkText);
                link.setStyleName("hyperlink");
                // legendItem is final, so each handler keeps the key of its own row.
                link.addClickHandler(new ClickHandler()
                {
                    @Override
                    public void onClick(ClickEvent e)
                    {
                        showAgentInfoWindow(legendItem.getKey());
                    }
                });
                p.add(link);
            }
            c.add(p);
        }
        // Added after the chart column, so it fills the second half of the width.
        content.add(c, new ColumnData(.5));
        content.layout();
    }

    /**
     * Opens a 700 by 500 window titled by the key; a key other than the three known statuses
     * leaves the heading empty.
     */
    private void showAgentInfoWindow(Comparable key)
    {
        Window window = new Window();
        window.setSize(700, 500);
        String heading = "";
        if (ChartStatisticInfo.KeyTypes.AGENT_OFFLINE.equals(key))
        {
            heading = AppGlobal.getConstants().offline();
        }
        else if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE.equals(key))
        {
            heading = AppGlobal.getConstants().online();
        }
        else if (ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI.equals(key))
        {
            heading = "Connected";
        }
        window.setHeadingHtml(heading);

        window.setLayout(new FitLayout());
        PagingToolBar agentInfoGridToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(agentInfoGridToolBar);

        // The toolbar is passed in so the grid builder can bind it to the same loader that fills
        // the grid.
        window.add(createAgentInfoGridByKey(key, agentInfoGridToolBar));
        window.setBottomComponent(agentInfoGridToolBar);
        window.layout();
        window.show();
    }

    /**
     * Builds a grid that gets its rows from the service one page at a time: the proxy forwards
     * each paging config with the status key, and the reader wraps every returned AgentInfo in an
     * AgentInfoModel.
     */
    private Grid<AgentInfoModel> createAgentInfoGridByKey(final Comparable key, final PagingToolBar agentInfoGridToolBar)
    {
        RpcProxy<PagingLoadResult> rpcProxy = new RpcProxy<PagingLoadResult>()
        {
            protected void load(Object pagingLoadConfig, final AsyncCallback asyncCallback)
            {
                ServiceProvider.getInstance().getMainService().getAgentInfosBySummaryKey(key, (PagingLoadConfig) pagingLoadConfig, new LogoutCallback<PagingList<AgentInfo>>()
                {
                    @Override
                    public void doSuccess(PagingList<AgentInfo> o)
                    {
                        // Passes the received page to the loader, which reads it through the
                        // PagingReader below.
                        asyncCallback.onSuccess(o);
                    }
                });
            }
        };
        BasePagingLoader<PagingLoadResult<AgentInfoModel>> loader = new BasePagingLoader<PagingLoadResult<AgentInfoModel>>(rpcProxy, new PagingReader<AgentInfoModel>()
        {
            @Override
            public AgentInfoModel getModelByObject(Serializable obj)
            {
                return new AgentInfoModel((AgentInfo) obj);
            }
        });
        // Loads the first page with the same size, PAGING_LIMIT, as the toolbar, so the first
        // page matches later paging.
        loader.load(0, PAGING_LIMIT);
        // The RPC reply arrives asynchronously, so the store and the toolbar are attached to the
        // loader before the first page comes back.
        final ListStore<AgentInfoModel> store = new ListStore(loader);
        // After binding, the toolbar's page and refresh buttons reload data through the same
        // proxy.
        agentInfoGridToolBar.bind(loader);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new ColumnConfig("deviceName", AppGlobal.getConstants().device(), 200));
        configs.add(new ColumnConfig("group", AppGlobal.getConstants().group(), 100));
        configs.add(new ColumnConfig("version", AppGlobal.getConstants().version(), 100));

        ColumnModel cm = new ColumnModel(configs);

        Grid<AgentInfoModel> grid = new Grid(store, cm);
        grid.setLoadMask(true);
        // The device name column stretches to fill the width that the fixed-width columns leave.
        grid.setAutoExpandColumn("deviceName");
        new QuickTip(grid);
        return grid;

    }

    public void buildUI()
    {
        buildChartPanel();
    }

    /**
     * Rebuilds the chart and legend from scratch, then lays the portlet out again.
     */
    public void refresh()
    {
        buildUI();
        layout();
    }
}
