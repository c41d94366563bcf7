/*
 * Small form with a subject field, prefilled with "Results of Export", and a recipient email
 * field; the getters return each field's current value as typed.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.fentenia.web.client.AppGlobal;

class ExportMailPanel extends FormPanel {
    TextField<String> _subjectField;
    TextField<String> _emailField;

    /**
     * Shared width for both fields, as a percentage of the form's width.
     */
    protected static final String formDataWidth = "96%";

    public ExportMailPanel() {
        super();
        buildForm();
    }

    private void buildForm() {
        setHeaderVisible(false);
        setFieldWidth(300);
        setLabelWidth(120);

        _subjectField = new TextField<String>();
        _subjectField.setName("subject");
        _subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
        _subjectField.focus();
        _subjectField.setValue("Results of Export");
        add(_subjectField, new FormData(formDataWidth));

        _emailField = new TextField<String>();
        _emailField.setName("email");
        _emailField.setFieldLabel(AppGlobal.getAppConstants().emailTo());
        add(_emailField, new FormData(formDataWidth));
    }

    public void setEmail(String email) {
        // Fills the address only while the field is null or empty, so an address the user has
        // already typed is not replaced.
        if (_emailField.getValue() == null || _emailField.getValue().toString().length() == 0)
            _emailField.setValue(email);
    }

    public String getEmail() {
        return _emailField.getValue();
    }

    public String getSubject() {
        return _subjectField.getValue();
    }
}
