/*
 * Builds a row of link-style anchors for one ticket and picks the actions to show from the current
 * user's role, technician permissions and the ticket's status. createActionsBar clears the
 * container and adds anchors right away. For staff on regular tickets, refreshActionsBar then asks
 * the ticket service for a linked problem and appends problem anchors and view anchors when the
 * reply arrives. The barVersion counter goes up on every rebuild, so a late reply can tell the bar
 * was rebuilt and drop its result. Many click actions call protected methods whose bodies are
 * empty in this class, while the creator change, problem search and FAQ dialogs are built here.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Draft;
import com.fentenia.data.Organization;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.List;

public class TicketActionBar extends LayoutContainer {

    /**
     * When a subclass sets this to false, createActionsBar still clears the bar and bumps
     * barVersion but adds no anchors.
     */
    protected boolean withActionsBar = true;

    /**
     * Holds the most recently added expand anchor; each rebuild path that adds one overwrites it.
     */
    private Anchor lnkExpand;
    private Ticket _ticket;
    private boolean fullView;
    /**
     * Goes up on every createActionsBar call; async callbacks compare their captured copy against
     * it to detect a rebuild made after their request.
     */
    private int barVersion;

    public void createActionsBar(final Ticket ticket, boolean fullView) {
        _ticket = ticket;
        this.fullView = fullView;

        // Clearing and bumping the version come before the null and flag checks. A null ticket or
        // a disabled bar therefore leaves an empty container, and any problem lookup still pending
        // from the previous build discards its reply.
        removeAll();
        barVersion++;

        if (_ticket == null) {
            return;
        }

        if (!withActionsBar) {
            return;
        }

        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        final int role = AppGlobal.getCurrentUser().getRole();
        // Because && binds tighter than ||, root and admin may edit at any status. A technician
        // needs a non-null edit permission that allows ticket edits and a ticket whose status is
        // not closed.
        final boolean editAble = role == User.ROLE_ADMIN || role == User.ROLE_ROOT
                || role == User.ROLE_TECHNICIAN && permission != null && permission.getPermissionEdit() != null
                    && permission.getPermissionEdit().canEditTicket()
                    && _ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED;
        if (editAble) {
            addButton(AppGlobal.getAppConstants().txtEdit(), "lnk-action").addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent clickEvent) {
                        // Reads the _ticket field at click time, not the method parameter, so the
                        // click acts on the ticket the bar was last built for.
                        if (_ticket != null) {
                            createTicketEditPanel(_ticket);
                        }
                    }
                });
        }

        // Comment button for end users on tickets that are not closed
        if (_ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED) {
            // The inner block runs for users who are not end users, for end users who share a
            // shared organization with the creator (see sharedOrganization), and for end users
            // whose name equals the creator's name.
            if (!AppGlobal.getCurrentUser().isEndUser() || sharedOrganization(_ticket.getCreator())
                    || _ticket.getCreator().getName().equals(AppGlobal.getCurrentUser().getName())) {
                String txt = "";
                if (role == User.ROLE_ENDUSER) {
                    txt = AppGlobal.getAppConstants().addComment();
                    final boolean comment = true;
                    addButton(txt, "lnk-action").addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                replyTicket(comment ? ReplyTicketPanel.Mode.COMMENT : ReplyTicketPanel.Mode.REPLY);
                            }
                    });
                }
            }
        }

        // End users get full view, refresh and expand when fullView is false, and only expand when
        // it is true. Root, admin and technicians get the add-to-FAQ anchor instead.
        if (role == User.ROLE_ENDUSER) {
            if (!fullView) {
                actionBarFullViewRefresh(_ticket.getID());
            } else {
                lnkExpand = addButton(AppGlobal.getAppConstants().expandAll(), "lnk-action lnk-action-expand");
                lnkExpand.addClickHandler(getExpandClickHandler());
            }
        } else if (role == User.ROLE_ROOT || role == User.ROLE_ADMIN || role == User.ROLE_TECHNICIAN) {
            addButton(AppGlobal.getAppConstants().addToFaq(), "lnk-action").addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent clickEvent) {
                        if (_ticket != null) {
                            createAddToFaqPanel(_ticket);
                        }
                    }
                });
        }

        if (role == User.ROLE_ROOT || role == User.ROLE_ADMIN || role == User.ROLE_TECHNICIAN) {
            if (role == User.ROLE_ROOT || role == User.ROLE_ADMIN) {
                addButton(AppGlobal.getAppConstants().changeCreator(), "lnk-action").addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent clickEvent) {
                        changeCreator(_ticket);
                    }
                });
            }
            // Non-tickets skip the problem lookup and always get full view, refresh and expand,
            // whatever fullView is. Regular tickets go through refreshActionsBar, which may add
            // its anchors only after a server reply.
            if (!_ticket.isNonTicket()) {
                refreshActionsBar();
            } else {
                actionBarFullViewRefresh(_ticket.getID());
            }
        }
    }

    /**
     * Shared field: each changeCreator call replaces it, and the success callback hides the dialog
     * through it.
     */
    ConfirmDialog dlg = null;
    private void changeCreator(final Ticket ticket) {
        LayoutContainer c = new LayoutContainer();
        c.setStyleAttribute("padding", "30px");
        // Force selection with a paged store means only users returned by getUsers, ten per page,
        // can be chosen; typing one character starts a query.
        final ComboBox<BeanModel> combo = new ComboBox<BeanModel>();
        combo.setDisplayField("name");
        combo.setName("changeUser");
        combo.setTriggerAction(ComboBox.TriggerAction.ALL);
        combo.setMinChars(1);
        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getUserService().getUsers((PagingLoadConfig) o,
                        AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        loader.setLimit(10);
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        combo.setStore(store);
        combo.setForceSelection(true);
        combo.setPageSize(10);
        combo.setWidth(450);
        c.add(combo);

        dlg = new ConfirmDialog(true) {
            @Override
            public void doOk() {
                // Pressing OK with nothing chosen just closes the dialog without a request.
                final BeanModel bm = combo.getValue();
                if (bm == null) {
                    hide();
                    return;
                }
                ModelUser md = (ModelUser) bm.getBean();
                // If the chosen user has the same id as the current creator, the dialog closes and
                // no request is sent.
                if(ticket.getCreator().getId() == md.getUser().getId()) {
                    hide();
                    return;
                }
                // The local ticket shows the new creator before the server replies. After a
                // failure the previous creator is restored and the dialog stays open.
                final User previousCreator = ticket.getCreator();
                ticket.setCreator(md.getUser());
                ServiceProvider.getInstance().getTicketService().changeCreator(ticket, md.getUser(), new LogoutCallback<Ticket>() {
                    public void onFailure(Throwable throwable) {
                        ticket.setCreator(previousCreator);
                        AppGlobal.handleRequestException(throwable);
                    }
                    public void doSuccess(Ticket ticket) {
                        // Goes through the outer field rather than this dialog, so it hides
                        // whichever dialog changeCreator opened last.
                        TicketActionBar.this.dlg.hide();
                    }
                });
            }
        };
        dlg.setWidget(c);
        dlg.setHeadingHtml(AppGlobal.getAppConstants().changeCreator());
        dlg.setAutoWidth(false);
        dlg.setWidth(500);
        dlg.show();
    }

    private void refreshActionsBar() {
        final long id = _ticket.getID();
        // Captured before the request so the reply can be matched against the bar state that sent
        // it.
        final int version = barVersion;
        if (_ticket.getType().linkToProblem()) {
            ServiceProvider.getInstance().getTicketService().getProblem(id, new LogoutCallback<Ticket>() {
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                public void doSuccess(final Ticket ticket) {
                    // If createActionsBar ran again while getProblem was in flight, this reply
                    // belongs to an older bar and adds nothing.
                    if (version != barVersion) {
                        return;
                    }
                    // A returned ticket with ID -1 is treated as no linked problem, so the bar
                    // offers to create one or link one instead of view and detach.
                    if (ticket.getID() == -1) {
                        // Returns before adding any anchor, including the full view and expand
                        // anchors added further down.
                        if(AppGlobal.getCurrentUser().getRole() == User.ROLE_ENDUSER) {
                            return;
                        }
                        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
                        // A null technician permission shows the create anchor. Otherwise the add
                        // permission must exist and allow adding problems. The link anchor below
                        // is added in both cases.
                        if(permission == null || permission.getPermissionAdd() != null
                                && permission.getPermissionAdd().canAddProblem()) {
                            addButton(AppGlobal.getAppConstants().createProblem(), "lnk-action lnk-action-problem").addClickHandler(new ClickHandler() {
                                public void onClick(ClickEvent clickEvent) {
                                    createProblem();
                                }
                            });
                        }
                        addButton(AppGlobal.getAppConstants().linkToProblem(), "lnk-action lnk-action-problem").addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                searchProblem();
                            }
                        });
                    } else {
                        // Both handlers capture the problem ticket returned by getProblem, not the
                        // bar's own ticket.
                        addButton(AppGlobal.getAppConstants().viewProblem(), "lnk-action lnk-action-problem").addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                viewProblem(ticket);
                            }
                        });
                        addButton(AppGlobal.getAppConstants().detachProblem(), "lnk-action lnk-action-problem").addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent clickEvent) {
                                detachProblem(ticket);
                            }
                        });
                    }

                    // Added after the problem anchors, so these always come last in this path,
                    // unlike the synchronous path below.
                    if (!fullView) {
                        actionBarFullViewRefresh(id);
                    } else {
                        lnkExpand = addButton(AppGlobal.getAppConstants().expandAll(), "lnk-action lnk-action-expand");
                        lnkExpand.addClickHandler(getExpandClickHandler());
                    }
                }
            });
        } else {
            // Ticket types that cannot link to a problem skip the lookup and get their anchors
            // synchronously.
            if (!fullView) {
                actionBarFullViewRefresh(id);
            } else {
                lnkExpand = addButton(AppGlobal.getAppConstants().expandAll(), "lnk-action lnk-action-expand");
                lnkExpand.addClickHandler(getExpandClickHandler());
            }
        }
    }

    /**
     * Refresh uses the id captured now. Full view reads _ticket when clicked.
     */
    private void actionBarFullViewRefresh(final long id) {
        addButton(AppGlobal.getAppConstants().fullView(), "lnk-action").addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                viewTicket(_ticket);
            }
        });
        addButton(AppGlobal.getAppConstants().refresh(), "lnk-action lnk-action-refresh").addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                showTicketDetail(id);
            }
        });
        // Overwrites lnkExpand so the shared expand handler passes this newest anchor to
        // expandAll.
        lnkExpand = addButton(AppGlobal.getAppConstants().expandAll(), "lnk-action lnk-action-expand");
        lnkExpand.addClickHandler(getExpandClickHandler());
    }

    private Anchor addButton(String label, String styleName) {
        // The label is wrapped in a span with class c and the anchor is built as HTML; anchors
        // appear in the order addButton is called.
        Anchor lnk = new Anchor("<span class=\"c\">" + label + "</span>", true);
        lnk.setStyleName(styleName);
        add(lnk);
        return lnk;
    }

    /**
     * Reads lnkExpand when clicked rather than when the handler is built, so every expand handler
     * passes the latest expand anchor.
     */
    private ClickHandler getExpandClickHandler() {
        return new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                expandAll(lnkExpand);
            }
        };
    }

    protected void pickupTicket() {

    }

    /**
     * Only a reply equal to succeed triggers updateTicketCallback. Any other string is ignored,
     * and failures go to the global request handler.
     */
    private void resolveTicket() {
        if (_ticket == null) {
            return;
        }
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
     * Same flow as resolveTicket but calls reopenTicket on the service.
     */
    private void reopenTicket() {
        if (_ticket == null) {
            return;
        }
        ServiceProvider.getInstance().getTicketService().reopenTicket(_ticket.getID(), new LogoutCallback<String>() {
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


    protected void closeTicket() {

    }

    /**
     * Opens a dialog listing problems 25 per page, with a single-selection checkbox column placed
     * before the shared ticket columns from TicketGridBase.
     */
    protected void searchProblem() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.setSelectionMode(Style.SelectionMode.SINGLE);
        configs.add(selectionModel.getColumn());
        configs.addAll(TicketGridBase.createColumnConfigs());

        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getTicketService().getProblems((PagingLoadConfig) o,
                        AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        loader.setLimit(25);
        loader.load();

        final ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        ColumnModel model = new ColumnModel(configs);
        final Grid<BeanModel> ticketGrid = new Grid<BeanModel>(store, model);
        ticketGrid.setLoadMask(true);
        ticketGrid.setStripeRows(true);
        ticketGrid.setSelectionModel(selectionModel);
        ticketGrid.addPlugin(selectionModel);
        TicketWithDetailPanel twdp = new TicketWithDetailPanel(ticketGrid);
        ConfirmDialog dlg = new ConfirmDialog(twdp, true) {
            @Override
            public void doOk() {
                // With no row selected the dialog stays open and nothing changes.
                final BeanModel bm = ticketGrid.getSelectionModel().getSelectedItem();
                if (bm != null) {
                    ModelTicket md = (ModelTicket) bm.getBean();
                    // The chosen problem's ID is stored on the bar's ticket before linkToProblem
                    // is called, so an override can read it from _ticket.
                    _ticket.setLinkedProblemID(md.getTicket().getID());
                    linkToProblem();
                    setVisible(false);
                }
            }
        };
        dlg.setHeadingHtml(AppGlobal.getAppConstants().problem());
        dlg.getOkButton().setText(AppGlobal.getAppConstants().linkToProblem());
        dlg.setLayout(new FitLayout());
        dlg.setAutoSize(false);
        dlg.setSize(800, 580);
        dlg.setMaximizable(true);
        dlg.show();
    }

    private void detachProblem(Ticket ticket) {
        if (ticket == null) {
            return;
        }
        // The argument is the problem ticket from getProblem; its ID is copied onto the bar's
        // ticket as the linked problem before that ticket is sent to detachProblem.
        _ticket.setLinkedProblemID(ticket.getID());
        ServiceProvider.getInstance().getTicketService().detachProblem(_ticket, new LogoutCallback<String>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
                if("succeed".equals(s)) {
                    updateTicketCallback();
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().detachProblemFailed());
                }
            }
        });
    }

    /**
     * Kept as a field because submitCallback runs later and must reach the dialog to hide it.
     */
    private ConfirmDialog confirmDialogFaq;
    private void createAddToFaqPanel(Ticket ticket) {
        final AddFAQPanel p = new AddFAQPanel(ticket){

            // Hides the dialog after showing the success message; saveDraftCallback only shows a
            // message and leaves the dialog open.
            public void submitCallback() {
                AppGlobal.info(AppGlobal.getAppConstants().addFaqSucceed());
                confirmDialogFaq.hide();
            }

            @Override
            public void saveDraftCallback(Draft draft) {
                AppGlobal.info(AppGlobal.getAppConstants().saveSucceed());
            }
        };
        confirmDialogFaq = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                // OK only asks the panel to submit; the dialog stays open until submitCallback
                // hides it.
                p.doSubmit();
            }
        };
        confirmDialogFaq.setHeadingHtml(AppGlobal.getAppConstants().addToFaq());
        confirmDialogFaq.setAutoSize(false);
        confirmDialogFaq.setWidth(586);
        confirmDialogFaq.show();
    }

    /**
     * Returns true only when both users have non-empty organization lists and one of the given
     * user's organizations is marked shared and is contained in the current user's list. For
     * example, creator orgs A (shared) and B, with current user org B, gives false; with current
     * user org A it gives true.
     */
    public boolean sharedOrganization(User user) {
        boolean notShared = AppGlobal.getCurrentUser().getOrganizations() == null
                || AppGlobal.getCurrentUser().getOrganizations().size() == 0;
        if (notShared) {
            return false;
        }

        if (user.getOrganizations() == null
                || user.getOrganizations().size() == 0) {
            return false;
        }

        for (Organization organization : user.getOrganizations()) {
            // contains relies on Organization equality, so matching depends on how Organization
            // defines equals.
            if (organization.shared() && AppGlobal.getCurrentUser().getOrganizations().contains(organization)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the edit anchor with _ticket; its body is empty in this class.
     */
    protected void createTicketEditPanel(Ticket ticket) {

    }

    /**
     * Called after a succeed reply from resolve, reopen or detach; its body is empty in this
     * class.
     */
    protected void updateTicketCallback() {

    }

    protected void createProblem() {

    }

    protected void viewProblem(Ticket ticket) {

    }

    protected void viewTicket(Ticket ticket) {
    }

    protected void showTicketDetail(long id) {

    }

    /**
     * Called after searchProblem has set the linked problem ID on _ticket.
     */
    protected void linkToProblem() {

    }

    protected void replyTicket(ReplyTicketPanel.Mode mode) {

    }

    /**
     * Receives the current lnkExpand anchor from the expand click handler.
     */
    protected void expandAll(Anchor link) {

    }
}
