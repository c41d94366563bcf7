/*
 * Weekly-schedule form with seven checkboxes, each carrying a day number from Sunday = 1 through
 * Saturday = 7. The checked numbers become the applies list of a TaskTriggerDataWeekly.
 * setTriggerData reverses this by box position, checkFields requires a valid start time and at
 * least one day, and revert clears the boxes. WEEKDAYS is Monday-first and does not build these
 * boxes; the monthly form maps it to the same numbering.
 */
package com.allarel.web.client;

import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataWeekly;
import com.allarel.web.client.tool.MapCheckBox;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class SchedulerSettingsBoxWeekly extends SchedulerSettingsBox {
	private CheckBoxGroup _weekdayChkGroup;

	/**
	 * Monday-first labels, in the order the monthly form's weekday combo is built from.
	 */
	public static final String[] WEEKDAYS = { AppGlobal.getConstants().monday(), AppGlobal.getConstants().tuesday(),
			AppGlobal.getConstants().wednesday(), AppGlobal.getConstants().thursday(),
			AppGlobal.getConstants().friday(), AppGlobal.getConstants().saturday(),
			AppGlobal.getConstants().sunday() };

	public TaskTriggerData getTriggerData() {
		TaskTriggerDataWeekly triggerData = new TaskTriggerDataWeekly();
		triggerData.setStartTime(this.convert(_startTimeField.getValue()));

		// Checked boxes come back in group order, so checking Wednesday and then Sunday gives [1,
		// 4].
		List<CheckBox> chks = _weekdayChkGroup.getValues();
		for (CheckBox chk : chks) {
			// The cast holds because every box added in createBodyContainer is a
			// MapCheckBox<Integer>.
			MapCheckBox<Integer> mapChk = (MapCheckBox<Integer>) chk;
			triggerData.getApplies().add(mapChk.getContent());
		}

		return triggerData;
	}

	@Override
	public LayoutContainer createBodyContainer() {

		LayoutContainer body = new LayoutContainer();
		FormLayout layout = new FormLayout();
		body.setLayout(layout);

		_weekdayChkGroup = new CheckBoxGroup();
		_weekdayChkGroup.setStyleAttribute("padding", "20");
		_weekdayChkGroup.setOrientation(Style.Orientation.VERTICAL);

		// Boxes are added in content order, so a box's index is its day number minus 1, which
		// setTriggerData relies on.
		_weekdayChkGroup.add(new MapCheckBox<Integer>(1, AppGlobal.getConstants().sunday()));
		_weekdayChkGroup.add(new MapCheckBox<Integer>(2, AppGlobal.getConstants().monday()));
		_weekdayChkGroup.add(new MapCheckBox<Integer>(3, AppGlobal.getConstants().tuesday()));

		_weekdayChkGroup.add(new MapCheckBox<Integer>(4, AppGlobal.getConstants().wednesday()));
		_weekdayChkGroup.add(new MapCheckBox<Integer>(5, AppGlobal.getConstants().thursday()));
		_weekdayChkGroup.add(new MapCheckBox<Integer>(6, AppGlobal.getConstants().friday()));

		_weekdayChkGroup.add(new MapCheckBox<Integer>(7, AppGlobal.getConstants().saturday()));

		_weekdayChkGroup.setAutoHeight(true);
		_weekdayChkGroup.setStyleAttribute("overflow", "hidden");
		_weekdayChkGroup.setFieldLabel(AppGlobal.getConstants().select_one_or_more());

		body.add(_weekdayChkGroup);
		return body;
	}

	@Override
	public <D extends TaskTriggerData> void setTriggerData(D triggerData) {

		if (triggerData == null) {
			return;
		}
		setStartTime(triggerData.getStartTime());
		ArrayList<Integer> applies = ((TaskTriggerDataWeekly) triggerData).getApplies();

		final List<Field<?>> w = _weekdayChkGroup.getAll();

		// set all checks unchecked first
		for (Field c : w) {
			c.setValue(false);
		}
		// then set the weekdays checked; the checkboxes are ordered by their content, Sunday (1) first
		int n = applies.size();
		for (int i = 0; i < n; i++) {
			// Values outside 1 to 7, such as 0 or 8, have no matching box and are skipped.
			int idx = applies.get(i) - 1;
			if (idx < 0 || idx >= w.size()) {
				continue;
			}

			((CheckBox) w.get(idx)).setValue(true);
		}
	}

	@Override
	public boolean checkFields() {
		// The start time must be valid before the day selection is checked; only the day check
		// shows an alert.
		if (!_startTimeField.validate()) {
			return false;
		}

		if (_weekdayChkGroup == null) {
			return false;
		}
		List<CheckBox> checkBoxes = _weekdayChkGroup.getValues();

		if (checkBoxes == null || checkBoxes.size() == 0) {
			MessageBox.alert(AppGlobal.getConstants().attention(),
					AppGlobal.getMessages().select_at_least_one_day_in_a_week(), null);
			return false;
		}
		return true;
	}

	@Override
	public void revert() {
		// Unchecks every day after the parent's revert.
		super.revert();

		if (_weekdayChkGroup != null) {
			List<Field<?>> checks = _weekdayChkGroup.getAll();
			for (Field chk : checks) {
				chk.setValue(false);
			}
		}
	}

}
