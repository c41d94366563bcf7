/*
 * Holds one email address of a user as a serializable bean: its ID, the address, primary and
 * verified flags, the owning user and customer IDs, and a date.
 */
package com.common.client.data;

import java.io.Serializable;
import java.util.Date;

public class UserEmail implements Serializable {
	/**
	 * The three IDs start at -1 and keep that value until their setters are called; the address
	 * starts as an empty string.
	 */
	private long _id = -1;
	private String _email = "";
	private boolean _primary;
	private boolean _verified;
	private long _customerID = -1;
	private long _userId = -1;
	private Date _date;

	public UserEmail() {
		super();
	}

	/*
	 * implements the setters and getters for the attributes.
	 */
	public void setID(long id) {
		_id = id;
	}

	public long getID() {
		return _id;
	}

	public void setEmail(String email) {
		if (email != null)
			_email = email.toLowerCase();
		else
			_email = null;
	}

	public String getEmail() {
		return _email;
	}

	public void setPrimary(boolean primary) {
		_primary = primary;
	}

	public boolean isPrimary() {
		return _primary;
	}

	public void setVerified(boolean verified) {
		_verified = verified;
	}

	public boolean isVerified() {
		return _verified;
	}

	public void setUser(long userId) {
		_userId = userId;
	}

	public long getUser() {
		return _userId;
	}

	public void setCustomerID(long customerID) {
		_customerID = customerID;
	}

	public long getCustomerID() {
		return _customerID;
	}

	public void setDate(Date date) {
		_date = date;
	}

	public Date getDate() {
		return _date;
	}
	
	public String toString() {
		return _email;
	}
}
