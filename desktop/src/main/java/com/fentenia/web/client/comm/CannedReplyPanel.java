/*
 * Lists canned replies in a grid and lets the user add, edit and delete them through the
 * canned-reply service. The constructor builds a toolbar with an add button and a grid with a name
 * column followed by edit and delete icon columns, then starts the first load. Every add, edit or
 * delete ends in updateCannedGrid, which refetches the whole list and replaces the grid's contents
 * rather than changing single rows. The add and edit flows share the cannedReplyDialog field: each
 * opens a fresh dialog and stores it there, and the form's submit callback hides whichever dialog
 * that field holds when it runs.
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
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.CannedReply;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCannedReply;

import java.util.ArrayList;
import java.util.List;

public class CannedReplyPanel extends ContentPanel{
	
	/**
	 * Grid bound to a store of BeanModels that wrap ModelCannedReply beans; the row actions read
	 * the bean back out by row index.
	 */
	private Grid<BeanModel> _cannedGrid;
	/**
	 * Dialog most recently opened by addCannedReply or editCannedReply; it is replaced on each
	 * open and read by the submit callbacks to hide it.
	 */
	private ConfirmDialog cannedReplyDialog;
	
	public CannedReplyPanel(){
		
		setHeaderVisible(false);
		setStyleName("canned-reply-panel");
		setLayout(new FitLayout());
		ToolBar toolbar = new ToolBar();
		
		
		Button iconBtnAdd =  new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>(){
			
			public void componentSelected(ButtonEvent buttonEvent) {
				addCannedReply();
			}
			
		});
		iconBtnAdd.setIconStyle("icon-btn-add");
		toolbar.add(iconBtnAdd);
		
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		
		ColumnConfig configName = new ColumnConfig("name",AppGlobal.getAppConstants().name(),250);
		configs.add(configName);
				
		// Each row action goes into the column list to get its own icon column and is also
		// registered as a grid plugin further down.
		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
		      
		      public void onClick(GridEvent ge) {
		    	BeanModel bm = ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex()));
		        ModelCannedReply md = (ModelCannedReply)bm.getBean();
		        editCannedReply(md.getCannedReply());
	          }
	    };
	    configs.add(actEdit);
	    
	    RowAction actDelete = new RowAction("./img/delete.gif") {
		      
		      public void onClick(GridEvent ge) {
		    	  BeanModel bm = ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex()));
			      ModelCannedReply md = (ModelCannedReply)bm.getBean();
			      // Deletion asks for confirmation first, and the grid is refreshed only after the
			      // server answers.
			      deleteCannedReply(md.getCannedReply());
	          }
	    };
	    configs.add(actDelete);
	    
	    ColumnModel cm = new ColumnModel(configs); 
	    ListStore<BeanModel> store = new ListStore<BeanModel>();
	    
	    _cannedGrid = new Grid<BeanModel>(store, cm);  
	    _cannedGrid.addPlugin(actEdit);
	    _cannedGrid.addPlugin(actDelete);
	    
	    setTopComponent(toolbar);
	    
	    add(_cannedGrid);
	    
	    // The load is asynchronous, so the grid stays empty until the callback fills the store.
	    updateCannedGrid();
	}
	
	private void updateCannedGrid(){
		ServiceProvider.getInstance().getCannedReplyService().getCannedReplies(new LogoutCallback<ArrayList<CannedReply>>(){

			public void onFailure(Throwable throwable)
			{
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(ArrayList<CannedReply> cannedReplies)
			{
				// A null list is treated as a failed fetch: the user is alerted and the rows
				// already shown stay as they were.
				if(cannedReplies == null){
					AppGlobal.alert(AppGlobal.getAppConstants().getCannedReplyFailed());
				}else{
					// Clearing before adding makes each reload a full replacement, so deleted rows
					// disappear and edited rows are not duplicated.
					_cannedGrid.getStore().removeAll();
					List<ModelCannedReply> mds=new  ArrayList<ModelCannedReply>();
					for(CannedReply cannedReply: cannedReplies){
						ModelCannedReply md = new ModelCannedReply();
						md.setCannedReply(cannedReply);
						mds.add(md);
					}
					// The reader turns each ModelCannedReply into a BeanModel whose properties
					// supply the "name" column; no load config is needed here, hence the null.
					BeanModelReader bmr = new BeanModelReader();
					ListLoadResult r = (ListLoadResult) bmr.read(null, mds);
					_cannedGrid.getStore().add(r.getData());
				}
			}

        });
	}
	
	private void deleteCannedReply(final CannedReply cannedReply){
	
		if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
		{
			ServiceProvider.getInstance().getCannedReplyService().deleteCannedReply(cannedReply, new LogoutCallback<String>(){
				
				public void onFailure(Throwable throwable)
				{
					AppGlobal.handleRequestException(throwable);
				}
	
				public void doSuccess(String s)
				{
					// Only the exact reply "succeed" counts as success; any other string,
					// including null, shows the delete-failed alert.
					if("succeed".equals(s)){
						updateCannedGrid();
					}else{
						AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
					}
				}
	
			});
		}       
	}
	
	private void editCannedReply(final CannedReply cannedReply){
		// The form is subclassed inline so that a successful submit reloads the grid and hides the
		// dialog.
		final AddCannedReplyPanel p = new AddCannedReplyPanel(cannedReply){
			 protected void submitCallback(CannedReply cannedReply)
				{
					updateCannedGrid();
					// Reads the shared field when the callback runs, so it hides the dialog that
					// was opened last.
					cannedReplyDialog.setVisible(false);
				}
		};		
		// Pressing OK delegates to the form's doSubmit; the dialog is hidden by submitCallback,
		// not here.
		cannedReplyDialog = new ConfirmDialog(p,true){
			 public void doOk()
				{
					p.doSubmit();
				}
		};
		
		// A null reply gets the add title, so this method can also open an empty form.
		String title = cannedReply == null ? AppGlobal.getAppConstants().addCannedReply():  AppGlobal.getAppConstants().editCannedReply() ;
		cannedReplyDialog.setAutoWidth(false);
		cannedReplyDialog.setWidth(740);
		cannedReplyDialog.setHeadingHtml(title);
		cannedReplyDialog.show();
	}
	
	private void addCannedReply(){
		// Passing null gives an empty form; the rest of the wiring is the same as in
		// editCannedReply.
		final AddCannedReplyPanel p = new AddCannedReplyPanel(null){
			 protected void submitCallback(CannedReply cannedReply)
				{
					updateCannedGrid();
					cannedReplyDialog.setVisible(false);
				}
		};		
		cannedReplyDialog = new ConfirmDialog(p,true){
			 public void doOk()
				{
					p.doSubmit();
				}
		};
		
		cannedReplyDialog.setAutoWidth(false);
		cannedReplyDialog.setWidth(740);
		cannedReplyDialog.setHeadingHtml(AppGlobal.getAppConstants().addCannedReply());
		cannedReplyDialog.show();
	}
}
