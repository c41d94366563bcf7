/*
 * Adapts an AgentInfo to a GXT model by copying its values into named properties when constructed,
 * so grids can bind columns by the COLUMN_* keys. Later changes to the AgentInfo are not
 * reflected, but getAgentInfo returns the wrapped object. Group membership is flattened into one
 * comma-separated string.
 */
package com.allarel.web.client;

import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.util.Iterator;

public class AgentInfoModel extends BaseModel {
	/**
	 * Each constant equals a property key the constructor sets with a literal, so renaming one
	 * side breaks the column binding.
	 */
	public static final String COLUMN_GROUP = "group";
	public static final String COLUMN_CUSTOMER = "customer";
	public static final String COLUMN_MACHINE_TYPE = "machineType";
	public static final String COLUMN_DEVICE_NAME = "deviceName";
	public static final String COLUMN_DEVICE_TYPE = "deviceType";
	public static final String COLUMN_DOMAIN = "domain";
	public static final String COLUMN_DOMAIN_ROLE = "domainRole";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_ONLINE = "online";
	public static final String COLUMN_MANUFACTURER = "manufacturer";
	public static final String COLUMN_LAST_LOGIN = "last_login";

	private AgentInfo _agentInfo;

	public AgentInfoModel(AgentInfo agentInfo) {
		// A null agentInfo is stored here, then throws NullPointerException on the first getter
		// call below.
		_agentInfo = agentInfo;
		set("deviceName", agentInfo.getDeviceName());
		set("manufacturer", agentInfo.getManufacturer());
		set("machineType", agentInfo.getMachineType());
		set("customer", agentInfo.getCustomerName());
		set("domain", agentInfo.getDomain());
		set("domainRole", agentInfo.getDomainRole());
		set("version", agentInfo.getVersion());
		set("online", agentInfo.isOnLine());
		set("group", getGroupsInfo(agentInfo));
		set("deviceType", agentInfo.getDeviceType());
		set("last_login", agentInfo.getLastLogin());
	}

	/**
	 * Null groups give an empty string, as does an empty collection; groups named A and B give "A,
	 * B", because the separator is appended only while another name follows.
	 */
	private String getGroupsInfo(AgentInfo agentInfo) {
		if (agentInfo.getGroups() == null) {
			return "";
		}
		StringBuffer groupInfo = new StringBuffer();

		Iterator<Group> iterator = agentInfo.getGroups().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next().getName();
			groupInfo.append(name);
			if (iterator.hasNext()) {
				groupInfo.append(", ");
			}
		}
		return groupInfo.toString();
	}

	public AgentInfo getAgentInfo() {
		return _agentInfo;
	}
}
