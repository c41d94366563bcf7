/*
 * Wraps a MailBox as a GXT model by copying its email and protocol into the email and protocol
 * properties; getEmail returns the wrapped MailBox itself.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.fentenia.data.MailBox;

public class MailBoxModel extends BaseModel 
{
	public static final String EMAIL    = "email";
	public static final String PROTOCOL = "protocol";
	
	private MailBox _income;

	public MailBoxModel(MailBox income)
	{
		_income = income;
		set(EMAIL, _income.getEmail());
		set(PROTOCOL, _income.getProtocol());
	}
	
	public MailBox getEmail()
	{
		return _income;
	}
}
