/*
 * Describes a label that can be put on tickets: a name, a display color and a font size, with an
 * ID and an ordering index. XStream writes the ID, name, color and font, and leaves the index out.
 * Two labels are equal when their IDs match, whatever their other fields hold.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

/**
 * Ticket label
 */
@SuppressWarnings("serial")
public class TicketLabel implements Serializable {

    /**
     * Font size codes stored in _font. A new label starts with FONT_SMALL.
     */
    public static final short FONT_SMALL = 0;
    public static final short FONT_MEDIUM = 1;
    public static final short FONT_LARGE = 2;
    /**
     * Every new label starts with this hex color until setColor changes it.
     */
    public static final String DEFAULT_COLOR = "#000080";
    @XStreamAlias("id")
    private long _id = -1;
    @XStreamOmitField
    private short _index = -1;
    @XStreamAlias("name")
    private String _name;
    @XStreamAlias("color")
    private String _color = DEFAULT_COLOR;
    @XStreamAlias("font")
    private short _font = FONT_SMALL;

    public void setID(long id) {
        _id = id;
    }

    public long getID() {
        return _id;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setColor(String color) {
        _color = color;
    }

    public String getColor() {
        return _color;
    }

    public void setFont(short font) {
        _font = font;
    }

    public short getFont() {
        return _font;
    }

    public void setIndex(short index) {
        _index = index;
    }

    public short getIndex() {
        return _index;
    }

    /**
     * Compares by ID only. A TicketCustomerLabel therefore equals a plain label with the same ID,
     * and two labels still at -1 count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj != null)
                && (obj instanceof TicketLabel)
                && ((TicketLabel) obj).getID() == getID();
    }
}
