package com.fentenia.data;

import java.io.Serializable;

/**
 * A knowledge-base entry; the answer body itself is kept in a file, and the ticket is the one it was made from, if any.
 */
public class FAQ implements Serializable {

    private long _id = -1;
    private long _customerID = -1;
    private String _question;
    private String _answer;
    private boolean _visible = true; // AddFAQPanel sets it only when "Visible to user" is unchecked
    private Ticket _ticket;

    public FAQ() {
    }

    public long getID() {
        return _id;
    }

    public void setID(long id) {
        _id = id;
    }

    public long getCustomerID() {
        return _customerID;
    }

    public void setCustomerID(long customerID) {
        _customerID = customerID;
    }

    public String getQuestion() {
        return _question;
    }

    public void setQuestion(String question) {
        _question = question;
    }

    public String getAnswer() {
        return _answer;
    }

    public void setAnswer(String answer) {
        _answer = answer;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public Ticket getTicket() {
        return _ticket;
    }

    public void setTicket(Ticket ticket) {
        _ticket = ticket;
    }

}
