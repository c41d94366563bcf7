/*
 * Model entry for a combo box that holds a typed value and its label. The label is also stored as
 * a model property under the display field name, "value" by default, so the combo can show it.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.data.BaseModel;

public class SimpleComboStore<T> extends BaseModel {
	private T _value;
	private String _label;
	
	public static final String DEFAULT_DISPLAY_FIELD = "value";
	
	public SimpleComboStore(String label, T value) {
		this(label, value, DEFAULT_DISPLAY_FIELD);
	}
	
	public SimpleComboStore(String label, T value, String displayField) {
		_label = label;
		_value = value;
		
		set(displayField, label);
	}
	
	public String getLabel() {
		return _label;
	}
	
	public T getValue() {
		return _value;
	}
	
	/**
	 * Two entries are equal when their values are equal and non-null; labels are not compared.
	 */
	public boolean equals(Object o) {
		if (o instanceof SimpleComboStore) {
			SimpleComboStore s = (SimpleComboStore) o;
			return s.getValue() != null && s.getValue().equals(getValue());
		}
		
		return false;
	}
}
