/*
 * One-time schedule form that adds a start-date field to the inherited start-time field and
 * converts both to and from a TaskTriggerDataOnce. The date field is created in
 * createBodyContainer, but the constructor configures it after super() returns. That order works
 * only if createBodyContainer has already run during the parent's construction.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataOnce;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.Date;

public class SchedulerSettingsBoxOnce extends SchedulerSettingsBox {

	protected DateField _startDateField;

	public SchedulerSettingsBoxOnce() {
		super();
		// Today is both the default and the earliest accepted date.
		_startDateField.setAllowBlank(false);
		_startDateField.setValue(new Date()); // set start date as current date
		_startDateField.setMinValue(new Date()); // min date is current date
	}

	public TaskTriggerData getTriggerData() {
		TaskTriggerDataOnce triggerData = new TaskTriggerDataOnce();
		triggerData.setStartDate(_startDateField.getValue());
		triggerData.setStartTime(this.convert(_startTimeField.getValue()));
		return triggerData;
	}

	@Override
	public LayoutContainer createBodyContainer() {

		LayoutContainer body = new LayoutContainer(new FormLayout());

		_startDateField = new DateField();
		_startDateField.setFieldLabel(AppGlobal.getConstants().start_date());
		_startDateField.getPropertyEditor().setFormat(UIUtils.DATE_FORMAT);

		body.add(_startDateField);
		return body;
	}

	@Override
	public <D extends TaskTriggerData> void setTriggerData(D triggerData) {
		if (triggerData == null)
			return;
		setStartTime(triggerData.getStartTime());
		// Other trigger types still set the start time but leave the date field unchanged.
		if (triggerData instanceof TaskTriggerDataOnce) {
			_startDateField.setValue(((TaskTriggerDataOnce) triggerData).getStartDate());
		}
	}
	
	@Override
	public boolean checkFields() {
		// Only the date field is validated here, not the start-time field.
		return _startDateField.validate();
	}
}
