/*
 * User panel whose non-null getUser result is given the root role; a new user gets an email field,
 * an existing one an email grid.
 */
package com.fentenia.web.client.comm;

import com.fentenia.data.User;

public abstract class RootUserPanel extends UserPanelBase {

	public RootUserPanel() {
		this(null);
	}
	
	public RootUserPanel(User user) {
		super(user);
		if (user == null) {
			createEmailField();
		} else {
			createEmailGrid();
		}
		createValidateCheckBox();
		initData();
	}

	@Override
	public User getUser() {
		User user = super.getUser();
		if (user == null)
			return null;
		user.setRole(User.ROLE_ROOT);
		return user;
	}

}
