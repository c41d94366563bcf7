package com.allarel.web.client.inventory;

import com.allarel.web.client.Refreshable;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

/**
 * A view in the center of InventoryPanel. InventoryPanel adds it and calls showContent(); the
 * caller then calls postShowContent(), which loads the first page where a view pages.
 */
public abstract class InventoryContentPanel extends ContentPanel implements Refreshable {

	public InventoryContentPanel() {
		setHeaderVisible(false);
		setLayout(new FitLayout());
	}

	/**
	 * Builds the view's content; may be called again to rebuild it.
	 */
	public abstract void showContent();

	public void postShowContent() {
	}

	public abstract void refresh();

	/**
	 * A fresh holder for the view's grid and paging bar, filling the view.
	 */
	protected ContentPanel createContentPanel() {
		ContentPanel panel = new ContentPanel();
		panel.setLayout(new FitLayout());
		panel.setHeaderVisible(false);
		panel.setBorders(false);
		panel.setBodyBorder(false);
		return panel;
	}
}
