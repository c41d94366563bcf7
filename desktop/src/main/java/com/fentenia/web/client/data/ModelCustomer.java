/*
 * Exposes a Customer to GXT bean model views. It formats the creation time, maps the status code
 * to a localized label, and passes counts, storage and edition through. Two wrappers count as
 * equal when their customer IDs match.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelCustomer implements Serializable, BeanModelTag {
	private Customer	_customer;

	public ModelCustomer() {
	}

	public void setCustomer(Customer customer) {
		this._customer = customer;
	}

	public Customer getCustomer() {
		return this._customer;
	}

	public long getId() {
		return this._customer.getId();
	}

	public String getName() {
		return this._customer.getName();
	}

	/**
	 * A missing creation time shows as an empty string.
	 */
	public String getCreateDate() {
		if (_customer.getCreateTime()==null) return "";
		return AppGlobal.formatDate(this._customer.getCreateTime(), DateFormat.YMD_HMS);
	}

	public int getNumUsers() {
		return this._customer.getNumUsers();
	}

	public int getNumTickets() {
		return this._customer.getNumTickets();
	}

	public String getSiteAddress() {
		return this._customer.getUrlTail();
	}

	public boolean getValidated() {
		return this._customer.validated();
	}

	public String getTimezone() {
		return "";
	}

	/**
	 * Status codes 0, 1 and 2 map to the unverified, normal and suspended labels. Other values
	 * give "unknown".
	 */
	public String getStatus() {
		switch (this._customer.getStatus()) {
		case 0:
			return AppGlobal.getAppConstants().statusUnverified();
		case 1:
			return AppGlobal.getAppConstants().statusNormal();
		case 2:
			return AppGlobal.getAppConstants().statusSuspended();
		default:
			return AppGlobal.getAppConstants().unknown();
		}
	}

	public long getUsedStorage() {
		return _customer.getUsedStorage();
	}

	public short getEdition() {
		return _customer.getEdition();
	}
	/**
	 * Compares by customer ID only, so wrappers around different Customer objects with the same ID
	 * are equal. Both wrappers must have a customer set.
	 */
	public boolean equals(Object obj) {

		return (obj!=null && obj instanceof ModelCustomer && ((ModelCustomer)obj).getId()==this.getId());

	}
}
