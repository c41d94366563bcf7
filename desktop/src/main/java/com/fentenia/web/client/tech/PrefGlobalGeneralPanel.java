/*
 * Edits the customer-wide default priority. The constructor fills a combo with the four priority
 * levels 0 to 3, labelled through AppGlobal.getPriorityLabel, and selects the level that matches
 * the stored default from AppGlobal.getPrefCustomer(). applySettings reads the selection, writes
 * it into the customer general preferences and submits that section through applyGlobalSettings.
 * It does nothing when no level is selected.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;

public class PrefGlobalGeneralPanel extends PrefPanel {
	/**
	 * Each entry holds a short priority level as its value, and the value of the selected entry is
	 * what applySettings saves.
	 */
	SimpleComboBox2<Short> defaultPriorityCombo;
	
	public PrefGlobalGeneralPanel() {
		

		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Style.Scroll.AUTO);
		 
		
		FieldSet defaultPriorityFieldSet = new FieldSet();
		defaultPriorityFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelDefaultPriority());
		defaultPriorityFieldSet.setStyleAttribute("margin", "10px"); //$NON-NLS-1$ //$NON-NLS-2$
		
		FormLayout frmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		frmLayout.setLabelWidth(180);
		frmLayout.setDefaultWidth(250);
		defaultPriorityFieldSet.setLayout(frmLayout);	
		
		
		defaultPriorityCombo = new SimpleComboBox2<Short>();
		defaultPriorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelDefaultPriority());
		String displayField = "priority"; //$NON-NLS-1$
		defaultPriorityCombo.setDisplayField(displayField);
		defaultPriorityCombo.setForceSelection(true);
		 ListStore<SimpleComboStore<Short>> store = new ListStore<SimpleComboStore<Short>>();
		 
		 SimpleComboStore<Short> lowPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 0), (short) 0,displayField);
		 store.add(lowPriority);
		 
		 SimpleComboStore<Short> mediumPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 1), (short) 1,displayField);
		 store.add(mediumPriority);
		 
		 SimpleComboStore<Short> highPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 2), (short) 2,displayField);
		 store.add(highPriority);

		 SimpleComboStore<Short> urgentPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 3), (short) 3,displayField);
		 store.add(urgentPriority);

		 defaultPriorityCombo.setStore(store);
		 
		 short defaultPriority = AppGlobal.getPrefCustomer().getPrefGeneral().getDefaultPriority();
		 
			int n = defaultPriorityCombo.getStore().getCount();
			
		// Selects the entry whose level equals the stored default; a stored 2 selects the third
		// entry. A stored value outside 0 to 3 leaves the combo with no selection.
		for (int i =0; i<n; i++) {
			SimpleComboStore<Short> s = defaultPriorityCombo
				.getStore().getAt(i);
			short priority = s.getValue();
			if(defaultPriority == priority){
				defaultPriorityCombo.setValue(s);
				break;
			}

		}
		
		
		
		
		defaultPriorityFieldSet.add(defaultPriorityCombo);
		add(defaultPriorityFieldSet);
	}
	@Override
	public void applySettings() {
		
		short priority  = getDefaultPriority();
		// -1 is the no-selection marker from getDefaultPriority. Real levels are 0 to 3, so the
		// marker cannot clash with one, and the preferences stay unchanged.
		if(priority == -1){
			return;
		}
		AppGlobal.getPrefCustomer().getPrefGeneral().setDefaultPriority(priority);
		
		applyGlobalSettings(PrefGlobal.PREF_GENERAL);

		
	}
	

	 /**
	  * Returns the selected level, or -1 when nothing is selected; the stored Short is unboxed on
	  * return.
	  */
	 private short getDefaultPriority(){
	    	
	    	SimpleComboStore<Short>  s = defaultPriorityCombo.getValue();
	    	
	    	if(s == null){
	    		return -1;
	    	}
	    	
	    	return s.getValue();
	  
	 }
}
