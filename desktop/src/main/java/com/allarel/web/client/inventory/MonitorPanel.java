/*
 * Shows a monitor component: it adds monitor type, width and height to the searchable properties
 * and sets those three, in that order, as the ordered center properties.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;

import java.util.LinkedHashSet;

public class MonitorPanel extends ComponentPanel {
    public MonitorPanel(Component comp, DeviceDetailsWindow w) {
        super(comp, w);
    }

    @Override
    protected void initSearchProperties() {
        // Keeps whatever the base class registers and appends the three monitor-specific keys to
        // it.
        super.initSearchProperties();
        _searchProperty.add("MONITOR_TYPE");
        _searchProperty.add("WIDTH");
        _searchProperty.add("HEIGHT");
    }

    @Override
    protected void initOrderedCenterProperties() {
        LinkedHashSet<String> orderedProperties = new LinkedHashSet<String>();
        orderedProperties.add("MONITOR_TYPE");
        orderedProperties.add("WIDTH");
        orderedProperties.add("HEIGHT");

        setOrderedCenterProperties(orderedProperties);
    }
}
