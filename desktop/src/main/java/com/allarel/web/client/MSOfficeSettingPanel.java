/*
 * Provides the MS Office action setting panel: checkFields reports false, getTask gives null, the
 * width and height are both 0, and its content is a headerless form-layout panel.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class MSOfficeSettingPanel extends ActionSettingPanel {

	public MSOfficeSettingPanel() {
	}

	@Override
	public boolean checkFields() {
		return false;
	}

	public ContentPanel createSettingContent() {
		// Returns a new, empty ContentPanel each time, with FormLayout and its header hidden.
		ContentPanel panel = new ContentPanel(new FormLayout());
		panel.setHeaderVisible(false);
		return panel;
	}

	@Override
	public Task getTask() {
		return null;
	}

	@Override
	public int getW() {
		return 0;
	}

	@Override
	public int getH() {
		return 0;
	}

}
