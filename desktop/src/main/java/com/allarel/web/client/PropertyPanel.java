/*
 * Collects a required name and a value of type T in two text fields, with OK and Cancel buttons
 * whose actions the caller supplies. validate trims the entries before running field validation,
 * and getName and getValue read the fields back.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;

/**
 * 属性面板。
 *
 */
public class PropertyPanel<T> extends FormPanel {

    private TextField<String> _nameField;

    private TextField<T> _valueField;

    private Button _okButton;

    private Button _cancelButton;

    public PropertyPanel(String name, T value) {
        setHeaderVisible(false);
        setFrame(true);
        init(name, value);
    }

    private void init(String name, T value) {
        _nameField = new TextField<String>();
        _nameField.setFieldLabel(AppGlobal.getConstants().name());
        _nameField.setAllowBlank(false);
        add(_nameField);

        _valueField = new TextField<T>();
        _valueField.setFieldLabel(AppGlobal.getConstants().value());
        _valueField.setAllowBlank(false);
        add(_valueField);

        setButtonAlign(Style.HorizontalAlignment.CENTER);

        _okButton = new Button(AppGlobal.getConstants().ok());
        addButton(_okButton);

        _cancelButton = new Button(AppGlobal.getConstants().cancel());
        addButton(_cancelButton);

        // A null argument leaves its field blank, which validate then rejects because blanks are
        // not allowed.
        if (name != null) {
            _nameField.setValue(name);
        }

        if (value != null) {
            _valueField.setValue(value);
        }
    }

    public String getName() {
        return _nameField.getValue();
    }

    public T getValue() {
        return _valueField.getValue();
    }

    public void setOKActioin(SelectionListener<ButtonEvent> okAction) {
        // Existing listeners are cleared first, so each call replaces the action instead of adding
        // another one.
        _okButton.removeAllListeners();
        _okButton.addSelectionListener(okAction);
    }

    public void setCancelAction(SelectionListener<ButtonEvent> cancelAction) {
        _cancelButton.removeAllListeners();
        _cancelButton.addSelectionListener(cancelAction);
    }

    public void setNameFieldEnabled(boolean enabled) {
        _nameField.setEnabled(enabled);
    }

    public void focusValueField() {
        // Selecting on focus lets the user overwrite the existing value simply by typing.
        _valueField.setSelectOnFocus(true);
        _valueField.focus();
    }

    public boolean validate() {
        // Trimming before validation turns an all-space entry into a blank one, so it fails the
        // allowBlank check.
        if (_nameField.getValue() != null) {
            _nameField.setValue(_nameField.getValue().trim());
        }

        T t = _valueField.getValue();
        // Only String values are trimmed; values of other types pass through unchanged.
        if (t instanceof String) {
            _valueField.setValue((T) ((String) t).trim());
        }

        // Both fields are validated before the results are combined, so each one gets marked even
        // when the first fails.
        boolean b1 = _nameField.validate();
        boolean b2 = _valueField.validate();
        return b1 && b2;
    }
}
