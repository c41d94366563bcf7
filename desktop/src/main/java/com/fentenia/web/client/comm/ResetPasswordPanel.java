/*
 * Shows a full-page password reset form for a reset key. The constructor builds a centered
 * container and asks the login service to check the key. A reply of exactly two tokens, an email
 * and a numeric customer id, builds the form; any other reply shows the failure message.
 * Submitting validates both entries locally, sends their md5 hashes with the stored email and id
 * to resetPassword, and replaces the form with a result message.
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
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.ServiceProvider;

public class ResetPasswordPanel extends Viewport{
	
	private TextField<String> passwordField;
	private TextField<String> confirmPasswordField;
	private LayoutContainer container;
	
	private String email;
	/**
	 * Holds -1 until buildForm stores the id returned by checkKey.
	 */
	private long customerID=-1;
	
	public ResetPasswordPanel(String key){
		setStyleName("main-view");
		setLayout(new CenterLayout());
		
		container=new LayoutContainer();
		container.setStyleName("forgot-password-panel");	
		container.setLayout(new CenterLayout());
		container.setLayoutOnChange(true);
		add(container);
		
		checkKey(key);
	}
	
	protected void checkKey(String key){
		ServiceProvider.getInstance().getLoginService().checkResetPassword(key, new LogoutCallback<String[]>(){

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String[] tokens) {
				// tokens[0] is the email and tokens[1] is the customer id as decimal text. A null
				// reply or one of any other length goes straight to the failure message.
				if(tokens!=null && tokens.length==2){
					buildForm(tokens[0], Long.parseLong(tokens[1]),null);
				}else{
					submitCallback(null);
				}
			}
		});
	}
	
	/**
	 * Stores email and customerID for doSubmit, which reads them when the OK button is pressed. A
	 * null or blank heading falls back to a fixed text; checkKey passes null.
	 */
	protected void buildForm(String email,long customerID,String heading){
		this.email=email;
		this.customerID=customerID;
		
		FormPanel frmPanel=new FormPanel();	
		frmPanel.setFrame(true);
		if(heading==null || heading.trim().length()==0) heading="Reset Password";
		frmPanel.setHeadingHtml(heading);
		frmPanel.setLabelWidth(110);
		frmPanel.setWidth(360);
		frmPanel.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.user()));
		
		passwordField=new TextField<String>();
		passwordField.setPassword(true);
		passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		
		confirmPasswordField=new TextField<String>();
		confirmPasswordField.setPassword(true);
		confirmPasswordField.setFieldLabel(AppGlobal.getAppConstants().labelConfirmPassword());
		
		frmPanel.add((Widget)passwordField);
		frmPanel.add((Widget)confirmPasswordField);
		
		frmPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
		Button btn=new Button(AppGlobal.getAppConstants().ok(),new SelectionListener<ButtonEvent>(){
			public void componentSelected(ButtonEvent buttonEvent) {
				doSubmit();
			}
		});
		
		frmPanel.addButton(btn);
		container.add((Widget)frmPanel);
	}
	
	/**
	 * Checks in order that the password is non-blank, the confirmation is non-blank, and the two
	 * match exactly. The first failure shows an alert and stops before any server call. Blank
	 * means empty after trimming, but the comparison uses the untrimmed values, so 'abc ' does not
	 * match 'abc'.
	 */
	private void doSubmit(){
		String password=passwordField.getValue();
		if(password==null || password.trim().length()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().passwordRequired());
			return;
		}
		
		String confirmPassword=confirmPasswordField.getValue();
		if(confirmPassword==null || confirmPassword.trim().length()==0){
			AppGlobal.alert(AppGlobal.getAppConstants().confirmPasswordRequierd());
			return;
		}
		
		if(!password.equals(confirmPassword)){
			AppGlobal.alert(AppGlobal.getAppConstants().passwordNotMatch());
			return;
		}
		
		ServiceProvider.getInstance().getLoginService().resetPassword(email,customerID,AppGlobal.md5(password),AppGlobal.md5(confirmPassword), new LogoutCallback<Customer>(){
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(Customer customer) {
				submitCallback(customer);
			}});
	}
	
	/**
	 * Replaces the form with a message panel. A non-null customer means success and shows a login
	 * link built from the server URL; when isMsp is true and the customer id is positive, '?c='
	 * plus the customer's URL tail is appended. A null customer shows the failure text.
	 */
	protected void submitCallback(Customer customer){
		container.removeAll();
		LayoutContainer c=new LayoutContainer(new CenterLayout());
		c.setStyleName("reg-info-panel");
		c.setSize(500, 260);
		c.setLayoutOnChange(true);
		container.add((Widget)c);
		
		StringBuilder html=new StringBuilder();
		if(customer!=null){
			String link = AppGlobal.getServerURL();
			if(AppGlobal.getEdition().isMsp() && customer.getId()>0){
				link+="?c="+customer.getUrlTail();
			}
			
			html.append("<div>").append("Password reset successfully")
				.append("</div>");
			
			html.append("<div>&nbsp;</div>");
			
			html.append("<div>").append(AppGlobal.getAppConstants().gotoLoginPage())
				.append(":<a href=\"").append(link).append("\">")
				.append(link).append("</a></div>");
		}else{
			html.append("<div>Failed to reset password</div>");
		}
		
		c.add((Widget)new Html(html.toString()));
	}
}
