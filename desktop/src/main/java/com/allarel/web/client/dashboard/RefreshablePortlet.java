package com.allarel.web.client.dashboard;

import com.allarel.web.client.Refreshable;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.custom.Portlet;

/**
 * A dashboard portlet whose header has a refresh tool that reloads its content.
 */
public abstract class RefreshablePortlet extends Portlet implements Refreshable {

	@Override
	protected void initTools() {
		super.initTools();
		createHeader();
	}

	/**
	 * Adds the header tools; runs once, when the header is rendered.
	 */
	protected void createHeader() {
		getHeader().addTool(new ToolButton("x-tool-refresh", new SelectionListener<IconButtonEvent>() {
			@Override
			public void componentSelected(IconButtonEvent ce) {
				refresh();
			}
		}));
	}

	public abstract void refresh();
}
