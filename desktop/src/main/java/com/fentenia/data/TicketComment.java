/*
 * Holds one comment on a ticket: its author, text and date, any attachments, reply mail details
 * and recipient lists, time spent, and an optional status change. XStream reads the annotations
 * when it turns the object into XML. Aliased fields get the short element names shown, fields
 * marked omit are left out, and fields without annotations keep their Java names. Java
 * serialization carries every field, since none is transient.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Ticket comment
 */
@XStreamAlias("comment")
@SuppressWarnings("serial")
public class TicketComment implements Serializable {

    /**
     * Starts at -1 and keeps that value until setID is called.
     */
    @XStreamAlias("id")
    private long _id = -1;
    @XStreamAlias("commenter")
    private User _commenter;
    /**
     * Left out of XStream output, so the ticket link moves only through Java serialization or the
     * setter.
     */
    @XStreamOmitField
    private long _ticketID = -1;
    @XStreamAlias("content")
    private String _content;
    @XStreamOmitField
    private String _summary;
    @XStreamAlias("attachments")
    private ArrayList<Attach> _attaches;
    /**
     * These three have no XStream annotation, so XStream writes them under their own field names.
     */
    private ReplyEmail _replyEmail;
    private List<String> _recipients;
    private List<String> _ccs;
    /**
     * Defaults to true. Like the other omitted flags, it is not written to XML.
     */
    @XStreamOmitField
    private boolean _visible = true;
    @XStreamOmitField
    private boolean _best;
    @XStreamAlias("date")
    private Date _date;
    @XStreamOmitField
    private boolean _sendEmailAsWell;
    /**
     * Written as time-spend and starts at 0.
     */
    @XStreamAlias("time-spend")
    private int _timeSpend = 0;
    /**
     * Starts at -1. It is set through setChangeStatus but read back through getNewStatus.
     */
    private short _changeStatus = -1;
    private String _subject;

    public void setID(long id) {
        _id = id;
    }

    public long getID() {
        return _id;
    }

    public void setCommenter(User user) {
        _commenter = user;
    }

    public User getCommenter() {
        return _commenter;
    }

    public void setTicketID(long ticketID) {
        _ticketID = ticketID;
    }

    public long getTicketID() {
        return _ticketID;
    }

    public void setContent(String content) {
        _content = content;
    }

    public String getContent() {
        return _content;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

    public String getSummary() {
        return _summary;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    public void setAttaches(ArrayList<Attach> attaches) {
        _attaches = attaches;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show in this comment.
     */
    public ArrayList<Attach> getAttaches() {
        return _attaches;
    }

    public void setReplyEmail(ReplyEmail replyEmail) {
        _replyEmail = replyEmail;
    }

    public ReplyEmail getReplyEmail() {
        return _replyEmail;
    }

    public void setRecipients(List<String> recipients) {
        _recipients = recipients;
    }

    public List<String> getRecipients() {
        return _recipients;
    }

    public void setCcs(List<String> ccs) {
        _ccs = ccs;
    }

    public List<String> getCcs() {
        return _ccs;
    }

    public void setBest(boolean best) {
        _best = best;
    }

    public boolean isBest() {
        return _best;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setSendMailAsWell(boolean bSendEmail) {
        _sendEmailAsWell = bSendEmail;
    }

    public boolean sendMailAsWell() {
        return _sendEmailAsWell;
    }

    public void setTimeSpend(int timeSpend) {
        _timeSpend = timeSpend;
    }

    public int getTimeSpend() {
        return _timeSpend;
    }

    public void setChangeStatus(short status) {
        _changeStatus = status;
    }

    /**
     * Returns the value stored by setChangeStatus, or -1 if it was never called.
     */
    public short getNewStatus() {
        return _changeStatus;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getSubject() {
        return _subject;
    }
}
