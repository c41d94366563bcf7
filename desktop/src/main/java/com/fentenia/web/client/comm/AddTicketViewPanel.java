/*
 * Builds the form for creating or editing a saved ticket view, covering its name, a list of filter
 * conditions, an order field and direction, the visible columns and who the view is available to.
 * The constructor lays out every widget and then calls initData, which fills them from the given
 * view or, when none is given, from defaults. Each condition row (TicketViewItem) starts with a
 * property combo, and picking a property swaps in a ConditionItem subclass whose comparator and
 * value widgets suit that property. getTicketView checks the widgets and assembles a TicketView
 * from them. doSubmit sends that view to the user service as an add or a modify, depending on
 * whether a view was passed in, and then calls the overridable submitCallback with the server's
 * reply.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.DualListField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.ListField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.Group;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelCategorySet;
import com.fentenia.web.client.data.ModelOrganization;
import com.fentenia.web.client.data.ModelTicketStatus;
import com.fentenia.web.client.data.ModelTicketType;
import com.fentenia.web.client.data.ModelUser;
import com.fentenia.web.common.CommonConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Form panel whose mode is set by the constructor argument: a null view means the form creates a
 * new view, and a non-null view means it edits that view.
 */
public class AddTicketViewPanel extends FormPanel {

    private TextField<String> _nameField;
    private SimpleComboBox2<String> _orderFieldCombo;
    private RadioGroup _orderRadioGroup;
    private RadioGroup _availableRadioGroup;
    private DualListField _viewColumns;
    private FieldSet _fieldSet;
    /**
     * View being edited, or null when creating. initData uses it to choose between loading its
     * values and loading defaults, doSubmit uses it to choose between add and modify, and
     * getTicketView uses it to decide whether to copy an id.
     */
    private TicketView _view;

    public AddTicketViewPanel(TicketView view) {
        super();
        setLabelAlign(FormPanel.LabelAlign.TOP);
        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTO);
        _view = view;
        _nameField = new TextField<String>();
        _nameField.setFieldLabel(AppGlobal.getAppConstants().name());
        add(_nameField);

