/*
 * Builds the form for creating or editing a ticket rule: name, description, enabled flag, a
 * trigger choice (ticket updated or created), condition rows, action rows and an all/any criteria
 * choice. The constructor lays out the widgets and calls initData to load an existing rule;
 * doSubmit validates, builds a new TicketRule from the widgets and sends it through the ticket
 * service, passing a non-null reply to the overridable submitCallback. Each ConditionItem is
 * handed the trigger combo itself, and selecting a trigger asks every existing condition row to
 * rebuild. Both row containers end with a button row, so readers filter their items by instanceof.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.fentenia.data.RuleBase;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class AddTicketRulePanel extends LayoutContainer {
	private TextField<String> _nameField;
	private TextArea _descriptionArea;
	private CheckBox _enabledCheckBox;
	/**
	 * Supplies the rule's trigger and is shared by reference with every ConditionItem.
	 */
	private SimpleComboBox2<TicketRule.Trigger> _triggerField;
	// condition field
	private FieldSet conditionFieldSet;
	// action field
	private FieldSet actionFieldSet;
    /**
     * Holds AND (shown as "all") or OR (shown as "any"); its selection becomes the rule's
     * criteria.
     */
    private SimpleComboBox2<RuleBase.Criteria> _criteriaCombo;
	
	/**
	 * Rule being edited, or null when creating one; only its values and ID are read, and the
	 * submitted rule is always a newly built object.
	 */
	private TicketRule _ticketRule;

	public AddTicketRulePanel(TicketRule ticketRule) {
		_ticketRule = ticketRule;
		
		FormLayout layout = new FormLayout();
		layout.setLabelWidth(100);
		setLayout(layout);

		setStyleAttribute("padding", "10px");
		setBorders(false);
		setScrollMode(Style.Scroll.AUTO);
		
		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().name());
		_nameField.setWidth(200);
		_nameField.setAllowBlank(false);
		
		_descriptionArea = new TextArea();
		_descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
		_descriptionArea.setWidth(200);
		
		add(_nameField);
		add(_descriptionArea);
		
		_enabledCheckBox = new CheckBox();
		_enabledCheckBox.setFieldLabel(AppGlobal.getAppConstants().enabled());
		_enabledCheckBox.setBoxLabel("&nbsp;");
		_enabledCheckBox.setValue(true);
		
		add(_enabledCheckBox);
		
        _triggerField = new SimpleComboBox2<TicketRule.Trigger>();
        _triggerField.setFieldLabel(AppGlobal.getAppConstants().whenTicketIs());
        _triggerField.setLabelSeparator(" ");

        _triggerField.add(TicketRule.Trigger.UPDATED, AppGlobal.getAppConstants().triggerUpdated());
        _triggerField.add(TicketRule.Trigger.CREATED, AppGlobal.getAppConstants().triggerCreated());

        // New rules default to UPDATED; initData replaces it with the edited rule's trigger.
        _triggerField.setSimpleValue(TicketRule.Trigger.UPDATED);
        _triggerField.setEditable(false);
        add(_triggerField);

        // conditionFieldSet is assigned further down; the anonymous listener reads the field when
        // it runs, not when it is registered.
        _triggerField.addListener(Events.Select, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent fieldEvent) {
                // rebuild existing conditions for the selected trigger
                List<Component> items = conditionFieldSet.getItems();
                for (Component item : items) {
                    // Only ConditionItem children are touched, so the trailing button row is
                    // skipped; each row gets both rebuild calls, in this order.
                    if (item instanceof ConditionItem) {
                        ConditionItem conditionItem = (ConditionItem) item;
                        conditionItem.rebuild();
                        conditionItem.rebuildConditionTail();
                    }
                }
            }
        });

        conditionFieldSet = new FieldSet();
        conditionFieldSet.setHeadingHtml(AppGlobal.getAppConstants().conditions());

        IconButton iconButtonAdd = new IconButton("icon-btn-add-big", new SelectionListener<IconButtonEvent>(){
			public void componentSelected(IconButtonEvent iconButtonEvent) {
                // Inserting at getItemCount() - 1 keeps the button row last: with only that row
                // present the count is 1 and the new row goes to index 0, with one row added it
                // goes to index 1. The row gets the trigger combo so it can follow later trigger
                // changes.
                conditionFieldSet.insert(new ConditionItem(_triggerField), conditionFieldSet.getItemCount() - 1);
				conditionFieldSet.layout();
			}
		});

        HorizontalPanel p1 = new HorizontalPanel();
        p1.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        p1.add(iconButtonAdd);

        _criteriaCombo = new SimpleComboBox2<RuleBase.Criteria>();
        _criteriaCombo.setDisplayField("criteria");
        _criteriaCombo.setForceSelection(true);
        _criteriaCombo.setEditable(false);
        _criteriaCombo.setWidth(55);
        ListStore<SimpleComboStore<RuleBase.Criteria>> criteriaStore = new ListStore<SimpleComboStore<RuleBase.Criteria>>();
        criteriaStore.add(new SimpleComboStore<RuleBase.Criteria>(AppGlobal.getAppConstants().all(),
                RuleBase.Criteria.AND, "criteria"));
        criteriaStore.add(new SimpleComboStore<RuleBase.Criteria>(AppGlobal.getAppConstants().any(),
                RuleBase.Criteria.OR, "criteria"));
        _criteriaCombo.setStore(criteriaStore);
        // Defaults to the first entry, AND, so a new rule matches only when all conditions hold;
        // initData may replace this.
        _criteriaCombo.setValue(_criteriaCombo.getStore().getAt(0));

        // The criteria sentence sits on the same row as the add button, each piece vertically
        // centred by its own TableData.
        TableData tdTxt = new TableData();
        tdTxt.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p1.add(new Html("<div>&nbsp;&nbsp;</div>"));
        p1.add(new Html(AppGlobal.getAppConstants().meet() + "&nbsp;&nbsp;"), tdTxt);

        TableData tdCriteria = new TableData();
        tdCriteria.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p1.add(_criteriaCombo, tdCriteria);

        tdTxt = new TableData();
        tdTxt.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p1.add(new Html("&nbsp;&nbsp;" + AppGlobal.getAppConstants().aboveConditions()), tdTxt);

        // This row is added once and stays the last child of the set; every insert relies on that.
        conditionFieldSet.add(p1);

		actionFieldSet = new FieldSet();
		actionFieldSet.setHeadingHtml(AppGlobal.getAppConstants().actions());

		iconButtonAdd = new IconButton("icon-btn-add-big", new SelectionListener<IconButtonEvent>(){
			public void componentSelected(IconButtonEvent iconButtonEvent) {
				actionFieldSet.insert(new ActionItem(), actionFieldSet.getItemCount() - 1);
				actionFieldSet.layout();
			}
		});

		HorizontalPanel p2 = new HorizontalPanel();
		p2.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
		p2.add(iconButtonAdd);

		actionFieldSet.add(p2);
		
		add(conditionFieldSet);
		add(actionFieldSet);
		
		// Runs last because initData inserts rows before the button rows, which must already be in
		// place.
		initData();
	}
	
	/**
	 * With a null rule the constructor defaults remain: enabled, trigger UPDATED, criteria AND, no
	 * rows. A null or empty condition or action array adds no rows, and layout() runs only when
	 * something was inserted.
	 */
	private void initData() {
		if(_ticketRule == null)
			return;
		
		_nameField.setValue(_ticketRule.getName());
		_descriptionArea.setValue(_ticketRule.getDescription());
		_enabledCheckBox.setValue(_ticketRule.isEnabled());
        // Set before the condition rows are built, so each ConditionItem is created while the
        // combo already holds the rule's trigger rather than the UPDATED default.
        _triggerField.setSimpleValue(_ticketRule.getTrigger());
		
		TicketRuleCondition[] conditions = _ticketRule.getTicketRuleConditions();
		if(conditions != null && conditions.length > 0) {
			for(TicketRuleCondition condition : conditions) {
                conditionFieldSet.insert(new ConditionItem(condition, _triggerField), conditionFieldSet.getItemCount() - 1);
			}
			conditionFieldSet.layout();
		}
		
		TicketRuleAction[] actions = _ticketRule.getTicketRuleActions();
		if(actions != null && actions.length > 0) {
			for(TicketRuleAction action : actions) {
				actionFieldSet.insert(new ActionItem(action), actionFieldSet.getItemCount() - 1);
			}
			actionFieldSet.layout();
		}

        // Selects the combo entry whose value is the same Criteria constant as the rule's; if none
        // matches, for example a null criteria, the AND default stays.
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
	 * Returns without sending anything when validate fails.
	 */
	public void doSubmit() {
		
		if(!validate())
			return;
		
		TicketRule ticketRule = getTicketRule();
		// Copies the edited rule's ID onto the new object; a new rule carries no ID, and both
		// cases are sent through addTicketRule.
		if(_ticketRule != null)
			ticketRule.setID(_ticketRule.getID());

        ServiceProvider.getInstance().getTicketService().addTicketRule(ticketRule, new LogoutCallback<RuleBase>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(RuleBase ticketRule) {
                // A null reply is treated as failure and shows an alert; otherwise the reply is
                // cast to TicketRule, which throws if the service returns another RuleBase
                // subtype.
                if (ticketRule == null)
                    AppGlobal.alert(AppGlobal.getAppConstants().submitTicketRuleFailed());
                else
                    submitCallback((TicketRule) ticketRule);
            }
        });
	}

	/**
	 * Hook called after a successful save with the rule the service returned; empty here so
	 * subclasses can override it.
	 */
	protected void submitCallback(TicketRule ticketRule) {}
	
	/**
	 * Rows are read in on-screen order; a row whose getTicketRuleCondition or getTicketRuleAction
	 * returns null is left out, so the arrays can be shorter than the number of rows, or empty.
	 */
	private TicketRule getTicketRule() {
		String name = _nameField.getValue();
		
		List<Component> items = conditionFieldSet.getItems();
		List<TicketRuleCondition> conditions = new ArrayList<TicketRuleCondition>();
		for(Component item : items) {
			if(item instanceof ConditionItem) {
				TicketRuleCondition condition = ((ConditionItem) item).getTicketRuleCondition();
				if(condition != null)
					conditions.add(condition);
			}
		}

		List<Component> items2 = actionFieldSet.getItems();
		List<TicketRuleAction> actions = new ArrayList<TicketRuleAction>();
		for(Component item : items2) {
			if(item instanceof ActionItem) {
				TicketRuleAction action = ((ActionItem) item).getTicketRuleAction();
				if(action != null)
					actions.add(action);
			}
		}

		TicketRule rule = new TicketRule();
		rule.setName(name);
		rule.setDescription(_descriptionArea.getValue());
		rule.setEnabled(_enabledCheckBox.getValue());
		// Unlike the email-parser panel, the trigger here is whatever the combo holds, UPDATED or
		// CREATED.
		rule.setTrigger(_triggerField.getSimpleValue());
		TicketRuleCondition[] cArr = new TicketRuleCondition[conditions.size()];
		conditions.toArray(cArr);
		rule.setTicketRuleConditions(cArr);
		TicketRuleAction[] aArr = new TicketRuleAction[actions.size()];
		actions.toArray(aArr);
		rule.setTicketRuleActions(aArr);
        // The outer getValue yields the selected store entry and the inner one its Criteria; the
        // combo starts with an entry selected and cannot be typed into.
        rule.setCriteria(_criteriaCombo.getValue().getValue());

        // rules with a move-to action get the highest priority value
        if (rule.hasMoveToAction())
            rule.setPriority(Short.MAX_VALUE);

		return rule;
	}
	
	/**
	 * Checks in order and stops at the first failure: non-blank name, every condition row valid if
	 * there are any, at least one action row (an alert says so when there is none), and every
	 * action row valid. Conditions are optional, so a rule with no condition rows passes.
	 */
	public boolean validate() {
		if(!_nameField.validate())
			return false;

        if (hasCondition() && !validateCondition())
            return false;

        if (!hasAction()) {
            AppGlobal.alert(AppGlobal.getAppConstants().ruleActionRequired());
            return false;
        }

		if(!validateAction())
			return false;

		return true;
	}

    /**
     * True as soon as one condition row exists, whatever its contents; the button row is not
     * counted.
     */
    private boolean hasCondition() {
        List<Component> items = conditionFieldSet.getItems();
        for (Component item : items) {
            if (item instanceof ConditionItem)
                return true;
        }

        return false;
    }

    private boolean hasAction() {
        List<Component> items2 = actionFieldSet.getItems();
        for(Component item : items2) {
            if(item instanceof ActionItem)
                return true;
        }

        return false;
    }

    /**
     * Stops at the first row whose validate returns false; with no rows it returns true.
     */
    private boolean validateCondition() {
        List<Component> items2 = conditionFieldSet.getItems();
        for(Component item : items2) {
            if(item instanceof ConditionItem) {
                ConditionItem i = (ConditionItem) item;
                if(!i.validate())
                    return false;
            }
        }

        return true;
    }

	/**
	 * Same pattern for action rows; validate only calls it after hasAction has confirmed at least
	 * one row.
	 */
	private boolean validateAction() {
		List<Component> items2 = actionFieldSet.getItems();
		for(Component item : items2) {
			if(item instanceof ActionItem) {
				ActionItem i = (ActionItem) item;
				if(!i.validate())
					return false;
			}
		}
		
		return true;
	}

}
