/*
 * Adapts a component details panel to serial ports. It sets the order of the center properties,
 * adds a bits-per-second unit to a non-blank max baud rate, and shows the binary-transfer flag as
 * a localized yes or no.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;
import com.allarel.web.client.AppGlobal;
import com.google.gwt.user.client.ui.Label;

import java.util.LinkedHashSet;

public class SerialPortPanel extends ComponentPanel {

	public SerialPortPanel(Component comp, DeviceDetailsWindow w) {
		super(comp, w);
	}

	protected void initOrderedCenterProperties() {
		LinkedHashSet<String> orderedProperties = new LinkedHashSet<String>();

		orderedProperties.add("DEVICE_ID");
		orderedProperties.add("BINARY_DATA_TRANSFERED");
		orderedProperties.add("MAX_BAUD_RATE");

		setOrderedCenterProperties(orderedProperties);
	}

	protected Label getValueUnitLabel(String name, String value) {
		// The value must be non-null when the name matches, because trim is called on it; a blank
		// value gets no unit.
		if ("MAX_BAUD_RATE".equalsIgnoreCase(name) && value.trim().length() > 0) {
			return new Label(AppGlobal.getString("bits_per_second"));
		}

		return super.getValueUnitLabel(name, value);
	}

	protected String adjustAndGetPropertyValue(String propertyName, String propertyValue) {
		// The name matches case-sensitively and the value case-insensitively: "TRUE" gives yes,
		// while "1" or null gives no.
		if ("BINARY_DATA_TRANSFERED".equals(propertyName)) {
			if ("true".equalsIgnoreCase(propertyValue)) {
				return AppGlobal.getString("yes");
			} else {
				return AppGlobal.getString("no");
			}
		}

		return super.adjustAndGetPropertyValue(propertyName, propertyValue);
	}
}
