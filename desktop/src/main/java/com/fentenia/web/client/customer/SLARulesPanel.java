/*
 * Shows the SLA-type ticket rules in a paged grid with checkbox selection and row actions that
 * view an SLA's tickets, edit a rule or delete it. Toolbar buttons add a rule or delete all
 * checked rows. The RpcProxy fetches each page from the ticket service, and the BasePagingLoader
 * turns the returned ModelTicketRule beans into BeanModels for the grid's store. Every add, edit
 * or delete that succeeds on the server ends in _pagingToolBar.refresh(), which reloads the
 * current page through the same proxy, so the shared slaViews data and the header menu are
 * refreshed as well.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SLARule;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.data.ModelTicketRule;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.List;

public class SLARulesPanel extends ContentPanel {

	private Grid<BeanModel> _gridRules;
	/**
	 * Bound to the loader; refresh() on it reloads the current page after each successful add,
	 * edit or delete.
	 */
	private PagingToolBar _pagingToolBar;
	
	/**
	 * Rows per page, used for both the toolbar's page size and the loader's limit so the offsets
	 * the toolbar computes match the pages the loader requests.
	 */
	public static final int PAGE_LIMIT = 100;
	/**
	 * Dialog supplied by the caller; it is hidden when an SLA tickets tab opened from this grid
	 * reports completion.
	 */
	ConfirmDialog _dialog;
	
	public SLARulesPanel(final ConfirmDialog dialog) {
		_dialog = dialog;
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setLayout(new FitLayout());
		
		RpcProxy proxy = new RpcProxy() {
			// Every load, the first one and each toolbar refresh, arrives here with the toolbar's
			// paging config, and only rules of type RuleBase.TYPE_SLA are requested.
			protected void load(Object o, final AsyncCallback asyncCallback) {
				// rule type 3: SLA rules
				ServiceProvider.getInstance().getTicketService()
						.getTicketRules((BasePagingLoadConfig) o, RuleBase.TYPE_SLA, 
								new LogoutCallback<PagingLoadResult<ModelTicketRule>>() {
								
									@Override
									public void onFailure(Throwable throwable) {
										// On failure the loader's callback is told as well, so
										// the load mask and paging toolbar are released.
										AppGlobal.handleRequestException(throwable);
										asyncCallback.onFailure(throwable);
									}
									
									@Override
									public void doSuccess(PagingLoadResult<ModelTicketRule> o) {
										// Each page is also stored as the application's slaViews
										// data and the header menu is rebuilt from it before the
										// loader gets the result, so the menu follows every reload
										// of this grid.
										HelpDesk.getInitialData().slaViews = o;
										HelpDesk.getMainPanel().getAppHeader().refreshSlaViewsMenu();
										asyncCallback.onSuccess(o);
									}
								});
			}
		};
		
		// BeanModelReader wraps each ModelTicketRule in a BeanModel, which is why the row actions
		// call getBean() to get the rule back.
		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		_pagingToolBar = new PagingToolBar(PAGE_LIMIT);
		_pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(_pagingToolBar);
		loader.setLimit(PAGE_LIMIT);
		// The first page is requested here, and the store built above receives it even though the
		// grid is created further down.
		loader.load();
		
		
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		
		// The selection model serves as the first column through its checkbox column and as a grid
		// plugin further down; removeTicketRules reads the checked rows from it.
		CheckBoxSelectionModel<BeanModel> sm = new CheckBoxSelectionModel<BeanModel>();  
	    configs.add(sm.getColumn());
	    
	    ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 120);
	    configs.add(configName);
	    
	    ColumnConfig configDescription = new ColumnConfig("description", AppGlobal.getAppConstants().labelDescription(), 200);
	    configs.add(configDescription);
	    
	    CheckColumnConfig enabledColumn = new CheckColumnConfig("enabled", AppGlobal.getAppConstants().enabled(), 55);  
	    configs.add(enabledColumn);
	
	    // Null is passed where the other actions pass an icon path; this action shows the text set
	    // below instead.
	    RowAction viewTicketsAction = new RowAction(null) {
			
			@Override
			public void onClick(GridEvent ge) {
				// The row is looked up in the store by the clicked row index; if no row is found
				// the click does nothing, as in the edit and delete actions.
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				if (bm == null) return;
				
				ModelTicketRule md = bm.getBean();
				// The rule is cast to SLARule and held final so the ticket proxy below can read
				// its ID whenever the new tab loads a page.
				final SLARule rule = (SLARule) md.getTicketRule();
				TabTicket ticketsPanel = new TabTicketPlain() {
					@Override
					protected void onComplete() {
						// When the tickets panel reports completion, its tickets are reloaded and
						// the dialog given to this panel's constructor is hidden.
						loadTickets(false);
						_dialog.hide();
					}

					@Override
					protected RpcProxy getProxy() {
						return new RpcProxy() {
							// Each page of that tab asks the server only for tickets tied to this
							// rule's ID.
							protected void load(Object o, AsyncCallback asyncCallback) {
								ServiceProvider.getInstance().getTicketService()
										.getSLATickets((PagingLoadConfig) o, 
												rule.getID(),
												AppGlobal.getAsyncCallback(asyncCallback));
							}
						};
					}
				};
				// Every click adds a new closable tab titled with the rule name and selects it, so
				// two clicks on the same row open two tabs.
				TabItem tabItem = new TabItem("SLA - " + rule.getName());
				tabItem.setLayout(new FitLayout());
				tabItem.setClosable(true);
				tabItem.add(ticketsPanel);

				HelpDesk.getMainPanel().getMainTabs().add(tabItem);
				HelpDesk.getMainPanel().getMainTabs().setSelection(tabItem);
			}
			
		};
		viewTicketsAction.setText(AppGlobal.getAppConstants().viewSlaTickets());
		viewTicketsAction.setWidth(200);
		configs.add(viewTicketsAction);
	    
		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif"){
			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				if (bm == null) return;
				
				ModelTicketRule md = bm.getBean();
				
				// Only the row's rule is passed on; editTicketRule fetches the current copy from
				// the server before the editor opens.
				editTicketRule(md.getTicketRule());
			}
		};
		actEdit.setToolTip("Edit SLA");
		configs.add(actEdit);
		
		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif"){
			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				if (bm == null) return;
				
				ModelTicketRule md = bm.getBean();
				
				deleteTicketRule(md.getTicketRule());
			}
		};
		actDelete.setToolTip(AppGlobal.getAppConstants().txtDelete() + " SLA");
		configs.add(actDelete);
	    
	    ColumnModel cm = new ColumnModel(configs);
	    
	    _gridRules = new Grid(store, cm);
	    _gridRules.setSelectionModel(sm);  
	    // The selection model and each RowAction are registered as plugins as well as columns, and
	    // the CheckBoxSelectionModel needs this to react to clicks in its column.
	    _gridRules.addPlugin(sm);
	    _gridRules.addPlugin(viewTicketsAction);
	    _gridRules.addPlugin(actEdit);
	    _gridRules.addPlugin(actDelete);
	    
	    // The description column takes whatever width the fixed-width columns leave over.
	    _gridRules.setAutoExpandColumn("description");
	    _gridRules.setLoadMask(true);
	    
	    new QuickTip(_gridRules);
	    
	    add(_gridRules);
	    
	    setBottomComponent(_pagingToolBar);
	    
	    ToolBar toolbar = new ToolBar();
	    
	    Button iconBtnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				// Passing null opens the dialog in add mode.
				createSLATicketRule(null);
			}
		});
	    
	    iconBtnAdd.setIconStyle("icon-btn-add");
	    toolbar.add(iconBtnAdd);
	    toolbar.add(new SeparatorToolItem());
	    
	    Button iconBtnRemove = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				removeTicketRules();
			}
		});
	    
	    iconBtnRemove.setIconStyle("icon-btn-remove");
	    toolbar.add(iconBtnRemove);
	    
	    setTopComponent(toolbar);
	    
	}
	
	private void removeTicketRules() {
		// An empty selection returns without a prompt; otherwise, after confirmation, the IDs of
		// all checked rows go to the server in one delete call.
		List<BeanModel> items = _gridRules.getSelectionModel().getSelectedItems();
		if (items == null || items.size() == 0)
			return;
		
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
			return;
		
		// For example, with three rows checked, ids holds their three rule IDs in the order the
		// selection model returns them.
		long[] ids = new long[items.size()];
		int n = items.size();
		for (int i = 0; i < n; ++i) {
			ids[i] = ((ModelTicketRule) items.get(i).getBean()).getID();
		}
		
		ServiceProvider.getInstance().getTicketService()
				.deleteTicketRules(ids, new LogoutCallback<String>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						// Only the exact reply "succeed" counts as success and reloads the page;
						// any other reply, null included, shows the delete-failed alert.
						if ("succeed".equals(s)) {
							_pagingToolBar.refresh();
						}
						else {
							AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
						}
					}
					
				});
		
	}
	
	/**
	 * Edit existing ticket rule.
	 * @param ticketRule RuleBase
	 */
	private void editTicketRule(RuleBase ticketRule) {
		if(ticketRule == null){
			return ;
		}
		// The rule is fetched again by ID, so the editor works on the server's current version
		// rather than the copy held in the grid row.
		ServiceProvider.getInstance().getTicketService().getTicketRule(ticketRule.getID(), new LogoutCallback<RuleBase>(){
			@Override
			public void doSuccess(final RuleBase ticketRule) {
				if (ticketRule == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
					return;
				}
				// The fetched rule is cast to SLARule, matching the SLA-only rules this grid
				// lists.
				createSLATicketRule((SLARule) ticketRule);
			}
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
				AppGlobal.handleRequestException(throwable);
			}
		});
	}
	
	  /**
	   * Holds the most recently opened add/edit dialog; each call of createSLATicketRule replaces
	   * it, and the SLAPanel callback hides whichever dialog it holds when it runs.
	   */
	  private ConfirmDialog confirmDialogNewTicketRule;  
	 
	  
	/**
	 * Create a new SLA rule, or edit the given one.
	 */
	private void createSLATicketRule(SLARule ticketRule){
    // A null rule means a new SLA; otherwise the panel edits the given one, and after a successful
    // submit its callback reloads the grid and hides the dialog.
    final SLAPanel p = new SLAPanel(ticketRule) {
		@Override
		public void submitCallback(SLARule ticketRule) {
			_pagingToolBar.refresh();
			confirmDialogNewTicketRule.setVisible(false);
		}
	};
	
    confirmDialogNewTicketRule = new ConfirmDialog(p, true){
    	// Pressing OK runs the panel's submit; submitCallback above takes care of hiding the
    	// dialog.
    	public void doOk(){
    		p.doSubmit();
    	}
    };
    // A null rule gets the add heading built from the slaViews label; an existing rule gets the
    // fixed edit-SLA heading.
    if (ticketRule == null)
    	confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().txtAdd() + " " + AppGlobal.getAppConstants().slaViews());
    else
	    confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().txtEdit() + " SLA");
    // Auto-sizing is turned off so the dialog keeps the fixed 850 by 600 size set below.
    confirmDialogNewTicketRule.setAutoSize(false);
    confirmDialogNewTicketRule.setLayout(new FitLayout());
    
    confirmDialogNewTicketRule.setWidth(850);
    confirmDialogNewTicketRule.setHeight(600);
    confirmDialogNewTicketRule.show();
  }
	
	 /**
	   * Delete ticket rule. 
	   */
	  private void deleteTicketRule(RuleBase ticketRule){
	    // A null rule or an ID of zero or below ends the call before the confirmation prompt.
	    if(ticketRule == null || ticketRule.getID() <= 0){
	      return ;
	    }
	    
	    if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
			return;
	    
	    ServiceProvider.getInstance().getTicketService().deleteTicketRule(
	        ticketRule.getID(),
	        new LogoutCallback<String>(){

	            @Override
	            public void onFailure(Throwable throwable) {
	              
	              AppGlobal.handleRequestException(throwable);
	            }

	            @Override
	            public void doSuccess(String s) {
	              // Same reply rule as the batch delete: only "succeed" reloads the page, anything
	              // else alerts.
	              if("succeed".equals(s)){
	                _pagingToolBar.refresh();
	              }else{
	                AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
	              }
	            }
	        });
	  }
	  
}
