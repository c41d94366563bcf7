/*
 * Collects the old password and a new one typed twice, checks that all three are filled and that
 * the two new entries match, and returns the passwords as AppGlobal.md5 hashes. Callers should run
 * validate before the getters, since the getters hash whatever the fields hold.
 */
package com.allarel.web.client.user;

import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;

public class ChangePasswordPanel extends FormPanel {

	private TextField<String> oldField;

	private TextField<String> newField;

	private TextField<String> confirmField;

	public ChangePasswordPanel() {
		setHeaderVisible(false);
		setLabelWidth(120);
		init();
	}

	private void init() {
		oldField = new TextField<String>();
		oldField.setFieldLabel(AppGlobal.getConstants().old_password());
		oldField.setPassword(true);
		oldField.setAllowBlank(false);

		newField = new TextField<String>();
		newField.setFieldLabel(AppGlobal.getConstants().new_password());
		newField.setPassword(true);
		newField.setAllowBlank(false);

		confirmField = new TextField<String>();
		confirmField.setFieldLabel(AppGlobal.getConstants().confirm_password());
		confirmField.setPassword(true);
		confirmField.setAllowBlank(false);

		add(oldField);
		add(newField);
		add(confirmField);
	}

	public boolean validate() {
		if (!oldField.validate() || !newField.validate() || !confirmField.validate()) {
			return false;
		}

		String newValue = newField.getValue();
		String confirm = confirmField.getValue();

		// All three fields passed their non-blank checks, so newValue is not null here; the
		// comparison is exact and case-sensitive.
		boolean matches = newValue.equals(confirm);
		if (!matches) {
			MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages()
					.new_password_and_confirm_password_do_not_match(), null);
			return false;
		}
		return true;
	}

	/**
	 * Returns the hash, never the typed text.
	 */
	public String getOldPassword() {
		return AppGlobal.md5(oldField.getValue());
	}

	public String getNewPassword() {
		return AppGlobal.md5(newField.getValue());
	}

}
