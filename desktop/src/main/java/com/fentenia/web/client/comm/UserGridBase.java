/*
 * Builds the column list for user grids from three parallel static arrays: localized headers,
 * field names from a shared constant, and pixel widths. Index i in each array describes the same
 * column, in the order name, email, role, phone, groups, organization, validated, register date,
 * last login and suspended. createColumnConfigs hides columns according to the user's saved
 * appearance preference and shows all of them when no preference is stored.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.common.CommonConstant;

import java.util.ArrayList;
import java.util.List;

public class UserGridBase extends ContentPanel {
	protected static final int PAGE_LIMIT = 30;
	
	protected static final String[] columns = new String[10];
	
	static { // this code is executed before the constructor call
		// Runs once when the class loads, so AppGlobal's constants must already be available the
		// first time this class is used; the headers do not change later.
		columns[0] = AppGlobal.getAppConstants().labelUserName();
		columns[1] = AppGlobal.getAppConstants().labelEmail();
		columns[2] = AppGlobal.getAppConstants().labelUserRole();
		columns[3] = AppGlobal.getAppConstants().labelPhone();
		columns[4] = AppGlobal.getAppConstants().labelGroups();
		columns[5] = AppGlobal.getAppConstants().labelOrganization();
		columns[6] = AppGlobal.getAppConstants().labelValidated();
		columns[7] = AppGlobal.getAppConstants().labelRegisterDate();
		columns[8] = AppGlobal.getAppConstants().lastLogin();
		// The suspended header is the status text with a question mark appended.
		columns[9] = AppGlobal.getAppConstants().statusSuspended() + "?";
	}
	
	/**
	 * Refers to the same array object as the shared constant, not a copy; it needs at least ten
	 * entries, in the column order above.
	 */
	protected static final String[] columnNames = CommonConstant.USER_FIELD_NAMES;
	
	protected static final int[] columnWidth = 
	{100, 150, 70, 100, 120, 120, 80, 108, 108, 80};
	
	protected List<ColumnConfig> createColumnConfigs() {
		PrefPersonal.PrefUserColumns userColumns = AppGlobal.getPrefPersonal().getPrefAppearance().getUserColumns();
		// A null preference means no column is hidden; otherwise a column is shown only if its
		// "c_" key is in the saved list. The && short-circuit keeps contains from being called on
		// null.
		boolean hidden = (userColumns != null);
		
		List<ColumnConfig> columnConfigs = new ArrayList<ColumnConfig>();
		
		// user name
		ColumnConfig userNameConfig = new ColumnConfig(columnNames[0], columns[0], columnWidth[0]); 
		userNameConfig.setHidden(hidden && !userColumns.contains("c_name"));
		columnConfigs.add(userNameConfig);
		
		// email
		ColumnConfig emailConfig = new ColumnConfig(columnNames[1], columns[1], columnWidth[1]); 
		emailConfig.setHidden(hidden && !userColumns.contains("c_email"));
		columnConfigs.add(emailConfig);
		
		// role
		ColumnConfig roleConfig = new ColumnConfig(columnNames[2], columns[2], columnWidth[2]); 
		roleConfig.setHidden(hidden && !userColumns.contains("c_role"));
		columnConfigs.add(roleConfig);
		
		// phone
		ColumnConfig phoneConfig = new ColumnConfig(columnNames[3], columns[3], columnWidth[3]); 
		phoneConfig.setHidden(hidden && !userColumns.contains("c_phone"));
		columnConfigs.add(phoneConfig);
		
		// groups
		ColumnConfig groupsConfig = new ColumnConfig(columnNames[4], columns[4], columnWidth[4]); 
		groupsConfig.setHidden(hidden && !userColumns.contains("c_groups"));
		// The groups column cannot be sorted from its header.
		groupsConfig.setSortable(false);
		columnConfigs.add(groupsConfig);
		
		//organization
		ColumnConfig organizationConfig = new ColumnConfig(columnNames[5], columns[5], columnWidth[5]); 
		organizationConfig.setHidden(hidden && !userColumns.contains("c_organization"));
		columnConfigs.add(organizationConfig);
		
		//validated
		CheckColumnConfig checkConfig = new CheckColumnConfig(columnNames[6], columns[6], columnWidth[6]);
		checkConfig.setHidden(hidden && !userColumns.contains("c_validated"));
		columnConfigs.add(checkConfig);
		
		//register date
		ColumnConfig registerConfig = new ColumnConfig(columnNames[7], columns[7], columnWidth[7]); 
		registerConfig.setHidden(hidden && !userColumns.contains("c_register_date"));
		columnConfigs.add(registerConfig);
		
		//last login
		ColumnConfig lastLoginColumn = new ColumnConfig(columnNames[8], columns[8], columnWidth[8]); 
		lastLoginColumn.setHidden(hidden && !userColumns.contains("c_last_login"));
		columnConfigs.add(lastLoginColumn);
		
		// suspended
		CheckColumnConfig suspendedConfig = new CheckColumnConfig(columnNames[9], columns[9], columnWidth[9]);
		suspendedConfig.setHidden(hidden && !userColumns.contains("c_suspended"));
		columnConfigs.add(suspendedConfig);
		
		// Returns a new list on each call with all ten columns, including the hidden ones.
		return columnConfigs;
	}
}
