/*
 * Grid column that renders each cell as a link and calls linkClicked when one is clicked. The
 * column id also serves as the model property that is shown, and a class unique to the instance
 * ties clicks back to this column.
 */
package com.fentenia.web.client.comm;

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

public abstract class RowHyperlink<T extends BaseModelData> extends ColumnConfig implements ComponentPlugin {
	private static int _tail = 0;

	private String _linkID = "row_" + System.currentTimeMillis() + _tail++;

	public RowHyperlink(String id, String name, int width) {
		super(id,name,width);
		init();
	}

	private void init() {
		this.setRenderer(new GridCellRenderer<T>() {
			public Object render(T model, String property,
					ColumnData columnData, int rowIndex, int colIndex,
					ListStore<T> store, Grid<T> grid) {

				// The value is HTML-escaped. Because String.valueOf is applied, a missing property
				// is shown as the text null.
				return "<a class='" + _linkID + 
						 "' href='javascript:void(0)'> " + 
						 SafeHtmlUtils.htmlEscape(String.valueOf(model.get(RowHyperlink.this.getId()))) + "</a>";
			}
		});
	}

	public void init(Component component) {
		Grid grid = (Grid) component;
		grid.addListener(Events.CellClick, new Listener<GridEvent>() {
			public void handleEvent(GridEvent event) {
				// Only clicks whose target element has exactly this link class trigger the
				// callback; clicks elsewhere in the cell are ignored.
				if(_linkID.equals(event.getTarget().getClassName())){
					linkClicked(event);
				}
			}
		});
	}
	
	public abstract void linkClicked(GridEvent gridEvent);
}
