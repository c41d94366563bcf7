/*
 * Shows a BIOS component through ComponentPanel, supplying version, install_date and release_date
 * as its center properties, in that order, kept by the insertion-ordered set.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;

import java.util.LinkedHashSet;

public class BiosPanel extends ComponentPanel {

	public BiosPanel(Component comp, DeviceDetailsWindow w) {
		super(comp, w);
	}

	@Override
	protected void initOrderedCenterProperties() {
		LinkedHashSet<String> orderedProperties=new LinkedHashSet<String>();
		orderedProperties.add("version");
		orderedProperties.add("install_date");
		orderedProperties.add("release_date");
		setOrderedCenterProperties(orderedProperties);
	}


}
