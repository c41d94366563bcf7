/*
 * Wraps a LogEvent for GXT bean model views, exposing the acting user's name, a formatted date,
 * and the action, description and summary text. Every getter reads the wrapped event, so
 * setLogEvent must be called first.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.LogEvent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelLogEvent implements Serializable, BeanModelTag {
	private LogEvent	_logEvent;

	public ModelLogEvent() {

	}

	public void setLogEvent(LogEvent logEvent) {
		this._logEvent = logEvent;
	}

	public LogEvent getLogEvent() {
		return this._logEvent;
	}

	/**
	 * Requires a non-null user on the event, since nothing here supplies a fallback.
	 */
	public String getUser() {
		return this._logEvent.getUser().getName();
	}

	public String getDate() {
		return AppGlobal.formatDate(this._logEvent.getDate(), DateFormat.YMD_HM);
	}

	public String getAction() {
		return this._logEvent.getAction();
	}

	public String getDescription() {
		return this._logEvent.getDescription();
	}
	
	public String getSummary() {
		return this._logEvent.getSummary();
	}
}
