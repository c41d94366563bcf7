/*
 * Asks only for an email address and password and builds SMTP settings from them plus the server,
 * port and secure flag of the given MailConfig.Mail. The email becomes both the sender and the
 * username, and getSMTPSettings alerts and returns null when the email is blank.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;

public class SMTPGuidePanel extends FormPanel {

	private TextField<String> _emailField = new TextField<String>();
	private TextField<String> _passwordField = new TextField<String>();

	/**
	 * Supplies the host, port and secure flag; nothing in this panel changes it.
	 */
	private MailConfig.Mail mail;
	
	public SMTPGuidePanel(MailConfig.Mail mail) {
		setHeaderVisible(false);
		this.mail = mail;
		
		_emailField = new TextField<String>();
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
		add(_emailField);
		
		_passwordField = new TextField<String>();
		_passwordField.setPassword(true);
		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		add(_passwordField);
		
	}
	
	public boolean checkFields(){
		String v = _emailField.getValue();
		// A null, empty or whitespace-only email fails with an alert; the password is not checked
		// at all.
		if (v == null || v.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
			return false;
		}
		return true;
	}
	
	public SMTPSettings getSMTPSettings() {
		if (!checkFields()) return null;
		
		SMTPSettings setting = new SMTPSettings();
		setting.setFrom(_emailField.getValue());
		setting.setHost(mail.getServer());
		setting.setPort(mail.getPort());
		setting.setSecure(mail.isSecure());
		setting.setUsername(_emailField.getValue());
		setting.setPassword(_passwordField.getValue());
		return setting;
	}
}
