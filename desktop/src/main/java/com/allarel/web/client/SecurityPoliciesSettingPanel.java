/*
 * Action settings panel whose content is an empty headerless form-layout panel; checkFields
 * returns false, getTask and getActionModel return null, and the reported width and height are
 * zero.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class SecurityPoliciesSettingPanel extends ActionSettingPanel{
    @Override
    public boolean checkFields() {
        return false;
    }

    public ContentPanel createSettingContent() {
        ContentPanel panel = new ContentPanel(new FormLayout());
        panel.setHeaderVisible(false);
        return panel;
    }

    @Override
    public Task getTask() {
        return null;
    }

    @Override
    public int getW() {
        return 0;
    }

    @Override
    public int getH() {
        return 0;
    }

    public ActionIconModel getActionModel() {
        return null;
    }
}
