package com.fentenia.data;

import java.io.Serializable;

/**
 * One e-mail notification: subject and content templates and the recipient (User.REQUESTER, User.ASSIGNEE or a given user).
 */
public class EmailNotification implements Serializable {

    private String _subject;
    private String _content;
    private User _to;
    private boolean _checkInWorkTime;
    private boolean _appendValidationUrlIfNoValidated;

    public EmailNotification() {
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        _content = content;
    }

    public User getTo() {
        return _to;
    }

    public void setTo(User to) {
        _to = to;
    }

    public boolean isCheckInWorkTime() {
        return _checkInWorkTime;
    }

    public void setCheckInWorkTime(boolean checkInWorkTime) {
        _checkInWorkTime = checkInWorkTime;
    }

    public boolean isAppendValidationUrlIfNoValidated() {
        return _appendValidationUrlIfNoValidated;
    }

    public void setAppendValidationUrlIfNoValidated(boolean appendValidationUrlIfNoValidated) {
        _appendValidationUrlIfNoValidated = appendValidationUrlIfNoValidated;
    }

}
