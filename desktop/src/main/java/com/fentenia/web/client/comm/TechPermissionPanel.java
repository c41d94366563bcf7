/*
 * Builds a settings form for one technician's ticket permissions, split into four sub-panels for
 * viewing scope, adding, editing and deleting tickets. On construction it asks the preference
 * service for the stored permission, and when the answer arrives it hands each part to the
 * matching sub-panel's initData, which sets that panel's checkboxes. doSubmit goes the other way:
 * getPermission has each sub-panel build its part from the current checkbox state, and the
 * combined object is sent back through the preference service. Both calls are asynchronous, so
 * until the load answers, the boxes show the defaults set in each sub-panel's constructor.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class TechPermissionPanel extends LayoutContainer {
    /**
     * Technician whose permissions are loaded at construction and saved by doSubmit; setUser can
     * replace it later.
     */
    private User user;
    private TechPermissionAccessPanel access;
    private TechPermissionAddPanel add;
    private TechPermissionEditPanel edit;
    private TechPermissionDeletePanel delete;

    /**
     * The sub-panels are added in view, add, edit, delete order, which is the order they appear
     * in; the load starts only after all four exist, because its callback writes into them.
     */
    public TechPermissionPanel(User user) {
        this.user = user;
        setStyleName("tech-perm-panel");

        access = new TechPermissionAccessPanel();
        add = new TechPermissionAddPanel();
        edit = new TechPermissionEditPanel();
        delete = new TechPermissionDeletePanel();

        add(access);
        add(add);
        add(edit);
        add(delete);
        
        initData();
    }

    private void initData() {
        // With no user nothing is requested, and every box keeps its constructor default.
        if (user == null) { return; }
        ServiceProvider.getInstance().getPrefService().getPrefPermission(user, new LogoutCallback<PrefTechnician.PrefPermission>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(PrefTechnician.PrefPermission permission) {
                // A null answer leaves the defaults in place; a non-null one must carry all four
                // parts, because each sub-panel's initData reads its part without a null check.
                if (permission != null) {
                    access.initData(permission.getPermissionView());
                    add.initData(permission.getPermissionAdd());
                    edit.initData(permission.getPermissionEdit());
                    delete.initData(permission.getPermissionDelete());
                }
            }
        });
    }

    /**
     * Only swaps the user used by later submits; the boxes are not reloaded for the new user.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void doSubmit() {
        // A null user gets an alert and no request is sent.
        if (user == null) { AppGlobal.alert("User null."); return; }
        PrefTechnician.PrefPermission permission = getPermission();
        ServiceProvider.getInstance().getPrefService().savePrefPermission(user, permission, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String result) {
                // Only the exact string "succeed" counts as success, and success is silent; any
                // other reply, including null, shows the failure alert.
                if (!"succeed".equals(result)) {
                    AppGlobal.alert("Failed to save permission.");
                }
            }
        });
    }

    /**
     * Viewing-scope section: three scope boxes (all, group, assigned) registered in one
     * CheckBoxGroupSimulator in single-selection mode, plus an extra non-group box that is shown
     * only while the group box is checked.
     */
    class TechPermissionAccessPanel extends LayoutContainer {
        private CheckBox chkViewNonGroup;
        private CheckBox all;
        private CheckBox group;
        private CheckBox assigned;
        CheckBoxGroupSimulator checkGroup;

        public TechPermissionAccessPanel() {
            setStyleName("tech-perm-panel-access");
            setLayoutOnChange(true);
            
            HorizontalPanel hp = new HorizontalPanel();
            hp.setTableWidth("100%");
            TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
            td.setWidth("108px");
            hp.add(new Html("<div>"+ AppGlobal.getAppConstants().accessTo() +"</div>"), td);
            add(hp);

            LayoutContainer c = new LayoutContainer();
            checkGroup = new CheckBoxGroupSimulator();
            checkGroup.setSingleSelection(true);
            all = new CheckBox();
            all.setBoxLabel(AppGlobal.getAppConstants().allTickets());
            // All tickets is the starting scope, so the form has a selection even before the load
            // answers.
            all.setValue(true);
            checkGroup.add(all);

            group = new CheckBox();
            group.setBoxLabel(AppGlobal.getAppConstants().txtGroupTickets());
            checkGroup.add(group);

            assigned = new CheckBox();
            assigned.setBoxLabel(AppGlobal.getAppConstants().txtAssignedTickets());
            checkGroup.add(assigned);
            c.add((Widget) checkGroup);

            chkViewNonGroup = new CheckBox();
            // Starts hidden because the group box starts unchecked.
            chkViewNonGroup.setVisible(false);
            chkViewNonGroup.setBoxLabel(AppGlobal.getAppConstants().txtViewNonGroupTickets());
            c.add(chkViewNonGroup);
            hp.add(c);

            // Hiding the non-group box does not clear it, so its value is kept and still saved by
            // getPermissionView while it is out of sight.
            group.addListener(Events.Change, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent fieldEvent) {
                    chkViewNonGroup.setVisible(group.getValue());
                }
            });
        }

        public void initData(PrefTechnician.PrefPermissionView view) {
            // Each case clears the other two boxes before checking the chosen one. A view value
            // outside these three cases changes no scope box, so the previous selection stays.
            switch (view.getView()) {
                case ALL:
                    group.setValue(false);
                    assigned.setValue(false);
                    all.setValue(true);
                    break;
                case GROUP:
                    all.setValue(false);
                    assigned.setValue(false);
                    group.setValue(true);
                    break;
                case ASSIGNED:
                    all.setValue(false);
                    group.setValue(false);
                    assigned.setValue(true);
                    break;
                default:
                    // do nothing
            }

            // Visibility is set here from the group box's final value, so after loading GROUP the
            // non-group box is shown, and after ALL or ASSIGNED it is hidden.
            chkViewNonGroup.setVisible(group.getValue());
            chkViewNonGroup.setValue(view.canViewNonGroupTickets());
        }

        public PrefTechnician.PrefPermissionView getPermissionView() {
            // When the group reports no value, null is returned and getPermission stores a null
            // view in the saved permission.
            if (checkGroup.getValue() == null) { return null; }
            PrefTechnician.PrefPermissionView view = new PrefTechnician.PrefPermissionView();
            // All tickets has no branch of its own: when it is checked, setView is never called
            // and the view keeps whatever value a new PrefPermissionView starts with.
            if (group.getValue()) {
                view.setView(PrefTechnician.PrefPermission.View.GROUP);
            } else if (assigned.getValue()) {
                view.setView(PrefTechnician.PrefPermission.View.ASSIGNED);
            }

            // The flag is copied whatever the scope, so with scope ALL a checked but hidden
            // non-group box is still saved as true.
            view.setViewNonGroupTickets(chkViewNonGroup.getValue());
            return view;
        }
    }

    /**
     * Add section: two independent boxes, for adding requests and adding problems, which map one
     * to one onto PrefPermissionAdd.
     */
    class TechPermissionAddPanel extends LayoutContainer {
        private CheckBox chkAddRequest;
        private CheckBox chkAddProblem;

        public TechPermissionAddPanel() {
            setStyleName("tech-perm-panel-add");
            
            HorizontalPanel hp = new HorizontalPanel();
            hp.setTableWidth("100%");
            TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
            td.setWidth("108px");
            hp.add(new Html("<div>" + AppGlobal.getAppConstants().addTicket() + "</div>"), td);
            add(hp);

            chkAddRequest = createCheckBox(AppGlobal.getAppConstants().addRequest());
            chkAddProblem = createCheckBox(AppGlobal.getAppConstants().addProblem());

            // Both add rights start granted until the load replaces them.
            chkAddRequest.setValue(true);
            chkAddProblem.setValue(true);

            LayoutContainer c = new LayoutContainer();
            c.add(chkAddRequest);
            c.add(chkAddProblem);
            hp.add(c);
        }

        private CheckBox createCheckBox(String label) {
            CheckBox chk = new CheckBox();
            chk.setBoxLabel(label);
            return chk;
        }

        /**
         * Overwrites both boxes from the stored values; there is no dependency between them to
         * reapply.
         */
        public void initData(PrefTechnician.PrefPermissionAdd permissionAdd) {
            chkAddRequest.setValue(permissionAdd.canAddRequest());
            chkAddProblem.setValue(permissionAdd.canAddProblem());
        }

        public PrefTechnician.PrefPermissionAdd getPermissionAdd() {
            PrefTechnician.PrefPermissionAdd permission = new PrefTechnician.PrefPermissionAdd();
            permission.setAddRequest(chkAddRequest.getValue());
            permission.setAddProblem(chkAddProblem.getValue());
            return permission;
        }
    }

    /**
     * Edit section: six boxes, where the edit-ticket box gates three of the others (resolve,
     * close, modify due time). The two comment boxes are not gated.
     */
    class TechPermissionEditPanel extends LayoutContainer {
        private CheckBox chkEditTicket;
        private CheckBox chkResolveTicket;
        private CheckBox chkCloseTicket;
        private CheckBox chkModifyDueTime;
        private CheckBox chkUpdateComment;
        private CheckBox chkUpdateOthersComment;

        public TechPermissionEditPanel() {
            setStyleName("tech-perm-panel-edit");
            
            HorizontalPanel hp = new HorizontalPanel();
            hp.setTableWidth("100%");
            TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
            td.setWidth("108px");
            hp.add(new Html("<div>"+ AppGlobal.getAppConstants().txtEditTicket() + "</div>"), td);
            add(hp);

            // The box label holds HTML, so the note after the edit-ticket text shows in small grey
            // type.
            chkEditTicket = createCheckBox(AppGlobal.getAppConstants().txtEditTicket() + "(<span style=\"color:gray;font-size:12px\">" + AppGlobal.getAppConstants().editTicketNote() + ")</span>");
            chkResolveTicket = createCheckBox(AppGlobal.getAppConstants().resolvedTicket());
            chkCloseTicket = createCheckBox(AppGlobal.getAppConstants().closeTicket());
            chkModifyDueTime = createCheckBox(AppGlobal.getAppConstants().modifyDueDate());
            chkUpdateComment = createCheckBox(AppGlobal.getAppConstants().updateComment());
            chkUpdateOthersComment = createCheckBox(AppGlobal.getAppConstants().updateOthersComment());

            chkEditTicket.setValue(true);
            chkResolveTicket.setValue(true);
            chkCloseTicket.setValue(true);
            chkModifyDueTime.setValue(true);
            chkUpdateComment.setValue(true);
            // Updating other people's comments is the only edit right that starts off.
            chkUpdateOthersComment.setValue(false);


            LayoutContainer c = new LayoutContainer();
            c.add(chkEditTicket);
            c.add(chkResolveTicket);
            c.add(chkCloseTicket);
            c.add(chkModifyDueTime);
            c.add(chkUpdateComment);
            c.add(chkUpdateOthersComment);

            // This fires on a user click only, so initData calls handleEditTicket itself to apply
            // the same gating to loaded values.
            chkEditTicket.addListener(Events.OnClick, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    handleEditTicket();
                }
            });

            hp.add(c);
        }

        /**
         * Unchecking edit clears and disables resolve, close and modify due time; checking it
         * enables them again but leaves them unchecked. For example, with resolve checked,
         * unchecking edit turns resolve off, and checking edit again still shows resolve off until
         * it is ticked again.
         */
        private void handleEditTicket() {
            boolean editAllowed = chkEditTicket.getValue();
            if (!editAllowed) {
                chkResolveTicket.setValue(false);
                chkCloseTicket.setValue(false);
                chkModifyDueTime.setValue(false);
            }
            chkResolveTicket.setEnabled(editAllowed);
            chkCloseTicket.setEnabled(editAllowed);
            chkModifyDueTime.setEnabled(editAllowed);
        }

        private CheckBox createCheckBox(String label) {
            CheckBox chk = new CheckBox();
            chk.setBoxLabel(label);
            return chk;
        }

        public void initData(PrefTechnician.PrefPermissionEdit permissionEdit) {
            chkEditTicket.setValue(permissionEdit.canEditTicket());
            chkResolveTicket.setValue(permissionEdit.canResolveTicket());
            chkCloseTicket.setValue(permissionEdit.canCloseTicket());
            chkModifyDueTime.setValue(permissionEdit.canModifyDueTime());
            chkUpdateComment.setValue(permissionEdit.canUpdateComment());
            chkUpdateOthersComment.setValue(permissionEdit.canUpdateOthersComment());
            // Runs after all six values are set, so a stored edit=false with resolve=true is shown
            // with resolve cleared and disabled, and the next save sends resolve=false.
            handleEditTicket();
        }

        /**
         * The gated boxes are read as they stand, so disabled ones are saved as false.
         */
        public PrefTechnician.PrefPermissionEdit getPermissionEdit() {
            PrefTechnician.PrefPermissionEdit permission = new PrefTechnician.PrefPermissionEdit();
            permission.setEditTicket(chkEditTicket.getValue());
            permission.setResolveTicket(chkResolveTicket.getValue());
            permission.setCloseTicket(chkCloseTicket.getValue());
            permission.setModifyDueTime(chkModifyDueTime.getValue());
            permission.setUpdateComment(chkUpdateComment.getValue());
            permission.setUpdateOthersComment(chkUpdateOthersComment.getValue());
            return permission;
        }
    }

    /**
     * Delete section: deleting tickets, deleting one's own comments and deleting others' comments,
     * where checking the first also checks the other two.
     */
    class TechPermissionDeletePanel extends LayoutContainer {
        private CheckBox chkDeleteTicket;
        private CheckBox chkDeleteComment;
        private CheckBox chkDeleteOthersComment;

        public TechPermissionDeletePanel() {
            setStyleName("tech-perm-panel-delete");
            HorizontalPanel hp = new HorizontalPanel();
            hp.setTableWidth("100%");
            TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
            td.setWidth("108px");
            hp.add(new Html("<div>" + AppGlobal.getAppConstants().deleteTicket() + "</div>"), td);
            add(hp);

            chkDeleteTicket = createCheckBox(AppGlobal.getAppConstants().deleteTicket());
            // All three delete rights start granted until the load replaces them.
            chkDeleteTicket.setValue(true);
            chkDeleteComment = createCheckBox(AppGlobal.getAppConstants().deleteComment());
            chkDeleteOthersComment = createCheckBox(AppGlobal.getAppConstants().deleteOthers());

            chkDeleteComment.setValue(true);
            chkDeleteOthersComment.setValue(true);

            LayoutContainer c = new LayoutContainer();
            c.add(chkDeleteTicket);
            c.add(chkDeleteComment);
            c.add(chkDeleteOthersComment);

            // Like the edit panel, this listens for clicks only, so values set by initData do not
            // trigger it.
            chkDeleteTicket.addListener(Events.OnClick, new Listener<ComponentEvent>() {
                public void handleEvent(ComponentEvent componentEvent) {
                    handleDeleteTicket();
                }
            });

            hp.add(c);
        }

        /**
         * The rule is one-way: checking delete ticket forces both comment boxes on, while
         * unchecking it changes neither and nothing is disabled, so the comment rights can still
         * be changed either way by hand.
         */
        private void handleDeleteTicket() {
            boolean checked = chkDeleteTicket.getValue();
            if (checked) {
                chkDeleteComment.setValue(checked);
                chkDeleteOthersComment.setValue(checked);
            }
        }

        private CheckBox createCheckBox(String label) {
            CheckBox chk = new CheckBox();
            chk.setBoxLabel(label);
            return chk;
        }

        /**
         * handleDeleteTicket is not called here, so a stored delete-ticket=true with a comment
         * right false is shown exactly as stored.
         */
        public void initData(PrefTechnician.PrefPermissionDelete permissionDelete) {
            chkDeleteTicket.setValue(permissionDelete.canDeleteTicket());
            chkDeleteComment.setValue(permissionDelete.canDeleteComment());
            chkDeleteOthersComment.setValue(permissionDelete.canDeleteOthersComment());
        }

        public PrefTechnician.PrefPermissionDelete getPermissionDelete() {
            PrefTechnician.PrefPermissionDelete permission = new  PrefTechnician.PrefPermissionDelete();
            permission.setDeleteTicket(chkDeleteTicket.getValue());
            permission.setDeleteComment(chkDeleteComment.getValue());
            permission.setDeleteOthersComment(chkDeleteOthersComment.getValue());
            return permission;
        }
    }

    /**
     * Builds a new permission from the four sub-panels each time it is called; the view part can
     * be null when the scope group reports no value.
     */
    private PrefTechnician.PrefPermission getPermission() {
        PrefTechnician.PrefPermission permission = new PrefTechnician.PrefPermission();
        permission.setPermissionView(access.getPermissionView());
        permission.setPermissionAdd(add.getPermissionAdd());
        permission.setPermissionEdit(edit.getPermissionEdit());
        permission.setPermissionDelete(delete.getPermissionDelete());

        return permission;
    }
}
