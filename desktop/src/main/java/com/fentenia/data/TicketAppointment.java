/*
 * A calendar appointment for the gwt-cal widget that also carries a ticket count and one of four
 * kinds (created, overdue, closed, resolved) for a date. setDate fills the appointment's start,
 * end and all-day flag from that date.
 */
package com.fentenia.data;

import com.bradrydzewski.gwt.calendar.client.Appointment;

import java.io.Serializable;
import java.util.Date;

public class TicketAppointment extends Appointment implements Serializable{
    
	public static enum Type{
		CREATED,
		OVERDUE,
		CLOSED,
		RESOLVED
	}
	
	private Date _date;
    private int _numTickets;
    private Type _type;
    
    /**
     * The count starts at 0; the date and type stay null until their setters are called.
     */
    public TicketAppointment() {
        _numTickets = 0;
    }
    
    /**
     * The date must not be null, since getTime is called on it. End equals start plus 21,599,999
     * ms, that is 6 × 3600 × 1000 − 1, so it falls 1 ms short of six hours.
     */
    public void setDate(Date date){
    	_date = date;
    	setStart(_date);
    	setEnd(new Date(_date.getTime() + 6*3600*1000 - 1));
    	setAllDay(true);
    }
    
    public void setNumTickets(int numTickets) {
        _numTickets = numTickets;
    }

    public int getNumTickets() {
        return _numTickets;
    }
    
    public Date getDate(){
    	return _date;
    }
    
    public void setType(Type type){
    	_type = type;
    }
    
    public Type getType(){
    	return _type;
    }
}
