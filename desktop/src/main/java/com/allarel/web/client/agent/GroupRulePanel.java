/*
 * Abstract form for creating or editing one group rule: a name, a description, a "When" condition
 * made of property, comparator and value, and the group to assign. The constructor builds the
 * widgets and then fills them from the given rule; a null rule means a new one. commit validates
 * the form, builds a GroupRule from the fields, and calls addGroupRule for a new rule or
 * updateGroupRule, with the original id, for an existing one. The subclass's onCommitSuccess or
 * onCommitFailed runs when the reply arrives, and a null result counts as a failure.
 */
package com.allarel.web.client.agent;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.common.GroupRule;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.AppGlobal;

public abstract class GroupRulePanel extends LayoutContainer {
    /**
     * The rule passed to the constructor and never replaced. Null selects add in commit; otherwise
     * its id is copied onto the updated rule.
     */
    private GroupRule _rule;
    private TextField<String> _nameField;
    private TextArea _descriptionArea;
    private SimpleComboBox2<Integer> _propertyField;
    private SimpleComboBox2<Integer> _comparatorField;
    private TextField<String> _valueField;
    private TextField<String> _groupField;

    public GroupRulePanel(GroupRule rule) {
        _rule = rule;

        // build must come first because init writes into the fields that build creates.
        build();
        init(rule);
    }

    private void build() {
        FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setBodyBorder(false);

        _nameField = new TextField<String>();
        _nameField.setFieldLabel("Rule Name");
        _nameField.setAllowBlank(false);
        form.add((Widget) _nameField);

        _descriptionArea = new TextArea();
        _descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
        _descriptionArea.setWidth(200);
        form.add((Widget) _descriptionArea);

        HorizontalPanel panel = new HorizontalPanel();
        // The integer codes, not the labels, are what getGroupRule stores as the rule's property;
        // the default is code 1, Domain Name.
        _propertyField = new SimpleComboBox2<Integer>();
        _propertyField.add(1, "Domain Name");

        _propertyField.add(2, "Domain Role");
        _propertyField.add(0, "Computer Name");
        _propertyField.add(3, "Machine Type");
        _propertyField.add(4, "Operating System");
        _propertyField.add(5, "Installed Software");

        _propertyField.setSimpleValue(1);
        _propertyField.setEditable(false);

        // Comparator codes: 0 means is, 1 means contains. The default is 0.
        _comparatorField = new SimpleComboBox2<Integer>();
        _comparatorField.add(0, "is");
        _comparatorField.add(1, "contains");
        _comparatorField.setSimpleValue(0);
        _comparatorField.setEditable(false);

        _valueField = new TextField<String>();
        // Has no label of its own because it sits inside the labelled "When" row.
        _valueField.setAllowBlank(false);

        panel.add((Widget) _propertyField);
        panel.add((Widget) _comparatorField);
        panel.add((Widget) _valueField);

        // Wraps the horizontal panel so that property, comparator and value appear as a single
        // form row labelled "When".
        final AdapterField criteriaSet = new AdapterField(panel);
        criteriaSet.setFieldLabel("When");
        form.add((Widget) criteriaSet);

        _groupField = new TextField<String>();
        _groupField.setFieldLabel("Set Group to");
        _groupField.setAllowBlank(false);
        form.setLabelWidth(150);
        form.add((Widget) _groupField);
        add(form);
    }

    /**
     * With a null rule the fields keep the defaults from build: Domain Name, is, and empty text
     * fields.
     */
    private void init(final GroupRule rule) {
        if (rule != null) {
            _nameField.setValue(rule.getName());
            _descriptionArea.setValue(rule.getDescription());
            _propertyField.setSimpleValue(rule.getProperty());
            _comparatorField.setSimpleValue(rule.getComparator());
            _valueField.setValue(rule.getValue());
            _groupField.setValue(rule.getGroup());
        }
    }

    /**
     * Builds a new rule with no id; commit adds the id when editing. Both combo boxes are read
     * through intValue.
     */
    public GroupRule getGroupRule() {
        GroupRule rule = new GroupRule();
        rule.setName(_nameField.getValue());
        rule.setDescription(_descriptionArea.getValue());
        rule.setProperty(_propertyField.getSimpleValue().intValue());
        rule.setComparator(_comparatorField.getSimpleValue().intValue());
        rule.setValue(_valueField.getValue());
        rule.setGroup(_groupField.getValue());
        return rule;
    }

    /**
     * Only name, value and group are required; the description and the two combo boxes are not
     * checked. It returns at the first failing field, so later fields are not checked in that
     * call.
     */
    public boolean validate() {
        if (!_nameField.validate()) {
            return false;
        }
        if (!_valueField.validate()) {
            return false;
        }
        if (!_groupField.validate()) {
            return false;
        }
        return true;
    }

    /**
     * When validation fails, nothing is sent and neither hook runs.
     */
    public void commit() {
        if (validate()) {
            GroupRule rule = getGroupRule();
            if (_rule == null) {
                ServiceProvider.getInstance().getMainService().addGroupRule(rule,
                        new LogoutCallback<GroupRule>() {
                            @Override
                            public void doSuccess(GroupRule groupRule) {
                                // A null rule returned by the service is treated as a failed add.
                                if (groupRule != null) {
                                    onCommitSuccess();
                                } else {
                                    onCommitFailed();
                                }
                            }

                            @Override
                            public void doFailure(Throwable e) {
                                onCommitFailed();
                            }
                        });
            } else {
                // Without the original id, the service would not know which stored rule to update.
                rule.setId(_rule.getId());
                ServiceProvider.getInstance().getMainService().updateGroupRule(rule, new LogoutCallback<GroupRule>() {
                    @Override
                    public void doSuccess(GroupRule groupRule) {
                        if (groupRule != null) {
                            onCommitSuccess();
                        } else {
                            onCommitFailed();
                        }
                    }

                    @Override
                    public void doFailure(Throwable e) {
                        onCommitFailed();
                    }
                });
            }
        }
    }

    /**
     * Both hooks run from the service callbacks, after the request returns.
     */
    public abstract void onCommitSuccess();

    public abstract void onCommitFailed();
}
