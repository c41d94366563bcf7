package com.vellelor.web.shared;

import java.io.Serializable;

/**
 * A visible knowledge-base entry as shown on the public portal. readMore tells the page to link
 * to the full answer instead of showing the answer text in place.
 */
public class PublicFAQ implements Serializable {

    private long id = -1;
    private long customerId = -1;
    private String question;
    private String answer;
    private boolean readMore;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public void setReadMore(boolean readMore) {
        this.readMore = readMore;
    }

    public boolean isReadMore() {
        return readMore;
    }
}
