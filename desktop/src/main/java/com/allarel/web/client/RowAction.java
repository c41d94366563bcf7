/*
 * Makes a grid column that draws a clickable icon in every row and calls onClick when that icon is
 * clicked. The constructor sets up a fixed, 25-pixel, unsortable column and installs a renderer
 * through setIconUrl. init runs when the column is plugged into a grid; it listens for row clicks
 * and matches the clicked element's CSS class against this action's own class. Changing the icon
 * or the cursor replaces the renderer, so later renders use the new values.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ComponentPlugin;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

public abstract class RowAction extends ColumnConfig implements ComponentPlugin {
    private static int _tail = 0;
    /**
     * This builds a string, not a sum, because concatenation starts from "R_". For example, time
     * 1000 and counter 3 give "R_10003". Field initializers run before the constructor body, so
     * _class and _cursor are set before setIconUrl triggers updateRenderer.
     */
    protected String _class = "R_" + System.currentTimeMillis() + _tail++;
    public static final String ICON_DELETE = "./img/task/delete.gif";
    public static final String ICON_EDIT = "./img/task/icon_edit.gif";
    protected Grid grid;
    protected String _iconUrl;
    protected String _cursor = "pointer";

    public RowAction(String defaultIconUrl) {

        setHeaderHtml("");
        setWidth(25);
        setSortable(false);
        setResizable(false);
        setFixed(true);
        setMenuDisabled(true);
        setDataIndex("");
        setId("action");
        setIconUrl(defaultIconUrl);

    }

    public void init(Component component) {
        // Because of the cast, this plugin may only be attached to a Grid.
        grid = (Grid) component;
        grid.addListener(Events.RowClick, new Listener<GridEvent>() {
            public void handleEvent(GridEvent ge) {
                // Only a click on the rendered icon div, whose class is exactly _class, triggers
                // onClick; clicks elsewhere in the row are ignored.
                if (ge.getTarget().getClassName() != null && ge.getTarget().getClassName().equals(_class))
                    onClick(ge);
            }
        });
    }

    public void updateRenderer() {
    	setRenderer(new GridCellRenderer() {
    		public String render(ModelData modelData, String property, ColumnData columnData, int rowIndex, int colIndex,
    				ListStore listStore, Grid grid) {
    			// The div holds a non-breaking space so it has content and its centred background
    			// icon shows. The qtip attribute is written only when a tooltip is set.
    			StringBuffer buf = new StringBuffer("<div ");
    			buf.append("class='").append(_class).append("' ");
    			buf.append("style='cursor:").append(_cursor).append(
    			";background-position:center;background-repeat:no-repeat;background-image:url(")
    			.append(_iconUrl).append(")' ");
    			if (getToolTip() != null) {
    				buf.append("qtip='").append(getToolTip()).append("' ");
    			}
    			buf.append(">&#160;</div>");
    			return buf.toString();
    		}
    	});
    }
    
    public void setHandCursor(){
        _cursor = "pointer";
        updateRenderer();
    }
    
    public void setArrowCursor(){
        _cursor = "normal";
        updateRenderer();
    }
    
    public void setIconUrl(String url) {
        _iconUrl = url;
        updateRenderer();
    }

    public abstract void onClick(GridEvent gridEvent);
}
