/*
 * Builds a form for creating or editing an SLA ticket rule. The form holds a name, a description,
 * an enabled flag, a list of condition rows, an all/any criteria choice, assign and resolve time
 * limits in hours, a work-hours flag, and two collapsible sets of timeout actions. The constructor
 * lays out the widgets, then initData copies an existing SLARule into them, adding one row per
 * stored condition or action. doSubmit runs validate, rebuilds a fresh SLARule from the widgets
 * with getTicketRule, keeps the old ID when editing, and sends it through the ticket service.
 * Condition and action rows always sit in front of a trailing add-button row in their field set,
 * which is why each insert uses getItemCount() - 1.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SLARule;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A null rule means a new rule is being created. initData then leaves the constructor defaults:
 * enabled, zero hours, the first criteria entry and both action sets collapsed.
 */
public class SLAPanel extends FormPanel {

    private TextField<String> _nameField;
    private TextArea _descriptionArea;
    private CheckBox _enabledCheckBox;

    private FieldSet conditionFieldSet;
    private TimeComponent assignTimeComponent;
    private TimeComponent resolveTimeComponent;
    private CheckBox _duringWorkHourCheck;

    private FieldSet assignTimeoutActionFieldSet;
    private FieldSet resolveTimeoutActionFieldSet;

    private SimpleComboBox2<RuleBase.Criteria> _criteriaCombo;

    /**
     * The rule being edited, or null for a new one. Only its ID is carried into the submitted
     * rule, and every other value is read back from the widgets.
     */
    private SLARule _ticketRule;

    /**
     * The add calls fix the order of the form. initData must run last because it fills widgets
     * created by the earlier steps and inserts rows into field sets that already hold their
     * add-button row.
     */
    public SLAPanel(SLARule ticketRule) {
        _ticketRule = ticketRule;

        super.setHeaderVisible(false);
        super.setBorders(false);
        super.setBodyBorder(false);
        super.setScrollMode(Style.Scroll.AUTO);
        super.setLabelWidth(100);

        _nameField = new TextField<String>();
        _nameField.setFieldLabel(AppGlobal.getAppConstants().name());
        _nameField.setWidth(200);
        _nameField.setAllowBlank(false);

        _descriptionArea = new TextArea();
        _descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
        _descriptionArea.setWidth(200);

        super.add(_nameField);
        super.add(_descriptionArea);

        _enabledCheckBox = new CheckBox();
        _enabledCheckBox.setFieldLabel(AppGlobal.getAppConstants().enabled());
        _enabledCheckBox.setBoxLabel("&nbsp;");
        // New rules start enabled, and initData overwrites this with the stored flag when editing.
        _enabledCheckBox.setValue(true);

        super.add(_enabledCheckBox);

        conditionFieldSet = new FieldSet();
        conditionFieldSet.setHeadingHtml(AppGlobal.getAppConstants().conditions());
        // At first the add-button row is the only item, so it stays last as rows are inserted
        // before it.
        conditionFieldSet.add(createAddConditionItem());

        assignTimeoutActionFieldSet = createActionFieldSet("If not assigned in time");
        resolveTimeoutActionFieldSet = createActionFieldSet("If not resolved in time");

        super.add(conditionFieldSet);
        super.add(createTimeLimitPanel());
        super.add(assignTimeoutActionFieldSet);
        super.add(resolveTimeoutActionFieldSet);

        initData();
    }

    private Widget createAddConditionItem() {
        // With only the button row present, getItemCount() - 1 is 0, so the first click puts a
        // blank SLAConditionItem at index 0 and the second click puts one at index 1.
        IconButton iconButtonAdd = new IconButton(
                "icon-btn-add-big",
                new SelectionListener<IconButtonEvent>() {
                    @Override
                    public void componentSelected(IconButtonEvent iconButtonEvent) {
                        // new items go just before the trailing "add" button row
                        conditionFieldSet.insert(new SLAConditionItem(), conditionFieldSet.getItemCount() - 1);
                        // layout() is called again so the container renders the newly inserted
                        // row.
                        conditionFieldSet.layout();
                    }
                });
        HorizontalPanel p1 = new HorizontalPanel();
        p1.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        p1.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p1.add(iconButtonAdd);
        p1.add(new Text("Add Condition"));

        return p1;
    }

