/*
 * Base for the operator drop-downs. Each subclass fills _contents with operator keys and
 * _displayContents with their localized labels in the same order, so a selected index maps
 * straight back to a key. The box is read-only and forces a selection from the list.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ConditionComboBoxField extends SimpleComboBox<String>
{
	protected List<String> _contents = new ArrayList<String>();
	protected List<String> _displayContents = new LinkedList<String>();;

	public  ConditionComboBoxField()
	{
       setTriggerAction(ComboBox.TriggerAction.ALL);
       setWidth(124);
       setEmptyText(AppGlobal.getConstants().compare_initial_value());
       setForceSelection(true);
       setEditable(false);
	}

	/**
	 * Returns the operator key at the selected index, or null when nothing is selected (index -1)
	 * or when no operators were loaded.
	 */
	public String getSelectedValue(){

        if(_contents.size() > 0 && getSelectedIndex()>-1){
        	return _contents.get(getSelectedIndex());
        }
        
        return null;
      
	}

	/**
	 * Selects an operator by its position. The index must exist in _displayContents, or the list
	 * lookup throws.
	 */
	public void setDisplayText(int index){
		setSimpleValue(_displayContents.get(index));
	}
}
