/*
 * Ticket label tied to a user; XStream writes it as "label" and omits the user field.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("label")
public class TicketUserLabel extends TicketLabel
{
    @XStreamOmitField
    private User _user;

    public void setUser(User user)
    {
        _user = user;
    }
    
    public User getUser()
    {
        return _user;
    }
}