    private Widget createTimeLimitPanel() {
        LayoutContainer panel = new LayoutContainer();
        panel.setLayout(new FormLayout());

        HorizontalPanel h0 = new HorizontalPanel();
        h0.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        h0.setSpacing(5);

        // Holds the all/any choice. Its store pairs display labels with RuleBase.Criteria.AND and
        // OR under the "criteria" display field, and it is not editable, so only those two values
        // can be picked.
        _criteriaCombo = new SimpleComboBox2<RuleBase.Criteria>();
        _criteriaCombo.setDisplayField("criteria");
        _criteriaCombo.setForceSelection(true);
        _criteriaCombo.setEditable(false);
        _criteriaCombo.setWidth(55);

        ListStore<SimpleComboStore<RuleBase.Criteria>> criteriaStore = new ListStore<SimpleComboStore<RuleBase.Criteria>>();
        criteriaStore.add(new SimpleComboStore(AppGlobal.getAppConstants().all(), RuleBase.Criteria.AND, "criteria"));
        criteriaStore.add(new SimpleComboStore(AppGlobal.getAppConstants().any(), RuleBase.Criteria.OR, "criteria"));
        _criteriaCombo.setStore(criteriaStore);
        // Entry 0 is AND, so a new rule defaults to matching all conditions unless initData finds
        // a matching stored criteria.
        _criteriaCombo.setValue(_criteriaCombo.getStore().getAt(0));

        h0.add(new Text("Tickets meet"));
        h0.add(_criteriaCombo);
        h0.add(new Text(AppGlobal.getAppConstants().aboveConditions()));

        panel.add(h0);

        HorizontalPanel h1 = new HorizontalPanel();
        h1.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        h1.addText("must be assigned within ");
        assignTimeComponent = new TimeComponent();
        h1.add(assignTimeComponent);

        panel.add(h1);

        HorizontalPanel h2 = new HorizontalPanel();
        h2.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        h2.addText("and resolved within ");
        resolveTimeComponent = new TimeComponent();
        h2.add(resolveTimeComponent);

        panel.add(h2);

        HorizontalPanel h3 = new HorizontalPanel();
        h3.setSpacing(10);
        _duringWorkHourCheck = new CheckBox();
        _duringWorkHourCheck.setBoxLabel(AppGlobal.getAppConstants().workHoursOnly());
        h3.add(_duringWorkHourCheck);

        panel.add(h3);

        return panel;
    }

    /**
     * The header checkbox decides whether the actions in this set are saved. getTicketRule reads
     * actions only from expanded sets, and validateTimeoutActions requires at least one action row
     * in an expanded set.
     */
    private FieldSet createActionFieldSet(String title) {
        final FieldSet fs = new FieldSet();
        fs.setHeadingHtml(title);
        fs.setCheckboxToggle(true);

        // The listener closes over the final fs, so each button adds rows only to its own set,
        // either the assign set or the resolve set.
        IconButton iconButtonAdd = new IconButton(
                "icon-btn-add-big",
                new SelectionListener<IconButtonEvent>() {
                    @Override
                    public void componentSelected(IconButtonEvent iconButtonEvent) {
                        // new items go just before the trailing "add" button row
                        fs.insert(new ActionItem(), fs.getItemCount() - 1);
                        fs.layout();
                    }
                });
        HorizontalPanel iconPanel = new HorizontalPanel();
        iconPanel.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        iconPanel.add(iconButtonAdd);
        fs.add(iconPanel);

        // Collapsed by default, so a new rule has no timeout actions until the user ticks the
        // header. initData expands the set when the stored rule has actions.
        fs.setExpanded(false);

        return fs;
    }

