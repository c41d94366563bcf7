/*
 * A search box for customers by name and by a start and end date, with the fields laid out with
 * labels on top. Pressing Enter in any of the three fields, or clicking Search, builds a
 * CustomerSearchCondition and hands it to the subclass's doSubmit.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.web.client.AppGlobal;

import java.util.Date;

public abstract class CustomerSearchPanel extends ContentPanel {

	private TextField<String> _nameField;
	private DateField _fromDate;
	private DateField _toDate;

	public CustomerSearchPanel() {
		FormLayout frmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
		frmLayout.setDefaultWidth(180);
		setLayout(frmLayout);

		setFrame(true);
		setHeadingHtml(AppGlobal.getAppConstants().searchCustomer());
		setIconStyle("icon-btn-search");

		_nameField = new TextField<String>();
		_fromDate = new DateField();
		_toDate = new DateField();

		_nameField.setFieldLabel(AppGlobal.getAppConstants().labelCustomerName());
		_fromDate.setFieldLabel(AppGlobal.getAppConstants().labelStartDate());

		_toDate.setFieldLabel(AppGlobal.getAppConstants().labelEndDate());

		// Key code 13 is Enter; each of the three fields submits the current condition the same
		// way the Search button does.
		_nameField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == 13) {
					doSubmit(getSearchCondition());
				}
			}
		});
		_fromDate.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == 13) {
					doSubmit(getSearchCondition());
				}
			}
		});
		_toDate.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == 13) {
					doSubmit(getSearchCondition());
				}
			}
		});

		add(_nameField);
		add(_fromDate);
		add(_toDate);

		setButtonAlign(Style.HorizontalAlignment.RIGHT);

		Button btnSearch = new Button(AppGlobal.getAppConstants().txtSearch(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				CustomerSearchCondition condition = getSearchCondition();
				doSubmit(condition);
			}
		});
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.add(btnSearch);
		buttonBar.setAlignment(Style.HorizontalAlignment.RIGHT);
		btnSearch.setIconStyle("icon-btn-search");

		add(buttonBar);
	}

	/**
	 * Sets only the criteria that were filled in. A name counts only if it is not blank; dates
	 * count when they are not null. When none is filled in it returns null, so doSubmit must
	 * accept a null condition.
	 */
	private CustomerSearchCondition getSearchCondition() {
		boolean checked = false;
		CustomerSearchCondition condition = new CustomerSearchCondition();

		String name = _nameField.getValue();
		if (name != null && name.trim().length() > 0) {
			checked = true;
			condition.setName(name);
		}

		if (_fromDate.getValue() != null) {
			checked = true;
			condition.setStartDate(_fromDate.getValue());
		}

		if (_toDate.getValue() != null) {
			checked = true;
			condition.setEndDate(_toDate.getValue());
		}

		if (!checked)
			return null;
		return condition;
	}

	/**
	 * Receives the condition from getSearchCondition, which is null when all three fields are
	 * empty.
	 */
	public abstract void doSubmit(CustomerSearchCondition condition);
}
