/*
 * Non-editable combo that lists the time zones from AppGlobal.getTimeZoneData, showing each map
 * value as text and holding its TimeZoneData key as the value; setSimpleValue falls back to
 * matching by offset.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.TimeZoneData;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.fentenia.web.client.AppGlobal;

import java.util.Map;

public class TimeZoneCombo extends SimpleComboBox2<TimeZoneData> {

	public TimeZoneCombo(){
		setDisplayField("timezone");
		setEditable(false);
		setTriggerAction(ComboBox.TriggerAction.ALL);
		
		ListStore<SimpleComboStore<TimeZoneData>> store=new ListStore<SimpleComboStore<TimeZoneData>>();
		Map<TimeZoneData, String> map=AppGlobal.getTimeZoneData();
		for(Map.Entry<TimeZoneData, String> entry:map.entrySet()){
			store.add(new SimpleComboStore<TimeZoneData>(entry.getValue(), entry.getKey(),getDisplayField()));
		}
		setStore(store);
	}
	
	/**
	 * Null is ignored. Without an id, the first entry with an equal offset is chosen in map
	 * iteration order. With an id, direct selection is tried; if nothing ends up selected, it
	 * retries with a copy that holds only the offset.
	 */
	@Override
	public void setSimpleValue(TimeZoneData timeZoneData) {
		if(timeZoneData==null){
			return;
		}
		
		if(timeZoneData.getId()==null){
			// no id: match a known time zone by its offset
			for(Map.Entry<TimeZoneData, String> entry:AppGlobal.getTimeZoneData().entrySet()){
				if(entry.getKey().getOffset()==timeZoneData.getOffset()){
					super.setSimpleValue(entry.getKey());
					break;
				}
			}
		}else{
			super.setSimpleValue(timeZoneData);
			if(getSimpleValue()==null){
				TimeZoneData newTimeZone=new TimeZoneData();
				newTimeZone.setOffset(timeZoneData.getOffset());
				setSimpleValue(newTimeZone);
			}
		}
		
	}
	
	
	
	
	
}
