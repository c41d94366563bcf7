/*
 * Shows a field set of seven text inputs for one customer's account owner contact and company
 * details, loads them from the preference service and saves them back. The constructor builds the
 * fields and then calls initData, which asks the service asynchronously and fills the fields only
 * when a non-null owner comes back. doSubmit copies the current field values into a new
 * AccountOwner linked to the customer's id and sends it. A non-null saved result goes to
 * submitCallback, and failures of either request go to AppGlobal.handleRequestException.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class AccountOwnerPanel extends FieldSet {
	/**
	 * The constructor creates all seven fields before initData starts the load, so the load
	 * callback can write to each of them.
	 */
	private TextField<String> _emailField;
	private TextField<String> _phoneField;
	private TextField<String> _companyNameField;
	private TextField<String> _companyUrlField;
	private TextField<String> _countryField;
	private TextField<String> _vatField;
	private TextField<String> _addressField;

	/**
	 * The customer's id keys both the load and the save, so the customer must not be null.
	 */
	private Customer _customer;
	
	public AccountOwnerPanel(Customer customer, final String heading) {
		this.setHeadingHtml(heading);
		this.setScrollMode(Style.Scroll.AUTO);
		FormLayout fl = new FormLayout();
		this.setLayout(fl);
		fl.setLabelAlign(FormPanel.LabelAlign.LEFT);
		// One FormData is shared by every field, which makes each one 85% of the panel width.
		FormData formData = new FormData("85%");
		
		_customer = customer;
		
		_emailField = new TextField<String>();
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
		this.add(_emailField, formData);
	
		_phoneField = new TextField<String>();
		_phoneField.setFieldLabel(AppGlobal.getAppConstants().labelPhone());
		this.add(_phoneField, formData);
	
		_companyNameField = new TextField<String>();
		_companyNameField.setFieldLabel(AppGlobal.getAppConstants().companyName());
		this.add(_companyNameField, formData);

		_companyUrlField = new TextField<String>();
		_companyUrlField.setFieldLabel("URL");
		this.add(_companyUrlField, formData);

		_countryField = new TextField<String>();
		_countryField.setFieldLabel(AppGlobal.getAppConstants().country());
		this.add(_countryField, formData);
		
		_vatField = new TextField<String>();
		_vatField.setFieldLabel("VAT");
		this.add(_vatField, formData);
		
		_addressField = new TextField<String>();
		_addressField.setFieldLabel(AppGlobal.getAppConstants().address());
		this.add(_addressField, formData);

		// The constructor calls this last so that every field exists when the response arrives.
		// Until then the fields stay empty, and a null owner leaves them empty.
		initData();
	}
	
	private void initData() {
		ServiceProvider.getInstance().getPrefService().getAccountOwner(_customer.getId(), 
			new LogoutCallback<AccountOwner>() {
				@Override
				public void doSuccess(AccountOwner accountOwner) {
					if (accountOwner != null)		initAccountOwner(accountOwner);					
				}

				@Override
				public void onFailure(Throwable caught) {
					AppGlobal.handleRequestException(caught);
				}
		});
	}
	
	private void initAccountOwner(AccountOwner accountOwner) {
		// On null the fields are left unchanged.
		if (accountOwner == null)		return;
		
		_emailField.setValue(accountOwner.getEmail());
		_phoneField.setValue(accountOwner.getPhone());
		_countryField.setValue(accountOwner.getCountry());
		_vatField.setValue(accountOwner.getVat());
		_addressField.setValue(accountOwner.getAddress());
		_companyNameField.setValue(accountOwner.getCompanyName());
		_companyUrlField.setValue(accountOwner.getCompanyUrl());
	}

	private boolean checkFields() {
		return true;
	}
	
	private AccountOwner getAccountOwner() {
		// When checkFields rejects the input, this returns null and doSubmit sends nothing. As
		// written, checkFields returns true.
		if (!checkFields())		return null;
		
		AccountOwner ao = new AccountOwner();
		ao.setEmail(_emailField.getValue());
		ao.setPhone(_phoneField.getValue());
		ao.setAddress(_addressField.getValue());
		ao.setVat(_vatField.getValue());
		ao.setCountry(_countryField.getValue());
		ao.setCompanyName(_companyNameField.getValue());
		ao.setCompanyUrl(_companyUrlField.getValue());
		// This ties the saved record to the same customer whose owner was loaded.
		ao.setCustomerId(_customer.getId());
		return ao;
	}
	
	public void doSubmit() {
		AccountOwner ao = getAccountOwner();
		if (ao == null)		return;
		
		ServiceProvider.getInstance().getPrefService().saveAccountOwner(ao, 
			new LogoutCallback<AccountOwner>() {
				@Override
				public void doSuccess(AccountOwner ao) {
					// A null save result skips submitCallback.
					if (ao != null) {
						submitCallback(ao);
					}
				}
				
				@Override
				public void onFailure(Throwable caught) {
					AppGlobal.handleRequestException(caught);
				}
			});
	}
	
	/**
	 * This hook does nothing here and runs only after a save returns a non-null owner. Subclasses
	 * can override it to act on the saved data.
	 */
	protected void submitCallback(AccountOwner accountOwner) {	}

}
