/*
 * Form for changing the current user's password with old, new and confirm fields. doSubmit runs
 * validate, which checks that the fields are filled, that new and confirm match, and that the new
 * password meets the customer's policy. It then compares the hashed old password with the one held
 * for the current user before sending all three hashed values to the user service. The static
 * policy helpers pick a rule set from the customer's policy level and work without a panel
 * instance. Subclasses override changePasswordCallback to react to a successful change.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class ChangePasswordPanel extends FormPanel{
	
	private TextField<String> _oldPasswordField = new TextField<String>();
	private TextField<String> _newPasswordField;
	private TextField<String> _confirmPasswordField;
	
	public ChangePasswordPanel(){
		_oldPasswordField.setPassword(true);
		_oldPasswordField.setFieldLabel(AppGlobal.getAppConstants().labelOldPassword());
		_oldPasswordField.setAllowBlank(false);
		
		_newPasswordField = new TextField<String>();
		_newPasswordField.setPassword(true);
		_newPasswordField.setFieldLabel(AppGlobal.getAppConstants().labelNewPassword());
		_newPasswordField.setAllowBlank(false);
		
		_confirmPasswordField = new TextField<String>();
		_confirmPasswordField.setPassword(true);
		_confirmPasswordField.setFieldLabel(AppGlobal.getAppConstants().labelConfirmPassword());
		_confirmPasswordField.setAllowBlank(false);
		
		add(_oldPasswordField);	
		add(_newPasswordField);
		add(_confirmPasswordField);		
	}
	
	public void doSubmit()
	{
		final String opwd = _oldPasswordField.getValue();
		final String npwd = _newPasswordField.getValue();
		String cpwd = _confirmPasswordField.getValue();
		if (!validate())
		{
			return;
		}
		
		User user = AppGlobal.getCurrentUser();
		
		// Checked locally against the current user's stored password, compared in hashed form
		// through AppGlobal.md5; on a mismatch the user is alerted and nothing is sent.
		if(opwd==null || !user.getPassword().equals(AppGlobal.md5(opwd))){
			AppGlobal.alert(AppGlobal.getAppConstants().incorrectOldPassword());
			return;
		}
		
		// Fixed order of old, new, confirm, each hashed, as the changePassword call receives them.
		String[] pwds = new String[3];
		pwds[0] = AppGlobal.md5(opwd);
		pwds[1] = AppGlobal.md5(npwd);
		pwds[2] = AppGlobal.md5(cpwd);		
		
		ServiceProvider.getInstance().getUserService().changePassword(pwds,new LogoutCallback<String>()
		{
			public void onFailure(Throwable throwable)
			{
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(String ckValue)
			{				
				// A null result means the change failed; any non-null value clears the three
				// fields and is passed on to changePasswordCallback.
				if(ckValue!=null){
					_oldPasswordField.setValue("");
					_newPasswordField.setValue("");
					_confirmPasswordField.setValue("");
					
					changePasswordCallback(ckValue);
				}else{
					AppGlobal.alert(AppGlobal.getAppConstants().changePasswordFailed());
				}
			}
		});
	}
	
	/**
	 * Hook for subclasses, called only after a successful change with the value the server
	 * returned; it is empty by default.
	 */
	protected void changePasswordCallback(String ckValue){}
	
	public void clearInvalid()
	{
		_oldPasswordField.clearInvalid();
		_newPasswordField.clearInvalid();
		_confirmPasswordField.clearInvalid();
	}
	
	/**
	 * Stops at the first failing check, so at most one field is marked at a time. A mismatch is
	 * marked on the confirm field, while a policy failure shows a message box instead of marking a
	 * field.
	 */
	public boolean validate()
	{
		if (!_oldPasswordField.validate()) return false;
		if (!_newPasswordField.validate()) return false;
		if (!_confirmPasswordField.validate()) return false;
		if (!_newPasswordField.getValue().equals(_confirmPasswordField.getValue())) 
		{
			_confirmPasswordField.markInvalid(AppGlobal.getAppConstants().passwordNotMatch());
			return false;
		}
		
		if(!validatePasswordPolicy(_newPasswordField.getValue())){
			return false;
		}
		
		return true;
	}
	
	public static boolean validatePasswordPolicy(String password){
		// Policy 2 is high, 1 is medium, and any other value is low; the chosen message is shown
		// only when the password fails.
		short policy = AppGlobal.getCustomer().getPasswordPolicy();
		boolean valid = false;
		String msg;
		// 2 = high, 1 = medium, anything else = low
		if(policy == 2){
			valid = isValidHighPassword(password);
			msg = AppGlobal.getAppConstants().highPasswordMsg();
		}else if(policy == 1){
			valid = isValidMediumPassword(password);
			msg = AppGlobal.getAppConstants().mediumPasswordMsg();
		}else{
			valid = isValidLowPassword(password);
			msg = AppGlobal.getAppConstants().lowPasswordMsg();
		}
		if(!valid){
			MessageBox.alert(AppGlobal.getAppConstants().invalidPassword(), msg, null);
		}
		return valid;
	}
	
	/**
	 * Example: "Abcdef1!" passes, with 8 characters, letters, a digit, the symbol '!' and both
	 * cases; "abcdef1!" fails only on isMixed.
	 */
	public static boolean isValidHighPassword(String password){
		if(password.length() < 8)
			return false;
		if(!containsLetter(password))
			return false;
		if(!containsDigit(password))
			return false;
		if(!containsNonLetterAndDigit(password))
			return false;
		if(!isMixed(password))
			return false;
		return true;
	}
	
	/**
	 * Needs at least 6 characters with at least one letter and one digit; case and symbols are not
	 * required, so "abc123" passes.
	 */
	public static boolean isValidMediumPassword(String password){
		if(password.length() < 6)
			return false;
		if(!containsLetter(password))
			return false;
		if(!containsDigit(password))
			return false;
		
		return true;
	}
	
	public static boolean containsLetter(String s){
		int n= s.length();
		for(int i=0; i<n; i++){
			if (Character.isLetter(s.charAt(i))) {
			         return true;
			}
		}
		return false;
	}
	
	public static boolean containsDigit(String s){
		int n= s.length();
		for(int i=0; i<n; i++){
			if (Character.isDigit(s.charAt(i))) {
			         return true;
			}
		}
		return false;
	}
	
	/**
	 * True when any character is neither a letter nor a digit, so a space or punctuation counts.
	 */
	public static boolean containsNonLetterAndDigit(String s){
		int n= s.length();
		for(int i=0; i<n; i++){
			if (!Character.isLetterOrDigit(s.charAt(i))) {
			         return true;
			}
		}
		return false;
	}
		
	/**
	 * Each flag stays true once set, and the loop returns as soon as both a lower-case and an
	 * upper-case letter have been seen.
	 */
	public static boolean isMixed(String s){
		boolean hasLowerCase=false, hasUpperCase = false;
		int n=s.length();
		for(int i=0; i<n; i++){
			char c = s.charAt(i);
			if (!hasLowerCase) hasLowerCase = Character.isLowerCase(c);
			if (!hasUpperCase) hasUpperCase = Character.isUpperCase(c);
			if (hasLowerCase && hasUpperCase)
		return true;
		}
		return false;
	}
	
	/**
	 * Only the length is checked: any 6 characters pass, for example "aaaaaa".
	 */
	public static boolean isValidLowPassword(String password){
		return password.length() >= 6;
	}
	
}
