/*
 * Builds the top detail block of a ticket as one HTML string: a title bar with the creator and
 * creation date, a left column with the creator's name, mail link, photo and profile summary, and
 * a right column with the description in an iframe and links to attachments. The constructor first
 * writes empty div placeholders, then calls setHtml, and only after that adds GWT widgets into
 * those placeholders by selector, so this order must be kept. The maximize, forward, reply and
 * ticket-count actions are passed to abstract methods that a subclass supplies. The ticket count
 * is filled in later by an asynchronous user-service call.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.Attach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelUser;

import java.util.List;

public abstract class TicketDetailBasicPanel extends HtmlContainer {

    /**
     * Expects a ticket with a non-null creator, because the title bar reads
     * ticket.getCreator().getName() without a check.
     */
    public TicketDetailBasicPanel(final Ticket ticket) {
        setStyleName("base-panel");

        // The ModelTicket gives the formatted creator label and creation date. The ModelUser gives
        // the profile rows in thumbHtml and the user ID for the count request.
        final ModelTicket model = new ModelTicket();
        model.setTicket(ticket);

        final ModelUser md = new ModelUser();
        md.setUser(ticket.getCreator());

        StringBuilder html = new StringBuilder();

        // ticketBasicTitle
        html.append("<div class=\"ticket-detail-top\">");
        // A null creator label becomes an empty string, so the template substitution below always
        // gets a string.
        String by = model.getCreator();
        if (by == null)
            by = "";

        // The localized "requested by" text holds an _XXX_ marker, and the escaped creator label
        // is put in its place.
        String createBy = AppGlobal.getAppConstants().requestedBy().replaceAll("_XXX_", TicketDetailInfoPanel.escapeHtmlSpecialChars(by));
        // These placeholder IDs include the ticket ID, so two panels on one page get different
        // targets for the add calls after setHtml.
        String forwardID = "forward_" + ticket.getID();
        String changeCreatorID = "change_creator_" + ticket.getID();
        String replyID = "reply_" + ticket.getID();
        String maxViewId = "max_" + ticket.getID();
        html.append("<div class=\"ticket-basic-title\"><div class=\"txt-basic-title\">" + "<span class=\"user\">")
                .append(TicketDetailInfoPanel.escapeHtmlSpecialChars(ticket.getCreator().getName()))
                .append("&nbsp;:</span>&nbsp;")
                .append(createBy)
                .append("&nbsp;")
                .append("-").append(model.getCreateDate()).append("&nbsp;</div>")
                .append("<div id=\"").append(maxViewId).append("\" class=\"lnk-action-maximize\"></div>").append("<div id=\"").append(
                replyID);
        html.append("\" class=\"lnk-action2\"></div>");
        html.append("<div id=\"").append(forwardID).append("\" class=\"lnk-action2\"></div>").append("<div id=\"");
        html.append(changeCreatorID).append("\" class=\"lnk-action2 lnk-action-change\"></div>")
                .append("<div class=\"clearer\"></div>")
                .append("</div>");

        html.append("<table width=100% class=\"tb-ticket-basic\"><tr><td style=\"width:120px\" align=center valign=top ");
        html.append("class=\"td-creator-box\">");
        // The photo placeholder ID comes from the current time in milliseconds, not from the
        // ticket ID.
        final String photoID = "creator_" + System.currentTimeMillis();
        html.append("<div id=\"").append(photoID).append("\"></div>");

        String userName = null;
        // A non-ticket item shows its sender address. Otherwise the creator name is cut at the
        // first "@", so "support@host" shows as "support".
        if (ticket.isNonTicket()) {
            userName = ticket.getFrom();
        } else {
            userName = ticket.getCreator().getName().split("@")[0];
        }
        // Names longer than 16 characters are cut to 13 characters plus "...". A 20-character name
        // therefore becomes exactly 16 characters.
        if (userName != null && userName.length() > 16) {
            userName = userName.substring(0, 13) + "...";
        }
        // Escaping runs after truncation, so an entity such as &amp; is never cut in half.
        if (userName != null) {
            userName = TicketDetailInfoPanel.escapeHtmlSpecialChars(userName);
        }

        // A mailto link is shown only when the creator has a primary email. The escaped address is
        // used in both the title attribute and the href.
        String creatorEmail = null;
        if (ticket.getCreator() != null) {
            creatorEmail = ticket.getCreator().getPrimaryEmail() == null ? null : ticket.getCreator().getPrimaryEmail().getEmail();
            if (creatorEmail != null) {
                creatorEmail = TicketDetailInfoPanel.escapeHtmlSpecialChars(creatorEmail);
            }
        }
        if (creatorEmail != null) {
            html.append("<div><a title=\"").append(creatorEmail).append("\" href=\"mailto:").append(creatorEmail).append("\">").append(userName)
                    .append("</a></div>");
        } else {
            html.append("<div>").append(userName).append("</div>");
        }

        html.append(thumbHtml(md));
        html.append("</td><td>");

        // The description is not inlined. It is loaded from TicketServlet by ticket ID inside an
        // iframe, whose onload calls a resizeIframe function on the host page.
        String descriptionUrl =
                AppGlobal.getBaseURL() + "TicketServlet.hd?type=ticket&id=" + ticket.getID();

        html.append("<div class=\"ticket-detail-item-cont ticket-detail-description\">")
                .append("<iframe frameborder=0 style=\"border:none;width:100%;height:300;\"")
                .append(" onload=\"javascript:resizeIframe(this);\"")
                .append(" src=\"")
                .append(descriptionUrl)
                .append("\"></iframe>")
                .append("</div>");

        //ticket attaches
        List<Attach> attaches = ticket.getAttaches();
        // The heading appears for any non-null list, even an empty one. The "download all" link
        // appears only when there are two or more attachments.
        if (attaches != null) {
            html.append("<div><div class=\"txt-attaches\">").append(AppGlobal.getAppConstants().txtAttaches())
                    .append("</div>");
            if (attaches.size() > 1) {
                html.append("<div class=\"lnk-download-all\"><a href=\"").append(AppGlobal.getBaseURL())
                        .append("AttachServlet.hd?ticketID=")
                        .append(ticket.getID())
                        .append("&attachType=ticket&download=all")
                        .append("\" target=\"_blank\">")
                        .append(AppGlobal.getAppConstants().downloadAll())
                        .append("</a></div>");
            }
            html.append("<div class=\"clear\"></div></div>");
            // Each attachment links to AttachServlet by its own ID. Its label is the display name,
            // or the stored name when there is none, and it is escaped.
            for (Attach attach : attaches) {
                html.append("<div class=\"ticket-detail-item-cont\"><a href=\"").append(AppGlobal.getBaseURL())
                        .append("AttachServlet.hd?attachID=")
                        .append(attach.getID())
                        .append("&attachType=ticket")
                        .append("\" target=\"_blank\">")
                        .append(TicketDetailInfoPanel.escapeHtmlSpecialChars(
                                attach.getDisplayName() == null ? attach.getName() : attach.getDisplayName()))
                        .append("</a></div>");
            }
        }

        html.append("</td></tr></table>");
        html.append("<div class=\"ticket-basic-bottom\"></div>");
        html.append("</div>");

        // Must run before the add calls below, because their "div#..." selectors find elements in
        // this markup.
        setHtml(html.toString());

        // The maximize link is added for every user, including end users.
        Anchor lnkMax = new Anchor("<span class=\"c\"></span>", true);
        lnkMax.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent clickEvent) {
                maxView(ticket);
            }
        });
        add(lnkMax, "div#" + maxViewId);

        // End users get neither forward nor reply. Reply is also left out when the ticket is
        // closed.
        if (!AppGlobal.getCurrentUser().isEndUser()) {
            Anchor lnkForward = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().forward() + "</span>", true);
            lnkForward.setStyleName("lnk-action lnk-action-forward");
            lnkForward.addClickHandler(new ClickHandler() {

                public void onClick(ClickEvent clickEvent) {
                    // Forward and reply both pass the ticket description as the starting content,
                    // and only the mode differs.
                    replyTicket(ReplyTicketPanel.Mode.FORWARD, ticket.getDescription());
                }
            });
            add(lnkForward, "div#" + forwardID);

            if (ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED) {
                Anchor lnkReply = new Anchor("<span class=\"c\">" + AppGlobal.getAppConstants().labelReply() + "</span>", true);
                lnkReply.setStyleName("lnk-action lnk-action-forward");
                lnkReply.addClickHandler(new ClickHandler() {

                    public void onClick(ClickEvent clickEvent) {
                        replyTicket(ReplyTicketPanel.Mode.REPLY, ticket.getDescription());
                    }
                });
                add(lnkReply, "div#" + replyID);
            }
        }

        Image img = new Image();

        // A creator with no photo gets the default 80px user image. A stored photo name is
        // resolved under ./data/.
        String photo = (ticket.getCreator() == null ? null : ticket.getCreator().getPhoto());
        if (photo == null) {
            photo = "./img/hd/user_80.png";
        } else {
            photo = "./data/" + photo;
        }
        img.setUrl(photo);

        LayoutContainer photoContainer = new LayoutContainer();
        photoContainer.add(img);
        add(photoContainer, "#" + photoID);

        // Started last, so the lnk-user-ticket-num placeholder from thumbHtml already exists when
        // the callback adds the link.
        initThumbView(md);
    }

    /**
     * Returns the creator summary shown under the name: an empty slot for the ticket-count link,
     * an optional organization row, the register date, and an optional last-login row.
     */
    private StringBuilder thumbHtml(final ModelUser user) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder
                .append("<hr style=\"height:1px;border:none;border-top:1px dashed #75AF2D;\"><div class=\"creator-thumb-panel\">");
        strBuilder.append("<div class=\"row\">")
                .append(
                        "<div class=\"value\" id=\"lnk-user-ticket-num\"></div>"
                )
                .append("<div class=\"clear\"></div>")
                .append("</div>");

        // The organization row is added only when the value is non-null and not just whitespace.
        if (user.getOrganizations() != null && user.getOrganizations().trim().length() > 0) {
            strBuilder.append("<div class=\"row\">")
                    .append("<div class=\"label\">" + AppGlobal.getAppConstants().labelOrganization() + ":</div>")
                    .append("<div class=\"value\"><p>").append(TicketDetailInfoPanel.escapeHtmlSpecialChars(user.getOrganizations())).append("</div></p>")
                    .append("<div class=\"clear\"></div>")
                    .append("</div>");

        }
        strBuilder.append("<div class=\"row\">")
                .append("<div class=\"label\">" + AppGlobal.getAppConstants().labelRegisterDate() + ":</div>")
                .append("<div class=\"value\">").append(user.getRegisterDate()).append("</div>")
                .append("<div class=\"clear\"></div>")
                .append("</div>");

        String lastLogin = user.getLastLogin();
        // The model gives "-" when there is no last login, and that row is then left out.
        if (!"-".equals(lastLogin)) {
            strBuilder.append("<div class=\"row\">")
                    .append("<div class=\"label\">" + AppGlobal.getAppConstants().lastLogin() + ":</div>")
                    .append("<div class=\"value\">").append(user.getLastLogin()).append("</div>")
                    .append("<div class=\"clear\"></div>")
                    .append("</div>");
        }

        strBuilder.append("</div>");
        return strBuilder;
    }

    protected int getFrameHeight() {
        return 800;
    }

    private void initThumbView(final ModelUser mdUser) {
        // Asks the user service how many tickets this creator has. A failure goes to the app-wide
        // request error handler.
        ServiceProvider.getInstance().getUserService().getNumTickets(mdUser.getUser().getId(), new LogoutCallback<String>() {

            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String count) {
                // A non-null count is wrapped in a black label span and a blue underlined value
                // span, so "5" shows as the numTickets label, then " : 5".
                if (count != null) {
                    count = "<span style=\"color:black;text-decoration:none;cursor:pointer\">" + AppGlobal.getAppConstants().numTickets() +
                            "</span> : " + "<span style=\"color:blue;text-decoration:underline;cursor:pointer\">" + count
                            + "</span>";
                }

                Anchor lnk = new Anchor(count, true);
                lnk.setStyleName("lnk-ticket-count");
                // Written with TicketDetailBasicPanel.this because the code runs inside the
                // anonymous callback. The target is the fixed-ID div written by thumbHtml.
                TicketDetailBasicPanel.this.add(lnk, "div#lnk-user-ticket-num");
                lnk.addClickHandler(new ClickHandler() {

                    public void onClick(ClickEvent event) {
                        clickOnNumTickets(mdUser.getUser());
                    }
                });
            }
        });
    }

    /**
     * Called when the ticket-count link is clicked, with the creator's User.
     */
    protected abstract void clickOnNumTickets(User user);

    /**
     * Called when the maximize link is clicked.
     */
    protected abstract void maxView(Ticket ticket);

    /**
     * Called by the forward and reply links, with the mode and the ticket description.
     */
    protected abstract void replyTicket(ReplyTicketPanel.Mode mode, String content);
}
