/*
 * Preference form for end-user appearance: a startup-tab combo and a vertical checkbox group that
 * chooses which ticket columns show. Both controls are filled from the personal preferences in
 * AppGlobal. Any missing startup-tab or column object is first created in those preferences, so
 * later writes have a target. applySettings reads the controls back, writes the chosen tab key and
 * column keys into the same preference objects, and then sends them through applyPersonalSettings
 * for the appearance section.
 */
package com.fentenia.web.client.edusr;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefEndUser;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.SimpleCheckBox;

import java.util.List;

public class PrefAppearancePanel extends PrefPanel {
	
	private SimpleComboBox2<String> tabCombo;
	CheckBoxGroup ticketColumnGroup;
	/**
	 * Property name under which each combo entry keeps its label; the combo displays this
	 * property.
	 */
	private static final String displayField = "tab";
	
	public PrefAppearancePanel() {
		
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Style.Scroll.AUTO);
	
		FieldSet tabFieldSet = new FieldSet();
		tabFieldSet.setStyleAttribute("margin", "10px");
		tabFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelStartupTab());
		FormLayout tabFrmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		tabFrmLayout.setLabelWidth(120);
		tabFrmLayout.setDefaultWidth(250);
		tabFieldSet.setLayout(tabFrmLayout);
		
		tabCombo=new SimpleComboBox2<String>();
		tabCombo.setFieldLabel(AppGlobal.getAppConstants().labelStartupTab());
		tabCombo.setDisplayField(displayField);
		// Forced selection limits the combo to the entries from getTabStore, so a chosen value is
		// one of the keys t_history, t_faq or t_profile that the tab set's startup logic checks.
		tabCombo.setForceSelection(true);
		tabCombo.setStore(getTabStore());
		PrefPersonal.PrefStartUpTab startUpTab = AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab();
		// A missing startup tab is replaced by a fresh end-user startup-tab object stored back
		// into the preferences, so applySettings can call setStartUpTab on it without a null
		// check.
		if(startUpTab == null){
			startUpTab = new PrefEndUser.PrefEndUserStartUpTab();
			AppGlobal.getPrefPersonal().getPrefAppearance().setStartupTab(startUpTab);
		}
		if(AppGlobal.getPrefPersonal()!=null && 
				AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab()!=null){
			// Preselects the entry whose value equals the saved key.
			tabCombo.setSimpleValue(AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().getStartUpTab());
		}
		else{
		tabCombo.setValue(tabCombo.getStore().getAt(0));
		}
		tabFieldSet.add((Widget) tabCombo);
		add(tabFieldSet);
		
		FieldSet columnsChkFieldSet = new FieldSet();
		columnsChkFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelTicketDisplayColumns());
		columnsChkFieldSet.setStyleAttribute("margin", "10px");
		FormLayout frmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		frmLayout.setLabelWidth(180);
		columnsChkFieldSet.setLayout(frmLayout);
		
		ticketColumnGroup = new CheckBoxGroup();
		ticketColumnGroup.setFieldLabel(AppGlobal.getAppConstants().labelTicketDisplayColumns());
		ticketColumnGroup.setOrientation(Style.Orientation.VERTICAL);
		PrefPersonal.PrefTicketColumns ticketCols = AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns();
		// Same idea for the column list: after this, applySettings can call setColumns directly.
		if(ticketCols == null){
			ticketCols = new PrefPersonal.PrefTicketColumns();
			AppGlobal.getPrefPersonal().getPrefAppearance().setTicketColumns(ticketCols);
		}
		
		// Each checkbox carries its column key as its value and starts checked when the saved
		// columns contain that key; the key, not the label, is what gets saved.
		SimpleCheckBox chkBox = new SimpleCheckBox("c_subject");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelSubject()); 
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_subject"));
		
		chkBox = new SimpleCheckBox("c_category");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCategory());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_category"));
		
		chkBox = new SimpleCheckBox("c_assign_to");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelAssignTo());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_assign_to"));
		
		chkBox = new SimpleCheckBox("c_status");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelStatus());    
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_status"));
		
		chkBox = new SimpleCheckBox("c_priority");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelPriority()); 
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_priority"));
		
		chkBox = new SimpleCheckBox("c_creator");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCreator()); 
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_creator"));
		
		chkBox = new SimpleCheckBox("c_create_date");
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCreateDate()); 
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_create_date"));
		
		columnsChkFieldSet.add(ticketColumnGroup);
		add(columnsChkFieldSet);	
		
		// The base panel's action buttons are set up last, after both field sets are in place.
		super.setActionButtons();
	}
	/**
	 * Entry order fixes the combo order: history, FAQs, profile. Each entry pairs a translated
	 * label with the key stored in preferences.
	 */
	protected ListStore<SimpleComboStore<String>> getTabStore(){
		ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
		
		SimpleComboStore<String> tabHistory = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabMyTickets(),
				"t_history", displayField);
		store.add(tabHistory);
		SimpleComboStore<String> tabFaq = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabFAQs(),
				"t_faq", displayField);
		store.add(tabFaq);
		SimpleComboStore<String> tabProfile = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().txtProfile(),
				"t_profile", displayField);
		store.add(tabProfile);
		
		return store;
	}
	@Override
	public void applySettings() {
		// Columns are checked first: if none is ticked, the user is alerted and nothing is saved,
		// not even a changed startup tab.
		String[] ticketColumns = getTicketColumns();
		if(ticketColumns==null){
			return;
		}
		String tab = getStartupTab();
		// With no combo selection, the saved startup tab stays as it was.
		if(tab != null){
			AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().setStartUpTab(tab);
		}
		AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns().setColumns(ticketColumns);
		// Only the appearance section is sent; the local preference objects were already updated
		// above.
		applyPersonalSettings(PrefPersonal.PREF_APPEARANCE);
	}
	
	@Override
	protected void applyCallback(){
	}
	
	private String[] getTicketColumns(){
		// getValues returns only the checked boxes, in group order. For example, with subject and
		// status ticked, the result is {"c_subject", "c_status"}.
		List<CheckBox> chks = ticketColumnGroup.getValues();
		if(chks==null || chks.size()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().columnRequired());
			return null;
		}
		
		String[] columns = new String[chks.size()];
		int count = chks.size();
		for(int i=0; i<count; i++){
			columns[i] = String.valueOf(((SimpleCheckBox)chks.get(i)).getSimpleValue());
		}
		return columns;
	}
	
	protected String getStartupTab(){
		@SuppressWarnings("unchecked")
		SimpleComboStore<String> selected = tabCombo.getValue();
		// Returns the key of the chosen entry, such as "t_faq", or null when nothing is selected.
		if(selected == null){
			return null;
		}
		return selected.getValue();
	}
	
}
