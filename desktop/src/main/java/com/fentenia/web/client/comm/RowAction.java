/*
 * Defines a fixed 25-pixel icon column that acts as a button on each row. As a grid plugin, init
 * listens for row clicks and calls onClick only when the clicked element carries this column's own
 * class. The renderer draws every cell as a div with that class, shows the icon as its background,
 * and adds the optional title, tooltip and text.
 */
package com.fentenia.web.client.comm;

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
	 * The current time plus a static counter makes the class distinct for each instance, so two
	 * action columns in one grid each react only to clicks on their own cells.
	 */
	private String _class = "row_" + System.currentTimeMillis() + _tail++;
	
	public final static String ICON_DELETE = "./img/hd/icon_delete.gif";
	public final static String ICON_EDIT = "./img/hd/icon_edit.gif";

	protected Grid grid;

	private String _iconUrl;

	private String _cursor = "pointer";

	private String _title;
	private String _text;

	public RowAction(String defaultIconUrl) {
		this.setHeaderHtml("");
		this.setWidth(25);
		this.setSortable(false);
		this.setResizable(false);
		this.setFixed(true);
		this.setMenuDisabled(true);
		this.setDataIndex("");
		this.setId("action");

		this.setIconUrl(defaultIconUrl);
	}

	/**
	 * The component is cast to Grid and kept in the grid field, so this plugin must be attached to
	 * a Grid.
	 */
	public void init(Component component) {
		grid = (Grid) component;
		grid.addListener(Events.RowClick, new Listener<GridEvent>() {
			public void handleEvent(GridEvent ge) {
				// Clicks elsewhere in the row, on an element without a class name or with a
				// different one, are ignored.
				if (ge.getTarget().getClassName() == null
						|| !ge.getTarget().getClassName().equals(_class)) {
					return;
				}

				onClick(ge);
			}
		});

	}

	public abstract void onClick(GridEvent ge);

	/**
	 * The renderer reads the fields each time a cell is drawn, so a change appears in cells
	 * rendered afterwards. setText stores its text without installing a new renderer.
	 */
	public void updateRenderer() {
		setRenderer(new GridCellRenderer() {
			public Object render(ModelData modelData, String property, ColumnData columnData,
					int rowIndex, int colIndex, ListStore listStore, Grid grid) {

				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("<div class='").append(_class).append("'");
				if(_title!=null && _title.trim().length()>0){
					stringBuilder.append(" title='").append(_title).append("'");
				}
				stringBuilder.append(" style=\"")
						.append("text-decoration: underline;").append("cursor:")
						.append(_cursor);
				stringBuilder
						.append(";background-position:center;background-repeat:no-repeat;");
				if (_iconUrl != null) {
					stringBuilder.append("background-image:url(").append(
							_iconUrl).append(")");
				}
				
				stringBuilder.append("\"");
				
				if (getToolTip() != null) {
					stringBuilder.append("qtip='").append(getToolTip()).append("' ");
				}
				
				stringBuilder.append(">");
				
				if(_text==null){
					stringBuilder.append("&nbsp;");
				}else{
					stringBuilder.append("  ").append(_text).append("  ");
				}
				
				stringBuilder.append("</div>");
				return stringBuilder.toString();
			}
		});
	}

	public void setHandCursor() {
		_cursor = "pointer";
		updateRenderer();
	}

	public void setArrowCursor() {
		_cursor = "normal";
		updateRenderer();
	}

	public void setIconUrl(String url) {
		_iconUrl = url;
		updateRenderer();
	}

	public void setActionTitle(String title) {
		_title = title;
		updateRenderer();
	}
	
	/**
	 * Sets the text shown inside the action cell.
	 * @param t the text, or null for an empty cell
	 */
	public void setText(String t) {
		_text = t;
	}
}
