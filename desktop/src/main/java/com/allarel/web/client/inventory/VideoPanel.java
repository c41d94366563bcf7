/*
 * Shows a video adapter: it adds adapter compatibility and both resolutions to the inherited
 * search properties, fixes the display order of six properties, and puts a megabyte unit after
 * non-blank adapter RAM values.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;
import com.allarel.web.client.AppGlobal;
import com.google.gwt.user.client.ui.Label;

import java.util.LinkedHashSet;

public class VideoPanel extends ComponentPanel {

	public VideoPanel(Component comp, DeviceDetailsWindow w) {
		super(comp, w);
	}

	@Override
	protected void initSearchProperties() {
		// Calling super first keeps the inherited search properties before the three added here.
		super.initSearchProperties();
		_searchProperty.add("ADAPTER_COMPATIBILITY");
		_searchProperty.add("HORIZONTAL_RESOLUTION");
		_searchProperty.add("VERTICAL_RESOLUTION");		
	}

	@Override
	protected void initOrderedCenterProperties() {
		LinkedHashSet<String> orderedProperties = 
			new LinkedHashSet<String>();
		orderedProperties.add("ADAPTER_COMPATIBILITY");
		orderedProperties.add("ADAPTER_RAM");
		orderedProperties.add("HORIZONTAL_RESOLUTION");
		orderedProperties.add("VERTICAL_RESOLUTION");
		orderedProperties.add("DRIVER_VERSION");
		orderedProperties.add("INSTALL_DATE");
		

		setOrderedCenterProperties(orderedProperties);
	}

	@Override
	protected Label getValueUnitLabel(String name, String value) {
		// Only a non-blank ADAPTER_RAM value gets the MB label, so "  " gets none; every other
		// name is left to the superclass.
		if("ADAPTER_RAM".equalsIgnoreCase(name) && value.trim().length() > 0 ) {
			return new Label(AppGlobal.getConstants().mb());
		}
		
		return super.getValueUnitLabel(name, value);
	}

}
