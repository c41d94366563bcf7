/*
 * Builds a multipart POST form that defines a script-based alert for one agent. It collects a
 * name, an optional description, a script file, a comparison of the script's output against a
 * threshold, the alert message, how often to run the script, and whether to apply it to all
 * agents. validate checks the required fields in turn, getConfig copies the field values plus the
 * agent ID and the stored file ID into an AlertScriptModel, and commit sends that model to the
 * alert service. Subclasses decide what happens on a true or false answer, and the file ID is
 * supplied from outside through setFileId.
 */
package com.allarel.web.client.alert;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.common.AlertScriptModel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.SpinnerField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.AppGlobal;

public abstract class AlertScriptPanel extends FormPanel {
    private long _agentId;

    private TextField<String> _nameField;

    private TextArea _descriptionArea;

    private FileUploadField _scriptFileField;

    private SimpleComboBox2<Short> _comparatorField;

    private SpinnerField _valueField;

    private TextArea _msgArea;

    private SpinnerField _intervalInMinutesField;

    /**
     * Set only through setFileId. It stays null until then and is copied as is into the model.
     */
    private String _fileId;

    private CheckBox _applyToAllCheckBox;

    public AlertScriptPanel(long agentId) {
        _agentId = agentId;
        init();
    }

    private void init() {
        // The form posts as multipart, as file uploads need, to an upload address relative to the
        // host page.
        setAction(GWT.getHostPageBaseURL() + "alert-script-upload.hd");
        setMethod(Method.POST);
        setEncoding(Encoding.MULTIPART);
        setHeaderVisible(false);
        setBodyBorder(false);

        _nameField = new TextField<String>();
        _nameField.setFieldLabel(AppGlobal.getAppConstants().name());
        _nameField.setAllowBlank(false);
        add(_nameField);

        _descriptionArea = new TextArea();
        _descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
        _descriptionArea.setWidth(200);
        add(_descriptionArea);

        _scriptFileField = new FileUploadField();
        _scriptFileField.setFieldLabel("Script file");
        _scriptFileField.setAllowBlank(false);
        _scriptFileField.setName("script");
        add(_scriptFileField);

        HorizontalPanel panel = new HorizontalPanel();
        _comparatorField = new SimpleComboBox2<Short>();
        // Comparator codes 1 to 4 stand for >, <=, = and !=. The code, not the symbol, goes into
        // the model, and the default is 1.
        _comparatorField.add((short) 1, ">");
        _comparatorField.add((short) 2, "<=");
        _comparatorField.add((short) 3, "=");
        _comparatorField.add((short) 4,
                "!=");
        _comparatorField.setSimpleValue((short) 1);
        _comparatorField.setEditable(false);
        _comparatorField.setWidth(55);

        _valueField = new SpinnerField();
        // The threshold starts at 0.
        _valueField.setValue(0);
        _valueField.setAllowBlank(false);

        panel.add((Widget) _comparatorField);
        panel.add((Widget) _valueField);
        AdapterField criteriaSet = new AdapterField(panel);
        criteriaSet.setFieldLabel("Alert when script's output ");
        add(criteriaSet);

        _msgArea = new TextArea();
        _msgArea.setFieldLabel("Alert message");
        _msgArea.setWidth(200);
        _msgArea.setAllowBlank(false);
        // The empty text is only a hint shown while the area is empty and is never read as a
        // value.
        _msgArea.setEmptyText("You can use $result token for script output and $threshold for the threshold value. ");
        add(_msgArea);

        _intervalInMinutesField = new SpinnerField();
        _intervalInMinutesField.setFieldLabel("Execution interval (minutes)");
        // The default execution interval is 30 minutes.
        _intervalInMinutesField.setValue(30);
        _intervalInMinutesField.setAllowBlank(false);
        add(_intervalInMinutesField);

        _applyToAllCheckBox = new CheckBox();
        _applyToAllCheckBox.setFieldLabel("");
        _applyToAllCheckBox.setLabelSeparator(" ");
        _applyToAllCheckBox.setBoxLabel("Apply to all agents");
        add(_applyToAllCheckBox);

        setLabelWidth(200);
    }

    /**
     * Stops at the first invalid field. The description, comparator and check box are not checked
     * here.
     */
    public boolean validate() {
        if (!_nameField.validate())
            return false;

        if (!_scriptFileField.validate())
            return false;

        if (!_valueField.validate())
            return false;

        if (!_msgArea.validate())
            return false;

        if (!_intervalInMinutesField.validate())
            return false;

        return true;
    }

    /**
     * Relies on validate having passed, because the spinner values are unboxed with intValue,
     * which throws if a spinner is empty.
     */
    public AlertScriptModel getConfig() {
        AlertScriptModel config = new AlertScriptModel();
        config.setAgentId(_agentId);
        config.setName(_nameField.getValue());
        config.setDescription(_descriptionArea.getValue());
        config.setScriptFile(_scriptFileField.getValue());
        config.setFileId(_fileId);
        config.setComparator(_comparatorField.getSimpleValue().shortValue());
        config.setValue(_valueField.getValue().intValue());
        config.setAlertMessage(_msgArea.getValue());
        config.setIntervalInMinutes(_intervalInMinutesField.getValue().intValue());
        config.setApplyToAll(_applyToAllCheckBox.getValue());
        return config;
    }

    /**
     * Does nothing when validation fails. Otherwise a true answer calls onCommitSuccess and a
     * false one calls onCommitFailed.
     */
    public void commit() {
        if (validate()) {
            AlertScriptModel config = getConfig();
            ServiceProvider.getInstance().getAlertService().addAlertScript(config,
                    new LogoutCallback<Boolean>() {

                        public void doSuccess(Boolean result) {
                            if (result) {
                                onCommitSuccess();
                            } else {
                                onCommitFailed();
                            }

                        }
                    });
        }
    }

    public abstract void onCommitSuccess();

    public abstract void onCommitFailed();

    /**
     * Stores the ID that getConfig puts into the next model it builds.
     */
    public void setFileId(String fileId) {
        _fileId = fileId;
    }

}
