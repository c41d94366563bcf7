/*
 * Admin-account form built on UserPanel: getUser takes the superclass's user, sets the admin role,
 * then lets the role combo box override it when one exists; it adds no permission panel.
 */
package com.fentenia.web.client.comm;

import com.fentenia.data.User;

public abstract class AdminUserPanel extends UserPanel
{

	public AdminUserPanel()
	{
		this(null);
	}
	
	public AdminUserPanel(User user)
	{
		super(user);
	}
 
	@Override
	public User getUser()
	{
		User user = super.getUser();
		if (user == null)
			return null;
		user.setRole(User.ROLE_ADMIN);
		if (_roleComboBox != null)
		{
			user.setRole(_roleComboBox.getSimpleValue());
		}
		return user;
	}
	
	@Override
	protected void createPermissionPanel(User user)
	{
		
	}
	
}
