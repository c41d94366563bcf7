/*
 * Lists the devices attached to a ticket in a grid backed by a local store with no loader.
 * refreshContent replaces the rows with what the inventory service's getTicketAssets returns. In
 * editable mode, a toolbar Select button opens an asset selector whose picks are appended, and a
 * row action removes rows. Both edits change only the store, and getDevices reads the rows back
 * for the caller. Clicking a device name opens an edit dialog for manual devices or a details
 * window for the others.
 */
package com.allarel.web.client.ticket;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.inventory.AddDevicePanel;
import com.allarel.web.client.inventory.DeviceDetailsWindow;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.comm.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel that shows the assets/device for a ticket.
 *
 */
public class TicketAssetPanel extends ContentPanel {
	
	/**
	 * Its store is the only record of the attached devices on this panel; adding or deleting rows
	 * makes no service call.
	 */
	private Grid<DeviceModel> _gridDevices;
	
	/**
	 * Defaults to the editable form.
	 */
	public TicketAssetPanel(){
		this(true);
	}
	
	/**
	 * When editable is false there is no delete column, delete plugin or toolbar. AssetTicketPanel
	 * builds it this way for its read-only ticket dialog.
	 */
	public TicketAssetPanel(boolean editable){
		setHeaderVisible(false);
        setBodyBorder(false);
        setLayout(new FitLayout());
      
        ListStore<DeviceModel> store = new ListStore<DeviceModel>();
        
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        RowNumberer rowNumberer = new RowNumberer();
         
        configs.add(rowNumberer);
        
        // Maps the clicked row index to its DeviceModel and passes that model's Device on, so the
        // dialog opened depends on the device's manual flag.
        HyperlinkColumnConfig lnkDeviceName = new HyperlinkColumnConfig("name","name",200){

			@Override
			public void linkClicked(GridEvent event) {
				int row = event.getRowIndex();
				DeviceModel md = _gridDevices.getStore().getAt(row);
				Device device = md.getDevice();
				createDeviceInfoPanel(device);
			}
        	
        };
        configs.add(lnkDeviceName);
        ColumnConfig configManufacturer = new ColumnConfig("manufacturer","manufacturer",150);
        
        configs.add(configManufacturer);
        ColumnConfig configType = new ColumnConfig("type","type",150);
        configs.add(configType);
        
        RowAction actDelete = null;
        if(editable){
	        actDelete = new RowAction("./img/task/delete.gif"){
	
				@Override
				public void onClick(GridEvent ge) {
					int row = ge.getRowIndex();
					DeviceModel dm = (DeviceModel) ge.getGrid().getStore().getAt(row);
					// Removes the row from the local store only; the change reaches the server
					// only if a caller saves getDevices.
					ge.getGrid().getStore().remove(dm);
					
				}
	        	
	        };
	        configs.add(actDelete);
        }
        
        // Columns in order: row number, name link, manufacturer, type, and in editable mode the
        // delete action.
        _gridDevices = new Grid<DeviceModel>(store, new ColumnModel(configs));
        
		_gridDevices.setAutoExpandColumn("name");        
		_gridDevices.addPlugin(rowNumberer);
        _gridDevices.addPlugin(lnkDeviceName);
        if(editable) _gridDevices.addPlugin(actDelete);
      
        _gridDevices.setLoadMask(true);
        
        if(editable){
	        ToolBar toolbar = new ToolBar();
	        
	        Button btnSelect = new Button(com.allarel.web.client.AppGlobal.getConstants().select(),new SelectionListener<ButtonEvent>(){
	
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					createAssetSelectorDialog();			
				}
	        	
	        });
	        btnSelect.setIconStyle("icon-add");
	        toolbar.add(btnSelect);
	        setTopComponent(toolbar);
        }
        add(_gridDevices);     
	}
	
	public void layoutGrid(){
		_gridDevices.getView().layout();
	}
	
	public void refreshContent(Ticket ticket){
		// The store is cleared before the request, so old rows never mix with the reply. A null
		// ticket or a null device list leaves the grid empty.
		_gridDevices.getStore().removeAll();
		if(ticket != null){
			ServiceProvider.getInstance().getInventoryService().getTicketAssets(ticket.getID(), new LogoutCallback<List<Device>>(){

				@Override
				public void doSuccess(List<Device> devices) {
					if(devices != null){
						for(Device device : devices){
							_gridDevices.getStore().add(new DeviceModel(device));
						}
					}
					
				}
				
			});
		}
	}
	
	private void createAssetSelectorDialog(){
		
		final AssetSelector assetSelector = new AssetSelector();
		ConfirmDialog d = new ConfirmDialog(assetSelector,true){

			@Override
			public void doOk() {
				List<DeviceModel> mds = assetSelector.getSelectedDevices();
				// An empty or null selection returns without hiding the dialog, so it stays open
				// for another try.
				if(mds == null || mds.size() == 0){
					return;
				}
				int n = mds.size();
				for(int i=0;i<n;i++){
					// Skips models the store already contains, so picking the same device twice
					// adds one row.
					if(!_gridDevices.getStore().contains(mds.get(i))){
						_gridDevices.getStore().add(mds.get(i));
					}
				}
				// Hides the dialog only after the selected devices have been added.
				setVisible(false);
			}
			
		};
		d.setHeadingHtml(com.allarel.web.client.AppGlobal.getConstants().select_devices());
		d.setAutoSize(false);
		d.setSize(680, 520);
		d.setLayout(new FitLayout());
		d.show();
		
	}
	
	/**
	 * Returns the devices added to this panel.
	 */
	public List<Device> getDevices(){
		// Builds a new list on each call, in grid row order; an empty store gives an empty list.
		List<Device> devices = new ArrayList<Device>();
		int count = _gridDevices.getStore().getCount();
		for(int i=0;i<count;i++){
			devices.add(_gridDevices.getStore().getAt(i).getDevice());
		}
		return devices;
	}
	
	private void createDeviceInfoPanel(final Device	device){
		
		// Manual devices need the device type list before AddDevicePanel can be built, so the
		// dialog is created inside that callback. Other devices are fetched as a Computer by id
		// and shown in a DeviceDetailsWindow.
		if(device.isManual()){
			ServiceProvider.getInstance().getInventoryService().getDeviceTypes(new LogoutCallback<List<DeviceType>>(){
	
				@Override
				public void doSuccess(List<DeviceType> deviceTypes) {
					
					final Dialog d = new Dialog();
					d.setModal(true);
					d.setHeadingHtml(com.allarel.web.client.AppGlobal.getConstants().add_device());
					d.setButtons(Dialog.OKCANCEL);
			
					d.setSize(660, 500);
					d.setLayout(new FitLayout());
					d.setScrollMode(Style.Scroll.AUTO);
					
					final AddDevicePanel panel = new AddDevicePanel(device,deviceTypes);
					
					final TabPanel tabPanel = new TabPanel();
					TabItem tabDevice = new TabItem(com.allarel.web.client.AppGlobal.getConstants().general());
					tabDevice.setLayout(new FitLayout());
					tabDevice.add(panel);
					tabPanel.add(tabDevice);
					
					TabItem tabTickets = new TabItem(com.allarel.web.client.AppGlobal.getConstants().tickets());
					tabTickets.setLayout(new FitLayout());
					// Loads only when the tickets tab is selected, because loadTickets is called
					// from that tab's Select listener.
					final AssetTicketPanel assetTicketPanel = new AssetTicketPanel(device);	
					tabTickets.add(assetTicketPanel);
					tabPanel.add(tabTickets);
					tabTickets.addListener(Events.Select, new Listener<ComponentEvent>(){
	
						@Override
						public void handleEvent(ComponentEvent componentEvent) {
							assetTicketPanel.loadTickets();
						}
						
					});
					
					d.add(tabPanel);
					
					
					// Looks up the OK button by its id among the OKCANCEL buttons added above.
					Button ok = d.getButtonById("ok");
			        ok.addSelectionListener(new SelectionListener<ButtonEvent>(){
			
							@Override
							public void componentSelected(ButtonEvent event) {
								
								// If validation fails, the dialog stays open and no request is
								// sent.
								if(!panel.validate()){
									return;
								}
								
								// This local device shadows the method parameter and holds the
								// panel's edited copy. The dialog hides on any reply, and a false
								// result also shows the failure message.
								Device device = panel.getDevice();
								
								ServiceProvider.getInstance().getInventoryService().modifyDevice(device, 
																																				new LogoutCallback<Boolean>(){
			
									@Override
									public void doSuccess(Boolean aBoolean) {
										d.hide();
										if(!aBoolean){
											MessageBox.alert(com.allarel.web.client.AppGlobal.getConstants().failure(), 
																		 com.allarel.web.client.AppGlobal.getConstants().failed_to_add(), 
																		 null);
										}
										
									}
									
								});
								
							}
							
						});
			       
			        
			        // Closes the dialog without saving the panel's edits.
			        Button cancel = d.getButtonById("cancel");
			        cancel.addSelectionListener(new SelectionListener<ButtonEvent>(){
			
						@Override
						public void componentSelected(ButtonEvent event) {
							d.hide();
						}
						
					});
					d.show();
				}
				
			});
		}else{
			ServiceProvider.getInstance().getInventoryService().getComputer(device.getId(), new LogoutCallback<Computer>(){

				@Override
				public void doSuccess(Computer computer) {
					DeviceDetailsWindow w = new DeviceDetailsWindow(computer,
																													ServiceProvider.getInstance().getInventoryService());
					w.show();
				}
				
			});

			
		}
		
	}
	
	
}
