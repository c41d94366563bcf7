/*
 * Container that tracks the check boxes added to it and, when single selection is on, makes them
 * behave like a radio group by unchecking the others on each click. Listeners are attached in
 * onRender, so setSingleSelection and the adds must happen before the container is rendered.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.google.gwt.user.client.Element;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxGroupSimulator extends LayoutContainer{
	
	private List<CheckBox> _checkBoxes = new ArrayList<CheckBox>();
	private boolean _singleSelection = false;
	
	public void setSingleSelection(boolean singleSelection){
		_singleSelection = singleSelection;
	}
	
	protected void onRender(Element target, int index){
		super.onRender(target, index);
		
		// Boxes added after rendering get no click listener and are not kept exclusive.
		if (_singleSelection){			
			for (final CheckBox checkBox : _checkBoxes){
				if (checkBox != null){
					checkBox.addListener(Events.OnClick, new Listener<FieldEvent>(){
					
						public void handleEvent(FieldEvent fieldEvent){
							CheckBox chk = (CheckBox)fieldEvent.getComponent();							
							clearSelectionExcept(chk);
						}						
					});
				}
			}
		}
	}
	
	public void clearSelection(){
		clearSelectionExcept(null);
	}
	
	/**
	 * A null argument unchecks every box; otherwise the given box is checked and all the others
	 * are unchecked.
	 */
	private void clearSelectionExcept(CheckBox checkBox){
		
		if (checkBox != null){
			checkBox.setValue(true);
		}
		
		for (CheckBox chk : _checkBoxes){
			if (checkBox!=null && checkBox==chk){
				continue;
			}
				chk.setValue(false);			
		}
	}
	
	public boolean add(CheckBox checkBox){
		if (checkBox != null){
			_checkBoxes.add(checkBox);
		}
		
		return super.add(checkBox);
	}
	
	/**
	 * Returns the first checked box in the order the boxes were added, or null if none is checked.
	 */
	public CheckBox getValue(){
		for (CheckBox chk : _checkBoxes){
			if (chk.getValue()){
				return chk;
			}
		}
		
		return null;
	}
	
	/**
	 * Only checks the matching box and leaves the others as they are; call clearSelection first to
	 * get an exclusive selection.
	 */
	public void setValue(CheckBox checkBox){
		for (CheckBox check : _checkBoxes){
			if (check == checkBox){
				check.setValue(true);
			}
		}
	}
	
	public List<CheckBox> getValues(){
		List<CheckBox> v = new ArrayList<CheckBox>();
		for (CheckBox chk : _checkBoxes){
			if (chk.getValue()){
				v.add(chk);
			}
		}
		
		return v;
	}
}
