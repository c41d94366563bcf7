/*
 * Edits an SMTP server entry: host, port, an optional sender address, username, password, SSL/TLS
 * or STARTTLS, and a BCC list. initData fills the fields and remembers the settings it was given,
 * and getSMTPSettings later builds a new SMTPSettings from the fields, copying the remembered ID
 * and customer ID so the result refers to the same entry. The two security boxes exclude each
 * other and each sets the port to its usual default. getSMTPSettings alerts and returns null when
 * the host or the port is missing.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.web.client.AppGlobal;

public class SMTPSettingsFieldSet extends FieldSet {
	private CheckBox _useSSLConnectionChx = new CheckBox();
	private CheckBox _useStartTLSChx = new CheckBox();
	private TextField<String> _serverField = new TextField<String>();
	private NumberField _portField = new NumberField();
	/**
	 * Created only when the constructor is asked for a sender field and null otherwise; each use
	 * checks for null.
	 */
	private TextField<String> _fromField;
	private TextField<String> _usernameField = new TextField<String>();
	private TextField<String> _passwordField = new TextField<String>();
	private TextField<String> _bccField = new TextField<String>();
	
	/**
	 * Set by initData; while it is null, getSMTPSettings copies no ID or customer ID into the
	 * result.
	 */
	private SMTPSettings _smtpSettings;

	public SMTPSettingsFieldSet() {
		this(false);
	}
	
	public SMTPSettingsFieldSet(boolean withFromField) {
		FormLayout layout = new FormLayout();
		setLayout(layout);
		initComponent();
		add(_serverField);
		add(_portField);
		if (withFromField) {
			_fromField = new TextField<String>();
			_fromField.setFieldLabel(AppGlobal.getAppConstants().emailAddress());
			_fromField.setAllowBlank(false);
			add(_fromField);
			
			// Each key release in the sender field copies its text into the username field, or an
			// empty string when the field is empty, so the address doubles as the login.
			_fromField.addKeyListener(new KeyListener(){
				public void componentKeyUp(ComponentEvent evt){
					String v = _fromField.getValue();
					if(_usernameField != null){
						_usernameField.setValue(v == null ? "" : v);
					}
				}
			});	
		}

		layout.setLabelWidth(150);
		layout.setDefaultWidth(400);
		
		add(_usernameField);
		add(_passwordField);
		add(_useSSLConnectionChx);
		add(_useStartTLSChx);
		add(new Html("<hr>"));
		add(_bccField);
	}
	
	/**
	 * Disables every connection field, leaving only the BCC field and the sender field, if
	 * present, editable.
	 */
	public void onlyAllowBcc() {
		_usernameField.setEnabled(false);
		_passwordField.setEnabled(false);
		_useSSLConnectionChx.setEnabled(false);
		_useStartTLSChx.setEnabled(false);
		_portField.setEnabled(false);
		_serverField.setEnabled(false);
	}

	private void initComponent() {
		_serverField.setFieldLabel(AppGlobal.getAppConstants().smtpServer());
		_portField.setFieldLabel(AppGlobal.getAppConstants().port());
		_usernameField.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		_bccField.setFieldLabel("Send BCC for each email");
		_bccField.setEmptyText("Enter email(s) for receiving BCC copy, separated by comma.");
		
		_serverField.setAllowBlank(false);
		_portField.setAllowBlank(false);
		_portField.setAllowDecimals(false);
		_portField.setAllowNegative(false);
		// The Integer editor makes the field hold an Integer, read back with intValue in
		// getSMTPSettings; the port starts at 25.
		_portField.setPropertyEditorType(Integer.class);
		_portField.setValue(25);
		_passwordField.setPassword(true);
		
		_useSSLConnectionChx.setFieldLabel("SSL/TLS");
		_useSSLConnectionChx.setBoxLabel(" ");
		_useSSLConnectionChx.addListener(Events.Change, new Listener<FieldEvent>() {  
		      public void handleEvent(FieldEvent be) {  
		    	  Boolean b = _useSSLConnectionChx.getValue();
		    	  // Checking SSL/TLS first clears STARTTLS and only then sets the port, so
		    	  // switching from STARTTLS to SSL/TLS ends on 465 even if clearing STARTTLS fires
		    	  // its own listener and writes 25; unchecking sets 25.
		    	  if (b) {
		    		  _useStartTLSChx.setValue(Boolean.FALSE);
		    	  }
		    	  _portField.setValue(b ? 465 : 25);
		      }  
		    });
		
		_useStartTLSChx.setFieldLabel("STARTTLS");
		_useStartTLSChx.setBoxLabel(" ");
		_useStartTLSChx.addListener(Events.Change, new Listener<FieldEvent>() {  
		      public void handleEvent(FieldEvent be) {  
		    	  Boolean b = _useStartTLSChx.getValue();
		    	  // Mirror of the SSL/TLS listener: checking STARTTLS clears SSL/TLS before the
		    	  // port becomes 587, and unchecking sets 25.
		    	  if (b) {
		    		  _useSSLConnectionChx.setValue(Boolean.FALSE);
		    	  }
		    	  _portField.setValue(b ? 587 : 25);
		      }  
		    });
	}
	
	/**
	 * Goes through the constructor without a sender field, so any sender address in the settings
	 * is not shown.
	 */
	public SMTPSettingsFieldSet(SMTPSettings settings) {
		this();
		initData(settings);	
	}

	public void initData(SMTPSettings settings) {
		_smtpSettings = settings;
		// Null settings leave the fields unchanged but still clear the remembered entry.
		if (settings != null) {
			_serverField.setValue(settings.getHost());
			_usernameField.setValue(settings.getUsername());
			_passwordField.setValue(settings.getPassword());
			_useSSLConnectionChx.setValue(settings.isSecure());
			_bccField.setValue(settings.getBcc());
			_useStartTLSChx.setValue(settings.isStartTLS());
			// The port is set after both check boxes, so a stored port such as 2525 survives even
			// if the box listeners fire and write their defaults.
			_portField.setValue(settings.getPort());
			
			if (_fromField != null) {
				_fromField.setValue(settings.getFrom());
			}
		}
	}
	
	public SMTPSettings getSMTPSettings() {
		String server = _serverField.getValue();
		// A null, empty or whitespace-only host alerts and returns null before any settings are
		// built.
		if (server == null || server.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().serverNameRequired());
			return null;
		}
		
		SMTPSettings settings = new SMTPSettings();
		settings.setHost(server);
		// The port must not be empty.
		Number port = _portField.getValue();
		if (port == null) {
			AppGlobal.alert(AppGlobal.getAppConstants().serverPortRequired());
			return null;
		}
		settings.setPort(port.intValue());
		settings.setUsername(_usernameField.getValue());
		settings.setBcc(_bccField.getValue());
		settings.setPassword(_passwordField.getValue());
		settings.setSecure(_useSSLConnectionChx.getValue());
		settings.setStartTLS(_useStartTLSChx.getValue());
		
		if (_smtpSettings != null) {
			settings.setId(_smtpSettings.getId());
			settings.setCustomerID(_smtpSettings.getCustomerID());
		}
		
		if (_fromField != null) {
			settings.setFrom(_fromField.getValue());
		}
		
		return settings;
	}
	
	/**
	 * Server and username are the key fields; setEnable also toggles port, password and both
	 * security boxes but leaves the BCC and sender fields as they are.
	 */
	public void setKeyFieldEnabled(boolean enabled) {
		_serverField.setEnabled(enabled);
		_usernameField.setEnabled(enabled);
	}
	
	public void setEnable(boolean enabled) {
		setKeyFieldEnabled(enabled);
		_portField.setEnabled(enabled);
		_passwordField.setEnabled(enabled);
		_useSSLConnectionChx.setEnabled(enabled);
		_useStartTLSChx.setEnabled(enabled);
	}
}
