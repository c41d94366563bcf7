/*
 * Offers a fixed list of "$"-prefixed content variables in two forms: a grid panel whose row
 * clicks pass the chosen variable to an overridable hook, and a drop-down button whose menu
 * appends the variable to a form field's current text. Both take their entries from
 * createTokenStore, which builds a new store on each call, so the grid and each button own
 * separate lists. The grid panel includes the current-user variables and the button leaves them
 * out. With a header the panel uses a border layout with a caption above the grid; otherwise the
 * grid fills the panel alone.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.fentenia.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

public class TokenPanel extends ContentPanel {
	/**
	 * Pixel width set on the whole panel at the end of the constructor; the single column expands
	 * to fill it.
	 */
	private static final int defaultTokenWidth = 180;
	
	public TokenPanel(boolean withHeader) {
		setBorders(true);
		// The panel's own title bar stays hidden in both modes; the optional heading is an Html
		// caption placed in the north region instead.
		setHeaderVisible(false);
		
		// The layout chosen here must match how components are added further down: the border
		// layout needs region data for caption and grid, while the fit layout takes the grid
		// alone.
		if (withHeader) {
			setLayout(new BorderLayout());
		} else {
			setLayout(new FitLayout());
		}
				
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		
		// Single column bound to the "token" id; its 80-pixel width is only a starting value,
		// since auto-expand stretches it across the panel.
		ColumnConfig configName = new ColumnConfig("token", 80);
		configName.setRenderer(new GridCellRenderer<SimpleComboStore<String>>() {
			public Object render(SimpleComboStore<String> model, String property, ColumnData config,
					int rowIndex, int colIndex, ListStore<SimpleComboStore<String>> store,
					Grid<SimpleComboStore<String>> grid) {
				// Cells show the entry's label rather than the column property, wrapped in a div
				// with the token-item class for styling.
				String lbl = model.getLabel();
				return "<div class=\"token-item\">" + lbl + "</div>";
			}
		});
		configs.add(configName);
		
		ColumnModel cm = new ColumnModel(configs);
		
		// true adds the four current-user entries, giving 21 rows instead of 17.
		ListStore<SimpleComboStore<String>> store = createTokenStore(true);
		
		// grid
		Grid<SimpleComboStore<String>> grid = new Grid<SimpleComboStore<String>>(store, cm);
		grid.setHideHeaders(true);
		grid.setAutoExpandColumn("token");
		// A click reads the store entry at the clicked row and calls onSelectToken with "$" before
		// its value; the null check skips the call when that index has no entry.
		grid.addListener(Events.RowClick, new Listener<GridEvent>() {
			public void handleEvent(GridEvent gridEvent) {
				Grid<SimpleComboStore<String>> g = gridEvent.getGrid();
				SimpleComboStore<String> s = g.getStore().getAt(gridEvent.getRowIndex());
				if (s != null) {
					onSelectToken("$" + s.getValue());
				}
			}
		});
		
		if (withHeader) {
			//title
			Html lbl = new Html("<div class=\"txt-notifier\">" + AppGlobal.getAppConstants().chooseContentVariable() + "</div>");
			// The caption gets a fixed 26-pixel strip at the top, and the grid takes the remaining
			// center region.
			BorderLayoutData northData = new BorderLayoutData(Style.LayoutRegion.NORTH, 26);  
			
			add(lbl, northData);
			add(grid, new BorderLayoutData(Style.LayoutRegion.CENTER));
		} else {
			add(grid);
		}
		
		setWidth(defaultTokenWidth);
	}
	
	/**
	 * Hook for subclasses that does nothing here; it receives the variable text with the leading
	 * "$" already added.
	 */
	protected void onSelectToken(String token) {
	}
	
	/**
	 * Builds a button whose menu has one item for each entry of a store without current-user
	 * items, 17 in all. Choosing an item appends "$" plus the entry value to the field's current
	 * text; a null value or exactly "<br>" counts as empty, so the field then holds only the
	 * variable. The field's value must be a String, because it is cast to one.
	 */
	public static final Button createTokenButtonWithoutCurrentItems(final Field field) {
		final ListStore<SimpleComboStore<String>> store = createTokenStore(false);
		
		Button btn = new Button(AppGlobal.getAppConstants().chooseContentVariable());
		Menu menu = new Menu();
		
		int n = store.getCount();
		for (int i = 0; i < n; i++) {
			// Declared final so each listener keeps its own entry; the loop counter i cannot be
			// captured by the anonymous listener.
			final SimpleComboStore<String> s = store.getAt(i);
			MenuItem item = new MenuItem(s.getLabel(), new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					String v = (String)field.getValue();
					if (v == null || "<br>".equals(v)) {
						v = "";
					}
					field.setValue(v + "$" + s.getValue());
				}
			});
			
			menu.add(item);
		}
		
		btn.setMenu(menu);
		
		return btn;
	}
	
	/**
	 * Returns a new store on each call, in a fixed order: ten ticket and assignee entries, then
	 * the four current-user entries only when withCurrentItems is true, then seven status,
	 * priority, requester, category and type entries. Every entry gets a localized label from the
	 * app constants and "token" as its third argument.
	 */
	public static final ListStore<SimpleComboStore<String>> createTokenStore(boolean withCurrentItems) {
		ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
		
		//tokens
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenSubject(), "subject", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenDescription(), "description", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenLastComment(), "last_comment", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenTicketID(), "ticket_id", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenCreateDate(), "create_date", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenDueDate(), "due_date", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenAssignee(), "assignee", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenAssigneeFullName(), "assignee_full_name", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenAssigneeEmail(), "assignee_email", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenAssigneePhone(), "assignee_phone", "token"));
		// These entries sit in the middle of the list, so leaving them out moves each later entry
		// up by four places.
		if (withCurrentItems) {
			store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenCurrentUser(), "current_user", "token"));
			store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenCurrentUserFullName(), "current_user_full_name", "token"));
			store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenCurrentUserEmail(), "current_user_email", "token"));
			store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenCurrentUserPhone(), "current_user_phone", "token"));
		}
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenStatus(), "status", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenPriority(), "priority", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenRequester(), "requester", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenRequesterFullName(), "requester_full_name", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().labelCategory(), "category", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().labelSubCategory(), "sub_category", "token"));
		store.add(new SimpleComboStore<String>(AppGlobal.getAppConstants().tokenTicketType(), "ticket_type", "token"));
		
		return store;
	}
}
