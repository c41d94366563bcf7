/*
 * Builds the personal appearance preferences form: a combo that picks the startup tab, and two
 * vertical checkbox groups that pick which ticket and user columns to display. The constructor
 * reads the shared personal preferences from AppGlobal. Where the startup-tab, ticket-column or
 * user-column objects are missing, it creates empty ones and stores them back, then seeds each
 * control from them. applySettings later reads the controls, writes them into those same objects
 * and submits the appearance section through applyPersonalSettings. Nothing is written unless at
 * least one ticket column and one user column are checked.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.SimpleCheckBox;

import java.util.List;

@SuppressWarnings("unchecked")
public class PrefAppearancePanel extends PrefPanel {

	/**
	 * Holds one box per ticket column, each carrying its column key such as c_subject; the checked
	 * boxes become the ticket columns that applySettings saves.
	 */
	CheckBoxGroup ticketColumnGroup;
	/**
	 * Plays the same role as ticketColumnGroup for the user list, with keys running from c_name to
	 * c_register_date.
	 */
	CheckBoxGroup userColumnGroup;
	/**
	 * Its entries carry the tab keys built in getTabStore, and the key of the selected entry is
	 * what getStartupTab returns.
	 */
	private SimpleComboBox2<String> tabCombo;
	
	/**
	 * The same property name is used as the combo's display field and as the field name passed to
	 * every SimpleComboStore in getTabStore, so both sides refer to one property.
	 */
	private static final String TAB_DISPLAY_FIELD = "tab"; //$NON-NLS-1$
	/**
	 * Builds three field sets in order (startup tab, ticket columns, user columns) and adds them
	 * to this panel. As a side effect it fills in missing sections of the shared AppGlobal
	 * preference object.
	 */
	public PrefAppearancePanel() {
		
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Style.Scroll.AUTO);
		
		
		FieldSet tabFieldSet = new FieldSet();
		tabFieldSet.setStyleAttribute("margin", "10px"); //$NON-NLS-1$ //$NON-NLS-2$
		tabFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelStartupTab());
		
		FormLayout tabFrmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		tabFrmLayout.setLabelWidth(120);
		tabFrmLayout.setDefaultWidth(250);
		tabFieldSet.setLayout(tabFrmLayout);	
		
		
		tabCombo = new SimpleComboBox2<String>();
		tabCombo.setFieldLabel(AppGlobal.getAppConstants().labelStartupTab());
		
		tabCombo.setDisplayField(TAB_DISPLAY_FIELD);
		// With force selection the combo only takes a value from its list, so getStartupTab sees
		// one of the six store entries or null.
		tabCombo.setForceSelection(true);
		tabCombo.setStore(getTabStore());
		
		PrefPersonal.PrefStartUpTab startUpTab = AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab();
		
		// When the section is absent, a fresh technician startup-tab object is stored back, so
		// applySettings can call setStartUpTab on it without a null check.
		if(startUpTab == null){
			startUpTab = new PrefTechnician.PrefTechStartUpTab();
			AppGlobal.getPrefPersonal().getPrefAppearance().setStartupTab(startUpTab);
		}
		if(AppGlobal.getPrefPersonal() != null && AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab() != null){
			String tab = AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().getStartUpTab();
			int n = tabCombo.getStore().getCount();
			
			// Searches the store in order for the entry whose key equals the saved tab; a saved
			// t_report selects the third entry. A saved key that matches no entry, including null,
			// leaves the combo with no selection.
			for (int i =0; i<n; i++) {
				SimpleComboStore<String> s =  tabCombo.getStore().getAt(i);
				String t  = s.getValue();
				if(t.equals(tab)){
					tabCombo.setValue(s);
					break;
				}
			}
		}else {      
			tabCombo.setValue(tabCombo.getStore().getAt(0));     
		}      

		
		tabFieldSet.add(tabCombo);
		add(tabFieldSet);
		
		
		FieldSet columnsChkFieldSet = new FieldSet();
		columnsChkFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelTicketDisplayColumns());
		columnsChkFieldSet.setStyleAttribute("margin", "10px"); //$NON-NLS-1$ //$NON-NLS-2$
		
		FormLayout frmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		frmLayout.setLabelWidth(180);
		columnsChkFieldSet.setLayout(frmLayout);
		
		ticketColumnGroup = new CheckBoxGroup();
		ticketColumnGroup.setFieldLabel(AppGlobal.getAppConstants().labelTicketDisplayColumns());
		ticketColumnGroup.setOrientation(Style.Orientation.VERTICAL);
 
		PrefPersonal.PrefTicketColumns ticketCols = AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns();
		// Missing column sections are created and stored back for the same reason as the startup
		// tab: applySettings calls setColumns on them directly.
		if(ticketCols ==null){
			 ticketCols = new PrefPersonal.PrefTicketColumns();
			 AppGlobal.getPrefPersonal().getPrefAppearance().setTicketColumns(ticketCols);
		}
		
		// Each box is built with its column key, labelled, added to the group, then checked when
		// the saved columns contain that key. These keys are what getTicketColumns returns, so
		// renaming one changes what gets saved.
		SimpleCheckBox chkBox = new SimpleCheckBox("c_subject"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelSubject());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_subject")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_category"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCategory());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_category")); //$NON-NLS-1$
	
		
		 chkBox = new SimpleCheckBox("c_assign_to"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelAssignTo());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_assign_to")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_status"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelStatus());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_status")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_priority"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelPriority());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_priority")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_due_date"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().dueDate());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_due_date")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_creator"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCreator());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_creator")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_create_date"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelCreateDate());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_create_date")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_last_modified_date"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelLastModifiedDate());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_last_modified_date")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_last_modified_by"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelLastModifiedBy());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_last_modified_by")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_last_comment_by"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelLastCommentBy());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_last_comment_by")); //$NON-NLS-1$
		
		chkBox = new SimpleCheckBox("c_time_spend"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().timeSpend());
		ticketColumnGroup.add(chkBox);
		chkBox.setValue(ticketCols.contains("c_time_spend")); //$NON-NLS-1$
		
		
		columnsChkFieldSet.add(ticketColumnGroup);
		add(columnsChkFieldSet);
		
		
		columnsChkFieldSet = new FieldSet();
		columnsChkFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelUserDisplayColumns());
		columnsChkFieldSet.setStyleAttribute("margin", "10px"); //$NON-NLS-1$ //$NON-NLS-2$
		
		frmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
		frmLayout.setLabelWidth(180);
		columnsChkFieldSet.setLayout(frmLayout);
		
		userColumnGroup = new CheckBoxGroup();
		userColumnGroup.setFieldLabel(AppGlobal.getAppConstants().labelUserDisplayColumns());
		userColumnGroup.setOrientation(Style.Orientation.VERTICAL);
 
		PrefPersonal.PrefUserColumns userCols = AppGlobal.getPrefPersonal().getPrefAppearance().getUserColumns();
		// Uses the same create-and-store default as the ticket columns.
		if(userCols ==null){
			userCols = new PrefPersonal.PrefUserColumns();
			AppGlobal.getPrefPersonal().getPrefAppearance().setUserColumns(userCols);
		}
		
		 // User column boxes follow the ticket pattern, and only keys found in the saved user
		 // columns start checked.
		 chkBox = new SimpleCheckBox("c_name"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelUserName());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_name")); //$NON-NLS-1$
		
		chkBox = new SimpleCheckBox("c_email"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelEmail());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_email")); //$NON-NLS-1$
	
		
		 chkBox = new SimpleCheckBox("c_role"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelUserRole());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_role")); //$NON-NLS-1$
		
		 chkBox = new SimpleCheckBox("c_phone"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelPhone());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_phone")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_groups"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelGroups());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_groups")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_organization"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelOrganization());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_organization")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_validated"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelValidated());
		userColumnGroup.add(chkBox);
		chkBox.setValue(userCols.contains("c_validated")); //$NON-NLS-1$
	
		 chkBox = new SimpleCheckBox("c_register_date"); //$NON-NLS-1$
		chkBox.setBoxLabel(AppGlobal.getAppConstants().labelRegisterDate());
		userColumnGroup.add(chkBox);
		
		
		columnsChkFieldSet.add(userColumnGroup);
		chkBox.setValue(userCols.contains("c_register_date")); //$NON-NLS-1$
		add(columnsChkFieldSet);
		
	}

	/**
	 * Builds a new store of six tab entries in a fixed display order, each pairing a localized
	 * label with the tab key that gets saved; the dashboard entry sits at index zero.
	 */
	private ListStore<SimpleComboStore<String>> getTabStore() {
		ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
		
		SimpleComboStore<String> tabDashboard = new SimpleComboStore<String>(AppGlobal.getAppConstants().tabDashboard(), "t_dashboard",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabDashboard);

		SimpleComboStore<String> tabTickets = new SimpleComboStore<String>(AppGlobal.getAppConstants().txtTickets(), "t_ticket",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabTickets);
		
		SimpleComboStore<String> tabReport = new SimpleComboStore<String>(AppGlobal.getAppConstants().tabReport(), "t_report",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabReport);

		SimpleComboStore<String> tabFaq = new SimpleComboStore<String>(AppGlobal.getAppConstants().tabFAQs(), "t_faq",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabFaq);

		SimpleComboStore<String> tabUsers = new SimpleComboStore<String>(AppGlobal.getAppConstants().tabUsers(), "t_user",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabUsers);

		SimpleComboStore<String> tabPref = new SimpleComboStore<String>(AppGlobal.getAppConstants().tabPreferences(), "t_pref",TAB_DISPLAY_FIELD);  //$NON-NLS-1$
		store.add(tabPref);
	
		
		return store;
	}

	/**
	 * Validates both column groups before writing anything, so an empty group aborts the whole
	 * apply with an alert and leaves the preferences untouched. The ticket group is checked first,
	 * so when both are empty only one alert appears.
	 */
	@Override
	public void applySettings() {
		
		String [] ticketColumns = getTicketColumns();
		
		if(ticketColumns == null){
			return;
		}
		
		String [] userColumns = getUserColumns();
		
		if(userColumns == null){
			return;
		}
		
		// The startup tab written here is null when the combo has no selection. All three section
		// objects exist because the constructor created any that were missing.
		AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().setStartUpTab(getStartupTab());
		AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns().setColumns(ticketColumns);
		AppGlobal.getPrefPersonal().getPrefAppearance().getUserColumns().setColumns(userColumns);
				
		applyPersonalSettings(PrefPersonal.PREF_APPEARANCE);
	}

	@Override
	protected void applyCallback() {
		
	}
	
	/**
	 * Collects the keys of the checked ticket boxes in the order the group returns them, for
	 * example c_subject and c_status when only those two are ticked. When none are checked it
	 * alerts and returns null, which applySettings treats as a signal to stop.
	 */
	private String [] getTicketColumns(){
		
		List<CheckBox> chks = ticketColumnGroup.getValues();
		 if(chks ==null || chks.size() ==0){
			 AppGlobal.alert(AppGlobal.getAppConstants().columnRequired());
			 return null;
		 }
		
		 String[] columns = new String[chks.size()];
		 int n  = chks.size();
		for(int i=0;i<n;i++){
			// Every box in this group is a SimpleCheckBox, so the cast holds, and String.valueOf
			// turns the box's stored value into the column key.
			columns[i] = String.valueOf(((SimpleCheckBox)chks.get(i)).getSimpleValue());
		}
		 return columns;
		
	}
	
	/**
	 * Applies the same collection and null-on-empty rule as getTicketColumns to the user column
	 * group.
	 */
	private String [] getUserColumns(){
		
		List<CheckBox> chks = userColumnGroup.getValues();
		 if(chks ==null || chks.size() ==0){
			 AppGlobal.alert(AppGlobal.getAppConstants().columnRequired());
			 return null;
		 }
		
		 String[] columns = new String[chks.size()];
		 int n  = chks.size();
		for(int i=0;i<n;i++){
			columns[i] = String.valueOf(((SimpleCheckBox)chks.get(i)).getSimpleValue());
		}
		 return columns;
		
	}
	
	 /**
	  * Returns the key of the selected tab entry, such as t_faq, or null when nothing is selected.
	  */
	 protected String getStartupTab(){
	    	
	    	SimpleComboStore<String>  s = tabCombo.getValue();
	    	
	    	if(s == null){
	    		return null;
	    	}
	    	
	    	return s.getValue();
	    }
}
