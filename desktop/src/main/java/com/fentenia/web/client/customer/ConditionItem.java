/*
 * Builds one editable row of a ticket-rule condition: a property combo, a swappable "tail" holding
 * a comparator combo and a value widget, and a delete button. The property choices depend on the
 * trigger field shared with the caller. Picking a property replaces the tail with the subclass
 * suited to that property. Each tail reads the shared property combo and trigger field in its
 * constructor to fill its comparator list, so a property must be selected before a tail is built.
 * A saved condition is loaded through initData and the tail's setData, and getTicketRuleCondition
 * reads the row back into a new TicketRuleCondition.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Condition;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.BeanModelComboBox;
import com.fentenia.web.client.comm.ConditionComboBoxFactory;
import com.fentenia.web.client.comm.NotificationUserCombobox;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelCategorySet;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelOrganization;
import com.fentenia.web.client.data.ModelTicketStatus;
import com.fentenia.web.client.data.ModelTicketType;
import com.fentenia.web.client.data.ModelUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Child layout order is fixed: the property combo at index 0, the condition tail inserted at index
 * 1 once a property is picked, and the delete icon last.
 */
class ConditionItem extends HorizontalPanel {

    /**
     * Saved condition passed to the constructor; it is null for a new, empty row, and initData
     * then does nothing.
     */
    private TicketRuleCondition _ticketRuleCondition;
    /**
     * Trigger selector owned by the enclosing form; read, not modified, here and by every tail to
     * decide which properties and comparators apply.
     */
    private SimpleComboBox2<TicketRule.Trigger> _triggerField;
    private SimpleComboBox2<Ticket.Property> _propertiesCombo;
    /**
     * Current tail for the selected property; it stays null until a property is chosen and is
     * replaced as a whole on each new selection.
     */
    private ConditionTail _conditionTail;

    /**
     * Properties offered when the trigger is CREATED: 11 entries, without COMMENT.
     */
    private static final Ticket.Property[] CREATED_PROPERTIES = new Ticket.Property[]{
        Ticket.Property.CREATOR,
        Ticket.Property.SUBJECT,
        Ticket.Property.DESCRIPTION,
        Ticket.Property.PRIORITY,
        Ticket.Property.STATUS,
        Ticket.Property.CATEGORY,
        Ticket.Property.SUB_CATEGORY,
        Ticket.Property.ASSIGNED_TO,
        Ticket.Property.REQUEST_TYPE,
        Ticket.Property.ORGANIZATION,
        Ticket.Property.GROUP,
    };

    /**
     * Properties offered for any other trigger value: the same 11 plus COMMENT, so 12 entries.
     */
    private static final Ticket.Property[] UPDATED_PROPERTIES = new Ticket.Property[]{
        Ticket.Property.CREATOR,
        Ticket.Property.SUBJECT,
        Ticket.Property.DESCRIPTION,
        Ticket.Property.PRIORITY,
        Ticket.Property.STATUS,
        Ticket.Property.CATEGORY,
        Ticket.Property.SUB_CATEGORY,
        Ticket.Property.ASSIGNED_TO,
        Ticket.Property.REQUEST_TYPE,
        Ticket.Property.ORGANIZATION,
        Ticket.Property.GROUP,
        Ticket.Property.COMMENT,
    };

    public ConditionItem(SimpleComboBox2<TicketRule.Trigger> triggerField) {
        // Delegates with a null condition, which leaves the row with no property selected and no
        // tail.
        this(null, triggerField);
    }

