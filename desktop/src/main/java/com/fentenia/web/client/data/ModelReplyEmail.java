/*
 * Presents a ReplyEmail for GXT bean model lists: its address, the host from its SMTP setting, and
 * whether it is the default.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.ReplyEmail;

import java.io.Serializable;

public class ModelReplyEmail implements Serializable, BeanModelTag {
	private ReplyEmail	_replyEmail;

	public ModelReplyEmail() {

	}

	public void setReplyEmail(ReplyEmail replyEmail) {
		this._replyEmail = replyEmail;
	}

	public ReplyEmail getReplyEmail() {
		return this._replyEmail;
	}

	public String getEmail() {
		return this._replyEmail.getEmail();
	}

	/**
	 * Requires an SMTP setting on the reply email, because its host is read without a null check.
	 */
	public String getSmtp() {
		return this._replyEmail.getSmtpSetting().getHost();
	}
	
	public boolean getDefault(){
		return this._replyEmail.isDefault();
	}
}
