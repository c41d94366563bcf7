/*
 * GXT HTML editor that accepts extra toolbar components before the toolbar is built and keeps them
 * enabled when the editor switches to source editing.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;

import java.util.ArrayList;
import java.util.List;

public class HtmlEditor2 extends HtmlEditor {
	private List<Component> _toolbarButtons;

	public HtmlEditor2() {
		super();
		_toolbarButtons = new ArrayList<Component>();
	}

	/**
	 * Buttons must be added before setupToolbar runs, since only that method places them.
	 */
	public void addToolbarButton(Component toolbarButton) {
		_toolbarButtons.add(toolbarButton);
	}

	@Override
	public void setupToolbar() {
		super.setupToolbar();

		tb.add(new SeparatorToolItem());

		// Each button is inserted at index 0, so they appear in reverse order of adding: adding A
		// then B shows B, A.
		for (Component c : _toolbarButtons)
			tb.insert(c, 0);
	}

	protected void toggleSourceEditMode() {
		super.toggleSourceEditMode();

		for (Component c : _toolbarButtons)
			c.setEnabled(true);
	}

	public void setSourceEditMode() {
		sourceEdit.toggle(true);
		toggleSourceEditMode();

		// Every toolbar item but the source toggle is disabled here, including the added ones, so
		// the loop below re-enables the added ones.
		for (Component item : tb.getItems()) {
			if (item != sourceEdit) {
				item.setEnabled(false);
			}
		}
		
		for (Component c : _toolbarButtons)
			c.setEnabled(true);
	}
}
