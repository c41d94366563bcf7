package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BaseModel;

/**
 * A Windows event log (System, Application, Security) in the log combo (display field "name").
 */
public class WinEventLogName extends BaseModel {

	public WinEventLogName(String name) {
		set("name", name);
	}

	public String getName() {
		return get("name");
	}
}
