/*
 * Lets the user name a group of computers and create it through the main service. The user enters
 * a name and picks computers in a ComputerSelector. commitForm validates both, builds a Group from
 * the trimmed name and the selected computers, and sends it with addAgentGroup. The results are
 * routed to doOnCreateSuccessful or doOnCreateFailure; both are empty here, so nothing happens
 * unless a subclass overrides them.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.AgentsTarget;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;

public class CreateGroupPanel extends LayoutContainer {
    private TextField<String> _groupNameField;
    private ComputerSelector _selector;

    public CreateGroupPanel() {
        setScrollMode(Style.Scroll.AUTO);
        buildUI();
        layout();
    }

    private void buildUI() {
        FormPanel panel = new FormPanel();
        panel.setHeaderVisible(false);
        panel.setBodyBorder(false);

        _groupNameField = new TextField<String>();
        _groupNameField.setFieldLabel(AppGlobal.getConstants().group_name());
        _groupNameField.setAllowBlank(false);

        panel.add(_groupNameField);

        _selector = new ComputerSelector();
        _selector.setHeight(420);
        // Presumably hides the selector's add-to-grid tool item; its behaviour is defined in
        // ComputerSelector.
        _selector.hideAddToGridToolItem();

        panel.add(_selector);

        add(panel);
    }

    /**
     * The name is checked first. An empty or missing selection then fails with an alert, while a
     * blank name only marks the field invalid.
     */
    private boolean validate() {
        if (!_groupNameField.validate()) {
            return false;
        }
        if (_selector.getSelectedComputers() == null ||
                _selector.getSelectedComputers().getComputers().size() == 0) {
            MessageBox.alert(AppGlobal.getConstants().attention(),
                    DesktopMessages.INSTANCE.select_computers_as_group(), null);
            return false;
        }

        return true;
    }

    public void doOnCreateSuccessful() {
    }

    public void doOnCreateFailure() {
    }

    /**
     * Entry point for the caller's create action. Nothing is sent unless validate passes.
     */
    public void commitForm() {
        if (!validate()) {
            return;
        }

        AgentsTarget selectedComputers = _selector.getSelectedComputers();
        if (selectedComputers == null || selectedComputers.getComputers().size() == 0) {
            MessageBox.alert(AppGlobal.getConstants().warning(),
                    AppGlobal.getMessages().please_select_computers(), null);
        } else {
            final com.allarel.web.common.Group<AgentInfo> group = new Group<AgentInfo>();
            group.setName(UIUtils.getNonNullTrimmedValue(_groupNameField));
            group.setMembers(selectedComputers.getComputers());
            ServiceProvider.getInstance().getMainService().addAgentGroup(
                    group,
                    new LogoutCallback<Boolean>() {
                        @Override
                        public void doFailure(Throwable throwable) {
                            // A "exist" failure message means the name is taken and is shown with
                            // the group name; other errors go to doOnCreateFailure without an
                            // alert.
                            if ("exist".equals(throwable.getMessage())) {
                                MessageBox.alert(AppGlobal.getConstants().failure(),
                                        AppGlobal.getMessages().group_exists_with_name(group.getName()), null);
                            } else {
                                doOnCreateFailure();
                            }
                        }

                        @Override
                        public void doSuccess(Boolean aBoolean) {
                            // A false reply is treated as a failure.
                            if (aBoolean) {
                                doOnCreateSuccessful();
                            } else {
                                doOnCreateFailure();
                            }
                        }
                    }
            );
        }
    }
}
