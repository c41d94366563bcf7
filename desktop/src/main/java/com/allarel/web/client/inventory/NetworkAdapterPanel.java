/*
 * Shows a network adapter component. Every raw property is copied into the inherited property list
 * under a lowercased name, and the adapter's IP addresses and masks are joined into two extra
 * entries. DHCP_ENABLED is rendered as a localized yes or no. The center list then orders the MAC,
 * addressing, DNS and DHCP fields explicitly.
 */
package com.allarel.web.client.inventory;

import com.allarel.inventory.Component;
import com.allarel.inventory.IP;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.web.client.AppGlobal;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class NetworkAdapterPanel extends ComponentPanel {


    public NetworkAdapterPanel(Component comp, DeviceDetailsWindow w) {
        super(comp, w);
    }

    @Override
    protected void addInheritProperties() {
        Map<String, Serializable> properties = _component.getProperties();

        // Each value is turned into text with toString, so every property value must be non-null.
        for (Map.Entry<String, Serializable> entry : properties.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue().toString();

            addInheritProperty(name.toLowerCase(), value);
        }

        // Runs after the copy, so the joined ip_address and mask entries are added after all raw
        // properties.
        addDiffProperties();
    }

    @Override
    protected String adjustAndGetPropertyValue(String propertyName, String propertyValue) {
        // Only an explicit false, in any letter case, shows no; any other value, null included,
        // shows yes.
        if ("DHCP_ENABLED".equals(propertyName)) {
            if ("false".equalsIgnoreCase(propertyValue))
                return AppGlobal.getConstants().no();
            return AppGlobal.getConstants().yes();
        }
        return super.adjustAndGetPropertyValue(propertyName, propertyValue);
    }

    private void addDiffProperties() {
        List<IP> ips = ((NetworkAdapter) _component).getIps();
        StringBuffer ipAddr = new StringBuffer();
        StringBuffer ipMask = new StringBuffer();

        Iterator<IP> iterator = ips.iterator();
        while (iterator.hasNext()) {
            IP ip = iterator.next();
            ipAddr.append(ip.getIp());
            ipMask.append(ip.getMask());
            if (iterator.hasNext()) {
                ipAddr.append(", ");
                ipMask.append(", ");
            }
        }

        addInheritProperty("ip_address", ipAddr.toString());
        addInheritProperty("mask", ipMask.toString());
    }

    @Override
    protected void initOrderedCenterProperties() {
        LinkedHashSet<String> orderedProperties = new LinkedHashSet<String>();
        orderedProperties.add("MAC");
        orderedProperties.add("ip_address");
        orderedProperties.add("mask");
        orderedProperties.add("DEFAULT_GATEWAY");
        orderedProperties.add("DNS_DOMAIN");
        orderedProperties.add("DNS_HOST_NAME");
        orderedProperties.add("DHCP_ENABLED");
        orderedProperties.add("DHCP_LEASE_OBTAINED");
        orderedProperties.add("DHCP_LEASE_EXPIRES");
        orderedProperties.add("DHCP_SERVER");

        setOrderedCenterProperties(orderedProperties);
    }
}
