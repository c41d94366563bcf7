/*
 * Adds a signature field set to the general preferences panel and fills it from the stored
 * personal preferences when the panel is built. The stored signature is read only once, at
 * construction. applySettings copies the text area value back into those preferences and then
 * applies the general preference group.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefGeneralPanelBase;

public class PrefGeneralPanel extends PrefGeneralPanelBase {
	private TextArea _signatureArea;
	public PrefGeneralPanel() {
		FieldSet signatureFieldSet = new FieldSet();
		signatureFieldSet.setStyleAttribute("margin", "10px");
		FormLayout frmLayout = new FormLayout();
		frmLayout.setLabelWidth(120);
		frmLayout.setDefaultWidth(250);
		signatureFieldSet.setLayout(frmLayout);
		signatureFieldSet.setHeadingHtml(AppGlobal.getAppConstants().signature());
		_signatureArea = new TextArea();
		_signatureArea.setFieldLabel(AppGlobal.getAppConstants().signature());
		// With no stored signature, the area starts empty.
		if(AppGlobal.getPrefPersonal().getPrefGeneral().getSignature() != null) {
			// Stored newlines are shown as line breaks in the text area. The value is saved back
			// exactly as edited.
			_signatureArea.setValue(AppGlobal.getPrefPersonal().getPrefGeneral().getSignature());
		}
		signatureFieldSet.add(_signatureArea);
		add(signatureFieldSet);
	}
	@Override
	public void applySettings() {
		AppGlobal.getPrefPersonal().getPrefGeneral().setSignature(_signatureArea.getValue());
		// The signature is stored first so that applying the general group includes the edited
		// value.
		applyPersonalSettings(PrefPersonal.PREF_GENERAL);
	}	
}
