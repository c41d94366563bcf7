/*
 * Builds a bulk ticket-edit form whose fields each default to leaving a value as it is, then turns
 * the filled-in fields into a TicketsEditCondition and sends it with the chosen ticket ids to the
 * ticket service. The constructor lays out the combo boxes, starts an asynchronous status load,
 * and wires the sub-category list to read the category combo each time it loads.
 * getTicketsEditCondition reads every field when doSubmit is called and yields one rule action per
 * chosen value, or null when nothing was chosen. A server reply of exactly "succeed" triggers the
 * editTicketsCallback hook, which does nothing here and is left for subclasses to override.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelTicketType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TicketsEditPanel extends FormPanel {
    private BeanModelComboBox<BeanModelTag> _comboType;
    private SimpleComboBox2<TicketStatus> _comboStatus;
    private SimpleComboBox2<Short> _comboPriority;
    private BeanModelComboBox<BeanModelTag> _comboCategory;
    private BeanModelComboBox<ModelCategory> _comboSubCategory;
    private DateField _dueDateField;
    /**
     * Unlike the other fields this one is created at declaration; its value is copied into the
     * condition on every submit, even when no other field is set.
     */
    private CheckBox _applyToAll = new CheckBox();

    /**
     * Fields are added in display order: type, status, priority, category, sub-category, the
     * optional due date, then the apply-to-all checkbox. Each selectable field shows the
     * leave-as-is text when empty, and getTicketsEditCondition treats an empty field as no change.
     */
    public TicketsEditPanel() {
        setHeaderVisible(false);
        setLabelWidth(180);
        setFieldWidth(360);

        //Add Type combobox
        _comboType = ConditionComboBoxFactory.
                createConditionValueComboBox(Ticket.Property.REQUEST_TYPE);
        _comboType.setFieldLabel(AppGlobal.getAppConstants().labelType());
        _comboType.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());
        add(_comboType);

        //Add Status combobox
        _comboStatus = new SimpleComboBox2<TicketStatus>();
        _comboStatus.setFieldLabel(AppGlobal.getAppConstants().labelStatus());
        _comboStatus.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());
        _comboStatus.setDisplayField("status");

        ListStore<SimpleComboStore<TicketStatus>> storeStatus = new ListStore<>();
        _comboStatus.setStore(storeStatus);

        add(_comboStatus);

        // Statuses arrive asynchronously, so the status combo starts empty and fills only once the
        // call succeeds. A null list leaves it empty, and a failure goes to the shared
        // request-exception handler.
        ServiceProvider.getInstance().getTicketService().getTicketStatuses(
                new LogoutCallback<java.util.ArrayList<TicketStatus>>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(java.util.ArrayList<TicketStatus> ticketStatuses) {
                        if (ticketStatuses != null) {
                            for (TicketStatus status : ticketStatuses) {
                                String strStatus = status.getName();
                                // The four known server names are swapped for localized labels,
                                // and any other name is shown unchanged. The stored value is still
                                // the TicketStatus object, so getSimpleValue returns it whatever
                                // the label says.
                                if ("open".equals(strStatus)) {
                                    strStatus = AppGlobal.getAppConstants().statusOpen();
                                }
                                if ("onhold".equals(strStatus)) {
                                    strStatus = AppGlobal.getAppConstants().statusOnhold();
                                }
                                if ("solved".equals(strStatus)) {
                                    strStatus = AppGlobal.getAppConstants().statusSolved();
                                }
                                if ("closed".equals(strStatus)) {
                                    strStatus = AppGlobal.getAppConstants().statusClosed();
                                }
                                _comboStatus.getStore().add(new SimpleComboStore<TicketStatus>(strStatus,
                                        status, "status"));
                            }
                        }
                    }
                }
        );

        //Add Priority combobox
        _comboPriority = ConditionComboBoxFactory.
                createPriorityComboBox((short) -1);
        _comboPriority.setFieldLabel(AppGlobal.getAppConstants().labelPriority());
        _comboPriority.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());
        add(_comboPriority);

        //Add category
        _comboCategory = ConditionComboBoxFactory.
                createConditionValueComboBox(Ticket.Property.CATEGORY);
        _comboCategory.setFieldLabel(AppGlobal.getAppConstants().labelCategory());
        _comboCategory.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());
        add(_comboCategory);

        //Add Sub category
        _comboSubCategory = new BeanModelComboBox<ModelCategory>();
        _comboSubCategory.setFieldLabel(AppGlobal.getAppConstants().labelSubCategory());
        _comboSubCategory.setDisplayField("category");
        // Typing one character starts a query and results come ten at a time. With the query cache
        // off each query reloads, so a changed category choice is picked up.
        _comboSubCategory.setMinChars(1);
        _comboSubCategory.setPageSize(10);
        _comboSubCategory.setUseQueryCache(false);

        // The proxy reads the category combo at load time rather than at construction, so the
        // sub-category list follows the current category. With no category it sends categoryID
        // "-1"; with one it sends that category's ID as a string, so ID 12 becomes "12". A missing
        // config is replaced by one starting at row 0 with limit 10.
        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                BeanModel bm = _comboCategory.getValue();
                BasePagingLoadConfig config = (BasePagingLoadConfig) o;
                if (config == null) {
                    config = new BasePagingLoadConfig(0, 10);
                }
                Map<String, Object> props = config.getProperties();
                if (props == null) {
                    props = new HashMap<>();
                }

                if (bm != null) {
                    ModelCategory md = bm.getBean();
                    TicketCategory tc = (TicketCategory) md.getTicketCategory();
                    props.put("categoryID", tc.getID() + "");
                } else {
                    props.put("categoryID", "-1");
                }

                config.setProperties(props);
                ServiceProvider.getInstance().getTicketService().
                        getSubCategories(config, false, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        _comboSubCategory.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());

        BasePagingLoader subLoader = new BasePagingLoader(proxy, new BeanModelReader());
        subLoader.setLimit(10);
        ListStore<BeanModel> subStore = new ListStore<>(subLoader);
        _comboSubCategory.setStore(subStore);
        // Typed text that matches no listed sub-category cannot become the value.
        _comboSubCategory.setForceSelection(true);
        _comboSubCategory.setMinListWidth(380);
        _comboCategory.setMinListWidth(380);
        add(_comboSubCategory);

        //Add due datetime
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        // The due date field exists only for root or admin users, or when the technician's edit
        // permission allows changing due time. Otherwise _dueDateField stays null, which
        // getTicketsEditCondition checks for.
        if (AppGlobal.isRoot() || AppGlobal.isAdmin() || (permission != null &&
                permission.getPermissionEdit() != null &&
                permission.getPermissionEdit().canModifyDueTime())) {
            _dueDateField = new DateField();
            _dueDateField.setFieldLabel(AppGlobal.getAppConstants().dueDate());
            _dueDateField.setEmptyText(AppGlobal.getAppConstants().leaveItAsItIs());
            // Dates before the moment the form was built cannot be picked.
            _dueDateField.setMinValue(new Date());
            add(_dueDateField);
        }

        //Apply to all tickets
        _applyToAll.setFieldLabel(AppGlobal.getAppConstants().applyRuleNow());
        _applyToAll.setBoxLabel("&nbsp;");
        add(_applyToAll);
    }

    /**
     * Collects one TicketRuleAction per chosen combo value, in the order type, status, priority,
     * category. The due date is set directly on the condition rather than as an action.
     * withCondition records whether anything would change: choosing only status and priority gives
     * two actions, while an untouched form returns null even when apply-to-all is checked.
     */
    private com.fentenia.data.TicketsEditCondition getTicketsEditCondition() {

        boolean withCondition = false;
        TicketsEditCondition condition = new TicketsEditCondition();
        condition.setFromUI(true);

        if (_comboType.getBeanValue() != null) {
            withCondition = true;
            ModelTicketType md = (ModelTicketType) _comboType.getBeanValue();
            TicketRuleAction action = new TicketRuleAction();
            action.setAction(TicketRuleAction.Action.SET_TICKET_TYPE);
            action.setValue(md.getTicketType());
            condition.addAction(action);
        }

        if (_comboStatus.getSimpleValue() != null) {
            withCondition = true;
            TicketRuleAction action = new TicketRuleAction();
            action.setAction(TicketRuleAction.Action.SET_STATUS);
            action.setValue(_comboStatus.getSimpleValue());
            condition.addAction(action);
        }

        if (_comboPriority.getSimpleValue() != null) {
            withCondition = true;
            TicketRuleAction action = new TicketRuleAction();
            action.setAction(TicketRuleAction.Action.SET_PRIORITY);
            action.setValue(_comboPriority.getSimpleValue());
            condition.addAction(action);
        }

        if (_comboCategory.getBeanValue() != null) {
            withCondition = true;
            ModelCategory md = (ModelCategory) _comboCategory.getBeanValue();
            TicketRuleAction action = new TicketRuleAction();
            action.setAction(TicketRuleAction.Action.SET_CATEGORY);
            TicketCategorySet set = new TicketCategorySet();
            set.setTicketCategory((TicketCategory) md.getTicketCategory());

            // The sub-category is read only inside the category branch, so a sub-category chosen
            // without a category is ignored. With both chosen, one SET_CATEGORY action carries
            // both in a single TicketCategorySet.
            if (_comboSubCategory.getBeanValue() != null) {
                withCondition = true;
                md = _comboSubCategory.getBeanValue();
                set.setTicketSubCategory((TicketSubCategory) md.getTicketCategory());
            }

            action.setValue(set);
            condition.addAction(action);
        }

        if (_dueDateField != null &&
                _dueDateField.getValue() != null) {
            withCondition = true;
            condition.setDueDate(_dueDateField.getValue());
        }

        condition.setAllTickets(_applyToAll.getValue());
        if (!withCondition) {
            return null;
        }

        return condition;
    }

    protected void editTicketsCallback() {
    }

    /**
     * ids may be empty only when apply-to-all is checked. If ids is empty without it, or if no
     * field was set, the same alert is shown and nothing is sent.
     */
    public void doSubmit(final long[] ids) {
        TicketsEditCondition condition = getTicketsEditCondition();

        if (condition == null ||
                (!condition.isAllTickets() && ids.length == 0)) {
            AppGlobal.alert("No ticket selected");
            return;
        }

        ServiceProvider.getInstance().getTicketService().editTickets(ids,
                condition,
                new LogoutCallback<String>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(String s) {
                        // Any reply other than "succeed", including null, is reported as a failed
                        // modification.
                        if ("succeed".equals(s)) {
                            editTicketsCallback();
                        } else {
                            AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
                        }
                    }
                }
        );
    }
}
