/*
 * Full-screen page with a centered form that asks for an email address to recover a password. On
 * submit, a blank address is rejected locally; otherwise the address and the customer ID given to
 * the constructor go to the login service's forgotPassword. The reply string selects a message,
 * and the form is swapped for a panel showing it. The container field is shared between the
 * constructor, which fills it with the form, and submitCallback, which empties it and adds the
 * result panel.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.ServiceProvider;

public class ForgotPasswordPanel extends Viewport {
    private TextField<String> _emailField;
    /**
     * The -1 default never survives, because the constructor always overwrites it with its
     * argument.
     */
    private long _customerID = -1;

    private LayoutContainer container;

    public ForgotPasswordPanel(long customerID) {
        _customerID = customerID;
        setStyleName("main-view");
        setLayout(new CenterLayout());

        container = new LayoutContainer();
        container.setStyleName("forgot-password-panel");
        container.setLayout(new CenterLayout());
        // Lets the container lay itself out again when submitCallback replaces its contents.
        container.setLayoutOnChange(true);

        final FormPanel frmPanel = new FormPanel();
        frmPanel.setFrame(true);
        frmPanel.setHeadingHtml(AppGlobal.getAppConstants().forgotPassword());
        frmPanel.setWidth(360);

        frmPanel.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.user()));

        _emailField = new TextField<String>();
        _emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
        _emailField.focus();
        frmPanel.add(_emailField);

        Button btn = new Button(AppGlobal.getAppConstants().getPassword(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                onSubmit();
            }
        });
        frmPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        frmPanel.addButton(btn);
        container.add(frmPanel);

        add(container);
    }

    private void onSubmit() {
        String email = _emailField.getValue();

        // A null, empty or all-whitespace address such as "   " shows the emailRequired alert and
        // sends no request.
        if (email == null || email.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
            return;
        }

        // The address is sent as typed, not trimmed.
        ServiceProvider.getInstance().getLoginService().forgotPassword(email, _customerID, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String s) {
                submitCallback(s);
            }
        });
    }

    private void submitCallback(String s) {
        // Removes the form, so after any reply the page shows only the result message and offers
        // no way to submit again.
        container.removeAll();

        LayoutContainer c = new LayoutContainer(new CenterLayout());
        c.setStyleName("reg-info-panel");
        c.setSize(500, 260);
        c.setLayoutOnChange(true);

        container.add(c);

        StringBuilder html = new StringBuilder();

        // Each known failure code gives the same three lines: the foundPasswordFailed header, a
        // blank spacer and a detail line. Both "email_required" and "no_email" show emailRequired,
        // and "customer_required" shows the generic error text. "succeed" shows the success text
        // and a suggestion to check mail.
        if ("customer_required".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().error()).append("</div>");
        } else if ("user_required".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().userNameRequired()).append("</div>");
        } else if ("email_required".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().emailRequired()).append("</div>");
        } else if ("no_user".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().userNotExist()).append("</div>");
        } else if ("no_email".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().emailRequired()).append("</div>");
        } else if ("email_error".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().incorrectEmail()).append("</div>");
        } else if ("succeed".equals(s)) {
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordSucceed()).append("</div>");
            html.append("<div>&nbsp;</div>");
            html.append("<div>").append(AppGlobal.getAppConstants().checkMailSuggest()).append("</div>");
        } else {
            // Any unknown reply, including null, shows only the failure header with no detail
            // line.
            html.append("<div>").append(AppGlobal.getAppConstants().foundPasswordFailed()).append("</div>");
        }

        // The Html widget renders the built string as markup inside the fixed 500 by 260 result
        // panel.
        c.add(new Html(html.toString()));
    }
}
