/*
 * Builds the SSO preferences form: an enable checkbox, login and logout URLs, an IP range and a
 * read-only shared secret, each followed by a tip. The constructor loads saved values from the
 * customer preferences, then makes the fields' enabled state match the checkbox. A shared secret
 * is requested asynchronously from the main service when SSO is on and none is shown, and again
 * from the regenerate link. On apply, the fields are validated, packed into a new SsoSetting,
 * stored in the customer preferences and passed on through the inherited global-settings step.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.SsoSetting;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PrefPanel;

public class SsoPanel extends PrefPanel {

	private CheckBox chkEnable;
	private TextField<String> loginUrlField;
	private TextField<String> logoutUrlField;
	private TextField<String> sharedSecretField;
	private TextField<String> ipRangeField;

	public SsoPanel() {

		setHeaderVisible(false);
		FormLayout l = new FormLayout(FormPanel.LabelAlign.TOP);
		l.setDefaultWidth(360);
		setLayout(l);
		
		setStyleAttribute("padding", "20px");
		setStyleAttribute("backgroundColor", "white");
		
		setBorders(false);
		setBodyBorder(false);

		chkEnable = new CheckBox();
		chkEnable.setBoxLabel(AppGlobal.getAppConstants().enabled());
		chkEnable.setHideLabel(true);
		add(chkEnable);
		addTip(AppGlobal.getAppConstants().ssoEnableTip());
		
		addSpacer();
		addSpacer();
		
		// Toggling the box switches the inputs on or off and may request a secret; see
		// handleEnableChange.
		chkEnable.addListener(Events.Change, new Listener<FieldEvent>() {
			@Override
			public void handleEvent(FieldEvent fieldEvent) {
				handleEnableChange();
			}
		});

		loginUrlField = new TextField<String>();
		loginUrlField.setFieldLabel(AppGlobal.getAppConstants().remoteLoginUrl());
		add(loginUrlField);
		addTip(AppGlobal.getAppConstants().ssoLoginUrlTip());
		createSampleDownloadLinks();
		
		addSpacer();
		addSpacer();

		logoutUrlField = new TextField<String>();
		logoutUrlField.setFieldLabel(AppGlobal.getAppConstants().remoteLogoutUrl());
		add(logoutUrlField);
		addTip(AppGlobal.getAppConstants().ssoLogoutUrlTip());
		
		addSpacer();
		addSpacer();

		ipRangeField = new TextField<String>();
		ipRangeField.setFieldLabel(AppGlobal.getAppConstants().ipRange());
		add(ipRangeField);
		addTip(AppGlobal.getAppConstants().ssoIpRangeTip());

		addSpacer();
		addSpacer();

		sharedSecretField = new TextField<String>();
		sharedSecretField.setFieldLabel(AppGlobal.getAppConstants().sharedSecret());
		// Read-only, so the secret only changes through fetchHash, either at load time or from the
		// link below.
		sharedSecretField.setReadOnly(true);
		add(sharedSecretField);

		Anchor lnkRegenerate = new Anchor(AppGlobal.getAppConstants().generateSharedSecret());
		add(lnkRegenerate);
		lnkRegenerate.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				fetchHash();
			}
		});
		addTip(AppGlobal.getAppConstants().ssoSharedSecretTip());
		
		addSpacer();
		addSpacer();

		// Order matters: initData sets the checkbox from the saved setting first, so that
		// handleEnableChange then applies the saved on/off state to the fields.
		initData();
		
		handleEnableChange();
	}

	/**
	 * Enables the four inputs exactly when the box is checked. If the secret field is still empty
	 * it calls fetchHash, which does nothing unless the box is checked.
	 */
	private void handleEnableChange() {
		boolean enabled = chkEnable.getValue();
		
		loginUrlField.setEnabled(enabled);
		logoutUrlField.setEnabled(enabled);
		sharedSecretField.setEnabled(enabled);
		ipRangeField.setEnabled(enabled);

		if (sharedSecretField.getValue() == null) {
			fetchHash();
		}
	}

	/**
	 * Adds an inline tip sentence built from spans and three links. All three links point at the
	 * same servlet with a different script parameter; for example, the php link targets the base
	 * URL plus SsoScriptServlet.hd?script=php. Each opens in a new window.
	 */
	private void createSampleDownloadLinks() {
		Html html = new Html("You can download sample : (");
		html.setTagName("span");
		html.setStyleName("form-tip");
		add(html);

		String servletURL = AppGlobal.getBaseURL() + "SsoScriptServlet.hd?script=";

		Anchor lnkJsp = new Anchor("jsp", servletURL + "jsp");
		lnkJsp.setTarget("_blank");		
		add(lnkJsp);

		html = new Html(", ");
		html.setTagName("span");
		html.setStyleName("form-tip");
		add(html);
		
		Anchor lnkPhp = new Anchor("php", servletURL + "php");
		lnkPhp.setTarget("_blank");
		add(lnkPhp);

		html = new Html(", ");
		html.setTagName("span");
		html.setStyleName("form-tip");
		add(html);
		
		Anchor lnkAsp = new Anchor("asp", servletURL + "asp");
		lnkAsp.setTarget("_blank");
		add(lnkAsp);

		html = new Html(") to get started with iHelpdesk sso.");
		html.setTagName("span");
		html.setStyleName("form-tip");
		add(html);
	}

	/**
	 * Asks the server for a new secret, but only while SSO is checked. The call is asynchronous,
	 * so the field fills in later. A null result keeps the current value, and failures go to the
	 * app-wide request error handler.
	 */
	private void fetchHash() {
		if (!chkEnable.getValue()) {
			return ;
		}

		ServiceProvider.getInstance().getMainService().generateSharedSecret(new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				if (s != null) {
					sharedSecretField.setValue(s);
				}
			}
		});
	}

	@Override
	public void applySettings() {
		// A null return means validation failed and an alert was already shown, so nothing is
		// saved.
		SsoSetting setting = getSsoSetting();
		if (setting == null) {
			return;
		}
		AppGlobal.getPrefCustomer().setSsoSetting(setting);
		applyGlobalSettings(PrefGlobal.PREF_SSO);
	}

	/**
	 * If there is no saved setting, or it has no secret, only a secret request is made and the
	 * other fields keep their empty defaults. Otherwise every field, including the checkbox, is
	 * loaded from the saved setting.
	 */
	private void initData() {
		SsoSetting setting = AppGlobal.getPrefCustomer().getSsoSetting();
		if (setting == null || setting.getSharedSecret() == null) {
			fetchHash();
			return ;
		}
		if (setting != null) {
			sharedSecretField.setValue(setting.getSharedSecret());
			loginUrlField.setValue(setting.getRemoteLoginUrl());
			logoutUrlField.setValue(setting.getRemoteLogoutUrl());
			ipRangeField.setValue(setting.getIpRenate());
			chkEnable.setValue(setting.isEnabled());
		}
	}

	private void addSpacer() {
		Html html = new Html();
		html.setStyleName("spacer-10");
		add(html);
	}

	private void addTip(String tip) {
		Html html = new Html(tip);
		html.setStyleName("form-tip");
		add(html);
	}

	/**
	 * Checks run only while SSO is checked. The login URL must contain non-space text and the
	 * secret must be non-null; the logout URL and IP range are optional. On the first failure it
	 * shows an alert and returns false.
	 */
	private boolean checkFields() {
		if (chkEnable.getValue()) {
			String url = loginUrlField.getValue();
			if (url == null || url.trim().length() == 0) {
				AppGlobal.alert("Remote Login URL required.");
				return false;
			}
			String sharedSecret = sharedSecretField.getValue();
			if (sharedSecret == null) {
				AppGlobal.alert("Please generate a new shared secret.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a fresh setting only after checkFields passes. Both URLs are trimmed, so " /sso/login
	 * " is stored as "/sso/login". The IP range and secret are copied as entered.
	 */
	private SsoSetting getSsoSetting() {
		if (!checkFields()) {
			return null;
		}
		SsoSetting setting = new SsoSetting();
		setting.setEnabled(chkEnable.getValue());
		String loginURL = loginUrlField.getValue();
		if (loginURL != null) {
			loginURL = loginURL.trim();
		}
		setting.setRemoteLoginUrl(loginURL);
		String logoutURL = logoutUrlField.getValue();
		if (logoutURL != null) {
			logoutURL = logoutURL.trim();
		}
		setting.setRemoteLogoutUrl(logoutURL);
		setting.setIpRange(ipRangeField.getValue());
		setting.setSharedSecret(sharedSecretField.getValue());
		return setting;
	}
}
