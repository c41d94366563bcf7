/*
 * Horizontal pair of required date fields, from and to, separated by a dash. validate checks both
 * fields, then rejects a range whose start is after its end and alerts the user.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.DateField;

import java.util.Date;

public class DateRangeBox extends HorizontalPanel {
	private DateField _fromField;
	private DateField _toField;
	
	public DateRangeBox() {
		_fromField = new DateField();
		_toField = new DateField();
		
		_fromField.getPropertyEditor().setFormat(UIUtils.DATE_FORMAT);
		_toField.getPropertyEditor().setFormat(UIUtils.DATE_FORMAT);
		
		_fromField.setWidth(100);
		_toField.setWidth(100);
		
		// Blank is not allowed, so field validation rejects an empty field before the dates are
		// compared.
		_fromField.setAllowBlank(false);
		_toField.setAllowBlank(false);
		
		add(_fromField);
		add(new Html("&nbsp; - &nbsp;"));
		add(_toField);
	}
	
	public Date getFrom() {
		return _fromField.getValue();
	}
	
	public Date getTo() {
		return _toField.getValue();
	}
	
	public boolean validate() {
		if (_fromField.validate() && _toField.validate()) {
			// Equal dates pass; only a start strictly after the end, such as a start one day after
			// the end, is refused.
			if (_fromField.getValue().after(_toField.getValue())) {
				MessageBox.alert("Warning", "Wrong date range. ", null);
			
				return false;
			}
			
			return true;
		}
		
		return false;
	}
}
