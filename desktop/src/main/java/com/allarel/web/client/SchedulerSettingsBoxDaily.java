/*
 * Daily-schedule form that adds a combo to the inherited start-date form, choosing between running
 * every day and running on weekdays. It maps the date, time and mode to and from a
 * TaskTriggerDataDaily. createBodyContainer must run first, because the other methods read the
 * combo it creates. checkFields runs the parent's date check before its own.
 */
package com.allarel.web.client;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;

public class SchedulerSettingsBoxDaily extends SchedulerSettingsBoxOnce {
	private SimpleComboBox2<Integer> _comboDaily;
	
	/**
	 * Each label's array index is its combo value: 0 for every day, 1 for weekdays.
	 */
	public static final String[] DAILY = {AppGlobal.getConstants().every_day(),AppGlobal.getConstants().weekdays()};
	

	public TaskTriggerData getTriggerData() {
		TaskTriggerDataDaily triggerData = new TaskTriggerDataDaily();
		triggerData.setStartTime(this.convert(_startTimeField.getValue()));
		
		triggerData.setStartDate(this._startDateField.getValue());		
		// Stores the selected combo value, which is the DAILY index of the chosen label.
		triggerData.setPerformMode(this._comboDaily.getSimpleValue());			
		
		return triggerData;
	}
	
	@Override
	public LayoutContainer createBodyContainer() {		
		// The parent builds the form layout and the start-date field, and the combo is appended
		// below them.
		LayoutContainer body= super.createBodyContainer();
		
		_comboDaily = new SimpleComboBox2<Integer>();
		_comboDaily.setFieldLabel(AppGlobal.getConstants().run_on());
		int n = DAILY.length;
		for(int i = 0; i < n; i++){
			_comboDaily.add(i, DAILY[i]);
		}	
		_comboDaily.setSimpleValue(Integer.valueOf(TaskTriggerDataDaily.EVERY_DAY));
		_comboDaily.setEditable(false);
		
		body.add(_comboDaily);
		
		return body;
	}
	
	@Override
	public <D extends TaskTriggerData> void setTriggerData(D triggerData) {
		super.setTriggerData(triggerData);		
		
		if(triggerData == null) return;
		
		// Assumes the data is a TaskTriggerDataDaily; its mode is matched against the 0/1 combo
		// values.
		int dailyMode = ((TaskTriggerDataDaily)triggerData).getPerformMode();
		_comboDaily.setSimpleValue(Integer.valueOf(dailyMode));
	}
	
	
	public boolean checkFields(){
		if (!super.checkFields()) return false;

		SimpleComboStore<Integer> store = _comboDaily.getValue();		
		if(store == null){
			MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().select_a_type(), null);
			return false;
		}
		
		return true;
	}

}
