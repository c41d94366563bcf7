/*
 * Wraps an SMTPSettings as a GXT model whose "display" property reads "username - host". The
 * shared CUSTOMIZE instance carries only the customize label followed by an ellipsis and no
 * settings, so getSMTPSettings returns null for it.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.fentenia.web.client.AppGlobal;

public class SMTPModel extends BaseModel {
	public static SMTPModel CUSTOMIZE = new SMTPModel();
	
	private SMTPSettings _settings;
	
	private SMTPModel() {
		set("display", AppGlobal.getAppConstants().customize() + "...");
	}
	
	public SMTPModel(SMTPSettings settings) {
		_settings = settings;
		set("display", _settings.getUsername() + " - " + _settings.getHost());
	}
	
	public SMTPSettings getSMTPSettings() {
		return _settings;
	}
}
