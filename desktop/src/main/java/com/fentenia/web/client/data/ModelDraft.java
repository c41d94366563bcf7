/*
 * Wraps a saved Draft for GXT bean model lists and builds its display name from the draft type.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Draft;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelDraft implements Serializable, BeanModelTag {
	private Draft	_draft;

	public ModelDraft() {

	}

	public void setDraft(Draft draft) {
		this._draft = draft;
	}

	public Draft getDraft() {
		return this._draft;
	}

	/**
	 * Types 1 and 2 treat the draft data as a Ticket and append its subject to the add label, or
	 * the "no subject" label when the subject is null. Types 3 to 5 use a fixed label. Any other
	 * type keeps the stored name.
	 */
	public String getName() {
		String name = _draft.getName();
		switch(_draft.getType()){
		case 1:
			name = AppGlobal.getAppConstants().addTicket()+" - "+(((Ticket)_draft.getData()).getSubject()==null?AppGlobal.getAppConstants().noSubject():((Ticket)_draft.getData()).getSubject());
			break;
		case 2:
			name = AppGlobal.getAppConstants().addProblem()+" - "+(((Ticket)_draft.getData()).getSubject()==null?AppGlobal.getAppConstants().noSubject():((Ticket)_draft.getData()).getSubject());
			break;
		case 3:
			name = AppGlobal.getAppConstants().addComment();
			break;
		case 4:
			name = AppGlobal.getAppConstants().labelReply();
			break;
		case 5:
			name = AppGlobal.getAppConstants().addFaq();
			break;
		}
		return name;
	}
}
