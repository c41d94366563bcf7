/*
 * Wraps an event bean as a GXT model, copying its fields into named properties for display.
 * Source, log and message are HTML-encoded, while level may carry font markup, so only the level
 * renders styled in an HTML view.
 */
package com.allarel.web.client;

import com.allarel.files.WinEventBean;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.util.Format;

public class WinEventModel extends BaseModel {
    private WinEventBean _winEventBean = new WinEventBean();

    public WinEventModel(WinEventBean winEventBean) {
        _winEventBean = winEventBean;
        set("level", getLevelText(_winEventBean.getEventType()));
        set("time", _winEventBean.getDate());
        set("source", Format.htmlEncode(_winEventBean.getSourceName()));
        set("eventid", _winEventBean.getEventCode());
        set("log", Format.htmlEncode(_winEventBean.getLog()));
        set("message",Format.htmlEncode(_winEventBean.getMessage()));
    }

    /**
     * Type 1 gives a red error label, 2 a blue warning, 0 or 3 plain information, 4 and 5 the
     * security audit results, and any other value its number, so 7 yields 7.
     */
    private static String getLevelText(int type) {
        if (type == 1) {
            return "<font color='red'><b>" + AppGlobal.getConstants().error() + "</b></font>";
        } else if (type == 2) {
            return "<font color='blue'><b>" + AppGlobal.getConstants().warning() + "</b></font>";
        } else if (type == 3 || type == 0) {
            return AppGlobal.getConstants().information();
        } else if (type == 4) {
            return "Security Audit Success";
        } else if (type == 5) {
            return "Security Audit Failure";
        } else {
            return "" + type;
        }
    }

    public WinEventBean getWinEventBean() {
        return _winEventBean;
    }
}
