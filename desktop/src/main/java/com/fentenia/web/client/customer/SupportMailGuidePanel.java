/*
 * Shows a guided mailbox field set built from a MailConfig above an outgoing-mail field set. The
 * outgoing part offers a combo of known SMTP servers plus a "customize" entry. Choosing an entry
 * loads it into a details field set, which is editable only for the customize entry.
 * getEmailIncomeSettings joins the mailbox from the first field set with the chosen or custom SMTP
 * settings.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.MailBox;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;

import java.util.List;

public class SupportMailGuidePanel extends VerticalPanel {

	/**
	 * Sentinel for "enter custom SMTP details". It is recognised by identity (==), so only this
	 * instance counts, never an equal-looking SMTPSettings.
	 */
	private static final SMTPSettings CUSTOMIZE = new SMTPSettings();
	private MailBoxGuideFieldSet _mailBoxFieldSet;
	private SimpleComboBox2<SMTPSettings> _smtpServersCombo = new SimpleComboBox2<SMTPSettings>();
	private SMTPSettingsFieldSet _smtpFieldSet = new SMTPSettingsFieldSet();

	
	public SupportMailGuidePanel(List<SMTPSettings> settingList, MailConfig mail) {
		setAutoHeight(true);
		setSpacing(10);

		_mailBoxFieldSet = new MailBoxGuideFieldSet(mail);
		add(_mailBoxFieldSet);
		add(createOutgoingSettingPanel(settingList));
	}

	private Widget createOutgoingSettingPanel(List<SMTPSettings> settingList) {

		FieldSet panel = new FieldSet();
		panel.setLayout(new FormLayout());
		panel.setWidth(390);
		panel.setHeadingHtml(AppGlobal.getAppConstants().outgoingSettings());
		setLayout(new FormLayout());

		_smtpServersCombo.setFieldLabel(AppGlobal.getAppConstants().smtpServer());
		_smtpServersCombo.add(CUSTOMIZE, AppGlobal.getAppConstants().customize() + "...");
		for (SMTPSettings smtp : settingList) {
			_smtpServersCombo.add(smtp, smtp.getUsername() + " - " + smtp.getHost());
		}
		_smtpServersCombo.setEditable(false);
		panel.add(_smtpServersCombo);

		_smtpFieldSet.setHeadingHtml(AppGlobal.getAppConstants().details());
		panel.add(_smtpFieldSet);

		// Each selection loads the chosen entry into the details field set. The details are
		// enabled only for the sentinel, so listed servers are shown but cannot be edited.
		_smtpServersCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<SMTPSettings>>() {
			public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
				SMTPSettings smtp = _smtpServersCombo.getSimpleValue();
				_smtpFieldSet.initData(smtp);
				boolean isCustomize = smtp == CUSTOMIZE;
				_smtpFieldSet.setEnable(isCustomize);
			}
		});

		// Default choice is the first server flagged global.
		for (SMTPSettings smtp : settingList) {
			if (smtp.isGlobal()) {
				_smtpServersCombo.setSimpleValue(smtp);
				break;
			}
		}

		// With no global server, it falls back to the first store entry. The sentinel was added
		// before the listed servers, so that entry is the customize choice if the store keeps
		// insertion order.
		if (_smtpServersCombo.getValue() == null && _smtpServersCombo.getStore().getCount() > 0) {
			_smtpServersCombo.setValue(_smtpServersCombo.getStore().getAt(0));
		}

		return panel;
	}

	/**
	 * Returns null when the mailbox field set yields none. Otherwise the mailbox receives either
	 * the custom details read from the field set (sentinel selected) or the selected listed server
	 * object itself.
	 */
	public MailBox getEmailIncomeSettings() {

		MailBox settings = _mailBoxFieldSet.getMailBox();
		if (settings != null) {
			SMTPSettings smtp = _smtpServersCombo.getSimpleValue();
			settings.setSmtpSettings(smtp == CUSTOMIZE ? _smtpFieldSet.getSMTPSettings() : smtp);
		}
		return settings;
	}

}
