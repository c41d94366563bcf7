/*
 * Exposes an Organization's name, description, group name, domain and shared flag as GXT bean
 * model properties. Each getter reads the object that setOrganization supplied.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Organization;

import java.io.Serializable;

public class ModelOrganization implements Serializable, BeanModelTag {
	private Organization	_organization;

	public ModelOrganization() {
	}

	public void setOrganization(Organization organization) {
		this._organization = organization;
	}

	public Organization getOrganization() {
		return this._organization;
	}

	public String getName() {
		return this._organization.getName();
	}

	public String getDescription() {
		return this._organization.getDescription();
	}

	/**
	 * An organization without a group shows an empty string instead of a group name.
	 */
	public String getGroup() {
		if (_organization.getGroup() == null)
			return "";
		else
			return this._organization.getGroup().getName();
	}

	public String getDomain() {
		return this._organization.getDomain();
	}

	/**
	 * Reads the organization's shared() flag through a bean-style getter.
	 */
	public boolean getShared() {
		return this._organization.shared();
	}
}
