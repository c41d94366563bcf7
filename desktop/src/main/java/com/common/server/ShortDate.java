/*
 * Wraps a Date so that it orders by the full instant but prints only month and day ("MM-dd" unless
 * replaced). Two dates in different years therefore print alike yet compare unequal.
 */
package com.common.server;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortDate implements Comparable {
    private Date _date;
    private DateFormat _format = new SimpleDateFormat("MM-dd");

    public ShortDate(Date d) {
        _date = d;
    }

    /**
     * Comparing with anything other than a ShortDate throws ClassCastException.
     */
    public int compareTo(Object o) {
        return _date.compareTo(((ShortDate) o)._date);
    }

    @Override
    public String toString() {
        return _format.format(_date);
    }

    public DateFormat getFormat() {
        return _format;
    }

    public void setFormat(SimpleDateFormat format) {
        _format = format;
    }
}
