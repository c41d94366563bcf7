package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * A custom property name offered by the property search combo (display field "name").
 */
public class PropertyModel extends BaseModel {

	public PropertyModel() {
	}

	public void setName(String name) {
		set("name", name);
	}
}
