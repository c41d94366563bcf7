/*
 * Serves as a base for task-trigger editors: it shows a start-time picker in HH:mm above a body
 * that each subclass supplies. Subclasses move data between the widgets and TaskTriggerData
 * through getTriggerData, setTriggerData and checkFields. setStartTime and convert translate the
 * start time between the picker's Time model and TaskStartTime.
 */
package com.allarel.web.client;

import com.allarel.task.TaskTriggerData;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.Time;
import com.extjs.gxt.ui.client.widget.form.TimeField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.i18n.client.DateTimeFormat;

public abstract class SchedulerSettingsBox extends LayoutContainer
{
	
	protected TimeField _startTimeField = new TimeField();
	protected LayoutContainer _body;
	
	public SchedulerSettingsBox()
	{
		// With trigger action ALL and editing off, the time can only be picked from the full list,
		// never typed. The default is the 12:00 entry.
		_startTimeField.setTriggerAction(ComboBox.TriggerAction.ALL);
		_startTimeField.setFormat(DateTimeFormat.getFormat("HH:mm"));
		_startTimeField.setAllowBlank(false);
		_startTimeField.setEditable(false);
		_startTimeField.setValue(_startTimeField.findModel(12, 0));
		
		FormLayout layout = new FormLayout();
		layout.setDefaultWidth(300);
		LayoutContainer timeContainer = new LayoutContainer(layout);
		MultiField firstField = new MultiField();
		firstField.setFieldLabel(AppGlobal.getConstants().start_time());
		_startTimeField.setFieldLabel(AppGlobal.getConstants().start_time());
		_startTimeField.setWidth(200);
		firstField.add(_startTimeField);
		_startTimeField.setStyleAttribute("margin", "0px 10px 0px 0px");
		
		firstField.add(new LabelField(" [ HH:mm ] "));
		timeContainer.add(firstField);
		add(timeContainer);
		
		// createBodyContainer is called from this constructor, before a subclass's own field
		// initializers and constructor body run, so an override cannot rely on subclass fields.
		_body = createBodyContainer();
		add(_body);
	}

	/**
	 * Sets start time of the trigger
	 */
	protected void setStartTime(TaskTriggerData.TaskStartTime startTime)
	{
		// Looks up the list entry with matching hour and minute; the seconds of startTime are not
		// used.
		Time model = _startTimeField.findModel(startTime.getHour(), startTime.getMinute());
		_startTimeField.setValue(model);
	}

	/**
	 * Return the trigger settings
	 */
	public abstract TaskTriggerData getTriggerData();

	/**
	 * Creates the main body of this container
	 */
	public abstract LayoutContainer createBodyContainer();
	
	public abstract <D extends TaskTriggerData> void setTriggerData(D data); 
	
	/**
	 * Checks the fields and return true or false
	 * @return  true if the values entered are allowed and false otherwise
	 */
	public abstract boolean checkFields();
	
	public void revert()
	{
		// Clears only the start time; the body is left as it is.
		_startTimeField.setValue(null);
	}

	protected TaskTriggerData.TaskStartTime convert(Time time)
	{
		// Seconds are always 0, matching the minute-level picker; time must not be null.
		return new TaskTriggerData.TaskStartTime(time.getHour(), time.getMinutes(), 0);
	}
}
