/*
 * Turns one ticket history entry into an HTML fragment for display. getHistory picks a localized
 * message template by action and changed property, then fills its placeholders with the old and
 * new values. getOldValue and getNewValue format those values: missing values become "-", status,
 * priority and request type become localized labels, a description is wrapped in a div, and every
 * other value is HTML-encoded. BeanModelTag lets GXT's BeanModel factory expose the public getters
 * as model properties.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.util.Format;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.web.client.AppGlobal;

import java.io.Serializable;

public class ModelTicketHistoryItem implements Serializable, BeanModelTag
{
	/**
	 * Must be set through setHistoryItem before any other getter runs, because each one
	 * dereferences it.
	 */
	private TicketHistoryItem _historyItem;
	
	public ModelTicketHistoryItem(){}
	
	
	public void setHistoryItem(TicketHistoryItem historyItem) {
		this._historyItem = historyItem;
	}


	public TicketHistoryItem getHistoryItem() {
		return _historyItem;
	}


	/**
	 * Compares the item's act string with each TicketHistory.Action name in turn. A property
	 * change fills a localized template, while a comment action shows the comment text itself.
	 */
	public String getHistory()
	{
		String h = "";
		String act = _historyItem.getAct();
		if(TicketHistory.Action.CREATE.getName().equals(act))
		{
			// CREATE templates carry only the _XXX_ placeholder. For example, a new ticket with
			// priority 2 gets its set-priority text with _XXX_ replaced by a span holding
			// getPriorityLabel(2).
			h = getCreateItem(_historyItem.getProperty());
			h = h.replace("_XXX_", getNewValue());
		}
		else if(TicketHistory.Action.UPDATE.getName().equals(act))
		{
			// Change templates carry _FFF_ for the old value and _TTT_ for the new one. For
			// example, a STATUS change from "open" to "closed" puts a span holding statusOpen() in
			// place of _FFF_ and a span holding statusClosed() in place of _TTT_.
			h = getUpdateItem(_historyItem.getProperty());
			h = h.replace("_FFF_", getOldValue());
			h = h.replace("_TTT_", getNewValue());
		}
		else if(TicketHistory.Action.SYSTEM.getName().equals(act))
		{
			// SYSTEM entries use the same change templates and substitutions as UPDATE.
			h = getUpdateItem(_historyItem.getProperty());
			h = h.replace("_FFF_", getOldValue());
			h = h.replace("_TTT_", getNewValue());
		}
		else if(TicketHistory.Action.ADD_COMMENT.getName().equals(act))
		{
			// Uses the raw comment text rather than getNewValue, so it is neither wrapped nor
			// encoded. String.valueOf turns a null value into the text "null".
			h = String.valueOf(_historyItem.getNewValue());
		}
		else if(TicketHistory.Action.DEL_COMMENT.getName().equals(act))
		{
			// A deleted comment has only an old value, so the old text is shown.
			h = String.valueOf(_historyItem.getOldValue());
		}
		else if(TicketHistory.Action.UPDATE_COMMENT.getName().equals(act))
		{
			h = String.valueOf(_historyItem.getNewValue());
		}
		else if(TicketHistory.Action.RULE.getName().equals(act))
		{
			// RULE entries are rendered exactly like UPDATE entries.
			h = getUpdateItem(_historyItem.getProperty());
			h = h.replace("_FFF_", getOldValue());
			h = h.replace("_TTT_", getNewValue());
		}
		// Any act that matches none of the known actions yields an empty string.
		return h;
	}
	
	/**
	 * Maps the changed property to its localized "set" template. Properties not listed here return
	 * null.
	 */
	private String getCreateItem(Ticket.Property property)
	{
		switch (property) {
		case SUBJECT:
			return AppGlobal.getAppConstants().historySetSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historySetStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historySetPriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historySetCategory();
		case SUB_CATEGORY:
			return AppGlobal.getAppConstants().historySetSubCategory();
		case GROUP:
			return AppGlobal.getAppConstants().historySetGroup();
		case ASSIGNED_TO:
			return AppGlobal.getAppConstants().historySetAssignTo();
		case REQUEST_TYPE:
			return AppGlobal.getAppConstants().historySetTicketType();
		case CC:
			return AppGlobal.getAppConstants().historySetCc();
		case FROM:
			return AppGlobal.getAppConstants().historySetFrom();
		case TO:
			return AppGlobal.getAppConstants().historySetTo();
		case DESCRIPTION:
			return AppGlobal.getAppConstants().historySetDescription();
		case CREATOR:
			return AppGlobal.getAppConstants().historySetRequester();
		case DUE_DATE:
			return AppGlobal.getAppConstants().historySetDueDate(); 
		case LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historySetLinkedProblem();
		default:break;
		}
		return null;
	}
	
	
	/**
	 * Maps the changed property to its localized "change" template, which has both _FFF_ and _TTT_
	 * placeholders. Properties not listed here return null.
	 */
	private String getUpdateItem(Ticket.Property property)
	{
		switch (property) {
		case SUBJECT:
			return AppGlobal.getAppConstants().historyChangeSubject();
		case STATUS:
			return AppGlobal.getAppConstants().historyChangeStatus();
		case PRIORITY:
			return AppGlobal.getAppConstants().historyChangePriority();
		case CATEGORY:
			return AppGlobal.getAppConstants().historyChangeCategory();
		case SUB_CATEGORY:
			return AppGlobal.getAppConstants().historyChangeSubCategory();
		case GROUP:
			return AppGlobal.getAppConstants().historyChangeGroup();
		case ASSIGNED_TO:
			return AppGlobal.getAppConstants().historyChangeAssignTo();
		case REQUEST_TYPE:
			return AppGlobal.getAppConstants().historyChangeTicketType();
		case CC:
			return AppGlobal.getAppConstants().historyChangeCc();
		case FROM:
			return AppGlobal.getAppConstants().historyChangeFrom();
		case TO:
			return AppGlobal.getAppConstants().historyChangeTo();
		case DESCRIPTION:
			return AppGlobal.getAppConstants().historyChangeDescription();
		case CREATOR:
			return AppGlobal.getAppConstants().historyChangeCreator();
		case DUE_DATE:
			return AppGlobal.getAppConstants().historyChangeDueDate();
		case LINKED_PROBLEM:
			return AppGlobal.getAppConstants().historyChangeLinkedProblem();
			
		default:break;
		}
		return null;
	}

	
	public String getOldValue()
	{
		Object oldValue = _historyItem.getOldValue();
		String v = oldValue == null ? null : String.valueOf(oldValue);
		// From here on v is never null, so the label helpers below always receive text.
		if(v == null)
			v = "-";
		if(_historyItem.getProperty() == Ticket.Property.STATUS)
		{
			v = getStatus(v);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.PRIORITY)
		{
			// The stored value must be a decimal number within short range, or parseShort throws
			// NumberFormatException.
			short priority = Short.parseShort(v);
			v = getPriority(priority);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.REQUEST_TYPE)
		{
			v = getType(v);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.DESCRIPTION)
		{
			// The description is kept as markup rather than encoded, and sits in a div styled by
			// the h-description class.
			v = "<div class=\"h-description\">" + v + "</div>";
		}
		else
		{
			// Every other property is HTML-encoded, so stored text shows literally and is not
			// interpreted as markup.
			v = "<span>" + Format.htmlEncode(v) + "</span>";
		}
		return v;
	}
	
	
	/**
	 * Applies exactly the same per-property formatting as getOldValue, but to the entry's new
	 * value.
	 */
	public String getNewValue()
	{
		Object newValue = _historyItem.getNewValue();
		String v = newValue == null ? null : String.valueOf(newValue);
		if(v == null)
			v = "-";
		if(_historyItem.getProperty() == Ticket.Property.STATUS)
		{
			v = getStatus(v);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.PRIORITY)
		{
			short priority = Short.parseShort(v);
			v = getPriority(priority);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.REQUEST_TYPE)
		{
			v = getType(v);
			v = "<span>" + v + "</span>";
		}
		else if(_historyItem.getProperty() == Ticket.Property.DESCRIPTION)
		{
			v = "<div class=\"h-description\">" + v + "</div>";
		}
		else
		{
			v = "<span>" + Format.htmlEncode(v) + "</span>";
		}
		return v;
	}
	
	private String getPriority(short priority)
	{
		return AppGlobal.getPriorityLabel(priority);
	}
	
	/**
	 * Matches the text case-insensitively, so "Open" and "OPEN" both give statusOpen(). The value
	 * "pending" maps to the on-hold label. Unrecognized text is returned unchanged.
	 */
	private String getStatus(String status)
	{
		String v = null;
		if(status == null)
		{
			v = "-";
		}
		else if("open".equals(status.toLowerCase()))
		{
			v = AppGlobal.getAppConstants().statusOpen();
		}
		else if("pending".equals(status.toLowerCase()))
		{
			v = AppGlobal.getAppConstants().statusOnhold();
		}
		else if("solved".equals(status.toLowerCase()))
		{
			v = AppGlobal.getAppConstants().statusSolved();
		}
		else if("closed".equals(status.toLowerCase()))
		{
			v = AppGlobal.getAppConstants().statusClosed();
		}
		else
		{
			v = status;
		}
		return v;
	}
	
	/**
	 * Accepts either the numeric code or the lowercase name, so "2" and "incident" both give
	 * typeIncident(). The match is case-sensitive, so "Incident" is returned unchanged.
	 */
	private String getType(String type)
	{
		String v = null;
		if(type == null)
		{
			v = "-";
		}
		else if(type.equals("1") || type.equals("problem"))
		{
			v = AppGlobal.getAppConstants().typeProblem();
		}
		else if(type.equals("0") || type.equals("request"))
		{
			v = AppGlobal.getAppConstants().typeRequest();
		}
		else if(type.equals("2") || type.equals("incident"))
		{
			v = AppGlobal.getAppConstants().typeIncident();
		}
		else if(type.equals("3") || type.equals("task"))
		{
			v = AppGlobal.getAppConstants().typeTask();
		}		
		else
		{
			v = type;
		}
		return v;
	}
}
