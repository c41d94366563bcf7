/*
 * Edits the licence data of one CustomerSoftwareInfo. Name, version and manufacturer are shown
 * disabled. Licence count, purchase date, expiry date and comments are editable. The caller
 * attaches the OK and Cancel behaviour, and updateData writes the edited values back into the
 * object passed to the constructor.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;

import java.util.Date;

public class LicenseForm extends FormPanel {
	//
	// Attributes 
	//
	private CustomerSoftwareInfo _software;
	/**
	 * A Long property editor is set on this field, which makes the Long cast in updateData hold.
	 */
	private NumberField _countField;
	private DateField _purchasedDateField;
	private DateField _expiryDateField;
	private TextArea _commentArea;
	
	private Button _okButton;
	private Button _cancelButton;
	
	//
	// Constructors
	//
	
	public LicenseForm(CustomerSoftwareInfo software) {
		_software = software;
		setHeaderVisible(false);
		setFrame(true);
		
		init(software);
	}

	//
	// Methods
	//
	
	private void init(CustomerSoftwareInfo software) {
		setLabelWidth(180);
		
		final TextField<String> softwareNameField = new TextField<String>();
		softwareNameField.setFieldLabel(AppGlobal.getConstants().software_name());
		softwareNameField.setValue(software.getSoftware().getName());
		softwareNameField.setEnabled(false);
		add(softwareNameField);
		
		final TextField<String> versionField = new TextField<String>();
		versionField.setFieldLabel(AppGlobal.getConstants().version());
		versionField.setValue(software.getSoftware().getVersion());
		versionField.setEnabled(false);
		add(versionField);
		
		final TextField<String> manufacturerField = new TextField<String>();
		manufacturerField.setFieldLabel(AppGlobal.getConstants().manufacturer());
		manufacturerField.setValue(software.getSoftware().getManufacturer());
		manufacturerField.setEnabled(false);
		add(manufacturerField);
		
		_countField = new NumberField();
		_countField.setPropertyEditorType(Long.class);
		_countField.setFieldLabel(AppGlobal.getConstants().number_of_purchased_licenses());
		_countField.setValue(software.getLicenseCount());
		add(_countField);
		
		_purchasedDateField = new DateField();
		_purchasedDateField.setFieldLabel(AppGlobal.getConstants().purchase_date());
		_purchasedDateField.setValue(software.getPurchasDate());
		// Both date fields display and parse values with UIUtils.DATE_FORMAT.
		_purchasedDateField.getPropertyEditor().setFormat(UIUtils.DATE_FORMAT);
		add(_purchasedDateField);
		
		_expiryDateField = new DateField();
		_expiryDateField.setFieldLabel(AppGlobal.getConstants().expiry_date());
		_expiryDateField.setValue(software.getExpiryDate());
		_expiryDateField.getPropertyEditor().setFormat(UIUtils.DATE_FORMAT);
		add(_expiryDateField);
		
		_commentArea = new TextArea();
		_commentArea.setFieldLabel(AppGlobal.getConstants().comments());
		_commentArea.setValue(software.getComments());
		add(_commentArea);
		
		setButtonAlign(Style.HorizontalAlignment.CENTER);
		_okButton = new Button(AppGlobal.getConstants().ok());
		addButton(_okButton);
		
		_cancelButton = new Button(AppGlobal.getConstants().cancel());
		addButton(_cancelButton);
	}
	
	/**
	 * Removes every existing listener first, so repeated calls replace the OK action instead of
	 * stacking handlers.
	 */
	public void setOKActioin(SelectionListener<ButtonEvent> okAction) {
		_okButton.removeAllListeners();
		_okButton.addSelectionListener(okAction);
	}
	
	/**
	 * Replaces any earlier cancel handler in the same way as setOKActioin.
	 */
	public void setCancelAction(SelectionListener<ButtonEvent> cancelAction) {
		_cancelButton.removeAllListeners();
		_cancelButton.addSelectionListener(cancelAction);
	}
	
	/**
	 * Copies the editable fields into the stored software object without validation, so empty
	 * fields are written through as the field's empty value.
	 */
	public void updateData() {
		_software.setLicenseCount((Long) _countField.getValue());
		_software.setPurchasDate(_purchasedDateField.getValue());
		_software.setExpiryDate(_expiryDateField.getValue());
		_software.setComments(_commentArea.getValue());
	}
}
