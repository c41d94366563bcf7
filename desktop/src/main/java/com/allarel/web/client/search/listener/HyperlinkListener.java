/*
 * Opens a search-result tab in the device details window when a search link is clicked. The
 * clicked SearchLinkButton supplies the search field and the compare value. The inventory
 * component given at construction selects a type key such as "HARDDISK" through instanceof checks.
 * createTabItem builds a localized title from both keys, adds the tab, selects it, and then starts
 * its data load.
 */
package com.allarel.web.client.search.listener;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.DeviceDetailsWindow;
import com.allarel.web.client.search.SearchLinkButton;
import com.allarel.web.client.search.panel.SearchResultTabItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

public class HyperlinkListener implements ClickHandler {
	/**
	 * The inventory component whose runtime type selects the tab's type key; it is fixed for the
	 * lifetime of this listener.
	 */
	private Component _eventCompoment;
	private DeviceDetailsWindow _deviceDetailsWindow;

	public HyperlinkListener(Component component,
			DeviceDetailsWindow detailsWindow) {
		_eventCompoment = component;
		_deviceDetailsWindow = detailsWindow;
	}

	private void createTabItem(String componentStyle, String actionCmd,
			String actionValue) {
		// Both keys are lowercased before lookup; for example, "CD_ROM" with a field "MODEL" looks
		// up "cd_rom" and "model" and joins the results with " by ".
		String title = AppGlobal.getString(componentStyle.toLowerCase()) + " by "
				+ AppGlobal.getString(actionCmd.toLowerCase());
		SearchResultTabItem item = new SearchResultTabItem(componentStyle,
				actionCmd, actionValue, title);

		_deviceDetailsWindow.getTabPanel().add(item);
		_deviceDetailsWindow.getTabPanel().setSelection(item);
		// Data loading starts only after the tab has been added to the panel and selected.
		item.loadData();
	}

	public void onClick(ClickEvent e) {
		// The event source must be a SearchLinkButton; any other source makes this cast throw a
		// ClassCastException.
		SearchLinkButton eventBtn = (SearchLinkButton) e.getSource();
		String actionCmd = eventBtn.getSearchField();
		String actionValue = eventBtn.getCompareValue();

		// The checks run in order and the first matching type wins; a component matching none of
		// these types opens no tab.
		if (_eventCompoment instanceof BIOS) {
			createTabItem("BIOS", actionCmd, actionValue);
		} else if (_eventCompoment instanceof CDRom) {
			createTabItem("CD_ROM", actionCmd, actionValue);
		} else if (_eventCompoment instanceof HardDisk) {
			createTabItem("HARDDISK", actionCmd, actionValue);

		} else if (_eventCompoment instanceof Monitor) {
			createTabItem("MONITOR", actionCmd, actionValue);
		} else if (_eventCompoment instanceof Motherboard) {
			createTabItem("MOTHERBOARD", actionCmd, actionValue);
		} else if (_eventCompoment instanceof Processor) {
			createTabItem("PROCESSORS", actionCmd, actionValue);
		} else if (_eventCompoment instanceof PointingDevice) {
			createTabItem("POINTING_DEVICE", actionCmd, actionValue);
		} else if (_eventCompoment instanceof Sound) {
			createTabItem("SOUND", actionCmd, actionValue);
		} else if (_eventCompoment instanceof USBController) {
			createTabItem("USB_CONTROLLERS", actionCmd, actionValue);
		} else if (_eventCompoment instanceof NetworkAdapter) {
			createTabItem("NETWORK_ADAPTER", actionCmd, actionValue);
		} else if (_eventCompoment instanceof Keyboard) {
			createTabItem("KEYBOARD", actionCmd, actionValue);
		} else if (_eventCompoment instanceof Video) {
			createTabItem("VIDEO", actionCmd, actionValue);
		} else if (_eventCompoment instanceof USBHub) {
			createTabItem("USB_HUBS", actionCmd, actionValue);
		} else if (_eventCompoment instanceof SerialPort) {
			createTabItem("SERIAL_PORT", actionCmd, actionValue);
		}

	}
}
