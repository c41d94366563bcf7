/*
 * Shows a paged grid of the tickets linked to one device, and opens a read-only detail dialog for
 * any ticket in it. The grid's loader fetches pages through an RPC proxy, which writes the device
 * id into every load config before it calls the inventory service's getAssetTickets. Nothing loads
 * at construction: loadTickets starts the first load, and the paging toolbar drives later ones
 * through the same loader. Clicking a ticket link fetches that ticket again by id and opens a
 * maximized dialog with a general tab and an assets tab.
 */
package com.allarel.web.client.ticket;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Device;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowHyperlink;
import com.fentenia.web.client.comm.TicketDetailPanel;
import com.fentenia.web.client.comm.TicketGridBase;
import com.fentenia.web.client.data.ModelTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the tickets with which this asset is associated.
 */
public class AssetTicketPanel extends TicketGridBase {
	
	
	private Grid<BeanModel> _ticketGrid;
	/**
	 * May be null: the proxy then sends -1 instead of an id, and loadTickets does nothing.
	 */
	private Device _device;
	/**
	 * Shared by the paging toolbar, the grid's store and loadTickets, so every load from any of
	 * them goes through the proxy below.
	 */
	private BasePagingLoader _loader;
	
	public AssetTicketPanel(Device	device){

		_device = device;
		
		setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);
        setLayout(new FitLayout());
        
        
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        
        // Takes the first base column's name and key at width 180. A click reads the row's bean as
        // a ModelTicket and fetches the full ticket by id rather than using the row data; a null
        // reply shows the failure alert instead of the dialog.
        RowHyperlink rowLink = new RowHyperlink(COLUMN_NAMES[0], COLUMNS[0], 180){

			@Override
			public void linkClicked(GridEvent event) {
				ModelTicket mdTicket = (ModelTicket)_ticketGrid.getStore().getAt(event.getRowIndex()).getBean();
				ServiceProvider.getInstance().getTicketService().getTicket(mdTicket.getTicket().getID(), new LogoutCallback<Ticket>(){

					@Override
					public void doSuccess(Ticket ticket) {
						if(ticket != null){
							createTicketDetailPanel(ticket);
						}else{
							AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
						}
					}
					
				});
				
			}
        	
        };
        // Each of these is added both as a column and as a grid plugin. The order here fixes the
        // column order: row number, ticket link, then the remaining base columns.
        RowNumberer rowNumberer = new RowNumberer();
        configs.add(rowNumberer);
		configs.add(rowLink);
        List<ColumnConfig> columnConfigs = createColumnConfigs();
        int columnCount = columnConfigs.size(); 
        // the first column is replaced by the hyperlink column
        for(int i=1; i<columnCount;i++) {
        	configs.add(columnConfigs.get(i));
        }
    
        RpcProxy<PagingLoadResult<ModelTicket>> proxy = new RpcProxy<PagingLoadResult<ModelTicket>>(){

			@Override
			protected void load(Object loadConfig,
					AsyncCallback<PagingLoadResult<ModelTicket>> asyncCallback) {
				// A load config may carry no property map, so one is created and attached. The
				// device id is written on every load, including toolbar page changes, so each page
				// stays filtered to this device.
				BasePagingLoadConfig config = (BasePagingLoadConfig)loadConfig;
				Map<String,Object> props = config.getProperties();
				if(props == null){
					props = new HashMap<String,Object>();
					config.setProperties(props);
				}
				props.put("deviceID",_device == null ? -1l : _device.getId());
				com.allarel.web.client.ServiceProvider.getInstance().getInventoryService().getAssetTickets(config,AppGlobal.getAsyncCallback(asyncCallback));
			}
        	
        };
        
        _loader = new BasePagingLoader(proxy,new BeanModelReader());
        // Page size 25 appears three times: here, in the toolbar, and in loadTickets' default
        // config. All three must match, or the toolbar's page count disagrees with the rows
        // returned.
        _loader.setLimit(25);
        
        PagingToolBar _pagingToolBar = new PagingToolBar(25);
        _pagingToolBar.bind(_loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        
        ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);
        ColumnModel columnModel = new ColumnModel(configs);
        _ticketGrid = new Grid<BeanModel>(store,columnModel);
        _ticketGrid.setLoadMask(true);
        _ticketGrid.addPlugin(rowLink);      
        _ticketGrid.addPlugin(rowNumberer);
        // The link column takes any spare width but never shrinks below 150 pixels.
        _ticketGrid.setAutoExpandColumn(COLUMN_NAMES[0]);
        _ticketGrid.setAutoExpandMin(150);
        _ticketGrid.setStripeRows(true);
        add(_ticketGrid);
        
        setBottomComponent(_pagingToolBar);
	}
	
	
	
	
	
	public void loadTickets(){
		
		if(_device == null) return;
		
		// Reusing the last config keeps the current page on a reload. The first call has no config
		// and starts at offset 0 with 25 rows.
		BasePagingLoadConfig config = (BasePagingLoadConfig)_loader.getLastConfig();
		if(config == null){
			config = new BasePagingLoadConfig(0,25);
		}
		Map<String,Object> props = config.getProperties();
		if(props == null){
			props = new HashMap<String,Object>();
			
		}
		props.put("deviceID",_device.getId());
		config.setProperties(props);
		_loader.useLoadConfig(config);
		_loader.load();
	}
	
	
	private void createTicketDetailPanel(final Ticket ticket){
		
		TicketDetailPanel dp = new TicketDetailPanel();
		dp.refreshContent(ticket,false);
		
		TabPanel tabPanel = new TabPanel();
		
		TabItem tabGeneral = new TabItem(com.allarel.web.client.AppGlobal.getConstants().general());
		tabGeneral.setLayout(new FitLayout());
		tabGeneral.add(dp);
		tabPanel.add(tabGeneral);
	
		TabItem tabAssets = new TabItem(com.allarel.web.client.AppGlobal.getConstants().assets());
		tabAssets.setLayout(new FitLayout());
		final TicketAssetPanel ticketAssetPanel = new TicketAssetPanel(false);
		tabAssets.add(ticketAssetPanel);
		tabPanel.add(tabAssets);
		
		// The assets tab loads only when it is selected. Each later selection calls refreshContent
		// again, which clears and refills the list.
		tabAssets.addListener(Events.Select, new Listener<ComponentEvent>(){

			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				ticketAssetPanel.refreshContent(ticket);
			}
			
		});
		
		
		// The dialog is view-only: doOk does nothing, the OK button is hidden, and Cancel is
		// relabeled to close it.
		ConfirmDialog confirmDialogTicketDetial = new ConfirmDialog(tabPanel,true){

			@Override
			public void doOk() {
				
			}
			
		};
		
		confirmDialogTicketDetial.setHeadingHtml(AppGlobal.getAppConstants().viewTicket());
		confirmDialogTicketDetial.hideOkButton();
		confirmDialogTicketDetial.getCancelButton().setText(AppGlobal.getAppConstants().close());
		confirmDialogTicketDetial.setLayout(new FitLayout());
		confirmDialogTicketDetial.setAutoSize(false);
		// The 690 by 530 size is set before the immediate maximize, so it is the size the dialog
		// returns to when restored.
		confirmDialogTicketDetial.setWidth(690);
		confirmDialogTicketDetial.setHeight(530);
		confirmDialogTicketDetial.setMaximizable(true);
		confirmDialogTicketDetial.show();
		confirmDialogTicketDetial.maximize();
	}
}
