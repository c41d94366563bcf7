/*
 * Offers a shorter mailbox form for a MailConfig that already holds the server settings, so the
 * user enters only email, password and, for IMAP, a folder. The protocol choices depend on which
 * of the config's POP and IMAP entries are non-null. getMailBox copies server, port and SSL from
 * the entry for the chosen protocol. The email also serves as the user name.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.MailBox;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;

public class MailBoxGuideFieldSet extends FieldSet
{
	private TextField<String> _emailField = new TextField<String>();
	
	private TextField<String> _passwordField = new TextField<String>();

	private TextField<String> _folderField = new TextField<String>();
	
	private SimpleComboBox<String> _protocolField = new SimpleComboBox<String>();
	
	private MailConfig mail;
	
	public MailBoxGuideFieldSet(MailConfig mail)
	{
		this.mail = mail;

		createPanel();
	}
	
	private void createPanel()
	{
		setLayout(new FormLayout());
		
		setHeadingHtml(AppGlobal.getAppConstants().incomingSettings());
		
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
	    add(_emailField);
	    
	    _folderField.setFieldLabel(AppGlobal.getAppConstants().folder());
	    _folderField.setValue("INBOX");
	    add(_folderField);

	    // Only the protocols the config provides are offered, so a config with just an IMAP entry
	    // shows a single IMAP choice.
	    if (mail.getPop() != null)
	    	_protocolField.add("POP3");
	    if (mail.getImap() != null)
	    	_protocolField.add("IMAP");
	    
	    _protocolField.setTriggerAction(ComboBox.TriggerAction.ALL);
	    // POP3 is selected when the config has a POP entry, otherwise IMAP.
	    _protocolField.setSimpleValue(mail.getPop() != null ? "POP3" : "IMAP");
	    
	    // The folder is editable only when IMAP is the starting protocol, which matches the
	    // initial selection above.
	    _folderField.setEnabled(mail.getPop() == null);
	    _protocolField.setEditable(false);
	    
	    _protocolField.setFieldLabel(AppGlobal.getAppConstants().protocol());
	    add(_protocolField);

		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		_passwordField.setPassword(true);
		add(_passwordField);
	    
	    _protocolField.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>()
		    {
				@Override
				public void selectionChanged(SelectionChangedEvent<SimpleComboValue<String>> event)
				{
					// Switching to POP3 resets the folder to INBOX and locks it; switching to IMAP
					// unlocks it but keeps its current value.
					if ("POP3".equals(event.getSelectedItem().getValue()))
					{
						_folderField.setEnabled(false);
						_folderField.setValue("INBOX");
					}
					else
					{	
						_folderField.setEnabled(true);
					}
				}
		    });
	}
	
	/**
	 * Only the email is checked here, so an empty password passes.
	 */
	private boolean checkFields()
	{
		if(_emailField.getValue() == null || _emailField.getValue().trim().length() == 0)
		{
			AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
			_emailField.focus();
			return false;
		}
		else
		{	
			return true;
		}
	}

	public MailBox getMailBox()
	{
		if (!checkFields())
			return null;
		
		MailBox settings = new MailBox();
		
		settings.setEmail(_emailField.getValue());
		
		settings.setProtocol(_protocolField.getSimpleValue());

		// Server, port and SSL come from the config entry for the chosen protocol, not from
		// anything the user typed.
		if("POP3".equals(settings.getProtocol()))
		{
			settings.setFolder("INBOX");
			settings.setServer(mail.getPop().getServer());
			settings.setPort(mail.getPop().getPort());
			settings.setSecure(mail.getPop().isSecure());
		}
		else
		{
			settings.setFolder(_folderField.getValue());
			settings.setServer(mail.getImap().getServer());
			settings.setPort(mail.getImap().getPort());
			settings.setSecure(mail.getImap().isSecure());
		}
		
		// The email is also stored as the login user name.
		settings.setUsername(_emailField.getValue());
		
		settings.setPassword(_passwordField.getValue());

		return settings;
	}
}
