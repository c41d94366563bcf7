/*
 * A two-list file picker: the left grid pages through script files fetched from the file upload
 * service, and the right grid holds the files the user has chosen. Four arrow buttons in a narrow
 * middle column copy rows from left to right or remove them from the right. The left panel's
 * header button opens an upload window, and closing that window reloads the current page. Callers
 * read the chosen files as FileInfo beans through getSelectedFiles, or empty the choice with
 * clearSelectedList. The right list has its own store, so paging the left grid keeps the chosen
 * files.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.FileInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Header;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class FilesSelector extends LayoutContainer{
	protected ContentPanel _left; 
	protected ContentPanel _right;
	protected ContentPanel _bottom;
	protected ContentPanel _middle;
	
	/**
	 * Backed by the loader-driven store, so it holds only the current page of at most PAGE_LIMIT
	 * rows.
	 */
	private Grid<BeanModel> _gridFrom; 
	/**
	 * Uses a local store with no loader; rows reach it only through the move methods.
	 */
	private Grid<BeanModel> _gridTo; 
	PagingToolBar _pagingToolBar;
	/**
	 * Used both as the loader limit and as the paging toolbar page size, so the two must stay
	 * equal for page counts to match the requests.
	 */
	private static final int PAGE_LIMIT = 20;
	/**
	 * Pixel width of the middle column that holds the arrow buttons.
	 */
	private static final int MIDDLE_WIDTH = 45;
	private HorizontalPanel _hp;
	
	public FilesSelector(){
		_hp = new HorizontalPanel()	;
		_left = new ContentPanel(new FitLayout());
    	_left.setHeadingHtml(AppGlobal.getConstants().available_files());
    	
    	Button btn = new Button(AppGlobal.getConstants().add_file(), IconHelper.createStyle("icon-btn-add"), new SelectionListener<ButtonEvent>(){
    	      public void componentSelected(ButtonEvent iconButtonEvent) {
    	    	 uploadFile();
    	      }
    	    });
    	_left.setHeaderVisible(true);
    	_left.setHeadingHtml(AppGlobal.getConstants().available_files());
    	Header h = _left.getHeader();
    	h.addTool(btn);
    	_left.setFrame(true);
    	
    	_right = new ContentPanel(new FitLayout());
    	_right.setHeadingHtml(AppGlobal.getConstants().selected_files());
    	_right.setFrame(true);
    	
    	_bottom = new ContentPanel();
    	_bottom.setHeaderVisible(false);
    	_middle = new ContentPanel();
    	_middle.setHeaderVisible(false);
        VerticalPanel vp = new VerticalPanel();
        IconButton iconBtnDbRight = new IconButton("arrow-double-right");
        iconBtnDbRight.setStyleAttribute("margin", "10px 0px 0px 0px");
        IconButton iconBtnRight = new IconButton("arrow-right");
        iconBtnRight.setStyleAttribute("margin", "10px 0px 0px 0px");
        IconButton iconBtnLeft = new IconButton("arrow-left");
        iconBtnLeft.setStyleAttribute("margin", "10px 0px 0px 0px");
        IconButton iconBtnDbLeft = new IconButton("arrow-double-left");
        iconBtnDbLeft.setStyleAttribute("margin", "10px 0px 0px 0px");
        vp.add(iconBtnDbRight);
        vp.add(iconBtnRight);
        vp.add(iconBtnLeft);
        vp.add(iconBtnDbLeft);
        
        vp.setStyleAttribute("margin", "20px 6px");
        _middle.add(vp);
        
        // Double right copies every row of the current left page, and double left clears the right
        // list.
        iconBtnDbRight.addListener(Events.Select, new Listener<ComponentEvent>() {

			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				moveAllToRight();
			}
        });
        
        iconBtnDbLeft.addListener(Events.Select, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				moveAllToLeft();
			}
        });
        
        iconBtnRight.addListener(Events.Select, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				moveToRight();
			}
        });
        
        iconBtnLeft.addListener(Events.Select, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				moveToLeft();
			} 
        });
        
       
    	// Passes the loader's BasePagingLoadConfig, which carries offset and limit, to
    	// getScriptFiles, and hands the result to the loader's callback.
    	RpcProxy proxy = new RpcProxy() {
			@Override
			protected void load(Object loadConfig, AsyncCallback callback) {
				ServiceProvider.getInstance().getFileUploadService().getScriptFiles(((BasePagingLoadConfig) loadConfig), callback);
			}
    	  };
    	  
    	BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, new BeanModelReader());
    	loader.setLimit(PAGE_LIMIT);
    	// The RPC answer arrives asynchronously, after the constructor returns, so the store and
    	// toolbar bound below still receive the first page.
    	loader.load();
    	
    	ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
    	
    	_pagingToolBar = new PagingToolBar(PAGE_LIMIT);
    	_pagingToolBar.bind(loader);
    	
    	UIUtils.setRefreshButtonText(_pagingToolBar);
    	// Empty messages hide the toolbar's count text, leaving only the paging controls.
    	_pagingToolBar.getMessages().setDisplayMsg("");
		_pagingToolBar.getMessages().setEmptyMsg("");
    	
    	List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
    	
    	
    	// One model supplies the checkbox column, is added to the grid as a plugin, and gives
    	// moveToRight its selected rows.
    	CheckBoxSelectionModel<BeanModel> sm = new CheckBoxSelectionModel<BeanModel>();
    	configs.add(sm.getColumn());
    	ColumnConfig nameConfig = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
    	configs.add(nameConfig);
    	
    	ColumnModel cm = new ColumnModel(configs);

    	_gridFrom = new Grid<BeanModel>(store, cm);
    	_gridFrom.setLoadMask(true);

    	_gridFrom.setAutoExpandColumn("name");  
    	_gridFrom.setSelectionModel(sm);
    	_gridFrom.addPlugin(sm);  
    	
    	_gridFrom.setHideHeaders(true);
    	_gridFrom.setStripeRows(true);
    	_left.add(_gridFrom);
    	_left.setBottomComponent(_pagingToolBar);

        // The names store, configs and cm are reused here for the right grid, which gets a fresh
        // store and its default selection model.
        store = new ListStore<BeanModel>();
        configs = new ArrayList<ColumnConfig>();

        ColumnConfig configName = new ColumnConfig("name", AppGlobal.getConstants().name(), 150);
        configs.add(configName);
        cm = new ColumnModel(configs);
        _gridTo = new Grid<BeanModel>(store, cm);
        _gridTo.setAutoExpandColumn("name");
        _gridTo.setStripeRows(true);
        _gridTo.setHideHeaders(true);
        _right.add(_gridTo);
        
        
        _hp.add(_left);
        
        // Centers the arrow column both ways in a cell of fixed MIDDLE_WIDTH.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER,
        	    Style.VerticalAlignment.MIDDLE);
        td.setWidth(MIDDLE_WIDTH + "px");
        _hp.add(_middle, td);
        _hp.add(_right);
        
        add(_hp);
        // Default size: each list is 260 px wide and all three columns are 260 px high.
        setHeight2(260);
        setListWidth(260);
	}
	
	/**
	 * Sets the same height on all three columns and the row, then calls layout so the new size
	 * takes effect.
	 */
	public void setHeight2(int height){
		_left.setHeight(height);	
		_middle.setHeight(height);	
		_right.setHeight(height);
		_hp.setHeight(height);
		_hp.layout();
	}
	
	public void setTargetListHeading(String title){
		_right.setHeadingHtml(title);
	}
	
	/**
	 * Sets the width of the two lists only; the middle column keeps MIDDLE_WIDTH.
	 */
	public void setListWidth(int width){
		_left.setWidth(width);	
		_right.setWidth(width);
	}
	
	/**
	 * The window's top toolbar doubles as a mode flag: while it is enabled the upload button
	 * uploads, and while it is disabled the button resets the form.
	 */
	private void uploadFile(){
	     UploadFilesWindowTemplate uploadWindow = new UploadFilesWindowTemplate(AppGlobal.getConstants().upload_script_file()) {
	       	@Override
	    	public void onClosed(){
	    		// Reloads the current page so that newly uploaded files show in the left list.
	    		_pagingToolBar.refresh();
	       	}

	    	@Override
	    	public void onUploadFinish(){
	    		// Turns the upload button into a reset button and disables the toolbar, so the
	    		// next click takes the reset branch of commitForm.
	    		getUploadBtn().setEnabled(true);
	    		getUploadBtn().setText(AppGlobal.getConstants().reset());
	    		getTopComponent().setEnabled(false);
	    	}
	    	
	    	@Override
	    	public void doOnFailureUploadFile(String fileName){
	    	}
	    	
	    	@Override
	    	public void commitForm(List<String> filenames){
	    		// The upload button acts as "upload" while the toolbar is enabled, otherwise as "reset"
	    		if(getTopComponent().isEnabled()){
	    			// Asks the service which of the given names already exist. An empty answer
	    			// uploads at once; otherwise a confirmation lists the names and only the
	    			// button with item id yes goes on.
	    			ServiceProvider.getInstance().getFileUploadService().isUploadCustomScriptFileExists(filenames, new LogoutCallback<List<String>>() {

						@Override
						protected void doFailure(Throwable caught) {
							MessageBox.alert(AppGlobal.getConstants().error(), String.valueOf(caught), null);
						}
						
						@Override
						public void doSuccess(List<String> exists) {
							if(exists.isEmpty()){
								// Locks the toolbar, the button and the file fields for the
								// duration of the upload; onUploadFinish re-enables the button.
								getTopComponent().setEnabled(false);
								getUploadBtn().setEnabled(false);
								setEnabledAllUploadFileFields(false);
								doUpload();
								
							}else{
								
								MessageBox.confirm(AppGlobal.getConstants().confirm(), "Files " + exists + " exist already. Do you want to overwrite them? ", new Listener<MessageBoxEvent>(){
									public void handleEvent(MessageBoxEvent ce) {
										Button btn = ce.getButtonClicked();
										if("yes".equals(btn.getItemId())){
												getTopComponent().setEnabled(false);
												getUploadBtn().setEnabled(false);
												setEnabledAllUploadFileFields(false);
												doUpload();
										}
									}
								});
							}
						}
					});
	    		}else{
	    			// Clears the form and restores upload mode for a new batch.
	    			reset();
	    			getUploadBtn().setEnabled(true);
	    			getTopComponent().setEnabled(true);
	    			getUploadBtn().setText(AppGlobal.getConstants().upload());
	    		}
	    	}
	    	@Override
			public String getUploadActionURL() {
				// The upload target is resolved against the host page's base URL.
				return GWT.getHostPageBaseURL() + "scriptUploadServlet.hd";
			}
	      };
	      
	    ToolBar uploadWindowToolBar = new ToolBar();
		Button attachItem = new Button(AppGlobal.getConstants().more());
		attachItem.setIconStyle("icon-add");
		attachItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				uploadWindow.addFile();
			}
		});
		uploadWindowToolBar.add(attachItem);
		// commitForm and onUploadFinish read this toolbar's enabled state, so it must be set
		// before the window is shown.
		uploadWindow.setTopComponent(uploadWindowToolBar);
		
		uploadWindow.show();
	}
	
	/**
	 * Copies only the rows of the loaded page and leaves them in the left list. The contains check
	 * skips rows already chosen, so with 20 rows on the page and 3 of them already on the right,
	 * 17 are added.
	 */
	private void moveAllToRight(){
		int n = _gridFrom.getStore().getCount();
		for(int i=0;i<n;i++){
			BeanModel m = _gridFrom.getStore().getAt(i);
			if(!_gridTo.getStore().contains(m))
				_gridTo.getStore().add(_gridFrom.getStore().getAt(i));
		}
	}
	
	/**
	 * Only the right list changes; the left list never lost the rows in the first place.
	 */
	private void moveAllToLeft(){
		clearSelectedList();
	}
	
	/**
	 * Adds the rows ticked in the checkbox column, skipping any already on the right, and keeps
	 * the ticks on the left.
	 */
	private void moveToRight(){
		List<BeanModel> mds = _gridFrom.getSelectionModel().getSelectedItems();
		int n = mds.size();
		for(int i=0;i<n;i++){
			if(!_gridTo.getStore().contains(mds.get(i)))
				_gridTo.getStore().add(mds.get(i));
		}
		
	}
	
	/**
	 * Removes the rows selected in the right grid; the left list is untouched.
	 */
	private void moveToLeft(){
		List<BeanModel> mds = _gridTo.getSelectionModel().getSelectedItems();
		int n = mds.size();
		for(int i=0;i<n;i++){
			_gridTo.getStore().remove(mds.get(i));
		}
	}
	
	/**
	 * Public so that callers can reset the choice; moveAllToLeft uses it as well.
	 */
	public void clearSelectedList(){
		_gridTo.getStore().removeAll();	
	}
	
	/**
	 * Unwraps each row's bean in the order the rows were added, and gives an empty list when
	 * nothing is chosen.
	 */
	public List<FileInfo> getSelectedFiles(){
		List<FileInfo> selected = new ArrayList<FileInfo>();
		int count = _gridTo.getStore().getCount();
		for(int i=0; i<count; i++){
			selected.add(_gridTo.getStore().getAt(i).<FileInfo>getBean());
		}
		return selected;
	}
}
