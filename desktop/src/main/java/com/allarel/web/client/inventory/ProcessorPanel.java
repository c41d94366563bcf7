/*
 * Adapts a component details panel to processors: it extends the inherited search properties,
 * fixes the order of the center properties, and formats speed and voltage. A value of "0" for
 * speed or voltage is shown as "- -". Speed always gets a megahertz unit label, while voltage gets
 * a volts label only when its value is not "0".
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;
import com.allarel.web.client.AppGlobal;
import com.google.gwt.user.client.ui.Label;

import java.util.LinkedHashSet;

public class ProcessorPanel extends ComponentPanel {

	public ProcessorPanel(Component comp, DeviceDetailsWindow w) {
		super(comp, w);
	}

	protected void initSearchProperties() {
		super.initSearchProperties();

		_searchProperty.add("PROCESSOR_TYPE");
		_searchProperty.add("STEPPING");
		_searchProperty.add("FAMILY");
		_searchProperty.add("SOCKET_DESIGNATION");
		_searchProperty.add("VERSION");
	}

	/**
	 * The center order differs from the search list: number of cores and speed are shown but not
	 * searched, and version is searched but not shown.
	 */
	protected void initOrderedCenterProperties() {
		LinkedHashSet<String> orderedProperties = new LinkedHashSet<String>();

		orderedProperties.add("PROCESSOR_TYPE");
		orderedProperties.add("NUMBER_OF_CORES");
		orderedProperties.add("SPEED");
		orderedProperties.add("STEPPING");
		orderedProperties.add("FAMILY");
		orderedProperties.add("SOCKET_DESIGNATION");

		setOrderedCenterProperties(orderedProperties);
	}

	protected String adjustAndGetPropertyValue(String propertyName, String propertyValue) {
		// Names match case-insensitively, but the value must be exactly "0", so "0.0" falls
		// through to the superclass.
		if ("0".equals(propertyValue) && ("VOLTAGE".equalsIgnoreCase(propertyName) || "SPEED".equalsIgnoreCase(propertyName))) {
			return "- -";
		}

		return super.adjustAndGetPropertyValue(propertyName, propertyValue);
	}

	protected Label getValueUnitLabel(String name, String value) {
		if ("SPEED".equalsIgnoreCase(name)) {
			return new Label(AppGlobal.getString("mhz"));

		} else if ("VOLTAGE".equalsIgnoreCase(name) && !"0".equals(value)) {
			return new Label(AppGlobal.getString(AppGlobal.getConstants().volts()));
		}

		return super.getValueUnitLabel(name, value);
	}
}
