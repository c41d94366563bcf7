/*
 * Wraps a Sent message record so GXT bean model views can show its subject, sender, recipients and
 * send time. Each getter reads the object given to setSent.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Sent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelSent implements Serializable, BeanModelTag {
	private Sent	_sent;

	public ModelSent() {

	}

	public void setSent(Sent sent) {
		this._sent = sent;
	}

	public Sent getSent() {
		return this._sent;
	}

	public String getSubject() {
		return this._sent.getSubject();
	}

	public String getFrom() {
		return this._sent.getFrom();
	}
	
	public String getTo() {
		return this._sent.getTo();
	}
	
	/**
	 * A missing date shows as a dash. Otherwise the date is formatted with seconds.
	 */
	public String getDate(){
		if(this._sent.getDate() == null)return "-";
		return AppGlobal.formatDate(this._sent.getDate(), DateFormat.YMD_HMS);
	}


}
