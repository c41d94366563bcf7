/*
 * Builds a full-window self-registration screen and sends the new account request to the login
 * service. The constructor lays out a form whose fields depend on the edition and on whether the
 * given customer is new (id 0) or existing. The button runs doRegister, which validates through
 * checkFields, builds a User through getUser, and sends either a customer-plus-user request or a
 * user-only request. Both asynchronous callbacks hide the waiting dialog and pass a result code to
 * registerCallback, which replaces the form with a status message and a link. When the current
 * customer is not validated, onRender covers the screen with a modal notice.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.UserEmail;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Customer;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class RegPanel extends Viewport {
		
	/**
	 * Holds the user name; checkFields rejects it if it is blank or, after trimming, still
	 * contains a space.
	 */
	private TextField<String> _nameField;
	private TextField<String> _emailField;
	/**
	 * Non-null only in the MSP edition when the constructor's customer has id 0; checkFields and
	 * doRegister read it only under that same condition.
	 */
	private TextField<String> _customerNameField;
	private TextField<String> _passwordField;
	private TextField<String> _confirmPasswordField;
	/**
	 * Holds the site address tail; it is created only when _customerNameField exists, so the two
	 * are always null or non-null together.
	 */
	private TextField<String> _customURLField;

	/**
	 * An id of 0 means a new customer will be created with the user; a positive id means the user
	 * joins that existing customer.
	 */
	private Customer _customer;
	/**
	 * Assigned only after a request has been sent, so it can still be null when closeWaitingDialog
	 * runs.
	 */
	private ConfirmDialog _waitingDialog;
	
	/**
	 * Outer centered holder; registerCallback empties it and puts the result panel here, which is
	 * how the form is swapped out.
	 */
	private LayoutContainer container;
		
	public RegPanel(Customer customer){
		_customer = customer;
		setStyleName("main-view");
		this.setLayout(new CenterLayout());
		
		container = new LayoutContainer();
		container.setStyleName("reg-panel");
		container.setLayout(new CenterLayout());
		container.setLayoutOnChange(true);
		
		FormPanel frmPanel = new FormPanel();
		frmPanel.setFrame(true);
		frmPanel.setHeadingHtml(AppGlobal.getAppConstants().register());
		frmPanel.setWidth(650);
		frmPanel.setLabelWidth(120);
		frmPanel.setFieldWidth(470);
		frmPanel.setIconStyle("icon-btn-register");
		container.add(frmPanel);
		
		if(AppGlobal.getEdition().isMsp()){
			// Under MSP, customer is dereferenced here without a null check, so in that edition
			// the constructor needs a non-null customer.
			if(customer.getId() == 0){
				_customerNameField = new TextField<String>();
				_customerNameField.setFieldLabel(AppGlobal.getAppConstants().labelCustomerName());
				frmPanel.add(_customerNameField);
				
				// Copies the customer name into the URL tail on each key release, but only when
				// the name is empty, blank or purely alphanumeric. For example, after typing
				// "Acme" the tail is "Acme"; typing a space next fails the pattern, so the tail
				// stays "Acme". A null name writes "".
				_customerNameField.addKeyListener(new KeyListener(){
					@Override
					public void componentKeyUp(ComponentEvent evt) {
						String v = _customerNameField.getValue();
						if(v == null || v.trim().length()==0 || v.matches("[0-9a-zA-Z]+")){
							if(_customURLField != null){
								_customURLField.setValue(v==null?  "": v);
							}
						}
					}
				});
			}else{
				// For an existing customer, a read-only banner is shown instead of the name field;
				// the name is escaped, and a null name shows as "null" through String.valueOf.
				frmPanel.add(new Html("<div style=\"font-weight:bold;height:30px;line-height:30px;color:gray\">Register to: "+SafeHtmlUtils.htmlEscape(String.valueOf(customer.getName()))+"</div>"));
			}
		}
		
		_nameField = new TextField<String>();
		_nameField.focus();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
		frmPanel.add(_nameField);
		
		_emailField = new TextField<String>();
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
		frmPanel.add(_emailField);
		
		_passwordField = new TextField<String>();
		_passwordField.setPassword(true);
		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		frmPanel.add(_passwordField);
		
		_confirmPasswordField = new TextField<String>();
		_confirmPasswordField.setPassword(true);
		_confirmPasswordField.setFieldLabel(AppGlobal.getAppConstants().labelConfirmPassword());
		frmPanel.add(_confirmPasswordField);

		// The address row appears only on the new-customer path, because only that path lets the
		// user choose a URL tail.
		if(_customerNameField != null){
			_customURLField = new TextField<String>();
			_customURLField.setWidth(100);
			
			HorizontalPanel hp = new HorizontalPanel();
			TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			td.setWidth("370px");
			TextField<String> siteField = new TextField<>();
			siteField.setReadOnly(true);
			siteField.setWidth(370);
			// The read-only prefix is the base URL plus "c/", so the full site address reads as
			// prefix followed by the tail, e.g. base + "c/acme" for the tail "acme".
			String s = AppGlobal.getBaseURL()+"c/";
			siteField.setValue(s);
			siteField.setStyleName("site-address");
			hp.add(siteField, td);
			
			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			td.setWidth("50px");
			hp.add(_customURLField, td);
			
			AdapterField adf  = new AdapterField(hp);
			adf.setFieldLabel(AppGlobal.getAppConstants().customerLoginURL());
			frmPanel.add(adf);
			
			AdapterField note = new AdapterField(new Html("<div class=\"label-info\" style=\"color:gray;font-size:10px\"><strong>"+AppGlobal.getAppConstants().note()+":</strong>"+AppGlobal.getAppConstants().noteSiteAddressRequirement()+".</div>"));
	        note.setLabelSeparator("&nbsp;");
	        frmPanel.add(note);
		}
		
		// The label defaults to creating a customer. It switches to registering a user in the
		// standard edition or when joining a customer with a positive id.
		String textApply = AppGlobal.getAppConstants().createCustomer();
		if(AppGlobal.getEdition().isStandard() || (_customer != null && _customer.getId()>0)){
			textApply = AppGlobal.getAppConstants().registerUser();
		}
		Button _buttonApply = new Button(textApply, new SelectionListener<ButtonEvent>(){
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				doRegister();
			}
		});
		frmPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
		frmPanel.addButton(_buttonApply);
		
		add(container);
	} 
	
	@Override
	public void onRender(Element element, int index){
		// The parent render has to run first so that this viewport exists before the modal dialog
		// is shown over it.
		super.onRender(element, index);
		// This checks the global current customer, not the _customer passed to the constructor.
		if(!AppGlobal.getCustomer().validated()){
			Dialog dlg = new Dialog();
			// With closing turned off and the button bar hidden, the shown code gives the user no
			// way to dismiss this notice.
			dlg.setClosable(false);
			dlg.setModal(true);
			dlg.setHeadingHtml(AppGlobal.getAppConstants().accountValidation());
			dlg.setButtonAlign(Style.HorizontalAlignment.CENTER);
			dlg.getButtonBar().setVisible(false);
			dlg.setResizable(false);
			dlg.setLayout(new CenterLayout());
			dlg.setDraggable(false);
			LayoutContainer c = new LayoutContainer();
			c.setStyleName("main-info-panel");
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("<div>This client has not been verified. </div>");
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().noteContactAdmin()).append(".</div>");	
			c.add(new Html(stringBuffer.toString()));
			dlg.add(c);
			
			dlg.setSize(500, 260);
			dlg.show();
		}
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, so only one alert is shown.
	 * Under MSP with a new customer, it checks the customer name and URL tail first. Then it
	 * checks the user name, the email, the password, and finally the confirmation.
	 */
	private boolean checkFields(){
		if(AppGlobal.getEdition().isMsp() && (_customer == null || _customer.getId() == 0)){
			String customerName = _customerNameField.getValue();
			if(customerName == null || customerName.trim().length() == 0){
				AppGlobal.alert(AppGlobal.getAppConstants().customerNameRequired());
				return false;
			}
			
            String path = _customURLField.getValue();
            if(path == null || path.trim()
                    .length() == 0){
                    AppGlobal.alert(AppGlobal.getAppConstants().noteEnterSiteAddress());
                    return false;
            }
    		// The tail must be one or more ASCII letters or digits; "my-site" or "my site" is
    		// rejected, while the key listener simply stops mirroring such names.
    		if(!path.matches("[a-zA-Z0-9]+")){
    			AppGlobal.alert(AppGlobal.getAppConstants().invalidSiteAddress());
    			return false;
    		}
		}
		String name = _nameField.getValue();
		if(name == null || name.trim().length()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().userNameRequired());
			return false;
		}
		// Trimming first means surrounding spaces are allowed: " john " passes, but "john doe"
		// fails on the inner space.
		name = name.trim();
		if(name.contains(" ")){
			AppGlobal.alert(AppGlobal.getAppConstants().noteUserNameRequirement());
			return false;
		}
		
		String email = _emailField.getValue();
		if(email == null || email.trim().length()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().emailRequired());
			return false;
		}
		
		String pwd = _passwordField.getValue();
		String confirmPwd = _confirmPasswordField.getValue();
		if(pwd == null || pwd.trim().length()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().passwordRequired());
			return false;
		}
		// The password is only trim-checked for blankness. The match itself is exact, so " a " and
		// "a" do not match.
		if(!pwd.equals(confirmPwd)){
			AppGlobal.alert(AppGlobal.getAppConstants().passwordNotMatch());
			return false;
		}
		
		return true;
	}

	/**
	 * Returns early on invalid input, so no request or waiting dialog is created. The branch
	 * mirrors checkFields and getUser: only an MSP new-customer flow calls registerCustomer, and
	 * every other case goes through registerUser.
	 */
	private void doRegister(){
		if(!checkFields()){
			return;
		}
		
		if(AppGlobal.getEdition().isMsp()){
			if(_customer == null || _customer.getId() == 0){
				Customer customer = new Customer();
				customer.setName(_customerNameField.getValue());
                customer.setUrlTail(_customURLField.getValue()); 
				
				User user = getUser();
				ServiceProvider.getInstance().getLoginService().registerCustomer(customer, user, new LogoutCallback<User>(){
					@Override
					public void onFailure(Throwable throwable) {
						closeWaitingDialog();
						String message = throwable.getMessage();
						// The exception message acts as the result code, e.g. "customer_exist",
						// and is passed with a null user, so the result link gets no cid.
						registerCallback(null, message);
					}
					@Override
					public void doSuccess(User user) {
						closeWaitingDialog();
						// A null user from a successful call only shows an alert. The form stays
						// in place, so the user can correct it and submit again.
						if(user == null){
							AppGlobal.alert(AppGlobal.getAppConstants().addCustomerFailed());
						}else{
							registerCallback(user, "succeed");
						}
					}
				});
			}else{
				registerUser(_customer);//For registering user under a certain customer
			}
		}else{
			registerUser(_customer);//For standard edition
		}
		
		String msg = (AppGlobal.getEdition().isMsp() && _customer != null && _customer.getId() == 0)? AppGlobal.getAppConstants().msgCreating(): AppGlobal.getAppConstants().msgCreating();
		// The dialog is created after the request is sent. GWT callbacks run only after this
		// method returns, so the field is set before either callback calls closeWaitingDialog.
		_waitingDialog = AppGlobal.createWaitingDialog(AppGlobal.getAppConstants().waiting(), msg, false);
	}
	
	/**
	 * Builds a fresh User from the form each time it is called. The name is read from the field as
	 * entered, the email is attached only if non-blank, and the password is stored through
	 * AppGlobal.md5.
	 */
	private User getUser(){
		User user = new User();
		user.setName(_nameField.getValue());
		String email = _emailField.getValue();
		if(email != null && email.trim().length() > 0){
			UserEmail userEmail = new UserEmail();
			userEmail.setEmail(email);
			user.addEmail(userEmail);
		}
		user.setPassword(AppGlobal.md5(_passwordField.getValue()));
		
		// Uses the same new-customer test as checkFields and doRegister: that path gets role 1,
		// and every other path gets role 3.
		if(AppGlobal.getEdition().isMsp() && (_customer == null || _customer.getId() == 0)){
			user.setRole(1);
		}else{
			user.setRole(3);
		}
		return user;
	}
	
	/**
	 * Sets the customer id on the user before sending, so the id ends up in the result link.
	 * customer is dereferenced directly, so it must not be null here.
	 */
	private void registerUser(Customer customer){
		final User user = getUser();
		user.setCustomerID(customer.getId());
		
		ServiceProvider.getInstance().getLoginService().registerUser(user, new LogoutCallback<User>(){
			@Override
			public void onFailure(Throwable throwable) {
				closeWaitingDialog();
				String msg = throwable.getMessage();
				// Unlike the customer path, this passes the locally built user, whose customer id
				// lets registerCallback add cid to the link.
				registerCallback(user, msg);
			}

			@Override
			public void doSuccess(User user) {
				closeWaitingDialog();
				if(user != null){
					registerCallback(user, "succeed");
				}else{
					AppGlobal.alert(AppGlobal.getAppConstants().addUserFailed());
				}
			}
		});		
	}
	
	/**
	 * type is either "succeed" or a code or message taken from a failure. Known codes map to
	 * localized texts, and any other value is escaped and shown as is. Every branch ends with a
	 * link built from the server URL. The first six branches label it as the login page, and the
	 * later ones label it as the home page.
	 */
	protected void registerCallback(User user, String type){
		
		// Removing the form is permanent within this panel; nothing shown here puts it back.
		container.removeAll();
		LayoutContainer c = new LayoutContainer(new CenterLayout());
		c.setStyleName("reg-info-panel");
		c.setSize(500, 260);
		c.setLayoutOnChange(true);
		container.add(c);
		
		String link = AppGlobal.getServerURL();
	    // Under MSP with a positive customer id, the link targets that customer, e.g. an id of 42
	    // gives server URL + "?cid=42". A null user or an id of 0 leaves the plain server URL.
	    if(user != null && AppGlobal.getEdition().isMsp() && user.getCustomerID() > 0){
			link += "?cid="+user.getCustomerID();
		}
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<div  class=\"register-info\">");
		if("succeed".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterSucceed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(55,55,225)\">").append(AppGlobal.getAppConstants().validationRequiredNote()).append(".</div>");
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("failed_to_send_validate_mail".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterSucceed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().sendFailed()).append(". </div>");
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("no_smtp".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterSucceed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().noSMTP()).append(".</div>");
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("no_email".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().noEmail()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("not_allowed".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">Email not allowed.</div>");
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("hosted_config_mail_failed".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().hostedConfigMailFailed()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("exceed_max_users".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().exceedStuff()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("user_exist".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().userExist()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("email_used".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().emailUsed()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("customer_exist".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(AppGlobal.getAppConstants().customerExist()).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else if("url_used".equals(type)){
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">URL already exists.</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}else{
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().accountRegisterFailed()).append(".</div>");			
			stringBuffer.append("<div>&nbsp;</div>");
			// Failure text can be any server or exception message, so it is HTML-escaped before
			// insertion. String.valueOf turns a null message into "null".
			stringBuffer.append("<div style=\"color:rgb(225,55,55)\">").append(SafeHtmlUtils.htmlEscape(String.valueOf(type))).append(".</div>");	
			stringBuffer.append("<div>&nbsp;</div>");
			stringBuffer.append("<div>").append(AppGlobal.getAppConstants().gotoHomePage()).append(":")
				.append("<a href=\"").append(link).append("\">").append(link).append("</a></div>");
		}
		stringBuffer.append("</div>");
		c.add(new Html(stringBuffer.toString()));
	}

	/**
	 * Only hides the dialog and does not dispose of it. The null check covers a callback arriving
	 * while no dialog exists.
	 */
	private void closeWaitingDialog(){
		if(_waitingDialog != null){
			_waitingDialog.setVisible(false);
		}	
	}
}
