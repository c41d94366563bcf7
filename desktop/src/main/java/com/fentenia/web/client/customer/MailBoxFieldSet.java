/*
 * Lays out an editable incoming-mail form with server, port, email, folder, protocol, user name,
 * password and SSL, and converts it to and from a MailBox. The protocol combo and the SSL checkbox
 * share one port rule: POP3 uses 110, or 995 with SSL, and IMAP uses 143, or 993 with SSL.
 * Changing either control rewrites the port. For POP3 the folder is fixed to INBOX and disabled;
 * it can only be edited under IMAP. initData fills the form from an existing MailBox, and
 * getMailBox validates the form and builds a new MailBox, returning null when a required field is
 * missing.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.MailBox;
import com.fentenia.web.client.AppGlobal;

public class MailBoxFieldSet extends FieldSet
{
	private TextField<String> _emailField = new TextField<String>();

	private TextField<String> _folderField = new TextField<String>();
	
	/**
	 * The combo holds only POP3 or IMAP, and the listeners and getMailBox compare against these
	 * exact strings.
	 */
	private SimpleComboBox<String> _protocolField = new SimpleComboBox<String>();
	
	private TextField<String> _serverField = new TextField<String>();
	
	private NumberField _portField = new NumberField();
	
	private TextField<String> _usernameField = new TextField<String>();
	
	private TextField<String> _passwordField = new TextField<String>();

	private CheckBox _chkSSL;
	
	public MailBoxFieldSet()
	{
		createIncomingSettingPanel();
	}
	
	private void createIncomingSettingPanel()
	{
		setLayout(new FormLayout());
		
		setHeadingHtml(AppGlobal.getAppConstants().incomingSettings());
		
		// Server and port are added before the email field, so they appear above it; their labels
		// are set later in this method.
		add(_serverField);
		add(_portField);
		
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
	    add(_emailField);
	    
	    _emailField.addKeyListener(new KeyListener()
  		{
	    	@Override
	    	public void componentKeyUp(ComponentEvent evt)
	    	{
				String v = _emailField.getValue();
				
				if(_usernameField != null)
				{
					_usernameField.setValue(v == null ? "" : v);
				}
	    	}
  		});
	    
	    _folderField.setFieldLabel(AppGlobal.getAppConstants().folder());
	    _folderField.setValue("INBOX");
	    add(_folderField);

	    _protocolField.add("POP3");
	    _protocolField.add("IMAP");
	    
	    _protocolField.setTriggerAction(ComboBox.TriggerAction.ALL);
	    _protocolField.setSimpleValue("POP3");
	    
	    // The folder starts disabled because POP3 is the initial protocol and the form only reads
	    // INBOX for it.
	    _folderField.setEnabled(false);
	    _protocolField.setEditable(false);
	   
	    _protocolField.setFieldLabel(AppGlobal.getAppConstants().protocol());
	    add(_protocolField);

		_serverField.setFieldLabel(AppGlobal.getAppConstants().server());
		
		_portField.setFieldLabel(AppGlobal.getAppConstants().port());
		_portField.setPropertyEditorType(Integer.class);
		// 110 matches the initial state: POP3 selected and SSL unticked.
		_portField.setValue(110);

		_usernameField.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
		add(_usernameField);
		
		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		_passwordField.setPassword(true);
		add(_passwordField);
		
		_chkSSL = new CheckBox();
		_chkSSL.setFieldLabel(AppGlobal.getAppConstants().sslConnection());
	    _chkSSL.setBoxLabel("&nbsp;");
	    add(_chkSSL);
	    
	    // With POP3 selected, ticking SSL sets the port to 995 and unticking sets 110; with IMAP
	    // the pair is 993 and 143. Any port typed by hand is overwritten.
	    _chkSSL.addListener(Events.OnClick, new Listener<FieldEvent>()
		{
			@Override
			public void handleEvent(FieldEvent be)
			{
				if ("POP3".equals(_protocolField.getSimpleValue()))
				{
					if (_chkSSL.getValue())  _portField.setValue(995);
					else                     _portField.setValue(110);
				}
				else
				{
					if (_chkSSL.getValue())  _portField.setValue(993);
					else                     _portField.setValue(143);
				}
			}
		});
	    
	    // For example, switching to IMAP with SSL ticked sets the port to 993 and enables the
	    // folder, and switching back to POP3 sets 995 and resets the folder to INBOX.
	    _protocolField.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent<SimpleComboValue<String>> event)
			{
				if ("POP3".equals(event.getSelectedItem().getValue()))
				{
					if (_chkSSL.getValue())  _portField.setValue(995);
					else                     _portField.setValue(110);
					
					_folderField.setEnabled(false);
					_folderField.setValue("INBOX");
				}
				else
				{
					if (_chkSSL.getValue())  _portField.setValue(993);
					else                     _portField.setValue(143);
					
					_folderField.setEnabled(true);
				}
			}
	    });
	}
	
	/**
	 * Email, server and port are required; missing credentials are not checked here.
	 */
	private boolean checkFields()
	{
		// The checks run in the order email, server, port, and the first gap alerts, focuses that
		// field and stops. With both email and server empty, only the email message appears.
		if(_emailField.getValue() == null || _emailField.getValue().trim().length() == 0)
		{
			AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
			_emailField.focus();
			return false;
		}
		else
		{	
			if(_serverField.getValue() == null || _serverField.getValue().trim().length() == 0)
			{
				AppGlobal.alert(AppGlobal.getAppConstants().serverRequired());
				_serverField.focus();
				return false;
			}

			if(_portField.getValue() == null)
			{
				AppGlobal.alert(AppGlobal.getAppConstants().serverPortRequired());
				_portField.focus();
				return false;
			}
	
			return true;
		}
	}

	public void initData(MailBox setting)
	{
		_chkSSL.setValue(setting.isSecure());
		_emailField.setValue(setting.getEmail());
		// Once the form is loaded from an existing mailbox the email can no longer be edited,
		// while the other fields stay editable.
		_emailField.setEnabled(false);
		_folderField.setValue(setting.getFolder());
		_protocolField.setSimpleValue(setting.getProtocol());
		_serverField.setValue(setting.getServer());
		_portField.setValue(setting.getPort());
		_usernameField.setValue(setting.getUsername());
		_passwordField.setValue(setting.getPassword());
	}
	
	public MailBox getMailBox()
	{
		// A failed check returns null rather than a MailBox, so callers must test for null before
		// using the result.
		if (!checkFields())
			return null;

		MailBox settings = new MailBox();
		
		settings.setEmail(_emailField.getValue());
		
		settings.setProtocol(_protocolField.getSimpleValue());
		
		// POP3 always stores INBOX, whatever the disabled folder field contains.
		if("POP3".equals(settings.getProtocol()))
		{
			settings.setFolder("INBOX");
		}
		else
		{
			settings.setFolder(_folderField.getValue());
		}
		
		settings.setServer(_serverField.getValue());
		// The port is known to be present, since checkFields tests it.
		settings.setPort(_portField.getValue().intValue());
		settings.setUsername(_usernameField.getValue());
		settings.setPassword(_passwordField.getValue());
		settings.setSecure(_chkSSL.getValue());

		return settings;
	}
}
