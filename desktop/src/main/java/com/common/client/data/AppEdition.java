/*
 * Serializable record of the application's edition, MSP or STANDARD (STANDARD until setEdition is
 * called), plus a string property map whose keys are the constants below.
 */
package com.common.client.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AppEdition implements Serializable {
	public enum Edition{ MSP, STANDARD};
	private Edition _edition = Edition.STANDARD;

	public final static String AGENT_COUNT = "agentCount";
	public final static String DESKTOP_VERSION = "desktop.version";
	public final static String DESKTOP_BUILD = "desktop.build";
	public final static String HELPDESK_VERSION = "helpdesk.version";
	public final static String HELPDESK_BUILD = "helpdesk.build";
	
	private Map<String, String> _properties = new HashMap<String, String>();

	public boolean isMsp(){
		return _edition == Edition.MSP;
	}
	
	public boolean isStandard(){
		return _edition == Edition.STANDARD;

	}
	
	/**
	 * Passing null makes both isMsp and isStandard return false.
	 */
	public void setEdition(Edition edition){
		_edition = edition;
	}
	
	public void setProperties(Map<String, String> properties){
		// Keeps the caller's map itself rather than a copy, so later changes to it show through
		// getProperties.
		_properties = properties;
	}
	
	public Map<String, String> getProperties(){
		return _properties;
	}

}
