/*
 * Exposes a CannedReply's ID, name and reply text as GXT bean model properties. Each getter reads
 * the object passed to setCannedReply, so that call must come first.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.CannedReply;

import java.io.Serializable;

public class ModelCannedReply implements Serializable, BeanModelTag {
	private CannedReply	_cannedReply;

	public ModelCannedReply() {

	}

	public void setCannedReply(CannedReply cannedReply) {
		this._cannedReply = cannedReply;
	}

	public CannedReply getCannedReply() {
		return this._cannedReply;
	}

	public long getID() {
		return this._cannedReply.getID();
	}

	public String getName() {
		return this._cannedReply.getName();
	}

	public String getReply() {
		return this._cannedReply.getReply();
	}
}
