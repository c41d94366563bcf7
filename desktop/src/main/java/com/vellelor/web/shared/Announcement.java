/*
 * Holds one announcement's id, title, content, date window, kind and two display flags as a
 * serializable value object, read and written through plain setter and getter pairs with no
 * checks. A new instance has id -1, kind TYPE_ANNOUNCEMENT, is visible to end users and is not a
 * summary.
 */
package com.vellelor.web.shared;

import java.io.Serializable;
import java.util.Date;

public class Announcement implements Serializable {

    /**
     * These are the kind codes that isAnnouncement and isWelcome compare against. setType stores
     * any int, so a value such as 2 makes both tests return false.
     */
    public static final int TYPE_ANNOUNCEMENT = 0;
    public static final int TYPE_WELCOME = 1;

    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    private String title;
    private String content;
    /**
     * from and to are stored as given, null included, and are never compared with each other.
     */
    private Date from;
    private Date to;
    private int type = TYPE_ANNOUNCEMENT;
    private boolean visibleToEndUser = true;
    private boolean summary = false;
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getId() {
        return id;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setFrom(Date from) {
        this.from = from;
    }
    
    public Date getFrom() {
        return from;
    }
    
    public void setTo(Date to) {
        this.to = to;
    }
    
    public Date getTo() {
        return to;
    }
    
    /**
     * Writes the visibleToEndUser flag, which the visibleToEndUser() method reads back.
     */
    public void setVisitToEndUser(boolean visitToEndUser) {
        this.visibleToEndUser = visitToEndUser;
    }
    
    public boolean visibleToEndUser() {
        return this.visibleToEndUser;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isAnnouncement() {
        return this.type == TYPE_ANNOUNCEMENT;
    }

    public boolean isWelcome() {
        return this.type == TYPE_WELCOME;
    }

    public void setSummary(boolean isSummary) {
        this.summary = isSummary;
    }

    public boolean isSummary() {
        return this.summary;
    }
    
}
