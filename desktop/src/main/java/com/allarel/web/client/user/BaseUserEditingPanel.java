/*
 * Builds the shared form fields for creating or editing a user and turns the role radio choice and
 * password entry into values that a subclass's getUser stores. The subclass must set _isAddUser
 * before calling init, because init uses it to decide whether the username can be typed. init
 * creates every field and must run before getRole, validate or getPassword, which all read those
 * fields. validate checks the username and password fields, then builds a User through the
 * subclass's getUser and refuses to pass if its role is ROLE_UNKNOWN.
 */
package com.allarel.web.client.user;

import com.common.client.ui.ClientState;
import com.allarel.user.User;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;

public abstract class BaseUserEditingPanel extends FormPanel {

	/**
	 * Returned by getRole when the selected radio matches none of the known ones; validate checks
	 * for it to stop the save.
	 */
	protected static final int ROLE_UNKNOWN = -1;

	/**
	 * Placeholder put in the password field when editing; getPassword reads an unchanged
	 * placeholder as "keep the stored password".
	 */
	protected static final String STARS = "*********";

	protected TextField<String> _usernameField;

	protected TextField<String> _passwordField;

	protected TextField<String> _mailField;

	protected TextField<String> _displayNameField;

	protected TextField<String> _phoneField;

	protected RadioGroup _roleField;

	protected Radio _customerRadio;

	protected Radio _technicianRadio;

	protected Radio _adminRadio;

	protected Radio _endUserRole;

	/**
	 * User being edited; getPassword returns its password when the placeholder was left as is.
	 */
	protected User _oldUser;

	/**
	 * isAddUser = true: add a user; Otherwise update
	 */
	protected boolean _isAddUser;

	protected void init() {
		_usernameField = new TextField<String>();
		_usernameField.setFieldLabel(AppGlobal.getConstants().user_name());
		_usernameField.setAllowBlank(false);
		// The username is editable only when adding; when editing, the existing name stays fixed.
		_usernameField.setEnabled(_isAddUser);

		_passwordField = new TextField<String>();
		_passwordField.setPassword(true);
		_passwordField.setFieldLabel(AppGlobal.getConstants().password());
		_passwordField.setAllowBlank(false);

		createRoleField();

		_mailField = new TextField<String>();
		_mailField.setFieldLabel(AppGlobal.getConstants().email());

		_displayNameField = new TextField<String>();
		_displayNameField.setFieldLabel(AppGlobal.getConstants().display_name());

		_phoneField = new TextField<String>();
		_phoneField.setFieldLabel(AppGlobal.getConstants().phone());
	}

	protected void createRoleField() {
		_customerRadio = new Radio();
		_customerRadio.setName("customer");
		_customerRadio.setBoxLabel(AppGlobal.getConstants().customer());

		_technicianRadio = new Radio();
		_technicianRadio.setName("technician");
		_technicianRadio.setBoxLabel(AppGlobal.getConstants().technician());

		_adminRadio = new Radio();
		_adminRadio.setName("admin");
		_adminRadio.setBoxLabel(AppGlobal.getConstants().administrator());

		_roleField = new RadioGroup("role");
		_roleField.setOrientation(Style.Orientation.VERTICAL);
		_roleField.setAutoHeight(true);
		_roleField.setFieldLabel(AppGlobal.getConstants().role());
		_roleField.add(_technicianRadio);
		_roleField.add(_adminRadio);

		// The end-user choice is added only when the client property "binding" reads as true; the
		// + "" turns a null property into the text "null", which Boolean.valueOf reads as false.
		if (Boolean.valueOf(ClientState.getInstance().getProperty("binding") + "")) {
			_endUserRole = new Radio();
			_endUserRole.setName("enduser");
			_endUserRole.setBoxLabel(AppGlobal.getConstants().end_user());
			_roleField.add(_endUserRole);
		}
	}

	protected int getRole() {
		// 0 = root, 1 = administrator, 2 = technician, 3 = end user
		if (!_roleField.isVisible()) {
			// When the role group is not visible, root (0) is returned without looking at any
			// selection.
			return 0;
		}

		// Radios are compared by reference to the group's selected value; customer and technician
		// both map to 2, and no selection falls through to ROLE_UNKNOWN.
		if (_roleField.getValue() == _adminRadio) {
			return 1;
		} else if (_roleField.getValue() == _technicianRadio || _roleField.getValue() == _customerRadio) {
			return 2;
		} else if (_roleField.getValue() == _endUserRole) {
			return 3;
		} else {
			return ROLE_UNKNOWN;
		}
	}

	public boolean validate() {
		if (!_usernameField.validate()) {
			return false;
		}

		if (!_passwordField.validate()) {
			return false;
		}

		// A full User is built only to read its role, so getUser must work on any input that
		// passed the two field checks above.
		User user = getUser();
		if (user.getRole() == ROLE_UNKNOWN) {
			MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().user_role_unknown(), null);
			return false;
		}

		return true;
	}

	/**
	 * Adding always hashes the typed text with AppGlobal.md5. Editing hashes it only when it
	 * differs from STARS, so typing exactly "*********" keeps the old stored password.
	 */
	protected String getPassword() {
		if (_isAddUser) {
			return AppGlobal.md5(_passwordField.getValue());
		} else {
			if (STARS.equals(_passwordField.getValue())) {
				return _oldUser.getPassword();
			} else {
				return AppGlobal.md5(_passwordField.getValue());
			}
		}
	}


	// ======================================================
	// abstract functions
	// ======================================================
	public abstract User getUser();
}
