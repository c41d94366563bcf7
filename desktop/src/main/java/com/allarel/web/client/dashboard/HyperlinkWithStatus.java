/*
 * Extends Anchor with a string-keyed map for attaching arbitrary values to a link. Values are
 * stored, read and removed by key, and an absent key reads as null.
 */
package com.allarel.web.client.dashboard;

import com.google.gwt.user.client.ui.Anchor;

import java.util.HashMap;

public class HyperlinkWithStatus extends Anchor {
    private HashMap<String, Object> _attributeCollection = new HashMap<String, Object>();

    public void setAttribute(String key, Object value) {
        _attributeCollection.put(key, value);
    }

    public Object getAttirbute(String key) {
        return _attributeCollection.get(key);
    }

    public void removeAttribute(String s) {
        _attributeCollection.remove(s);
    }
}
