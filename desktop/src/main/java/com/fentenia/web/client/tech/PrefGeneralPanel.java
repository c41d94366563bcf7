/*
 * Extends the general preferences panel with a signature text area. The constructor shows the
 * saved signature from the personal general preferences, and applySettings writes the area's
 * current value back and submits the general section through applyPersonalSettings.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefGeneralPanelBase;

/**
 * General settings component .
 */
public class PrefGeneralPanel extends PrefGeneralPanelBase {

	private TextArea _signatureArea;
	
	public PrefGeneralPanel() {
		super();

		FieldSet signatureFieldSet = new FieldSet();
		signatureFieldSet.setStyleAttribute("margin", "10px"); //$NON-NLS-1$ //$NON-NLS-2$

		FormLayout frmLayout = new FormLayout();
		frmLayout.setLabelWidth(120);
		frmLayout.setDefaultWidth(250);
		signatureFieldSet.setLayout(frmLayout);
		signatureFieldSet.setHeadingHtml(AppGlobal.getAppConstants()
				.signature());

		this._signatureArea = new TextArea();
		this._signatureArea.setFieldLabel(AppGlobal.getAppConstants()
				.signature());
		// A null saved signature leaves the area at its initial empty state instead of setting it.
		if (AppGlobal.getPrefPersonal().getPrefGeneral().getSignature() != null) {
			this._signatureArea.setValue(AppGlobal.getPrefPersonal().getPrefGeneral().getSignature());
		}
		signatureFieldSet.add(this._signatureArea);
		add(signatureFieldSet);
	
	}

	

	
	@Override
	public void applySettings() {

		 // The area's current value replaces the saved signature unchanged before the general
		 // section is submitted.
		 AppGlobal.getPrefPersonal().getPrefGeneral().setSignature(this._signatureArea.getValue());
		applyPersonalSettings(PrefPersonal.PREF_GENERAL);
		
	}

	@Override
	protected void applyCallback() {
	
		
	}

}
