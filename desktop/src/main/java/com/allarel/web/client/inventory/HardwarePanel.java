/*
 * Shows a computer's hardware in two panes: a list of component categories on the left and, on the
 * right, the components of the selected category. The category list is built from the device cast
 * to Computer. Choosing a category asks the inventory service, asynchronously, for that device's
 * components of that category. On success the right pane is cleared and refilled with one panel
 * per component, the panel type chosen by category. The constructor preselects the first category
 * so a category loads at once.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.Device;
import com.allarel.inventory.HardDisk;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public class HardwarePanel extends ContentPanel {

	/**
	 * Read when the category list is built (cast to Computer) and, for its id, on every service
	 * request.
	 */
	private Device _device;
	/**
	 * Created once and reused for every selection: showComponents empties it with removeAll before
	 * adding the new category's panels.
	 */
	private LayoutContainer _componentsPanel;

	public HardwarePanel(Device device, DeviceDetailsWindow detailsWindow) {

		_device = device;

		setHeaderVisible(false);
		setLayout(new BorderLayout());

		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST,
				200);
		westData.setSplit(true);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(5));

		BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		centerData.setMargins(new Margins(5, 0, 5, 0));

		// The navigation is built first, and it fires the initial Select; _componentsPanel is
		// assigned only afterwards, so the first showComponents depends on the service callback
		// running after this constructor has finished.
		add(createNavigation(detailsWindow), westData);

		_componentsPanel = createComponentsPanel();
		add(_componentsPanel, centerData);
	}

	/**
	 * Returns the left pane and starts the first load by selecting index 0 and firing Select by
	 * hand.
	 */
	private ContentPanel createNavigation(final DeviceDetailsWindow detailsWindow) {

		ContentPanel panel = new ContentPanel();
		panel.setHeaderVisible(false);
		panel.setScrollMode(Style.Scroll.AUTO);
		panel.setLayout(new FitLayout());

		final ListView<ListViewModel> navigationList = createNavigationList(detailsWindow);
		panel.add((Widget) navigationList);
		// Index 0 always exists: BIOS and MOTHERBOARD are added without conditions, so the store
		// is never empty. Index 0 is BATTERY when the computer has batteries, otherwise BIOS.
		navigationList.getSelectionModel().select(0, false);
		// The listener reads event.getIndex(), so the synthetic event is given index 0 to match
		// the highlighted row.
		ListViewEvent event = new ListViewEvent(navigationList);
		event.setIndex(0);
		navigationList.fireEvent(Events.Select, event);
		return panel;
	}

	private ListView<ListViewModel> createNavigationList(
			final DeviceDetailsWindow detailsWindow) {

		ListView<ListViewModel> list = new ListView<ListViewModel>();
		list.setBorders(false);
		list.setStore(createNavigationListStore());
		list.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());

		list.addListener(Events.Select,
				new Listener<ListViewEvent>() {
					public void handleEvent(ListViewEvent event) {

						ListView<ListViewModel> list = event.getListView();
						// Kept final so the callback shows the category that was clicked, along
						// with its key (selectModel.getValue(), e.g. "HARDDISK"), which is passed
						// to both the service and showComponents.
						final ListViewModel selectModel = list.getStore().getAt(
								event.getIndex());

						ServiceProvider.getInstance().getInventoryService()
								.getComponentsByDevice(_device.getId(),
								selectModel.getValue(),
								new LogoutCallback<List<Component>>() {

									@Override
									public void doSuccess(List<Component> components) {
										showComponents(selectModel.getValue(),
												components, detailsWindow);
									}
								});
					}
				});

		return list;
	}

	/**
	 * Looks up the display label under the lower-cased key and falls back to the key itself when
	 * none is found, e.g. "CD_ROM" reads "cd_rom" and shows "CD_ROM" if that entry is missing.
	 */
	private String getGlobalString(String key) {
		return AppGlobal.getString(key.toLowerCase()) == null ? key : AppGlobal.getString(key.toLowerCase());
	}

	/**
	 * Adds one entry per category in a fixed order. Each entry pairs a localized label with the
	 * upper-case key used for service calls and panel choice.
	 */
	private ListStore<ListViewModel> createNavigationListStore() {

		ListStore<ListViewModel> model = new ListStore<ListViewModel>();

		// Requires the device to be a Computer; any other Device type makes this cast throw
		// ClassCastException.
		Computer computer = (Computer) _device;

		List<Component> components;

		// Categories other than BIOS and MOTHERBOARD are listed only when getComponents returns a
		// non-null, non-empty list. This check only shapes the menu; the components shown come
		// from the service.
		components = computer.getComponents("BATTERY");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("BATTERY"), "BATTERY"));
		}
		
		// Always listed, whether or not the local computer object holds BIOS components.
		model.add(new ListViewModel(getGlobalString("BIOS"), "BIOS"));
		
		components = computer.getComponents("CD_ROM");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("CD_ROM"), "CD_ROM"));
		}
		
		components = computer.getComponents("HARDDISK");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("HARDDISK"), "HARDDISK"));
		}
		
		components = computer.getComponents("KEYBOARD");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("KEYBOARD"),"KEYBOARD"));
		}		
		
		components = computer.getComponents("MONITOR");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("MONITOR"), "MONITOR"));
		}
		
		// Always listed, like BIOS.
		ListViewModel lvm = new ListViewModel(getGlobalString("MOTHERBOARD"), "MOTHERBOARD");
		model.add(lvm);

		components = computer.getComponents("NETWORK_ADAPTER");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("NETWORK_ADAPTER"), "NETWORK_ADAPTER"));
		}
		
		components = computer.getComponents("POINTING_DEVICE");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("POINTING_DEVICE"), "POINTING_DEVICE"));
		}
		
		components = computer.getComponents("PRINTER");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("PRINTER"), "PRINTER"));
		}
		
		components = computer.getComponents("PROCESSORS");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("PROCESSORS"), "PROCESSORS"));
		}
		
		components = computer.getComponents("SERIAL_PORT");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("SERIAL_PORT"), "SERIAL_PORT"));
		}
		
		components = computer.getComponents("SOUND");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("SOUND"), "SOUND"));
		}		

		components = computer.getComponents("USB_CONTROLLERS");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("USB_CONTROLLERS"),"USB_CONTROLLERS"));
		}
		
		components = computer.getComponents("USB_HUBS");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("USB_HUBS"), "USB_HUBS"));
		}
		
		components = computer.getComponents("VIDEO");
		if (components != null && !components.isEmpty()) {
			model.add(new ListViewModel(getGlobalString("VIDEO"), "VIDEO"));
		}

		return model;

	}

	private LayoutContainer createComponentsPanel() {

		VerticalPanel panel = new VerticalPanel();
		panel.setSpacing(5);
		panel.setScrollMode(Style.Scroll.AUTO);

		return panel;
	}

	private void showComponents(String type, List<Component> components,
			DeviceDetailsWindow detailsWindow) {

		// Clears the previous category's header and panels so selections do not accumulate.
		_componentsPanel.removeAll();

		HtmlContainer header = new HtmlContainer();
		// For example, key "HARDDISK" with two components gives the bold text stored under
		// "harddisk" followed by " (2)". There is no fallback to the key here, unlike the
		// navigation labels.
		header.setHtml("<b>"
				+ AppGlobal.getString(type.toLowerCase()) + "</b> ("
				+ components.size() + ")");
		_componentsPanel.add((Widget) header);

		for (Component c : components) {
			LayoutContainer panel = createComponentPanel(type, c, detailsWindow);
			panel.setWidth(400);
			_componentsPanel.add((Widget) panel);
		}

		// Children were added to an already-rendered container, so layout() is called to render
		// them.
		_componentsPanel.layout();
	}

	/**
	 * Picks a panel class by category key. HARDDISK casts the component to HardDisk and gets no
	 * window. Keys without their own branch, such as BATTERY, KEYBOARD or MOTHERBOARD, fall back
	 * to the generic ComponentPanel.
	 */
	private LayoutContainer createComponentPanel(String type, Component c,
			DeviceDetailsWindow window) {

		LayoutContainer componentPanel;

		if ("HARDDISK".equals(type)) {
			componentPanel = new HarddiskPanel((HardDisk) c);
		} else if ("BIOS".equals(type)) {
			componentPanel = new BiosPanel(c, window);
		} else if ("MONITOR".equals(type)) {
			componentPanel = new MonitorPanel(c, window);
		} else if ("NETWORK_ADAPTER".equals(type)) {
			componentPanel = new NetworkAdapterPanel(c, window);
		} else if ("PROCESSORS".equals(type)) {
			componentPanel = new ProcessorPanel(c, window);
		} else if ("VIDEO".equals(type)) {
			componentPanel = new VideoPanel(c, window);
		} else if ("SERIAL_PORT".equals(type)) {
			componentPanel = new SerialPortPanel(c, window);
		} else if ("POINTING_DEVICE".equals(type)) {
			componentPanel = new PointingDevicePanel(c, window);
		} else {
			componentPanel = new ComponentPanel(c, window);
		}

		return componentPanel;
	}
}
