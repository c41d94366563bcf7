/*
 * Exposes a Holiday's date, description and repeat flag as GXT bean model properties. setHoliday
 * must come first.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelHoliday implements Serializable, BeanModelTag {
	private Holiday	holiday;

	public ModelHoliday() {
	}

	public void setHoliday(Holiday holiday) {
		this.holiday = holiday;
	}

	public Holiday getHoliday() {
		return this.holiday;
	}

	/**
	 * Formats with the year-month-day pattern only. It also passes a false flag to
	 * AppGlobal.formatDate, unlike the two-argument form the other wrappers use.
	 */
	public String getDate() {
		return AppGlobal.formatDate(this.holiday.getDate(),DateFormat.YMD,false);
	}

	public String getDescription() {
		return this.holiday.getDescription();
	}

	public boolean getRepeat() {
		return this.holiday.isRepeat();
	}
}
