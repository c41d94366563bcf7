/*
 * Edits a support mailbox: a mailbox field set above an outgoing-mail field set, whose combo lists
 * known SMTP servers after a "customize" entry. Selecting an entry fills a details field set,
 * which is editable only for the customize entry. The two-argument constructor first builds the
 * empty form with the one-argument constructor, then loads an existing MailBox. That load
 * overrides the default server pick. getEmailIncomeSettings reads the result back.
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
import com.fentenia.web.client.AppGlobal;

import java.util.List;

public class SupportMailPanel extends VerticalPanel {

	/**
	 * Identity-compared sentinel meaning "custom SMTP details"; no real server entry is ever == to
	 * it.
	 */
	private static final SMTPSettings CUSTOMIZE = new SMTPSettings();
	private MailBoxFieldSet _mailBoxFieldSet = new MailBoxFieldSet();
	private SimpleComboBox2<SMTPSettings> _smtpServersCombo = new SimpleComboBox2<SMTPSettings>();
	private SMTPSettingsFieldSet _smtpFieldSet = new SMTPSettingsFieldSet();

	public SupportMailPanel(List<SMTPSettings> smtpSettingses) {

		setAutoHeight(true);
		setSpacing(10);

		add(_mailBoxFieldSet);
		add(createOutgoingSettingPanel(smtpSettingses));
	}

	/**
	 * Chains to the other constructor so the combo, listener and default selection exist before
	 * initData changes them.
	 */
	public SupportMailPanel(List<SMTPSettings> smtpSettingses, MailBox emailSetting) {
		this(smtpSettingses);
		initData(emailSetting);
	}

	private Widget createOutgoingSettingPanel(List<SMTPSettings> smtpSettingses) {

		FieldSet panel = new FieldSet();
		panel.setLayout(new FormLayout());
		panel.setWidth(390);
		panel.setHeadingHtml(AppGlobal.getAppConstants().outgoingSettings());
		setLayout(new FormLayout());

		_smtpServersCombo.setFieldLabel(AppGlobal.getAppConstants().smtpServer());
		_smtpServersCombo.add(CUSTOMIZE, AppGlobal.getAppConstants().customize() + "...");
		for (SMTPSettings smtp : smtpSettingses) {
			_smtpServersCombo.add(smtp, smtp.getUsername() + " - " + smtp.getHost());
		}
		_smtpServersCombo.setEditable(false);
		panel.add(_smtpServersCombo);

		_smtpFieldSet.setHeadingHtml(AppGlobal.getAppConstants().details());
		panel.add(_smtpFieldSet);

		// Keeps the details in step with the combo and locks them unless the customize entry is
		// chosen.
		_smtpServersCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<SMTPSettings>>() {
			public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
				SMTPSettings smtp = _smtpServersCombo.getSimpleValue();
				_smtpFieldSet.initData(smtp);
				boolean isCustomize = smtp == CUSTOMIZE;
				_smtpFieldSet.setEnable(isCustomize);
			}
		});

		// The default is the first global server; failing that, the first store entry, which is
		// the sentinel when the store keeps insertion order.
		for (SMTPSettings smtp : smtpSettingses) {
			if (smtp.isGlobal()) {
				_smtpServersCombo.setSimpleValue(smtp);
				break;
			}
		}

		if (_smtpServersCombo.getValue() == null && _smtpServersCombo.getStore().getCount() > 0) {
			_smtpServersCombo.setValue(_smtpServersCombo.getStore().getAt(0));
		}

		return panel;
	}

	/**
	 * The setting must not be null, because its SMTP settings are read directly. A saved SMTP
	 * entry replaces the default combo choice; with none saved, the default from construction
	 * stays.
	 */
	private void initData(MailBox setting) {
		_mailBoxFieldSet.initData(setting);;

		SMTPSettings smtp = setting.getSmtpSettings();
		if (smtp != null) {
			_smtpServersCombo.setSimpleValue(smtp);
		}
	}

	/**
	 * Returns null when the mailbox field set yields none; otherwise it attaches either the custom
	 * details or the chosen listed server.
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
