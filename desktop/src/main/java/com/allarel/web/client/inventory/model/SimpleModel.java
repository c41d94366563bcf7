/*
 * Pairs a display string with a typed value. Only the display string is stored as a model property
 * under KEY, while the value is held in a field for getValue.
 */
package com.allarel.web.client.inventory.model;

import com.extjs.gxt.ui.client.data.BaseModel;

public class SimpleModel<T> extends BaseModel {
	public static final String KEY = "key";
	
	private String _displayValue;
    private T _value;
    
    public SimpleModel(String displayValue, T value) {
    	_displayValue = displayValue;
    	_value = value;
    	set(KEY, displayValue);    	
    }
    
    public T getValue() {
    	return _value;
    }
    
    public String getDisplayValue() {
    	return _displayValue;
    }
}
