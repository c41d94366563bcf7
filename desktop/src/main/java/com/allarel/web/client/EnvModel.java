/*
 * Adapts an EnvVariable for GXT grids, exposing its variable, value and type as bean properties.
 */
package com.allarel.web.client;

import com.allarel.web.common.EnvVariable;
import com.extjs.gxt.ui.client.data.BeanModelTag;

public class EnvModel implements BeanModelTag {
	private EnvVariable _envVar;
	
	/**
	 * columnNames match the bean property names of the getters below, and displayNames holds the
	 * header for the same index.
	 */
	public static String[] columnNames = new String[]{"variable","value","type"};
	public static String[] displayNames = new String[]{AppGlobal.getConstants().variable(),AppGlobal.getConstants().value(),AppGlobal.getConstants()._for()};
		
	public void setEnvVariable(EnvVariable envVar) {
		_envVar = envVar;
	}
	
	public EnvVariable getEnvVariable() {
		return _envVar;
	}
	
	/**
	 * Each getter reads straight from the wrapped variable, so setEnvVariable must be called
	 * first.
	 */
	public String getVariable() {
		return _envVar.getVariable();
	}
	
	public String getValue() {
		return _envVar.getValue();
	}
	
	public String getType() {
		return _envVar.getEnvType();
	}
}
