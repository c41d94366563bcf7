/*
 * Form for a reply email address tied to an SMTP server, used to add one when the constructor gets
 * null and to edit one otherwise. initSmtpCombo fills the SMTP combo asynchronously and selects
 * the edited email's SMTP setting once the list arrives. doSubmit validates through getReplyEmail,
 * calls addReplyEmail or modifyReplyEmail depending on whether an email was passed in, and hands
 * the server's result to submitCallback.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.ReplyEmail;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;

public class AddReplyEmailPanel extends FormPanel {
    private TextField<String> _emailField;
    private SimpleComboBox2<SMTPSettings> _smtpCombo;

    /**
     * Email being edited, or null when adding; it picks the service call and supplies the ID.
     */
    private ReplyEmail _replyEmail;
    private CheckBox _addToAdmin;
    /**
     * Both checkboxes exist only when adding, so in edit mode getReplyEmail leaves those flags
     * unset.
     */
    private CheckBox _addToAgents;

    public AddReplyEmailPanel(ReplyEmail replyEmail) {
        setHeaderVisible(false);
        _replyEmail = replyEmail;

        _emailField = new TextField<String>();
        _emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
        add(_emailField);

        _smtpCombo = new SimpleComboBox2<SMTPSettings>();
        _smtpCombo.setFieldLabel(AppGlobal.getAppConstants().smtp());
        // The store starts empty and initSmtpCombo adds the entries once the SMTP list loads.
        _smtpCombo.setStore(new ListStore());
        _smtpCombo.setDisplayField("smtp");
        _smtpCombo.setEditable(false);
        setFieldWidth(300);
        add(_smtpCombo);

        // When adding, both options start checked.
        if (_replyEmail == null) {
            _addToAdmin = new CheckBox();
            _addToAdmin.setBoxLabel("Add this email to admin");
            _addToAdmin.setFieldLabel("");
            _addToAdmin.setValue(true);
            _addToAdmin.setLabelSeparator("&nbsp;");
            add(_addToAdmin);

            _addToAgents = new CheckBox();
            _addToAgents.setBoxLabel("Add this email to all non-admin agents");
            _addToAgents.setFieldLabel("");
            _addToAgents.setLabelSeparator("&nbsp;");
            _addToAgents.setValue(true);
            add(_addToAgents);
        }

        initSmtpCombo();
        initData();
    }

    private void initData() {
        if (_replyEmail != null) {
            _emailField.setValue(_replyEmail.getEmail());
        }
    }

    private void initSmtpCombo() {
        ServiceProvider.getInstance().getEmailService().getAllSMTPs(new LogoutCallback<ArrayList<SMTPSettings>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<SMTPSettings> smtpList) {
                if (smtpList != null) {
                    for (SMTPSettings smtpSettings : smtpList) {
                        // Display text is username-host; for example user support on host mail1
                        // shows support-mail1, while the SMTPSettings object itself is the stored
                        // value.
                        _smtpCombo.getStore().add(new SimpleComboStore(smtpSettings.getUsername() + "-" + smtpSettings.getHost(), smtpSettings, "smtp"));
                    }
                    if (_replyEmail != null) {
                        // The edited email's SMTP is preselected here, after the entries are
                        // added, instead of in initData.
                        _smtpCombo.setSimpleValue(_replyEmail.getSmtpSetting());
                    }
                }
                else {
                    AppGlobal.alert("Failed to get SMTPs");
                }
            }
        });
    }

    public void doSubmit() {
        ReplyEmail re = getReplyEmail();
        if (re == null)
            return;

        // A null _replyEmail means a new address, so addReplyEmail is used; otherwise
        // modifyReplyEmail updates the existing one.
        if (_replyEmail == null) {
            ServiceProvider.getInstance().getEmailService().addReplyEmail(re, new LogoutCallback<ReplyEmail>() {
                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ReplyEmail replyEmail) {
                    if (replyEmail != null) {
                        submitCallback(replyEmail);
                    }
                    else {
                        AppGlobal.alert("Failed to add reply email");
                    }
                }
            });
        }
        else {
            ServiceProvider.getInstance().getEmailService().modifyReplyEmail(re, new LogoutCallback<ReplyEmail>() {
                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ReplyEmail replyEmail) {
                    if (replyEmail != null) {
                        submitCallback(replyEmail);
                    }
                    else {
                        // A null reply counts as failure; the alert text is the same as in the add
                        // branch.
                        AppGlobal.alert("Failed to add reply email");
                    }
                }
            });
        }
    }

    /**
     * Alerts and returns null on a blank email or when no SMTP is selected. The ID is copied only
     * when editing, and the checkbox flags only when adding.
     */
    private ReplyEmail getReplyEmail() {
        String email = _emailField.getValue();
        if (email == null || email.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
            return null;
        }

        SMTPSettings s = _smtpCombo.getSimpleValue();
        if (s == null) {
            AppGlobal.alert("Please select an SMTP server");
            return null;
        }

        ReplyEmail re = new ReplyEmail();
        re.setEmail(email);
        re.setSmtpSetting(s);
        if (_replyEmail != null) {
            re.setId(_replyEmail.getId());
        }
        if (_addToAdmin != null) {
            re.setAddToAdmin(_addToAdmin.getValue());
        }
        if (_addToAgents != null) {
            re.setAddToAgents(_addToAgents.getValue());
        }

        return re;
    }

    /**
     * Hook that receives the server's saved reply email after a successful add or modify; empty
     * here so subclasses can override it.
     */
    protected void submitCallback(ReplyEmail replyEmail) {
    }

}
