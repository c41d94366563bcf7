/*
 * GXT model that stores a display text and a string value under the keys "displayText" and
 * "value"; the display key is exposed statically.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BaseModel;

public class ListViewModel extends BaseModel {
	
	public static String getDefaultDisplayProperty() {
		return "displayText";
	}
	
	public ListViewModel(String displayText,String value)
	{
		set("displayText", displayText);
		set("value", value);
	}
	
	public String getValue() {
		return get("value");
	}
	
	public String getDisplayText() {
		return get("displayText");
	}
}
