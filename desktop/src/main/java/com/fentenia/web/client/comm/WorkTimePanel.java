/*
 * Edits a weekly work schedule as seven day rows, each with a working checkbox, an all-day toggle
 * and a list of hour:minute periods. The constructor builds the rows with Monday to Friday checked
 * and stores each under a "weekday_" data key. initData then fetches the saved schedule and
 * overwrites those defaults when it arrives. getWorkTime reads the rows back in the same order,
 * translating row index to WorkTime's day number, and returns null if any checked day fails its
 * field checks. doSubmit sends that result to the main service and calls the submitCallback hook
 * when the save returns a value.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.WorkTime;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkTimePanel extends LayoutContainer {
	
	/**
	 * Display labels indexed 0 for Monday through 6 for Sunday; the same indexes pick the CSS
	 * suffix from WEEKDAY_NAMES and build the "weekday_" data keys.
	 */
	private static final String[] WEEKDAYS = {
		AppGlobal.getAppConstants().monday(),
		AppGlobal.getAppConstants().tuesday(),
		AppGlobal.getAppConstants().wednesday(),
		AppGlobal.getAppConstants().thursday(),
		AppGlobal.getAppConstants().friday(),
		AppGlobal.getAppConstants().saturday(),
		AppGlobal.getAppConstants().sunday()
	};
	private static final String[] WEEKDAY_NAMES = {
		"mon",
		"tue",
		"wed",
		"thur",
		"fri",
		"sat",
		"sun"
	};
	
	/**
	 * Holds the seven WorkDayPanel rows, which are looked up again by their "weekday_<index>" data
	 * key rather than by child position.
	 */
	private LayoutContainer _dayPanel;
	
	public WorkTimePanel() {
		setScrollMode(Style.Scroll.AUTO);
		
		_dayPanel = new LayoutContainer();
		_dayPanel.setStyleAttribute("padding", "10px");
		_dayPanel.setStyleAttribute("margin", "3px");
		_dayPanel.setStyleAttribute("backgroundColor", "white");
		for (int i = 0; i < 7; i++) {
			WorkDayPanel wdp = new WorkDayPanel(i);
			_dayPanel.add(wdp);
			_dayPanel.setData("weekday_" + i, wdp);
			// Indexes 0 to 4 are Monday to Friday, so weekdays start checked and the weekend
			// unchecked until server data replaces them.
			if (i < 5) {
				wdp.setWorking(true);
			}
		}
		
		add(_dayPanel);
		initData();
	}
	
	private void initData() {
		ServiceProvider.getInstance().getMainService().getWorkTime(new LogoutCallback<WorkTime>() {
			
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(WorkTime workTime) {
				// A null response keeps the constructor defaults. Otherwise every row is
				// overwritten, so a day missing from the response becomes unchecked.
				if (workTime != null) {
					for (int i = 0; i < 7; i ++) {
						WorkDayPanel wdp = (WorkDayPanel)_dayPanel.getData("weekday_" + i);
						// Row index maps to the stored day number as i + 2 for Monday to Saturday
						// and 1 for Sunday: Monday (0) is 2, Saturday (5) is 7, Sunday (6) is 1.
						// getWorkTime uses the same mapping when saving.
						wdp.setWorkDayTime(workTime.getWorkDayTime(i < 6 ? (i + 2) : 1));
					}
				}
			}
			
		});
	}
	
	/**
	 * 
	 * @return return null if validation fails
	 */
	public WorkTime getWorkTime() {
		
		WorkTime workTime = new WorkTime();
		
		for (int i = 0; i < 7; ++i) {
			WorkDayPanel wdp = (WorkDayPanel)_dayPanel.getData("weekday_" + i);
			// null here means either an unchecked day or a checked day whose periods failed
			// validation. isWorking tells them apart, so unchecked days are simply omitted while a
			// failing checked day aborts the whole result.
			WorkTime.WorkDayTime workDayTime = wdp.getWorkDayTime();
			if (workDayTime != null) {
				workTime.addWorkDayTime(i < 6 ? (i + 2) : 1, workDayTime);	
			} else if (wdp.isWorking()) {
				return null;
			}
		}
		
		return workTime;
	}
	
	public void doSubmit() {
		WorkTime workTime = getWorkTime();
		// A null result can only come from a failed period check, which has already shown its own
		// alert, so nothing is sent.
		if (workTime == null) {
			return;
		}
		
		ServiceProvider.getInstance().getMainService().saveWorkTime(workTime, new LogoutCallback<WorkTime>() {
			
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(WorkTime workTime) {
				// A null WorkTime returned from the save is treated as failure; submitCallback
				// runs only for a non-null one.
				if (workTime != null) {
					submitCallback();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().saveWorkTimeFailed());
				}
			}
			
		});
	}
	
	/**
	 * Empty hook that subclasses or anonymous instances can override to react after a successful
	 * save.
	 */
	protected void submitCallback() {
	}
	
	/**
	 * One row of the schedule: a day checkbox that shows or hides its WorkTimeOption.
	 */
	class WorkDayPanel extends LayoutContainer {
		
		private CheckBox chkDay;
		private WorkTimeOption timeOption;
		
		public WorkDayPanel(int weekdayIndex) {
			setStyleName("working-day working-day-" + WEEKDAY_NAMES[weekdayIndex]);
			chkDay = new CheckBox();
			chkDay.setBoxLabel(WEEKDAYS[weekdayIndex]);
			
			timeOption = new WorkTimeOption();
			
			HorizontalPanel hp = new HorizontalPanel();
			hp.add(chkDay);
			hp.setSpacing(2);
			add(hp);
			add(timeOption);
			timeOption.setVisible(false);
			
			chkDay.addListener(Events.OnClick, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					timeOption.setVisible(chkDay.getValue());
				}
			});
		}
		
		public void setWorking(boolean working) {
			chkDay.setValue(working);
			// Setting the value does not run the click listener by itself; firing OnClick keeps
			// the time options' visibility in step with the box.
			chkDay.fireEvent(Events.OnClick);
		}
		
		public boolean isWorking() {
			return chkDay.getValue();
		}
		
		/**
		 * A null argument unchecks and hides the day and leaves the existing time options
		 * untouched.
		 */
		public void setWorkDayTime(WorkTime.WorkDayTime workDayTime) {
			setWorking(workDayTime != null);
			if (workDayTime != null) {
				timeOption.setWorkDayTime(workDayTime);
			}
		}
		
		/**
		 * 
		 * @return if validation fail, null returned
		 */
		public WorkTime.WorkDayTime getWorkDayTime() {
			// Returns null for an unchecked day as well as for a failed validation.
			if (chkDay.getValue()) {
				return timeOption.getWorkDayTime();
			}
			return null;
		}
	}
	
	/**
	 * Time settings for one day. When the _isAllDay box is checked, the period list and its add
	 * link are hidden. When it is unchecked, periods are edited in periodsPanel, whose first panel
	 * is fixed and whose later panels can be removed.
	 */
	class WorkTimeOption extends LayoutContainer {
		
		private CheckBox _isAllDay;
		private LayoutContainer periodsPanel;
		private WorkTimePeriodPanel periodPanel;
		private LayoutContainer lnkPanel;
		
		public WorkTimeOption() {
			LayoutContainer group = new LayoutContainer();
			group.setStyleAttribute("paddingLeft", "26px");
			
			_isAllDay = new CheckBox();
			_isAllDay.setBoxLabel(" ");
			Label workLabel = new Label(AppGlobal.getAppConstants().setWorkhours() + "&nbsp;");
			HorizontalPanel hp = new HorizontalPanel();
			hp.add(workLabel);
			hp.add(_isAllDay);
			add(hp);
			
			_isAllDay.addListener(Events.OnClick, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					// The argument is inverted: a checked all-day box passes false, which hides
					// the periods.
					handleOptionChange(!_isAllDay.getValue());
				}
			});
			
			periodsPanel = new LayoutContainer();
			periodsPanel.setStyleAttribute("padding", "5px 5px 5px 26px");
			periodsPanel.setLayoutOnChange(true);
			periodPanel = new WorkTimePeriodPanel(false);
			periodsPanel.add(periodPanel);
			add(periodsPanel);
			
			lnkPanel = new LayoutContainer();
			lnkPanel.setStyleAttribute("paddingLeft", "26px");
			final Anchor lnkAdd = new Anchor("<span style=\"font-size:10px;color:blue\">" + AppGlobal.getAppConstants().addTimePeriod() + "</span>", true);
			lnkAdd.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent clickEvent) {
					periodsPanel.add(new WorkTimePeriodPanel(true));
				}
			});
			lnkPanel.add(lnkAdd);
			add(lnkPanel);
		}
		
		protected void handleOptionChange(boolean selectWorkingHours) {
			periodsPanel.setVisible(selectWorkingHours);
			// The add link is shown exactly when the period list is shown.
			lnkPanel.setVisible(periodsPanel.isVisible());
		}
		
		public void setWorkDayTime(WorkTime.WorkDayTime workDayTime) {
			boolean allDay = workDayTime.allDayLong();
			_isAllDay.setValue(allDay);
			handleOptionChange(!allDay);
			// Reads back the value just set, so bPeriod always equals !allDay.
			boolean bPeriod = !_isAllDay.getValue();
			if (bPeriod) {
				List<WorkTime.WorkHourPeriod> periods = workDayTime.getPeriods();
				// The first stored period fills the permanent panel, so a day that is not all-day
				// is expected to carry at least one period. Each later period gets a new removable
				// panel, appended after any panels already present.
				WorkTime.WorkHourPeriod period = periods.get(0);
				periodPanel.setWorkHourPeriod(period);
				
				if (periods != null && periods.size() > 1) {
					int n = periods.size();
					for (int i = 1; i < n; i ++) {
						WorkTimePeriodPanel wtp = new WorkTimePeriodPanel(true);
						wtp.setWorkHourPeriod(periods.get(i));
						periodsPanel.add(wtp);
					}
				}
			}
		}
		
		/**
		 * 
		 * @return if validation failed, null returned
		 */
		public WorkTime.WorkDayTime getWorkDayTime() {
			// An all-day result carries no period list. Otherwise periods are collected in display
			// order from every WorkTimePeriodPanel still in periodsPanel, including the removable
			// ones.
			boolean bPeriod = !_isAllDay.getValue();
			WorkTime.WorkDayTime workDayTime = new WorkTime.WorkDayTime();
			workDayTime.setAllDayLong(!bPeriod);
			
			if (bPeriod) {
				List<WorkTime.WorkHourPeriod> periods = new ArrayList<WorkTime.WorkHourPeriod>();
				workDayTime.setPeriods(periods);
				
				List<Component> items = periodsPanel.getItems();
				for (Component item : items) {
					if (item instanceof WorkTimePeriodPanel) {
						WorkTime.WorkHourPeriod workHourPeriod = ((WorkTimePeriodPanel)item).getWorkHourPeriod();
						// The first invalid period stops collection; its checkFields call has
						// already alerted, and the remaining periods are not checked.
						if (workHourPeriod == null) return null;
						periods.add(workHourPeriod);
					}
				}
			}
			
			return workDayTime;
		}
	}
	
	/**
	 * One start–end period shown as four combos. The hour combos are made non-editable and default
	 * to 9 and 18. The minute combos default to 0 and are read back from their raw text, so
	 * checkFields parses and range-checks them.
	 */
	class WorkTimePeriodPanel extends LayoutContainer {
		
		private SimpleComboBox2<Integer> comboStartHour;
		private SimpleComboBox2<Integer> comboStartMinute;
		private SimpleComboBox2<Integer> comboEndHour;
		private SimpleComboBox2<Integer> comboEndMinute;
		
		public WorkTimePeriodPanel(boolean withRemoveIcon) {
			
			HorizontalPanel hp = new HorizontalPanel();
			
			comboStartHour = new SimpleComboBox2<Integer>();
			comboStartMinute = new SimpleComboBox2<Integer>();
			comboStartHour.setEditable(false);
			comboEndHour = new SimpleComboBox2<Integer>();
			comboEndMinute = new SimpleComboBox2<Integer>();
			comboEndHour.setEditable(false);
			
			comboStartHour.setWidth(76);
			comboStartMinute.setWidth(76);
			comboEndHour.setWidth(76);
			comboEndMinute.setWidth(76);
			
			comboStartHour.setTriggerAction(ComboBox.TriggerAction.ALL);
			comboStartMinute.setTriggerAction(ComboBox.TriggerAction.ALL);
			comboEndHour.setTriggerAction(ComboBox.TriggerAction.ALL);
			comboEndMinute.setTriggerAction(ComboBox.TriggerAction.ALL);
			
			comboStartHour.setDisplayField("hour");
			comboStartHour.setStore(createTimeStore(1, "hour"));
			comboStartHour.setSimpleValue(9);
			comboEndHour.setDisplayField("hour");
			comboEndHour.setStore(createTimeStore(1, "hour"));
			comboEndHour.setSimpleValue(18);
			comboStartMinute.setDisplayField("minute");
			comboStartMinute.setStore(createTimeStore(2, "minute"));
			comboStartMinute.setSimpleValue(0);
			comboEndMinute.setDisplayField("minute");
			comboEndMinute.setStore(createTimeStore(2, "minute"));
			comboEndMinute.setSimpleValue(0);
			
			hp.setSpacing(2);
			
			TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			td.setWidth("45px");
			hp.add(new Html("<div>" + AppGlobal.getAppConstants().from() + ":</div>"));
			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			hp.add(comboStartHour, td);
			
			td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
			td.setWidth("6px");
			hp.add(new Html("<div>:</div>"), td);
			hp.add(comboStartMinute);
			
			td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
			td.setWidth("45px");
			hp.add(new Html("<div>" + AppGlobal.getAppConstants().to() + "</div>"), td);
			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			hp.add(comboEndHour, td);
			
			td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
			td.setWidth("6px");
			hp.add(new Html("<div>:</div>"), td);
			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			hp.add(comboEndMinute, td);
			
			// Only added periods get a delete anchor, which takes the panel out of periodsPanel so
			// getWorkDayTime no longer sees it. The first period gets a spacer of the same 16px
			// width instead.
			if (withRemoveIcon) {
				td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
				td.setWidth("16px");
				final Anchor lnkRemote = new Anchor("<img src=\"./img/hd/icon_delete.gif\">", true);
				lnkRemote.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent clickEvent) {
						removeFromParent();
					}
				});
				hp.add(lnkRemote, td);
			} else {
				td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
				td.setWidth("16px");
				hp.add(new Html("<span style=\"font-size:10px\">&nbsp;</span>"), td);
			}
			
			add(hp);
		}
		
		/**
		 * Type 1 gives 24 hour entries, 0 to 23; type 2 gives 12 minute entries, 0, 5, ... 55; any
		 * other type gives an empty store. Labels are zero-padded to two digits, so 5 becomes
		 * "05".
		 */
		private ListStore<SimpleComboStore<Integer>> createTimeStore(int type, String displayFieldName) {
			ListStore<SimpleComboStore<Integer>> store = new ListStore<SimpleComboStore<Integer>>();
			if (type == 1) {
				for (int i = 0; i < 24; i++) {
					String lbl = (i < 10 ? "0" + i : (i + ""));
					store.add(new SimpleComboStore<Integer>(lbl, i, displayFieldName));
				}
			} else if (type == 2) {
				for (int i = 0; i < 60; i += 5) {
					String lbl = (i < 10 ? "0" + i : (i + ""));
					store.add(new SimpleComboStore<Integer>(lbl, i, displayFieldName));
				}
			}
			return store;
		}
		
		public void setWorkHourPeriod(WorkTime.WorkHourPeriod workHourPeriod) {
			comboStartHour.setSimpleValue(workHourPeriod.getStart().getHour());
			comboEndHour.setSimpleValue(workHourPeriod.getEnd().getHour());
			int startMinute = workHourPeriod.getStart().getMinute();
			int endMinute = workHourPeriod.getEnd().getMinute();
			String lblStartMinute = startMinute < 10 ? "0" + startMinute : (startMinute + "");
			String lblEndMinute = endMinute < 10 ? "0" + endMinute : (endMinute + "");
			// Minutes are set as new entries with the same two-digit label rather than found in
			// the store. A value off the five-minute grid, such as 7, still shows as "07" and
			// parses back as 7.
			SimpleComboStore<Integer> storeStartMinute = new SimpleComboStore<Integer>(lblStartMinute, startMinute, "minute");
			SimpleComboStore<Integer> storeEndMinute = new SimpleComboStore<Integer>(lblEndMinute, endMinute, "minute");
			comboStartMinute.setValue(storeStartMinute);
			comboEndMinute.setValue(storeEndMinute);
		}
		
		/**
		 * 
		 * @return if validation failed, null returned
		 */
		public WorkTime.WorkHourPeriod getWorkHourPeriod() {
			// checkFields runs first, so the parseInt calls below only see text that has already
			// parsed to a minute from 0 to 59.
			if (checkFields()) {
				WorkTime.WorkHourPeriod workHourPeriod = new WorkTime.WorkHourPeriod();
				
				WorkTime.WorkHour start = new WorkTime.WorkHour();
				start.setHour(comboStartHour.getSimpleValue());
				start.setMinute(Integer.parseInt(comboStartMinute.getRawValue()));
				WorkTime.WorkHour end = new WorkTime.WorkHour();
				end.setHour(comboEndHour.getSimpleValue());
				end.setMinute(Integer.parseInt(comboEndMinute.getRawValue()));
				
				workHourPeriod.setStart(start);
				workHourPeriod.setEnd(end);
				
				return workHourPeriod;
			}
			return null;
		}
		
		private boolean checkFields() {
			// Hours are checked only for a selected value; no range test is applied to them.
			if (comboStartHour.getValue() == null) {
				AppGlobal.alert("Start hour required.");
				return false;
			}
			if (comboEndHour.getValue() == null) {
				AppGlobal.alert("End hour required.");
				return false;
			}
			// -1 stands for unparsable text, so one range test rejects both bad text and
			// out-of-range numbers: "ab" gives -1 and "75" gives 75, and both fail.
			int startMinute = -1;
			try {
				startMinute = Integer.parseInt(comboStartMinute.getRawValue());
			} catch (NumberFormatException nfe) {
				// ignore
			}
			if (startMinute < 0 || startMinute >= 60) {
				AppGlobal.alert("Invalid start minute.");
				return false;
			}
			int endMinute = -1;
			try {
				endMinute = Integer.parseInt(comboEndMinute.getRawValue());
			} catch (NumberFormatException nfe) {
				// ignore
			}
			if (endMinute < 0 || endMinute >= 60) {
				AppGlobal.alert("Invalid end minute.");
				return false;
			}
			return true;
		}
	}
}
