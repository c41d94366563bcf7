/*
 * Gives dashboard portlets a close tool, a chart ID generator and a parameter map that subclasses
 * fill with addParameter and that getChartImage turns into a query string on a servlet URL.
 * Closing detaches the panel from its parent, then calls each registered close listener in the
 * order it was added.
 */
package com.allarel.web.client.dashboard;

import com.allarel.web.client.chart.ChartIDGenerator;
import com.allarel.web.common.CommunicateParameters;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DashBoardBasePanel extends RefreshablePortlet implements CommunicateParameters.ChartParameters
{
    private ChartIDGenerator _idGenerator = new ChartIDGenerator();

    /**
     * Entries stay across calls; a key is replaced only when it is added again.
     */
    private HashMap<String, Serializable> _parameterMap = new HashMap<String, Serializable>();

    public DashBoardBasePanel()
    {
        setCollapsible(true);
        setHeight(250);
    }

    @Override
    protected void createHeader()
    {
        super.createHeader();
        getHeader().addTool(new ToolButton("x-tool-close", new SelectionListener<IconButtonEvent>()
        {
            @Override
            public void componentSelected(IconButtonEvent ce)
            {
                // The panel is detached first, so the listeners run after it has left its parent.
                removeFromParent();
                fireCloseEvent();
            }
        }));
    }

    private List<CloseListener> _closeListeners = new ArrayList<CloseListener>();

    protected void addParameter(String key, Serializable value)
    {
        _parameterMap.put(key, value);
    }

    /**
     * Servlet "alertChart.hd" with chartType 3 and width 300 gives the page base URL plus
     * "alertChart.hd?chartType=3&width=300", with the pairs in HashMap order, which is
     * unspecified; the trailing "&" is deleted, and with no entries the URL has no "?".
     */
    public Image getChartImage(String servlet)
    {
        Image chartImage = new Image();

        StringBuffer imageUrl = new StringBuffer();
        imageUrl.append(GWT.getHostPageBaseURL()).append(servlet);
        if (!_parameterMap.isEmpty())
        {
            imageUrl.append("?");
            for (Map.Entry<String, Serializable> entry : _parameterMap.entrySet())
            {
                imageUrl.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            imageUrl.deleteCharAt(imageUrl.length() - 1);

        }
        chartImage.setUrl(imageUrl.toString());

        return chartImage;
    }

    public Html createLegendSqure(int r, int g, int b)
    {
        // A 10 by 10 pixel square filled with the given RGB color, with a 6 pixel right margin
        // before the label.
        return new Html("<div style='margin-right:6px;width:10px; height:10px; overflow: hidden; background-color:rgb(" + r + "," + g + ", " + b + ")'></div>");
    }

    /**
     * Each panel has its own generator, so its counters start at zero for each panel.
     */
    public ChartIDGenerator getIDGenerator()
    {
        return _idGenerator;
    }

    public String generateChartID()
    {
        return _idGenerator.getChartID();
    }

    public void addCloseListener(CloseListener listener)
    {
        _closeListeners.add(listener);
    }

    public void fireCloseEvent()
    {
        for (CloseListener l : _closeListeners)
        {
            l.onClose();
        }
    }

    public interface CloseListener
    {
        public void onClose();
    }

}
