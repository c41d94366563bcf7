/*
 * Shows organizations in a checkbox grid and lets the user add, edit and delete them. The
 * constructor builds the toolbar, columns and row actions, then calls initData, which clears the
 * store and refills it from the main service. Add and edit wrap an AddOrganizationPanel in a
 * ConfirmDialog whose OK submits the form, and the form's submitCallback hides the dialog and
 * reloads the grid. Both the Remove button and the per-row delete icon go through doDelete, which
 * asks for confirmation, calls the server and reloads on success.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Organization;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelOrganization;

import java.util.ArrayList;
import java.util.List;

public class OrganizationPanel extends ContentPanel {

	private Grid<BeanModel> grid;
	/**
	 * These are fields because each form panel is built before its dialog exists, so its
	 * submitCallback can only reach the dialog through the field when it later runs.
	 */
	private ConfirmDialog confirmDialogAddOrganization;
	private ConfirmDialog confirmDialogEditOrganization;

	public OrganizationPanel() {
		setLayout(new FitLayout());
		setHeaderVisible(false);
		
		ToolBar toolbar = new ToolBar();
		setTopComponent(toolbar);

		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				addOrganization();
			}
		});
		btnAdd.setIconStyle("icon-btn-add");
		toolbar.add(btnAdd);
		
		Button btnRemove = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				deleteOrganizations();
			}
		});
		btnRemove.setIconStyle("icon-btn-remove");
		toolbar.add(btnRemove);

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		// The checkbox selection model supplies the leading checkbox column and the selection that
		// the Remove button reads.
		CheckBoxSelectionModel sm = new CheckBoxSelectionModel();
		configs.add(sm.getColumn());

		// Column ids such as "name" and "domain" are read as properties of the BeanModels built in
		// initData.
		ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 100);
		configs.add(configName);		
		
		ColumnConfig configDescription = new ColumnConfig("description", AppGlobal.getAppConstants().labelDescription(), 200);
		configs.add(configDescription);
		
		ColumnConfig configDomain = new ColumnConfig("domain", AppGlobal.getAppConstants().domain(), 120);
		configs.add(configDomain);
		
		ColumnConfig configGroup = new ColumnConfig("group", AppGlobal.getAppConstants().labelGroupName(), 100);
		configs.add(configGroup);
		
		CheckColumnConfig configShared = new CheckColumnConfig("shared", AppGlobal.getAppConstants().txtPublic(), 60);
		configs.add(configShared);
		
		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {            
            @Override  
            public void onClick(GridEvent ge) {
            	// Finds the clicked row in the store by index and unwraps its bean; the cast holds
            	// because initData only adds BeanModels built from ModelOrganization objects.
            	BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
            	ModelOrganization md = (ModelOrganization)bm.getBean();
            	editOrganization(md.getOrganization());
            }  
        };  
        configs.add(actEdit);  
        
        RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {            
            @Override  
            public void onClick(GridEvent ge) {
            	// Same lookup as the edit action, then deletes only this row's organization once
            	// the user confirms.
            	BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
            	ModelOrganization md = (ModelOrganization)bm.getBean();
            	deleteOrganization(md.getOrganization());
            }  
        };  
        configs.add(actDelete);  

		ListStore<BeanModel> store = new ListStore<BeanModel>();
		
		ColumnModel cm = new ColumnModel(configs);
		grid = new Grid<BeanModel>(store, cm);
		grid.setSelectionModel(sm);
		
		// The selection model and both row actions are registered as grid plugins as well as
		// columns.
		grid.addPlugin(sm);
		grid.addPlugin(actEdit);
		grid.addPlugin(actDelete);
	      
		add(grid);
		
		// Loads data as soon as the panel is built, so the grid is empty until the service
		// replies.
		initData();
	}
	
	private void initData() {
		// Clearing before the request means the grid stays empty while loading and also if the
		// call fails.
		grid.getStore().removeAll();
		
		ServiceProvider.getInstance().getMainService().getOrganizations(new LogoutCallback<ArrayList<ModelOrganization>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<ModelOrganization> modelOrganizations) {
				// A null or empty list leaves the already cleared grid empty.
				if (modelOrganizations == null || modelOrganizations.size() <= 0) {
					// no record currently, nothing to do
				} else {
					BeanModelReader bmr = new BeanModelReader();
					// BeanModelReader wraps each ModelOrganization in a BeanModel; null is passed
					// as the load config.
					ListLoadResult r = bmr.read(null, modelOrganizations);
					grid.getStore().add(r.getData());
				}
			}
		});
		
	}
	
	private void addOrganization() {
		final AddOrganizationPanel p = new AddOrganizationPanel() {
			protected void submitCallback() {
				confirmDialogAddOrganization.setVisible(false);
				
				initData();
			}
		};
		// OK hands off to the form's doSubmit; the dialog is hidden and the grid reloaded from
		// submitCallback.
		confirmDialogAddOrganization = new ConfirmDialog(p, true) {
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogAddOrganization.setAutoWidth(false);
		confirmDialogAddOrganization.setWidth(600);
		confirmDialogAddOrganization.setHeadingHtml(AppGlobal.getAppConstants().txtAdd());
		confirmDialogAddOrganization.show();
	}

	private void editOrganization(Organization organization) {
		// Same flow as adding, but the form is seeded with the existing organization and the
		// dialog is titled Edit.
		final AddOrganizationPanel p = new AddOrganizationPanel(organization) {
			protected void submitCallback() {
				confirmDialogEditOrganization.setVisible(false);
				
				initData();
			}
		};
		confirmDialogEditOrganization = new ConfirmDialog(p, true) {
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogEditOrganization.setAutoWidth(false);
		confirmDialogEditOrganization.setWidth(600);
		confirmDialogEditOrganization.setHeadingHtml(AppGlobal.getAppConstants().txtEdit());
		confirmDialogEditOrganization.show();
	}

	private void deleteOrganization(Organization organization) {
    	// Wraps the single organization in a list so it goes through the same confirmation and
    	// server call as a multi-row delete.
    	ArrayList<Organization> organizations = new ArrayList<Organization>();
    	organizations.add(organization);
    	
    	doDelete(organizations);
	}

	private void deleteOrganizations() {
		List<BeanModel> bms = grid.getSelectionModel().getSelectedItems();
		// With nothing checked, Remove does nothing and shows no confirmation.
		if (bms == null || bms.size() <= 0) {
			return;
		}
		
		ArrayList<Organization> organizations = new ArrayList<Organization>();
		for (BeanModel bm : bms) {
			ModelOrganization md = (ModelOrganization)bm.getBean();
			
			organizations.add(md.getOrganization());
		}
		
		doDelete(organizations);
	}

	private void doDelete(final ArrayList<Organization> organizations) {
		if (organizations == null || organizations.size() == 0) {
			return;
		}
		
		// If the user declines the confirmation, no request is sent.
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) { 
			return;
		}
		
		ServiceProvider.getInstance().getMainService().deleteOrganizations(organizations, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String ret) {
				// Only the exact reply "succeed" reloads the grid; any other string, including
				// null, shows the delete-failed alert and leaves the rows as they are.
				if ("succeed".equals(ret)) {
					initData();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			}
		});
	}

}
