/*
 * Wraps a PowerSchemeSettingPanel in a fieldset so a power-management task can be edited. setTask
 * copies a TaskPowerScheme's monitor, hard disk and standby timeouts into the three combo boxes.
 * getTask reads the selections back into a new TaskPowerScheme named with the power management
 * label.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskPowerScheme;
import com.allarel.web.common.PowerScheme;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.user.client.ui.Widget;

public class PowerMgmtSettingPanel extends ActionSettingPanel {

    /**
     * Created along with the field, so the combo boxes already hold their defaults before setTask
     * runs.
     */
    private PowerSchemeSettingPanel _settingPanel = new PowerSchemeSettingPanel();

    public PowerMgmtSettingPanel() {
        setWidth(550);
        setHeight(440);
        setScrollMode(Style.Scroll.AUTOY);
        add(createSettingContent());
        layout();
    }

    public PowerMgmtSettingPanel(Task task) {
        this();
        setTask(task);
    }

    public void setTask(Task task) {
        // Any other task type, or null, is ignored, and the combo boxes keep their current values.
        if (task instanceof TaskPowerScheme) {
            TaskPowerScheme powerTask = (TaskPowerScheme) task;
            PowerScheme powerScheme = powerTask.getScheme();
            _settingPanel.getTurnOffMonitorComboBox().setSelectedValue(powerScheme.getCloseMonitorTimeout());
            _settingPanel.getTurnOffHardDiskComboBox().setSelectedValue(powerScheme.getCloseHardDiskTimeout());
            _settingPanel.getSystemStandByComboBox().setSelectedValue(powerScheme.getStandByTimeout());
        }
    }

    @Override
    public boolean checkFields() {
        return true;
    }

    private ContentPanel createSettingContent() {
        FormPanel panel = new FormPanel();
        panel.setBodyBorder(false);
        panel.setScrollMode(Style.Scroll.AUTOY);
        panel.setHeaderVisible(false);

        FieldSet settingField = new FieldSet();
        settingField.setHeadingHtml(AppGlobal.getConstants().power_management());
        settingField.setCollapsible(false);
        settingField.add((Widget) _settingPanel);
        panel.add((Widget) settingField);
        return panel;
    }

    /**
     * Builds a fresh PowerScheme on each call from the selected keys, which are minute counts,
     * with 0 meaning never.
     */
    public PowerScheme getPowerSchemeSetting() {
        PowerScheme powerScheme = new PowerScheme();
        powerScheme.setCloseHardDiskTimeout(_settingPanel.getTurnOffHardDiskComboBox().getSelectedValue());
        powerScheme.setCloseMonitorTimeout(_settingPanel.getTurnOffMonitorComboBox().getSelectedValue());
        powerScheme.setStandByTimeout(_settingPanel.getSystemStandByComboBox().getSelectedValue());
        return powerScheme;
    }

    @Override
    public Task getTask() {
        TaskPowerScheme task = new TaskPowerScheme();
        task.setScheme(getPowerSchemeSetting());
        task.setTaskName(AppGlobal.getConstants().power_management());
        return task;
    }


    @Override
    public int getW() {
        return 500;
    }

    @Override
    public int getH() {
        return 440;
    }


}
