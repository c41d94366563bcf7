/*
 * Builds a full-screen registration view whose form for creating a new customer and its first
 * administrator user appears only when the client state reports an MSP edition that is fully
 * functional. The create button runs registerCustomer, which validates through checkFields, opens
 * a waiting dialog, builds a User and a DesktopCustomer from the fields and sends both to the
 * login service asynchronously. Both callbacks close the waiting dialog and pass the outcome to
 * registerCallback, which replaces the form with a result message and a link. Separately, onRender
 * shows a blocking notice when the current customer is not validated or the client is not fully
 * functional.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.allarel.user.User;
import com.common.client.data.UserEmail;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.comm.ConfirmDialog;

public class RegPanel extends Viewport {

    /**
     * The five field references stay null unless the constructor built the form.
     */
    private TextField<String> _nameField;
    private TextField<String> _emailField;
    private TextField<String> _customerNameField;
    private TextField<String> _passwordField;
    private TextField<String> _confirmPasswordField;

    /**
     * Registration only proceeds when this is null or has id 0.
     */
    private DesktopCustomer _customer;

    /**
     * Set by registerCustomer just before the request and hidden again by closeWaitingBox from
     * either callback.
     */
    private ConfirmDialog _waitingDialog;

    /**
     * Holds the form and later the result HTML; registerCallback empties it and refills it after
     * render.
     */
    private LayoutContainer container;
    
    public RegPanel(DesktopCustomer customer) {
    	_customer = customer;
    	
    	setLayout(new CenterLayout());
        setStyleName("main-view");
        
        container = new LayoutContainer();
        container.setStyleName("reg-panel");
        // Layout on change makes the container lay out again when registerCallback removes the
        // form and adds the messages, so the swapped content is shown without a separate layout
        // call.
        container.setLayoutOnChange(true);

        // When either condition fails the container is added empty and no form fields exist.
        if (ClientState.getInstance().isMSPEdition() && ClientState.getInstance().isFullyFunctional()) {
	        FormPanel _frmPanel = new FormPanel();  
			_frmPanel.setWidth(410);
			_frmPanel.setLabelWidth(120);
			_frmPanel.setFieldWidth(250);
			_frmPanel.setFrame(true);
			_frmPanel.setHeadingHtml(AppGlobal.getConstants().registration());
			
			container.add(_frmPanel);
	    	_customerNameField = new TextField<String>();
	    	_customerNameField.setFieldLabel(AppGlobal.getConstants().customer_name());
	    	_customerNameField.setAllowBlank(false);
	    	_frmPanel.add(_customerNameField);
	        
	        _nameField = new TextField<String>();
	        _nameField.focus();
	        // The first user's name is prefilled as admin but stays editable.
	        _nameField.setValue("admin");
	        _nameField.setFieldLabel(AppGlobal.getConstants().name());   
	        _nameField.setAllowBlank(false);
	        _frmPanel.add(_nameField);
	        
	        _emailField = new TextField<String>();
	        _emailField.setFieldLabel(AppGlobal.getConstants().email());  
	        _emailField.setAllowBlank(false);
	        _frmPanel.add(_emailField);
	        
	        _passwordField = new TextField<String>();
	        // Password mode masks the typed characters; the confirm field below uses the same
	        // setting.
	        _passwordField.setPassword(true);
	        _passwordField.setFieldLabel(AppGlobal.getConstants().password());   
	        _passwordField.setAllowBlank(false);
	        _frmPanel.add(_passwordField);
	        
	        _confirmPasswordField = new TextField<String>();
	        _confirmPasswordField.setPassword(true);
	        _confirmPasswordField.setFieldLabel(AppGlobal.getConstants().confirm_password());  
	        _confirmPasswordField.setAllowBlank(false);
	        _frmPanel.add(_confirmPasswordField);
	        
	        String textApply = AppGlobal.getConstants().create_customer();
	        Button _buttonApply = new Button(textApply, new SelectionListener<ButtonEvent>() {  
	            @Override  
	            public void componentSelected(ButtonEvent buttonEvent) {
	            	registerCustomer();
	            }
	        });
	        _frmPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
	        _frmPanel.addButton(_buttonApply);
        }
        
        add(container);
    }
    
    /**
     * Runs after the superclass render, and the validation check comes first, so an unvalidated
     * customer sees only the validation notice even when the client is also not fully functional.
     * Each dialog is modal, has no close control, no visible buttons and cannot be dragged or
     * resized, and nothing here hides it, so it covers the view for good.
     */
    @Override
    public void onRender(Element element, int index)
    {
    	super.onRender(element, index);

        if (!ClientState.getInstance().getCurrentCustomer().validated()) {
            final Dialog dlg = new Dialog();
            dlg.setClosable(false);
            dlg.setModal(true);
            dlg.setHeadingHtml(AppGlobal.getConstants().account_validation());
            dlg.setButtonAlign(Style.HorizontalAlignment.CENTER);
            dlg.getButtonBar().setVisible(false);
            dlg.setResizable(false);
            dlg.setLayout(new CenterLayout());
            dlg.setDraggable(false);

            LayoutContainer c = new LayoutContainer();
            c.setStyleName("main-info-panel");

            // The notice text is fixed English HTML rather than a localized constant.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("<div>This customer is not validated. </div>");
            stringBuffer.append("<div>&nbsp;</div>");
            stringBuffer.append("<div>Please contact your administrator.</div>");
            c.add(new Html(stringBuffer.toString()));
            dlg.add(c);

            dlg.setSize(500, 260);

            dlg.show();
        } else if (!ClientState.getInstance().isFullyFunctional()) {
            final Dialog dlg = new Dialog();
            dlg.setClosable(false);
            dlg.setModal(true);
            dlg.setHeadingHtml(AppGlobal.getConstants().account_validation());
            dlg.setButtonAlign(Style.HorizontalAlignment.CENTER);
            dlg.getButtonBar().setVisible(false);
            dlg.setResizable(false);
            dlg.setLayout(new CenterLayout());
            dlg.setDraggable(false);

            LayoutContainer c = new LayoutContainer();
            c.setStyleName("main-info-panel");

            // Only the license notice is centered by an inline style wrapper.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("<div style=\"text-align:center;\">");
            stringBuffer.append("<div>No license yet.</div>");
            stringBuffer.append("</div>");

            c.add(new Html(stringBuffer.toString()));
            dlg.add(c);

            dlg.setSize(500, 260);
            dlg.show();
        }
    }
    
    /**
     * Checks stop at the first failing field, in the order customer name, name, email, password.
     * The confirm field is not validated on its own; the equality test covers it, for example
     * password "abc" with an empty confirm field fails the equals check and shows the mismatch
     * alert.
     */
    private boolean checkFields() {
    	if (!_customerNameField.validate()) {
    		return false;
    	}
    	if (!_nameField.validate()) {
    		return false;
    	}
    	if (!_emailField.validate()) {
    		return false;
    	}
    	String pwd = _passwordField.getValue();
    	String confirmPwd = _confirmPasswordField.getValue();
    	if (!_passwordField.validate()) {
    		return false;
    	}
    	// The password validate call just before this rejects blank input, so pwd is non-null
    	// here.
    	if (!pwd.equals(confirmPwd)) {
    		MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getMessages().passwords_do_not_match(), null);
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * The waiting dialog is shown only after the fields pass, and the password is hashed with
     * AppGlobal.md5 before it is put into the User.
     */
    private void registerCustomer() {
    	if (!checkFields()) {
    		return;
    	}
    	
    	_waitingDialog = com.fentenia.web.client.AppGlobal.createWaitingDialog(AppGlobal.getConstants().please_wait(), AppGlobal.getMessages().creating_customer(), false);

    	User u = new User();
    	
    	u.setName(_nameField.getValue());
    	UserEmail email = new UserEmail();
    	email.setEmail(_emailField.getValue());
    	u.addEmail(email);
    	u.setPassword(AppGlobal.md5(_passwordField.getValue()));
    	
    	// Only a new customer, null or with id 0, in the MSP edition triggers the request; its
    	// first user gets the admin role.
    	if (ClientState.getInstance().isMSPEdition() && (_customer == null || _customer.getId() == 0)) {
    		u.setRole(User.ROLE_ADMIN);
    		DesktopCustomer customer = new DesktopCustomer();
        	customer.setName(_customerNameField.getValue());
        	
    		ServiceProvider.getInstance().getLoginService().registerCustomer(customer, u, new AsyncCallback<User>() {
				public void onFailure(Throwable throwable) {
					closeWaitingBox();
					String msg = throwable.getMessage();
					// A transport failure passes the exception message as the error with no user.
					registerCallback(null, msg);
				}

				public void onSuccess(User user) {
					closeWaitingBox();
					String error = null;
					// A successful call that returns no user is still treated as a failure with a
					// fixed message.
					if (user == null) {
						error = "Failed to register customer";
					}
					registerCallback(user, error);
				}
    		});
    	}
    }
    
    /**
     * Known error tokens map to fixed red messages; any other text is placed into the HTML with a
     * period after it, so "Timeout" appears as "Timeout.". Without an error a success line is
     * shown.
     */
    protected void registerCallback(User user, String error) {
    	container.removeAll();
    	
    	StringBuilder stringBuilder = new StringBuilder();
    	
    	if (error != null) {
           //Known error tokens get a fixed message.
            if ("failed_to_send_validate_mail".equals(error)) {
            	stringBuilder.append("<div style=\"color:rgb(225,55,55);margin:18px\">Failed to send validation mail.</div>");
            } else if ("no_smtp".equals(error)) {
            	stringBuilder.append("<div style=\"color:rgb(225,55,55);margin:18px\">No SMTP server configured.</div>");
            } else if ("exceed_users".equals(error)) {
            	stringBuilder.append("<div style=\"color:rgb(225,55,55);margin:18px\">Exceed the maximum number of allowed users.</div>");
            } else { //Any other error text is shown as it is.
            	stringBuilder.append("<div style=\"color:rgb(225,55,55);margin:18px\">").append(error).append(".</div>");
         	}
    	} else {
    		stringBuilder.append("<div style=\"height:30px;line-height:30px;margin:18px\">Customer has already been created successfully.</div>");
    	}
    	
    	container.add(new Html(stringBuilder.toString()));
    	
    	// The link is the server URL, extended with the customer ID when a user came back in the
    	// MSP edition, for example customer ID 42 gives the server URL followed by "?cid=42".
    	String link = AppGlobal.getServerURL();

    	if (user != null && ClientState.getInstance().isMSPEdition()) {
    		link = link + "?cid=" + user.getCustomerID();
    	}
    	
    	// The link label tells the user to log in on success and to go to the home page on error.
    	String msg = (error == null) ? "Click this link to log in" : "Go to home page";
    	Html html = new Html("<div style=\"height:30px;line-height:30px;margin:18px\">"+ msg +": <a href=\""+link+"\">"+link+"</a></div>");
    	container.add(html);
    }
    
	/**
	 * The dialog is only hidden, not disposed; the null check covers a call before any dialog was
	 * created.
	 */
	private void closeWaitingBox() {
		if (_waitingDialog != null) {
			_waitingDialog.setVisible(false);
		}
	}
}
