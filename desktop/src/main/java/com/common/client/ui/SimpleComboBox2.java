/*
 * Combo box of SimpleComboStore entries, each pairing a value with a display label. add builds the
 * store on first use, and the simple value methods translate between entries and raw values.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

public class SimpleComboBox2<T> extends ComboBox<SimpleComboStore<T>> {
	public SimpleComboBox2() {
		super();
		
		// TriggerAction.ALL shows every entry when the trigger is clicked rather than filtering by
		// the typed text.
		setTriggerAction(TriggerAction.ALL);
		setDisplayField(SimpleComboStore.DEFAULT_DISPLAY_FIELD);
	}
	
	public void add(T value, String label) {
		SimpleComboStore<T> s = new SimpleComboStore<T>(label, value);
		if (store == null) {
			store = new ListStore<SimpleComboStore<T>>();
			setStore(store);
		}
		
		store.add(s);
	}
	
	public T getSimpleValue() {
		SimpleComboStore<T> s = getValue();
		if (s != null)
			return s.getValue();
		
		return null;
	}
	
	public void setSimpleValue(T value) {
		if (store == null)
			return;
		
		int n = store.getCount();
		for (int i=0; i<n; i++) {
			// The first entry whose value equals the argument is selected. With no match the
			// selection is unchanged, and before the first add nothing happens.
			if (store.getAt(i).getValue().equals(value)) {
				setValue(store.getAt(i));
				break;
			}
				
		}
	}
}
