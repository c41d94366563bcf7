package com.common.client.ui;

import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;

/**
 * A <code>PagingToolBar</code> whose {@link #getRefreshButton()} returns the 
 * internal <code>refresh</code> button, which is handy to implement auto-refresh.  
 */
public class PagingToolBar2 extends PagingToolBar {

	public PagingToolBar2(int pageSize) {
		super(pageSize);
	}
	
	/**
	 * Exposes the protected refresh button so callers can trigger or watch it.
	 */
	public Button getRefreshButton() {
		return refresh;
	}
}
