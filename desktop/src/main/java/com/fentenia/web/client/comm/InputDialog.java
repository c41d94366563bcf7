/*
 * Builds a modal window that holds a form with one required text field, plus OK and Cancel
 * buttons; subclasses override okPressed and cancelPressed to react to them. The constructor does
 * not show the window, so callers use setVisible or getWindow to display it.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.AppGlobal;

public class InputDialog {
	FormPanel form;
	TextField<String> _firstField;
	Window _window = new Window();
	public FormPanel getFormPanel() { return form; }
	public TextField<String> getFirstField() { return _firstField; }
	public void setVisible(boolean visible) { _window.setVisible(visible); }
	public Window getWindow() { return _window; }
	
	public InputDialog(String title, int width, int height, String label, String initValue) {
		_window.setModal(true);
		_window.setHeadingHtml(title);
		_window.setSize(width, height);
		_window.setLayout(new FitLayout());
		
		form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBodyBorder(false);
		
		_firstField = new TextField<String>();
		_firstField.setFieldLabel(label);
		// The form marks an empty value in this field as invalid.
		_firstField.setAllowBlank(false);
		// A null initValue leaves the field empty.
		if (initValue != null)
			_firstField.setValue(initValue);
		form.add(_firstField);
		
		_window.add(form);
		
		_window.addButton(new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				// Unlike Cancel, OK does not hide the window; an override of okPressed decides
				// when to close it.
				okPressed();
			}
		}));
		_window.addButton(new Button(AppGlobal.getAppConstants().cancel(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				// cancelPressed runs before the window hides.
				cancelPressed();
				_window.hide();
			}
		}));
		_window.setButtonAlign(Style.HorizontalAlignment.CENTER);
	}
	
	protected void okPressed() {
		
	}
	
	protected void cancelPressed() {
		
	}
}
