/*
 * Register page action whose execute always just returns success.
 */
package com.fentenia.enduser.action;

public class RegisterAction extends BaseAction{

	private static final String ACT_LOGIN = "register";
	public String execute()
	{
		
		return "success";
	}
	
}