    /**
     * Copies the stored rule into the widgets. A null rule returns at once and leaves the
     * defaults. Null or empty condition and action arrays add no rows.
     */
    private void initData() {
        if (_ticketRule == null) {
            return;
        }

        _nameField.setValue(_ticketRule.getName());
        _descriptionArea.setValue(_ticketRule.getDescription());
        _enabledCheckBox.setValue(_ticketRule.isEnabled());

        TicketRuleCondition[] conditions = _ticketRule.getTicketRuleConditions();
        if (conditions != null && conditions.length > 0) {
            for (TicketRuleCondition condition : conditions) {
                // Each stored condition becomes a row placed before the add button. With two
                // conditions, the set ends as condition, condition, add row.
                conditionFieldSet.insert(new SLAConditionItem(condition), conditionFieldSet.getItemCount() - 1);
            }

            conditionFieldSet.layout();
        }

        // Replaces the default 0 in both hour fields with the stored hours.
        assignTimeComponent.setTime(_ticketRule.getAssignTimeout());
        resolveTimeComponent.setTime(_ticketRule.getResolveTimeout());

        TicketRuleAction[] assignTimeoutActions = _ticketRule.getAssignTimeoutActions();
        if (assignTimeoutActions != null && assignTimeoutActions.length > 0) {
            // Expanding here matches getTicketRule, which keeps actions only from expanded sets,
            // so reopening and resubmitting the rule keeps its actions.
            assignTimeoutActionFieldSet.expand();

            for (TicketRuleAction action : assignTimeoutActions) {
                assignTimeoutActionFieldSet.insert(new ActionItem(action), assignTimeoutActionFieldSet.getItemCount() - 1);
            }

            assignTimeoutActionFieldSet.layout();
        }

        TicketRuleAction[] resolveTimeoutActions = _ticketRule.getResolveTimeoutActions();
        if (resolveTimeoutActions != null && resolveTimeoutActions.length > 0) {
            resolveTimeoutActionFieldSet.expand();

            for (TicketRuleAction action : resolveTimeoutActions) {
                resolveTimeoutActionFieldSet.insert(new ActionItem(action), resolveTimeoutActionFieldSet.getItemCount() - 1);
            }

            resolveTimeoutActionFieldSet.layout();
        }

        _duringWorkHourCheck.setValue(_ticketRule.isDuringWorkHour());

        // The stored criteria is compared by identity with each combo entry's value. If none
        // matches, the selection made when the combo was built (AND) stays in place.
        RuleBase.Criteria criteria = _ticketRule.getCriteria();
        int n = _criteriaCombo.getStore().getCount();
        for (int i = 0; i < n; i++) {
            RuleBase.Criteria c = _criteriaCombo.getStore().getAt(i).getValue();
            if (criteria == c) {
                _criteriaCombo.setValue(_criteriaCombo.getStore().getAt(i));
                break;
            }
        }
    }

