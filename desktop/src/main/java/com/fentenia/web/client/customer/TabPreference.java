/*
 * Builds the preferences tab as two titled grids of icon links, one for personal settings and one
 * for global settings, and opens a settings dialog when a link is clicked. Most links pass a TYPE_
 * command code to linkClickHandler, which picks a panel, a size and an optional help page and
 * shows them in the shared dialog field. Some commands first fetch data from the server and then
 * open their own dialog in configSessionTimeout, configWebServer, configSmtp or
 * showNotificationSettings. Panels close their dialog by hiding whatever the dialog field holds
 * when their callback runs. A few IconLink2 links (email parser, ticket rules, plugin, export,
 * import) bypass the command switch and call their own methods.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.ui.AppCallback;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HiddenField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.NotificationRules;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AddAnnouncementPanel;
import com.fentenia.web.client.comm.AnnouncementPanel;
import com.fentenia.web.client.comm.CannedReplyPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.HolidayPanel;
import com.fentenia.web.client.comm.LabelManagePanel;
import com.fentenia.web.client.comm.ManageTicketTemplatePanel;
import com.fentenia.web.client.comm.ManageTicketViewPanel;
import com.fentenia.web.client.comm.OrganizationPanel;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.ProfilePanel;
import com.fentenia.web.client.comm.ReplyEmailPanel;
import com.fentenia.web.client.comm.SitePanel;
import com.fentenia.web.client.comm.TabPreferenceBase;
import com.fentenia.web.client.comm.WorkTimePanel;
import com.fentenia.web.client.tech.CategoryPanel;
import com.fentenia.web.client.tech.CustomAttributePanel;
import com.fentenia.web.client.tech.GroupPanel;
import com.fentenia.web.client.tech.PersonalSettingsPanel;
import com.vellelor.web.shared.Announcement;

public class TabPreference extends TabPreferenceBase {

    /**
     * Dialog currently shown by linkClickHandler, configSessionTimeout, createWelcomePanel or
     * configWebServer; each of these reassigns it, and panel callbacks read it when they fire, so
     * it must still hold their dialog at that moment for the right window to be hidden.
     */
    private ConfirmDialog dialog;
    /**
     * Kept apart from dialog so the SMTP add and update callbacks hide the SMTP window even if
     * dialog is reassigned in the meantime.
     */
    private ConfirmDialog smtpDialog;

    /**
     * Adds the personal grid above the global grid; AUTO scrolling lets the fixed 860-pixel-wide
     * panels be scrolled when the tab is narrower.
     */
    public TabPreference(){
        setStyleName("preference-panel");
        setStyleAttribute("padding", "20px");
        setScrollMode(Style.Scroll.AUTO);

        add(createPersonalSettingsPanel());
        add(createGlobalSettingsPanel());
    }

    /**
     * Maps one TYPE_ command to a dialog: a fresh ConfirmDialog goes into the field first, so
     * anonymous panels created in the switch can hide it from their apply or submit callbacks.
     * Commands that leave p null open their own window or start a server call, and then the
     * display block at the end is skipped.
     */
    protected void linkClickHandler(int cmd){
        // Default size 660 by 520, used by cases that set no size of their own, such as
        // TYPE_CATEGORY, TYPE_CUSTOM_ATTRIBUTE and TYPE_PROFILE.
        int w  = 660;
        int h = 520;
        // Only TYPE_REPLY_EMAIL turns this on.
        boolean maximize = false;

        dialog = new ConfirmDialog(true) {
            public void doOk() {
                Widget panel = getWidget();
                // OK is forwarded only to the three panel types that can save themselves; for any
                // other panel this doOk does nothing, which is why the OK button is hidden for
                // them below.
                if(panel instanceof PrefPanel)
                    ((PrefPanel)panel).applySettings();
                else if(panel instanceof WorkTimePanel)
                    ((WorkTimePanel)panel).doSubmit();
                else if(panel instanceof CustomerSettingsPanel)
                    ((CustomerSettingsPanel)panel).doSubmit();
            }
        };

        LayoutContainer p = null;
        String helpUrl = null;

        switch (cmd){
            case TYPE_GENERAL_PERSONAL:
                 // Anonymous subclasses like this one override the panel's callback so that a
                 // successful save also closes the dialog.
                 p = new PersonalSettingsPanel(){
                    @Override
                    protected void applyCallback() {
                        dialog.setVisible(false);
                    }
                };
                break;
            case TYPE_PERMISSION:
                p = new PrefPermissionPanel(){
                    @Override
                    protected void applyCallback() {
                        dialog.setVisible(false);
                    }
                };
                // Per-case sizes overwrite the defaults; for example TYPE_GROUP sets 400 by 380
                // and a help page, while TYPE_SUPPORT_MAIL changes only the width to 530 and keeps
                // the height of 520.
                w = 410;
                h = 320;
                break;
            case TYPE_CUSTOM_ATTRIBUTE:
                p = new CustomAttributePanel();
                break;
            case TYPE_GROUP:
                p = new GroupPanel();
                w  = 400;
                h = 380;
                helpUrl = "doc/helpdesk/admin/groups.html";
                break;
            case TYPE_CATEGORY:
                p = new CategoryPanel();
                break;
            case TYPE_SUPPORT_MAIL:
                p = new SupportEmailSettingPanel();
                w  = 530;
                break;
            case TYPE_CANNED_REPLY:
         	   p = new CannedReplyPanel();
                w  = 528;
                h = 410;
                helpUrl = "https://docs.vendor.example/docs/template.html";
                break;
            case TYPE_ORGANIZATION: 
            	p = new OrganizationPanel();
            	w = 680;
            	h = 520;
            	helpUrl = "doc/helpdesk/admin/orgs.html";
            	break;
            case TYPE_WORK_TIME:
                p = new WorkTimePanel(){
                    @Override
                    protected void submitCallback() {
                        dialog.setVisible(false);
                    }
                };
                w  = 544;
                h = 560;
                break;
            case TYPE_HOLIDAY:
                p = new HolidayPanel();
                w  = 538;
                h = 410;
                break;
            // Asks the server for the current timeout; the dialog is built only after the reply
            // arrives, in configSessionTimeout.
            case TYPE_SESSION_TIMEOUT: {
                ServiceProvider.getInstance().getMainService().getSessionTimeout(new LogoutCallback<Integer>(){
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}
					public void doSuccess(Integer timeout) {
						// A null timeout is passed on as -1, which configSessionTimeout shows as
						// the default of 30 minutes.
						configSessionTimeout(timeout == null ? -1 : timeout.intValue());
					}
                });
            }
                break;
            // Loads the notification rules and opens a separate dialog; p stays null here.
            case TYPE_NOTIFICATION: {
            	showNotificationSettings("Notification");
            	break;
            }
            case TYPE_GENERAL_GLOBAL:{
            	p = new PrefGlobalGeneralPanel() {
					@Override
					protected void applyCallback() {
						dialog.setVisible(false);
					}
				};
            	w = 650;
            	h = 550;
            	break;
            }

            // Fetches the site record first, then configWebServer builds a dialog around it.
            case TYPE_WEB_SERVER:{
                ServiceProvider.getInstance().getLoginService().getSite(new LogoutCallback<Site>() {
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }
                    public void doSuccess(Site site) {
                        configWebServer(site);
                    }
                });
                break;
            }
            case TYPE_SITE: 
            	p = new PrefSitePanel() {
            		@Override
	            	protected void applyCallback() {
	            		// Runs the panel's own apply logic before closing, unlike the other
	            		// overrides, which only close the dialog.
	            		super.applyCallback();
	            		dialog.setVisible(false);
	            	}
            	};
            	w = 510;
            	h = 380;
            	break;
           
			case TYPE_LABELS:
				p = new LabelManagePanel();
				w  = 700;
				h = 460;
				helpUrl = "https://docs.vendor.example/docs/labels.html";
				break;
            case TYPE_SLA:
               // The SLA panel is handed the dialog itself instead of overriding a callback.
               p = new SLARulesPanel(dialog);
               w = 650;
               h = 460;
               helpUrl = "https://docs.vendor.example/docs/sla.html";
               break;
            case TYPE_SMTP:{
                manageSMTPSettings();
                break;
            }
            case TYPE_ANNOUNCEMENT:{
                p = new AnnouncementPanel();
                w = 680;
        		h = 560;
                break;
            }
            case TYPE_WELCOME:{
                createWelcomePanel();
                break;
            }
            // SsoPanel and HomeConfigPanel are not among the types doOk handles, so their OK
            // button is hidden and they close the dialog through hide() from their own apply
            // action.
            case TYPE_SSO:{
                p = new SsoPanel(){
                    protected void applyCallback() {
                        dialog.hide();
                    }
                };
                w = 438;
                h = 600;
                helpUrl = "https://docs.vendor.example/docs/sso.html";
                break;
            }
            case TYPE_HOME:{
                p = new HomeConfigPanel(){
                    public void applyCallback(){
                        dialog.hide();
                    }
                };
                w = 550;
                h = 500;
                break;
            }
            case TYPE_TICKET_TEMPLATE: {
            	p = new ManageTicketTemplatePanel();
            	w = 680;
            	h = 560;
            	helpUrl = "https://docs.vendor.example/docs/template.html";
            	break;
            }
            case TYPE_TICKET_VIEW: {
            	p = new ManageTicketViewPanel();
            	w = 680;
            	h = 560;
            	helpUrl = "https://docs.vendor.example/docs/ticket_views.html";
            	break;
            }
            case TYPE_CUSTOMER_SETTINGS:{
            	p = new CustomerSettingsPanel(AppGlobal.getCustomer()){
            		protected void submitCallback() {
            			dialog.setVisible(false);
            		}
            	};
            	w = 680;
            	h = 560;
            	break;
            }
            case TYPE_PROFILE: {
            	p = new ProfilePanel(AppGlobal.getCurrentUser());
            	break;
            }
            case TYPE_REPLY_EMAIL:{
            	p = new ReplyEmailPanel();
            	w = 680;
            	h = 560;
            	maximize = true;
            	break;
            }
            case TYPE_EVENT_LOG:{
            	p = new EventLogPanel();
            	w = 680;
            	h = 560;
            	break;
            }
        }
        // p is null for the session timeout, notification, web server, SMTP and welcome commands
        // and for any code without a case, so nothing is shown from here for those.
        if(p != null){
            dialog.setWidget(p);
            // Must match the instanceof chain in doOk: an OK button left visible for any other
            // panel type would do nothing when clicked.
            if(!(p instanceof PrefPanel) &&
                    !(p instanceof WorkTimePanel) &&
            		!(p instanceof CustomerSettingsPanel)){
                dialog.hideOkButton();
            }
            // Auto sizing is switched off before setSize, so the fixed width and height chosen
            // above are what the dialog uses.
            dialog.setAutoSize(false);
            if(helpUrl != null)
	            UIUtils.attachHelp(dialog, helpUrl);
            dialog.setSize(w, h);
            dialog.setMaximizable(maximize);
            dialog.setLayout(new FitLayout());
            // The heading comes from getTextByType for the same command code, so the title matches
            // the link text.
            dialog.setHeadingHtml(getTextByType(cmd));
            dialog.show();
        }
    }

    /**
     * Builds a one-field form for the session timeout in minutes and replaces the dialog field
     * with a dialog holding it. A timeout of -1 stands for no value from the server and is shown
     * as 30.
     */
    private void configSessionTimeout(int timeout){
        final FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setLabelWidth(120);
        form.setFieldWidth(50);

        final NumberField field = new NumberField();
        field.setFieldLabel(AppGlobal.getAppConstants().timeout() +
                "(" + AppGlobal.getAppConstants().minutes() + ")");
        // Makes the field return its value as an Integer; doOk reads it as a Number and uses
        // intValue().
        field.setPropertyEditorType(Integer.class);
        field.setMinValue(1);
        field.setAllowBlank(false);
        field.setValue(timeout == -1 ? 30 : timeout);
        form.add(field);
        form.addText(AppGlobal.getAppConstants().settingsTakeEffectSignInAgain());

        dialog = new ConfirmDialog(form, true){
            public void doOk() {
                Number t = field.getValue();
                // Nothing is sent for an empty field or a value of 0 or less, and the dialog stays
                // open.
                if(t != null && t.intValue() > 0){
                    ServiceProvider.getInstance().getMainService().setSessionTimeout(t.intValue(),
                            new LogoutCallback<String>(){
                                public void onFailure(Throwable throwable) {
                                    AppGlobal.handleRequestException(throwable);
                                }
                                public void doSuccess(String s) {
                                    // The dialog closes only when the server replies with the
                                    // exact string "succeed"; any other reply leaves it open with
                                    // the entered value.
                                    if("succeed".equals(s)){
                                        dialog.setVisible(false);
                                    }
                                }
                            });
                }
            }
        };
        dialog.setHeadingHtml(AppGlobal.getAppConstants().timeoutOfSession());
        dialog.setAutoSize(false);
        dialog.setLayout(new FitLayout());
        dialog.setSize(300, 130);
        dialog.show();
    }
    
    /**
     * Opens the welcome page editor, which reuses AddAnnouncementPanel; OK calls doSubmit, and the
     * submit callback hides the dialog field.
     */
    private void createWelcomePanel(){
    	// The panel is built before the dialog, yet its callback still reaches the new dialog
    	// because it reads the field when it fires, after the assignment below.
    	final AddAnnouncementPanel p = new AddAnnouncementPanel(null,true){
    		protected void submitCallback(Announcement announcement) {
    			dialog.hide();
    		}
    	};
    	dialog = new ConfirmDialog(p, true){
    		public void doOk(){
    			p.doSubmit();
    		}
    	};
    	dialog.setHeadingHtml("Configure Welcome Page");
    	dialog.setWidth(580);
        dialog.setHeight(480);
        dialog.setLayout(new FitLayout());
        dialog.setMaximizable(true);
        dialog.setScrollMode(Style.Scroll.AUTO);
        dialog.show();
    }

    /**
     * Wraps the fetched Site in a SitePanel; OK submits the panel and its submit callback hides
     * the dialog field, so a failed submit leaves the dialog open.
     */
    private void configWebServer(Site site) {
        final SitePanel p = new SitePanel(site) {
            @Override
            protected void submitCallback() {
                dialog.setVisible(false);
            }
        };

        dialog = new ConfirmDialog(p, true){
            public void doOk() {
                p.doSubmit();
            }
        };
        dialog.setHeadingHtml(AppGlobal.getAppConstants().webServerInfo());
        dialog.setLayout(new FitLayout());
        dialog.setAutoSize(false);
        dialog.setSize(410, 140);
        dialog.show();
    }
    
    /**
     * Fetches the stored SMTP settings and hands them to configSmtp; a null result means none
     * exist yet and switches configSmtp to add mode.
     */
    private void manageSMTPSettings(){
        ServiceProvider.getInstance().getMainService().getSMTPSettings(new LogoutCallback<SMTPSettings>(){
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			public void doSuccess(SMTPSettings smtpSettings) {
				configSmtp(smtpSettings);
			}
        });
    }

    /**
     * Shows the SMTP field set filled from settings. The same OK button either adds or updates,
     * depending on whether settings was null when the dialog was built.
     */
    private void configSmtp(final SMTPSettings settings) {
        final SMTPSettingsFieldSet set = new SMTPSettingsFieldSet(true);
        set.setBorders(false);
        set.initData(settings);

        smtpDialog = new ConfirmDialog(set, true){
            public void doOk() {
                // Add mode: settings is captured when the dialog is created, so after a successful
                // add a reopened dialog would have to be built again to switch to update mode.
                if(settings == null){
                    SMTPSettings v =set.getSMTPSettings();
                    // A null result from the field set means its input was not accepted, so no
                    // request is sent and the dialog stays open.
                    if(v == null)
                        return;
                    ServiceProvider.getInstance().getMainService().addSMTPSettings(v,
                            new LogoutCallback<SMTPSettings>(){
                                public void onFailure(Throwable throwable) {
                                    AppGlobal.handleRequestException(throwable);
                                }
                                public void doSuccess(SMTPSettings smtpSettings) {
                                    // A null reply from the add call is treated as failure: the
                                    // dialog stays open and an alert is shown.
                                    if(smtpSettings != null){
                                        smtpDialog.setVisible(false);
                                        AppGlobal.info(AppGlobal.getAppConstants().smtpAddSucceed());
                                    }else{
                                        AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                                    }
                                }
                            });
                }else{
                    // Update mode works the same way, but the server reports the result as a
                    // string instead of returning the saved settings.
                    SMTPSettings v = set.getSMTPSettings();
                    if(v == null)
                        return;
                    ServiceProvider.getInstance().getMainService().updateSMTPSettings(v, new LogoutCallback<String>(){
                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }
                        public void doSuccess(String s) {
                            // Unlike add mode, the dialog is hidden whatever the update reply is;
                            // only "succeed" shows the success message, and anything else shows
                            // the failure alert.
                            smtpDialog.setVisible(false);
                            if("succeed".equals(s)){
                                AppGlobal.info(AppGlobal.getAppConstants().updateSucceed());
                            }else{
                                AppGlobal.alert(AppGlobal.getAppConstants().updateSmtpFailed());
                            }
                        }
                    });
                }
            }
        };
        smtpDialog.setHeadingHtml(AppGlobal.getAppConstants().smtpSettings());
        smtpDialog.setAutoSize(false);
        smtpDialog.setLayout(new FitLayout());
        smtpDialog.setSize(350, 300);
        smtpDialog.show();
    }

    /**
     * Six links in a three-column table give two full rows; the bottom margin separates this panel
     * from the global settings panel added after it.
     */
    private ContentPanel createPersonalSettingsPanel(){
        ContentPanel p = new ContentPanel();
        p.setStyleName("pref-panel-item");
        p.setStyleAttribute("margin", "0px 0px 20px 0px");
        p.setWidth(860);

        // Links fill the three columns from left to right, so the order of the addIconLink calls
        // below sets where each icon appears.
        TableLayout l = new TableLayout(3);
        l.setWidth("98%");
        l.setCellSpacing(20);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p.setLayout(l);

        p.setHeadingHtml(AppGlobal.getAppConstants().personalSettings());
        addIconLink(p, TYPE_PROFILE);
        addIconLink(p, TYPE_GENERAL_PERSONAL);
        addIconLink(p, TYPE_LABELS);
        addIconLink(p, TYPE_TICKET_TEMPLATE);
        addIconLink(p, TYPE_CANNED_REPLY);
        addIconLink(p, TYPE_TICKET_VIEW);
        
        return p;
    }

    /**
     * Builds the global grid; links that depend on the edition or on client state are skipped when
     * the check fails, and every link after a skipped one moves up one cell.
     */
    private ContentPanel createGlobalSettingsPanel(){
        ContentPanel p = new ContentPanel();
        p.setStyleName("pref-panel-item");
        p.setWidth(860);

        TableLayout l = new TableLayout(3);
        l.setWidth("98%");
        l.setCellSpacing(20);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p.setLayout(l);

        p.setHeadingHtml(AppGlobal.getAppConstants().globalSettings());
        // Layout data for the IconLink2 widgets added directly with p.add; the links added through
        // addIconLink do not use it here.
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("30%");

        addIconLink(p, TYPE_SITE);
        addIconLink(p, TYPE_GENERAL_GLOBAL);
        addIconLink(p, TYPE_CUSTOMER_SETTINGS);
        // Web server, permission and session timeout links appear only when the edition reports
        // isStandard().
        if(AppGlobal.getEdition().isStandard())
            addIconLink(p, TYPE_WEB_SERVER);

        addIconLink(p, TYPE_CUSTOM_ATTRIBUTE);
        addIconLink(p, TYPE_CATEGORY);
        addIconLink(p, TYPE_GROUP);

        addIconLink(p, TYPE_ORGANIZATION);
        addIconLink(p, TYPE_SUPPORT_MAIL);
        addIconLink(p, TYPE_REPLY_EMAIL);
        if(AppGlobal.getEdition().isStandard()) {
            addIconLink(p, TYPE_PERMISSION);
        }
        // These two links open their own dialogs directly and do not go through linkClickHandler.
        p.add(createEmailParserLink(), td);
        p.add(createTicketRuleLink(), td);
        addIconLink(p, TYPE_NOTIFICATION);
        // The SLA link depends on a client state flag, and the export and import pair further down
        // depends on another.
        if(ClientState.getInstance().slaEnabled()) {
        	addIconLink(p, TYPE_SLA);
        }

        addIconLink(p, TYPE_SSO);
        p.add(createFeedbackPluginLink(), td);
        if(AppGlobal.getEdition().isStandard())
            addIconLink(p, TYPE_SESSION_TIMEOUT);
        addIconLink(p, TYPE_WORK_TIME);
        addIconLink(p, TYPE_HOLIDAY);
        addIconLink(p, TYPE_ANNOUNCEMENT);
        addIconLink(p, TYPE_WELCOME);
        addIconLink(p, TYPE_HOME);
        addIconLink(p, TYPE_EVENT_LOG);
        if(ClientState.getInstance().importExportEnabled()) {
        	p.add(createExportLink(), td);
        	p.add(createImportLink(), td);
        }

        return p;
    }
    
    /**
     * The plugin link opens PluginSettingsPanel in its own local dialog rather than through the
     * command switch.
     */
    private Widget createFeedbackPluginLink(){
    	return new IconLink2("img/hd/icon-feedback-widget.png", AppGlobal.getAppConstants().plugin()){
    		public void handle() {
    			showPluginDialog();
    		}
    	};
    }
    
    /**
     * The OK button is relabelled to generate code; pressing it opens a second, modal window with
     * the generated snippet. This doOk does not hide the settings dialog, so the options can be
     * changed and the code generated again.
     */
    private void showPluginDialog() {
    	final PluginSettingsPanel panel = new PluginSettingsPanel();
    	ConfirmDialog d = new ConfirmDialog(panel, true){
    		public void doOk() {
    			// A new window is built on every OK press, so each one shows the code for the
    			// options at that moment.
    			final Window w = new Window();
    	    	w.setHeadingHtml(AppGlobal.getAppConstants().resultCode());
    	    	w.setModal(true);
    	    	w.setLayout(new FitLayout());
    	    	VerticalPanel vPanel = new VerticalPanel();
    	    	vPanel.setSpacing(10);
    	    	vPanel.addText("<b>"+AppGlobal.getAppConstants().pluginUsage()+"</b>");
    	    	vPanel.addText("<i>" + "It's recommended to add &lt;!DOCTYPE html&gt; before &lt;html&gt; tag.</i>");
    	    	TextArea codeText = new TextArea();
    	    	codeText.setReadOnly(true);
    	    	codeText.setSize(650, 300);
    	    	// The text area is read-only; the snippet can be selected and copied but not
    	    	// edited.
    	    	codeText.setValue(panel.generateCode());
    	    	
    	    	vPanel.add(codeText);
    	    	
    	    	w.add(vPanel);
    	    	w.setSize(700, 400);
    	    	w.setButtonAlign(Style.HorizontalAlignment.CENTER);
    	    	// The close button hides only this result window; the plugin settings dialog stays
    	    	// open behind it.
    	    	w.addButton(new Button(AppGlobal.getAppConstants().close(), new SelectionListener<ButtonEvent>() {
    	    		public void componentSelected(ButtonEvent buttonEvent) {
    	    			w.hide();
    	    		}
    	    	}));
    	        
    	        w.show();
    		}
    	};
    	UIUtils.attachHelp(d, "doc/helpdesk/admin/feedback_widget.html");
    	// The OK button is fetched and relabelled after the dialog is created and before it is
    	// shown.
    	d.getOkButton().setText(AppGlobal.getAppConstants().generateCode());
    	d.setHeadingHtml(AppGlobal.getAppConstants().pluginSettings());
    	d.setWidth(500);
    	d.show();
    }

    private Widget createEmailParserLink() {
        return new IconLink2("img/hd/icon-link-email-parser.png", AppGlobal.getAppConstants().emailParser()) {
            public void handle() {
                showEmailParserRules();
            }
        };
    }

    /**
     * This local dialog shadows the field, so this window is separate from the shared dialog and
     * is not closed by panel callbacks that hide the field.
     */
    private void showEmailParserRules() {
        EmailParserRulesPanel p = new EmailParserRulesPanel();
        ConfirmDialog dialog = new ConfirmDialog(p, true) {
            public void doOk() {
                hide();
            }
        };
        dialog.setLayout(new FitLayout());
        dialog.setHeadingHtml(AppGlobal.getAppConstants().emailParser());
        // With the OK button hidden, the window is closed through its own controls, and the doOk
        // above only hides it if called.
        dialog.hideOkButton();
        dialog.setAutoSize(false);
        dialog.setSize(660, 520);
        UIUtils.attachHelp(dialog,  "https://docs.vendor.example/docs/email_parser.html");
        dialog.show();
    }

    private Widget createTicketRuleLink(){
        return new IconLink2("img/hd/icon-link-ticket-rule.png", AppGlobal.getAppConstants().txtTicketRules()){
            public void handle() {
                showTicketRules();
            }
        };
    }
    
    /**
     * Works like showEmailParserRules, with the ticket rules panel and its own help page.
     */
    private void showTicketRules() {
        TicketRulesPanel p = new TicketRulesPanel();
        ConfirmDialog dialog = new ConfirmDialog(p, true) {
            public void doOk() {
                hide();
            }
        };
        dialog.setLayout(new FitLayout());
        dialog.setHeadingHtml(AppGlobal.getAppConstants().txtTicketRules());
        dialog.hideOkButton();
        dialog.setAutoSize(false);
        dialog.setSize(660, 520);
        UIUtils.attachHelp(dialog, "https://docs.vendor.example/docs/ticket_rules.html");
        dialog.show();
    }

    private Widget createExportLink(){
    	return new IconLink2("img/hd/icon-export-data.gif", AppGlobal.getAppConstants().txtExport()){
    		public void handle() {
    			showExportDialog();
    		}
    	};
    }
    
    private Widget createImportLink(){
    	return new IconLink2("img/hd/icon-import-data.png", AppGlobal.getAppConstants().txtImport()){
    		public void handle() {
    			doImport();
    		}
    	};
    }
    
    /**
     * Collects export options and, after validation, opens the export servlet URL in a new browser
     * window with the panel's query string; the export itself is handled by the server behind that
     * URL.
     */
    private void showExportDialog() {
    	final ExportOptionsPanel panel = new ExportOptionsPanel();
    	panel.setHeaderVisible(false);
    	ConfirmDialog dialog = new ConfirmDialog(panel, true){
    		public void doOk() {
    			// Invalid options keep the dialog open and open no window.
    			if(panel.validate()){
	    			// The URL is the host page base followed by the servlet path, then "?" and the
	    			// panel's query string.
	    			String url = GWT.getHostPageBaseURL() + "/ExportServlet.hd";
	    			url += "?" + panel.getQueryString();
	    			com.google.gwt.user.client.Window.open(url, "_blank", "");
	    			hide();
    			}
    		}
    	};
    	dialog.setHeadingHtml(AppGlobal.getAppConstants().txtExport());
    	dialog.setWidth(250);
    	dialog.show();
    }

	/**
	 * Fetches the notification rules before building anything, so the dialog is created only
	 * inside the success callback; the heading text is passed in by the caller.
	 */
	private void showNotificationSettings(final String heading) {
		ServiceProvider.getInstance().getTicketService().getNotificationRules(
				AppGlobal.getAsyncCallback(new AppCallback<NotificationRules>() {
					public void onSuccess(NotificationRules notificationRules) {
						final NotificationSettingsPanel panel = new NotificationSettingsPanel(notificationRules);
						// Local dialog, not the shared field, so the store callback below hides
						// this exact dialog.
						ConfirmDialog dialog = new ConfirmDialog(panel, true) {
							public void doOk() {
								if (!panel.validate())
									return;
	
								ServiceProvider.getInstance().getTicketService().storeNotificationRules(panel.getRules(),
										AppGlobal.getAsyncCallback(new AppCallback<String>() {
											public void onSuccess(String s) {
												// A null reply from storeNotificationRules counts as
												// success and closes the dialog; a non-null string
												// leaves it open.
												if (s == null)
													hide();
											}
										}));
							}
						};
						UIUtils.attachHelp(dialog, "doc/helpdesk/admin/tokens.html");
						dialog.setHeadingHtml(heading);
						dialog.setLayout(new FitLayout());
						dialog.setAutoSize(false);
						dialog.setSize(638, 500);
						dialog.show();
						// Called after show(), on a panel that is already displayed in the dialog.
						panel.setSrcEditMode();
					}
				}));
	}
	
	/**
	 * Builds a multipart POST form for the import servlet with a file field and an overwrite
	 * option, and closes the dialog once the form fires its submit event.
	 */
	private void doImport(){
		final FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setAction(GWT.getHostPageBaseURL() + "ImportServlet.hd");
        form.setEncoding(FormPanel.Encoding.MULTIPART);
        form.setMethod(FormPanel.Method.POST);

        FileUploadField uploadField = new FileUploadField();
        uploadField.setFieldLabel("File");
        // The current time is added to the field name, so the upload parameter name is different
        // each time the dialog is opened.
        uploadField.setName("tickets_" + System.currentTimeMillis());
        // Limits the file picker to zip files; validate() below checks only that a file was
        // chosen, since blank is not allowed.
        uploadField.setAccept("zip");
        uploadField.setAllowBlank(false);
        form.add(uploadField);
        
        CheckBox overwriteCheck = new CheckBox();
        overwriteCheck.setHideLabel(true);
        overwriteCheck.setBoxLabel("Overwrite");
        form.add(overwriteCheck);
        
        // the checkbox state is posted through this hidden field
        final HiddenField<String> hiddenField = new HiddenField<String>();
        // Before the checkbox is first toggled this field has no value set, so the posted
        // overwrite parameter is not the text true or false.
        hiddenField.setName("overwrite");
        form.add(hiddenField);
        overwriteCheck.addListener(Events.Change, new Listener<FieldEvent>(){
        	public void handleEvent(FieldEvent fieldEvent) {
        		// The cast selects the String.valueOf(Object) overload, so a checked box posts
        		// "true" and an unchecked one "false".
        		hiddenField.setValue(String.valueOf((Object) fieldEvent.getValue()));
			}
        });

        // OK checks that a file was chosen, then posts the form; the dialog is not hidden here but
        // in the submit listener below.
        final ConfirmDialog dialog = new ConfirmDialog(form, true) {
            public void doOk() {
                if (!uploadField.validate())
                    return;
                // Disabling OK before submit stops a second click from posting the same file again
                // while the upload is in progress.
                getOkButton().setEnabled(false);
                form.submit();
            }
        };
        // The Submit event closes the dialog; nothing in this listener checks the servlet's
        // response.
        form.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent formEvent) {
                dialog.hide();
            }
        });
        dialog.setHeadingHtml(AppGlobal.getAppConstants().txtImport());
        dialog.setWidth(350);
        dialog.setAutoHeight(true);
        dialog.show();
	}
}
