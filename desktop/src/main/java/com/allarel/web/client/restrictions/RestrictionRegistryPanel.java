/*
 * Lists registry restriction deployments, meaning type 6 rows whose first task is a
 * TaskRestrictRegistry, with columns for action, status, owner and last modified. Only the action
 * column is unsortable. The Add window's form has just an allow/disallow editing choice, which
 * becomes one TaskRestrictRegistry holding a RestrictionPolicy with that action code. After
 * success the window refreshes this panel.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRestrictRegistry;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.common.RestrictionPolicy;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class RestrictionRegistryPanel extends RestrictionPanel {

    @Override
    List<String> getUnsortableColumns() {
        List<String> list = new ArrayList<String>();
        list.add("operation");
        return list;
    }

    /**
     * Four columns, so only the first four of the base grid's widths are used, and "operation" is
     * the auto-expanding column.
     */
    public static final String[] NAMES = new String[]{
        "operation", "status", "owner", "lastModified"
    };
    public static final String[] DISPLAY_NAMES = new String[]{
        AppGlobal.getConstants().action(),
        AppGlobal.getConstants().status(),
        AppGlobal.getConstants().created_by(),
        AppGlobal.getConstants().last_modified()
    };

    String[] getColumnNames() {
        return NAMES;
    }

    String[] getColumnDisplayNames() {
        return DISPLAY_NAMES;
    }

    boolean isInstanceof(Object obj) {
        return obj instanceof TaskRestrictRegistry;
    }

    DeployModel createTaskModel(Deployment d) {
        return new DeployModelRestrictionRegistery(d);
    }

    /**
     * Must equal getDeploymentType below, so new registry deployments are returned by this panel's
     * queries.
     */
    short getType() {
        return 6;
    }

    /**
     * A new form and window are built per click. No data beyond the action code is collected.
     */
    Window getRestrictionWindow() {
        AddRegistryRestrictionPanel p = new AddRegistryRestrictionPanel();
        Window window = new AddRestrictionWindow<AddRegistryRestrictionPanel>(p) {
            @Override
            public List<Task> getTasks(AddRegistryRestrictionPanel p) {
                List<Task> tasks = new ArrayList<Task>();
                TaskRestrictRegistry task = new TaskRestrictRegistry();
                RestrictionPolicy policy = new RestrictionPolicy();
                policy.setAction(p.getRestrictionAction());
                task.setRestrictionPolicy(policy);
                tasks.add(task);
                return tasks;
            }

            @Override
            public short getDeploymentType() {
                return 6;
            }

            public void doOnSuccess() {
                RestrictionRegistryPanel.this.refresh();
            }
        };
        window.setHeadingHtml(AppGlobal.getConstants().registry_restrictions_settings());
        return window;
    }

    private static class AddRegistryRestrictionPanel extends AddRestrictionPanel {

        private RadioGroup _restrictionActionRadioGroup = new RadioGroup();
        private Radio _allowRunRadio = new Radio();
        private Radio _disallowRunRadio = new Radio();

        public AddRegistryRestrictionPanel() {
            init();
            add(_restrictionActionRadioGroup);
        }

        /**
         * Sets the layout before the radio group is configured, with a narrower label width of 150
         * than the other restriction forms.
         */
        private void init() {
            FormLayout layout = new FormLayout();
            layout.setLabelWidth(150);
            setLayout(layout);
            setVerticalRadioGroup(_restrictionActionRadioGroup,
                    AppGlobal.getConstants().action(),
                    _allowRunRadio,
                    AppGlobal.getConstants().allow_editing_registry(),
                    _disallowRunRadio,
                    AppGlobal.getConstants().disallow_editing_registry(),
                    200);
        }

        /**
         * Maps the selected radio to an action code: allow gives 1, disallow gives 2, and no
         * selection gives -1.
         */
        public int getRestrictionAction() {
            if (_allowRunRadio == _restrictionActionRadioGroup.getValue()) {
                return 1;
            } else if (_disallowRunRadio == _restrictionActionRadioGroup.getValue()) {
                return 2;
            }
            return -1;
        }

        /**
         * Valid only when an action is chosen. Because allow is preselected, this passes unless
         * the selection has been cleared.
         */
        @Override
        public boolean checkFields() {
            return getRestrictionAction() > 0;
        }
    }
}
