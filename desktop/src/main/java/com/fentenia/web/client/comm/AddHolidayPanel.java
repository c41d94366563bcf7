/*
 * Panel holding a form with a date, a description and a yearly-repeat checkbox for a holiday. The
 * constructor fills the fields from an optional Holiday. doSubmit requires only a date, builds a
 * new Holiday from the fields and sends it to addHoliday, then calls the overridable
 * submitCallback when the result is not null.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.Date;

public class AddHolidayPanel extends LayoutContainer {
	private Holiday holiday;
	
	private DateField dateField;
	private TextArea descArea;
	private CheckBox chkRepeat;
	
	public AddHolidayPanel() {
		this(null);
	}
	
	public AddHolidayPanel(Holiday holiday) {
		this.holiday = holiday;
		setStyleAttribute("padding", "3px");
		
		FormPanel p = new FormPanel();
		p.setHeaderVisible(false);
		p.setBorders(false);
		p.setStyleAttribute("backgroundColor", "white");
		p.setFieldWidth(300);
		
		dateField = new DateField();
		dateField.setFieldLabel(AppGlobal.getAppConstants().date());
		
		descArea = new TextArea();
		descArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
		
		chkRepeat = new CheckBox();
		chkRepeat.setLabelSeparator("&nbsp;");
		chkRepeat.setFieldLabel("");
		chkRepeat.setBoxLabel(AppGlobal.getAppConstants().repeatYearly());
		
		p.add(dateField);
		p.add(descArea);
		p.add(chkRepeat);
		
		add(p);
		
		initData();
	}
	
	private void initData() {
		if (holiday == null) {
			return;
		}
		dateField.setValue(holiday.getDate());
		descArea.setValue(holiday.getDescription());
		chkRepeat.setValue(holiday.isRepeat());
	}
	
	public Holiday getHoliday() {
		if (!checkFields()) {
			return null;
		}
		// A fresh Holiday with nothing copied from the one passed in, so an edited holiday is sent
		// through addHoliday like a new entry.
		Holiday holiday = new Holiday();
		holiday.setDate(dateField.getValue());
		holiday.setDescription(descArea.getValue());
		holiday.setRepeat(chkRepeat.getValue());
		return holiday;
	}
	
	public void doSubmit() {
		Holiday holiday = getHoliday();
		if (holiday == null) {
			return;
		}
		ServiceProvider.getInstance().getMainService().addHoliday(holiday, new LogoutCallback<Holiday>() {
			@Override
			public void onFailure(Throwable throwable) {
				String message = throwable.getMessage();
				// The server reports a duplicate through the exception message holiday_exists,
				// which gets its own alert; any other failure goes to the shared handler.
				if ("holiday_exists".equals(message)) {
					AppGlobal.alert("Holiday already exists.");
				} else {
					AppGlobal.handleRequestException(throwable);
				}
			}
			@Override
			public void doSuccess(Holiday holiday) {
				if (holiday != null) {
					submitCallback();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
				}
			}
		});
	}
	
	/**
	 * Does nothing here; override to react after a successful add.
	 */
	protected void submitCallback() {
	}
	
	private boolean checkFields() {
		Date date = dateField.getValue();
		// Only the date is required; the description may be empty and the repeat box unchecked.
		if (date == null) {
			AppGlobal.alert("Date required.");
			return false;
		}
		return true;
	}
}