        IconButton iconButtonAdd = new IconButton("icon-btn-add-big", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                // The row is inserted at index getItemCount() - 1, which is just before the last
                // item, the button panel p. With only p present the count is 1, so the row goes to
                // index 0. With two rows the count is 3, so the row goes to index 2. The button
                // panel therefore always stays at the bottom, below the conditions its label
                // refers to.
                _fieldSet.insert(new TicketViewItem(null), _fieldSet.getItemCount() - 1);
            }
        });
        HorizontalPanel p = new HorizontalPanel();
        p.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        p.add(iconButtonAdd);

        TableData tdTxt = new TableData();
        tdTxt.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        // Empty HTML spacer that separates the add button from the label text.
        p.add(new Html("<div>&nbsp;&nbsp;</div>"));
        p.add(new Text(AppGlobal.getAppConstants().meet() + " all " + AppGlobal.getAppConstants().aboveConditions()), tdTxt);

        _fieldSet = new FieldSet();
        _fieldSet.setHeadingHtml("Conditions");
        // Inserting or removing condition rows after the form is shown triggers a new layout, so
        // added rows appear and deleted rows vanish.
        _fieldSet.setLayoutOnChange(true);
        _fieldSet.add(p);
        add(_fieldSet);

        // The store is created empty here. initData fills it with every ticket field through
        // getOrderFields.
        _orderFieldCombo = new SimpleComboBox2<String>();
        _orderFieldCombo.setDisplayField("field");
        ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
        _orderFieldCombo.setStore(store);
        _orderFieldCombo.setFieldLabel(AppGlobal.getAppConstants().orderBy());

        _orderRadioGroup = new RadioGroup("order");
        Radio radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().descending());
        // The "order" data key carries the enum that initRadioGroup matches against and that
        // getTicketView reads back. Descending is checked by default and stays checked if a loaded
        // view has no matching order.
        radio.setData("order", TicketView.Order.DESCENDING);
        radio.setValue(true);
        _orderRadioGroup.add(radio);
        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().ascending());
        radio.setData("order", TicketView.Order.ASCENDING);
        _orderRadioGroup.add(radio);

        // Puts the order-field combo and the direction radios on one labelled line of the form.
        MultiField mf = new MultiField("Order by", new Field[]{_orderFieldCombo, _orderRadioGroup});
        mf.setSpacing(2);
        add(mf);

        // In the dual list, the "from" list holds the columns still available and the "to" list
        // holds the chosen ones. Both lists display the "field" key of their SimpleComboStore
        // entries, and getTicketView reads the chosen columns from the "to" list.
        _viewColumns = new DualListField();
        _viewColumns.setFieldLabel("Columns");
        _viewColumns.setHeight(150);
        ListField<SimpleComboStore<String>> from = _viewColumns.getFromField();
        from.setDisplayField("field");
        store = new ListStore<SimpleComboStore<String>>();
        from.setStore(store);
        ListField<SimpleComboStore<String>> to = _viewColumns.getToField();
        store = new ListStore<SimpleComboStore<String>>();
        to.setStore(store);
        to.setDisplayField("field");

        add(_viewColumns, new FormData("80%"));

        // availability: 2 = all agents, 1 = group, 0 = self
        _availableRadioGroup = new RadioGroup();
        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().forAllAgent());
        // The availability is stored as an Integer, which initRadioGroup and getTicketView unbox
        // with (Integer) casts and compare with TicketView.getType(). "All agents" is checked by
        // default.
        radio.setData("available", 2);
        radio.setValue(true);
        _availableRadioGroup.add(radio);

        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().forGroup());
        radio.setData("available", 1);
        _availableRadioGroup.add(radio);

        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().forSelf());
        radio.setData("available", 0);
        _availableRadioGroup.add(radio);
        _availableRadioGroup.setFieldLabel(AppGlobal.getAppConstants().availableFor());

        add(_availableRadioGroup);

        // This must run last, because initData writes into every widget created above.
        initData();
    }

    /**
     * Appends one row per condition, each inserted before the button panel. A null search
     * condition or an empty condition list adds nothing. Existing rows are not cleared, so a
     * second call adds the rows again.
     */
    public void setCondition(TicketSearchCondition searchCondition) {
        if (searchCondition != null && searchCondition.getConditions() != null && searchCondition.getConditions().size() > 0) {
            for (Condition condition : searchCondition.getConditions()) {
                TicketViewItem item = new TicketViewItem(condition);
                _fieldSet.insert(item, _fieldSet.getItemCount() - 1);
            }
        }
    }

    /**
     * The order-field choices are loaded in both branches before any value is set, so the combo
     * already holds its options when setSimpleValue runs. With a view, the name, order field,
     * radio groups, conditions and columns come from it. Without a view, defaults are used.
     */
    private void initData() {
        _orderFieldCombo.getStore().add(getOrderFields());
        if (_view != null) {
            _nameField.setValue(_view.getName());
            _orderFieldCombo.setSimpleValue(_view.getOrderField());
            initRadioGroup();
            setCondition(_view.getCondition());
            initColumns();

        } else {
            initDefaultData();
        }
    }

    /**
     * Checks the radio whose stored data matches the view. For order, the enum is compared with
     * ==, which works because enum constants are single instances. Each loop stops at the first
     * match, and with no match the default set in the constructor stays checked.
     */
    private void initRadioGroup() {
        TicketView.Order order = _view.getOrder();
        List<Field<?>> fields = _orderRadioGroup.getAll();
        for (Field<?> field : fields) {
            if (field instanceof Radio) {
                if (order == field.getData("order")) {
                    ((Radio) field).setValue(true);
                    _orderRadioGroup.setValue((Radio) field);
                    break;
                }
            }
        }

        int type = _view.getType();
        fields = _availableRadioGroup.getAll();
        for (Field<?> field : fields) {
            if (!(field instanceof Radio)) {
                continue;
            }
            // Every radio in this group was given an Integer under "available", so the unboxing
            // here finds a value.
            int iType = (Integer) field.getData("available");
            if (type == iType) {
                ((Radio) field).setValue(true);
                _availableRadioGroup.setValue((Radio) field);
                break;
            }
        }
    }

    /**
     * Each saved column name goes into the "to" list, labelled through
     * TicketGridBase.FIELD_TO_COLUMN_MAP. The "from" list then receives every field except those.
     * getColumns excludes entries with List.contains, so the split depends on how SimpleComboStore
     * defines equals.
     */
    private void initColumns() {
        List<String> columns = _view.getColumns();
        List<SimpleComboStore<String>> sl = new ArrayList<SimpleComboStore<String>>();
        for (String column : columns) {
            sl.add(new SimpleComboStore<String>(TicketGridBase.FIELD_TO_COLUMN_MAP.get(column), column, "field"));
        }
        _viewColumns.getToField().getStore().add(sl);
        _viewColumns.getFromField().getStore().add(getColumns(sl));
    }

    /**
     * By default the first seven fields are chosen and all the others stay available.
     * getDefaultColumns is called twice and builds a fresh list each time. The order field
     * defaults to the first entry of TICKET_FIELD_NAMES.
     */
    private void initDefaultData() {
        _viewColumns.getFromField().getStore().add(getColumns(getDefaultColumns()));
        _viewColumns.getToList().getStore().add(getDefaultColumns());
        _orderFieldCombo.setSimpleValue(CommonConstant.TICKET_FIELD_NAMES[0]);
    }


    /**
     * Pairs TICKET_FIELD_NAMES[i], the stored value, with TicketGridBase.COLUMNS[i], the label, so
     * the two arrays must line up by index, and COLUMNS must be at least as long as
     * TICKET_FIELD_NAMES. Entries present in dsl are skipped, and a null dsl returns all of them.
     * For example, with dsl holding the seven defaults, indexes 7 through n-1 are returned.
     */
    private List<SimpleComboStore<String>> getColumns(List<SimpleComboStore<String>> dsl) {
        List<SimpleComboStore<String>> sl = new ArrayList<SimpleComboStore<String>>();
        int n = CommonConstant.TICKET_FIELD_NAMES.length;
        for (int i = 0; i < n; i++) {
            SimpleComboStore<String> s = new SimpleComboStore<String>(TicketGridBase.COLUMNS[i], CommonConstant.TICKET_FIELD_NAMES[i], "field");
            if (dsl == null || !dsl.contains(s)) {
                sl.add(s);
            }
        }

        return sl;
    }

    /**
     * Returns the fixed entries at indexes 0 to 6, so both arrays need at least seven elements.
     */
    private List<SimpleComboStore<String>> getDefaultColumns() {
        List<SimpleComboStore<String>> sl = new ArrayList<SimpleComboStore<String>>();
        for (int i = 0; i < 7; i++) {
            sl.add(new SimpleComboStore<String>(TicketGridBase.COLUMNS[i], CommonConstant.TICKET_FIELD_NAMES[i], "field"));
        }

        return sl;
    }

    /**
     * Returns the same index pairing as getColumns with nothing excluded. The value of each entry
     * is the field name that getTicketView stores as the order field.
     */
    private List<SimpleComboStore<String>> getOrderFields() {
        List<SimpleComboStore<String>> fields = new ArrayList<SimpleComboStore<String>>();
        int n = CommonConstant.TICKET_FIELD_NAMES.length;
        for (int i = 0; i < n; i++) {
            fields.add(new SimpleComboStore<String>(TicketGridBase.COLUMNS[i], CommonConstant.TICKET_FIELD_NAMES[i], "field"));
        }

        return fields;
    }

    /**
     * Returns without a request when getTicketView gives null, because that method has already
     * alerted the user. The call is asynchronous, so this method returns before the server
     * answers. A null reply counts as a failure and triggers an alert, and only a non-null reply
     * reaches submitCallback.
     */
    public void doSubmit() {
        TicketView view = getTicketView();
        if (view == null) {
            return;
        }

        if (_view == null) {
            ServiceProvider.getInstance().getUserService().addTicketView(view, new LogoutCallback<TicketView>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(TicketView ticketView) {
                    if (ticketView != null) {
                        submitCallback(ticketView);
                    } else {
                        AppGlobal.alert("Failed to add ticket view.");
                    }
                }
            });

        } else {
            ServiceProvider.getInstance().getUserService().modifyTicketView(view, new LogoutCallback<TicketView>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(TicketView ticketView) {
                    if (ticketView != null) {
                        submitCallback(ticketView);
                    } else {
                        AppGlobal.alert("Failed to modify ticket view.");
                    }
                }
            });
        }
    }

    /**
     * Empty hook that receives the server's returned view after a successful add or modify.
     * Subclasses can override it to react to the save.
     */
    protected void submitCallback(TicketView view) {
    }

    /**
     * Validation runs in this order: name, then columns, then conditions. The first failure alerts
     * and returns null. A name that is blank or only whitespace is rejected. The order field,
     * order and type are set only when a value is present, so otherwise they keep whatever the new
     * TicketView holds. Copying the id from _view is what makes the modify call target the edited
     * record.
     */
    public TicketView getTicketView() {
        TicketView view = new TicketView();
        String name = _nameField.getValue();
        if (name == null || name.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().nameRequired());
            return null;
        }
        view.setName(name);
        String orderField = _orderFieldCombo.getSimpleValue();
        if (orderField != null) {
            view.setOrderField(orderField);
        }
        Radio radio = _orderRadioGroup.getValue();
        if (radio != null) {
            TicketView.Order order = (TicketView.Order) radio.getData("order");
            view.setOrder(order);
        }
        radio = _availableRadioGroup.getValue();
        if (radio != null && radio.getData("available") != null) {
            // The null check runs before unboxing, so a radio without "available" data leaves the
            // type unset instead of failing.
            int type = (Integer) radio.getData("available");
            view.setType(type);
        }

        List<String> columns = new ArrayList<String>();
        // Columns are read from the "to" list in its display order. Each column stores the entry's
        // value (the field name), not its label.
        int n = _viewColumns.getToList().getStore().getCount();
        for (int i = 0; i < n; i++) {
            // The cast is needed because the store is read through a generic model accessor.
            SimpleComboStore<String> s = (SimpleComboStore<String>) _viewColumns.getToList().getStore().getAt(i);
            columns.add(s.getValue());
        }
        if (columns.size() == 0) {
            AppGlobal.alert("No columns selected.");
            return null;
        }
        view.setColumns(columns);
        // getConditions drops incomplete rows, so a form whose rows are all incomplete fails with
        // "Conditions required".
        List<Condition> conditions = getConditions();
        if (conditions == null || conditions.size() == 0) {
            AppGlobal.alert("Conditions required");
            return null;
        }
        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setConditions(conditions);
        view.setCondition(condition);
        if (_view != null) {
            view.setId(_view.getId());
        }
        return view;
    }

    /**
     * Walks the fieldset's items in order. It skips the button panel, because only TicketViewItem
     * rows qualify, and it skips rows whose getCondition returns null.
     */
    private List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<Condition>();
        List<Component> items = _fieldSet.getItems();
        for (Component item : items) {
            if (item instanceof TicketViewItem) {
                Condition condition = ((TicketViewItem) item).getCondition();
                if (condition != null) {
                    conditions.add(condition);
                }
            }
        }

        return conditions;
    }

    /**
     * One condition row laid out left to right: property combo, then the ConditionItem inserted at
     * index 1, then the delete button. PROPERTIES fixes which ticket properties a row can filter
     * on.
     */
    private static class TicketViewItem extends HorizontalPanel {
        private static final Ticket.Property[] PROPERTIES = new Ticket.Property[]{
                Ticket.Property.CREATOR,
                Ticket.Property.SUBJECT,
                Ticket.Property.PRIORITY,
                Ticket.Property.STATUS,
                Ticket.Property.CATEGORY,
                Ticket.Property.SUB_CATEGORY,
                Ticket.Property.ASSIGNED_TO,
                Ticket.Property.REQUEST_TYPE,
                Ticket.Property.GROUP,
                Ticket.Property.ORGANIZATION
        };

        private SimpleComboBox2<Ticket.Property> _propCombo;
        private ConditionItem _conditionItem;
        /**
         * Condition shown when the row is built for an existing view, or null for a new row. Only
         * initData reads it.
         */
        private Condition _condition;

        public TicketViewItem(Condition condition) {
            super();
            setSpacing(1);
            setLayoutOnChange(true);
            _condition = condition;
            _propCombo = ConditionComboBoxFactory.createPropertyComboBox(PROPERTIES);
            _propCombo.setWidth(120);
            add(_propCombo);
            // Every change of property throws away the old comparator and value widgets and builds
            // new ones that fit the new property.
            _propCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Ticket.Property>>() {
                @Override
                public void selectionChanged(SelectionChangedEvent<SimpleComboStore<Ticket.Property>> simpleComboStoreSelectionChangedEvent) {
                    SimpleComboStore<Ticket.Property> s = simpleComboStoreSelectionChangedEvent.getSelectedItem();
                    rebuildConditionField(s);
                }
            });

            IconButton icoBtn = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {
                @Override
                public void componentSelected(IconButtonEvent iconButtonEvent) {
                    // Taking the row out of the fieldset means getConditions no longer sees it.
                    removeFromParent();
                }
            });
            TableData tdIco = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
            tdIco.setWidth("24px");
            add(icoBtn, tdIco);

            initData();
        }

        /**
         * Removes the previous item before adding the new one, so a row never holds two value
         * widgets. Lookup properties get a simple combo, user and category properties get a bean
         * combo, and SUBJECT gets a text field. The new item goes in at index 1, after the
         * property combo (index 0) and before the delete button.
         */
        private void rebuildConditionField(SimpleComboStore<Ticket.Property> s) {
            if (_conditionItem != null) {
                remove(_conditionItem);
            }
            Ticket.Property property = s.getValue();
            switch (property) {
                case STATUS:
                case PRIORITY:
                case REQUEST_TYPE:
                case GROUP:
                case ORGANIZATION: {
                    _conditionItem = new SimpleComboConditionItem(property);
                    break;
                }
                case CREATOR:
                case CATEGORY:
                case SUB_CATEGORY:
                case ASSIGNED_TO: {
                    _conditionItem = new BeanComboConditionItem(property);
                    break;
                }
                case SUBJECT: {
                    _conditionItem = new TextConditionItem(property);
                    break;
                }
            }
            insert(_conditionItem, 1);
        }

        /**
         * _conditionItem exists here only if setting the property combo's value triggered the
         * selection listener, which builds the item. Only then are the saved comparator and value
         * copied into it.
         */
        private void initData() {
            if (_condition != null) {
                _propCombo.setSimpleValue(_condition.getProperty());
                if (_conditionItem != null) {
                    _conditionItem.setComparator(_condition.getComparator());
                    _conditionItem.setConditionValue(_condition.getValue());
                }
            }
        }

        /**
         * Returns null when no property is picked, or when the comparator or value is missing.
         * Otherwise it builds the Condition subtype that matches the property. The casts follow
         * the value type each widget produces: Short for PRIORITY, Long for request type, group
         * and organization, model beans for users and categories, and String for SUBJECT.
         */
        public Condition getCondition() {
            Ticket.Property property = _propCombo.getSimpleValue();
            if (property != null) {
                Condition.Comparator comparator = _conditionItem.getComparator();
                if (comparator == null) {
                    return null;
                }
                Object value = _conditionItem.getConditionValue();
                if (value == null) {
                    return null;
                }
                switch (property) {
                    case PRIORITY: {
                        Condition.NumberCondition condition = new Condition.NumberCondition();
                        condition.setComparator(comparator);
                        condition.setProperty(property);
                        condition.setValue((Short) value);
                        return condition;
                    }
                    case STATUS: {
                        Condition.NumberCondition condition = new Condition.NumberCondition();
                        condition.setComparator(comparator);
                        condition.setProperty(property);
                        condition.setValue((Short) value);
                        return condition;
                    }
                    case REQUEST_TYPE: {
                        Condition.NumberCondition condition = new Condition.NumberCondition();
                        condition.setProperty(property);
                        condition.setComparator(comparator);
                        condition.setValue((Long) value);
                        return condition;
                    }
                    case GROUP: {
                        Condition.NumberCondition condition = new Condition.NumberCondition();
                        condition.setProperty(property);
                        condition.setComparator(comparator);
                        condition.setValue((Long) value);
                        return condition;
                    }
                    case ORGANIZATION: {
                        Condition.NumberCondition condition = new Condition.NumberCondition();
                        condition.setProperty(property);
                        condition.setComparator(comparator);
                        condition.setValue((Long) value);
                        return condition;
                    }
                    case CREATOR:
                    case ASSIGNED_TO: {
                        UserCondition condition = new UserCondition();
                        condition.setComparator(comparator);
                        condition.setProperty(property);
                        ModelUser md = (ModelUser) value;
                        // A user whose id is -1 is turned into a UserCondition with a null value,
                        // not into a condition holding that user.
                        if (md.getUser() != null && md.getUser().getId() == -1) {
                            condition.setValue(null);

                        } else {
                            condition.setValue(((ModelUser) value).getUser());
                        }
                        return condition;
                    }
                    case CATEGORY: {
                        CategoryCondition condition = new CategoryCondition();
                        condition.setComparator(comparator);
                        condition.setProperty(property);
                        condition.setValue(((ModelCategory) value).getTicketCategory());
                        return condition;
                    }
                    case SUB_CATEGORY: {
                        TicketRuleCondition condition = new TicketRuleCondition();
                        condition.setComparator(comparator);
                        condition.setProperty(property);
                        condition.setValue(((ModelCategorySet) value).getTicketCategorySet());
                        return condition;
                    }
                    case SUBJECT: {
                        Condition.StringCondition condition = new Condition.StringCondition();
                        condition.setComparator(comparator);
                        condition.setValue((String) value);
                        condition.setProperty(property);
                        return condition;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Base class for a row's comparator and value widgets. The constructor adds the comparator
     * combo and a 1px spacer. Each subclass adds its value widget after calling super, so that
     * widget ends up after the spacer. _value is written only by
     * SimpleComboConditionItem.setConditionValue, and that subclass reapplies it once its
     * asynchronous choices arrive.
     */
    private static abstract class ConditionItem extends HorizontalPanel {
        protected SimpleComboBox2<Condition.Comparator> _conditionCombo;
        /**
         * Shared width of every value widget, so rows line up whatever their property.
         */
        protected static final int VALUE_FIELD_WIDTH = 360;
        protected Ticket.Property _property;
        protected Object _value;

        public ConditionItem(Ticket.Property property) {
            super();
            setLayoutOnChange(true);
            _property = property;
            _conditionCombo = new SimpleComboBox2<Condition.Comparator>();
            _conditionCombo.setWidth(120);
            _conditionCombo.setDisplayField("condition");
            ListStore<SimpleComboStore<Condition.Comparator>> store = new ListStore<SimpleComboStore<Condition.Comparator>>();
            _conditionCombo.setStore(store);

            refreshConditionCombo(property);
            add(_conditionCombo);
            TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
            td.setWidth("1px");
            add(new Html("<span></span>"), td);
        }

        /**
         * Clears the store, then offers comparators by property. PRIORITY and STATUS get six: is,
         * is not, and the four ordering comparisons. The other lookup, user and category
         * properties get only is and is not. SUBJECT gets contains and does not contain. The
         * "condition" key matches the combo's display field.
         */
        private void refreshConditionCombo(Ticket.Property property) {
            _conditionCombo.getStore().removeAll();
            List<SimpleComboStore<Condition.Comparator>> sl = new ArrayList<SimpleComboStore<Condition.Comparator>>();
            switch (property) {
                case PRIORITY:
                case STATUS: {
                    sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isText(), Condition.Comparator.IS, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isNotText(), Condition.Comparator.IS_NOT, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>("<", Condition.Comparator.LT, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>("<=", Condition.Comparator.LE, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>(">", Condition.Comparator.GT, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>(">=", Condition.Comparator.GE, "condition"));
                    break;
                }
                case REQUEST_TYPE:
                case GROUP:
                case ORGANIZATION:
                case CREATOR:
                case CATEGORY:
                case SUB_CATEGORY:
                case ASSIGNED_TO: {
                    sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isText(), Condition.Comparator.IS, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isNotText(), Condition.Comparator.IS_NOT, "condition"));
                    break;
                }
                case SUBJECT: {
                    sl.add(new SimpleComboStore<Condition.Comparator>(
                            AppGlobal.getAppConstants().contains(), Condition.Comparator.CONTAINS, "condition"));
                    sl.add(new SimpleComboStore<Condition.Comparator>(
                            AppGlobal.getAppConstants().doesNotContains(), Condition.Comparator.DOES_NOT_CONTAINS, "condition"));
                    break;
                }
            }
            _conditionCombo.getStore().add(sl);
        }

        public void setComparator(Condition.Comparator comparator) {
            _conditionCombo.setSimpleValue(comparator);
        }

        public abstract void setConditionValue(Object value);

        public Condition.Comparator getComparator() {
            return _conditionCombo.getSimpleValue();
        }

        abstract public Object getConditionValue();
    }

    /**
     * Value widget whose selection is a model bean. ASSIGNED_TO uses a UserComboBox whose empty
     * entry is a user named "null", and every other property gets its combo from
     * ConditionComboBoxFactory.
     */
    private static class BeanComboConditionItem extends ConditionItem {

        private BeanModelComboBox _combo;

        public BeanComboConditionItem(Ticket.Property property) {
            super(property);
            if (property == Ticket.Property.ASSIGNED_TO) {
                _combo = new UserComboBox() {
                    @Override
                    protected User getEmptyUser() {
                        User user = new User();
                        user.setName("null");
                        return user;
                    }
                };
            } else {
                _combo = ConditionComboBoxFactory.createConditionValueComboBox(property);
            }
            _combo.setWidth(VALUE_FIELD_WIDTH);
            add(_combo);

        }

        @Override
        public Object getConditionValue() {
            // Returns the selected model bean, which TicketViewItem.getCondition casts to
            // ModelUser, ModelCategory or ModelCategorySet according to the property.
            return _combo.getBeanValue();
        }

        @Override
        public void setConditionValue(Object value) {
            // Wraps the domain object in the same model bean type that getCondition later casts
            // to. ASSIGNED_TO goes through UserComboBox.setUser, and that cast holds because
            // _combo is a UserComboBox exactly when the property is ASSIGNED_TO.
            switch (_property) {
                case CREATOR: {
                    ModelUser md = new ModelUser();
                    md.setUser((User) value);
                    _combo.setBeanValue(md);
                    break;
                }
                case CATEGORY: {
                    ModelCategory md = new ModelCategory();
                    md.setTicketCategory((TicketCategory) value);
                    _combo.setBeanValue(md);
                    break;
                }
                case SUB_CATEGORY: {
                    ModelCategorySet md = new ModelCategorySet();
                    md.setTicketCategorySet((TicketCategorySet) value);
                    _combo.setBeanValue(md);
                    break;
                }
                case ASSIGNED_TO: {
                    ((UserComboBox) _combo).setUser((User) value);
                    break;
                }
            }
        }
    }

    /**
     * Value widget whose selection is a number or id. Priority choices are filled at once, while
     * status, request type, group and organization are loaded from services asynchronously.
     * setConditionValue keeps the value in _value so each loader can apply it again once its
     * choices are in the store.
     */
    private static class SimpleComboConditionItem extends ConditionItem {

        private SimpleComboBox2 _combo;

        public SimpleComboConditionItem(Ticket.Property property) {
            super(property);
            // PRIORITY uses a Short store. The other four properties use Long stores, matching the
            // casts in TicketViewItem.getCondition.
            switch (property) {
                case PRIORITY: {
                    _combo = new SimpleComboBox2<Short>();
                    ListStore<SimpleComboStore<Short>> store = new ListStore<SimpleComboStore<Short>>();
                    _combo.setStore(store);
                    break;
                }
                case STATUS:
                case REQUEST_TYPE:
                case GROUP:
                case ORGANIZATION: {
                    _combo = new SimpleComboBox2<Long>();
                    ListStore<SimpleComboStore<Long>> store = new ListStore<SimpleComboStore<Long>>();
                    _combo.setStore(store);
                    break;
                }
            }

            _combo.setWidth(VALUE_FIELD_WIDTH);
            initValues(property);
            add(_combo);
        }

        /**
         * Each display field key must equal the key passed to that property's SimpleComboStore
         * entries in the matching init method, for example "priority" in initPriority.
         */
        private void initValues(Ticket.Property property) {
            switch (property) {
                case PRIORITY: {
                    _combo.setDisplayField("priority");
                    initPriority();
                    break;
                }
                case STATUS: {
                    _combo.setDisplayField("status");
                    initStatus();
                    break;
                }
                case REQUEST_TYPE: {
                    _combo.setDisplayField("type");
                    initRequestType();
                    break;
                }
                case GROUP: {
                    _combo.setDisplayField("group");
                    initGroup();
                    break;
                }
                case ORGANIZATION: {
                    _combo.setDisplayField("organization");
                    initOrganization();
                    break;
                }
            }
        }

        /**
         * Offers the four priority levels 0 to 3, with labels taken from
         * AppGlobal.getPriorityLabel.
         */
        private void initPriority() {
            _combo.getStore().add(
                    new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 0), (short) 0, "priority")
            );
            _combo.getStore().add(
                    new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 1), (short) 1, "priority")
            );
            _combo.getStore().add(
                    new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 2), (short) 2, "priority")
            );
            _combo.getStore().add(
                    new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 3), (short) 3, "priority")
            );
        }

        /**
         * Fills the store from the ticket service, then reapplies _value so that a value set
         * before the reply arrived gets selected. A null or empty reply alerts and leaves the
         * store empty.
         */
        private void initStatus() {
            ServiceProvider.getInstance().getTicketService().getTicketStatuses(new LogoutCallback<ArrayList<TicketStatus>>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ArrayList<TicketStatus> ticketStatuses) {
                    if (ticketStatuses != null && ticketStatuses.size() > 0) {
                        for (TicketStatus status : ticketStatuses) {
                            ModelTicketStatus md = new ModelTicketStatus();
                            md.setTicketStatus(status);
                            _combo.getStore().add(new SimpleComboStore<Short>(md.getStatus(), status.getID(), "status"));
                        }
                        _combo.setSimpleValue(_value);

                    } else {
                        AppGlobal.alert("Failed to get ticket statuses");
                    }
                }
            });
        }

        /**
         * Same pattern as initStatus, except that a null or empty reply leaves the combo empty
         * without an alert.
         */
        private void initRequestType() {
            ServiceProvider.getInstance().getTicketService().getTicketTypes(new LogoutCallback<ArrayList<TicketType>>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ArrayList<TicketType> ticketTypes) {
                    if (ticketTypes != null && ticketTypes.size() > 0) {
                        for (TicketType type : ticketTypes) {
                            ModelTicketType md = new ModelTicketType();
                            md.setTicketType(type);
                            _combo.getStore().add(new SimpleComboStore<Long>(md.getName(), type.getID(), "type"));
                        }
                        _combo.setSimpleValue(_value);
                    }
                }
            });
        }

        /**
         * A null reply alerts. An empty list still reaches setSimpleValue, but with no choices in
         * the store.
         */
        private void initGroup() {
            ServiceProvider.getInstance().getMainService().getGroups(new LogoutCallback<ArrayList<Group>>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ArrayList<Group> groups) {
                    if (groups != null) {
                        for (Group group : groups) {
                            _combo.getStore().add(new SimpleComboStore<Long>(group.getName(), group.getID(), "group"));
                        }
                        _combo.setSimpleValue(_value);
                    } else {
                        AppGlobal.alert("Failed to get groups or no groups");
                    }
                }
            });
        }

        /**
         * Each organization's id is read through organization.getOrganization().getId() and its
         * label comes from the model's getName(). A null reply alerts.
         */
        private void initOrganization() {
            ServiceProvider.getInstance().getMainService().getOrganizations(new LogoutCallback<ArrayList<ModelOrganization>>() {

                @Override
                public void onFailure(Throwable throwable) {
                    AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(ArrayList<ModelOrganization> organizations) {
                    if (organizations != null) {
                        for (ModelOrganization organization : organizations) {
                            _combo.getStore().add(new SimpleComboStore<Long>(organization.getName(),
                                    organization.getOrganization().getId(), "organization"));
                        }
                        _combo.setSimpleValue(_value);
                    } else {
                        AppGlobal.alert("Failed to get groups or no groups");
                    }

                }
            });
        }

        @Override
        public Object getConditionValue() {
            return _combo.getSimpleValue();
        }

        @Override
        public void setConditionValue(Object value) {
            // The value is set right away and also kept in _value, because a loader that has not
            // yet filled the store sets it again when it does.
            _value = value;
            _combo.setSimpleValue(value);
        }
    }

    /**
     * Free-text value widget, used only for SUBJECT. setConditionValue casts its argument to
     * String.
     */
    private static class TextConditionItem extends ConditionItem {

        private TextField<String> _field = new TextField<String>();

        public TextConditionItem(Ticket.Property property) {
            super(property);
            _field.setWidth(VALUE_FIELD_WIDTH);
            add(_field);
        }

        @Override
        public String getConditionValue() {
            return _field.getValue();
        }

        @Override
        public void setConditionValue(Object value) {
            _field.setValue((String) value);
        }
    }
}
