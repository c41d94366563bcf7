/*
 * Form for a user of the current customer. It places the shared fields, fills them from an
 * existing user or defaults a new one to technician, and builds a User tied to the current
 * customer's id. The constructor sets _isAddUser before init, and builds and lays out the fields
 * before setUser fills them.
 */
package com.allarel.web.client.user;

import com.common.client.ui.ClientState;
import com.common.client.ui.UIUtils;
import com.allarel.user.User;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.Field;

/**
 * User editing panel for the current customer
 */
public class CustomerUserEditingPanel extends BaseUserEditingPanel {

	/**
	 * Wraps the role group with a help link; setUser shows or hides it depending on the user's
	 * role.
	 */
	private AdapterField _adapterRoleField = null;

	public CustomerUserEditingPanel(boolean isAddUser, User oldUser) {
		// Must be set before init, which reads it to enable or disable the username field.
		_isAddUser = isAddUser;

		setHeaderVisible(false);
		init();
		buildUI();
		layout();
		setUser(oldUser);
	}

	public CustomerUserEditingPanel(User oldUser) {
		this(false, oldUser);
	}

	private void buildUI() {
		_adapterRoleField = UIUtils.createHelpField((Field<?>) _roleField, "doc/help/admin/user_role.html");
		add(_adapterRoleField);
		add(_usernameField);
		add(_passwordField);
		add(_mailField);
		add(_displayNameField);
		add(_phoneField);
	}

	private void setUser(User user) {
		if (user != null) {
			_oldUser = user;
			String name = user.getName();

			_usernameField.setValue(name);
			// STARS is shown instead of the stored hash; getPassword maps an unchanged STARS back
			// to the old password.
			_passwordField.setValue(STARS);

			// Shown by default, then hidden only for the root user.
			_adapterRoleField.setVisible(true);
			// The root user's role cannot be changed
			if (user.getRole() == User.ROLE_ROOT) {
				_customerRadio.setVisible(false);
				_adapterRoleField.setVisible(false);
			}

			// Selects the radio matching the stored role; root and any other value take the
			// default branch and leave nothing selected.
			switch (user.getRole()) {
			case User.ROLE_ADMIN:
				_adminRadio.setValue(true);
				break;
			case User.ROLE_TECHNICIAN:
				_technicianRadio.setValue(true);
				break;
			case User.ROLE_ENDUSER:
				_endUserRole.setValue(true);
				break;
			default:
				break;
			}

			_mailField.setValue(user.getPrimaryEmailAccount());
			_displayNameField.setValue(user.getDisplayName());
			_phoneField.setValue(user.getPhone());
		} else {
			// A new user starts with the technician role selected.
			_technicianRadio.setValue(true);
		}
		layout();
	}

	@Override
	public User getUser() {
		User user = new User();
		// The current customer's id is always used, whatever customer the edited user came from.
		user.setCustomerID(ClientState.getInstance().getCurrentCustomer().getId());

		String name = _usernameField.getValue();

		user.setName(name);
		user.setPassword(getPassword());
		user.setRole(getRole());
		user.setEmails(_mailField.getValue());
		user.setDisplayName(_displayNameField.getValue());
		user.setPhone(_phoneField.getValue());
		return user;
	}
}
