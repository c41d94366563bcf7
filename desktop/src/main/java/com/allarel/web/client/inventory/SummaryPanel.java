/*
 * Builds a scrollable, read-only summary of one computer as two stacked panels: general properties
 * (name, domain and operating-system fields) above hardware properties (manufacturer, model, type,
 * processors, memory, disk space and a disk-space chart). Every row goes through an addProperty
 * overload, which adds exactly three widgets (name, colon, value), so each row fills one row of a
 * three-column table layout. Manufacturer, model and processor values are links; a click opens a
 * closable tab beside this panel's own tab with a paged grid of computers that a remote search
 * finds for the same value. The chart comes in two steps: partition data is posted under a fresh
 * ID, and an image for that ID is added only after the post succeeds.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.LinuxOS;
import com.allarel.inventory.OperatingSystem;
import com.allarel.inventory.Partition;
import com.allarel.inventory.Processor;
import com.allarel.inventory.WindowsOS;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MainServiceAsync;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.chart.ChartIDGenerator;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class SummaryPanel extends LayoutContainer {

	/**
	 * The computer every builder and every search proxy reads; it is assigned once, in the
	 * constructor.
	 */
	private Computer _computer;	

	public SummaryPanel(Computer computer) {
		_computer = computer;
		setScrollMode(Style.Scroll.AUTO);		
		// Both builders read _computer, so it must be assigned before these calls; adding the
		// general panel first puts it above the hardware panel.
		add(createInheritPropertyPanel());
		add(createHardwarePropertyPanel());		
	}
	
	private ContentPanel createHardwarePropertyPanel() {
		ContentPanel contentPanel = new ContentPanel();
		ContentPanel textInfoPanel = new ContentPanel();
		
		// Three columns match the three widgets each addProperty call adds, so each property lands
		// on its own row.
		TableLayout tbLayout = new TableLayout(3);
		tbLayout.setCellSpacing(8);
		textInfoPanel.setLayout(tbLayout);
				
		textInfoPanel.setHeaderVisible(false);		
		textInfoPanel.setBodyBorder(false);
	
		contentPanel.setHeadingHtml(AppGlobal.getString("hardware"));		
		contentPanel.setStyleAttribute("margin", "10px");
		
		// Each click builds a new tab, grid and loader, so repeated clicks open repeated result
		// tabs.
		addProperty(textInfoPanel, "device_manufacturer", _computer.getManufacturer(),
				new ClickHandler() {

					@Override
					public void onClick(ClickEvent clickEvent) {		
						TabItem tab = new TabItem();
						tab.setClosable(true);
						tab.setText(AppGlobal.getConstants().devices_with_same_manufacturer());
						tab.setLayout(new FitLayout());

						List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
						ColumnConfig nameColumn = new ColumnConfig("name", AppGlobal.getConstants().device_name(), 150);
						columns.add(nameColumn);
						ColumnConfig column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);						
						columns.add(column);
						column = new ColumnConfig("type", AppGlobal.getConstants().device_type(), 100);
						columns.add(column);
						column = new ColumnConfig("scanTime", AppGlobal.getConstants().last_scan(), 120);
						column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
						columns.add(column);

						// The loader calls this proxy for every page request; it reads the
						// manufacturer again on each load and passes the toolbar's paging config
						// through to the search service, whose callback hands the page back to the
						// loader.
						RpcProxy<PagingLoadResult<Device>> proxy = new RpcProxy<PagingLoadResult<Device>>() {

							@Override
							protected void load(Object loadConfig,
									AsyncCallback<PagingLoadResult<Device>> pagingLoadResultAsyncCallback) {
								ServiceProvider.getInstance().getSearchService()
									.searchComputersByManufacture(_computer.getManufacturer(),
										(PagingLoadConfig) loadConfig,pagingLoadResultAsyncCallback);	
							}							
						};

						// BeanModelReader wraps each returned bean as a BeanModel so the grid
						// columns can read the "name", "manufacturer", "type" and "scanTime"
						// properties by name.
						BasePagingLoader<PagingLoadResult<Device>> loader = new BasePagingLoader<PagingLoadResult<Device>>(
								proxy, new BeanModelReader());

						// Binding the toolbar to the loader makes its page buttons issue loads
						// with a page size of AppGlobal.PAGE_LIMIT.
						PagingToolBar pagingToolbar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
						pagingToolbar.bind(loader);
						UIUtils.setRefreshButtonText(pagingToolbar);

						ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
						Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(columns));
						grid.setLoadMask(true);
						grid.setAutoExpandColumn("name");	
					
						ContentPanel panel = new ContentPanel();
						panel.setLayout(new FitLayout());
						panel.setHeaderVisible(false);
						panel.add(grid);
						panel.setBottomComponent(pagingToolbar);

						// The tab joins the tab panel that holds this summary's own tab; selection
						// then goes through tab.getTabPanel(), which is reached through the tab
						// having been added there.
						tab.add(panel);
						((TabItem) getParent()).getTabPanel().add(tab);
						tab.getTabPanel().setSelection(tab);				
						
						// Nothing is fetched until this call; it loads page one, and without it
						// the grid stays empty.
						pagingToolbar.first();						
					}		
				});

		// Same tab, grid and paging setup as the manufacturer link, but the search matches on the
		// computer's model.
		addProperty(textInfoPanel, "device_model", _computer.getModel(),
				new ClickHandler() {

					@Override
					public void onClick(ClickEvent clickEvent) {		
						TabItem tab = new TabItem();
						tab.setClosable(true);
						tab.setText(AppGlobal.getConstants().devices_with_same_model());
						tab.setLayout(new FitLayout());

						List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
						ColumnConfig nameColumn = new ColumnConfig("name", AppGlobal.getConstants().device_name(), 150);
						columns.add(nameColumn);
						ColumnConfig column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);						
						columns.add(column);
						column = new ColumnConfig("type", AppGlobal.getConstants().device_type(), 100);
						columns.add(column);
						column = new ColumnConfig("scanTime", AppGlobal.getConstants().last_scan(), 120);
						column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
						columns.add(column);

						RpcProxy<PagingLoadResult<Computer>> proxy = new RpcProxy<PagingLoadResult<Computer>>() {

							@Override
							protected void load(Object loadConfig,
									AsyncCallback<PagingLoadResult<Computer>> pagingLoadResultAsyncCallback) {
								ServiceProvider.getInstance().getSearchService()
									.searchComputersByModel(_computer.getModel(),
										(PagingLoadConfig) loadConfig,pagingLoadResultAsyncCallback);	
							}							
						};

						BasePagingLoader<PagingLoadResult<Computer>> loader = new BasePagingLoader<PagingLoadResult<Computer>>(
								proxy, new BeanModelReader());

						PagingToolBar pagingToolbar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
						pagingToolbar.bind(loader);
						UIUtils.setRefreshButtonText(pagingToolbar);

						ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
						Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(columns));
						grid.setLoadMask(true);
						grid.setAutoExpandColumn("name");	
					
						ContentPanel panel = new ContentPanel();
						panel.setLayout(new FitLayout());
						panel.setHeaderVisible(false);
						panel.add(grid);
						panel.setBottomComponent(pagingToolbar);

						tab.add(panel);
						((TabItem) getParent()).getTabPanel().add(tab);
						tab.getTabPanel().setSelection(tab);				
						
						pagingToolbar.first();						
					}		
				});

		// Rows without a click handler go through the three-argument overload, which renders the
		// value as a plain label.
		addProperty(textInfoPanel, "device_type", _computer.getType().getName());
		addProperty(textInfoPanel, "identifying_number", _computer.getIdentifyingNumber());	
		// The label carries the processor count, e.g. two processors give the localized
		// "processor" text followed by " ( 2 )"; addProperty shows a name as is when it finds no
		// resource entry for it.
		String displayName = AppGlobal.getString("processor") + " ( " + _computer.
			getComponents("PROCESSORS").size() + " )";		
		List<String> processorNames = new ArrayList<String>();
		List<Component> processors = _computer.getComponents("PROCESSORS");
		// Each PROCESSORS component is cast to Processor, and the names keep list order so they
		// render as a comma-separated row of links.
		for (Component c : processors) {
			Processor p = (Processor) c;			
			processorNames.add(p.getName());				
		}
		// One handler is shared by every processor link, so whichever name is clicked, the search
		// below uses the first processor's name.
		addProperty(textInfoPanel, displayName, processorNames,
				new ClickHandler() {

					@Override
					public void onClick(ClickEvent clickEvent) {		
						TabItem tab = new TabItem();
						tab.setClosable(true);
						tab.setText(AppGlobal.getConstants().devices_with_same_processor());
						tab.setLayout(new FitLayout());

						List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
						ColumnConfig nameColumn = new ColumnConfig("name", AppGlobal.getConstants().device_name(), 150);
						columns.add(nameColumn);
						ColumnConfig column = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 150);						
						columns.add(column);
						column = new ColumnConfig("type", AppGlobal.getConstants().device_type(), 100);
						columns.add(column);
						column = new ColumnConfig("scanTime", AppGlobal.getConstants().last_scan(), 120);
						column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
						columns.add(column);

						RpcProxy<PagingLoadResult<Computer>> proxy = new RpcProxy<PagingLoadResult<Computer>>() {

							@Override
							protected void load(Object loadConfig,
									AsyncCallback<PagingLoadResult<Computer>> pagingLoadResultAsyncCallback) {
								ServiceProvider.getInstance().getSearchService()
									.searchComputersByProcessor(_computer.
										getComponents("PROCESSORS").get(0).getName(),
										(PagingLoadConfig) loadConfig,pagingLoadResultAsyncCallback);	
							}							
						};

						BasePagingLoader<PagingLoadResult<Computer>> loader = new BasePagingLoader<PagingLoadResult<Computer>>(
								proxy, new BeanModelReader());

						PagingToolBar pagingToolbar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
						pagingToolbar.bind(loader);
						UIUtils.setRefreshButtonText(pagingToolbar);

						ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
						Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(columns));
						grid.setLoadMask(true);
						grid.setAutoExpandColumn("name");	
					
						ContentPanel panel = new ContentPanel();
						panel.setLayout(new FitLayout());
						panel.setHeaderVisible(false);
						panel.add(grid);
						panel.setBottomComponent(pagingToolbar);

						tab.add(panel);
						((TabItem) getParent()).getTabPanel().add(tab);
						tab.getTabPanel().setSelection(tab);				
						
						pagingToolbar.first();						
					}		
				});
				
		
		// Memory is shown as the raw number followed by the localized "mb" unit.
		addProperty(textInfoPanel, "memory", _computer.getMemory() + " " + AppGlobal.getString("mb"));
		// Sums the sizes of every partition on every hard disk, e.g. partitions of 100 and 250 on
		// one disk and 50 on another give "400" plus the "gb" unit; the sum is printed without
		// conversion.
		long totalSpace = 0;
		for(Component c : _computer.getComponents("HARDDISK")) {
			for(Partition p : ((HardDisk) c).getPartitions()) {
				totalSpace += p.getSize();
			}
		}
		addProperty(textInfoPanel, "disk_space", totalSpace + " " + AppGlobal.getString("gb"));		
		
		contentPanel.add(textInfoPanel);
		// The chart panel goes under the text table; it starts empty and fills in once the chart
		// data call succeeds.
		contentPanel.add(createHardDiskSpacePanel(_computer.getComponents("HARDDISK")));
		contentPanel.layout();
		
		return contentPanel;
	}
	
	/**
	 * Collects the partitions of all given hard disks, posts them to the main service under a new
	 * chart ID, and returns the panel at once; the image is added later, inside the success
	 * callback.
	 */
	private VerticalPanel createHardDiskSpacePanel(List<Component> components) {
		final VerticalPanel vp = new VerticalPanel();		
		
		ArrayList<Partition> partitionList = new ArrayList<Partition>();
		for(Component c : components) {
			HardDisk hardDisk = (HardDisk) c;
			partitionList.addAll(hardDisk.getPartitions());
		}				
		// This ID links the posted partition data to the later image request, so the same value is
		// used in both.
		final String chartDataID = new ChartIDGenerator().getNextChartDataID();
        
        MainServiceAsync msa = ServiceProvider.getInstance().getMainService();
        msa.setChartData(chartDataID, partitionList, new LogoutCallback<Boolean>() {
            @Override
			public void doSuccess(Boolean success) {
            	 StringBuffer imageUrl = new StringBuffer();
                 // Produces base URL +
                 // "ChartViewer.hd?chartType=1&chartDataSourceType=hardDiskSpace&chartDataID=<id>";
                 // it is built only after the post succeeds, so the data is stored before the
                 // image is requested.
                 imageUrl.append(GWT.getHostPageBaseURL()).append("ChartViewer.hd").append("?");
                 imageUrl.append("chartType=").append(1).append("&");
                 imageUrl.append("chartDataSourceType=").append("hardDiskSpace").append("&");
                 imageUrl.append("chartDataID=").append(chartDataID);

                 Image image = new Image();
                 image.setUrl(imageUrl.toString());
                 vp.add(image);	
			}
        });
        
        return vp;
	}
	
	/**
	 * Windows systems get four rows and Linux systems one; any other type, including null, fails
	 * both instanceof checks and adds nothing. The Linux row passes an already localized string as
	 * the name, which addProperty shows as is when no resource entry matches it.
	 */
	private void addPropertyByOS(LayoutContainer container, OperatingSystem os) {
		if(os instanceof WindowsOS ) {
			WindowsOS windows = (WindowsOS) os;
			addProperty(container,"registered_user", windows.getRegisteredUser());
			addProperty(container,"serial_number", windows.getSerialNumber());	
			addProperty(container,"operating_system", windows.getName());
			addProperty(container,"os_cd_key", windows.getCDKey());			
		}else if(os instanceof LinuxOS) {
			LinuxOS linux = (LinuxOS) os;
			addProperty(container, AppGlobal.getConstants().serial_number(),linux.getSerialNumber());	
		}
	}
	
	/**
	 * Builds the general panel with the same three-column layout as the hardware table, so its
	 * rows line up the same way.
	 */
	private ContentPanel createInheritPropertyPanel(){
		ContentPanel contentPanel = new ContentPanel();
		TableLayout tbLayout = new TableLayout(3);
		tbLayout.setCellSpacing(8);
		contentPanel.setLayout(tbLayout);
		contentPanel.setHeaderVisible(false);		
		contentPanel.setBodyBorder(false);
		
		OperatingSystem os = _computer.getOperatingSystem();		
		// The display name is preferred; the plain name is used only when the display name is
		// null.
		addProperty(contentPanel, "name", _computer.getDisplayName() != null ? _computer.getDisplayName() : _computer.getName());	
		addProperty(contentPanel, "domain", _computer.getDomain());	
				
		addPropertyByOS(contentPanel, os);
		return contentPanel;
	}
	
	/**
	 * Packs all values into one HorizontalPanel so a multi-value row still takes exactly three
	 * cells. Values are joined by ", " labels with none after the last, e.g. ["A", "B"] gives A,
	 * ", ", B; an empty list leaves the panel empty. With a handler every value becomes an Anchor
	 * sharing that handler.
	 */
	private void addProperty(LayoutContainer container, String name, List<String> values, ClickHandler clickHandler) {
		// The name is first treated as a resource key; a null result means there is no entry, so
		// the raw name is shown instead.
		String displayName = AppGlobal.getString(name);
	    if(displayName == null) {
	    	displayName = name;
	    }
	    Label nameLabel = new Label(displayName);
		Label quoteLabel = new Label(":");
		container.add(nameLabel);
		container.add(quoteLabel);

		HorizontalPanel p = new HorizontalPanel();

		if(clickHandler == null) {
			int n = values.size();
			for(int i = 0; i < n; i++) { //separated by ","			
				String value = values.get(i);
				Label valueLabel = new Label(value);
				p.add(valueLabel);
				if(i != n - 1) {
					p.add(new Label(", "));
				}
			}
		}else {
			int n = values.size();
			for(int i = 0; i < n; i++) { //separated by ","
				String value = values.get(i);
				Anchor valueLink = new Anchor(value);				
				valueLink.addClickHandler(clickHandler);
				p.add(valueLink);
				if(i != n - 1) {
					p.add(new Label(", "));
				}
			}		
		}
		
		container.add(p);		
	}	
	
	/**
	 * Single-value form: the third cell is a plain Label when clickHandler is null, otherwise an
	 * Anchor that runs the handler.
	 */
	private void addProperty(LayoutContainer container, String name, String value, ClickHandler clickHandler) {
		String displayName = AppGlobal.getString(name);
	    if(displayName == null) {
	    	displayName = name;
	    }
		Label nameLabel = new Label(displayName);	
		Label quoteLabel = new Label(":");
		container.add(nameLabel);
		container.add(quoteLabel);

		if(clickHandler == null) {
			Label valueLabel = new Label(value);
			container.add(valueLabel);
		}else {
			Anchor valueLink = new Anchor(value);
			valueLink.addClickHandler(clickHandler);
			container.add(valueLink);
		}
	}
	
	/**
	 * Shorthand for a non-clickable row.
	 */
	private void addProperty(LayoutContainer container, String name, String value) {
		addProperty(container, name, value, null);
	}
}
