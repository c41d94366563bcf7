/*
 * Wraps an Alert as a grid model with its timestamp, its device name as source, and its comments
 * HTML-escaped before each newline becomes a br tag, so the text shows literally while keeping its
 * line breaks.
 */
package com.allarel.web.client.alert;

import com.allarel.alert.Alert;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public class AlertModel extends BaseModel {
    private Alert _alert;

    public static final String COMMENTS = "comments";

    public static final String TIMESTAMP = "timestamp";

    public static final String SOURCE = "source";

    public AlertModel(Alert alert) {
        _alert = alert;

        set(TIMESTAMP, alert.getTimestamp());
        set(SOURCE, alert.getDeviceName());
        set(COMMENTS, SafeHtmlUtils.htmlEscape(alert.getComments()).replaceAll("\n","<br>"));
    }

    public Alert getAlert() {
        return _alert;
    }
}