    public ConditionItem(TicketRuleCondition ticketRuleCondition, SimpleComboBox2<TicketRule.Trigger> triggerField) {
        _ticketRuleCondition = ticketRuleCondition;
        _triggerField = triggerField;

        setSpacing(1);

        // The trigger is read once here to pick the property list. If the trigger changes later,
        // rebuild must be called to refill the store.
        TicketRule.Trigger trigger = _triggerField.getSimpleValue();
        _propertiesCombo = ConditionComboBoxFactory.createPropertyComboBox(
                trigger == TicketRule.Trigger.CREATED ? CREATED_PROPERTIES : UPDATED_PROPERTIES);
        
        // Forced, non-editable selection keeps the combo's value to entries of the store, which
        // the tail switch and getConditionStore rely on.
        _propertiesCombo.setForceSelection(true);
        _propertiesCombo.setEditable(false);
        // Only a user's Select event rebuilds the tail. Programmatic setValue in initData does not
        // fire it, so initData calls rebuildConditionTail itself.
        _propertiesCombo.addListener(Events.Select, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent t) {
                rebuildConditionTail();
            }
        });

        add(_propertiesCombo);
        _propertiesCombo.setWidth(120);

        // The delete icon detaches the whole row from its container. Reading the row's state is
        // left to whoever collects the remaining rows.
        IconButton icoBtn = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent buttonEvent) {
                ConditionItem.this.removeFromParent();
            }
        });

        // Right and middle alignment with a fixed 24px cell keeps the icon in the last column of
        // the row.
        TableData tdIco = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
        tdIco.setWidth("24px");
        add(icoBtn, tdIco);

        // Runs last, after the combo and button are in place, because it selects a property and
        // inserts the tail at index 1.
        initData();
    }

    /**
     * Refills the property store for the current trigger and keeps the current selection only if
     * the store still finds it. For example, with COMMENT selected and the trigger switched to
     * CREATED, COMMENT is absent from CREATED_PROPERTIES, so the selection is cleared and the tail
     * detached.
     */
    public void rebuild() {
        // The selection is captured before removeAll, because clearing the store would otherwise
        // lose the reference used in the lookup below.
        SimpleComboStore<Ticket.Property> previousValue = _propertiesCombo.getValue();

        _propertiesCombo.getStore().removeAll();

        TicketRule.Trigger trigger = _triggerField.getSimpleValue();
        Ticket.Property[] props = trigger == TicketRule.Trigger.CREATED ? CREATED_PROPERTIES : UPDATED_PROPERTIES;
        for (Ticket.Property property : props) {
            // Each entry pairs the factory's display label with the enum value under the key
            // "property", matching the entries built by createPropertyComboBox.
            SimpleComboStore<Ticket.Property> _storeEntry = new SimpleComboStore<Ticket.Property>(
                    ConditionComboBoxFactory.getPropertyLabel(property), property, "property");
            _propertiesCombo.getStore().add(_storeEntry);

        }

        // findModel is asked for the old entry object after the store has been refilled with new
        // entries, so whether a selection survives depends on how the store matches entries.
        if (_propertiesCombo.getStore().findModel(previousValue) == null) {
            _propertiesCombo.setValue(null);
            if (_conditionTail != null) {
                _conditionTail.removeFromParent();
            }
        }
    }

    /**
     * Swaps the tail to match the selected property. With nothing selected, or an entry whose
     * value is null, the existing tail is left as it is.
     */
    public void rebuildConditionTail() {
        SimpleComboStore<Ticket.Property> selected = _propertiesCombo.getValue();
        if (selected != null) {
            Ticket.Property property = selected.getValue();
            if (property == null) {
                return;
            }

            // remove the original condition tail
            if (_conditionTail != null) {
                remove(_conditionTail);
            }

            // create new condition tail acording to the property
            switch (property) {
                // Lookup-valued properties share one combo tail. The tail asks the factory for the
                // value combo matching the property.
                case STATUS:
                case ASSIGNED_TO:
                case CATEGORY:
                case REQUEST_TYPE:
                case SUB_CATEGORY:
                case GROUP:
                    _conditionTail = new ComboBoxConditionTail(_propertiesCombo, _triggerField);
                    break;

                case ORGANIZATION:
                    _conditionTail = new OrganizationConditionTail(_propertiesCombo, _triggerField);
                    break;

                // PRIORITY gets a combo of Short values, so numeric comparators can apply.
                case PRIORITY:
                    _conditionTail = new PriorityConditionTail(_propertiesCombo, _triggerField);
                    break;

                // COMMENT is offered only under the UPDATED property list, and its tail brings its
                // own comparator set.
                case COMMENT:
                    _conditionTail = new CommentConditionTail(_propertiesCombo, _triggerField);
                    break;

                // Among the listed properties, this covers CREATOR, SUBJECT and DESCRIPTION, which
                // take a free-text value.
                default:
                    _conditionTail = new TextConditionTail(_propertiesCombo, _triggerField);
                    break;
            }

            // Index 1 places the tail directly after the property combo and before the delete
            // icon. layout() is needed so the newly inserted child is rendered.
            insert(_conditionTail, 1);
            layout();
        }
    }

    /**
     * Selects the saved condition's property in the combo, builds the matching tail, and then
     * pushes the comparator and value into it. The tail must exist before setData can run.
     */
    private void initData() {
        if (_ticketRuleCondition == null) {
            return;
        }

        Ticket.Property property = _ticketRuleCondition.getProperty();
        int count = _propertiesCombo.getStore().getCount();
        // A linear scan compares enum values by identity; the first store entry whose value equals
        // the saved property is selected.
        for (int i = 0; i < count; ++i) {

            Ticket.Property rule = _propertiesCombo.getStore().getAt(i).getValue();
            if (rule == property) {
                _propertiesCombo.setValue(_propertiesCombo.getStore().getAt(i));
                break;
            }
        }

        rebuildConditionTail();
        // setData runs after the tail is built. The tail's constructor has already chosen its
        // comparator list from the now-selected property and the trigger.
        _conditionTail.setData(_ticketRuleCondition);
    }

    /**
     * Returns null when no property is selected. Otherwise it returns a fresh condition built from
     * the property and the tail's current comparator and value, and leaves the condition passed to
     * the constructor untouched.
     */
    public TicketRuleCondition getTicketRuleCondition() {
        SimpleComboStore<Ticket.Property> sRule = _propertiesCombo.getValue();
        if (sRule == null) {
            return null;
        }

        TicketRuleCondition ticketRuleCondition = new TicketRuleCondition();
        Ticket.Property property = sRule.getValue();
        ticketRuleCondition.setProperty(property);
        ticketRuleCondition.setComparator(_conditionTail.getCondition());
        ticketRuleCondition.setValue(_conditionTail.getValue());

        return ticketRuleCondition;
    }

    public Ticket.Property getProperty() {
        return _propertiesCombo.getSimpleValue();
    }

    /**
     * A hidden tail counts as valid. A visible one delegates to its own validate, which checks
     * only its value widget.
     */
    public boolean validate() {
        if (!_conditionTail.isVisible()) {
            return true;
        } else {
            return _conditionTail.validate();
        }
    }

    /**
     * Base for the per-property tails. It holds the comparator combo, fills it from
     * getConditionStore at construction, and calls rebuildValueField when the user picks a
     * comparator. Subclasses add one or more value widgets and map them to and from a
     * TicketRuleCondition.
     */
    private static abstract class ConditionTail extends HorizontalPanel {

        /**
         * Shared with the owning row. Read in getConditionStore to tell CREATED from UPDATED.
         */
        private SimpleComboBox2<TicketRule.Trigger> _triggerField;
        /**
         * The row's own property combo, shared rather than copied, so subclasses read the
         * currently selected property from it.
         */
        protected SimpleComboBox2<Ticket.Property> _propertiesCombo;
        protected SimpleComboBox2<Condition.Comparator> _conditionCombo;

        public ConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            _propertiesCombo = propertiesCombo;
            // The trigger field is assigned before getConditionStore runs a few lines below,
            // because that method reads it.
            _triggerField = triggerField;

            setSpacing(1);

            _conditionCombo = new SimpleComboBox2<Condition.Comparator>();
            _conditionCombo.setWidth(230);
            // "condition" matches the key given to every comparator entry, so the combo shows each
            // entry's label.
            _conditionCombo.setDisplayField("condition");
            _conditionCombo.setForceSelection(true);
            _conditionCombo.setEditable(false);
            _conditionCombo.setStore(new ListStore());
            // getConditionStore is overridable and is called while this constructor runs, before
            // subclass field initializers. CommentConditionTail's override uses no fields, which
            // keeps this call working.
            _conditionCombo.getStore().add(getConditionStore(_propertiesCombo.getSimpleValue()));
            // The first comparator is preselected without firing Select, so each value widget
            // starts in its constructed visibility. For the shared lists, the first entry is IS,
            // which keeps the value shown.
            _conditionCombo.setValue(_conditionCombo.getStore().getAt(0));
            add(_conditionCombo);

            // A user's choice of comparator lets the subclass show or hide value widgets. For
            // example, CHANGED needs no value, so the value widget is hidden.
            _conditionCombo.addListener(Events.Select, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent t) {
                    rebuildValueField();
                }
            });
        }

        protected abstract void rebuildValueField();

        //=============================== Start of Condition Type ===============================
        private List<SimpleComboStore<Condition.Comparator>> getEqualsConditionStore() {
            // Equality comparators, present for every property and trigger; their labels come from
            // the application constants.
            List<SimpleComboStore<Condition.Comparator>> _conditions = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isText(), Condition.Comparator.IS, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isNotText(), Condition.Comparator.IS_NOT, "condition"));

            return _conditions;
        }

        /**
         * String-matching comparators, used only for the free-text properties.
         */
        private List<SimpleComboStore<Condition.Comparator>> getTextConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> _conditions = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().contains(), Condition.Comparator.CONTAINS, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().doesNotContains(), Condition.Comparator.DOES_NOT_CONTAINS, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().beginsWith(), Condition.Comparator.STARTS_WITH, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().endsWith(), Condition.Comparator.ENDS_WITH, "condition"));

            return _conditions;
        }

        /**
         * Ordering comparators, shown with literal symbols, used only for PRIORITY.
         */
        private List<SimpleComboStore<Condition.Comparator>> getNumberConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> _conditions = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            _conditions.add(new SimpleComboStore<Condition.Comparator>(">", Condition.Comparator.GT, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("<", Condition.Comparator.LT, "condition"));

            return _conditions;
        }

        /**
         * Change-tracking comparators, added only when the trigger is UPDATED.
         */
        private List<SimpleComboStore<Condition.Comparator>> getUpdatedConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> _conditions = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().changed(), Condition.Comparator.CHANGED, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().notChanged(), Condition.Comparator.NOT_CHANGED, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().changedTo(), Condition.Comparator.CHANGED_TO, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().notChangedTo(), Condition.Comparator.NOT_CHANGED_TO, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().changedFrom(), Condition.Comparator.CHANGED_FROM, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().notChangedFrom(), Condition.Comparator.NOT_CHANGED_FROM, "condition"));

            return _conditions;
        }

        /**
         * Combines the comparator groups by trigger and property. For example, UPDATED with
         * PRIORITY gives 2 equality + 2 numeric + 6 change = 10 entries, and CREATED with SUBJECT
         * gives 2 + 4 = 6. A trigger that is neither CREATED nor UPDATED yields an empty list.
         */
        protected List<SimpleComboStore<Condition.Comparator>> getConditionStore(Ticket.Property property) {
            TicketRule.Trigger trigger = _triggerField.getSimpleValue();

            List<SimpleComboStore<Condition.Comparator>> list = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            if (trigger == TicketRule.Trigger.CREATED) {
                switch (property) {
                    case STATUS:
                    case ASSIGNED_TO:
                    case CATEGORY:
                    case REQUEST_TYPE:
                    case SUB_CATEGORY:
                    case GROUP:
                    // Under CREATED, ORGANIZATION is grouped with the lookup properties and gets
                    // only IS and IS_NOT.
                    case ORGANIZATION:
                        list.addAll(getEqualsConditionStore());
                        break;

                    case PRIORITY:
                        list.addAll(getEqualsConditionStore());
                        list.addAll(getNumberConditionStore());
                        break;

                    default:
                        list.addAll(getEqualsConditionStore());
                        list.addAll(getTextConditionStore());
                        break;
                }

            } else if (trigger == TicketRule.Trigger.UPDATED) {
                switch (property) {
                    case STATUS:
                    case ASSIGNED_TO:
                    case CATEGORY:
                    case REQUEST_TYPE:
                    case SUB_CATEGORY:
                    case GROUP:
                        list.addAll(getEqualsConditionStore());
                        list.addAll(getUpdatedConditionStore());
                        break;
                    // Under UPDATED, ORGANIZATION still gets only the two equality comparators,
                    // unlike the other lookup properties, which also get the six change
                    // comparators.
                    case ORGANIZATION:
                        list.addAll(getEqualsConditionStore());
                        break;
                    case PRIORITY:
                        list.addAll(getEqualsConditionStore());
                        list.addAll(getNumberConditionStore());
                        list.addAll(getUpdatedConditionStore());
                        break;
                    default:
                        list.addAll(getEqualsConditionStore());
                        list.addAll(getTextConditionStore());
                        list.addAll(getUpdatedConditionStore());
                        break;
                }
            }

            return list;
        }
        //=============================== End of Condition Type ===============================

        public Condition.Comparator getCondition() {
            // Returns the selected comparator, or null if the combo has no selection.
            return _conditionCombo.getSimpleValue();
        }

        /**
         * Called by the row after construction to load a saved condition: the comparator first,
         * then the value into the subclass's widget.
         */
        abstract void setData(TicketRuleCondition condition);

        /**
         * The raw value to store on the condition. Its type depends on the subclass: a String, a
         * domain object, a Short or a User.
         */
        abstract Serializable getValue();

        abstract boolean validate();
    }

    /**
     * Free-text tail for CREATOR, SUBJECT and DESCRIPTION; the value is stored as the field's
     * String.
     */
    private static class TextConditionTail extends ConditionTail {

        private TextField<String> _valueField;

        public TextConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            super(propertiesCombo, triggerField);

            _valueField = new TextField<String>();
            _valueField.setWidth(280);

            add(_valueField);
        }

        @Override
        protected void rebuildValueField() {
            Condition.Comparator comparator = _conditionCombo.getSimpleValue();
            // CHANGED and NOT_CHANGED compare no value, so the field is hidden. CHANGED_TO,
            // CHANGED_FROM and the rest keep it visible.
            if (comparator == Condition.Comparator.CHANGED || comparator == Condition.Comparator.NOT_CHANGED) {
                _valueField.setVisible(false);
            } else {
                _valueField.setVisible(true);
            }
        }

        @Override
        public void setData(TicketRuleCondition condition) {
            // setData sets the comparator and then rebuilds the visibility of the value field.
            _conditionCombo.setSimpleValue(condition.getComparator());
            rebuildValueField();
            // A null saved value leaves the field empty. Any other value is shown through
            // toString.
            if (condition.getValue() != null) {
                _valueField.setValue(condition.getValue().toString());
            }
        }

        @Override
        public Serializable getValue() {
            // Returns the field's text even while the field is hidden; the row passes it to the
            // condition as is.
            return _valueField.getValue();
        }

        @Override
        boolean validate() {
            // A hidden field needs no value, so the tail passes validation.
            if (!_valueField.isVisible()) {
                return true;
            } else {
                // In this branch the field is visible, so blanks are disallowed and an empty field
                // fails validation.
                _valueField.setAllowBlank(!_valueField.isVisible());
                return _valueField.validate();
            }
        }
    }

    /**
     * Tail for the six lookup properties. The factory supplies a combo of bean models for the
     * selected property, and setData and getValue convert between those models and the domain
     * objects stored on the condition.
     */
    private static class ComboBoxConditionTail extends ConditionTail {

        private BeanModelComboBox _valueCombo;

        public ComboBoxConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            super(propertiesCombo, triggerField);

            // The property is read from the shared combo at construction; this tail is replaced
            // when the property changes, so the combo type stays matched.
            _valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(_propertiesCombo.getSimpleValue());
            _valueCombo.setEditable(false);
            _valueCombo.setWidth(280);
            // Page size 10 with a 350px minimum list width lets the drop-down page through long
            // lookup lists.
            _valueCombo.setPageSize(10);
            // Blank is disallowed, so a visible combo with no selection fails validate.
            _valueCombo.setAllowBlank(false);
            _valueCombo.setForceSelection(true);
            _valueCombo.setMinChars(1);
            _valueCombo.setMinListWidth(350);

            add(_valueCombo);
        }

        @Override
        protected void rebuildValueField() {
            Condition.Comparator comparator = _conditionCombo.getSimpleValue();
            if (comparator == Condition.Comparator.CHANGED || comparator == Condition.Comparator.NOT_CHANGED) {
                _valueCombo.setVisible(false);
            } else {
                _valueCombo.setVisible(true);
            }
        }

        @Override
        public void setData(TicketRuleCondition condition) {
            _conditionCombo.setSimpleValue(condition.getComparator());
            rebuildValueField();

            // need to update the ticket rule condition value combobox value
            switch (_propertiesCombo.getSimpleValue()) {
                case STATUS:
                    TicketStatus status = (TicketStatus) condition.getValue();
                    ModelTicketStatus statusModel = new ModelTicketStatus();
                    statusModel.setTicketStatus(status);
                    _valueCombo.setBeanValue(statusModel);
                    break;

                case ASSIGNED_TO:
                    User user = (User) condition.getValue();
                    // A saved ASSIGNED_TO condition without a user hides the combo, which also
                    // makes validate pass for this tail.
                    if (user != null) {
                        ModelUser mdUser = new ModelUser();
                        mdUser.setUser(user);
                        _valueCombo.setBeanValue(mdUser);
                    } else {
                        _valueCombo.setVisible(false);
                    }

                    break;

                case CATEGORY:
                    TicketCategoryBase ticketCategory = (TicketCategoryBase) condition.getValue();
                    ModelCategory mdCategory = new ModelCategory();
                    mdCategory.setTicketCategory(ticketCategory);
                    _valueCombo.setBeanValue(mdCategory);
                    break;

                case REQUEST_TYPE:
                    TicketType ticketType = (TicketType) condition.getValue();
                    ModelTicketType mdTicketType = new ModelTicketType();
                    mdTicketType.setTicketType(ticketType);
                    _valueCombo.setBeanValue(mdTicketType);
                    break;

                case SUB_CATEGORY:
                    TicketCategorySet set = (TicketCategorySet) condition.getValue();
                    ModelCategorySet mdSet = new ModelCategorySet();
                    mdSet.setTicketCategorySet(set);
                    _valueCombo.setBeanValue(mdSet);
                    break;

                case GROUP:
                    Group group = (Group) condition.getValue();
                    ModelGroup mdGroup = new ModelGroup();
                    mdGroup.setGroup(group);
                    _valueCombo.setBeanValue(mdGroup);
                    break;

                default:
                    break;
            }
        }

        @Override
        public Serializable getValue() {
            // Unwraps the selected model back to its domain object by property. With no selection,
            // or a property outside the six cases, the result is null.
            BeanModelTag md = _valueCombo == null ? null : _valueCombo.getBeanValue();
            if (md != null) {
                switch (_propertiesCombo.getSimpleValue()) {
                    case STATUS:
                        return ((ModelTicketStatus) md).getTicketStatus();

                    case ASSIGNED_TO:
                        return ((ModelUser) md).getUser();

                    case CATEGORY:
                        return ((ModelCategory) md).getTicketCategory();

                    case REQUEST_TYPE:
                        return ((ModelTicketType) md).getTicketType();

                    case SUB_CATEGORY:
                        return ((ModelCategorySet) md).getTicketCategorySet();

                    case GROUP:
                        return ((ModelGroup) md).getGroup();

                    default:
                        break;
                }
            }

            return null;
        }

        @Override
        boolean validate() {
            if (!_valueCombo.isVisible()) {
                return true;
            } else {
                return _valueCombo.validate();
            }
        }
    }

    /**
     * Tail for PRIORITY, whose values are Short numbers picked from the factory's priority combo.
     */
    private static class PriorityConditionTail extends ConditionTail {

        private SimpleComboBox2<Short> _valueSimpleCombo;

        public PriorityConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            super(propertiesCombo, triggerField);
            _valueSimpleCombo =
                    ConditionComboBoxFactory.createPriorityComboBox();
            _valueSimpleCombo.setWidth(280);
            _valueSimpleCombo.setEditable(false);
            _valueSimpleCombo.setForceSelection(true);

            add(_valueSimpleCombo);
        }

        @Override
        protected void rebuildValueField() {
            Condition.Comparator comparator = _conditionCombo.getSimpleValue();
            // As in the other tails, CHANGED and NOT_CHANGED hide the value combo. GT, LT and the
            // equality comparators keep it.
            if (comparator == Condition.Comparator.CHANGED || comparator == Condition.Comparator.NOT_CHANGED) {
                _valueSimpleCombo.setVisible(false);
            } else {
                _valueSimpleCombo.setVisible(true);
            }
        }

        @Override
        public void setData(TicketRuleCondition condition) {
            _conditionCombo.setSimpleValue(condition.getComparator());
            rebuildValueField();
            // The cast throws if the saved value is not a Short.
            Short priority = (Short) condition.getValue();
            // A null saved priority leaves the combo without a selection.
            if (priority != null) {
                _valueSimpleCombo.setSimpleValue(priority);
            }
        }

        @Override
        public Serializable getValue() {
            // Returns the selected Short, or null if none is chosen.
            return _valueSimpleCombo.getSimpleValue();
        }

        @Override
        boolean validate() {
            if (!_valueSimpleCombo.isVisible()) {
                return true;
            } else {
                return _valueSimpleCombo.validate();
            }
        }
    }

    /**
     * Tail for COMMENT. It owns two value widgets: a text field for the contains /
     * does-not-contain comparators and a user combo for the "by" comparators. At most one of them
     * is visible at a time.
     */
    private static class CommentConditionTail extends ConditionTail {

        private TextField<String> _valueField;
        private NotificationUserCombobox _valueCombo;

        public CommentConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            super(propertiesCombo, triggerField);

            _valueField = new TextField<String>();
            _valueField.setWidth(280);
            add(_valueField);

            _valueCombo = new NotificationUserCombobox();
            _valueCombo.setWidth(280);
            add(_valueCombo);

            // Both start hidden to match COMMENT_ADDED, the first comparator preselected by the
            // base constructor, which needs no value.
            _valueField.setVisible(false);
            _valueCombo.setVisible(false);
        }

        @Override
        protected void rebuildValueField() {
            Condition.Comparator comparator = getCondition();
            // Visibility by comparator: COMMENT_ADDED and COMMENT_DELETED show nothing, the two
            // "by" comparators show the user combo, and the four text comparators fall to the
            // default and show the text field.
            switch (comparator) {
                case COMMENT_ADDED:
                case COMMENT_DELETED:
                    _valueField.setVisible(false);
                    _valueCombo.setVisible(false);
                    break;

                case COMMENT_ADDED_BY:
                case COMMENT_DELETED_BY:
                    _valueField.setVisible(false);
                    _valueCombo.setVisible(true);
                    break;

                default:
                    _valueField.setVisible(true);
                    _valueCombo.setVisible(false);
                    break;
            }
        }

        @Override
        protected List<SimpleComboStore<Condition.Comparator>> getConditionStore(Ticket.Property property) {
            return getCommentConditionStore();
        }

        /**
         * Labels here are literal strings, paired with the comment comparators under the
         * "condition" display key.
         */
        private List<SimpleComboStore<Condition.Comparator>> getCommentConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> _conditions = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is added", Condition.Comparator.COMMENT_ADDED, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is added by", Condition.Comparator.COMMENT_ADDED_BY, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is added and text contains", Condition.Comparator.COMMENT_ADDED_AND_CONTAINS, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is added and text does not contain", Condition.Comparator.COMMENT_ADDED_AND_DOES_NOT_CONTAIN, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is deleted", Condition.Comparator.COMMENT_DELETED, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is deleted by", Condition.Comparator.COMMENT_DELETED_BY, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is deleted and text contains", Condition.Comparator.COMMENT_DELETED_AND_CONTAINS, "condition"));
            _conditions.add(new SimpleComboStore<Condition.Comparator>("is deleted and text does not contain", Condition.Comparator.COMMENT_DELETED_AND_DOES_NOT_CONTAIN, "condition"));

            return _conditions;
        }

        @Override
        public void setData(TicketRuleCondition condition) {
            // The comparator is set and visibility rebuilt before the value is loaded, so the
            // widget that receives the value is the one left visible.
            _conditionCombo.setSimpleValue(condition.getComparator());
            rebuildValueField();

            Serializable value = condition.getValue();
            switch (getCondition()) {
                case COMMENT_ADDED:
                case COMMENT_DELETED:
                    break;

                case COMMENT_ADDED_BY:
                case COMMENT_DELETED_BY:
                    // For the "by" comparators the saved value is cast to User and given to the
                    // user combo.
                    _valueCombo.setUser((User) condition.getValue());
                    break;

                default:
                    if (value != null) {
                        _valueField.setValue(value.toString());
                    }
                    break;
            }
        }

        @Override
        public Serializable getValue() {
            // Reads from whichever widget is visible, checking the text field first. With both
            // hidden, the comparator needs no value and null is returned.
            if (_valueField.isVisible()) {
                return _valueField.getValue();
            } else if (_valueCombo.isVisible()) {
                return _valueCombo.getUser();
            } else {
                return null;
            }
        }

        @Override
        boolean validate() {
            // Only the visible widget is validated; with both hidden, the tail is valid.
            if (_valueField.isVisible()) {
                return _valueField.validate();
            } else if (_valueCombo.isVisible()) {
                return _valueCombo.validate();
            } else {
                return true;
            }
        }
    }

    /**
     * Tail for ORGANIZATION; its combo loads organizations through RPC instead of through the
     * factory used by the other lookup tails.
     */
    private static class OrganizationConditionTail extends ConditionTail {

        private BeanModelComboBox _valueCombo;

        public OrganizationConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo, SimpleComboBox2<TicketRule.Trigger> triggerField) {
            super(propertiesCombo, triggerField);

            _valueCombo = createOrganizationsCombo();
            _valueCombo.setWidth(280);
            // Blank is disallowed, so a visible combo without a selection fails validate.
            _valueCombo.setAllowBlank(false);
            _valueCombo.setEditable(false);
            _valueCombo.setForceSelection(true);
            _valueCombo.setMinChars(1);
            _valueCombo.setMinListWidth(350);

            add(_valueCombo);
        }

        /**
         * Builds a combo backed by a list store whose loader fetches organizations on demand and
         * turns each result into a BeanModel displayed by its "name" property.
         */
        private BeanModelComboBox createOrganizationsCombo() {
            BeanModelComboBox<BeanModelTag> combo = new BeanModelComboBox<BeanModelTag>();
            combo.setDisplayField("name");
            // TriggerAction.ALL makes a click on the trigger load the full list rather than filter
            // by typed text.
            combo.setTriggerAction(ComboBox.TriggerAction.ALL);

            RpcProxy proxy = new RpcProxy() {
                @Override
                protected void load(Object config, AsyncCallback asyncCallback) {
                    // The load config is ignored; every load asks the main service for all
                    // organizations and hands the RPC callback straight to the loader.
                    ServiceProvider.getInstance().getMainService().getOrganizations(asyncCallback);
                }
            };
            BaseListLoader loader = new BaseListLoader(proxy, new BeanModelReader());
            ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
            combo.setStore(store);

            return combo;
        }

        @Override
        protected void rebuildValueField() {
            Condition.Comparator comparator = _conditionCombo.getSimpleValue();
            if (comparator == Condition.Comparator.CHANGED || comparator == Condition.Comparator.NOT_CHANGED) {
                _valueCombo.setVisible(false);
            } else {
                _valueCombo.setVisible(true);
            }
        }

        @Override
        public void setData(TicketRuleCondition condition) {
            _conditionCombo.setSimpleValue(condition.getComparator());
            // The saved value is cast to Organization and wrapped in a ModelOrganization, because
            // the combo holds bean models.
            Organization org = (Organization) condition.getValue();
            ModelOrganization orgModel = new ModelOrganization();
            orgModel.setOrganization(org);

            _valueCombo.setBeanValue(orgModel);
        }

        @Override
        public Serializable getValue() {
            // Unwraps the selected model back to its Organization, or returns null when nothing is
            // selected.
            BeanModelTag md = _valueCombo == null ? null : _valueCombo.getBeanValue();
            if (md != null) {
                return ((ModelOrganization) md).getOrganization();
            } else {
                return null;
            }
        }

        @Override
        boolean validate() {
            // A hidden combo passes validation; a visible one must have a selection, since blank
            // is disallowed.
            if (!_valueCombo.isVisible()) {
                return true;
            } else {
                return _valueCombo.validate();
            }
        }
    }
}
