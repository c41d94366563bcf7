/*
 * Adds pointing-device fields to a component details panel. The four properties it appends to the
 * inherited search list are also the ones shown in the center, in the same order.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;

import java.util.LinkedHashSet;

public class PointingDevicePanel extends ComponentPanel {

	public PointingDevicePanel(Component comp, DeviceDetailsWindow w) {
		super(comp, w);
	}

	protected void initSearchProperties() {
		super.initSearchProperties();

		_searchProperty.add("NUMBER_OF_BUTTONS");
		_searchProperty.add("HANDEDNESS");
		_searchProperty.add("DEVICE_INTERFACE");
		_searchProperty.add("POINTING_TYPE");
	}

	/**
	 * LinkedHashSet keeps insertion order for display and drops duplicates.
	 */
	protected void initOrderedCenterProperties() {
		LinkedHashSet<String> orderedProperties = new LinkedHashSet<String>();

		orderedProperties.add("NUMBER_OF_BUTTONS");
		orderedProperties.add("HANDEDNESS");
		orderedProperties.add("DEVICE_INTERFACE");
		orderedProperties.add("POINTING_TYPE");

		setOrderedCenterProperties(orderedProperties);
	}
}
