package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored file: the name is its path under the data directory, the display name the file name
 * shown to users. Type 1 marks an image embedded in the text rather than a listed attachment.
 */
public class Attach implements Serializable {

    @XStreamAlias("id")
    private long _id = -1;
    @XStreamAlias("name")
    private String _name;
    @XStreamAlias("display-name")
    private String _displayName;
    @XStreamAlias("upload-date")
    private Date _uploadDate;
    @XStreamAlias("type")
    private int _type;

    public Attach() {
    }

    public long getID() {
        return _id;
    }

    public void setID(long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public Date getUploadDate() {
        return _uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        _uploadDate = uploadDate;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }
}
