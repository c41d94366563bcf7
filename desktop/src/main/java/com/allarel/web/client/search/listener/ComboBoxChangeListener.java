/*
 * Shows or hides a label and a companion component together, based on the combo box's current
 * value. For a SimpleComboBox it reads the plain value; for other combo boxes it reads the
 * selected model's value-field property.
 */
package com.allarel.web.client.search.listener;

import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;

public class ComboBoxChangeListener implements Listener<FieldEvent> {
	private Component _hideConditionCmp;
	private LabelField _hideLabelField;
	private ComboBox _comboBox;

	public ComboBoxChangeListener(LabelField hideLabelField,
			Component hideConditionCmp, ComboBox comboBox) {
		_hideLabelField = hideLabelField;
		_hideConditionCmp = hideConditionCmp;
		_comboBox = comboBox;
	}

	private String getComboBoxValue() {
		// With no combo box the value is null, so the case-insensitive comparison in handleEvent
		// fails and both components are hidden.
		if (_comboBox == null)
			return null;

		if (_comboBox instanceof SimpleComboBox) {
			return ((SimpleComboBox) _comboBox).getSimpleValue().toString();
		} else {
			// The value field names the model property to read; for example, value field "op" and
			// a model with op="between" yield "between".
			String valueField = _comboBox.getValueField();
			return (String) _comboBox.getValue().get(valueField);
		}
	}

	// Shows the second condition only when "between" is selected
	public void handleEvent(FieldEvent event) {
		if (_hideConditionCmp == null || _hideLabelField == null)
			return;

		if ("between".equalsIgnoreCase(getComboBoxValue())) {
			_hideLabelField.setVisible(true);
			_hideConditionCmp.setVisible(true);
		} else {
			_hideLabelField.setVisible(false);
			_hideConditionCmp.setVisible(false);

		}

	}

}
