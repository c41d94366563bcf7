/*
 * Collects a server name, domain, account name, password and an update-existing-users choice, and
 * sends them to the import service to import users. doSubmit checks that each text field holds
 * non-blank content, packs the values into a UserImportAdOption and calls importUsers
 * asynchronously. The reply string decides the outcome: one marker runs the importCallback hook,
 * another shows an alert, and any other text is treated as a message and shown in a scrolling
 * dialog.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.fentenia.data.UserImportAD;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;

public class ImportUserPanelAD extends FormPanel
{

    private TextField<String> _serverField;
    private TextField<String> _domainField;
    private TextField<String> _userName;
    private TextField<String> _passwordField;
    /**
     * Starts checked, so existing users are updated unless the user clears it.
     */
    private CheckBox _updateExistingUser;

    public ImportUserPanelAD()
    {
        setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);
        
        setFieldWidth(260);
        setLabelWidth(120);

        _serverField = new TextField();
        _serverField.setFieldLabel(AppGlobal.getAppConstants().serverName());
        add(_serverField);

        _domainField = new TextField();
        _domainField.setFieldLabel(AppGlobal.getAppConstants().domainName());
        add(_domainField);
        
        _userName = new TextField();
        _userName.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
        add(_userName);
        
        _passwordField = new TextField();
        // Only masks the typed characters; the value itself is sent unchanged in the options.
        _passwordField.setPassword(true);
        _passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
        add(_passwordField);

        _updateExistingUser = new CheckBox();
        _updateExistingUser.setBoxLabel(AppGlobal.getAppConstants().updateExistingUsers());
        // The separator is a non-breaking space; this checkbox has no field label set, only its
        // box label.
        _updateExistingUser.setLabelSeparator("&nbsp;");
        _updateExistingUser.setValue(true);
        add(_updateExistingUser);

    }
    
    // Called after a successful import; subclasses override it.
    protected void importCallback()
    {
    	
    }
    
    /**
     * Checks run in the order server, user name, password, domain. The first null or
     * whitespace-only value shows its alert and returns, so at most one message appears and
     * nothing is sent. Values are trimmed only for the check and are sent as typed; for example, "
     * admin " keeps its spaces.
     */
    public void doSubmit()
    {
        final String server = _serverField.getValue();
        if (server == null || server.trim().length() == 0)
        {
            AppGlobal.alert(AppGlobal.getAppConstants().serverRequired());
            return;
        }

        final String userName = _userName.getValue();
        if (userName == null || userName.trim().length() == 0)
        {
            AppGlobal.alert(AppGlobal.getAppConstants().userNameRequired());
            return;
        }

        final String password = _passwordField.getValue();
        if (password == null || password.trim().length() == 0)
        {
            AppGlobal.alert(AppGlobal.getAppConstants().passwordRequired());
            return;
        }

        final String domain = _domainField.getValue();
        if (domain == null || domain.trim().length() == 0)
        {
            AppGlobal.alert(AppGlobal.getAppConstants().domainRequired());
            return;
        }

        final UserImportAD.UserImportAdOption options = new UserImportAD.UserImportAdOption();
        options.setServer(server);
        options.setDomain(domain);
        options.setUserName(userName);
        options.setPassword(password);
        options.setUpdateExistingUsers(_updateExistingUser.getValue());

        
		final LogoutCallback<String> callback = new LogoutCallback<String>()
        {
            @Override
            public void onFailure(Throwable caught)
            {
            	AppGlobal.handleRequestException(caught);
            }
            
            @Override
            public void doSuccess(String result)
            {
            	// Two marker strings are recognised; any other reply falls to the final branch and
            	// is shown as the message text.
            	if("import_user_succeed".equals(result))
            	{
            		importCallback();
            	}
            	else if("import_user_failed".equals(result))
            	{
            		AppGlobal.alert(AppGlobal.getAppConstants().importFailed());
            	}
            	else
            	{
                	// A fixed 500 by 500 area with vertical scrolling keeps long messages inside
                	// the dialog.
                	LayoutContainer panel = new LayoutContainer();
                	panel.setHeight(500);
                	panel.setWidth(500);
                	panel.setScrollMode(Style.Scroll.AUTOY);
                	panel.setStyleAttribute("padding", "8px");
                	
                	panel.add(new Html("<div style=\"color:rgb(225,55,55)\">"+ 
	                	AppGlobal.getAppConstants().checkFallowMessage() +"</div>"));
                	// The reply passes through SimpleHtmlSanitizer before being inserted as HTML,
                	// so only a small set of basic tags is kept and other markup is escaped.
                	panel.add(new Html(SimpleHtmlSanitizer.sanitizeHtml(result).asString()));
                	
                	ConfirmDialog dlg = new ConfirmDialog(panel, true)
                	{
						@Override
						public void doOk()
						{
							setVisible(false);
						}
                	};

                	dlg.setHeadingHtml("<div><span style=\"color:red\">"+
                		AppGlobal.getAppConstants().failure() + ":</span>&nbsp;&nbsp;"+ 
                		AppGlobal.getAppConstants().importFailed() + "</div>");
                	
                	// With the OK button hidden, the cancel button relabelled as close is the way
                	// to dismiss the dialog.
                	dlg.hideOkButton();
                	dlg.getCancelButton().setText(AppGlobal.getAppConstants().close());
                	dlg.show();
            	}
            }
        };
        // The call is asynchronous: doSubmit returns before the reply, and the outcome is handled
        // only in the callback above.
        ServiceProvider.getInstance().getImportService().importUsers(options, callback);        
    }

}
