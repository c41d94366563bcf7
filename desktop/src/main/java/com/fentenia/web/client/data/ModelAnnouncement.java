/*
 * Wraps an Announcement as a GXT bean model so that list or grid views read display-ready strings
 * through its getters. setAnnouncement must be called before any other getter, because each one
 * reads the wrapped object directly.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;
import com.vellelor.web.shared.Announcement;

import java.io.Serializable;

public class ModelAnnouncement implements Serializable, BeanModelTag {
	private Announcement	announcement;

	public ModelAnnouncement() {

	}

	public void setAnnouncement(Announcement announce) {
		this.announcement = announce;
	}

	public Announcement getAnnouncement() {
		return this.announcement;
	}

	public String getTitle() {
		return this.announcement.getTitle();
	}

	public String getContent() {
		return this.announcement.getContent();
	}

	/**
	 * A missing start time shows as a dash instead of a formatted date. getTo applies the same
	 * rule to the end time.
	 */
	public String getFrom() {
		if (this.announcement.getFrom() == null)
			return "-";
		return AppGlobal.formatDate(this.announcement.getFrom(), DateFormat.YMD_HM);
	}

	public String getTo() {
		if (this.announcement.getTo() == null)
			return "-";
		return AppGlobal.formatDate(this.announcement.getTo(), DateFormat.YMD_HM);
	}

	public boolean getVisibleToEndUser() {
		return this.announcement.visibleToEndUser();
	}
}
