/*
 * Adapts an Attach to a GXT bean model, deriving a short file name, a display name and a download
 * URL from it. setAttach must come first, because every getter reads the wrapped attachment.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.TicketAttach;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelAttach implements Serializable, BeanModelTag {
	private Attach	_attach;

	public ModelAttach() {

	}

	public void setAttach(Attach attach) {
		this._attach = attach;
	}

	public Attach getAttach() {
		return this._attach;
	}

	/**
	 * Keeps only the part after the last slash, so "docs/a.txt" gives "a.txt". A slash at position
	 * 0 is not treated as a separator, so "/a.txt" is returned unchanged.
	 */
	public String getName() {
		String name = _attach.getName();
		if(name.lastIndexOf("/")>0){
			return name.substring(name.lastIndexOf("/")+1);
		}else{
			return name;	
		}
	}

	public String getDisplayName() {
		return _attach.getDisplayName() == null ? getName() : _attach.getDisplayName();
	}

	public String getLink() {
		return getLink(this._attach);
	}

	/**
	 * Builds the AttachServlet URL from the base URL, the attachment ID and a type tag chosen by
	 * subclass. Any other Attach kind gives null.
	 */
	public static String getLink(Attach attach) {
		if (attach instanceof TicketAttach) {
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID=" + attach.getID() + "&attachType=ticket";
		} else if (attach instanceof CommentAttach) {
			return AppGlobal.getBaseURL() + "AttachServlet.hd?attachID=" + attach.getID() + "&attachType=comment";
		}
		return null;
	}

	public String getUploadDate() {
		return AppGlobal.formatDate(_attach.getUploadDate(), DateFormat.YMD_HMS);
	}

}
