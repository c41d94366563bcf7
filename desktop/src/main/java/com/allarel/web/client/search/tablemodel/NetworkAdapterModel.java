/*
 * Wraps one NetworkAdapter record as a grid row, copying count, name, maker, gateway, DHCP lease
 * times and server, DNS domain and host name, MAC and the computerName property into the model
 * map.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.NetworkAdapter;

public class NetworkAdapterModel extends SearchResultTableModel {

	private NetworkAdapter _networkAdapter;

	public NetworkAdapterModel(InventoryObject inventoryObject) {
		// The gateway is stored under "defaultGateWay" with exactly that capitalization, so column
		// keys must match it; any object that is not a NetworkAdapter fails this cast.
		_networkAdapter = (NetworkAdapter) inventoryObject;

		set("count", _networkAdapter.getCount());
		set("name", _networkAdapter.getName());
		set("manufacturer", _networkAdapter.getManufacturer());
		set("defaultGateWay", _networkAdapter.getDefaultIPGateway());
		set("dhcpLeaseExpires", _networkAdapter.getDhcpLeaseExpires());
		set("dhcpLeaseObtained", _networkAdapter.getDhcpLeaseObtained());
		set("dhcpServer", _networkAdapter.getDhcpServer());
		set("dnsDomain", _networkAdapter.getDnsDomain());
		set("dnsHostname", _networkAdapter.getDnsHostname());

		set("mac", _networkAdapter.getMac());

		set("computerName", _networkAdapter.getProperty("computerName"));
	}

	public InventoryObject getData() {
		return _networkAdapter;
	}

}
