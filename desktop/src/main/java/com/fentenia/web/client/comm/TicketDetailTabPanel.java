/*
 * Shows one help-desk ticket in tabs: a detail tab and a history tab always, plus a linked-tickets
 * tab only while a problem ticket is shown. Tickets are fetched by ID through the ticket service,
 * and each successful fetch calls refreshContent, which pushes the ticket into every panel; the
 * caller then stores it in _ticket. Action hooks of the detail panel are forwarded to overridable
 * methods here, which open more copies of this panel in dialogs, or edit and create-problem tabs
 * in the main tab set. Subclasses learn about updates through the empty protected callbacks.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.XDOM;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.tech.TabTicket;

public class TicketDetailTabPanel extends TabPanel {

    private TicketDetailPanel _detailPanel;
    private TicketHistoryPanel _historyPanel;
    /**
     * Stays null until the linked-tickets tab is first selected; the select listener creates it.
     */
    private LinkedTicketsPanel _linkedTicketsPanel;
    /**
     * Built the first time a problem ticket is shown and reused afterwards; refreshContent adds or
     * removes this same item as the ticket type changes.
     */
    private TabItem tabItemLinkedTickets;
    /**
     * Last non-null ticket given to refreshContent, read by the linked-tickets select listener; a
     * null refresh leaves it unchanged.
     */
    private Ticket _shownTicket;
    /**
     * Set by the fetch callbacks only after rendering succeeds; it is the ticket linkToProblem
     * sends, createProblem starts from and refreshDetailContent() reloads, and it becomes null
     * after showTicketDetail(null).
     */
    protected Ticket _ticket;
    /**
     * Passed to the detail panel on every refresh; every copy this class opens in a dialog passes
     * true.
     */
    private boolean _isFullView = false;
    /**
     * Non-null only on the copy opened by viewTicket, so only that copy hides its dialog before
     * editing, replying or creating a problem.
     */
    private ConfirmDialog _fullViewDialog = null;
    protected ConfirmDialog confirmDialogEditTicket;
    protected ConfirmDialog createProblemDialog;

    /**
     * The detail panel is an anonymous subclass whose hooks call this instance's methods, so
     * overrides in subclasses and in the dialog copies below take effect.
     */
    public TicketDetailTabPanel(boolean fullView) {
        this._isFullView = fullView; 
        
        _detailPanel = new TicketDetailPanel() {
            @Override
            protected void clickOnNumTickets(User user) {
                TicketDetailTabPanel.this.clickOnNumTickets(user);
            }
            
            @Override
            protected void createProblem() {
                TicketDetailTabPanel.this.createProblem();
                if (_fullViewDialog != null) {
                    _fullViewDialog.setVisible(false);
                }
            }

            @Override
            protected void viewProblem(Ticket ticket) {
                TicketDetailTabPanel.this.viewProblem(ticket);
            }
            
            @Override
            protected void createTicketEditPanel(Ticket ticket) {
                TicketDetailTabPanel.this.createTicketEditPanel(ticket);
                if (_fullViewDialog != null) {
                    _fullViewDialog.setVisible(false);
                } 
            }
            
            @Override
            protected void updateTicketCallback() {
                // The subclass callback runs first, then _ticket is fetched again from the server.
                TicketDetailTabPanel.this.updateTicketCallback();
                TicketDetailTabPanel.this.refreshDetailContent();
            }

            @Override
            protected void viewTicket(Ticket ticket) {
                TicketDetailTabPanel.this.viewTicket(ticket);
            }

            @Override
            protected void showTicketDetail(long id) {
                TicketDetailTabPanel.this.showTicketDetail(id);
            }

            @Override
            protected void linkToProblem() {
                TicketDetailTabPanel.this.linkToProblem();
            }

            @Override
            public void replyTicket(ReplyTicketPanel.Mode mode, String bodyText, TicketComment refComment) {
                // The reply itself is handled by the detail panel; only the dialog hiding is added
                // here.
                super.replyTicket(mode, bodyText, refComment);
                if (_fullViewDialog != null) {
                    _fullViewDialog.setVisible(false);
                }                    
            }
        };
        // Marks no ticket as loaded; later set to the ticket ID, or to "0" on a null refresh or a
        // failed fetch.
        setData("ticket", 0);

        setBorders(false);
        setBodyBorder(false);
        setTabPosition(TabPosition.TOP);
        
        TabItem tabDetail = new TabItem(AppGlobal.getAppConstants().ticketDetail());
        tabDetail.setBorders(false);
        tabDetail.add(_detailPanel);
        
        TabItem tabHistory = new TabItem(AppGlobal.getAppConstants().history());
        tabHistory.setBorders(false);
        _historyPanel = new TicketHistoryPanel();
        tabHistory.add(_historyPanel);
        
        tabDetail.setLayout(new FitLayout());
        tabHistory.setLayout(new FitLayout());
        
        // Detail goes in first and history second, so a linked-tickets tab appended later always
        // sits after both.
        add(tabDetail);
        add(tabHistory);
    }
    
    public TicketDetailPanel getDetailPanel() {
        return _detailPanel;
    }
    
    protected void createProblemCallback(Ticket problem) {
    }
    
    protected void chooseBestAnswerCallback() {
    }
    
    protected void updateTicketCallback() {
    }
    
    protected void handleGetComments() {
    }
    
    /**
     * The detail and history panels are refreshed even with null; for null only the data marker is
     * reset, and _shownTicket and the linked tab stay as they were.
     */
    public void refreshContent(Ticket ticket) {
        _detailPanel.refreshContent(ticket, _isFullView);
        _historyPanel.refreshContent(ticket);
        if (ticket == null) {
            setData("ticket", "0");
            return;
        }
        setData("ticket", ticket.getID());
        _shownTicket = ticket;
        // Three cases by type: a type that links to a problem drops the linked tab, the problem
        // type shows and refreshes it, any other type drops it. Example: showing a problem, then a
        // ticket whose type links to a problem, removes the tab; showing a problem again re-adds
        // the same item with its existing panel.
        if (ticket.getType().linkToProblem()) {
            if (tabItemLinkedTickets != null && indexOf(tabItemLinkedTickets) > 0) {
                remove(tabItemLinkedTickets);
            }
        } else if (ticket.getType().getID() == TicketType.TYPE_PROBLEM) {
            if (tabItemLinkedTickets == null) {
                tabItemLinkedTickets = new TabItem(AppGlobal.getAppConstants().linkedTickets());
                tabItemLinkedTickets.setBorders(false);
                tabItemLinkedTickets.setLayout(new FitLayout());
                tabItemLinkedTickets.setLayoutOnChange(true);
                // The linked-tickets panel is built lazily on first selection, so its grid is not
                // fetched until the tab is opened. This listener is added once, and it loads the
                // ticket last passed to refreshContent. Later tickets reach the panel through the
                // refresh below.
                tabItemLinkedTickets.addListener(Events.Select, new Listener<ComponentEvent>() {
                    @Override
                    public void handleEvent(ComponentEvent be) {
                        if (_linkedTicketsPanel == null) {
                            _linkedTicketsPanel = new LinkedTicketsPanel() {
                                @Override
                                protected void viewLinkedTicket(Ticket ticket) {
                                    TicketDetailTabPanel.this.viewLinkedTicket(ticket);
                                }
                            };
                            tabItemLinkedTickets.add(_linkedTicketsPanel);
                            _linkedTicketsPanel.refreshContent(_shownTicket);
                        } else {
                            _linkedTicketsPanel.layoutGrid();
                        }
                    }
                });
            }
            
            // Added only when absent, so repeated refreshes of problem tickets never duplicate the
            // tab.
            if (indexOf(tabItemLinkedTickets) < 0) {
                add(tabItemLinkedTickets);
            }
            
            // The panel exists only if the tab was selected before; otherwise the select listener
            // loads _shownTicket on first selection.
            if (_linkedTicketsPanel != null) {
                if (_linkedTicketsPanel.isVisible()) {
                    _linkedTicketsPanel.refreshContent(ticket);
                } else {
                    _linkedTicketsPanel.refreshContent(ticket);
                }
            }
        } else {
            if (tabItemLinkedTickets != null && indexOf(tabItemLinkedTickets) >= 0) {
                remove(tabItemLinkedTickets);
            }
        }
    }

    /**
     * Opens a fresh full-view copy in a fixed 680 by 500 dialog with OK and Cancel hidden; the
     * dialog appears before the fetch, so it stays empty until the ticket arrives, and no
     * _fullViewDialog is set on this copy.
     */
    private void viewLinkedTicket(Ticket ticket) {
        final TicketDetailTabPanel p = new TicketDetailTabPanel(true) {
        };
        final ConfirmDialog d = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
            }
        };
        d.setHeadingHtml(AppGlobal.getAppConstants().viewTicket());
        d.hideOkButton();
        d.hideCancelButton();
        d.setAutoSize(false);
        d.setLayout(new FitLayout());
        d.setSize(680, 500);
        d.setMaximizable(true);
        d.show();
        
        // Fetched again by ID rather than rendering the passed ticket, so the dialog shows the
        // server's state; a null result alerts and leaves the dialog empty.
        ServiceProvider.getInstance().getTicketService().getTicket(ticket.getID(), new LogoutCallback<Ticket>() {

            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(Ticket ticket) {
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                } else {
                    p.refreshContent(ticket);
                }
            }
            
        });
    }
    
    /**
     * Works like viewLinkedTicket, but the copy forwards best-answer and ticket-count clicks back
     * to this panel, and the dialog opens maximized.
     */
    protected void viewProblem(Ticket ticket) {
        final TicketDetailTabPanel p = new TicketDetailTabPanel(true) {
            @Override
            protected void chooseBestAnswerCallback() {
                TicketDetailTabPanel.this.chooseBestAnswerCallback();
            }

            @Override
            protected void clickOnNumTickets(User user) {
                TicketDetailTabPanel.this.clickOnNumTickets(user);
            }
        };
        final ConfirmDialog d = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
            }
        };
        d.setHeadingHtml(AppGlobal.getAppConstants().viewProblem());
        d.hideOkButton();
        d.hideCancelButton();
        d.setAutoSize(false);
        d.setLayout(new FitLayout());
        d.setSize(680, 500);
        d.setMaximizable(true);
        d.show();
        d.maximize();
        
        ServiceProvider.getInstance().getTicketService().getTicket(ticket.getID(), new LogoutCallback<Ticket>() {

            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(Ticket ticket) {
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                } else {
                    p.refreshContent(ticket);
                }
            }
            
        });
    }
    
    public void hideActionsBar() {
        _detailPanel.hideActionsBar();
    }
    
    /**
     * Sends _ticket as it stands, so any linked problem ID must be set on it first; only the exact
     * reply "succeed" reloads the ticket, any other string alerts.
     */
    protected void linkToProblem() {
        ServiceProvider.getInstance().getTicketService().linkToProblem(_ticket, new LogoutCallback<String>() {

            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String result) {
                if ("succeed".equals(result)) {
                    refreshDetailContent(_ticket);
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().linkToProblemFailed());
                }
            }
            
        });
    }
    
    /**
     * Opens a closable edit tab in the main tab set and selects it; this panel stays as it is
     * until the edit is submitted.
     */
    protected void createTicketEditPanel(final Ticket ticket) {
        final TabItem tabNewTicket = new TabItem(AppGlobal.getAppConstants().txtEditTicket()); 
        final TicketPanel p = new TicketPanel(ticket) {
            @Override
            public void submitCallback(Ticket ticket) {
                // On submit the tab closes first, then the update hook runs, then the submitted
                // ticket is fetched again by ID and shown here.
                HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
                TicketDetailTabPanel.this.updateTicketCallback();
                TicketDetailTabPanel.this.refreshDetailContent(ticket);
            }

            @Override
            protected void onClosingWaitingDialog() {
                //do nothing
            }
        };
        p.setDescEditorHeight(350);
        p.addSaveAsDraftButton();
        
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
        
        // The template tool is given the OK button along with the panel.
        p.setTopComponent(p.createApplyTemplateTool(createButton));
        
        tabNewTicket.setLayout(new FitLayout());
        tabNewTicket.setClosable(true);
        tabNewTicket.add(p);
        HelpDesk.getMainPanel().getMainTabs().add(tabNewTicket);
        HelpDesk.getMainPanel().getMainTabs().setSelection(tabNewTicket);    
    }
    
    /**
     * Opens a closable create-problem tab whose form is built from _ticket, so a ticket must be
     * shown before this is called.
     */
    protected void createProblem() {
        final TabItem tabNewTicket = new TabItem(AppGlobal.getAppConstants().createProblem()); 
        final TicketPanel p = new TicketPanel(_ticket, 1) {
            @Override
            protected void submitCallback(Ticket ticket) {
                HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
                // The new problem's ID is written onto _ticket before linkToProblem sends it; the
                // refresh started next runs alongside the link request, and a "succeed" reply
                // triggers one more reload.
                _ticket.setLinkedProblemID(ticket.getID());
                TicketDetailTabPanel.this.linkToProblem();
                TicketDetailTabPanel.this.refreshDetailContent(_ticket);
                TicketDetailTabPanel.this.updateTicketCallback();
            }

            @Override
            protected void onClosingWaitingDialog() {
                // Closing the waiting dialog also removes the create-problem tab.
                HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
            }
        };
        p.setDescEditorHeight(200);
        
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
    
    protected void clickOnNumTickets(User user) {
    }

    public Ticket getTicket() {
        return _ticket;
    }
    
    /**
     * Passes -1 as the comment ID, so the dialog copy looks for the element comment_item_-1 when
     * comments are handled.
     */
    public void viewTicket (long ticketId) {
        viewTicket(ticketId, -1);
    }
    
    /**
     * Opens an 800 by 600 full-view copy that knows its dialog; when the dialog hides, this panel
     * re-renders with the copy's _ticket and adopts it, so changes made in the dialog show here.
     * If the fetch failed or was refused, that ticket is null and refreshContent(null) clears the
     * detail and history panels.
     */
    public void viewTicket(final long ticketID, final long commentId) {
        final TicketDetailTabPanel p = new TicketDetailTabPanel(true) {
            @Override
            protected void handleGetComments() {
                // Scrolls to and highlights the comment with the requested ID once comments are
                // handled; nothing happens if no such element exists.
                Element elem = XDOM.getElementById("comment_item_" + commentId);
                if (elem != null) {
                    elem.scrollIntoView();
                    elem.addClassName("high-light");
                }
            }
        };
        final ConfirmDialog d = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
            }
        };
        p._fullViewDialog = d;
        d.addListener(Events.Hide, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent componentEvent) {
                refreshContent(p._ticket);
                _ticket = p._ticket;
            }
        });
        d.setHeadingHtml(AppGlobal.getAppConstants().fullView());
        d.hideButtons();
        d.setAutoSize(false);
        d.setLayout(new FitLayout());
        d.setSize(800, 600);
        d.setMaximizable(true);
        d.show();
        
        ServiceProvider.getInstance().getTicketService().getTicket(ticketID, new LogoutCallback<Ticket>() {

            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(Ticket ticket) {
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                } else if (AppGlobal.getCurrentUser().isEndUser() && 
                            !AppGlobal.getPrefCustomer().getPrefPermission().
                                        getPrefClientPermission().canViewAllTickets() && 
                            !ticket.getCreator().equals(AppGlobal.getCurrentUser()) && 
                            !_detailPanel.sharedOrganization(ticket.getCreator())) {
                    AppGlobal.alert(AppGlobal.getAppConstants().viewTicketNotPermitted());
                } else {
                    p.refreshContent(ticket);
                    // Stored after rendering, so the hide listener copies back only a ticket that
                    // was shown.
                    p._ticket = ticket;
                }
            }
            
        });        
    }
    
    public void viewTicket(final Ticket ticket) {
        viewTicket(ticket.getID());    
    }
  
    /**
     * Null clears the view without a server call; otherwise the ticket is fetched again by ID
     * rather than shown as passed.
     */
    public void showTicketDetail(final Ticket ticket) {
        if (ticket == null) {
            _ticket = null;
            refreshContent(null);
            return;
        }
        
        showTicketDetail(ticket.getID());
    }
    
    /**
     * Resets the browser window title to the value held by TabTicket before fetching.
     */
    public void showTicketDetail(final long ticketID) {
        
        UIUtils.log("ORIGINAL_WINDOW_TITLE : " + TabTicket.ORIGINAL_WINDOW_TITLE);
        Window.setTitle(TabTicket.ORIGINAL_WINDOW_TITLE);
        
        ServiceProvider.getInstance().getTicketService().getTicket(ticketID, new LogoutCallback<Ticket>() {

            @Override
            public void onFailure(Throwable throwable) {
                // A failed fetch resets the data marker to "0" but leaves the shown content; a
                // null result alerts and keeps it as well.
                setData("ticket", "0");
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(Ticket ticket) {
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                } else {
                    refreshContent(ticket);
                    // Assigned after refreshContent, so _ticket still holds the previous ticket
                    // while the panels render.
                    _ticket = ticket;
                }
            }
            
        });        
    }
    
    /**
     * Reloads the current ticket from the server and does nothing when none is loaded.
     */
    public void refreshDetailContent() {
        if (_ticket != null) {
            showTicketDetail(_ticket);
        }
    }
    
    /**
     * Null clears the view through showTicketDetail; any other ticket is fetched again by its ID.
     */
    public void refreshDetailContent(Ticket ticket) {
        showTicketDetail(ticket);
    }
}
