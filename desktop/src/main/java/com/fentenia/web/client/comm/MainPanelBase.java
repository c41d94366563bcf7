/*
 * Serves as the base viewport for the signed-in application: a border layout with a 36-pixel
 * header in the north region, created by the constructor, plus a tab container that subclasses
 * store in _mainTabs. After rendering, checkRequirements may block the page with a modal notice
 * about an expired licence or an unvalidated customer or user account. Subclasses can open the
 * site-information dialog, whose completed submit runs the overridable configureSiteCallback hook.
 * They can also start the SMTP setup flow, which may first ask the user to choose between generic
 * settings and a provider guide before saving through the main service.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.SMTPGuidePanel;
import com.fentenia.web.client.customer.SMTPSettingsFieldSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainPanelBase extends Viewport {
    /**
     * Assigned by subclasses; getMainTabs returns it as-is, so it is null until a subclass sets
     * it.
     */
    protected MainTabsBase _mainTabs;
    /**
     * Waiting dialog for the current validation-mail send; closeWaitingDialog hides it when the
     * request ends.
     */
    private ConfirmDialog _waitingDialog;
    private AppHeader _appHeader;
    private ConfirmDialog confirmDialogSiteInfo;
    /**
     * Shared by createSMTPPanel and createGuideSMTPPanel, each of which overwrites it. A save
     * callback hides whichever dialog is stored here when the save completes.
     */
    private ConfirmDialog confirmDialogSMTP;

    public MainPanelBase() {
        setLayout(new BorderLayout());
        setStyleName("main-panel");
        createHeader();
    }

    public AppHeader getAppHeader() {
        return _appHeader;
    }

    /**
     * The header refresh methods delegate to the AppHeader the constructor creates, so the header
     * exists before any of them can run.
     */
    public void refreshHeader() {
        _appHeader.refresh();
    }

    public void refreshLogo() {
        _appHeader.refreshLogo();
    }

    public void refreshTicketViewsMenu() {
        _appHeader.refreshTicketViewsMenu();
    }

    @Override
    public void onRender(Element element, int index) {
        super.onRender(element, index);
        checkRequirements();
    }

    private void createHeader() {
        BorderLayoutData headerData = new BorderLayoutData(Style.LayoutRegion.NORTH, 36);
        _appHeader = new AppHeader();
        add(_appHeader, headerData);
        // The browser window title changes only when the customer has a title.
        if (AppGlobal.getCustomer().getTitle() != null) {
            Window.setTitle(AppGlobal.getCustomer().getTitle());
        }
    }

    private void checkRequirements() {
        // The licence branch needs both an unlicensed state and the edition property expired set
        // to the string true. Account validation is checked only when this branch does not apply.
        if (!AppGlobal.isLicensed() && "true".equals(AppGlobal.getEdition().getProperties().get("expired"))) {
            // An MSP root user gets the apply-licence dialog. Everyone else gets a notice with no
            // buttons, no close control and an empty doOk, so it cannot be dismissed from the
            // dialog.
            if (AppGlobal.getEdition().isMsp() && AppGlobal.isRoot()) {
                _appHeader.showApplyLicenseDialog(true);
            } else {
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append("<div>").append(AppGlobal.getAppConstants().licenseExpired()).append("</div>");
                stringBuffer.append("<div>&nbsp;</div>");
                stringBuffer.append("<div>").append(AppGlobal.getAppConstants().noteContactAdmin()).append("</div>");
                LayoutContainer c = new LayoutContainer();
                c.setStyleName("main-info-panel");
                c.add(new Html(stringBuffer.toString()));

                ConfirmDialog d = new ConfirmDialog(c, true) {
                    @Override
                    public void doOk() {
                    }
                };
                d.setClosable(false);
                d.setDraggable(false);
                d.setResizable(false);
                d.setButtons("");
                d.setAutoSize(false);
                d.setHeadingHtml(AppGlobal.getAppConstants().message());
                d.setLayout(new CenterLayout());
                d.setSize(500, 260);
                d.show();
            }
        } else if (!AppGlobal.getCustomer().validated() || !AppGlobal.getCurrentUser().isValidated()) {
            // The validation dialog is modal and cannot be closed, and its button bar is hidden,
            // so the resend link inside is its only control.
            final Dialog dlg = new Dialog();

            dlg.setClosable(false);
            dlg.setModal(true);
            dlg.setButtonAlign(Style.HorizontalAlignment.CENTER);
            dlg.setButtons("");
            dlg.getButtonBar().setVisible(false);
            dlg.setResizable(false);
            dlg.setLayout(new CenterLayout());
            dlg.setDraggable(false);

            final LayoutContainer c = new LayoutContainer();
            c.setStyleName("main-info-panel");
            StringBuilder stringBuffer = new StringBuilder();
            final Anchor lnk = new Anchor(AppGlobal.getAppConstants().resendValidationMail());
            lnk.setStyleName("lnk-validate");
            // An unvalidated customer takes precedence over an unvalidated user, so only one
            // message is shown even when both apply.
            if (!AppGlobal.getCustomer().validated()) {
                stringBuffer.append("<div>&nbsp;</div>");
                stringBuffer.append("<div>This client has not been verified.</div>");
                stringBuffer.append("<div>&nbsp;</div>");
                stringBuffer.append("<div>or</div>");
                stringBuffer.append("<div>&nbsp;</div>");
            } else if (!AppGlobal.getCurrentUser().isValidated()) {
                stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountNotValidated()).append("</div>");
                stringBuffer.append("<div>&nbsp;</div>");
                stringBuffer.append("<div>").append(AppGlobal.getAppConstants().checkMailSuggest()).append("</div>");
                stringBuffer.append("<div>&nbsp;</div>");
                stringBuffer.append("<div>or</div>");
                stringBuffer.append("<div>&nbsp;</div>");
            }
            c.add(new Html(stringBuffer.toString()));
            lnk.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent clickEvent) {
                    // The submitting flag on the container blocks repeat sends while a request is
                    // pending. It is reset on failure or on any reply other than succeed, but
                    // stays true after success, so later clicks do nothing.
                    if ("true".equals(c.getData("submitting"))) {
                        return;
                    }
                    _waitingDialog = AppGlobal.createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().sendingValidationMail(), false);
                    _waitingDialog.setClosable(false);
                    c.setData("submitting", "true");
                    ServiceProvider.getInstance().getLoginService().sendValidationMail(
                            !AppGlobal.getCustomer().validated(), new LogoutCallback<String>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            c.setData("submitting", "false");

                            closeWaitingDialog();

                            AppGlobal.alert(throwable + "");
                        }

                        @Override
                        public void doSuccess(String s) {
                            closeWaitingDialog();
                            if ("succeed".equals(s)) {
                                AppGlobal.info(AppGlobal.getAppConstants().sendSucceed());
                            } else {
                                c.setData("submitting", "false");
                                AppGlobal.alert(AppGlobal.getAppConstants().sendFailed());
                            }
                        }
                    });
                }
            });
            c.add(lnk);
            dlg.add(c);
            dlg.setHeadingHtml(AppGlobal.getAppConstants().accountValidation());
            dlg.setSize(500, 260);
            dlg.show();
        }
    }

    /**
     * Hides the dialog rather than removing it; the null check covers the case where no send has
     * created one.
     */
    private void closeWaitingDialog() {
        if (_waitingDialog != null) {
            _waitingDialog.setVisible(false);
        }
    }

    public TabPanel getMainTabs() {
        return _mainTabs;
    }

    protected void showConfigSiteDialog() {
        // The panel's submitCallback hides the dialog and then runs configureSiteCallback. The OK
        // button only starts the submit, so within this code the dialog is hidden only from
        // submitCallback.
        final SitePanel sitePanel = new SitePanel() {
            @Override
            protected void submitCallback() {
                confirmDialogSiteInfo.setVisible(false);
                configureSiteCallback();
            }
        };
        confirmDialogSiteInfo = new ConfirmDialog(sitePanel, true) {
            @Override
            public void doOk() {
                sitePanel.doSubmit();
            }
        };
        confirmDialogSiteInfo.setHeadingHtml(AppGlobal.getAppConstants().webServerInfo());
        confirmDialogSiteInfo.setLayout(new FitLayout());
        confirmDialogSiteInfo.setAutoSize(false);
        confirmDialogSiteInfo.setSize(410, 140);
        // The dialog has no cancel button and no close control, leaving submitCallback as the way
        // it is hidden.
        confirmDialogSiteInfo.hideCancelButton();
        confirmDialogSiteInfo.setClosable(false);
        confirmDialogSiteInfo.show();
    }

    /**
     * Empty and protected, so subclasses can add follow-up steps after the site dialog is hidden.
     */
    protected void configureSiteCallback() {

    }

    private void createSMTPPanel() {
        final SMTPSettingsFieldSet set = new SMTPSettingsFieldSet(true);
        set.setBorders(false);
        confirmDialogSMTP = new ConfirmDialog(set, true) {
            @Override
            public void doOk() {
                SMTPSettings v = set.getSMTPSettings();
                // A null value from the field set leaves the dialog open and sends no request.
                if (v == null) return;

                ServiceProvider.getInstance().getMainService().addSMTPSettings(
                        v, new LogoutCallback<SMTPSettings>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(SMTPSettings smtpSettings) {
                        // A null reply means the add failed; the dialog stays open and an alert is
                        // shown.
                        if (smtpSettings != null) {
                            confirmDialogSMTP.setVisible(false);
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                        }
                    }
                }
                );
            }
        };
        confirmDialogSMTP.setHeadingHtml(AppGlobal.getAppConstants().smtpSettings());
        confirmDialogSMTP.setAutoSize(false);
        confirmDialogSMTP.setLayout(new FitLayout());
        confirmDialogSMTP.setSize(600, 300);
        confirmDialogSMTP.show();
    }

    /**
     * Same save flow as createSMTPPanel, but the form is a guide panel built from the chosen
     * provider's mail settings, and the heading starts with that mail's name.
     */
    private void createGuideSMTPPanel(final MailConfig.Mail mail) {
        final SMTPGuidePanel panel = new SMTPGuidePanel(mail);
        confirmDialogSMTP = new ConfirmDialog(panel, true) {
            @Override
            public void doOk() {
                SMTPSettings v = panel.getSMTPSettings();
                if (v == null) return;

                ServiceProvider.getInstance().getMainService().addSMTPSettings(
                        v, new LogoutCallback<SMTPSettings>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(SMTPSettings smtpSettings) {
                        if (smtpSettings != null) {
                            confirmDialogSMTP.setVisible(false);
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                        }
                    }
                }
                );
            }
        };

        confirmDialogSMTP.setHeadingHtml(mail.getName() + " - " + AppGlobal.getAppConstants().smtpSettings());
        confirmDialogSMTP.setAutoSize(false);
        confirmDialogSMTP.setLayout(new FitLayout());
        confirmDialogSMTP.setSize(350, 150);
        confirmDialogSMTP.show();
    }

    protected void showConfigSMTPDialog() {
        boolean withMenu = false;
        List<Radio> radioList = new ArrayList<Radio>();
        // Only guide entries that have SMTP settings become choices, each labelled by its map key
        // and carrying the SMTP value as data; withMenu records whether any did.
        if (AppGlobal.getGuideMails() != null && AppGlobal.getGuideMails().size() > 0) {
            for (Map.Entry<String, MailConfig> entry : AppGlobal.getGuideMails().entrySet()) {
                if (entry.getValue().getSmtp() != null) {
                    withMenu = true;
                    Radio radio = new Radio();
                    radio.setBoxLabel(entry.getKey());
                    radio.setData("mail", entry.getValue().getSmtp());
                    radioList.add(radio);
                }
            }
        }
        if (withMenu) {
            final RadioGroup group = new RadioGroup();
            group.setOrientation(Style.Orientation.VERTICAL);
            // The preselected normal option carries null data, which doOk reads as a request for
            // the generic SMTP form.
            Radio radioNormal = new Radio();
            radioNormal.setBoxLabel(AppGlobal.getAppConstants().normal());
            radioNormal.setData("mail", null);
            group.add(radioNormal);
            group.setValue(radioNormal);
            for (Radio radio : radioList) {
                group.add(radio);
            }
            LayoutContainer c = new LayoutContainer();
            c.setStyleAttribute("padding", "20px");
            c.add(group);
            ConfirmDialog d = new ConfirmDialog(c, true) {
                @Override
                public void doOk() {
                    // Null data opens the generic SMTP form; any other value is cast to a mail
                    // config for the guide form. Either way the chooser is hidden afterwards.
                    if (group.getValue().getData("mail") == null) {
                        createSMTPPanel();
                    } else {
                        createGuideSMTPPanel( (MailConfig.Mail) group.getValue().getData("mail"));
                    }
                    setVisible(false);
                }
            };
            d.setHeadingHtml(AppGlobal.getAppConstants().smtpSettings());
            d.setWidth(300);
            d.show();
        } else {
            // With no usable guides the chooser is skipped and the generic form opens directly.
            createSMTPPanel();
        }
    }
}
