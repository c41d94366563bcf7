/*
 * Builds an alert-settings form as five headed field sets (email, agent status, inventory,
 * performance, behavior) and converts it to and from an AlertSettings object. The constructor
 * calls buildUI, which creates the widgets in initFields, wires checkbox Change listeners while
 * building each field set, then fills the form through setFieldStatus. Those listeners keep each
 * input enabled only while its checkbox is ticked, and setFieldStatus fires Change events so the
 * listeners run after loading. Callers check validateFields before reading the form back with
 * getAlertSettings, which turns the long-off threshold into milliseconds by the chosen unit.
 */
package com.allarel.web.client.alert;

import com.allarel.alert.AlertSettings;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.ConvertUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class AlertSettingPanel extends ContentPanel {
    /**
     * Only stored and returned through getAgent and setAgent; nothing else in this panel reads it.
     */
    private AgentInfo _agent;
    private CheckBox _agentEmailAlert;
    private CheckBox _needOnLineOffLineAlert;
    private CheckBox _offLongTimeAlert;
    private CheckBox _hardwareChangedAlert;
    private CheckBox _softwareChangedAlert;
    private CheckBox _lowerHarddiskSpaceAlert;
    private CheckBox _cdInsertAlert;
    
    private NumberField _longOffThresholdField = new NumberField();
    /**
     * Unit codes 0, 1 and 2 are the ones both threshold converters switch on.
     */
    private MapComboBox<Short> _units = new MapComboBox<Short>();
    private NumberField _harddiskSpaceField = new NumberField();
    private TextField<String> _emailField = new TextField<String>();
    

    /**
     * Null input returns at once, so the defaults from initFields stay in place, as with the
     * no-argument constructor.
     */
    private void setFieldStatus(AlertSettings alertSettings) {
        if (alertSettings == null) {
            return;
        }
        
        _agentEmailAlert.setValue(alertSettings.isEmailSendEnabled());
        _emailField.setValue(alertSettings.getAlertMail());
        _needOnLineOffLineAlert.setValue(alertSettings.isAgentStatusAlertEnabled());
        _offLongTimeAlert.setValue(alertSettings.isAgentLongOffAlertEnabled());
        _longOffThresholdField.setValue(getThresholdValueFromMillisecond(alertSettings.getLongOffThreshold(), alertSettings.getAgentOffThresholdUnit())); 
        _units.setSelectedValue(alertSettings.getAgentOffThresholdUnit());
        
        
        // The Change events fired below rerun the checkbox listeners, which set the enabled state
        // of these fields again from their own checkboxes.
        _longOffThresholdField.setEnabled(alertSettings.isAgentStatusAlertEnabled());
        _units.setEnabled(alertSettings.isAgentStatusAlertEnabled());
        
        _lowerHarddiskSpaceAlert.setValue(alertSettings.isLowHarddiskSpaceAlertEnabled());
        _harddiskSpaceField.setValue(alertSettings.getLowHarddiskSpaceThreshold());
        _harddiskSpaceField.setEnabled(alertSettings.isLowHarddiskSpaceAlertEnabled());
        _hardwareChangedAlert.setValue(alertSettings.isHardwareChangesAlertEnabled());
        _softwareChangedAlert.setValue(alertSettings.isSoftwareChangesAlertEnabled());
        _cdInsertAlert.setValue(alertSettings.isCdInsertedAlertEnabled());
        
        // Let the change listeners update the dependent fields
        fireCheckBoxEvent(_agentEmailAlert);
        fireCheckBoxEvent(_needOnLineOffLineAlert);
        fireCheckBoxEvent(_offLongTimeAlert);
        fireCheckBoxEvent(_hardwareChangedAlert);
        fireCheckBoxEvent(_softwareChangedAlert);
        fireCheckBoxEvent(_lowerHarddiskSpaceAlert);
        fireCheckBoxEvent(_cdInsertAlert);
    }

    /**
     * Builds the FieldEvent with the checkbox as its source, in the same form the listeners
     * receive from user clicks.
     */
    private void fireCheckBoxEvent(CheckBox chx) {
        chx.fireEvent(Events.Change, new FieldEvent(chx));
    }

    /**
     * Must run before the create methods, since they add listeners to the checkboxes made here;
     * the input fields start disabled with defaults until setFieldStatus or a checkbox enables
     * them.
     */
    private void initFields() {
        _agentEmailAlert = createCheckBox(AppGlobal.getConstants().send_alert_info_to_email());
        _needOnLineOffLineAlert = createCheckBox(AppGlobal.getConstants().alert_when_agent_goes_online_or_offline());
        _offLongTimeAlert = createCheckBox(AppGlobal.getConstants().alert_when_off_time_more_than());
        _hardwareChangedAlert = createCheckBox(AppGlobal.getConstants().alert_when_hardware_changed());
        _softwareChangedAlert = createCheckBox(AppGlobal.getConstants().alert_when_software_changed());
        _lowerHarddiskSpaceAlert = createCheckBox(AppGlobal.getConstants().alert_when_free_hard_disk_space_lower_than());
        _cdInsertAlert = createCheckBox(AppGlobal.getConstants().alert_when_cd_inserted());
        
        _emailField.setEnabled(false);
        _emailField.setWidth(200);
        // A blank address fails validate, so validateEmailField can read the value without an
        // empty string reaching the '@' count.
        _emailField.setAllowBlank(false);
        
        // getAlertSettings casts this field's value to Long, which relies on this editor type.
        _longOffThresholdField.setPropertyEditorType(Long.class);
        _longOffThresholdField.setWidth(100);
        _longOffThresholdField.setAllowDecimals(false);
        _longOffThresholdField.setAllowNegative(false);
        _longOffThresholdField.setAllowBlank(false);
        _longOffThresholdField.setFieldLabel(AppGlobal.getConstants().threshold_value());
        _longOffThresholdField.setEnabled(false);
        _longOffThresholdField.setValue(10);
        // Together with no decimals and no negatives this limits the threshold to whole numbers of
        // at least 1.
        _longOffThresholdField.setMinValue(1);
        
        // The codes given here are the ones handled by the converters: 0 minutes, 1 hours, 2 days.
        _units.addContent((short)0, AppGlobal.getConstants().min());
        _units.addContent((short)1, AppGlobal.getConstants().hour()); 
        _units.addContent((short)2, AppGlobal.getConstants().day());
        _units.setWidth(60);
        // Keeps the combo on one of the three listed entries, so a typed unit outside them is not
        // kept.
        _units.setForceSelection(true);
        _units.setSelectedValue((short)0);
        _units.setEnabled(false);
        
        
        // getAlertSettings casts this value to Integer, which relies on this editor type; with the
        // minimum and maximum set below it accepts whole percentages from 1 to 100.
        _harddiskSpaceField.setPropertyEditorType(Integer.class);
        _harddiskSpaceField.setAllowNegative(false);
        _harddiskSpaceField.setMaxValue(100);
        _harddiskSpaceField.setAllowDecimals(false);
        _harddiskSpaceField.setAllowBlank(false);
        _harddiskSpaceField.setWidth(100);
        _harddiskSpaceField.setEnabled(false);
        _harddiskSpaceField.setValue(10);
        _harddiskSpaceField.setMinValue(1);
    }
    
    private FieldSet createFieldSet(String heading) {
        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeadingHtml(heading);
        FormLayout layout = new FormLayout();
        layout.setHideLabels(true);
        fieldSet.setLayout(layout);
        fieldSet.setWidth(550);
        return fieldSet;
    }
    
    private CheckBox createCheckBox(String boxLabel) {
        CheckBox cbx  = new CheckBox();
        cbx.setBoxLabel(boxLabel);
        cbx.setHideLabel(true);
        cbx.setWidth(300);
        return cbx;
    }
    
    /**
     * Picks the ConvertUtils method by unit code; for example 3 with unit 1 goes to
     * convertHourToMillisecond(3). Any code other than 0, 1 or 2 gives 0.
     */
    private Long convertThresholdValueToMillisecond(long value, short unit) {
        switch (unit) {
            case 0:
                return ConvertUtils.convertMinuteToMillisecond(value);
            case 1:
                return ConvertUtils.convertHourToMillisecond(value);
            case 2:
                return ConvertUtils.convertDayToMillisecond(value);
            default:
                return 0l;
        }
    }
    
    /**
     * Reverse of convertThresholdValueToMillisecond with the same code mapping and the same 0
     * result for unknown codes.
     */
    private Long getThresholdValueFromMillisecond(long value, short unit) {
        switch (unit) {
            case 0:
                return ConvertUtils.convertMillisecondToMinute(value);
            case 1:
                return ConvertUtils.convertMillisecondToHour(value);
            case 2:
                return ConvertUtils.convertMillisecondToDay(value);
            default:
                return 0l;
        }
    }
    
    private FieldSet createEmailFieldSet() {
        FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().email());
        
        _agentEmailAlert.addListener(Events.Change, new Listener<FieldEvent>() {
            @Override
            public void handleEvent(FieldEvent event) {
                if (_agentEmailAlert.getValue()) {
                    _emailField.setEnabled(true);
                } else {
                    // clearInvalid removes any error mark left from an earlier failed check, since
                    // a disabled field is skipped by validateFields.
                    _emailField.setEnabled(false);
                    _emailField.clearInvalid();
                }
            }
        });
        
        MultiField<Field> field = new MultiField<Field>();
        field.setSpacing(3);
        field.add(_agentEmailAlert);
        field.add(_emailField);
        fieldSet.add(field);
        return fieldSet;
    }
    
    private FieldSet createAgentStatusFieldSet() {
        FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().agent_status());
        
        MultiField<Field> field = new MultiField<Field>();
        field.setSpacing(3);
        field.add(_offLongTimeAlert);
        field.add(_longOffThresholdField);
        field.add(_units);
        // The threshold and the unit are switched on and off together, following only this
        // checkbox and not the online/offline checkbox.
        _offLongTimeAlert.addListener(Events.Change, new Listener<FieldEvent>() {
            @Override
            public void handleEvent(FieldEvent event) {
                _longOffThresholdField.setEnabled(_offLongTimeAlert.getValue());
                _units.setEnabled(_offLongTimeAlert.getValue());
                if (!_offLongTimeAlert.getValue()) {
                    _longOffThresholdField.clearInvalid();
                }
            }
        });
        
        fieldSet.add(_needOnLineOffLineAlert);
        fieldSet.add(field);
        return fieldSet;
    }
    
    private FieldSet createInventoryFieldSet() {
        FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().inventory());
        
        fieldSet.add(_hardwareChangedAlert);
        fieldSet.add(_softwareChangedAlert);
        return fieldSet;
    }
    
    private FieldSet createPerformanceFieldSet() {
        FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().performance());
        
        MultiField<Field> harddiskSettingfield = new MultiField<Field>();
        // The style name is expected to be defined in the application's CSS.
        harddiskSettingfield.setStyleName("alert-setting-harddisk-field-margin-bottom");
        harddiskSettingfield.add(_lowerHarddiskSpaceAlert);
        harddiskSettingfield.add(_lowerHarddiskSpaceAlert);
        harddiskSettingfield.add(_harddiskSpaceField);
        harddiskSettingfield.add(new LabelField("%"));
        _lowerHarddiskSpaceAlert.addListener(Events.Change, new Listener<FieldEvent>() {
            @Override
            public void handleEvent(FieldEvent event) {
                _harddiskSpaceField.setEnabled(_lowerHarddiskSpaceAlert.getValue());
                if (!_lowerHarddiskSpaceAlert.getValue()) {
                    _harddiskSpaceField.clearInvalid();
                }
            }
        });
        
        fieldSet.add(harddiskSettingfield);
        
        return fieldSet;
    }
    
    private FieldSet createBehaviorFieldSet() {
        FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().behavior());
        
        fieldSet.add(_cdInsertAlert);
        return fieldSet;
    }
    
    /**
     * Delegates with null, so setFieldStatus leaves the initFields defaults in the form.
     */
    public AlertSettingPanel() {
        this(null);
    }
    
    /**
     * Field sets are added in display order; setFieldStatus comes last because it fires events the
     * create methods' listeners must already handle.
     */
    private void buildUI(AlertSettings alertSettings) {
        initFields();
        add(createEmailFieldSet());
        add(createAgentStatusFieldSet());
        add(createInventoryFieldSet());
        add(createPerformanceFieldSet());
        add(createBehaviorFieldSet());
        
        setFieldStatus(alertSettings);
    }
    
    /**
     * Form layout is set before buildUI adds the field sets.
     */
    public AlertSettingPanel(AlertSettings alertSettings) {
        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTO);
        setLayout(new FormLayout());

        buildUI(alertSettings);
        setBodyStyle("padding:10px");
    }

    private boolean validateEmailField() {
        if (!_emailField.validate()) {
            return false;
        }
        
        String mail = _emailField.getValue();
        int count = 0;
        for (char c : mail.toCharArray()) {
            if ('@' == c) {
                count++;
            }
        }
        
        if (count != 1) {
            _emailField.markInvalid(AppGlobal.getMessages().wrong_email());
            return false;
        }
        
        return true;
    }
    
    private boolean validateLonfOffThresholdField() {
        return _longOffThresholdField.validate();
    }
    
    private boolean validateHarddiskSpaceField() {
        return _harddiskSpaceField.validate();
    }
    
    /**
     * A section is checked only when its checkbox is ticked, and checking stops at the first
     * failure, so later sections are not marked in the same pass.
     */
    public boolean validateFields() {
        if (_agentEmailAlert.getValue() && !validateEmailField()) {
            return false;
        }
        
        if (_offLongTimeAlert.getValue() && !validateLonfOffThresholdField()) {
            return false;
        }
        
        if (_lowerHarddiskSpaceAlert.getValue() && !validateHarddiskSpaceField()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads every control whether enabled or not, so disabled inputs still carry their shown
     * values into the result.
     */
    public AlertSettings getAlertSettings() {
        AlertSettings alertSettings = new AlertSettings();
        alertSettings.setEmailSendEnabled(_agentEmailAlert.getValue());
        alertSettings.setAlertMail(_emailField.getValue());
        alertSettings.setAgentStatusAlertEnabled(_needOnLineOffLineAlert.getValue());
        alertSettings.setAgentLongOffAlertEnabled(_offLongTimeAlert.getValue());
        
        // When the field is empty the threshold setter is not called and the AlertSettings default
        // stays.
        if (_longOffThresholdField.getValue() != null) {
            alertSettings.setLongOffThreshold(convertThresholdValueToMillisecond((Long) _longOffThresholdField.getValue(), _units.getSelectedValue()));
        }            
        
        alertSettings.setAgentOffThresholdUnit(_units.getSelectedValue());
        alertSettings.setHardwareChangesAlertEnabled(_hardwareChangedAlert.getValue());
        alertSettings.setSoftwareChangesAlertEnabled(_softwareChangedAlert.getValue());
        alertSettings.setLowHarddiskSpaceAlertEnabled(_lowerHarddiskSpaceAlert.getValue());
        
        if (_harddiskSpaceField.getValue() != null) {
            alertSettings.setLowHarddiskSpaceThreshold((Integer) _harddiskSpaceField.getValue());
        }
        
        alertSettings.setCdInsertedAlertEnabled(_cdInsertAlert.getValue());
        return alertSettings;
    }
    
    /**
     * Same path as the constructor, including the early return on null and the fired Change
     * events.
     */
    public void setAlertSettings(AlertSettings alertSettings) {
        setFieldStatus(alertSettings);
    }
    
    public AgentInfo getAgent() {
        return _agent;
    }

    public void setAgent(AgentInfo agent) {
        this._agent = agent;
    }
}
