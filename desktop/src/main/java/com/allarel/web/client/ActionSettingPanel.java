package com.allarel.web.client;

import com.allarel.task.Task;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;

/**
 * Settings panel of one task type (one tool of tools.xml). AddedTasksPanel puts it in a dialog
 * sized getW() x getH(), and on OK takes getTask() once checkFields() passes.
 */
public abstract class ActionSettingPanel extends ContentPanel {

	public ActionSettingPanel() {
		// The dialog around the panel carries the heading.
		setHeaderVisible(false);
		setBodyBorder(false);
		setBorders(false);
	}

	/**
	 * Validates the input; a failing check tells the user why.
	 */
	public abstract boolean checkFields();

	/**
	 * Builds a new task from the current input.
	 */
	public abstract Task getTask();

	public abstract int getW();

	public abstract int getH();

	public void showWarningInfo(String title, String msg) {
		MessageBox.alert(title, msg, null);
	}
}
