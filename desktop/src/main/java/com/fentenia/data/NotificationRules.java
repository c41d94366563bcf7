package com.fentenia.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Per-customer notification settings. Every rule and map starts null and stays null until its
 * setter is called, so callers must handle a null return.
 */
public class NotificationRules implements Serializable
{
    /**
     * Customer whose notification settings these are.
     */
    private long customerID;


	//////////// End User Rules //////////////////////

	/* Send a confirmation of ticket received to the end-user.*/
	private TicketRule received4EndUser;

	/* send a confirmation that a ticket has been replied*/
	private TicketRule replied4EndUser;

	/* send a confirmation that a ticket has been resolved*/
	private TicketRule resolved4EndUser;

	/* send a confirmation that a ticket has been closed*/
	private TicketRule closed4EndUser;

	////////////// Tech Rules ///////////////////////
	/* Send an email to the technician when a ticket is created*/
	private TicketRule created4Tech;

	/* Send an email to the assigned technician when a ticket is assigned to him/her*/
	private TicketRule assigned4Tech;

	/* Send an email to the assigned technician when the ticket has been replied*/
	private TicketRule replied4Tech;

	/* Send an email to the assigned technician when the ticket has been reopened*/
	private TicketRule reopened4Tech;

	/* Send an email to the assigned technician when the ticket has been closed*/
	private TicketRule closed4Tech;

	///////////// Email Notification Rules //////////
	/* Map of reset password notifications*/
    private Map<String, EmailNotification> resetPasswordNotifications;

	/* Map of account register notifications */
	private Map<String, EmailNotification> accountRegisterNotifications;

	/* Map of user added email notifications */
	private Map<String, EmailNotification> userAddEmailNotifications;

	
    /**
     * The end-user rules (received, replied, resolved, closed) are independent, and each can be
     * null on its own.
     */
    public TicketRule getReceived4EndUser()
    {
        return received4EndUser;
    }

    public void setReceived4EndUser( TicketRule received4EndUser )
    {
        this.received4EndUser = received4EndUser;
    }

    public TicketRule getReplied4EndUser()
    {
        return replied4EndUser;
    }

    public void setReplied4EndUser( TicketRule replied4EndUser )
    {
        this.replied4EndUser = replied4EndUser;
    }

    public TicketRule getResolved4EndUser()
    {
        return resolved4EndUser;
    }

    public void setResolved4EndUser( TicketRule resolved4EndUser )
    {
        this.resolved4EndUser = resolved4EndUser;
    }

    public TicketRule getClosed4EndUser()
    {
        return closed4EndUser;
    }

    public void setClosed4EndUser( TicketRule closed4EndUser )
    {
        this.closed4EndUser = closed4EndUser;
    }

    /**
     * The technician rules (created, assigned, replied, reopened, closed) follow the same pattern;
     * the accessors for created4Tech are at the end of the class.
     */
    public TicketRule getAssigned4Tech()
    {
        return assigned4Tech;
    }

    public void setAssigned4Tech( TicketRule assigned4Tech )
    {
        this.assigned4Tech = assigned4Tech;
    }

    public TicketRule getReplied4Tech()
    {
        return replied4Tech;
    }

    public void setReplied4Tech( TicketRule replied4Tech )
    {
        this.replied4Tech = replied4Tech;
    }

    public TicketRule getReopened4Tech()
    {
        return reopened4Tech;
    }

    public void setReopened4Tech( TicketRule reopened4Tech )
    {
        this.reopened4Tech = reopened4Tech;
    }

    public TicketRule getClosed4Tech()
    {
        return closed4Tech;
    }

    public void setClosed4Tech( TicketRule closed4Tech )
    {
        this.closed4Tech = closed4Tech;
    }

    /**
     * The map setters store the caller's map itself, so later changes made through either
     * reference are seen by the other.
     */
    public Map<String, EmailNotification> getResetPasswordNotifications()
    {
        return resetPasswordNotifications;
    }

    public void setResetPasswordNotifications( Map<String, EmailNotification> resetPasswordNotifications )
    {
        this.resetPasswordNotifications = resetPasswordNotifications;
    }

    public Map<String, EmailNotification> getAccountRegisterNotifications()
    {
        return accountRegisterNotifications;
    }

    public void setAccountRegisterNotifications( Map<String, EmailNotification> accountRegisterNotifications )
    {
        this.accountRegisterNotifications = accountRegisterNotifications;
    }

    public Map<String, EmailNotification> getUserAddEmailNotifications()
    {
        return userAddEmailNotifications;
    }

    public void setUserAddEmailNotifications( Map<String, EmailNotification> userAddEmailNotifications )
    {
        this.userAddEmailNotifications = userAddEmailNotifications;
    }

    /**
     * Zero until set, because nothing assigns a default.
     */
    public long getCustomerID()
    {
        return customerID;
    }

    public void setCustomerID( long customerID )
    {
        this.customerID = customerID;
    }

    public TicketRule getCreated4Tech()
    {
        return created4Tech;
    }

    public void setCreated4Tech( TicketRule created4Tech )
    {
        this.created4Tech = created4Tech;
    }
}
