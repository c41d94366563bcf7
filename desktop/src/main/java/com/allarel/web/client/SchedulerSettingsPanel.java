package com.allarel.web.client;

import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.allarel.task.TaskTriggerDataMonthly;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.task.TaskTriggerDataOnce;
import com.allarel.task.TaskTriggerDataWeekly;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

/**
 * Two-level scheduling form: a run-now/schedule choice, and under "schedule" a
 * once/daily/weekly/monthly choice that swaps in a matching settings box.
 */
public class SchedulerSettingsPanel extends ContentPanel {
    private RadioGroup _radioGroupScheduler;
    private Radio _onceRadio = new Radio();
    private Radio _dailyRadio = new Radio();
    private Radio _weeklyRadio = new Radio();
    private Radio _monthlyRadio = new Radio();
    private ContentPanel _schedulerContent = new ContentPanel();
    protected SchedulerSettingsBox _schedulerSettingBox;


    protected RadioGroup _runningModeRadioGroup = new RadioGroup();
    protected Radio _runNowRadio = new Radio();
    protected Radio _scheduleRadio = new Radio();


    private FieldSet _scheduleSettingFieldSet = new FieldSet();

    public SchedulerSettingsPanel() {
        setBodyStyle("padding:10px");

        _runNowRadio.setBoxLabel(AppGlobal.getConstants().run_now());
        _scheduleRadio.setBoxLabel(AppGlobal.getConstants().schedule());
        _runningModeRadioGroup.setOrientation(Style.Orientation.VERTICAL);
        _runningModeRadioGroup.setHideLabel(true);
        _runningModeRadioGroup.setAutoHeight(true);
        _runningModeRadioGroup.setStyleAttribute("overflow", "hidden");

        _runningModeRadioGroup.add(_runNowRadio);
        _runningModeRadioGroup.add(_scheduleRadio);
        // Run now is preselected and selection is required, so the running mode is never empty and
        // the schedule fieldset starts hidden.
        _runNowRadio.setValue(true);
        _runningModeRadioGroup.setSelectionRequired(true);
        _runningModeRadioGroup.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                // The fieldset is shown only while the schedule radio is selected; layout() is
                // needed so the panel resizes after the visibility change.
                _scheduleSettingFieldSet.setVisible(_runningModeRadioGroup.getValue() == _scheduleRadio);
                _scheduleSettingFieldSet.layout();
            }
        });


        _onceRadio.setBoxLabel(AppGlobal.getConstants().once());
        _dailyRadio.setBoxLabel(AppGlobal.getConstants().daily());
        _weeklyRadio.setBoxLabel(AppGlobal.getConstants().weekly());
        _monthlyRadio.setBoxLabel(AppGlobal.getConstants().monthly());


        setBorders(false);
        setStyleAttribute("background", "white");
        setHeadingHtml(AppGlobal.getConstants().configure_scheduler());
        setStyleName("scheduler-settings");
        setBodyBorder(false);


        ContentPanel firstRowPanel = new ContentPanel();
        firstRowPanel.setAutoHeight(true);
        firstRowPanel.setBodyBorder(false);
        firstRowPanel.setBorders(false);
        firstRowPanel.setHeaderVisible(false);
        firstRowPanel.setLayout(new FormLayout());
        firstRowPanel.add(_runningModeRadioGroup);
        add(firstRowPanel);


        _scheduleSettingFieldSet.setCollapsible(false);
        _scheduleSettingFieldSet.setHeadingHtml(AppGlobal.getConstants().schedule_settings());
        _scheduleSettingFieldSet.setVisible(false);
        _scheduleSettingFieldSet.setStyleName("schedule-setting-fieldSet");

        _radioGroupScheduler = new RadioGroup("scheduler_group");
        _radioGroupScheduler.setHideLabel(true);
        _radioGroupScheduler.setSpacing(10);

        _radioGroupScheduler.add(_onceRadio);
        _radioGroupScheduler.add(_dailyRadio);
        _radioGroupScheduler.add(_weeklyRadio);
        _radioGroupScheduler.add(_monthlyRadio);

        // Once is preselected so createSchedulerSelection always finds a selected radio on its
        // first call and can build a settings box.
        _onceRadio.setValue(true);

        _radioGroupScheduler.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                createSchedulerSelection();
            }
        });
        _radioGroupScheduler.setSelectionRequired(true);

        add(_scheduleSettingFieldSet);


        _scheduleSettingFieldSet.add(_radioGroupScheduler);
        // This must run before the content panel is added so _schedulerSettingBox is never null
        // once the panel is shown.
        createSchedulerSelection();
        _scheduleSettingFieldSet.add(_schedulerContent);

    }

    /**
     * Replaces the settings box with a fresh one for the selected frequency, so values typed into
     * the previous box are dropped. If no radio matched, the previous box is added again.
     */
    private void createSchedulerSelection() {
        Radio radio = _radioGroupScheduler.getValue();
        _schedulerContent.removeAll();
        _schedulerContent.setHeaderVisible(false);
        _schedulerContent.setBodyBorder(false);
        _schedulerContent.setBorders(false);
        if (_onceRadio.equals(radio)) {
            _schedulerSettingBox = new SchedulerSettingsBoxOnce();
        } else if (_dailyRadio.equals(radio)) {
            _schedulerSettingBox = new SchedulerSettingsBoxDaily();
        } else if (_weeklyRadio.equals(radio)) {
            _schedulerSettingBox = new SchedulerSettingsBoxWeekly();
        } else if (_monthlyRadio.equals(radio)) {
            _schedulerSettingBox = new SchedulerSettingsBoxMonthly();
        }
        _schedulerContent.add(_schedulerSettingBox);
        layout();
    }

    /**
     * A null argument leaves the radios as they are and only rebuilds the box. A "now" trigger
     * selects run now and leaves the schedule box with its defaults. Any other trigger selects the
     * matching frequency and loads its data into the new box. Matching is by exact class, so a
     * subclass of a trigger type selects no frequency radio.
     */
    public void setTaskTriggerData(TaskTriggerData taskTriggerData) {
        if (taskTriggerData != null) {
            if (taskTriggerData.getClass() == TaskTriggerDataNow.class) {
                _runNowRadio.setValue(true);
            }else {
                _scheduleRadio.setValue(true);
                if (taskTriggerData.getClass() == TaskTriggerDataOnce.class) {
                    _onceRadio.setValue(true);
                } else if (taskTriggerData.getClass() == TaskTriggerDataDaily.class) {
                    _dailyRadio.setValue(true);
                } else if (taskTriggerData.getClass() == TaskTriggerDataWeekly.class) {
                    _weeklyRadio.setValue(true);
                } else if (taskTriggerData.getClass() == TaskTriggerDataMonthly.class) {
                    _monthlyRadio.setValue(true);
                }

                _scheduleSettingFieldSet.setVisible(true);
                _scheduleSettingFieldSet.layout();

            }

        }
        // The box is rebuilt after the radios are set so its type matches the trigger before
        // setTriggerData is called on it.
        createSchedulerSelection();
        if (taskTriggerData != null && TaskTriggerDataNow.class != taskTriggerData.getClass()) {
			_schedulerSettingBox.setTriggerData(taskTriggerData);
		}
    }

    public void revert() {
        _schedulerSettingBox.revert();
    }

    /**
     * Settings box fields are validated only in schedule mode; in run-now mode only the frequency
     * selection is checked.
     */
    public boolean checkFields() {
        if (_radioGroupScheduler.getValue() == null) {
            MessageBox.alert(AppGlobal.getConstants().warning(),
                    AppGlobal.getMessages().please_select_schedule_type(), null);
            return false;
        }

        if (_scheduleRadio == _runningModeRadioGroup.getValue()){
            return _schedulerSettingBox.checkFields();
        }
        return true;
    }

    /**
     * Run now returns the shared NOW trigger; otherwise the current settings box builds the
     * trigger.
     */
    public TaskTriggerData getTriggerData() {
        if (_runNowRadio == _runningModeRadioGroup.getValue()){
            return TaskTriggerData.NOW;
        }
        return _schedulerSettingBox.getTriggerData();
    }
}