    /**
     * If validate fails, the method returns without sending anything. Alerts are raised by
     * validate itself, and only for missing actions.
     */
    public void doSubmit() {

        if (!validate()) {
            return;
        }

        SLARule ticketRule = getTicketRule();
        // Carrying the ID over ties the submitted rule to the one being edited. For a new rule the
        // ID is left as SLARule sets it.
        if (_ticketRule != null) {
            ticketRule.setID(_ticketRule.getID());
        }

        ServiceProvider.getInstance().getTicketService().addTicketRule(ticketRule, new LogoutCallback<RuleBase>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(RuleBase ticketRule) {
                // A null result is treated as a failed save and shown as an alert. Only a non-null
                // result reaches submitCallback, cast to SLARule.
                if (ticketRule == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().submitTicketRuleFailed());
                } else {
                    submitCallback((SLARule) ticketRule);
                }
            }
        });
    }

    /**
     * Does nothing here. It is called after a successful save with the rule the service returned,
     * so a subclass can override it to act on the saved rule.
     */
    protected void submitCallback(SLARule ticketRule) {

    }

    /**
     * Builds a new SLARule purely from widget state. Condition rows that return null are dropped,
     * so three rows where one returns null give an array of two.
     */
    private SLARule getTicketRule() {
        String name = _nameField.getValue();
        List<Component> items = conditionFieldSet.getItems();
        List<TicketRuleCondition> conditions = new ArrayList<TicketRuleCondition>();
        for (Component item : items) {
            if (item instanceof SLAConditionItem) {
                TicketRuleCondition condition = ((SLAConditionItem) item).getTicketRuleCondition();
                if (condition != null) {
                    conditions.add(condition);
                }
            }
        }

        SLARule rule = new SLARule();
        rule.setName(name);
        rule.setDescription(_descriptionArea.getValue());
        rule.setEnabled(_enabledCheckBox.getValue());
        // Every rule built by this form gets the SLA trigger, whatever the stored rule had.
        rule.setTrigger(TicketRule.Trigger.SLA);
        rule.setCriteria(_criteriaCombo.getSimpleValue());

        TicketRuleCondition[] cArr = new TicketRuleCondition[conditions.size()];
        conditions.toArray(cArr);

        rule.setTicketRuleConditions(cArr);

        rule.setAssignTimeout(assignTimeComponent.getTime());
        rule.setResolveTimeout(resolveTimeComponent.getTime());

        // A collapsed action set leaves that action array unset on the new rule, so unticking a
        // header before submitting drops those actions.
        if (assignTimeoutActionFieldSet.isExpanded()) {
            rule.setAssignTimeoutActions(getAssignTimeoutActions());
        }

        if (resolveTimeoutActionFieldSet.isExpanded()) {
            rule.setResolveTimeoutActions(getResolveTimeoutActions());
        }

        rule.setDuringWorkHour(_duringWorkHourCheck.getValue());

        rule.setCriteria(_criteriaCombo.getValue().getValue());

        return rule;
    }

    /**
     * Walks the assign set in display order and keeps only ActionItem rows that return a non-null
     * action. The add-button row is skipped by the type check.
     */
    private TicketRuleAction[] getAssignTimeoutActions() {

        List<Component> items2 = assignTimeoutActionFieldSet.getItems();
        List<TicketRuleAction> actions = new ArrayList<TicketRuleAction>();
        for (Component item : items2) {
            if (item instanceof ActionItem) {
                TicketRuleAction action = ((ActionItem) item).getTicketRuleAction();
                if (action != null) {
                    actions.add(action);
                }
            }
        }

        TicketRuleAction[] aArr = new TicketRuleAction[actions.size()];
        actions.toArray(aArr);

        return aArr;
    }

    /**
     * Does the same collection as getAssignTimeoutActions, but over the resolve set.
     */
    private TicketRuleAction[] getResolveTimeoutActions() {
        List<Component> items2 = resolveTimeoutActionFieldSet.getItems();
        List<TicketRuleAction> actions = new ArrayList<TicketRuleAction>();
        for (Component item : items2) {
            if (item instanceof ActionItem) {
                TicketRuleAction action = ((ActionItem) item).getTicketRuleAction();
                if (action != null) {
                    actions.add(action);
                }
            }
        }

        TicketRuleAction[] aArr = new TicketRuleAction[actions.size()];
        actions.toArray(aArr);

        return aArr;
    }

    /**
     * The checks run in order and stop at the first failure: the name, both hour fields, the
     * condition rows, then the assign and resolve action sets.
     */
    public boolean validate() {
        if (!_nameField.validate()) {
            return false;
        }

        // The hour fields have minimum 0 and do not allow blanks, so an empty or negative hours
        // value fails here.
        if (!assignTimeComponent.hoursField.validate() || !resolveTimeComponent.hoursField.validate()) {
            return false;
        }

        // A rule with no condition rows passes this step, and otherwise every row must validate.
        if (hasCondition() && !validateCondition()) {
            return false;
        }

        if (!validateTimeoutActions(assignTimeoutActionFieldSet)) {
            AppGlobal.alert(AppGlobal.getAppConstants().ruleActionRequired());
            return false;
        }

        if (!validateTimeoutActions(resolveTimeoutActionFieldSet)) {
            AppGlobal.alert(AppGlobal.getAppConstants().ruleActionRequired());
            return false;
        }

        return true;
    }

    /**
     * Returns true once any SLAConditionItem is present. The add-button row alone does not count.
     */
    private boolean hasCondition() {
        List<Component> items = conditionFieldSet.getItems();
        for (Component item : items) {
            if (item instanceof SLAConditionItem) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at the first row whose own validate fails, so the later rows are not checked.
     */
    private boolean validateCondition() {
        List<Component> items2 = conditionFieldSet.getItems();
        for (Component item : items2) {
            if (item instanceof SLAConditionItem) {
                SLAConditionItem i = (SLAConditionItem) item;
                if (!i.validate()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A collapsed set always passes. An expanded set passes only if it holds at least one
     * ActionItem row, whether or not that row returns an action, so an expanded set with only its
     * add button fails.
     */
    private boolean validateTimeoutActions(FieldSet fs) {
        if (fs.isExpanded()) {
            List<Component> items2 = fs.getItems();
            for (Component item : items2) {
                if (item instanceof ActionItem) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Edits time in whole hours only. It holds an Integer number field with minimum 0, no blanks
     * and a default of 0, followed by an "hours" label, and converts to and from SLARule.Time.
     */
    private static class TimeComponent extends HorizontalPanel {

        private NumberField hoursField;

        public TimeComponent() {
            super();

            setVerticalAlign(Style.VerticalAlignment.MIDDLE);
            setSpacing(5);

            hoursField = new NumberField();
            hoursField.setPropertyEditorType(Integer.class);
            hoursField.setMinValue(0);
            hoursField.setAllowBlank(false);
            hoursField.setValue(0);
            hoursField.setWidth(45);

            add(hoursField);
            addText("hours");
        }

        /**
         * Shows the stored hours in the field. initData calls it for both limits.
         */
        public void setTime(SLARule.Time time) {
            hoursField.setValue(time.getHours());
        }

        /**
         * Returns a new Time with only the hours set from the field, so entering 8 gives a Time
         * whose hours are 8.
         */
        public SLARule.Time getTime() {
            SLARule.Time time = new SLARule.Time();
            // The field is never blank here, since validate() checks it before the rule is built.
            time.setHours(hoursField.getValue().intValue());
            return time;
        }
    }
}
