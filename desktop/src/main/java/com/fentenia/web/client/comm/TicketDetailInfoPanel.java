/*
 * Renders a ticket's properties as a striped two-column HTML table, and provides static helpers
 * that other panels reuse: HTML escaping and building the ticket link URL. getTemplate goes
 * through the ticket's fields in a fixed order and adds a row only when a value is present. One
 * counter, j, is pre-incremented for each row and passed to getStripeStyle, so row classes
 * alternate no matter which optional rows are skipped. The constructor just sets the built string
 * as the container's HTML.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.data.ModelTicket;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TicketDetailInfoPanel extends HtmlContainer {

    public TicketDetailInfoPanel(Ticket ticket) {
        setHtml(getTemplate(ticket));
    }

    /**
     * Null gives an empty string, so callers can append the result without a null check.
     */
    public static String escapeHtmlSpecialChars(String s) {
        if (s == null)
            return "";

        // The ampersand is replaced first. Otherwise the ampersands of the entities added in later
        // steps would be escaped again.
        s = s.replaceAll("&", "&amp;");
        // The regex \' matches a plain single quote.
        s = s.replaceAll("\\'", "&apos;");
        s = s.replaceAll("\"", "&quot;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        // Brings back escaped line breaks, so "a<br/>b" goes to "a&lt;br/&gt;b" and back to
        // "a<br/>b", while any other tag stays escaped.
        s = s.replaceAll("&lt;br/&gt;", "<br/>");
        return s;
    }

    public static String getTemplate(Ticket ticket) {
        ModelTicket mdTicket = new ModelTicket();
        mdTicket.setTicket(ticket);

        StringBuilder html = new StringBuilder();

        // ticket detail info
        html.append("<div class=\"ticket-detail-panel\">");

        html.append("<div class=\"ticket-detail-body\"><table width=100%>");
        // The row counter, increased before each row. The first row gets index 1 and therefore the
        // d-line class.
        int j = 0;
        if (ticket.getFrom() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().emailFrom()).append("</td><td class=\"vl\">")
                    .append(ticket.getFrom() == null ? "-" : escapeHtmlSpecialChars(ticket.getFrom())).append("</td></tr>");
        }
        List<String> recipients = ticket.getRecipients();
        if (recipients != null && recipients.size() > 0) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl lbl-cstm\">")
                    .append(AppGlobal.getAppConstants().emailTo()).append("</td><td class=\"vl\">");
            html.append("<ul>");
            // Each recipient is trimmed. For the form "Name <addr>" only the text between the
            // angle brackets is kept, so "Help <help@host>" becomes "help@host".
            for (String recipient : recipients) {
                String address = recipient.trim();
                int pos = address.indexOf("<");
                // The check pos > 0 means a value that starts with "<" is kept as it is, brackets
                // included.
                if (pos > 0) {
                    int pos2 = address.indexOf(">", pos + 1);
                    if (pos2 > 0) {
                        address = address.substring(pos + 1, pos2).trim();
                    }

                }
                // Double quotes become single quotes, which escaping then turns into &apos;.
                if (address.contains("\"")) {
                    address = address.replace('"', '\'');
                }
                html.append("<li>")
                        .append("<a href=\"mailto:").append(escapeHtmlSpecialChars(address)).append("\" style=\"text-decoration:none;color:blue\">")
                        .append(escapeHtmlSpecialChars(address)).append("</a></li>");
            }
            html.append("</ul>");
            html.append("</td></tr>");
        }
        List<String> ccs = ticket.getCcs();
        if (ccs != null && ccs.size() > 0) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl lbl-cstm\">")
                    .append("Cc").append("</td><td class=\"vl\">");
            html.append("<ul>");
            // CC entries are escaped as they are, with no angle-bracket extraction as for
            // recipients.
            for (String cc : ccs) {
                html.append("<li>")
                        .append("<a href=\"mailto:").append(escapeHtmlSpecialChars(cc)).append("\" style=\"text-decoration:none;color:blue\">")
                        .append(escapeHtmlSpecialChars(cc)).append("</a></li>");
            }
            html.append("</ul>");
            html.append("</td></tr>");
        }

        if (ticket.getCategory() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().labelCategory()).append("</td><td class=\"vl\">")
                    .append(mdTicket.getCategory()).append("</td></tr>");
        }
        if (ticket.getSubCategory() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().labelSubCategory()).append("</td><td class=\"vl\">")
                    .append(mdTicket.getSubCategory()).append("</td></tr>");
        }
        if (ticket.getGroup() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().group()).append("</td><td class=\"vl\">")
                    .append(ticket.getGroup().getName()).append("</td></tr>");
        }
        if (ticket.getAssignees() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().labelAssignTo()).append("</td><td class=\"vl\">")
                    .append(mdTicket.getAssignees()).append("</td></tr>");
        }
        // Non-ticket items show no status row and, further down, no creator row.
        if (ticket.getMarkAs() != Ticket.MARK_AS_NON_TICKET) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().labelStatus()).append("</td><td class=\"vl\">").append(mdTicket.getStatus())
                    .append("</td></tr>");
        }

        // Priority, creation date and last-modified date rows are always written.
        html.append("<tr class=\"")
                .append(getStripeStyle(++j))
                .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().labelPriority()).append("</td><td class=\"vl\">")
                .append(mdTicket.getPriority()).append("</td></tr>");
        if (ticket.getMarkAs() != Ticket.MARK_AS_NON_TICKET) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().labelCreator()).append("</td><td class=\"vl\">")
                    .append(mdTicket.getCreator()).append("</td></tr>");
        }
        html.append("<tr class=\"")
                .append(getStripeStyle(++j))
                .append("\"><td class=\"lbl\">").append(AppGlobal.getAppConstants().labelCreateDate()).append("</td><td class=\"vl\">")
                .append(mdTicket.getCreateDate()).append("</td></tr>");
        html.append("<tr class=\"")
                .append(getStripeStyle(++j))
                .append("\"><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelLastModifiedDate()).append("</td><td class=\"vl\">")
                .append(mdTicket.getLastModifiedDate()).append("</td></tr>");

        if (ticket.getDueDate() != null)
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().dueDate()).append("</td><td class=\"vl\">")
                    .append(mdTicket.getDueDate()).append("</td></tr>");

        // Custom properties with a null value are skipped. For end users, properties whose
        // attribute is not visible to users are skipped too.
        Map<Long, TicketCustomProperty> customProps = ticket.getCustomProperties();
        if (customProps != null) {
            Set<Map.Entry<Long, TicketCustomProperty>> setMap = customProps.entrySet();
            for (Map.Entry<Long, TicketCustomProperty> entry : setMap) {
                TicketCustomProperty prop = entry.getValue();
                if (prop.getValue() != null) {
                    if (AppGlobal.getCurrentUser().isEndUser()) {
                        if (!prop.getCustomAttribute().isVisibleToUser())
                            continue;
                    }

                    String value = "";
                    // Date values are formatted as year-month-day hour-minute. Any other value
                    // uses String.valueOf, and the result is escaped.
                    if (prop.getValue() instanceof Date) {
                        value = AppGlobal.formatDate((Date) prop.getValue(), AppGlobal.DateFormat.YMD_HM);
                    } else {
                        value = String.valueOf(prop.getValue());
                    }

                    html.append("<tr class=\"")
                            .append(getStripeStyle(++j))
                            .append("\"><td class=\"lbl lbl-cstm\">")
                            .append(prop.getCustomAttribute().getName()).append("</td><td class=\"vl\">")
                            .append(escapeHtmlSpecialChars(value)).append("</td></tr>");
                }
            }
        }

        // Labels are shown as an ordered list of escaped names, and only when there is at least
        // one.
        List<TicketLabel> ticketLabels = ticket.getLabels();
        if (ticketLabels != null && ticketLabels.size() > 0) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl lbl-labels\">").append(AppGlobal.getAppConstants().txtLabel()).append("</td><td class=\"vl\">");
            html.append("<ol>");
            for (TicketLabel label : ticketLabels) {
                html.append("<li><span style=\"color:blue\">").append(escapeHtmlSpecialChars(label.getName())).append("</span></li>");
            }
            html.append("</ol>");
            html.append("</td></tr>");
        }

        // The ticket ID row and the ticket URL row are always written.
        html.append("<tr class=\"")
                .append(getStripeStyle(++j))
                .append("\"><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().ticketId()).append("</td><td class=\"vl\">").append(ticket.getID()).append("</td></tr>");

        html.append("<tr class=\"")
                .append(getStripeStyle(++j))
                .append("\"><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().ticketURL()).append("</td><td class=\"vl\">");
        // The URL is escaped, so the "&" between query parameters becomes "&amp;" in the href,
        // which the browser reads back as "&".
        html.append("<a href=\"").append(escapeHtmlSpecialChars(getTicketUrl(ticket))).append("\" target=\"_blank\">")
                .append(AppGlobal.getAppConstants().viewTicket())
                .append("</a>");
        html.append("</td></tr>");

        if (ticket.getLastModifiedBy() != null) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().labelLastModifiedBy()).append("</td><td class=\"vl\">");
            html.append(ticket.getLastModifiedBy());
            html.append("</td></tr>");
        }

        // The time-spent row appears only when time tracking is on, inside a div with the fixed ID
        // detail_timeSpend.
        if (ClientState.getInstance().timeTrackingEnabled()) {
            html.append("<tr class=\"")
                    .append(getStripeStyle(++j))
                    .append("\"><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().timeSpend()).append("</td><td class=\"vl\">");
            html.append("<div id=\"").append("detail_timeSpend").append("\">").append(mdTicket.getTimeSpend()).append("</div>");
            html.append("</td></tr>");
        }

        html.append("</table></div></div>");
        return html.toString();
    }

    /**
     * The server URL gets one context parameter plus tid. cid wins over c, and c wins over d. With
     * cid "7" and ticket 42 the result is server?cid=7&tid=42.
     */
    public static String getTicketUrl(Ticket ticket) {
        String ticketURL = AppGlobal.getServerURL();
        String cid = AppGlobal.getParameter("cid");
        String cURL = AppGlobal.getParameter("c");
        String domain = AppGlobal.getParameter("d");
        // cid must contain more than whitespace to be used, but c and d only need to be non-null.
        // An empty c therefore still wins over d.
        if (cid != null && cid.trim().length() > 0) {
            ticketURL = ticketURL + "?cid=" + cid + "&" + "tid" + "=" + ticket.getID();
        } else if (cURL != null) {
            ticketURL = ticketURL + "?c=" + cURL + "&" + "tid" + "=" + ticket.getID();
        } else if (domain != null) {
            ticketURL = ticketURL + "?d=" + domain + "&" + "tid" + "=" + ticket.getID();
        } else {
            ticketURL = ticketURL + "?tid=" + ticket.getID();
        }
        return ticketURL;
    }

    /**
     * Odd row indexes give "d-line" and even ones give "s-line".
     */
    private static String getStripeStyle(int rowIndex) {
        return rowIndex % 2 == 0 ? "s-line" : "d-line";
    }
}
