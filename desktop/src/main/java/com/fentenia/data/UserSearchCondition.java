/*
 * Holds the criteria of a user search as a serializable bean: identifiers, text fields, a role, a
 * date range, a last-login date and a spam flag. Each field has a plain getter and setter with no
 * checks or conversion, so whatever a caller stores is read back unchanged.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

public class UserSearchCondition implements Serializable {
	/**
	 * Group ID
	 */
	private long _groupID = -1;

	/**
	 * Organization id
	 */
	private long _organizationId = -1;
	/**
	 * User Name
	 */
	private String _userName;
	/**
	 * Email
	 */
	private String _email;
	/**
	 * Display Name
	 */
	private String _displayName;
	/**
	 * Phone
	 */
	private String _phone;
	/**
	 * Address
	 */
	private String _address;
	/**
	 * Post code
	 */
	private String _postCode;
	/**
	 * Post Local Code
	 */
	private String _postLocalCode;

	/**
	 * User role
	 */
	private int _role;

	/**
	 * Start Date
	 */
	private Date _startDate;

	/**
	 * End Date
	 */
	private Date _endDate;

	/**
	 * the last login date
	 */
	private Date _lastLogin;

	/**
	 * if sent spam mail
	 */
	private boolean _sentSpam;

	/**
	 * Group and organization IDs start at -1 when never set, while the role starts at the int
	 * default 0 and the spam flag at false.
	 */
	public void setGroupID(long groupID) {
		this._groupID = groupID;
	}

	public long getGroupID() {
		return _groupID;
	}

	public void setOrganizationId(long organizationId) {
		_organizationId = organizationId;
	}

	public long getOrganizationId() {
		return _organizationId;
	}

	/**
	 * Text criteria stay null until set, and a null or empty value is stored as given.
	 */
	public void setUserName(String userName) {
		this._userName = userName;
	}

	public String getUserName() {
		return _userName;
	}

	public void setEmail(String email) {
		this._email = email;
	}

	public String getEmail() {
		return _email;
	}

	public void setDisplayName(String displayName) {
		this._displayName = displayName;
	}

	public String getDisplayName() {
		return this._displayName;
	}

	public void setPhone(String phone) {
		this._phone = phone;
	}

	public String getPhone() {
		return this._phone;
	}

	public void setAddress(String address) {
		this._address = address;
	}

	public String getAddress() {
		return _address;
	}

	public void setPostCode(String postCode) {
		this._postCode = postCode;
	}

	public String getPostCode() {
		return _postCode;
	}

	public void setPostLocalCode(String postLocalCode) {
		this._postLocalCode = postLocalCode;
	}

	public String getPostLocalCode() {
		return _postLocalCode;
	}

	/**
	 * The Date object is kept by reference, so changing it after this call also changes the stored
	 * start date; the same holds for the end and last-login dates.
	 */
	public void setStartDate(Date startDate) {
		this._startDate = startDate;
	}

	public java.util.Date getStartDate() {
		return this._startDate;
	}

	public void setEndDate(Date endDate) {
		this._endDate = endDate;
	}

	public java.util.Date getEndDate() {
		return this._endDate;
	}

	/**
	 * Any int is accepted; no range of roles is checked here.
	 */
	public void setRole(int role) {
		this._role = role;
	}

	public int getRole() {
		return _role;
	}

	/**
	 * @return the lastLogin
	 */
	public Date getLastLogin() {
		return _lastLogin;
	}

	/**
	 * @param lastLogin
	 *            the lastLogin to set
	 */
	public void setLastLogin(Date lastLogin) {
		_lastLogin = lastLogin;
	}

	/**
	 * @return the sentSpam
	 */
	public boolean isSentSpam() {
		return _sentSpam;
	}

	/**
	 * @param sentSpam
	 *            the sentSpam to set
	 */
	public void setSentSpam(boolean sentSpam) {
		_sentSpam = sentSpam;
	}
}
