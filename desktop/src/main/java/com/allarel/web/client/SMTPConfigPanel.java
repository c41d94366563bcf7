/*
 * Edits a primary and an optional secondary SMTP server connection in one form. Both groups hold
 * the same six fields. The secondary group sits in a collapsible field set, and its expanded state
 * is what marks it as enabled. After construction, callers fill the form with
 * setPrimarySMTPServerSetting and setSecondarySMTPServerSetting, and read it back with
 * getSMTPSettings, which validates first and returns null on any failure. Ticking a group's SSL
 * box rewrites that group's port.
 */
package com.allarel.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FlowLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class SMTPConfigPanel extends FormPanel {
	// need two 
	// components:
	// group of fields for primary SMTP server connection
	// group of fields for second SMTP server connection

	private CheckBox _primaryServerUseSSLConnectionChx = new CheckBox();
	/**
	 * Field initializers create every widget up front, so initComponents and buildUI in the
	 * constructor only configure and place them.
	 */
	private TextField<String>	_primaryServerServerField		= new TextField<String>();
	private NumberField			_primaryServerPortField			= new NumberField();
	private TextField<String>	_primaryServerFromField			= new TextField<String>();
	private TextField<String>	_primaryServerUsernameField		= new TextField<String>();
	private TextField<String>	_primaryServerPasswordField		= new TextField<String>();

	private CheckBox _secondaryServerUseSSLConnectionChx = new CheckBox();
	private TextField<String>	_secondaryServerServerField		= new TextField<String>();
	private NumberField			_secondaryServerPortField		= new NumberField();
	private TextField<String>	_secondaryServerFromField		= new TextField<String>();
	private TextField<String>	_secondaryServerUsernameField	= new TextField<String>();
	private TextField<String>	_secondaryServerPasswordField	= new TextField<String>();
	/**
	 * Assigned in createSecondarySMTPFieldSet during construction. The secondary init and
	 * isSecondarySMTPServerChecked read it, so they need a fully constructed panel.
	 */
	private FieldSet _secondaryFieldSet;

	public SMTPConfigPanel() {
		setHeaderVisible(false);
		setLayout(new FlowLayout());
		setFrame(true);
		initComponents();
		buildUI();
	}
	
	private void initPrimarySMTPServerFields(SMTPSettings settings) {
		if (settings != null) {
			_primaryServerUseSSLConnectionChx.setValue(settings.isSecure());
			_primaryServerFromField.setValue(settings.getFrom());
			_primaryServerServerField.setValue(settings.getHost());
			_primaryServerPortField.setValue(settings.getPort());
			_primaryServerUsernameField.setValue(settings.getUsername());
			_primaryServerPasswordField.setValue(settings.getPassword());
		}
	}
	
	private void initSecondarySMTPServerFields(SMTPSettings settings) {
		if (settings != null) {
			_secondaryServerUseSSLConnectionChx.setValue(settings.isSecure());
			// Expanding the field set is what turns the secondary server on, because
			// isSecondarySMTPServerChecked reads the expanded state. Loaded secondary settings
			// therefore switch it on.
			_secondaryFieldSet.setCheckboxToggle(true);
			_secondaryFieldSet.setExpanded(true);		// expand the panel
			_secondaryFieldSet.expand();
			_secondaryServerFromField.setValue(settings.getFrom());
			_secondaryServerServerField.setValue(settings.getHost());
			_secondaryServerPortField.setValue(settings.getPort());
			_secondaryServerUsernameField.setValue(settings.getUsername());
			_secondaryServerPasswordField.setValue(settings.getPassword());
		}
	}
	
	public void setPrimarySMTPServerSetting(SMTPSettings settings) {
		// With no stored settings, only the port gets a default of 25; every other primary field
		// stays empty.
		if (settings != null) 
			initPrimarySMTPServerFields(settings);
		else 
			_primaryServerPortField.setValue(25);
	}
	
	/**
	 * A null setting leaves the field set collapsed as built, so the secondary server stays off,
	 * with port 25 ready if the user expands it.
	 */
	public void setSecondarySMTPServerSetting(SMTPSettings settings) {
		if (settings != null) 
			initSecondarySMTPServerFields(settings);
		else 
			_secondaryServerPortField.setValue(25);
	}
	
	private void initComponents() {
			_primaryServerServerField.setFieldLabel(AppGlobal.getConstants().server());
			UIUtils.attachHelp(_primaryServerServerField, "doc/help/admin/smtp_server.html");
			_primaryServerPortField.setFieldLabel(AppGlobal.getConstants().port());
			_primaryServerFromField.setFieldLabel(AppGlobal.getConstants().from());
			_primaryServerUsernameField.setFieldLabel(AppGlobal.getConstants().user_name());
			_primaryServerPasswordField.setFieldLabel(AppGlobal.getConstants().password());
	
			_primaryServerServerField.setAllowBlank(false);
			_primaryServerPortField.setAllowBlank(false);
			_primaryServerPortField.setAllowDecimals(false);
			_primaryServerPortField.setAllowNegative(false);
			// Makes the field yield Integer values, which the (Integer) casts in the getters rely
			// on.
			_primaryServerPortField.setPropertyEditorType(Integer.class);
			_primaryServerFromField.setAllowBlank(false);
			_primaryServerPasswordField.setPassword(true);
			
			_primaryServerUseSSLConnectionChx.setFieldLabel(AppGlobal.getConstants().ssl_connection());
			_primaryServerUseSSLConnectionChx.setBoxLabel(" ");
			// Any change of the box overwrites the port: checked gives 465 and unchecked gives 25,
			// replacing a port typed by hand.
			_primaryServerUseSSLConnectionChx.addListener(Events.Change, new Listener<FieldEvent>() {
	            public void handleEvent(FieldEvent event) {
	               Boolean checked = _primaryServerUseSSLConnectionChx.getValue();
	               _primaryServerPortField.setValue(checked ? 465 : 25);
	            }
	         });
	
			_secondaryServerServerField.setFieldLabel(AppGlobal.getConstants().server());
			_secondaryServerPortField.setFieldLabel(AppGlobal.getConstants().port());
			_secondaryServerFromField.setFieldLabel(AppGlobal.getConstants().from());
			_secondaryServerUsernameField.setFieldLabel(AppGlobal.getConstants().user_name());
			_secondaryServerPasswordField.setFieldLabel(AppGlobal.getConstants().password());
	
			_secondaryServerServerField.setAllowBlank(false);
			_secondaryServerPortField.setAllowBlank(false);
			_secondaryServerPortField.setAllowDecimals(false);
			_secondaryServerPortField.setAllowNegative(false);
			_secondaryServerPortField.setPropertyEditorType(Integer.class);
			_secondaryServerFromField.setAllowBlank(false);
			_secondaryServerPasswordField.setPassword(true);
			
			_secondaryServerUseSSLConnectionChx.setFieldLabel(AppGlobal.getConstants().ssl_connection());
			_secondaryServerUseSSLConnectionChx.setBoxLabel(" ");
			// Applies the same port switching as the primary box to the secondary port field.
			_secondaryServerUseSSLConnectionChx.addListener(Events.Change, new Listener<FieldEvent>() {
	            public void handleEvent(FieldEvent event) {
		               Boolean checked = _secondaryServerUseSSLConnectionChx.getValue();
		               _secondaryServerPortField.setValue(checked ? 465 : 25);
		            }
		         });
	}
	
	private void buildUI() {
		MultiField<Field> field = new MultiField<Field>();
		// The explanatory message sits in a MultiField with its label hidden, so it spans the form
		// above both field sets.
		LabelField labelField = new LabelField(AppGlobal.getMessages().smtp_server_is_required_for_email_notification_function());
		labelField.setAutoWidth(true);
		labelField.setHideLabel(true);
		field.add(labelField);
		field.setHideLabel(true);
		field.setAutoWidth(true);
		add(field);
		add(createPrimarySMTPFieldSet());
		add(createSecondarySMTPFieldSet());
	}
	
	private FieldSet createFieldSet(String heading){
		FieldSet fieldSet = new FieldSet();
		fieldSet.setHeadingHtml(heading);
		FormLayout layout = new FormLayout();
		fieldSet.setLayout(layout);
		return fieldSet;
	}
	
	private FieldSet createPrimarySMTPFieldSet(){
		FieldSet fieldSet = createFieldSet(AppGlobal.getConstants().primary_smtp_server());
		fieldSet.add(_primaryServerServerField);
		fieldSet.add(_primaryServerPortField);
		fieldSet.add(_primaryServerFromField);
		fieldSet.add(_primaryServerUsernameField);
		fieldSet.add(_primaryServerPasswordField);
		fieldSet.add(_primaryServerUseSSLConnectionChx);
		
		return fieldSet;
	}
	
	private FieldSet createSecondarySMTPFieldSet(){
		_secondaryFieldSet = createFieldSet(AppGlobal.getConstants().secondary_smtp_server());
		_secondaryFieldSet.add(_secondaryServerServerField);
		_secondaryFieldSet.add(_secondaryServerPortField);
		_secondaryFieldSet.add(_secondaryServerFromField);
		_secondaryFieldSet.add(_secondaryServerUsernameField);
		_secondaryFieldSet.add(_secondaryServerPasswordField);
		_secondaryFieldSet.add(_secondaryServerUseSSLConnectionChx);
		// Starts collapsed, so the secondary server is off until the user ticks the field set's
		// checkbox or settings are loaded into it.
		_secondaryFieldSet.setCheckboxToggle(true);
		_secondaryFieldSet.collapse();
		return _secondaryFieldSet;
	}
	

	public List<SMTPSettings> getSMTPSettings() {

		List<SMTPSettings> settingList = null;

		// Returns null, not an empty list, when any field fails. On success the list holds one
		// entry, or two when the secondary set is expanded.
		if (validateFields()) {
			settingList = new ArrayList<SMTPSettings>();
			// primary server settings always listed at index 0
			settingList.add(getPrimaryServerSMTPSettings());
			//get secondary settings
			SMTPSettings settings = getSecondarySMTPSettings();
			if (settings != null)
				settingList.add(settings);
		}
		return settingList;
	}

	/**
	 * Stops at the first invalid field, so fields after it are not checked or marked in that pass.
	 * Each run also resets the password field's allowBlank flag from the current username.
	 */
	private boolean validatePrimaryServerFields() {
		// validate primary server fields
		if (!_primaryServerServerField.validate())
			return false;
		if (!_primaryServerPortField.validate())
			return false;
		if (!_primaryServerFromField.validate())
			return false;

		// check if username is filled out
		// if yes, validate password, else set password allow blank
		if (_primaryServerUsernameField.getValue() != null) {
			// allowBlank is set before validate, so the check follows the current username.
			// Because the flag stays on the field, the else branch resets it to true; without
			// that, a false left over from an earlier run would keep blocking an empty password.
			_primaryServerPasswordField.setAllowBlank(false);
			if (!_primaryServerPasswordField.validate())
				return false;
		}
		else
			_primaryServerPasswordField.setAllowBlank(true);	

		return true;
	}

	/**
	 * A collapsed secondary set always passes, so its fields, which may be blank, never block
	 * saving the primary.
	 */
	private boolean validateSecondaryServerFields() {
		// return true if not checked
		if (!isSecondarySMTPServerChecked())
			return true;

		// validate secondary server fields
		if (!_secondaryServerServerField.validate())
			return false;
		if (!_secondaryServerPortField.validate())
			return false;
		if (!_secondaryServerFromField.validate())
			return false;

		// check if username is filled out
		// if yes, validate password, else set password allow blank
		if (_secondaryServerUsernameField.getValue() != null) {
			_secondaryServerPasswordField.setAllowBlank(false);
			if (!_secondaryServerPasswordField.validate())
				return false;			
		}
		else
			_secondaryServerPasswordField.setAllowBlank(true);

		return true;
	}

	public boolean validateFields() {
		// The && stops early, so the secondary group is checked only after the primary group
		// passes.
		return validatePrimaryServerFields() && validateSecondaryServerFields();
	}

	public SMTPSettings getPrimaryServerSMTPSettings() {
		SMTPSettings returnSettings = null;
		
		// Validates again on its own, so a direct call returns null for an invalid primary group.
		// When called from getSMTPSettings, this repeats checks that have already passed.
		if (validatePrimaryServerFields()) {
			returnSettings = new SMTPSettings();
			returnSettings.setHost(_primaryServerServerField.getValue());
			Integer port = (Integer) _primaryServerPortField.getValue();
			// A null port falls back to 25.
			if (port == null)
				port = 25;
			returnSettings.setPort(port);
			returnSettings.setFrom(_primaryServerFromField.getValue());
			returnSettings.setSecure(_primaryServerUseSSLConnectionChx.getValue());
			returnSettings.setUsername(_primaryServerUsernameField.getValue());
			returnSettings.setPassword(_primaryServerPasswordField.getValue());
		}
		//else return null
		return returnSettings;
	}
	
	public boolean isSecondarySMTPServerChecked() {
		// The field set's expanded state, toggled by its checkbox, stands for "secondary server
		// enabled".
		return _secondaryFieldSet.isExpanded();
	}
	
	public SMTPSettings getSecondarySMTPSettings() {
		SMTPSettings returnSettings = null;
		
		// Reads field values as they are, without validating; getSMTPSettings runs validateFields
		// before calling this.
		if (isSecondarySMTPServerChecked()) {
			returnSettings = new SMTPSettings();
			returnSettings.setHost(_secondaryServerServerField.getValue());
			returnSettings.setPort((Integer) _secondaryServerPortField.getValue());
			returnSettings.setFrom(_secondaryServerFromField.getValue());
			returnSettings.setSecure(_secondaryServerUseSSLConnectionChx.getValue());
			returnSettings.setUsername(_secondaryServerUsernameField.getValue());
			returnSettings.setPassword(_secondaryServerPasswordField.getValue());
		}

		return returnSettings;
	}
}
