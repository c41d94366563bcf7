/*
 * Wraps a TicketHistory entry for GXT bean model views and builds a readable history line from its
 * action. getHistory picks a localized template by action name and fills its placeholders from
 * getWho and getDate.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistory.Action;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelTicketHistory implements Serializable, BeanModelTag {
	private TicketHistory	_ticketHistory;

	public ModelTicketHistory() {

	}

	public void setTicketHistory(TicketHistory ticketHistory) {
		this._ticketHistory = ticketHistory;
	}

	public TicketHistory getTicketHistory() {
		return this._ticketHistory;
	}

	public long getStatus() {
		return this._ticketHistory.getStatus();
	}

	public String getDate() {
		return AppGlobal.formatDate(this._ticketHistory.getDate(), DateFormat.YMD_HMS);
	}

	public String getAction() {
		return this._ticketHistory.getAction().getName();
	}

	/**
	 * Compares the action's name with each known Action, and a name that matches none of them
	 * leaves the text empty. Every _WHO_ is replaced with the operator's name, or with an empty
	 * string when there is no operator. Every _DATE_ is replaced with the date formatted with
	 * seconds.
	 */
	public String getHistory() {
		String act = getAction();
		String h = "";
		if (Action.CREATE.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyCreateTicket();
		} else if (Action.UPDATE.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyUpdateTicket();
		} else if (Action.SYSTEM.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historySystemAction();
		} else if (Action.ADD_COMMENT.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyComment();
		} else if (Action.DEL_COMMENT.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyDeleteComment();
		} else if (Action.UPDATE_COMMENT.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyUpdateComment();
		}else if (Action.RULE.getName().equals(act)) {
			h = AppGlobal.getAppConstants().historyRuleAction();
		}

		h = h.replace("_WHO_", this.getWho());
		h = h.replace("_DATE_", this.getDate());

		return h;
	}

	/**
	 * Returns an empty string when the entry has no operator, so the replace in getHistory never
	 * receives null.
	 */
	public String getWho() {
		if (this._ticketHistory.getOperator() == null)
			return "";
		else
			return this._ticketHistory.getOperator().getName();
	}

	public String getEmail() {
		return this._ticketHistory.getOperator().getName();
	}

}
