/*
 * Shows a dashboard portlet with an alert chart for one of three time ranges, chosen through three
 * links above it. Each link carries an "isResponseAction" attribute that is true while the link
 * can be clicked. Exactly one link, the current range, holds false, and the seven-day link holds
 * it at start. A click on an enabled link stores that link's data source type, flips the
 * attributes, restyles the links and rebuilds the chart. buildChart loads the chart image from a
 * servlet; once the image has loaded, it fetches HTML stored in the session under a fresh map ID
 * and adds it next to the image.
 */
package com.allarel.web.client.dashboard;

import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlertSummaryPanel extends DashBoardBasePanel
{
    private LayoutContainer _content = new LayoutContainer();
    private LayoutContainer _chartContainer = new LayoutContainer();
    /**
     * Links in display order: 7, 30 and 90 days.
     */
    private List<HyperlinkWithStatus> _linkList = new ArrayList<HyperlinkWithStatus>();
    /**
     * Set once in init and sent as the chartType parameter.
     */
    private int _chartType;
    /**
     * The current range, sent as chartDataSourceType; it starts at the seven-day value to match
     * the week link being the disabled one.
     */
    private String _chartDataSourceType;

    /**
     * Attribute name whose Boolean value marks a link as clickable; a missing value counts as not
     * clickable.
     */
    private static final String LINK_ENABLE_CLICK_ATTRIBUTE = "isResponseAction";

    public AlertSummaryPanel()
    {
        setHeadingHtml(AppGlobal.getConstants().alerts_summary());
        // init runs before the content is added, so the links are in place when the panel first
        // lays out.
        init();
        setLayout(new FitLayout());
        add(_content);
    }

    /**
     * Disables the given link and enables the rest; clicking the month link, for example, leaves
     * week and 90 days true and month false.
     */
    public void fireLinkClickedAttribute(HyperlinkWithStatus currentLink)
    {
        for (HyperlinkWithStatus link : _linkList)
        {
            if (currentLink.equals(link))
            {
                link.setAttribute(LINK_ENABLE_CLICK_ATTRIBUTE, false);
            }
            else
            {
                link.setAttribute(LINK_ENABLE_CLICK_ATTRIBUTE, true);
            }
        }
    }

    /**
     * Clickable links get the "hyperlink" style and the others lose it, so the current range reads
     * as plain text.
     */
    public void fireLinkStyleChange()
    {
        for (HyperlinkWithStatus link : _linkList)
        {
            // The null check avoids unboxing a missing attribute.
            if (link.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE) != null && (Boolean) link.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE))
            {
                link.setStyleName("hyperlink");
            }
            else
            {
                link.removeStyleName("hyperlink");
            }
        }
    }

    private void initLinks()
    {
        final HyperlinkWithStatus weekLink = new HyperlinkWithStatus();
        weekLink.setText(AppGlobal.getConstants().last_7_days());
        weekLink.setAttribute(LINK_ENABLE_CLICK_ATTRIBUTE, false);
        _linkList.add(weekLink);

        final HyperlinkWithStatus monthLink = new HyperlinkWithStatus();
        monthLink.setText(AppGlobal.getConstants().last_30_days());
        monthLink.setAttribute(LINK_ENABLE_CLICK_ATTRIBUTE, true);
        _linkList.add(monthLink);

        final HyperlinkWithStatus showAllLink = new HyperlinkWithStatus();
        showAllLink.setText(AppGlobal.getConstants().last_90_days());
        showAllLink.setAttribute(LINK_ENABLE_CLICK_ATTRIBUTE, true);
        _linkList.add(showAllLink);

        weekLink.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                // Clicks on the current range are ignored, so repeated clicks do not rebuild the
                // chart.
                if (weekLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE) != null && (Boolean) weekLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE))
                {
                    _chartDataSourceType = "alertInLastWeek";
                    // The attributes must change before the style pass, because that pass reads
                    // them.
                    fireLinkClickedAttribute(weekLink);
                    fireLinkStyleChange();
                    buildChart();
                    layout();
                }
            }
        });
        monthLink.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                if (monthLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE) != null && (Boolean) monthLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE))
                {
                    _chartDataSourceType = "alertInLastMonth";
                    fireLinkClickedAttribute(monthLink);
                    fireLinkStyleChange();
                    buildChart();
                    layout();
                }
            }
        });
        showAllLink.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                if (showAllLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE) != null && (Boolean) showAllLink.getAttirbute(LINK_ENABLE_CLICK_ATTRIBUTE))
                {
                    _chartDataSourceType = "alertInLastThreeMonth";
                    fireLinkClickedAttribute(showAllLink);
                    fireLinkStyleChange();
                    buildChart();
                    layout();
                }
            }
        });
    }

    /**
     * Creates the range links, places them on the panel and applies their initial styles.
     */
    private void init()
    {
        _content.setBorders(true);
        _chartType = 3;
        _chartDataSourceType = "alertInLastWeek";
        initLinks();
        for (HyperlinkWithStatus link : _linkList)
        {
            _content.add(link);
        }
        fireLinkStyleChange();
    }

    public void buildUI()
    {
        buildChart();
    }

    private void buildChart()
    {
        // Drops the old image and map before the new ones are added.
        _chartContainer.removeAll();
        // A new map ID for each build keeps the image's usemap pointing at this build's map and
        // not an earlier one.
        final String mapID = getIDGenerator().getNextChartMapID();
        addParameter("chartDataSourceType", _chartDataSourceType);
        addParameter("chartType", _chartType);
        addParameter("mapID", mapID);
        // These entries stay in the inherited map, so every later chart URL from this panel
        // carries them too.
        addParameter("height", 200);
        addParameter("width", 300);
        Image chartImage = getChartImage("alertChart.hd");
        chartImage.addLoadHandler(new LoadHandler()
        {
            @Override
            public void onLoad(LoadEvent event)
            {
                ServiceProvider.getInstance().getMainService().fetchSessionContentByID(mapID, new LogoutCallback<Serializable>()
                {
                    @Override
                    public void doSuccess(Serializable o)
                    {
                        // A null reply adds nothing and leaves the image without a map.
                        if (o != null)
                        {
                            String map = (String) o;
                            _chartContainer.add(new Html(map));
                            _chartContainer.layout();
                        }
                    }
                });
            }
        });
        // The usemap value "#" plus mapID points the image at a map of that name in the page.
        DOM.setElementAttribute(chartImage.getElement(), "usemap", "#" + mapID);
        _chartContainer.add(chartImage);
        _content.add(_chartContainer);
        _chartContainer.layout();
    }

    public void refresh()
    {
        buildUI();
        layout();
    }
}
