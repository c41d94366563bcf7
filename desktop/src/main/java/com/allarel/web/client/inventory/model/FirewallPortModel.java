/*
 * Converts a firewall port into a grid row with a combined display label, localized action text
 * and the port's own fields. Equality depends on port number and protocol only, so two models for
 * the same port and protocol match even when their names differ.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.common.FWPort;
import com.extjs.gxt.ui.client.data.BaseModel;

public class  FirewallPortModel  extends BaseModel {
	public static final String DISPLAY_FIELD = "port_serviceName_protocol";
	private static final String DISPLAY_FIELD_SEPERATOR_SIGN = " - ";
	
	public static final String ACTION = "action";
	public static final String PORT = "port";
	public static final String NAME = "name";
	public static final String PROTOCOL = "protocol";
	public static final String DESCRIPTION = "description";
	public static final String ALIAS = "alias";
	
	
	private FWPort _port;
	
	public FirewallPortModel(FWPort port) {
		_port = port;
		set(DISPLAY_FIELD, getDisplayFieldString(_port));
		set(ACTION, getPortAction(_port.getAction()));
		set(NAME, _port.getName());
		set(PORT, String.valueOf(_port.getPort()));
		set(DESCRIPTION, _port.getPortDescription());
		set(PROTOCOL, _port.getProtocal());
		set(ALIAS, _port.getAliases());
	}
	
	private String getPortAction(int actionCode){
		// Maps action code 0 to block text, 1 to unblock text, and any other value to no-action
		// text.
		switch(actionCode){
		case 0: 
			return AppGlobal.getConstants().block();
		case 1: 
			return AppGlobal.getConstants().unblock();
		default:
			return AppGlobal.getConstants().no_action();
		}
	}
	
	private String getDisplayFieldString(FWPort port) {
		StringBuffer sb = new StringBuffer();
		// Joins port, name and protocol with the separator: port 80, name "http" and protocol
		// "tcp" give "80 - http - tcp".
		sb.append(port.getPort()).append(DISPLAY_FIELD_SEPERATOR_SIGN).append(port.getName()).append(DISPLAY_FIELD_SEPERATOR_SIGN).append(port.getProtocal());
		return sb.toString();
	}
	
	public FWPort getPort() {
		return _port;
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof FirewallPortModel)){
			return false;
		}
		
		FirewallPortModel compareModel = (FirewallPortModel) obj;
		// The compared model's protocol must be non-null, because equals is called on it.
		return ((compareModel.getPort().getPort() == _port.getPort()) && (compareModel.getPort().getProtocal().equals(_port.getProtocal())));
	}
}
