/*
 * Shows one help-desk ticket as a panel. The panel has a subject header with tooltip popups for
 * the ticket's properties and link, an info block that switches between a summary line and a full
 * detail view, and the ticket's comments loaded from the ticket service. refreshContent rebuilds
 * everything for a given ticket, and it runs again when a comment is removed. Comments arrive
 * asynchronously and are added beneath the info block. An action bar built in the constructor, and
 * each comment panel, forward their clicks to methods here, several of which are empty protected
 * hooks for subclasses. Reply, time-spent and maximized views open in tabs or dialogs, and
 * successful server actions end in updateTicketCallback.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.Template;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.tips.ToolTipConfig;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TimeSpent;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelComment;
import com.fentenia.web.client.data.ModelTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ticket view container; the constructor only sets up the scrolling panel and the action bar, and
 * nothing ticket-specific appears until refreshContent is called.
 */
public class TicketDetailPanel extends ContentPanel {
    /**
     * Built once in the constructor and reused across tickets; refreshContent asks it to rebuild
     * its actions for the current ticket and view mode.
     */
    protected TicketActionBar _actionsBar;

    /**
     * Rebuilds the view from scratch: clears the children, drops the lazily built detail panel and
     * the user numbering, then adds the header, the info block and an empty comments panel that
     * the comment request fills later. With a null ticket the panel is left empty and the action
     * bar is not rebuilt.
     */
    public void refreshContent(final Ticket ticket, boolean fullView) {
        _ticket = ticket;
        // Cleared so the next expand builds a fresh detail panel for this ticket instead of
        // toggling the previous ticket's one.
        _ticketBasicPanel = null;
        this.fullView = fullView;
        // A new map for each ticket; the summary panel puts the creator at 0, and comment loading
        // numbers the other commenters from 1.
        user2index = new HashMap<Long, Integer>();

        UIUtils.log("To remove all components...ticket: " + ticket);

        // Runs before the null check, so passing null still clears the old ticket's content.
        this.removeAll();

        if(ticket == null) return;

        // Stores the shown ticket's id under "ticket"; the constructor seeds 0 for the state with
        // no ticket.
        setData("ticket", ticket.getID());

        StringBuilder html = new StringBuilder();
        // Element ids carry the ticket id so the widgets added below can be placed by selector;
        // for ticket 42 they are s_info_42 and url_42.
        String infoID = "s_info_" + ticket.getID();
        String urlID = "url_" + ticket.getID();
        // The subject is HTML-escaped because it is ticket text; String.valueOf turns a null
        // subject into the text "null" instead of failing.
        html.append("<div class=\"ticket-subject-c\">")
                .append("<div class=\"ticket-subject\"><span>")
                .append(SafeHtmlUtils.htmlEscape(String.valueOf(ticket.getSubject())))
                .append("</span>")
                .append("<span id=\"").append(infoID).append("\" class=\"ticket-properties\"></span></div>")
                .append("<div id=\"").append(urlID).append("\" class=\"ticket-url\"></div>")
                .append("<div class=\"clearer\"></div>")
                .append("</div>");

        HtmlContainer c = new HtmlContainer(html.toString());
        // The link returns false on click so the page does not jump to "#"; the properties
        // themselves appear only in its tooltip.
        Html el = new Html("<a href=\"#\" onClick=\"return false;\">" + AppGlobal.getAppConstants().ticketProperties() + "</a>");
        el.setTagName("span");
        ToolTipConfig config = new ToolTipConfig();
        config.setTitle(AppGlobal.getAppConstants().ticketProperties());
        config.setMouseOffset(new int[] {0,0});
        config.setAnchor("left");
        // The tooltip body is a template built from the ticket at this moment, so later changes to
        // the ticket appear only after another refreshContent.
        config.setTemplate(new Template(TicketDetailInfoPanel.getTemplate(ticket)));
        config.setCloseable(true);
        config.setHideDelay(0);
        config.setMaxWidth(560);
        el.setToolTip(config);
        // The selector matches the span written above with the same id, which puts the properties
        // link inside the subject line.
        c.add(el, "span#" + infoID);

        final Html elURL = new Html(AppGlobal.getAppConstants().ticketId() + ": <a href=\"#\" onClick=\"return false;\">" + ticket.getID() + "</a>");
        config = new ToolTipConfig();
        config.setTitle(AppGlobal.getAppConstants().ticketURL());
        config.setAnchor("right");
        // The link sits in a text input that selects its whole contents on focus, so it can be
        // copied in one step.
        config.setTemplate(new Template("<div class=\"url-field\"><input type=\"text\" onFocus=\"this.select();\"  value=\"" + TicketDetailInfoPanel.getTicketUrl(ticket) +"\"></div>"));
        config.setCloseable(true);
        config.setMouseOffset(new int[] {0,0});
        config.setMaxWidth(560);
        elURL.setToolTip(config);
        c.add(elURL, "div#" + urlID);

        elURL.setToolTip(config);

        this.add(c);

        _commentsPanel = new ContentPanel();
        _commentsPanel.setLayoutOnChange(true);
        _commentsPanel.setId("ticket-comments");
        _commentsPanel.setHeaderVisible(false);
        _commentsPanel.setBorders(false);
        _commentsPanel.setBodyBorder(false);

        // A single-column table with a fixed table style gives each comment box one full-width
        // row; layoutOnChange lays the panel out again as comments are appended.
        TableLayout l = new TableLayout(1);
        l.setWidth("100%");
        l.setTableStyle("table-layout:fixed");
        _commentsPanel.setLayout(l);

        this.add(_commentsPanel);
        // The info block goes in as the first item, ahead of the comments the callback adds later;
        // expandAllComments passes over it because it is neither comment type.
        _commentsPanel.add(this.getTicketInfoPanel(ticket));

        // Must come after _commentsPanel and _ticket are assigned, because the callback compares
        // against those fields to drop stale responses.
        initTicketComments(ticket);

        _actionsBar.createActionsBar(_ticket, fullView);
        layout();
    }

