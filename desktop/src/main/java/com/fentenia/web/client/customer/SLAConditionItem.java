/*
 * Builds one editable condition row: a property picker, a comparator-and-value section that
 * depends on the chosen property, and a delete button that removes the row from its container.
 * Picking a property calls rebuildConditionTail, which swaps in a ConditionTail subclass suited to
 * that property. Each tail reads the property from the shared picker to fill its comparator list
 * and to convert values, so the picker must hold a value before a tail is built. When an existing
 * TicketRuleCondition is given, initData selects its property, builds the tail and loads the
 * comparator and value into it. getTicketRuleCondition later reads picker and tail back into a new
 * TicketRuleCondition, and validate delegates to the current tail.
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

public class SLAConditionItem extends HorizontalPanel {
    /**
     * Properties handed to the factory to fill the picker; initData can only restore a stored
     * condition whose property matches one of the picker's entries.
     */
    private static final Ticket.Property[] PROPERTIES = new Ticket.Property[] {
            Ticket.Property.CREATOR,
            Ticket.Property.PRIORITY,
            Ticket.Property.STATUS,
            Ticket.Property.CATEGORY,
            Ticket.Property.SUB_CATEGORY,
            Ticket.Property.ASSIGNED_TO,
            Ticket.Property.REQUEST_TYPE,
            Ticket.Property.ORGANIZATION,
            Ticket.Property.GROUP
    };
    /**
     * Shared with every tail, which reads the selected property from it both when building its
     * comparator list and when converting values.
     */
    private SimpleComboBox2<Ticket.Property> _propertiesCombo;
    /**
     * Condition to load into the row, or null for a blank row; only initData reads it, and nothing
     * is written back to it, because getTicketRuleCondition always builds a new object.
     */
    private TicketRuleCondition _ticketRuleCondition;
    /**
     * Null until a property is selected; it is replaced by a new tail, not reused, each time
     * rebuildConditionTail runs with a property.
     */
    private ConditionTail _conditionTail;

    /**
     * Blank row: initData returns at once, so no tail exists until the user picks a property.
     */
    public SLAConditionItem() {
        this(null);
    }

    public SLAConditionItem(TicketRuleCondition ticketRuleCondition) {
        super();
        _ticketRuleCondition = ticketRuleCondition;

        setSpacing(1);

        _propertiesCombo = ConditionComboBoxFactory.createPropertyComboBox(PROPERTIES);
        _propertiesCombo.setForceSelection(true);
        _propertiesCombo.setEditable(false);
        // A user selection replaces the whole tail, so the comparator and value entered for the
        // previous property are dropped.
        _propertiesCombo.addListener(Events.Select, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent fieldEvent) {
                rebuildConditionTail();
            }
        });
        // The picker sits at index 0; rebuildConditionTail inserts the tail at index 1 so it lands
        // between the picker and the delete button.
        add(_propertiesCombo);
        _propertiesCombo.setWidth(120);

        // Removes this whole row from the panel holding it; the row keeps no reference to that
        // container, so the holder must take care of any list it kept of its rows.
        IconButton icoBtn = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                removeFromParent();
            }
        });

        // Fixed 24px cell, right-aligned and vertically centred, keeps the delete icon at the
        // row's end.
        TableData tdIco = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
        tdIco.setWidth("24px");
        add(icoBtn, tdIco);

        // init data
        initData();
    }

    /**
     * Reads the picker, drops any old tail and builds one for the selected property; with no
     * selection, or an entry without a property, the row is left unchanged. Example: choosing
     * PRIORITY builds a PriorityConditionTail whose comparator list is IS, IS NOT, >, < with IS
     * preselected.
     */
    public void rebuildConditionTail() {
        SimpleComboStore<Ticket.Property> selected = _propertiesCombo.getValue();
        if (selected != null) {
            Ticket.Property property = selected.getValue();
            if (property == null)
                return;
            // The old tail is removed before the new one is inserted, so the row never holds more
            // than one tail.
            if (_conditionTail != null)
                remove(_conditionTail);

            // Properties whose values are picked from lists of domain objects share
            // ComboBoxConditionTail; ORGANIZATION has its own tail with a combo loaded over RPC;
            // properties not named here, such as CREATOR, get a free-text field.
            switch (property) {
                case STATUS:
                case ASSIGNED_TO:
                case CATEGORY:
                case REQUEST_TYPE:
                case SUB_CATEGORY:
                case GROUP:
                    _conditionTail = new ComboBoxConditionTail(_propertiesCombo);
                    break;
                case ORGANIZATION:
                    _conditionTail = new OrganizationConditionTail(_propertiesCombo);
                    break;
                case PRIORITY:
                    _conditionTail = new PriorityConditionTail(_propertiesCombo);
                    break;
                case COMMENT:
                    _conditionTail = new CommentConditionTail(_propertiesCombo);
                    break;
                default:
                    _conditionTail = new TextConditionTail(_propertiesCombo);
                    break;
            }
            insert(_conditionTail, 1);
            // Re-lays out the panel so the newly inserted tail is rendered.
            layout();
        }
    }

    /**
     * Selects the picker entry whose property equals the stored one (enum identity), then builds
     * the tail and fills it; a tail exists afterwards only if a matching entry was found.
     */
    private void initData() {
        if (_ticketRuleCondition == null)
            return;

        Ticket.Property property = _ticketRuleCondition.getProperty();
        int count = _propertiesCombo.getStore().getCount();
        for (int i = 0; i < count; i++) {
            Ticket.Property itemProperty = _propertiesCombo.getStore().getAt(i).getValue();
            if (itemProperty == property) {
                _propertiesCombo.setValue(_propertiesCombo.getStore().getAt(i));
                break;
            }
        }
        // Order matters: the tail constructors read the picker, so setValue must come first, and
        // setData writes into widgets that only exist once the tail is built.
        rebuildConditionTail();
        _conditionTail.setData(_ticketRuleCondition);        
    }

    /**
     * Returns null when no property is chosen; otherwise a fresh condition from picker and tail.
     * The value's type follows the tail: the text field's contents, a Short for priority, a domain
     * object for list-based tails, or null when nothing is picked or needed.
     */
    public TicketRuleCondition getTicketRuleCondition() {
        SimpleComboStore<Ticket.Property> selected = _propertiesCombo.getValue();
        if (selected == null) {
            return null;
        }
        TicketRuleCondition ticketRuleCondition = new TicketRuleCondition();
        Ticket.Property property = selected.getValue();
        ticketRuleCondition.setProperty(property);
        ticketRuleCondition.setComparator(_conditionTail.getCondition());
        ticketRuleCondition.setValue(_conditionTail.getValue());
        return ticketRuleCondition;
    }

    public Ticket.Property getProperty() {
        return _propertiesCombo.getSimpleValue();
    }


    /**
     * Only the value widget is checked; the comparator combo always holds the entry preselected by
     * the tail constructor or one chosen by the user.
     */
    public boolean validate() {
        return _conditionTail.validate();
    }

    /**
     * Comparator combo plus a value widget that each subclass appends; subclasses map between
     * their widget and the stored value through setData and getValue.
     */
    private static abstract class ConditionTail extends HorizontalPanel {
        protected SimpleComboBox2<Ticket.Property> _propertiesCombo;
        protected SimpleComboBox2<Condition.Comparator> _conditionCombo;

        /**
         * Calls the overridable getConditionStore before any subclass field is assigned, so an
         * override must not depend on its own class's fields.
         */
        public ConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            _propertiesCombo = propertiesCombo;
            setSpacing(1);

            _conditionCombo = new SimpleComboBox2<Condition.Comparator>();
            _conditionCombo.setWidth(230);
            _conditionCombo.setDisplayField("condition");
            _conditionCombo.setForceSelection(true);
            _conditionCombo.setEditable(false);
            _conditionCombo.setStore(new ListStore<SimpleComboStore<Condition.Comparator>>());
            _conditionCombo.getStore().add(getConditionStore(_propertiesCombo.getSimpleValue()));
            // Preselects the first comparator so getCondition has a value even if the user never
            // opens the list.
            _conditionCombo.setValue(_conditionCombo.getStore().getAt(0));
            add(_conditionCombo);
        }

        /**
         * Labels come from the application's constants; the third argument names the display field
         * the combo uses.
         */
        private List<SimpleComboStore<Condition.Comparator>> getEqualsConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> items = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isText(), Condition.Comparator.IS, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isNotText(), Condition.Comparator.IS_NOT, "condition"));
            return items;
        }

        private List<SimpleComboStore<Condition.Comparator>> getTextConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> items = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().contains(), Condition.Comparator.CONTAINS,"condition"));
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().doesNotContains(), Condition.Comparator.DOES_NOT_CONTAINS, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().beginsWith(), Condition.Comparator.STARTS_WITH,"condition"));
            items.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().endsWith(), Condition.Comparator.ENDS_WITH,"condition"));
            return items;
        }

        /**
         * Only strict greater-than and less-than, labelled with the symbols themselves.
         */
        private List<SimpleComboStore<Condition.Comparator>> getNumberConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> items = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            items.add(new SimpleComboStore<Condition.Comparator>(">", Condition.Comparator.GT, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("<", Condition.Comparator.LT, "condition"));
            return items;
        }

        /**
         * Every list here starts with IS and IS NOT, so the preselected comparator is IS. Example:
         * CREATOR reaches the default branch and gets six entries: IS, IS NOT, CONTAINS, DOES NOT
         * CONTAIN, STARTS WITH, ENDS WITH.
         */
        protected List<SimpleComboStore<Condition.Comparator>> getConditionStore(Ticket.Property property) {
            List<SimpleComboStore<Condition.Comparator>> list = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            switch (property) {
                case STATUS:
                case ASSIGNED_TO:
                case CATEGORY:
                case REQUEST_TYPE:
                case SUB_CATEGORY:
                case GROUP:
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

            return list;
        }

        public Condition.Comparator getCondition() {
            return _conditionCombo.getSimpleValue();
        }

        /**
         * setData restores comparator and value from a stored condition, getValue returns the
         * value in the type the condition stores, and validate checks only the value widget.
         */
        abstract void setData(TicketRuleCondition ticketRuleCondition);
        abstract Serializable getValue();
        abstract boolean validate();
    }

    /**
     * Free-text value for properties without a dedicated tail.
     */
    private static class TextConditionTail extends ConditionTail {

        private TextField<String> _valueField;

        public TextConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            super(propertiesCombo);
            _valueField = new TextField<String>();
            _valueField.setWidth(280);
            add(_valueField);
        }

        /**
         * Expects a non-null stored value; it is shown through toString, so getValue later returns
         * the text, not the stored value's original type.
         */
        @Override
        public void setData(TicketRuleCondition ticketRuleCondition) {
            _conditionCombo.setSimpleValue(ticketRuleCondition.getComparator());
            _valueField.setValue(ticketRuleCondition.getValue().toString());
        }

        public Serializable getValue() {
            return _valueField.getValue();
        }

        boolean validate() {
            return _valueField.validate();
        }
    }

    /**
     * Value picked from a paged list of domain objects; the factory builds a combo for the
     * property selected when this tail is created.
     */
    private static class ComboBoxConditionTail extends ConditionTail {
        private BeanModelComboBox _valueCombo;

         public ComboBoxConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            super(propertiesCombo);
             _valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(_propertiesCombo.getSimpleValue());
             _valueCombo.setWidth(280);
             _valueCombo.setPageSize(10);
             _valueCombo.setAllowBlank(false);
             _valueCombo.setForceSelection(true);
             // With a minimum of one character, typing a single letter is enough to query the
             // list, shown ten entries per page.
             _valueCombo.setMinChars(1);
             _valueCombo.setMinListWidth(350);
             add(_valueCombo);
        }

        /**
         * Wraps the stored domain object in the client model class for the picker's property so
         * the combo can show it; each cast expects the stored value's type to match that property.
         */
        @Override
        public void setData(TicketRuleCondition ticketRuleCondition) {
            _conditionCombo.setSimpleValue(ticketRuleCondition.getComparator());
            switch (_propertiesCombo.getSimpleValue()) {
                case STATUS:
                    TicketStatus status = (TicketStatus)ticketRuleCondition.getValue();
                    ModelTicketStatus statusModel = new ModelTicketStatus();
                    statusModel.setTicketStatus(status);
                    _valueCombo.setBeanValue(statusModel);
                    break;
                case ASSIGNED_TO:
                    User user = (User)ticketRuleCondition.getValue();
                    ModelUser mdUser = new ModelUser();
                    mdUser.setUser(user);
                    _valueCombo.setBeanValue(mdUser);
                    break;
                case CATEGORY:
                    TicketCategoryBase ticketCategory = (TicketCategoryBase)ticketRuleCondition.getValue();
                    ModelCategory mdCategory = new ModelCategory();
                    mdCategory.setTicketCategory(ticketCategory);
                    _valueCombo.setBeanValue(mdCategory);
                    break;
                case REQUEST_TYPE:
                    TicketType ticketType = (TicketType)ticketRuleCondition.getValue();
                    ModelTicketType mdTicketType = new ModelTicketType();
                    mdTicketType.setTicketType(ticketType);
                    _valueCombo.setBeanValue(mdTicketType);
                    break;
                case SUB_CATEGORY:
                    TicketCategorySet set = (TicketCategorySet)ticketRuleCondition.getValue();
                    ModelCategorySet mdSet = new ModelCategorySet();
                    mdSet.setTicketCategorySet(set);
                    _valueCombo.setBeanValue(mdSet);
                    break;
                case GROUP:
                    Group group = (Group)ticketRuleCondition.getValue();
                    ModelGroup mdGroup = new ModelGroup();
                    mdGroup.setGroup(group);
                    _valueCombo.setBeanValue(mdGroup);
                    break;
            }
        }

        /**
         * Unwraps the selected model back into its domain object, using the picker's current
         * property; since changing the property replaces the tail, picker and model stay in step.
         * Returns null when nothing is selected.
         */
        @Override
        public Serializable getValue() {
            BeanModelTag md = _valueCombo == null ? null : _valueCombo.getBeanValue();
            if (md != null) {
                switch (_propertiesCombo.getSimpleValue()) {
                    case STATUS:
                        return ((ModelTicketStatus)md).getTicketStatus();
                    case ASSIGNED_TO:
                        return ((ModelUser)md).getUser();
                    case CATEGORY:
                        return ((ModelCategory)md).getTicketCategory();
                    case REQUEST_TYPE:
                        return ((ModelTicketType)md).getTicketType();
                    case SUB_CATEGORY:
                        return ((ModelCategorySet)md).getTicketCategorySet();
                    case GROUP:
                        return ((ModelGroup)md).getGroup();
                }
            }
            return null;
        }

        @Override
        boolean validate() {
            return _valueCombo.validate();
        }
    }

    /**
     * Fixed list of Short priority values, so no typing is allowed.
     */
    private static class PriorityConditionTail extends ConditionTail {
        private SimpleComboBox2<Short> _valueSimpleCombo;

        public PriorityConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            super(propertiesCombo);
            _valueSimpleCombo = ConditionComboBoxFactory.createPriorityComboBox();
            _valueSimpleCombo.setWidth(280);
            _valueSimpleCombo.setEditable(false);
            _valueSimpleCombo.setForceSelection(true);
            add(_valueSimpleCombo);
        }

        @Override
        public void setData(TicketRuleCondition ticketRuleCondition) {
            _conditionCombo.setSimpleValue(ticketRuleCondition.getComparator());
            // Unboxing needs a non-null Short stored as the value.
            short priority = (Short)ticketRuleCondition.getValue();
            _valueSimpleCombo.setSimpleValue(priority);
        }

        public Serializable getValue() {
            return _valueSimpleCombo.getSimpleValue();
        }

        boolean validate() {
            return _valueSimpleCombo.validate();
        }
    }

    /**
     * Holds both a text field and a user combo and shows at most one of them, depending on the
     * chosen comment comparator.
     */
    private static class CommentConditionTail extends ConditionTail {
        private TextField<String> _valueField;
        private NotificationUserCombobox _valueCombo;

        public CommentConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            super(propertiesCombo);
            _valueField = new TextField<String>();
            _valueField.setWidth(280);
            add(_valueField);
            _valueCombo = new NotificationUserCombobox();
            _valueCombo.setWidth(280);
            add(_valueCombo);

            // Both start hidden, matching the preselected first comparator, "is added", which
            // needs no value.
            _valueField.setVisible(false);
            _valueCombo.setVisible(false);

            // Only this tail reacts to comparator changes, because only here does the comparator
            // decide what kind of value is needed.
            _conditionCombo.addListener(Events.Select, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent fieldEvent) {
                    rebuildValueField();
                }
            });
        }

        /**
         * Example: "is deleted by" shows the user combo; "is added and text contains" falls to the
         * default branch and shows the text field; "is added" hides both.
         */
        private void rebuildValueField() {
            switch (getCondition()) {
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
            
        /**
         * Called from the base constructor, before this class's fields are assigned;
         * getCommentConditionStore reads no fields, so that is fine.
         */
        @Override
        protected List<SimpleComboStore<Condition.Comparator>> getConditionStore(Ticket.Property property) {
            return getCommentConditionStore();
        }

        private List<SimpleComboStore<Condition.Comparator>> getCommentConditionStore() {
            List<SimpleComboStore<Condition.Comparator>> items = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            items.add(new SimpleComboStore<Condition.Comparator>("is added", Condition.Comparator.COMMENT_ADDED,"condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is added by", Condition.Comparator.COMMENT_ADDED_BY, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is added and text contains", Condition.Comparator.COMMENT_ADDED_AND_CONTAINS, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is added and text does not contain", Condition.Comparator.COMMENT_ADDED_AND_DOES_NOT_CONTAIN, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is deleted", Condition.Comparator.COMMENT_DELETED, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is deleted by", Condition.Comparator.COMMENT_DELETED_BY, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is deleted and text contains", Condition.Comparator.COMMENT_DELETED_AND_CONTAINS, "condition"));
            items.add(new SimpleComboStore<Condition.Comparator>("is deleted and text does not contain", Condition.Comparator.COMMENT_DELETED_AND_DOES_NOT_CONTAIN, "condition"));
            return items;
        }

        /**
         * Visibility is refreshed right after the comparator is set, so getValue and validate,
         * which go by visibility, see the loaded comparator.
         */
        @Override
        public void setData(TicketRuleCondition ticketRuleCondition) {
            _conditionCombo.setSimpleValue(ticketRuleCondition.getComparator());
            rebuildValueField();
            Serializable value = ticketRuleCondition.getValue();
             switch (getCondition()) {
                case COMMENT_ADDED:
                case COMMENT_DELETED:
                    break;
                case COMMENT_ADDED_BY:
                case COMMENT_DELETED_BY:
                    _valueCombo.setUser((User)ticketRuleCondition.getValue());
                    break;
                default:
                   // Text comparators store text; toString expects a non-null value.
                   _valueField.setValue(value.toString());
                   break;
            }
        }

        /**
         * Picks the value from whichever widget is visible; for plain added or deleted no widget
         * is shown and the value is null.
         */
        @Override
        public Serializable getValue() {
            if (_valueField.isVisible())
                return _valueField.getValue();
            else if (_valueCombo.isVisible())
                return _valueCombo.getUser();

            return null;
        }

        /**
         * Nothing visible means the comparator takes no value, so the row counts as valid.
         */
        @Override
        boolean validate() {
            if (_valueField.isVisible())
                return _valueField.validate();
            else if (_valueCombo.isVisible())
                return _valueCombo.validate();                

            return true;
        }
    }

    /**
     * Organization value chosen from a combo whose list is fetched from the main service.
     */
    private static class OrganizationConditionTail extends ConditionTail {
        private BeanModelComboBox _valueCombo;

         public OrganizationConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
            super(propertiesCombo);
            _valueCombo = createOrganizationsCombo();
            _valueCombo.setWidth(280);
            _valueCombo.setAllowBlank(false);
            _valueCombo.setForceSelection(true);
            _valueCombo.setMinChars(1);
            _valueCombo.setMinListWidth(350);
            add(_valueCombo);
        }

        /**
         * The proxy feeds the loader, the BeanModelReader turns the returned models into
         * BeanModels, and the store is filled from that loader.
         */
        private BeanModelComboBox createOrganizationsCombo() {
            BeanModelComboBox<BeanModelTag> combo = new BeanModelComboBox<BeanModelTag>();
            combo.setDisplayField("name");
            // Clicking the trigger lists all entries rather than only those matching the typed
            // text.
            combo.setTriggerAction(ComboBox.TriggerAction.ALL);

            RpcProxy<ArrayList<ModelOrganization>> proxy = new RpcProxy<ArrayList<ModelOrganization>>() {
                // The load config is not passed on, so every load asks the service for the full
                // organization list.
                protected void load(Object loadConfig, AsyncCallback<ArrayList<ModelOrganization>> asyncCallback) {
                    ServiceProvider.getInstance().getMainService().getOrganizations(asyncCallback);
                }
            };
            BaseListLoader loader = new BaseListLoader(proxy, new BeanModelReader());
            ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
            combo.setStore(store);

            return combo;
        }


        /**
         * The stored value must be an Organization; it is wrapped in a ModelOrganization so the
         * combo can show it by its name field.
         */
        @Override
        public void setData(TicketRuleCondition ticketRuleCondition) {
            _conditionCombo.setSimpleValue(ticketRuleCondition.getComparator());
            Organization org = (Organization)ticketRuleCondition.getValue();
            ModelOrganization orgModel = new ModelOrganization();
            orgModel.setOrganization(org);
            _valueCombo.setBeanValue(orgModel);
        }

        /**
         * Returns the Organization behind the selected model, or null when nothing is selected.
         */
        @Override
        public Serializable getValue() {
            BeanModelTag md = _valueCombo == null ? null : _valueCombo.getBeanValue();
            if (md != null) {
                return ((ModelOrganization)md).getOrganization();
            }
            return null;
        }

        /**
         * Blank values fail, because the combo was built with allowBlank false.
         */
        @Override
        boolean validate() {
            return _valueCombo.validate();
        }
    }
}
