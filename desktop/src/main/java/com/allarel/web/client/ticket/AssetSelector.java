/*
 * A two-list device picker: the left grid pages through devices from the inventory service, and
 * the right grid holds the devices the user has picked. The left grid is driven by _loader, which
 * fetches one page of Device objects through an RpcProxy and wraps each one in a DeviceModel. The
 * right grid's store has no loader and changes only through the four arrow buttons in the middle
 * column. The filter bar in the top region builds a search config and reloads the left grid from
 * its first page. Clicking a device name opens either an editing dialog or a details window, and
 * getSelectedDevices reports the full contents of the right grid.
 */
package com.allarel.web.client.ticket;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.inventory.AddDevicePanel;
import com.allarel.web.client.inventory.DeviceDetailsWindow;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetSelector extends LayoutContainer {
	/**
	 * The five panels fill the west, east, north and center regions of the BorderLayout; _bottom
	 * is created but never added to this container.
	 */
	protected ContentPanel _left;
	protected ContentPanel _right;
	protected ContentPanel _top;
	protected ContentPanel _bottom;
	protected ContentPanel _middle;
	/**
	 * Backed by the paging loader, so its store only holds the page currently shown.
	 */
	private Grid<DeviceModel> _gridFrom;
	/**
	 * Backed by a plain local store, so its rows stay in place while the left grid is paged or
	 * filtered.
	 */
	private Grid<DeviceModel> _gridTo;

	/**
	 * Each entry carries one of the SearchConditionTypes codes, which doSearchDevices sends as
	 * search_type.
	 */
	private SimpleComboBox2<Integer> _comboFilter;
	private TextField<String> _fieldFilter;
	private PagingToolBar _pagingToolBar;
	/**
	 * Shared by the paging toolbar and doSearchDevices, so a search and a toolbar page change both
	 * drive the same load.
	 */
	private BasePagingLoader _loader;
	/**
	 * Used as the loader limit, the toolbar page size and the search config limit, and these three
	 * must match for the page numbers to be right.
	 */
	private static final int PAGE_LIMIT = 20;

	public AssetSelector() {
		super();		
		setLayout(new BorderLayout());

		_left = new ContentPanel(new FitLayout());
		_left.setHeadingHtml(AppGlobal.getConstants().available_devices());
		_left.setFrame(true);

		_right = new ContentPanel(new FitLayout());
		_right.setHeadingHtml(AppGlobal.getConstants().selected_devices());
		_right.setFrame(true);

		_top = new ContentPanel(new FormLayout());
		_top.setHeaderVisible(false);
		_top.setBodyStyle("padding:11px 3px");
		_top.setBorders(false);
		_top.setBodyBorder(false);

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

		// Each arrow button only calls one of the move methods, and none of them contacts the
		// server.
		iconBtnDbRight.addListener(Events.Select,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent componentEvent) {
						moveAllToRight();
					}
				});

		iconBtnDbLeft.addListener(Events.Select,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent componentEvent) {
						moveAllToLeft();
					}
				});

		iconBtnRight.addListener(Events.Select,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent componentEvent) {
						moveToRight();
					}
				});

		iconBtnLeft.addListener(Events.Select,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent componentEvent) {
						moveToLeft();
					}
				});

		// Passes the loader's config through to getDevices unchanged. Only doSuccess is
		// overridden, so this proxy never calls onFailure on the loader's callback.
		RpcProxy<PagingLoadResult<Device>> proxy = new RpcProxy<PagingLoadResult<Device>>() {
			@Override
			protected void load(Object o,
					final AsyncCallback<PagingLoadResult<Device>> asyncCallback) {
				ServiceProvider.getInstance().getInventoryService()
						.getDevices((PagingLoadConfig) o,
								new LogoutCallback<PagingLoadResult<Device>>() {
									@Override
									public void doSuccess(
											PagingLoadResult<Device> devices) {
										asyncCallback.onSuccess(devices);
									}
								});
			}
		};

		// Keeps the server's offset and total length when converting, which the toolbar needs for
		// its page count. For example, offset 40 with a total of 95 shows page 3 of 5.
		_loader = new BasePagingLoader(proxy,
				new DataReader<PagingLoadResult<DeviceModel>>() {
					public PagingLoadResult<DeviceModel> read(Object loadConfig,
							Object data) {
						PagingLoadResult<Device> result = (PagingLoadResult<Device>) data;
						List<Device> devices = result.getData();
						List<DeviceModel> models = new ArrayList<DeviceModel>();
						for (Device device : devices) {
							models.add(new DeviceModel(device));
						}
						return new BasePagingLoadResult<DeviceModel>(models,
								result.getOffset(), result.getTotalLength());
					}
				});

		// The limit has to be set before the first load. That first load carries no search
		// properties, so the full list is requested.
		_loader.setLimit(PAGE_LIMIT);
		_loader.load();

		// Creating the store after load() works because the RPC reply comes back asynchronously,
		// once the store is already attached to the loader.
		ListStore<DeviceModel> store = new ListStore<DeviceModel>(_loader);

		_pagingToolBar = new PagingToolBar(PAGE_LIMIT);
		_pagingToolBar.bind(_loader);
		UIUtils.setRefreshButtonText(_pagingToolBar);

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		CheckBoxSelectionModel<DeviceModel> sm = new CheckBoxSelectionModel<DeviceModel>();
		// The checkbox column is index 0, so name is 1, manufacturer is 2 and type is 3. The
		// filter listener relies on these indices for both grids.
		configs.add(sm.getColumn());

		HyperlinkColumnConfig lnkDeviceName = new HyperlinkColumnConfig(
				"name", "name", 150) {
			public void linkClicked(GridEvent event) {
				// The row index points into the left grid's current page, because that is all its
				// store holds.
				int row = event.getRowIndex();
				DeviceModel md = _gridFrom.getStore().getAt(row);
				Device device = md.getDevice();
				createDeviceInfoPanel(device);
			}
		};
		configs.add(lnkDeviceName);

		ColumnConfig configManufacturer = new ColumnConfig("manufacturer",
				"manufacturer", 120);
		// Only one of manufacturer and type is visible at a time. Type shows by default, and the
		// filter combo swaps the two.
		configManufacturer.setHidden(true);
		configs.add(configManufacturer);

		ColumnConfig configType = new ColumnConfig("type", "type", 120);
		configs.add(configType);

		ColumnModel cm = new ColumnModel(configs);

		_gridFrom = new Grid<DeviceModel>(store, cm);
		_gridFrom.setLoadMask(true);
		_gridFrom.setAutoExpandColumn("name");
		_gridFrom.setSelectionModel(sm);
		// A CheckBoxSelectionModel has to be both the selection model and a plugin before its
		// checkbox column renders and responds.
		_gridFrom.addPlugin(sm);
		// The hyperlink column is also registered as a plugin so that it receives the click events
		// that reach linkClicked.
		_gridFrom.addPlugin(lnkDeviceName);

		_left.add(_gridFrom);
		_left.setBottomComponent(_pagingToolBar);

		// Repeats the left grid's column layout so that the filter listener can use the same
		// indices. The name column here is plain, so clicking it does nothing.
		store = new ListStore<DeviceModel>();

		configs = new ArrayList<ColumnConfig>();

		sm = new CheckBoxSelectionModel<DeviceModel>();
		configs.add(sm.getColumn());

		ColumnConfig configName = new ColumnConfig("name", "name", 150);
		configs.add(configName);

		configManufacturer = new ColumnConfig("manufacturer", "manufacturer",
				120);
		configManufacturer.setHidden(true);
		configs.add(configManufacturer);

		configType = new ColumnConfig("type", "type", 120);
		configs.add(configType);

		cm = new ColumnModel(configs);

		_gridTo = new Grid<DeviceModel>(store, cm);
		_gridTo.setAutoExpandColumn("name");
		_gridTo.setSelectionModel(sm);
		_gridTo.addPlugin(sm);

		_right.add(_gridTo);

		// The side grids are 315 pixels wide each. The center holds the arrow column, and the
		// north region, 45 pixels high, holds the filter bar.
		BorderLayoutData leftData = new BorderLayoutData(
				Style.LayoutRegion.WEST, 315);
		leftData.setMargins(new Margins(0, 1, 1, 1));

		BorderLayoutData rightData = new BorderLayoutData(
				Style.LayoutRegion.EAST, 315);
		rightData.setMargins(new Margins(0, 1, 1, 1));

		BorderLayoutData middleData = new BorderLayoutData(
				Style.LayoutRegion.CENTER, 45);
		middleData.setMargins(new Margins(0, 0, 1, 0));

		BorderLayoutData northData = new BorderLayoutData(
				Style.LayoutRegion.NORTH, 45);
		northData.setMargins(new Margins(1, 1, 1, 1));

		_comboFilter = new SimpleComboBox2<Integer>();
		_comboFilter.setDisplayField("filter");
		ListStore<SimpleComboStore<Integer>> comboStore = new ListStore<SimpleComboStore<Integer>>();
		comboStore.add(new SimpleComboStore<Integer>(AppGlobal.getConstants()
				.device_name(), Integer.valueOf(SearchConditionTypes.DEVICE_NAME),
				"filter"));
		comboStore.add(new SimpleComboStore<Integer>(AppGlobal.getConstants()
				.device_manufacturer(), Integer
				.valueOf(SearchConditionTypes.DEVICE_MANUFACTURER), "filter"));
		comboStore.add(new SimpleComboStore<Integer>(AppGlobal.getConstants()
				.device_type(), Integer.valueOf(SearchConditionTypes.DEVICE_TYPE),
				"filter"));

		_comboFilter.setStore(comboStore);

		_fieldFilter = new TextField<String>();
		// Pressing Enter in the keyword field runs the same search as the filter button.
		_fieldFilter.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
					doSearchDevices();
				}
			}
		});

		Button iconBtnFilter = new Button(AppGlobal.getConstants().filter(),
				new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent buttonEvent) {
						doSearchDevices();
					}
				});

		// Show the manufacturer (index 2) or type (index 3) column to match the chosen filter
		_comboFilter.addListener(Events.Select, new Listener<FieldEvent>() {
			public void handleEvent(FieldEvent fieldEvent) {
				SimpleComboStore<Integer> s = _comboFilter
						.getValue();
				if (s != null) {
					// The value is turned into an int through its string form. Choosing the
					// device-name filter matches neither branch, so the visible columns stay as
					// they were.
					int iType = Integer.parseInt(String.valueOf(s.getValue()));
					if (iType == SearchConditionTypes.DEVICE_MANUFACTURER) {
						_gridFrom.getColumnModel()
								.getColumn(2)
								.setHidden(false);
						_gridFrom.getColumnModel()
								.getColumn(3)
								.setHidden(true);
						_gridTo.getColumnModel()
								.getColumn(2)
								.setHidden(false);
						_gridTo.getColumnModel()
								.getColumn(3)
								.setHidden(true);
						// refresh(true) redraws the headers as well as the rows, so the column
						// that was just shown or hidden takes effect.
						_gridFrom.getView().refresh(true);
						_gridTo.getView().refresh(true);
					} else if (iType == SearchConditionTypes.DEVICE_TYPE) {
						_gridFrom.getColumnModel()
								.getColumn(2)
								.setHidden(true);
						_gridFrom.getColumnModel()
								.getColumn(3)
								.setHidden(false);
						_gridTo.getColumnModel()
								.getColumn(2)
								.setHidden(true);
						_gridTo.getColumnModel()
								.getColumn(3)
								.setHidden(false);
						_gridFrom.getView().refresh(true);
						_gridTo.getView().refresh(true);
					}
				}
			}
		});

		iconBtnFilter.setIconStyle("icon-filter");
		HorizontalPanel filterPanel = new HorizontalPanel();
		filterPanel.setSpacing(2);
		Label lblFilterBy = new Label(AppGlobal.getConstants().filter_by()
				+ " : ");
		lblFilterBy.setStyleName("label-filter-by");
		filterPanel.add(lblFilterBy);
		filterPanel.add(_comboFilter);
		filterPanel.add(_fieldFilter);
		filterPanel.add(iconBtnFilter);

		_top.add(filterPanel);

		// _top is added last but still sits above the grids, because placement comes from the
		// region in each BorderLayoutData and not from the order of the calls.
		add(_left, leftData);
		add(_right, rightData);
		add(_middle, middleData);
		add(_top, northData);
	}

	/**
	 * Returns every row in the right grid in display order, whether or not its checkbox is ticked.
	 * It returns an empty list when nothing has been moved over.
	 */
	public List<DeviceModel> getSelectedDevices() {
		List<DeviceModel> mds = new ArrayList<DeviceModel>();
		int numSelected = _gridTo.getStore().getCount();
		if (numSelected == 0) {
			return mds;
		}

		for (int i = 0; i < numSelected; i++) {
			mds.add(_gridTo.getStore().getAt(i));
		}

		return mds;
	}

	/**
	 * Copies only the rows on the left grid's current page. Rows already in the right grid are
	 * skipped, and the left grid keeps all of its rows.
	 */
	private void moveAllToRight() {
		int n = _gridFrom.getStore().getCount();

		for (int i = 0; i < n; i++) {
			DeviceModel m = _gridFrom.getStore().getAt(i);
			if (!_gridTo.getStore().contains(m))
				_gridTo.getStore().add(_gridFrom.getStore().getAt(i));
		}
	}

	/**
	 * Clearing the right grid is enough here, because moving to the right never takes rows out of
	 * the left grid.
	 */
	private void moveAllToLeft() {
		_gridTo.getStore().removeAll();
	}

	/**
	 * Copies the ticked rows on the current left page, skipping any that the right store already
	 * contains.
	 */
	private void moveToRight() {
		List<DeviceModel> mds = _gridFrom.getSelectionModel()
				.getSelectedItems();
		int n = mds.size();

		for (int i = 0; i < n; i++) {
			if (!_gridTo.getStore().contains(mds.get(i)))
				_gridTo.getStore().add(mds.get(i));
		}
	}

	/**
	 * Removes the ticked rows from the right grid only. The left grid does not change.
	 */
	private void moveToLeft() {
		List<DeviceModel> mds = _gridTo.getSelectionModel().getSelectedItems();
		int n = mds.size();

		for (int i = 0; i < n; i++) {
			_gridTo.getStore().remove(mds.get(i));
		}
	}

	/**
	 * The path depends on the device. A manual device is opened for editing, which needs the
	 * device type list first because AddDevicePanel is built with it. Any other device is fetched
	 * as a Computer by id and shown in a DeviceDetailsWindow.
	 */
	private void createDeviceInfoPanel(final Device device) {
		if (device.isManual()) {
			ServiceProvider.getInstance().getInventoryService()
					.getDeviceTypes(new LogoutCallback<List<DeviceType>>() {
						@Override
						public void doSuccess(List<DeviceType> deviceTypes) {
							// The dialog is created inside the callback, so it only appears once
							// the device types have arrived.
							final Dialog d = new Dialog();
							d.setModal(true);
							d.setHeadingHtml(AppGlobal.getConstants()
									.add_device());
							d.setButtons("okcancel");
							d.setSize(660, 500);
							d.setLayout(new FitLayout());
							d.setScrollMode(Style.Scroll.AUTO);

							final AddDevicePanel panel = new AddDevicePanel(
									device, deviceTypes);
							TabPanel tabPanel = new TabPanel();
							TabItem tabDevice = new TabItem(AppGlobal
									.getConstants().general());
							tabDevice.setLayout(new FitLayout());
							tabDevice.add(panel);
							tabPanel.add(tabDevice);

							TabItem tabTickets = new TabItem(AppGlobal
									.getConstants().tickets());
							tabTickets.setLayout(new FitLayout());
							final AssetTicketPanel assetTicketPanel = new AssetTicketPanel(
									null);
							tabTickets.add(assetTicketPanel);
							tabPanel.add(tabTickets);
							// Tickets are loaded only when the Tickets tab is selected, not when
							// the dialog opens.
							tabTickets.addListener(Events.Select,
									new Listener<ComponentEvent>() {
										public void handleEvent(
												ComponentEvent componentEvent) {
											assetTicketPanel.loadTickets();
										}
									});

							d.add(tabPanel);

							Button ok = d.getButtonById(Dialog.OK);
							ok.addSelectionListener(new SelectionListener<ButtonEvent>() {
								public void componentSelected(ButtonEvent event) {
									// If validation fails the dialog stays open and nothing is
									// sent to the server.
									if (!panel.validate())
										return;

									// This local device is the edited copy taken from the panel,
									// and it hides the method's parameter of the same name.
									Device device = panel.getDevice();
									ServiceProvider
											.getInstance()
											.getInventoryService()
											.modifyDevice(
													device,
													new LogoutCallback<Boolean>() {
														@Override
														public void doSuccess(
																Boolean aBoolean) {
															// The dialog closes on any reply, so after a false
															// result the failure alert appears with the edits
															// gone. On success the toolbar reloads the current
															// page with the current load config.
															d.hide();
															if (aBoolean) {
																if (_pagingToolBar != null)
																	_pagingToolBar
																			.refresh();
															} else {
																MessageBox
																		.alert(AppGlobal
																				.getConstants()
																				.failure(),
																				AppGlobal
																						.getConstants()
																						.failed_to_add(),
																				null);
															}
														}
													});
								}
							});

							Button cancel = d.getButtonById(Dialog.CANCEL);
							cancel.addSelectionListener(new SelectionListener<ButtonEvent>() {
								public void componentSelected(ButtonEvent event) {
									d.hide();
								}
							});

							d.show();
						}
					});
		} else {
			ServiceProvider.getInstance().getInventoryService()
					.getComputer(device.getId(), new LogoutCallback<Computer>() {
						@Override
						public void doSuccess(Computer computer) {
							DeviceDetailsWindow w = new DeviceDetailsWindow(
									computer, ServiceProvider.getInstance()
											.getInventoryService());
							w.show();
						}
					});
		}
	}

	/**
	 * Without a chosen filter type nothing happens, even if a keyword has been typed.
	 */
	private void doSearchDevices() {
		SimpleComboStore<Integer> s = _comboFilter.getValue();
		if (s == null)
			return;

		String kw = UIUtils.getNonNullTrimmedValue(_fieldFilter);
		int iFilter = s.getValue().intValue();
		// A search always starts at offset 0 with PAGE_LIMIT rows, whatever page was showing
		// before.
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("search_type", iFilter);
		props.put("search_kw", kw);
		config.setProperties(props);

		// useLoadConfig makes the loader reuse this config, so later toolbar page turns and
		// refreshes keep search_type and search_kw.
		_loader.useLoadConfig(config);
		_loader.load();
	}
}
