package com.allarel.user;

import com.extjs.gxt.ui.client.data.BeanModelTag;

/**
 * A user of the desktop-management console: the common user, usable as a grid bean.
 */
public class User extends com.common.client.data.User implements BeanModelTag
{
	public User()
	{
	}
}
