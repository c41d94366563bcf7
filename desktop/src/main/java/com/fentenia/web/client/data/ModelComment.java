/*
 * Wraps a TicketComment for GXT bean model views, turning its date, commenter, reply address, time
 * spent and attachments into display values. Each call to getAttaches builds a new list of
 * ModelAttach wrappers.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Attach;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelComment implements Serializable, BeanModelTag {
	private TicketComment	_comment;

	public ModelComment() {

	}

	public void setTicketComment(TicketComment comment) {
		this._comment = comment;
	}

	public TicketComment getTicketComment() {
		return this._comment;
	}

	public String getComment() {
		return this._comment.getContent();
	}

	public String getReplyEmail() {
		// A comment with no reply address yields an empty string rather than failing.
		return this._comment.getReplyEmail()==null?"":_comment.getReplyEmail().getEmail();
	}
	
	public String getCommentDate() {
		return AppGlobal.formatDate(this._comment.getDate(), DateFormat.YMD_HM);
	}

	public String getCommenter() {
		return this._comment.getCommenter().getName();
	}
	
	/**
	 * Uses a non-blank summary if there is one, otherwise the content with tags stripped and
	 * trimmed. It keeps at most 47 characters, or one fewer than the length when the text is
	 * shorter, then appends "......". For example, "Hello" becomes "Hell......", and an empty
	 * source gives just "......".
	 */
	public String getSummary(){
		String s = "";
		if(_comment.getSummary()!=null && _comment.getSummary().trim().length()>0){
			s = _comment.getSummary();
		}else if(_comment.getContent()!=null){
			s = AppGlobal.stripTags(_comment.getContent()).trim();
		}
		int len = Math.min(s.length(), 48);
		return s.substring(0, Math.max(len - 1, 0))+"......";
	}

	public List<ModelAttach> getAttaches() {
		List<Attach> attaches = this._comment.getAttaches();
		List<ModelAttach> mdAttaches = new ArrayList<ModelAttach>();
		if (attaches == null){
			return mdAttaches;
		}
		for (Attach attach : attaches) {
			ModelAttach mdAttach = new ModelAttach();
			mdAttach.setAttach(attach);
			mdAttaches.add(mdAttach);
		}
		return mdAttaches;
	}
	/**
	 * Splits the seconds into minutes and seconds and pads each to two digits when it is below
	 * ten, so 125 gives "02:05".
	 */
	public String getTimeSpend(){
		int m = _comment.getTimeSpend()/60;
		int s = _comment.getTimeSpend()%60;
		return (m<10?"0"+m:m)+":"+(s<10?"0"+s:s);
	}
}
