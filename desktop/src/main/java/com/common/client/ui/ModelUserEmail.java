/*
 * Wraps a UserEmail as a GXT bean model, through BeanModelTag, so grids can read the email,
 * primary and validated values through its getters.
 */
package com.common.client.ui;

import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class ModelUserEmail implements Serializable, BeanModelTag {
	private UserEmail _userEmail;
	
	public void setUserEmail(UserEmail userEmail) {
		_userEmail = userEmail;
	}
	
	public UserEmail getUserEmail() {
		return _userEmail;
	}
	
	/**
	 * These getters delegate to the wrapped object, so setUserEmail must be called first.
	 */
	public String getEmail() {
		return _userEmail.getEmail();
	}
	
	public boolean getPrimary() {
		return _userEmail.isPrimary();
	}
	
	public boolean getValidated() {
		return _userEmail.isVerified();
	}
}
