/*
 * Base for task views: a headerless, auto-scrolling panel that can hold a task service, with
 * postShowContent as an optional hook and buildContent left to subclasses.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.Refreshable;
import com.allarel.web.client.TaskServiceAsync;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;

public abstract class TaskContentPanel extends ContentPanel implements Refreshable {

    protected TaskServiceAsync _service;
    
    /**
     * This is 180 seconds in milliseconds. The field is static and not final, so every subclass
     * shares one value.
     */
    protected static int refreshPeriod = 180 * 1000;
    
    public TaskContentPanel() {
        super();
        this.setHeaderVisible(false);
        this.setScrollMode(Style.Scroll.AUTO);
    }

    public TaskContentPanel(TaskServiceAsync service) {
        this();
        _service = service;
    }

    public void postShowContent() {
    }
    
    /**
     * Returns new centre-region data each time, with 5-pixel right and bottom margins.
     */
    public static BorderLayoutData getStyleData() {
        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        centerData.setMargins(new Margins(0, 5, 5, 0));
        
        return centerData;
    }
    
    protected abstract void buildContent();
}
