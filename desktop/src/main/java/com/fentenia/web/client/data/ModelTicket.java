/*
 * Turns a Ticket into display strings for GXT bean model ticket views. Most getters replace
 * missing values with a dash or an empty string, map default statuses to localized labels and
 * format dates. All of them read the ticket passed to setTicket, so that call must come first.
 * getLastModifiedDate also writes into the ticket itself.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelTicket implements Serializable, BeanModelTag {
	private Ticket	_ticket;

	public ModelTicket() {

	}

	public void setTicket(Ticket ticket) {
		this._ticket = ticket;
	}

	public Ticket getTicket() {
		return this._ticket;
	}

	public String getSubject() {
		return this._ticket.getSubject();
	}
	
	public String getDescription(){
		return this._ticket.getDescription();
	}
	public String getMailBox(){
		return this._ticket.getMailBox();
	}
	/**
	 * The priority text comes from AppGlobal.getPriorityLabel rather than the raw value.
	 */
	public String getPriority() {
		return  AppGlobal.getPriorityLabel(this._ticket.getPriority());
	}
	
	public String getGroup(){
		if(this._ticket.getGroup()!=null)
			return this._ticket.getGroup().getName();
		else return "-";
	}
	public String getAssignees(){
		if(this._ticket.getAssignees()!=null)
			return this._ticket.getAssignees();
		else return "-";
	}

	/**
	 * Default statuses are matched by ID to one of four localized labels. A default status whose
	 * ID matches none of them falls through to a dash. Non-default statuses show their own name.
	 */
	public String getStatus() {
		if(this._ticket.getStatus()==null)
			return "-";
		if (this._ticket.getStatus().isDefault()) {
			switch ((int) this._ticket.getStatus().getID()) {
			case TicketStatus.STATUS_OPEN:
				return AppGlobal.getAppConstants().statusOpen();
			case TicketStatus.STATUS_CLOSED:
				return AppGlobal.getAppConstants().statusClosed();
			case TicketStatus.STATUS_ON_HOLD:
				return AppGlobal.getAppConstants().statusOnhold();
			case TicketStatus.STATUS_SOLVED:
				return AppGlobal.getAppConstants().statusSolved();
			}
		} else if (!this._ticket.getStatus().isDefault()) {
			return this._ticket.getStatus().getName();
		}
		return "-";
	}
	/**
	 * For non-ticket entries the creator is optional, and the fallback order is its display name,
	 * then its name, then the ticket's from field. For all other tickets a creator must exist, and
	 * its display name is used before its name.
	 */
	public String getCreator() {
		if (this._ticket.isNonTicket()) {
			if (this._ticket.getCreator() != null) {
				if (this._ticket.getCreator().getDisplayName() != null){
					return this._ticket.getCreator().getDisplayName();
				}else{
					 return this._ticket.getCreator().getName();
				}
			} else {
				return this._ticket.getFrom();
			}
		}  
		if (this._ticket.getCreator().getDisplayName() != null)
			return this._ticket.getCreator().getDisplayName();
		else
			return this._ticket.getCreator().getName();
	}

	public String getCategory() {
		if(this._ticket.getCategory()!=null)
			return this._ticket.getCategory().getCategory();
		else return "-";
	}

	public String getSubCategory() {
		if(this._ticket.getSubCategory()!=null)
			return this._ticket.getSubCategory().getCategory();
		else return "-";
	}

	public String getCreateDate() {
		if(_ticket.getCreateDate()==null)return "-";
		return AppGlobal.formatDate(_ticket.getCreateDate(), DateFormat.YMD_HM);
	}

	/**
	 * With no last-modified date set, the create date is copied into the ticket and then shown.
	 * Later calls and other readers of that ticket therefore see the copied value. If neither date
	 * is set, the result is a dash.
	 */
	public String getLastModifiedDate() {
		if(_ticket.getLastModifiedDate()==null){
			if(_ticket.getCreateDate()==null)return "-"; else _ticket.setLastModifiedDate(_ticket.getCreateDate());
		}
		return AppGlobal.formatDate(_ticket.getLastModifiedDate(), DateFormat.YMD_HM);
	}

	public String getLastModifiedBy() {
		return this._ticket.getLastModifiedBy()==null?"":this._ticket.getLastModifiedBy().getName();
	}


	public String getLastCommentBy() {
		return this._ticket.getLastCommentBy()==null?"":this._ticket.getLastCommentBy().getName();
	}

	/**
	 * Splits the seconds spent into zero-padded minutes and seconds, so 65 gives "01:05" and 600
	 * gives "10:00".
	 */
	public String getTimeSpend() {
		int m = _ticket.getTimeSpent()/60;
		int s = _ticket.getTimeSpent()%60;
		return (m<10?"0"+m:m)+":"+(s<10?"0"+s:s);
	}

	public String getDueDate() {
		if(this._ticket.getDueDate()==null)return "-";else
			return AppGlobal.formatDate(this._ticket.getDueDate(), DateFormat.YMD_HM);
	}

}
