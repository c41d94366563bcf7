/*
 * Edits one customer's settings in a form and saves them through a chain of asynchronous calls.
 * Submission starts at the owner panel, whose callback runs saveCustomerSettings. When the
 * admission section was built, that step saves the customer preferences, updateCustomerSettings
 * then sends the customer record, and updatePasswordPolicy sends any policy change; without that
 * section it goes straight to the password policy. The chain ends by calling the overridable
 * submitCallback, and an error, a refusal or an early return stops it before that call. The panel
 * changes the passed-in Customer and the shared preference object from AppGlobal in place.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class CustomerSettingsPanel extends FormPanel {
	private AccountOwnerPanel _ownerPanel;
	/**
	 * Only created, like the signature area and domain field, when the admission sections are
	 * built; saveCustomerSettings treats null here as the signal to skip the preference and
	 * customer-record saves.
	 */
	private UserAdmissionPanel _admissionPanel;
	private com.fentenia.data.Customer _customer;
	private TextField<String> _domainsField;
	private TextArea _signatureArea;
	private PasswordPolicyPanel _passwordPolicyPanel;

	public CustomerSettingsPanel(com.fentenia.data.Customer customer) {
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Style.Scroll.AUTO);
		_customer = customer;

		// The owner panel's callback starts the whole save chain; the AccountOwner it hands back
		// is not used here.
		_ownerPanel = new AccountOwnerPanel(_customer, AppGlobal.getAppConstants().accountOwner()) {
			@Override
			protected void submitCallback(AccountOwner accountOwner) {
				saveCustomerSettings();
			}
		};
		add(_ownerPanel);

		FieldSet set = null;

		// The admission, signature and domain sections are built unless the edition is MSP and the
		// current user's role is 0.
		if (!AppGlobal.getEdition().isMsp() || AppGlobal.getCurrentUser().getRole() != 0) {

			_admissionPanel = new UserAdmissionPanel("User Admission");
			add(_admissionPanel);

			set = new FieldSet();
			_signatureArea = new TextArea();
			_signatureArea.setWidth(500);
			_signatureArea.setValue(AppGlobal.getPrefCustomer().getPrefCustomerSettings().getEmailSignature());
			set.add(_signatureArea);
			set.setHeadingHtml(AppGlobal.getAppConstants().signature());
			add(set);

			set = new FieldSet();
			_domainsField = new TextField<String>();
			_domainsField.setWidth(500);
			set.setHeadingHtml(AppGlobal.getAppConstants().domainMapping());
			_domainsField.setEmptyText("One or more domain names, separated by comma.");
			_domainsField.setValue(_customer.getUnFormattedDomains());
			set.add(_domainsField);
			UIUtils.attachHelp(_domainsField, "doc/helpdesk/admin/domain_mapping.html");

			// Outside the MSP edition the domain field stays hidden and its fieldset is never
			// added, but the field still exists, so getHosts still returns the customer's initial
			// domains.
			_domainsField.setVisible(false);
			if (AppGlobal.getEdition().isMsp()) {
				_domainsField.setVisible(true);
				add(set);
			}

			// The domain fieldset is shown only when the client state allows at least one domain
			// mapping.
			set.setVisible(ClientState.getInstance().getMaxDomainMapping() > 0);
		}

		_passwordPolicyPanel = new PasswordPolicyPanel();
		add(_passwordPolicyPanel);
		// Setting the policy also records it as the old value, so changed() stays false until the
		// user picks another level.
		_passwordPolicyPanel.setPasswordPolicy(_customer.getPasswordPolicy());
	}

	public void doSubmit() {
		_ownerPanel.doSubmit();
	}

	private void saveCustomerSettings() {
		if (_admissionPanel != null) {
			AppGlobal.getPrefCustomer().getPrefCustomerSettings().setOpenRegister(_admissionPanel.getEnableOpenRegister());
			AppGlobal.getPrefCustomer().getPrefCustomerSettings().setShowYahooLogin(_admissionPanel.getEnableYahooAcct());
			AppGlobal.getPrefCustomer().getPrefCustomerSettings().setEmailSignature(getSignature());
			ServiceProvider.getInstance().getPrefService().savePrefCustomer(AppGlobal.getPrefCustomer(), 2, new LogoutCallback<PrefGlobal>() {

				public void onFailure(Throwable throwable) {
					// A failure whose message is Host_exists gets a localized alert naming the
					// host; any other failure goes to the common handler.
					if ("Host_exists".equals(throwable.getMessage())) {
						AppGlobal.alert(AppGlobal.getAppConstants().whatExists().replace("_WHAT_", AppGlobal.getAppConstants().host()));
					} else {
						AppGlobal.handleRequestException(throwable);
					}
				}

				@Override
				public void doSuccess(PrefGlobal prefGlobal) {
					// A null result means the preferences were not applied, so the chain stops
					// with an alert.
					if (prefGlobal == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().applyPreferencesFailed());
					} else {
						updateCustomerSettings();
					}
				}
			});
		} else {
			// Without the admission section only the password policy is saved.
			updatePasswordPolicy();
		}
	}

	/**
	 * Copies the form into _customer and sends it; _admissionPanel and _domainsField exist here
	 * because this is only reached from the admission branch of saveCustomerSettings.
	 */
	private void updateCustomerSettings() {
		int wbListType = _admissionPanel.getWBListType();
		// A list type of -1 from the admission panel ends the save here, with no request and no
		// submitCallback.
		if (wbListType == -1) {
			return;
		}
		// The old values are captured so that a failed update can put them back on _customer.
		final int oWBListType = _customer.getWBListType();
		final String oHost = _customer.getDomains();
		_customer.setWBListType(wbListType);

		final String hosts = getHosts();
		// Null host text is stored as an empty string.
		_customer.setUnFormattedDomains(hosts == null?"":hosts);

		// The limit is checked only when the field is shown: if getDomainArray yields two entries
		// and the maximum is 1, the save stops with an alert while _customer already holds the new
		// values.
		if (_domainsField.isVisible() && _customer.getDomainArray().length > ClientState.getInstance().getMaxDomainMapping()) {
			AppGlobal.alert("Only one domain mapping is allowed under Professional Edition. ");
			return;
		}

		ServiceProvider.getInstance().getMainService().updateCustomerSettings(_customer, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				// On a transport failure the previous domain string is put back before the error
				// is reported.
				_customer.setDomains(oHost);
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				// The service reports success with the string succeed; any other reply restores
				// both old values.
				if ("succeed".equals(s)) {
					updatePasswordPolicy();
				} else {
					_customer.setWBListType(oWBListType);
					_customer.setDomains(oHost);
					AppGlobal.alert("Failed to update customer settings");
				}
			}
		});
	}

	/**
	 * Sends the policy only when the selected level differs from the recorded one; either path
	 * ends with submitCallback once it succeeds.
	 */
	public void updatePasswordPolicy() {
		if (_passwordPolicyPanel.changed()) {
			final short oldLevel = _passwordPolicyPanel.getOldPasswordPolicy();
			final short newLevel = _passwordPolicyPanel.getPasswordPolicy();
			ServiceProvider.getInstance().getMainService().updatePasswordPolicy(oldLevel, newLevel, new LogoutCallback<Void>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(Void aVoid) {
					_customer.setPasswordPolicy(_passwordPolicyPanel.getPasswordPolicy());
					// Re-setting the panel makes newLevel the recorded old value, so a later
					// submit without changes sends nothing.
					_passwordPolicyPanel.setPasswordPolicy(newLevel);
					submitCallback();
				}
			});
		} else {
			submitCallback();
		}
	}

	/**
	 * Empty hook, called as the last step of a successful save; subclasses override it.
	 */
	protected void submitCallback() {
	}

	public String getSignature() {
		return _signatureArea.getValue();
	}

	public String getHosts() {
		return _domainsField.getValue();
	}

	/**
	 * Fieldset with three radios for the password level; each radio carries its level as a short
	 * under the key v: low 0, medium 1, high 2.
	 */
	public static class PasswordPolicyPanel extends FieldSet {

		/**
		 * Level last passed to setPasswordPolicy; the baseline for changed().
		 */
		private short oldValue;
		private RadioGroup group;
		private Radio low;
		private Radio medium;
		private Radio high;

		public PasswordPolicyPanel() {
			super();

			setHeadingHtml(AppGlobal.getAppConstants().passwordPolicy());
			FormLayout layout = new FormLayout();
			setLayout(layout);

			group = new RadioGroup();
			group.setHideLabel(true);

			low = new Radio();
			low.setBoxLabel(AppGlobal.getAppConstants().priorityLow());
			low.setToolTip(AppGlobal.getAppConstants().lowPasswordMsg());
			low.setData("v", (short) 0);

			medium = new Radio();
			medium.setBoxLabel(AppGlobal.getAppConstants().medium());
			medium.setToolTip(AppGlobal.getAppConstants().mediumPasswordMsg());
			medium.setData("v", (short) 1);

			high = new Radio();
			high.setBoxLabel(AppGlobal.getAppConstants().priorityHigh());
			high.setToolTip(AppGlobal.getAppConstants().highPasswordMsg());
			high.setData("v", (short) 2);

			group.add(low);
			group.add(medium);
			group.add(high);
			// Low is preselected, so getPasswordPolicy always has a checked radio to read.
			group.setValue(low);

			add(group);
			addText("<i>If raising password level, all users will have to reset passwords.</i>");
		}

		public short getPasswordPolicy() {
			return (Short) group.getValue().getData("v");
		}

		public short getOldPasswordPolicy() {
			return oldValue;
		}

		public void setPasswordPolicy(short policy) {
			// Levels other than 1 or 2 select low, yet oldValue keeps the number passed in. After
			// setPasswordPolicy(1), choosing high makes changed() true, and 1 and 2 are sent as
			// the old and new levels.
			if (policy == 2) {
				group.setValue(high);
			} else if (policy == 1) {
				group.setValue(medium);
			} else {
				group.setValue(low);
			}
			oldValue = policy;
		}

		public boolean changed() {
			return getPasswordPolicy() != oldValue;
		}
	}
}
