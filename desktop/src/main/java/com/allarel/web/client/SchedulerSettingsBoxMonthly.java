/*
 * Monthly-schedule form with a "run on" row and a vertical group of twelve month checkboxes. The
 * row picks either a weekday from the weekday combo or a day number from 1 to 31. getTriggerData
 * turns the widgets into a TaskTriggerDataMonthly, setTriggerData loads one back, and checkFields
 * guards both with alerts. The perform-on combo's Select listener and setTriggerData both go
 * through changePerformOnStore, which shows only the sub-combo that matches the chosen mode. Every
 * instance method relies on createBodyContainer having built the widgets.
 */
package com.allarel.web.client;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataMonthly;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class SchedulerSettingsBoxMonthly extends SchedulerSettingsBox {
	public static final String[] MONTHS = {
		AppGlobal.getConstants().january(),AppGlobal.getConstants().february(),AppGlobal.getConstants().march(),
		AppGlobal.getConstants().april(),AppGlobal.getConstants().may(),AppGlobal.getConstants().june(),
		AppGlobal.getConstants().july(),AppGlobal.getConstants().august(),AppGlobal.getConstants().september(),
		AppGlobal.getConstants().october(),AppGlobal.getConstants().november(),AppGlobal.getConstants().december()
	};
	
	/**
	 * Index 0 selects the first-weekday mode and index 1 selects the day-of-month mode; the other
	 * methods compare the label text, not the value.
	 */
	public static final String[] PERFORM_ONS = {AppGlobal.getConstants().first(),AppGlobal.getConstants().day()};
	
	private CheckBoxGroup _monthChkGroup;
	/**
	 * Only one of the weekday and day combos is visible at a time, and changePerformOnStore
	 * switches between them.
	 */
	private SimpleComboBox2<Integer> _comboPerformOn,_comboPerformOnWeekday,_comboPerformOnDay; 
	
	public TaskTriggerData getTriggerData() {
		TaskTriggerDataMonthly triggerData = new TaskTriggerDataMonthly();
		triggerData.setStartTime(this.convert(_startTimeField.getValue()));
		
		// The mode comes from comparing the selected label with PERFORM_ONS; a label that matches
		// neither leaves the mode and day fields unset.
		String lbl = _comboPerformOn.getValue().getLabel();
		if(PERFORM_ONS[0].equals(lbl)){
			triggerData.setPerformOnMode(TaskTriggerDataMonthly.FIRST_WEEKDAY);
			triggerData.setFirstDay(_comboPerformOnWeekday.getSimpleValue());
		}else if(PERFORM_ONS[1].equals(lbl)){
			triggerData.setPerformOnMode(TaskTriggerDataMonthly.DAY_OF_MONTH);
			triggerData.setDay(_comboPerformOnDay.getSimpleValue());
		}
		
		// Checked months are matched back by their box labels, so those labels must stay equal to
		// the MONTHS entries.
		List<CheckBox>checkBoxes = _monthChkGroup.getValues();
		ArrayList<String> v = new ArrayList<String>();
		for(CheckBox chk:checkBoxes){
			v.add(chk.getBoxLabel());
		}
		
		int n = MONTHS.length;
		// Walking MONTHS in order yields 1-based month numbers in ascending order whatever the
		// check order, e.g. checking May and then March gives [3, 5].
		for(int i = 1;i<=n;i++){
			if(v.contains(MONTHS[i-1])){
				triggerData.getMonths().add(Integer.valueOf(i));
			}
		}			
		
		return triggerData;
	}
	@Override

	public LayoutContainer createBodyContainer() {
		LayoutContainer body = new LayoutContainer();
		FormLayout layout = new FormLayout();
		body.setLayout(layout);
		
		MultiField mfd = new MultiField();	
		mfd.setFieldLabel(AppGlobal.getConstants().run_on());	
			
		_comboPerformOnWeekday = new SimpleComboBox2<Integer>();		
		int n = SchedulerSettingsBoxWeekly.WEEKDAYS.length;
		for(int i=1 ; i<=n; i++ ){
			// Values use Sunday = 1 numbering while labels follow the Monday-first WEEKDAYS:
			// Monday maps to 2, Saturday to 7, and Sunday wraps from 8 to 1.
			_comboPerformOnWeekday.add(i+1>7?1:i+1, SchedulerSettingsBoxWeekly.WEEKDAYS[i-1]);
		}		
		_comboPerformOnWeekday.setWidth(100);
		_comboPerformOnWeekday.setEditable(false);
		_comboPerformOnWeekday.setVisible(false);
		// Defaults to the first entry, Monday, whose value is 2.
		_comboPerformOnWeekday.setValue(_comboPerformOnWeekday.getStore().getAt(0));
		
		_comboPerformOnDay = new SimpleComboBox2<Integer>();
		ListStore<SimpleComboStore<Integer>> dStore = new ListStore<SimpleComboStore<Integer>>();
		// Entries are labelled "1" to "31" with the same integer value, so a day's store index is
		// its number minus 1.
		for(int i=1;i<=31;i++){
			SimpleComboStore<Integer> ds = new SimpleComboStore<Integer>(i+"", i);
			dStore.add(ds);
		}
		_comboPerformOnDay.setStore(dStore);
		_comboPerformOnDay.setWidth(100);
		_comboPerformOnDay.setVisible(false);
		_comboPerformOnDay.setEditable(false);
		_comboPerformOnDay.setSimpleValue(Integer.valueOf(0));
		
			
		_comboPerformOn = new SimpleComboBox2<Integer>();
		// Selecting a mode swaps which sub-combo is shown.
		_comboPerformOn.addListener(Events.Select, new Listener<FieldEvent>() {

			public void handleEvent(FieldEvent be) {
				changePerformOnStore();
			}
		});
		ListStore<SimpleComboStore<Integer>> store = new ListStore<SimpleComboStore<Integer>>();
		n = PERFORM_ONS.length;
		for(int i = 0; i< n; i++){
			SimpleComboStore<Integer> s = new SimpleComboStore<Integer>(PERFORM_ONS[i], i);
			store.add(s);
		}
		
		_comboPerformOn.setWidth(60);
		_comboPerformOn.setStore(store);
		_comboPerformOn.setEditable(false);
		_comboPerformOn.setSimpleValue(Integer.valueOf(0));
		// Applies the initial mode (index 0), so the weekday combo is visible from the start.
		changePerformOnStore();
		
		mfd.add(_comboPerformOn); 
		mfd.add(_comboPerformOnDay); 
		mfd.add(_comboPerformOnWeekday); 
		
		body.add(mfd);
		
		_monthChkGroup = new CheckBoxGroup();
		_monthChkGroup.setFieldLabel(AppGlobal.getConstants().in());
		_monthChkGroup.setOrientation(Style.Orientation.VERTICAL);
		
		for(String month:MONTHS){
			CheckBox chk = new CheckBox();
			chk.setBoxLabel(month);
			_monthChkGroup.add(chk);
		}
		_monthChkGroup.setAutoHeight(true);  
		_monthChkGroup.setStyleAttribute("overflow", "hidden"); 
		body.add(_monthChkGroup);
		return body;
	}
	
	private void changePerformOnStore() {
		// Guards calls made before createBodyContainer has built the perform-on combo.
		if(_comboPerformOn == null) return;
		final String lbl = _comboPerformOn.getValue().getLabel();		
		
		_comboPerformOnDay.setEnabled(false);		
		_comboPerformOnDay.setEnabled(true);
		// The first-weekday label shows the weekday combo and hides the day combo, and the day
		// label does the opposite.
		if(PERFORM_ONS[0].equals(lbl)){
			if(_comboPerformOnWeekday == null) return;
			
			if(_comboPerformOnDay != null){
				_comboPerformOnDay.setVisible(false);
			}
			_comboPerformOnWeekday.setVisible(true);
			
		}else if(PERFORM_ONS[1].equals(lbl)){
			if(_comboPerformOnDay == null) return;
			
			if(_comboPerformOnWeekday != null){
				_comboPerformOnWeekday.setVisible(false);
			}
			_comboPerformOnDay.setVisible(true);
		}
	}
	
	@Override
	public <D extends TaskTriggerData> void setTriggerData(D triggerData) {
		if(triggerData == null)return;
		setStartTime(triggerData.getStartTime());
		
		int performMode = ((TaskTriggerDataMonthly)triggerData).getPerformOnMode();
		// The mode value is used directly as the store index, where index i holds PERFORM_ONS[i].
		final SimpleComboStore<Integer> s = _comboPerformOn.getStore().getAt(performMode);
		if(s != null) {
			_comboPerformOn.setValue(s);
			_comboPerformOn.fireEvent(Events.Change);
			// Refreshes visibility so that the sub-combo for the loaded mode is the one shown.
			changePerformOnStore();
		}
		
		if(performMode == TaskTriggerDataMonthly.DAY_OF_MONTH){
			int d = ((TaskTriggerDataMonthly)triggerData).getDay();
			// Day d sits at index d - 1, e.g. day 15 is at index 14.
			final SimpleComboStore<Integer> sd = _comboPerformOnDay.getStore().getAt(d-1);
				if(sd!=null)
					_comboPerformOnDay.setValue(sd);
		}else if(performMode == TaskTriggerDataMonthly.FIRST_WEEKDAY){
			int f = ((TaskTriggerDataMonthly)triggerData).getFirstDay();			
			// Inverts the Sunday = 1 mapping used to fill the combo: f = 1 (Sunday) goes to index
			// 6, f = 2 (Monday) to index 0, and f = 7 (Saturday) to index 5.
			final SimpleComboStore<Integer> sf = _comboPerformOnWeekday.getStore().getAt(f<=1?6:f-2);
			if(sf!=null)
				_comboPerformOnWeekday.setValue(sf);
		}
		
		ArrayList<Integer>mths = ((TaskTriggerDataMonthly)triggerData).getMonths();		
		final List<Field<?>> cmths = _monthChkGroup.getAll();
		// All boxes are cleared first so that months from earlier data do not stay checked.
		for(Field c:cmths){
			c.setValue(false);
		}
		// Each month number m checks the box at index m - 1, so the numbers must lie between 1 and
		// 12.
		int n = mths.size();
		for(int i =0;i<n;i++){
			((CheckBox)cmths.get(mths.get(i) - 1)).setValue(true);
		}
		
	}
	
	@Override
	public boolean checkFields() {
		// Checks run in order: start time, then a mode, then that mode's sub-combo, then at least
		// one month. The first failure returns false, and every failure except the start time
		// shows an alert.
		if(!_startTimeField.validate()) return false;
		if(_comboPerformOn == null) return false;
		SimpleComboStore<Integer> ds = _comboPerformOn.getValue();

        if (ds == null) {
            MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().select_a_type(),
                    null);
            return false;
        }else{
	        
	        if(PERFORM_ONS[1].equals(ds.getLabel())){
	        	ds = _comboPerformOnDay.getValue();
	        	if(ds == null)
	        	{
	        		MessageBox.alert(AppGlobal.getConstants().attention(), 
	        				AppGlobal.getMessages().please_select_one_day(), null);
	        		return false;
	        	}
	        }else if(PERFORM_ONS[0].equals(ds.getLabel())){
	        	ds = _comboPerformOnWeekday.getValue();
	        		if(ds == null){
	        			MessageBox.alert(AppGlobal.getConstants().attention(), 
	        					AppGlobal.getMessages().please_select_one_day(), null);
	        			return false;
	        		}
	        	}
        }    
        
        if(_monthChkGroup == null) return false;
		List<CheckBox> checkBoxes = _monthChkGroup.getValues();

        if (checkBoxes == null || checkBoxes.size() == 0) {
            MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages().select_at_least_one_month(), null);
            return false;
        }
        
		return true;
	}
	
	/**
	 * Clears the month boxes after the parent's revert, while the run-on combos keep their
	 * selections.
	 */
	public void revert(){
		super.revert();
		
		if(_monthChkGroup != null){
			List<Field<?>> checks = _monthChkGroup.getAll();
			for(Field chk:checks){
				chk.setValue(false);
			}
		}
		
	}

}
