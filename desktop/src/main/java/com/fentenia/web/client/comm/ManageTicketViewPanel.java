/*
 * Lists the saved ticket views in a grid and lets the user add, edit, delete or open each one. The
 * constructor builds name, order and type columns plus edit and delete row-action icons, then
 * fills the grid through refreshTicketViews. That method runs again after each successful delete
 * or dialog submit. Adding and editing share createTicketView, which wraps an AddTicketViewPanel
 * in a ConfirmDialog kept in a field so the submit callback can hide it. Double-clicking a row
 * opens that view as a closable main tab holding a TabTicketPlain, narrowed to the view's columns,
 * sort order and search condition.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.TicketView;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicketView;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.List;

public class ManageTicketViewPanel extends ContentPanel {
	private Grid<BeanModel> grid;
	/**
	 * Holds the most recently created add/edit dialog. Each createTicketView call replaces it, and
	 * submitCallback hides whichever dialog is stored here when it runs.
	 */
	private ConfirmDialog confirmDialogTicketView;
	public ManageTicketViewPanel(){
		setLayout(new FitLayout());
		setHeaderVisible(false);
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		ColumnConfig configName = new ColumnConfig("name",AppGlobal.getAppConstants().name(),200);
		configs.add(configName);
		ColumnConfig configOrderField = new ColumnConfig("orderBy",AppGlobal.getAppConstants().orderBy(),120);
		configs.add(configOrderField);
		ColumnConfig configType = new ColumnConfig("type",AppGlobal.getAppConstants().labelType(),80);
		configs.add(configType);
		
		// Row actions serve both as column configs and as grid plugins. They are added to configs
		// here and registered with addPlugin once the grid exists. The edit action passes the
		// row's view to createTicketView, so the dialog opens in edit mode.
		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif"){

			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				if(bm != null){
					ModelTicketView md= bm.getBean();
					createTicketView(md.getTicketView());
				}
				
			}
			
		};
		configs.add(actEdit);
		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif"){

			@Override
			public void onClick(GridEvent ge) {
				// When demoCheck returns false, the delete stops before any confirmation or server
				// call.
				if (!ClientState.getInstance().demoCheck()) {
					return;
				}
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				if(bm != null){
					final ModelTicketView md= bm.getBean();
					if(AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())){
						ServiceProvider.getInstance().getUserService().deleteTicketView(md.getId(), new LogoutCallback<String>() {

							public void onFailure(Throwable throwable) {
								AppGlobal.handleRequestException(throwable);
							}

							public void doSuccess(String s) {
								// The service reports the outcome as a string. Only the exact
								// value "succeed" reloads the grid; anything else, including null,
								// shows the delete-failed alert.
								if ("succeed".equals(s)) {
									refreshTicketViews();
								} else {
									AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
								}
							}
						});
					}
				}
				
			}
			
		};
		configs.add(actDelete);
		ColumnModel cm = new ColumnModel(configs);
		ListStore<BeanModel> store = new ListStore<BeanModel>();
		
		grid = new Grid<BeanModel>(store, cm);
		grid.setAutoExpandColumn("name");
		grid.addPlugin(actEdit);
		grid.addPlugin(actDelete);
		add(grid);
		// A double-click opens the row's view in a main tab instead of editing it.
		grid.addListener(Events.RowDoubleClick,new Listener<GridEvent>() {

			public void handleEvent(GridEvent gridEvent) {
				BeanModel bm = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
				ModelTicketView md= bm.getBean();
				openTicketView(md.getTicketView());
			}
		});
		ToolBar toolbar = new ToolBar();
		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent> () {
			public void componentSelected(ButtonEvent buttonEvent) {
				// Passing null makes createTicketView show the add heading and an empty form.
				createTicketView(null);
			}
		});
		btnAdd.setIconStyle("icon-btn-add");
		toolbar.add(btnAdd);
		setTopComponent(toolbar);
		refreshTicketViews();
	}
	
	private void openTicketView(final TicketView view){
		final TabItem tabView = new TabItem(view.getName());
		tabView.setIconStyle("icon-btn-ticket-view");
		tabView.setLayout(new FitLayout());
		tabView.setClosable(true);
		 // The anonymous subclass closes over view and tabView, so each opened tab keeps its own
		 // view's columns, sort and condition.
		 final TabTicket tabTicket= new TabTicketPlain(){
			@Override
			protected List<ColumnConfig> getColumnConfigs() {
				List<ColumnConfig> l = createColumnConfigs();
				List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
				for(ColumnConfig config : l){
					// Keeps only the default columns whose id appears in the view's column list,
					// in the default order. For example, default columns [a,b,c] with view columns
					// {c,a} give [a,c].
					if(view.getColumns().contains(config.getId())){
						configs.add(config);
					}
				}
				return configs;
			}
			protected void createLoader() {
				// The base loader is created first so _loader exists before its sort is set. Any
				// order other than DESCENDING sorts ascending.
				super.createLoader();
				TicketView.Order order = view.getOrder();
				_loader.setSortDir(order == TicketView.Order.DESCENDING ? Style.SortDir.DESC : Style.SortDir.ASC);
				_loader.setSortField(view.getOrderField());
			}
			public void refreshRequired() {
				// Only flags the tab. The reload happens the next time the tab is selected, in the
				// Select listener below.
				tabView.setData("refresh","true");
			}
			public void onComplete(){
				if(getWestContainer() != null){
					getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
					getWestContainer().setIconStyle("icon-btn-search");
				}
				// Once the tab's UI is built, runs the view's saved search condition to fill it.
				doSearch(view.getCondition());
			}
			
		};
		tabView.add((Widget) tabTicket);
		HelpDesk.getMainPanel().getMainTabs().add(tabView);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabView);
		tabView.addListener(Events.Select,new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Reloads once per flag and resets it to "false", so further selections without a
				// new refreshRequired do not reload.
				if("true".equals(tabView.getData("refresh"))){
						tabTicket.loadTickets(false);
						tabView.setData("refresh", "false");
				}
			}
			
		});
	}
	public void refreshTicketViews(){
		// Rows are cleared at once, so the grid stays empty until the asynchronous call returns,
		// and stays empty if the call fails.
		grid.getStore().removeAll();
		ServiceProvider.getInstance().getUserService().getTicketViews(true,new LogoutCallback<ArrayList<TicketView>>() {

			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(ArrayList<TicketView> ticketViews) {
				// The fetched list is stored in the shared initial data and the header menu is
				// rebuilt, even when the list is null or empty.
				HelpDesk.getInitialData().views = ticketViews ;
				HelpDesk.getMainPanel().getAppHeader().refreshTicketViewsMenu();
				if(ticketViews != null && ticketViews.size() > 0){
				
					List<ModelTicketView> mds = new ArrayList<ModelTicketView>();
					for(TicketView view : ticketViews){
						ModelTicketView md = new ModelTicketView();
						md.setTicketView(view);
						mds.add(md);
					}
					BeanModelReader bmr = new BeanModelReader();
					// BeanModelReader wraps each ModelTicketView as a BeanModel so the grid
					// columns can read its properties.
					ListLoadResult r = bmr.read(null,mds);
					grid.getStore().add((List<BeanModel>)r.getData());
				}
			}
		});
		// This main-panel menu refresh runs as soon as the request is sent, not after the reply
		// arrives.
		HelpDesk.getMainPanel().refreshTicketViewsMenu();
	}
	public void createTicketView(TicketView view){
		// On a successful submit the panel reloads the grid and hides the dialog. doOk only
		// triggers the submit, so the dialog stays open unless submitCallback is reached.
		final AddTicketViewPanel p = new AddTicketViewPanel(view){
			protected void submitCallback(TicketView view){
				refreshTicketViews();
				confirmDialogTicketView.setVisible(false);
			}
		};
		confirmDialogTicketView = new ConfirmDialog(p,true){
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogTicketView.setHeadingHtml(view == null ? AppGlobal.getAppConstants().addTicketView() : AppGlobal.getAppConstants().editTicketView());
		confirmDialogTicketView.setLayout(new FitLayout());
		confirmDialogTicketView.setAutoSize(false);
		confirmDialogTicketView.setSize(800,600);
		confirmDialogTicketView.show();
	}
}
