/*
 * Grid column whose cells render as links and which, once registered as a grid plugin, calls
 * linkClicked when one of those links is clicked. The renderer tags each link with a class name
 * unique to this column instance. The cell-click listener compares the clicked element's class
 * with that name, so clicks elsewhere in the cell or on another link column are ignored.
 * Subclasses supply linkClicked, and the column has to be added to a grid both as a column and as
 * a plugin.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BaseModelData;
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
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public abstract class HyperlinkColumnConfig<T extends BaseModelData> extends ColumnConfig
        implements ComponentPlugin {

    private static int _tail = 0;
    /**
     * Current time plus a static counter keeps the class name distinct for columns made in the
     * same millisecond, which get suffixes 0 and 1.
     */
    protected String _linkID = "C_" + System.currentTimeMillis() + _tail++;

    public HyperlinkColumnConfig() {
        init();
    }

    public HyperlinkColumnConfig(String id, String name, int width) {
        super(id, name, width);
        init();
    }

    protected void init() {
        setRenderer(new GridCellRenderer<T>() {
            @Override
            public String render(T model, String value, ColumnData columnData,
                                 int rowIndex, int colIndex, ListStore<T> store, Grid<T> grid) {
                final StringBuilder linkBuffer = new StringBuilder();
                linkBuffer.append("<a class='");
                linkBuffer.append(_linkID);
                linkBuffer.append("' href='javascript:void(0)'> ");
                // The cell shows this column's property read from the model, escaped; a missing
                // value shows as the text null.
                linkBuffer.append(SafeHtmlUtils.htmlEscape(String.valueOf((Object) model.get(getId()))));
                linkBuffer.append("</a>");
                return linkBuffer.toString();
            }

        });
    }

    @Override
    public void init(Component component) {
        final Grid grid = (Grid) component;
        grid.addListener(Events.CellClick, new Listener<GridEvent>() {
            @Override
            public void handleEvent(GridEvent event) {
                // Only a click whose target is the link element itself matches; a click on the
                // cell around the link has a different class.
                if (_linkID.equals(event.getTarget().getClassName())) {
                    linkClicked(event);
                }
            }
        });
    }

    public abstract void linkClicked(GridEvent event);
}