    /**
     * Empty hook reached from the detail panel's ticket-count link; subclasses supply the
     * behaviour.
     */
    protected void clickOnNumTickets(User creator) {

    }

    public Ticket getTicket() {
        return _ticket;
    }

    /**
     * Builds the framed info block in its collapsed style, showing only the summary line; the full
     * detail panel is added on the first expand.
     */
    private LayoutContainer getTicketInfoPanel(final Ticket ticket) {
        ModelTicket mdTicket = new ModelTicket();
        mdTicket.setTicket(ticket);

        _ticketDetailContentPanel = new ContentPanel();
        _ticketDetailContentPanel.setLayoutOnChange(true);
        _ticketDetailContentPanel.setId("ticket-detail");
        _ticketDetailContentPanel.setStyleName("ticket-detail ticket-detail-collapsed");
        _ticketDetailContentPanel.setHeaderVisible(false);
        _ticketDetailContentPanel.setBorders(false);
        _ticketDetailContentPanel.setBodyBorder(false);

        _ticketInfoPanel = new LayoutContainer();
        _ticketInfoPanel.setLayoutOnChange(true);

        // Sinking the click event lets the container receive DOM clicks for the listener below.
        _ticketInfoPanel.sinkEvents(Events.OnClick.getEventCode());

        _ticketInfoPanel.addListener(Events.OnClick, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                // Both the target and its parent are checked because the click can land on an
                // inner element; for example, a click on the user-name span has a parent with
                // class txt-basic-title, so it toggles the block.
                String cls = componentEvent.getTarget().getClassName();
                String pClass = componentEvent.getTarget().getParentElement().getClassName();

                if("ticket-basic-title".equals(cls) || "ticket-basic-title".equals(pClass)
                        || "txt-basic-title".equals(cls) || "txt-basic-title".equals(pClass)) {
                    expandTicketBasicPanel();
                }
            }
        });

        _ticketInfoPanel.add(this.createBasicSummaryPanel(ticket));
        _ticketDetailContentPanel.add(new RoundCornerBox(_ticketInfoPanel));

        return _ticketDetailContentPanel;
    }

    /**
     * Expands all contents
     */
    public void expandAll() {
        // expandTicketBasicPanel toggles rather than only opening, so it is called only while the
        // block is not shown.
        if(!expanded()) {
            expandTicketBasicPanel();
        }

        expandAllComments();
    }

    /**
     * Collapses all contents
     */
    public void collapseAll() {
        // Calling the toggle while the block is expanded is what collapses it.
        if(expanded()) {
            expandTicketBasicPanel();
        }

        collapseAllComments();
    }

    /**
     * False before the detail panel exists, which is the state right after refreshContent.
     */
    private boolean expanded() {
        return _ticketBasicPanel != null && _ticketBasicPanel.isVisible();
    }

    /**
     * Comment items can be direct children or wrapped in a RoundCornerBox, which is how the loader
     * adds them; any other child, such as the info block, is left alone.
     */
    private void expandAllComments() {
        List<Component> l = _commentsPanel.getItems();
        for(Component c : l) {
            if(c instanceof TicketCommentItemPanel) {
                ((TicketCommentItemPanel)c).expand();
            } else if(c instanceof RoundCornerBox) {
                Component component = ((RoundCornerBox)c).getComponent();
                if(component instanceof TicketCommentItemPanel) {
                    ((TicketCommentItemPanel)component).expand();
                }
            }
        }
    }

    private void collapseAllComments() {
        List<Component> l = _commentsPanel.getItems();
        for(Component c : l) {
            if(c instanceof TicketCommentItemPanel) {
                ((TicketCommentItemPanel)c).collapse();
            } else if(c instanceof RoundCornerBox) {
                Component component = ((RoundCornerBox)c).getComponent();
                if(component instanceof TicketCommentItemPanel) {
                    ((TicketCommentItemPanel)component).collapse();
                }
            }
        }
    }

    /**
     * True only after the comment loader found no comments; the ticket detail then stays open, and
     * the expand toggles do nothing.
     */
    public boolean alwaysExpand() {
        return "true".equals(getData("expand"));
    }

    /**
     * The first call after refreshContent builds the detail panel from the current ticket, hides
     * the summary and marks the block expanded. Later calls switch between detail and summary
     * according to the style class, unless alwaysExpand is set. expandAll and collapseAll rely on
     * this toggle.
     */
    private void expandTicketBasicPanel() {
        if(_ticketBasicPanel == null) {
            _ticketInfoPanel.add(this.createBasicInfoPanel(null));
            _ticketBasicSummaryPanel.hide();
            _ticketDetailContentPanel.removeStyleName("ticket-detail-collapsed");
            _ticketDetailContentPanel.addStyleName("ticket-detail-expanded");
        } else {
            if(alwaysExpand()) return;

            String cls = _ticketDetailContentPanel.getStyleName();
            if(cls.contains("ticket-detail-expanded")) {
                _ticketDetailContentPanel.removeStyleName("ticket-detail-expanded");
                _ticketDetailContentPanel.addStyleName("ticket-detail-collapsed");
                _ticketBasicPanel.hide();
                _ticketBasicSummaryPanel.show();
            } else {
                _ticketDetailContentPanel.removeStyleName("ticket-detail-collapsed");
                _ticketDetailContentPanel.addStyleName("ticket-detail-expanded");
                _ticketBasicPanel.show();
                _ticketBasicSummaryPanel.hide();
            }
        }
    }

    /**
     * Builds the summary row with the creator, subject, creation date and a maximize link. It also
     * registers the creator as index 0, which runs inside refreshContent, before any comment
     * callback numbers the other users.
     */
    private LayoutContainer createBasicSummaryPanel(final Ticket ticket) {
        _ticketBasicSummaryPanel = new LayoutContainer();
        String maxID = "s_max_" + ticket.getID();

        StringBuilder html = new StringBuilder();
        user2index.put(ticket.getCreator().getId(), 0);

        html.append("<div class=\"ticket-basic-title\"><div class=\"txt-basic-title\">")
            .append("<span class=\"user\">").append(SafeHtmlUtils.htmlEscape(String.valueOf(ticket.getCreator().getName()))).append("&nbsp;:</span>&nbsp;")
            .append(SafeHtmlUtils.htmlEscape(String.valueOf(ticket.getSubject())))
            .append("&nbsp;</div>")
            .append("<div id=\"").append(maxID).append("\" class=\"lnk-action-maximize\"></div>")
            .append("<span class=\"date\">").append(AppGlobal.formatDate(ticket.getCreateDate(), AppGlobal.DateFormat.YMD_HM)).append("</span>")
            .append("<div class=\"clearer\"></div></div>");
        HtmlContainer c = new HtmlContainer(html.toString());

        // The anchor content is HTML; clicking it opens the full ticket dialog.
        Anchor lnkMax = new Anchor("<span class=\"c\"></span>", true);
        lnkMax.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                maxViewTicket(ticket);
            }
        });
        c.add(lnkMax, "div#" + maxID);

        _ticketBasicSummaryPanel.add(c);
        return _ticketBasicSummaryPanel;
    }

    /**
     * A null argument means the ticket currently shown. The anonymous subclass routes the detail
     * panel's links back into this panel, and replies started there never carry a comment.
     */
    private TicketDetailBasicPanel createBasicInfoPanel(Ticket ticket) {
        if(ticket == null) ticket = _ticket;
        _ticketBasicPanel = new TicketDetailBasicPanel(ticket) {
            protected void clickOnNumTickets(User user) {
                TicketDetailPanel.this.clickOnNumTickets(user);
            }

            @Override
            protected void maxView(Ticket ticket) {
                TicketDetailPanel.this.maxViewTicket(ticket);
            }

            @Override
            protected void replyTicket(ReplyTicketPanel.Mode mode, String defaultText) {
                TicketDetailPanel.this.replyTicket(mode, defaultText, null);
            }
        };

        return _ticketBasicPanel;
    }

    /**
     * Loads comments asynchronously. A callback that returns after another refreshContent is
     * ignored, so it does not fill the newer panel with the older ticket's comments.
     */
    private void initTicketComments(final Ticket ticket) {
        // Captured so the callback can tell whether refreshContent has since replaced the panel.
        final ContentPanel commentsPanel = _commentsPanel;
        ServiceProvider.getInstance().getTicketService().getAllTicketComments(ticket.getID(), new LogoutCallback<ArrayList<ModelComment>>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(ArrayList<ModelComment> modelComments) {
                if(commentsPanel != _commentsPanel || ticket != _ticket) return;
                // A null or empty list opens the ticket detail and pins it open; otherwise the
                // flag is set to false so the toggles work.
                if(modelComments != null && modelComments.size() > 0) {
                    setData("expand", "false");

                    int index = 1;
                    // Computed once and passed to every comment panel built below.
                    boolean isClosed = ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED;

                    int n = modelComments.size();
                    for(int i = 0; i < n; i++) {
                        // Holds the commenter's user id. Users are numbered in the order of their
                        // first comment: with creator A and comments by B, A, C, B gets 1, A keeps
                        // 0 and C gets 2.
                        Long commentId = modelComments.get(i).getTicketComment().getCommenter().getId();
                        if(user2index.get(commentId) == null) {
                            user2index.put(commentId,index++);
                        }

                        // Every comment except the final one in the list is built with third
                        // argument true and placed in a box styled collapsed; the final one gets
                        // false and a box styled expanded.
                        if(i < n -1) {
                            TicketCommentItemPanel cp = new TicketCommentItemPanel(modelComments.get(i), user2index.get(commentId), true, false, isClosed) {
                                @Override
                                protected void viewAndModifyTimeSpend(Anchor lnk, TicketComment comment) {
                                    TicketDetailPanel.this.viewAndModifyTimeSpend(lnk, comment);
                                }

                                @Override
                                protected void replyTicket(ReplyTicketPanel.Mode mode, String defaultText,
                                                           TicketComment comment) {
                                    TicketDetailPanel.this.replyTicket(mode, defaultText,comment);
                                }

                                @Override
                                protected void maxView(ModelComment model) {
                                    TicketDetailPanel.this.maxViewComment(model);
                                }

                                @Override
                                protected void handleRemoveComment() {
                                    // Removes the enclosing box at once, then rebuilds the whole
                                    // view so the numbering and expand state are recomputed from a
                                    // fresh server list.
                                    getParent().removeFromParent();
                                    refreshContent(_ticket, fullView);
                                }

                                protected void expandCallback() {
                                    // This style pair mirrors the class set on the box when it was
                                    // added, keeping them in step; only these earlier items also
                                    // lay out the comments panel again after expanding.
                                    getParent().getParent().addStyleName("x-round-box-expanded");
                                    getParent().getParent().removeStyleName("x-round-box-collapsed");
                                    _commentsPanel.layout(true);
                                }

                                protected void collapseCallback() {
                                    getParent().getParent().addStyleName("x-round-box-collapsed");
                                    getParent().getParent().removeStyleName("x-round-box-expanded");
                                }
                            };
                            RoundCornerBox box = new RoundCornerBox(cp);
                            box.addStyleName("x-round-box-collapsed");
                            _commentsPanel.add(box);
                        } else {
                            TicketCommentItemPanel cp = new TicketCommentItemPanel(modelComments.get(i), user2index.get(commentId), false, false, isClosed) {
                                @Override
                                protected void viewAndModifyTimeSpend(Anchor lnk, TicketComment comment) {
                                    TicketDetailPanel.this.viewAndModifyTimeSpend(lnk, comment);
                                }

                                @Override
                                protected void replyTicket(ReplyTicketPanel.Mode mode, String defaultText,
                                                           TicketComment comment) {
                                    TicketDetailPanel.this.replyTicket(mode, defaultText, comment);
                                }

                                @Override
                                protected void maxView(ModelComment model) {
                                    TicketDetailPanel.this.maxViewComment(model);
                                }

                                @Override
                                protected void handleRemoveComment() {
                                    getParent().removeFromParent();
                                    refreshContent(_ticket, fullView);
                                }

                                // Unlike the earlier items, this one does not lay out the comments
                                // panel again after expanding.
                                protected void expandCallback() {
                                    getParent().getParent().addStyleName("x-round-box-expanded");
                                    getParent().getParent().removeStyleName("x-round-box-collapsed");
                                }

                                protected void collapseCallback() {
                                    getParent().getParent().addStyleName("x-round-box-collapsed");
                                    getParent().getParent().removeStyleName("x-round-box-expanded");
                                }
                            };
                            RoundCornerBox box = new RoundCornerBox(cp);
                            box.addStyleName("x-round-box-expanded");
                            _commentsPanel.add(box);
                        }
                    }
                } else {
                    // Called before the flag is set; on this first call the detail panel is still
                    // null, so the alwaysExpand check is not reached anyway.
                    expandTicketBasicPanel();
                    setData("expand", "true");
                }
            }
        });
    }

    /**
     * Opens a modal dialog that loads the server's ticket page by id, then maximizes it straight
     * after showing it.
     */
    private void maxViewTicket(Ticket ticket) {
        Dialog d = new Dialog();
        d.setButtons("close");
        d.setButtonAlign(Style.HorizontalAlignment.CENTER);
        d.setHideOnButtonClick(true);
        d.setSize(680, 510);
        // For ticket 42 the address is the base URL followed by
        // TicketServlet.hd?type=ticket&id=42.
        d.setUrl(AppGlobal.getBaseURL() + "TicketServlet.hd?type=ticket&id=" + ticket.getID());
        d.setModal(true);
        d.setHeadingHtml(SafeHtmlUtils.htmlEscape(String.valueOf(ticket.getSubject())));
        d.setMaximizable(true);
        d.setBorders(false);
        d.setBodyBorder(false);
        d.setStyleName("max-view-panel");
        d.show();
        d.maximize();
    }

    /**
     * Kept in a field so the comment panel's remove handler, which is created before the dialog,
     * can hide it.
     */
    private ConfirmDialog maxViewDialog;

    private void maxViewComment(ModelComment model) {
        boolean isClosed = _ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED;
        // Index 0 and fourth argument true set this copy apart from the inline ones; the closed
        // state is read from the live ticket.
        TicketCommentItemPanel p = new TicketCommentItemPanel(model, 0, false, true, isClosed) {
            @Override
            protected void viewAndModifyTimeSpend(Anchor lnk, TicketComment comment) {
                TicketDetailPanel.this.viewAndModifyTimeSpend(lnk, comment);
            }

            @Override
            protected void replyTicket(ReplyTicketPanel.Mode mode, String defaultText, TicketComment comment) {
                TicketDetailPanel.this.replyTicket(mode, defaultText, comment);
            }

            @Override
            protected void handleRemoveComment() {
                maxViewDialog.setVisible(false);
                refreshContent(_ticket, fullView);
            }
        };
        // doOk does nothing and the OK button is hidden below, so this dialog only displays the
        // comment and closes.
        maxViewDialog = new ConfirmDialog(p, true) {
            public void doOk() {
            }
        };

        maxViewDialog.hideOkButton();
        maxViewDialog.setSize(680, 510);
        maxViewDialog.setLayout(new FitLayout());
        maxViewDialog.setHeadingHtml(AppGlobal.getAppConstants().labelComment());
        maxViewDialog.setMaximizable(true);
        maxViewDialog.setBorders(false);
        maxViewDialog.setBodyBorder(false);
        maxViewDialog.setStyleName("max-view-panel");
        maxViewDialog.show();
        maxViewDialog.maximize();
    }

    /**
     * Opens a small dialog to edit one comment's time. OK submits the panel, and the panel's
     * submitCallback updates the link and the ticket total, then hides the dialog through the
     * field assigned just below.
     */
    private void viewAndModifyTimeSpend(final Anchor lnk, final TicketComment comment) {
        final ModifyTimeSpendPanel p = new ModifyTimeSpendPanel(comment) {
            protected void submitCallback(TimeSpent timeSpend) {
                // Minutes are shown as hours:minutes; 125 gives "2:5".
                lnk.setText(timeSpend.getTime()/60 + ":" + timeSpend.getTime() % 60);
                // Moves the ticket total by the difference between the new and old comment time: a
                // total of 300 with old 60 and new 90 gives 330.
                _ticket.setTimeSpent(_ticket.getTimeSpent() + timeSpend.getTime() - comment.getTimeSpend());

                ModelTicket md = new ModelTicket();
                md.setTicket(_ticket);
                _timeSpendDialog.setVisible(false);
            }
        };

        _timeSpendDialog = new ConfirmDialog(p, true) {
            public void doOk() {
                p.doSubmit();
            }
        };
        _timeSpendDialog.setHeadingHtml(AppGlobal.getAppConstants().labelSetTimeSpend());
        _timeSpendDialog.setAutoWidth(false);
        _timeSpendDialog.setWidth(300);
        _timeSpendDialog.show();
    }

    /**
     * Empty hook the action bar calls to edit the ticket; subclasses supply the behaviour.
     */
    protected void createTicketEditPanel(Ticket ticket) {

    }

    /**
     * Skipped when there is no ticket or it is already closed. The server answers with a string,
     * and only "succeed" leads to updateTicketCallback; any other answer is dropped without
     * notice.
     */
    public void closeTicket() {
        if(_ticket == null || _ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED) return;

        ServiceProvider.getInstance().getTicketService().closeTicket(_ticket.getID(), new LogoutCallback<String>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
                if("succeed".equals(s)) {
                    updateTicketCallback();
                }
            }
        });
    }

    /**
     * Same pattern as closeTicket, and it is also skipped when the ticket is already solved.
     */
    public void resolveTicket() {
        if(_ticket == null || _ticket.getStatus().getID() == TicketStatus.STATUS_SOLVED
                    || _ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED) return;

        ServiceProvider.getInstance().getTicketService().resolveTicket(_ticket.getID(), new LogoutCallback<String>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
                if("succeed".equals(s)) {
                    updateTicketCallback();
                }
            }
        });
    }

    /**
     * There is no status check here; any loaded ticket is sent.
     */
    public void pickupTicket() {
        if(_ticket == null) return;

        ServiceProvider.getInstance().getTicketService().pickupTicket(_ticket.getID(), new LogoutCallback<String>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
                if("succeed".equals(s)) {
                    updateTicketCallback();
                }
            }
        });
    }

    /**
     * Opens the reply editor in a new closable main tab. The tab title follows the mode, and REPLY
     * and any mode not matched below keep the reply title.
     */
    public void replyTicket(ReplyTicketPanel.Mode mode, String defaultText, TicketComment comment) {
        String title = AppGlobal.getAppConstants().replyTicket();
        if(mode == ReplyTicketPanel.Mode.FORWARD || mode == ReplyTicketPanel.Mode.FORWARD2) {
            title = AppGlobal.getAppConstants().forward();
        } else if(mode == ReplyTicketPanel.Mode.MODIFY) {
            title = AppGlobal.getAppConstants().txtModify();
        } else if(mode == ReplyTicketPanel.Mode.RESEND) {
            title = AppGlobal.getAppConstants().resend();
        } else if(mode == ReplyTicketPanel.Mode.COMMENT) {
            title = AppGlobal.getAppConstants().labelComment();
        }

        // A plain reply is never attached to an existing comment, even when the caller passed one.
        if(mode == ReplyTicketPanel.Mode.REPLY) {
            comment = null;
        }

        final TabItem tabNewTicket = new TabItem(title);
        tabNewTicket.setBorders(false);

        final ReplyTicketPanel p = new ReplyTicketPanel(_ticket, mode) {
            public void submitReplyCallback(TicketComment comment) {
                super.submitReplyCallback(comment);
                
                // Adds the new comment's time to the local ticket total before the tab is removed
                // and the hook runs.
                _ticket.setTimeSpent(_ticket.getTimeSpent() + comment.getTimeSpend());

                ModelTicket md = new ModelTicket();
                md.setTicket(_ticket);
                HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
                updateTicketCallback();
            }

            protected void onClosingWaitingDialog() {

            }
        };
        
        // In REPLY mode the given text is quoted under an "Original Message" header in a
        // left-bordered block; other modes use it unchanged as the editor's starting text.
        if(defaultText != null) {
            if(mode == ReplyTicketPanel.Mode.REPLY) {
                p.setComment("<br><p> -----Original Message----- <br clear=all><div style=\"border-left: 2px solid rgb(65, 105, 225); padding-left: 4px;\">" +
                        defaultText);
            } else {
                p.setComment(defaultText);
            }
        }
        if(comment != null) {
            p.setTicketComment(comment);
        }

        p.setCommentEditorHeight(350);
        // Only plain replies get the save-as-draft button.
        if(mode == ReplyTicketPanel.Mode.REPLY) {
            p.addSaveAsDraftButton();
        }

        // The OK button submits the panel, and the same button is passed to the template tool
        // placed on top.
        Button createButton = new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                p.doSubmit();
            }
        });
        createButton.setStyleName("ticket-tab-btn");
        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("100%");
        hp.add(createButton, new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE));
        p.add(hp);
        p.setTopComponent(p.createApplyTemplateTool(createButton));
        
        tabNewTicket.setLayout(new FitLayout());
        tabNewTicket.setClosable(true);
        tabNewTicket.add(p);
        HelpDesk.getMainPanel().getMainTabs().add(tabNewTicket);
        HelpDesk.getMainPanel().getMainTabs().setSelection(tabNewTicket);
    }

    /**
     * Empty hook run after a successful close, resolve, pickup or reply; subclasses override it to
     * react.
     */
    protected void updateTicketCallback() {

    }

    protected void createProblem() {

    }

    /**
     * An action invoked when the user clicks on a problem to see details.
     * @param problemTicket
     */
    protected void viewProblem(Ticket problemTicket) {
        
    }

    protected void viewTicket(Ticket problemTicket) {
        
    }

    protected void showTicketDetail(long problemID) {
        
    }

    protected void linkToProblem() {

    }

    /**
     * Switches between expanding and collapsing everything and keeps the state under the
     * "expanded" key; the link text then offers the opposite action. A missing key counts as
     * collapsed, so the first click expands, and nothing happens while alwaysExpand is set.
     */
    protected void expandAll(Anchor anchor) {
        if(alwaysExpand()) return;

        if("true".equals(getData("expanded"))) {
            collapseAll();
            setData("expanded", "false");
            anchor.setHTML("<span class=\"c\">" + AppGlobal.getAppConstants().expandAll() + "</span>");
        } else {
            expandAll();
            setData("expanded", "true");
            anchor.setHTML("<span class=\"c\">" + AppGlobal.getAppConstants().collapseAll() + "</span>");
        }
    }

    /**
     * Null-checked, although the constructor always assigns the bar.
     */
    public void hideActionsBar() {
        if(_actionsBar != null) _actionsBar.hide();
    }

    /**
     * Delegates to the action bar, which the constructor assigns, so it is not null here.
     */
    public boolean sharedOrganization(User otherUser) {
        return _actionsBar.sharedOrganization(otherUser);
    }

    private Ticket _ticket;
    
    private ContentPanel _commentsPanel;

    private ContentPanel _ticketDetailContentPanel;

    private LayoutContainer _ticketInfoPanel;

    private TicketDetailBasicPanel _ticketBasicPanel;

    private LayoutContainer _ticketBasicSummaryPanel;

    /**
     * View mode from the last refreshContent, reused when a removed comment triggers a rebuild.
     */
    private boolean fullView;

    /**
     * Maps a user id to the number shown with that user's comments: 0 for the creator, then 1, 2
     * and so on by first comment.
     */
    private Map<Long, Integer> user2index;

    private ConfirmDialog _timeSpendDialog;

    /**
     * Sets up the scrolling panel with no ticket ("ticket" data 0) and builds the action bar.
     * Every callback of the bar forwards to this panel, so subclasses override the hooks here
     * rather than in the bar.
     */
    public TicketDetailPanel() {
        this.setScrollMode(Style.Scroll.AUTO);
        this.setHeaderVisible(false);
        this.setBorders(false);
        this.setBodyBorder(false);

        this.setData("ticket", 0);

        _actionsBar = new TicketActionBar() {
            @Override
            protected void createTicketEditPanel(Ticket ticket) {
                TicketDetailPanel.this.createTicketEditPanel(ticket);
            }

            @Override
            protected void updateTicketCallback() {
                TicketDetailPanel.this.updateTicketCallback();
            }

            @Override
            protected void createProblem() {
                TicketDetailPanel.this.createProblem();
            }

            @Override
            protected void viewProblem(Ticket problemTicket) {
                TicketDetailPanel.this.viewProblem(problemTicket);
            }

            @Override
            protected void viewTicket(Ticket problemTicket) {
                TicketDetailPanel.this.viewTicket(problemTicket);
            }

            @Override
            protected void showTicketDetail(long problemID) {
                TicketDetailPanel.this.showTicketDetail(problemID);
            }

            @Override
            protected void linkToProblem() {
                TicketDetailPanel.this.linkToProblem();
            }

            @Override
            protected void replyTicket(ReplyTicketPanel.Mode mode) {
                TicketDetailPanel.this.replyTicket(mode, null, null);
            }

            @Override
            protected void expandAll(Anchor anchor) {
                TicketDetailPanel.this.expandAll(anchor);
            }

            @Override
            protected void pickupTicket() {
                TicketDetailPanel.this.pickupTicket();
            }

            @Override
            protected void closeTicket() {
                TicketDetailPanel.this.closeTicket();
            }
        };
        
        _actionsBar.setStyleName("lnk-actions-bar");
        _actionsBar.setLayoutOnChange(true);
        _actionsBar.setHeight(25);

        // As the top component, the bar lives outside the children that refreshContent removes, so
        // it survives each rebuild.
        this.setTopComponent(_actionsBar);
    }
}
