/*
 * Builds the centred sign-in form as a full-window viewport, with a name field, a password field,
 * navigation links and a sign-in button. Pressing Enter in either field or clicking the button
 * runs onSubmit. onSubmit first validates both fields with checkFields, then sends the login
 * service a User carrying the name, an MD5 hash of the password and the customer ID. On a non-null
 * user the browser goes to the server home page, with the user's language added as the locale
 * parameter; a null user shows a failure alert.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class LoginPanel extends Viewport {
    private TextField<String> _emailField;
    private TextField<String> _pwdField;
    /**
     * Customer the login is made against; -1 until the constructor stores the passed value, then
     * sent unchanged with each login request.
     */
    private long _customerID = -1;

    public LoginPanel(long customerID) {
        setStyleName("main-view");
        setLayout(new CenterLayout());

        _customerID = customerID;
        FormPanel _frmPanel = new FormPanel();
        _frmPanel.setFrame(true);
        _frmPanel.setHeadingHtml(AppGlobal.getAppConstants().signWithDesktopAccount());
        _frmPanel.setWidth(360);
        _frmPanel.setStyleName("login-panel");
        _frmPanel.setIconStyle("icon-btn-login");

        _emailField = new TextField<>();
        _emailField.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
        _emailField.focus();

        _pwdField = new TextField<>();
        _pwdField.setPassword(true);
        _pwdField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());

        _frmPanel.add(_emailField);
        _frmPanel.add(_pwdField);

        // The default-user hint appears for the standard edition, and for the MSP edition only
        // when no customer is given (customerID zero or negative).
        if ((AppGlobal.getEdition().isMsp() && customerID <= 0) ||
                (AppGlobal.getEdition().isStandard())) {
            _frmPanel.addText("<span style=\"color:gray\">" + AppGlobal.getAppConstants().noteDefaultUser() + "<i> &nbsp;admin</i></font>");
        }

        // Both fields submit on Enter, so the user need not reach the button; each press still
        // goes through the checkFields gate in onSubmit.
        _emailField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent evt) {
                if (evt.getKeyCode() == KeyCodes.KEY_ENTER) {
                    onSubmit();
                }
            }
        });
        _pwdField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent evt) {
                if (evt.getKeyCode() == KeyCodes.KEY_ENTER) {
                    onSubmit();
                }
            }
        });

        List<Anchor> anchorList = new ArrayList<>();
        String protocol = Window.Location.getProtocol();
        // The secure-access link is offered only when the page protocol does not contain "https"
        // and the client state reports SSL as enabled.
        if (protocol != null && protocol.indexOf("https") < 0 && ClientState.getInstance().sslEnabled()) {
            Anchor lnkSecureAccess = new Anchor(AppGlobal.getAppConstants().secureAccess());
            lnkSecureAccess.addStyleName("lnk-secure-access");
            lnkSecureAccess.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent clickEvent) {
                    String host = Window.Location.getHost();
                    String hostName = Window.Location.getHostName();
                    String href = Window.Location.getHref();
                    String s = href.substring(href.indexOf(host) + host.length());
                    AppGlobal.assign("https://" + hostName + ":9019" + s);
                }
            });
            anchorList.add(lnkSecureAccess);
        }
        if (AppGlobal.getPrefCustomer().getPrefCustomerSettings().enableOpenRegister()) {
            Anchor lnkRegister = new Anchor(AppGlobal.getAppConstants().haveNoAccount());
            lnkRegister.setStyleName("lnk-register");
            lnkRegister.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    String url = AppGlobal.getServerURL() + "?" + "act" + "=" + "register";
                    String c = AppGlobal.getParameter("customer");
                    String cURL = AppGlobal.getParameter("c");
                    String domain = AppGlobal.getParameter("d");
                    if (c != null && c.trim().length() > 0) {
                        url += "&customer=" + c;
                    }

                    String cid = AppGlobal.getParameter("cid");
                    // At most one of c, cid or d is forwarded, with c preferred over cid and cid
                    // over d. cid must be non-blank, while c and d only need to be present. The
                    // customer parameter is added separately whenever it is non-blank.
                    if (cURL != null) {
                        url += "&c=" + cURL;
                    } else if (cid != null && cid.trim().length() > 0) {
                        url += "&cid=" + cid;
                    } else if (domain != null) {
                        url += "&d=" + domain;
                    }
                    AppGlobal.assign(url);
                }
            });
            anchorList.add(lnkRegister);
        }
        final Anchor lnkForgotPassword = new Anchor(AppGlobal.getAppConstants().forgotPassword());
        lnkForgotPassword.setStyleName("lnk-forgot-password");
        lnkForgotPassword.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                String url = AppGlobal.getServerURL() + "?" + "act" + "=" + "forgot-password";
                String c = AppGlobal.getParameter("customer");
                String cURL = AppGlobal.getParameter("c");
                String domain = AppGlobal.getParameter("d");
                if (c != null && c.trim().length() > 0) {
                    url += "&customer=" + c;
                }
                // Unlike the register link, cid is preferred over c here: with both cid=5 and c=x
                // present, the URL gets &cid=5 only.
                String cid = AppGlobal.getParameter("cid");
                if (cid != null && cid.trim().length() > 0) {
                    url += "&cid=" + cid;
                } else if (cURL != null) {
                    url += "&c=" + cURL;
                } else if (domain != null) {
                    url += "&d=" + domain;
                }
                AppGlobal.assign(url);
            }
        });
        anchorList.add(lnkForgotPassword);

        // The forgot-password link is always added, so the list holds one to three anchors. A lone
        // anchor goes straight into the form; otherwise they sit in a row with a spacer between
        // neighbours, e.g. three anchors give anchor, spacer, anchor, spacer, anchor.
        if (anchorList.size() == 1) {
            _frmPanel.add(anchorList.get(0));
        } else {
            HorizontalPanel hp = new HorizontalPanel();
            hp.setStyleName("nav-link-panel");
            int n = anchorList.size();
            for (int i = 0; i < n; i++) {
                hp.add(anchorList.get(i));
                if (i < n - 1) {
                    hp.add(new Html("<div>&nbsp;&nbsp;</div>"));
                }
            }
            _frmPanel.add(hp);
        }

        Button btn = new Button(AppGlobal.getAppConstants().signIn(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                onSubmit();
            }
        });
        _frmPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        _frmPanel.addButton(btn);
        add(_frmPanel);
    }

    /**
     * Nothing is sent unless checkFields passes; it shows its own alert when it fails.
     */
    private void onSubmit() {
        if (!checkFields()) return;

        User usr = new User();
        usr.setName(_emailField.getValue());
        // Only the MD5 hash of the password is put on the User; the raw field value is not.
        usr.setPassword(AppGlobal.md5(_pwdField.getValue()));
        usr.setCustomerID(_customerID);

        ServiceProvider.getInstance().getLoginService().login(usr,
                new LogoutCallback<User>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(User user) {
                        // A null user means the login was rejected; transport and server errors
                        // arrive in onFailure instead.
                        if (user != null) {
                            String url = AppGlobal.getServerHome();
                            String language = user.getLanguage();
                            if (language != null) {
                                // Strips any existing locale parameter, then repairs the query if
                                // the stripped one came first. Example: app.html?locale=en&x=1
                                // becomes app.html&x=1, then app.html?x=1, and finally
                                // app.html?x=1&locale=fr for language fr. With no other
                                // parameters, app.html?locale=en becomes app.html and then gets
                                // ?locale=fr.
                                url = url.replaceAll("[&,\\?]" + "locale" + "=[^&]*", "");
                                url = url.replaceAll("\\.html&", "\\.html?");
                                if (url.indexOf("?") > 0) {
                                    url += "&" + "locale" + "=" + language;
                                } else {
                                    url += "?" + "locale" + "=" + language;
                                }

                            }
                            AppGlobal.assign(url);
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().loginFailed());
                        }
                    }
                }
        );
    }

    /**
     * Returns true only when the name is non-blank and the password is non-empty. The name is
     * trimmed for the check but the password is not, so a password of spaces passes. The first
     * failing field raises an alert and ends the check.
     */
    private boolean checkFields() {
        String name = _emailField.getValue();
        if (name == null || name.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().loginNameReuqired());
            return false;
        }

        String pwd = _pwdField.getValue();
        if (pwd == null || pwd.length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().loginPasswordRequired());
            return false;
        }

        return true;
    }
}
