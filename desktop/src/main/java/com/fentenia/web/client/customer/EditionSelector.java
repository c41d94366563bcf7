/*
 * Builds an order form for buying an edition for a customer: a radio group for the product path,
 * an agent quantity field and hidden fields, all posted to an external order endpoint set as the
 * form action. The customer id goes into a hidden referrer field right away. Contact fields for
 * company, email and phone are appended only after the account owner lookup returns a non-null
 * owner, so a submit made before that response goes without them.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HiddenField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class EditionSelector extends FormPanel {

	private Customer _customer;
	private Radio enterpriseAnnual;
	private Radio enterpriseMonthly;
	private Radio professionalAnnual;
	private Radio professionalMonthly;

	public EditionSelector(Customer customer) {
		_customer = customer;
		buildUI();
		addHiddenField("referrer", String.valueOf(_customer.getId()));
		ServiceProvider.getInstance().getPrefService().getAccountOwner(_customer.getId(), new LogoutCallback<AccountOwner>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(AccountOwner accountOwner) {
				if (accountOwner != null) {
					addHiddenField("contact_company", accountOwner.getCompanyName());
					addHiddenField("contact_email", accountOwner.getEmail());
					addHiddenField("contact_phone", accountOwner.getPhone());
				}
			}
		});
	}

	private void buildUI() {
		setAction("http://sites.fastspring.com/STORE_ID/api/order");
		final RadioGroup editionsGroup = new RadioGroup();
		editionsGroup.setFieldLabel("Editions");
		editionsGroup.setOrientation(Style.Orientation.VERTICAL);
		// The group's name is the posted parameter for the chosen product; the change listener
		// writes the checked radio's path data into the group's raw value.
		editionsGroup.setName("product_1_path");

		enterpriseAnnual = new Radio();
		enterpriseAnnual.setBoxLabel("Enterprise Annual");
		enterpriseAnnual.setData("path", "");

		enterpriseMonthly = new Radio();
		enterpriseMonthly.setBoxLabel("Enterprise Monthly");

		professionalAnnual = new Radio();
		professionalAnnual.setBoxLabel("Professional Annual");

		professionalMonthly = new Radio();
		professionalMonthly.setBoxLabel("Professional Monthly");

		editionsGroup.add(enterpriseAnnual);
		editionsGroup.add(enterpriseMonthly);
		editionsGroup.add(professionalAnnual);
		editionsGroup.add(professionalMonthly);

		add(editionsGroup);
		editionsGroup.addListener(Events.Change, new Listener<FieldEvent>() {
			@Override
			public void handleEvent(FieldEvent fieldEvent) {
				editionsGroup.setRawValue((String) editionsGroup.getValue().getData("path"));
			}
		});

		// Enabling change events before setValue makes the listener also run for the initial
		// Enterprise Annual selection.
		editionsGroup.setFireChangeEventOnSetValue(true);
		editionsGroup.setValue(enterpriseAnnual);

		// Posted as product_1_quantity, parsed as an Integer, at least 1, and 5 by default.
		NumberField agentsField = new NumberField();
		agentsField.setFieldLabel("Agents");
		agentsField.setName("product_1_quantity");
		agentsField.setPropertyEditorType(Integer.class);
		agentsField.setMinValue(1);
		agentsField.setWidth(20);
		agentsField.setValue(5);
		add(agentsField);
	}

	/**
	 * Appends a hidden field so the value is posted with the form under the given name.
	 */
	private void addHiddenField(String name, String value) {
		HiddenField<String> field = new HiddenField<String>();
		field.setName(name);
		field.setValue(value);
		add(field);
	}

}
