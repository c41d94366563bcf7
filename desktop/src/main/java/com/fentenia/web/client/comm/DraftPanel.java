/*
 * Shows the current user's saved drafts in a grid with checkbox selection, row numbers, edit and
 * delete icons, and a toolbar for toggling selection and deleting in bulk. refreshDrafts loads the
 * rows asynchronously from the user service, wrapping each Draft in a ModelDraft and then a
 * BeanModel, and every successful delete calls it again to reload the grid. Opening a row, by its
 * edit icon or a double-click, dispatches on the draft type to an editor panel placed inside a
 * ConfirmDialog whose OK button calls the panel's doSubmit. Each editor's submit callback hides
 * the dialog held in confirmDialogDraft and then calls the overridable submitCallback hook, so
 * only the most recently opened dialog is tracked.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Draft;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelDraft;

import java.util.ArrayList;
import java.util.List;

public class DraftPanel extends ContentPanel {
    /**
     * Holds one BeanModel per draft, each wrapping a ModelDraft; every row handler reads that bean
     * back from the store by row index to reach the Draft.
     */
    private Grid<BeanModel> _grid;

    /**
     * Reassigned by each open method before its dialog is shown, and read later by the editor
     * callbacks, so they always hide the dialog that was opened last.
     */
    private ConfirmDialog confirmDialogDraft;

    /**
     * Empty hook that subclasses override to react after a draft editor has submitted; it runs
     * only after the editor dialog has been hidden.
     */
    protected void submitCallback() {
    }

    public DraftPanel() {
        setHeaderVisible(false);
        setLayout(new FitLayout());

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        // The same checkbox model supplies the first column here and is later both set as the
        // grid's selection model and registered as a plugin.
        final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        columns.add(selectionModel.getColumn());

        RowNumberer rowNumberer = new RowNumberer();
        columns.add(rowNumberer);

        final ColumnConfig columnName = new ColumnConfig("name", "Name", 280);
        columns.add(columnName);

        // Added both as a column here and as a grid plugin below; on click it resolves the clicked
        // row through the store and opens that row's draft.
        final RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelDraft md = (ModelDraft)bm.getBean();
                openDraft(md.getDraft());
            }
        };
        columns.add(actEdit);

        final RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // Cancelling the confirmation returns before any request is sent.
                if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) return;

                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelDraft md = (ModelDraft)bm.getBean();
                ServiceProvider.getInstance().getUserService().deleteDraft(md.getDraft(), new LogoutCallback<String>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    public void doSuccess(String s) {
                        // Only the exact reply "succeed" reloads the grid; any other string,
                        // including null, shows the deleteFailed alert and leaves the rows as they
                        // are.
                        if ("succeed".equals(s))
                            refreshDrafts();
                        else
                            AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                    }
                });
            }
        };
        columns.add(actDelete);

        final ListStore<BeanModel> store = new ListStore<BeanModel>();
        ColumnModel cm = new ColumnModel(columns);

        _grid = new Grid<BeanModel>(store, cm);
        _grid.setHideHeaders(true);
        // The name column takes up all the width the other columns leave, but never less than 250
        // pixels.
        _grid.setAutoExpandColumn("name");
        _grid.setAutoExpandMin(250);
        _grid.addPlugin(actDelete);
        _grid.addPlugin(actEdit);
        _grid.addPlugin(rowNumberer);
        _grid.setSelectionModel(selectionModel);
        _grid.addPlugin(selectionModel);
        // A double-click does the same as the edit icon.
        _grid.addListener(Events.RowDoubleClick, new Listener<GridEvent>() {
            public void handleEvent(GridEvent gridEvent) {
                BeanModel bm = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
                ModelDraft md = (ModelDraft)bm.getBean();
                openDraft(md.getDraft());
            }
        });
        add(_grid);

        ToolBar toolbar = new ToolBar();

        Button btnSelect = new Button(AppGlobal.getAppConstants().selectAll(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                // Toggles on whether every row is already selected: with 3 of 5 rows selected it
                // selects all 5 and relabels the button selectNone; with 5 of 5 it deselects them
                // and restores selectAll. An empty grid compares 0 with 0 and so takes the
                // deselect branch.
                if (_grid.getSelectionModel().getSelectedItems().size() == _grid.getStore().getCount()) {
                    _grid.getSelectionModel().deselectAll();
                    buttonEvent.getButton().setText(AppGlobal.getAppConstants().selectAll());
                } else {
                    _grid.getSelectionModel().selectAll();
                    buttonEvent.getButton().setText(AppGlobal.getAppConstants().selectNone());
                }
            }
        });
        toolbar.add(btnSelect);
        toolbar.add(new SeparatorToolItem());

        Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                deleteDrafts();
            }
        });
        btnDelete.setIconStyle("icon-btn-delete");
        toolbar.add(btnDelete);

        setTopComponent(toolbar);

        // Starts the first asynchronous load as soon as the grid exists.
        refreshDrafts();
    }

    public void refreshDrafts() {
        // The store is emptied before the request goes out, so the grid stays empty until the
        // reply arrives, and also stays empty after a failure or a null or empty reply.
        _grid.getStore().removeAll();
        ServiceProvider.getInstance().getUserService().getDrafts(new LogoutCallback<ArrayList<Draft>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<Draft> drafts) {
                if (drafts != null && drafts.size() > 0) {
                    List<ModelDraft> mds = new ArrayList<ModelDraft>();
                    for (Draft draft : drafts) {
                        ModelDraft md = new ModelDraft();
                        md.setDraft(draft);
                        mds.add(md);
                    }
                    // Converts the ModelDraft list into BeanModels so the grid's "name" column can
                    // read each row's property.
                    BeanModelReader bmr = new BeanModelReader();
                    ListLoadResult r = bmr.read(null, mds);
                    _grid.getStore().add(r.getData());
                }
            }
        });
    }

    // Draft types: 1-2 tickets, 3-4 ticket comments, 5 FAQ
    private void openDraft(Draft draft) {
        // Types outside 1 to 5 match no case, so nothing opens for them.
        switch (draft.getType()) {
            case 1:
            case 2:
                openDraftTicket(draft);
                break;
            case 3:
            case 4:
                openDraftComment(draft);
                break;
            case 5:
                openDraftFaq(draft);
                break;
        }
    }

    private void openDraftTicket(final Draft draft) {
        // Picks the layout: openDraftTicket1 shows the ticket panel directly in the dialog, while
        // in desktop mode openDraftTicket2 puts it inside a tab and adds extra header tools.
        if (!AppGlobal.isWorkingWithDesktop())
            openDraftTicket1(draft);
        else
            openDraftTicket2(draft);
    }

    private void openDraftTicket1(final Draft draft) {
        // Draft type 2 passes 1L to TicketPanel and every other type passes 0L; the panel is also
        // given the saved Ticket and the draft itself.
        long type = 0L;
        if (draft.getType() == 2)
            type = 1L;

        final TicketPanel p = new TicketPanel((Ticket)draft.getData(), type, true) {
            @Override
            protected void submitCallback(Ticket ticket) {
                // confirmDialogDraft is read only when a submit completes, by which point it has
                // been assigned just below.
                confirmDialogDraft.hide();
                DraftPanel.this.submitCallback();
            }
        };
        p.setDraft(draft);

        // OK only starts the panel's submit; the dialog is hidden from the panel's submitCallback
        // override above.
        confirmDialogDraft = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        p.setDescEditorHeight(250);
        p.addSaveAsDraftButton();

        confirmDialogDraft.setHeadingHtml(AppGlobal.getAppConstants().editTickets());
        // Auto sizing is turned off so the fixed 820 by 580 size set below is the one used.
        confirmDialogDraft.setAutoSize(false);
        confirmDialogDraft.setLayout(new FitLayout());
        confirmDialogDraft.setSize(820, 580);
        confirmDialogDraft.show();
    }

    private void openDraftTicket2(final Draft draft) {
        long type = 0L;
        if (draft.getType() == 2)
            type = 1L;

        final TicketPanel p = new TicketPanel((Ticket)draft.getData(), type, true) {
            @Override
            public void submitCallback(Ticket ticket) {
                // Like the other editors, this one hides the dialog after a submit.
                confirmDialogDraft.hide();
                DraftPanel.this.submitCallback();
            }

            // Overridden with an empty body, so whatever TicketPanel does by default at this point
            // does not happen in this variant.
            @Override
            protected void onClosingWaitingDialog() {
            }
        };
        p.setDraft(draft);
        p.setDescEditorHeight(200);

        // The ticket panel is the only content of a single "general" tab.
        TabPanel tabPanel = new TabPanel();

        TabItem tabGeneral = new TabItem(AppGlobal.getAppConstants().general());
        tabGeneral.add(p);
        tabGeneral.setLayout(new FitLayout());
        tabPanel.add(tabGeneral);

        confirmDialogDraft = new ConfirmDialog(tabPanel, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        p.addSaveAsDraftButton();

        // Must run after confirmDialogDraft is assigned, because the template tool is built from
        // that dialog's OK button.
        confirmDialogDraft.getHeader().addTool(p.createApplyTemplateTool(confirmDialogDraft.getOkButton()));
        confirmDialogDraft.setHeadingHtml(AppGlobal.getAppConstants().editTickets());
        confirmDialogDraft.setLayout(new FitLayout());
        confirmDialogDraft.setAutoSize(false);
        confirmDialogDraft.setSize(800, 580);
        confirmDialogDraft.setMaximizable(true);
        confirmDialogDraft.show();
    }

    private void openDraftComment(final Draft draft) {
        // A comment draft holds only the TicketComment, so the full ticket is fetched by its ID
        // and the editor opens only once that asynchronous reply arrives.
        TicketComment comment = (TicketComment)draft.getData();

        ServiceProvider.getInstance().getTicketService().getTicket(comment.getTicketID(), new LogoutCallback<Ticket>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(Ticket ticket) {
                // A null ticket means no editor opens and no message is shown.
                if (ticket != null) {
                    openDraftComment2(ticket, draft);
                }
            }
        });
    }

    private void openDraftComment2(Ticket ticket, Draft draft) {
        ReplyTicketPanel.Mode mode = null;
        // Type 4 opens in REPLY mode and type 3 in COMMENT mode; any other type returns without
        // opening anything.
        if (draft.getType() == 4)
            mode = ReplyTicketPanel.Mode.REPLY;
        else if (draft.getType() == 3)
            mode = ReplyTicketPanel.Mode.COMMENT;
        if (mode == null)
            return;

        final ReplyTicketPanel p = new ReplyTicketPanel(ticket, mode, true) {
            @Override
            public void submitReplyCallback(TicketComment comment) {
                confirmDialogDraft.hide();
                DraftPanel.this.submitCallback();
            }
        };
        p.setDraft(draft);

        confirmDialogDraft = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        p.setCommentEditorHeight(350);
        p.addSaveAsDraftButton();

        // Loads the saved text and the comment object into the editor so editing continues from
        // the draft.
        p.setComment(((TicketComment)draft.getData()).getContent());
        p.setTicketComment((TicketComment)draft.getData());

        confirmDialogDraft.setAutoSize(false);
        // End users get a shorter dialog, 420 pixels high instead of 580.
        confirmDialogDraft.setSize(820, AppGlobal.getCurrentUser().isEndUser() ? 420 : 580);
        confirmDialogDraft.setMaximizable(true);
        confirmDialogDraft.setLayout(new FitLayout());
        confirmDialogDraft.show();
    }

    private void openDraftFaq(final Draft draft) {
        // The draft's data is passed on without a cast; the FAQ panel receives whatever object the
        // draft holds.
        final AddFAQPanel p = new AddFAQPanel(draft.getData(), true) {
            @Override
            protected void submitCallback() {
                confirmDialogDraft.hide();
                DraftPanel.this.submitCallback();
            }
        };
        p.setDraft(draft);

        confirmDialogDraft = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };

        confirmDialogDraft.setHeadingHtml(AppGlobal.getAppConstants().addFaq());
        confirmDialogDraft.setAutoSize(false);
        // Only the width is fixed; the height is left unset.
        confirmDialogDraft.setWidth(586);
        confirmDialogDraft.show();
    }

    private void deleteDrafts() {
        List<BeanModel> l = _grid.getSelectionModel().getSelectedItems();
        // With no rows selected it returns silently, before asking for confirmation.
        if (l.size() == 0) return;

        if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) return;

        // All selected drafts go to the server in one request, and the grid reloads only if that
        // request replies "succeed".
        ArrayList<Draft> drafts = new ArrayList<Draft>();
        for (BeanModel bm : l) {
            ModelDraft md = (ModelDraft)bm.getBean();
            drafts.add(md.getDraft());
        }

        ServiceProvider.getInstance().getUserService().deleteDrafts(drafts, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
                if ("succeed".equals(s))
                    refreshDrafts();
                else
                    AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
            }
        });
    }
}
