package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * An e-mail domain of an organization. Two domains are equal when their names match ignoring
 * case, whatever their ids.
 */
@XStreamAlias("domain")
public class Domain implements Serializable {

    @XStreamAlias("id")
    private long _id = -1;
    @XStreamAlias("name")
    private String _domain;

    public Domain() {
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getDomain() {
        return _domain;
    }

    public void setDomain(String domain) {
        _domain = domain;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Domain)) {
            return false;
        }
        String other = ((Domain) obj).getDomain();
        return _domain == null ? other == null : _domain.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return _domain == null ? 0 : _domain.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return _domain;
    }
}
